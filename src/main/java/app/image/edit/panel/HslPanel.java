/*
 * Edits hue, saturation and lightness per color channel on a RoundHSLInfo round kept in RoundPool.
 * A horizontal channel list picks the channel, and three HSLColorSeekBars read and write its three
 * slots in the round's hslValue array. Each finished drag, reset and panel show pushes a snapshot
 * FuncStep onto stepStack, and undo or redo restores those snapshots into the pool. Steps applied
 * while the panel is hidden are handled through RoundStep data instead. A top-bar tab appears once
 * any channel is adjusted, and tapping it resets the values.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundHSLInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;

import app.billing.EventReporter;
import app.util.Assertions;
import app.util.ScreenUtils;
import app.tone.hsl.ColorPalette;
import app.tone.hsl.HslColor;
import app.tone.hsl.HslColorAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.HslColorBinding;
import app.edit.panel.RoundEditBase;

import java.util.ArrayList;
import java.util.List;

public class HslPanel extends RoundEditBase<RoundHSLInfo> {

    /**
     * Filled once in setupViews from HslColor.getAllColors(), and shared as the adapter's data
     * list.
     */
    public final List<HslColor> channels = new ArrayList<>();
    public HslColorBinding binding;
    public HslColorAdapter channelAdapter;
    /**
     * Null means no explicit choice, and updateUi then falls back to the first channel.
     */
    public HslColor selectedChannel;
    /**
     * Built in setupViews and added to the activity's top bar; it starts GONE until
     * updateChannelStates shows it.
     */
    public LinearLayout hslTabLayout;

    public HslPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    /**
     * Accepts every selection by returning true, after making the tapped color the current channel
     * and redrawing the sliders for it.
     */
    public final SelectableAdapter.SelectionListener<HslColor> adapterListener = new SelectableAdapter.SelectionListener<HslColor>() {
        @Override
        public boolean onBeforeSelect(int pos, HslColor color, boolean selected) {
            selectedChannel = color;
            updateUi();
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };
    public final HSLColorSeekBar.OnSeekBarChangedListener seekBarListener = new HSLColorSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onStopTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            // Pushing a step only when the drag ends records one undo step per drag, not one per
            // progress change.
            imageEditor.pauseRender();
            updateUi();
            pushCurrentRound();
            onEditChanged();
        }

        @Override
        public void onProgressChanged(HSLColorSeekBar seekBar, float progress, boolean fromUser) {
            // Progress can arrive before a channel is chosen or an editor exists, and the values
            // can't be stored then.
            if (selectedChannel == null || imageEditor == null) {
                return;
            }

            if (fromUser) {
                // Called with true here and in updateUi, where the round is used without a null
                // check, while updateChannelStates passes false and checks for null.
                EditRound round = getCurrentRound(true);
                HSLColorSeekBar sbH = binding.sbH;
                HSLColorSeekBar sbS = binding.sbS;
                HSLColorSeekBar sbL = binding.sbL;

                // Each channel owns three consecutive slots in hslValue, hue then saturation then
                // lightness, at (id - 1) * 3; channel id 2 uses slots 3, 4 and 5.
                if (seekBar == sbH) {
                    ((RoundHSLInfo) round.editInfo).hslValue[(selectedChannel.getId() - 1) * 3] = progress;
                } else if (seekBar == sbS) {
                    ((RoundHSLInfo) round.editInfo).hslValue[(selectedChannel.getId() - 1) * 3 + 1] = progress;
                } else if (seekBar == sbL) {
                    ((RoundHSLInfo) round.editInfo).hslValue[(selectedChannel.getId() - 1) * 3 + 2] = progress;
                }

                if (imageEditor != null) {
                    imageEditor.pauseRender();
                }
                onEditChanged();
            }

            // Runs for programmatic changes too, so channel markers follow values set by
            // setProgressValues.
            updateChannelStates();
        }

        @Override
        public void onStartTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            getCurrentRound(true);
        }
    };
    public final HSLColorSeekBar.ProgressTextProvider progressTextProvider = new HSLColorSeekBar.ProgressTextProvider() {
        @Override
        public String getProgressPrefix(HSLColorSeekBar seekBar, float progress) {
            HSLColorSeekBar sbH = binding.sbH;
            HSLColorSeekBar sbS = binding.sbS;
            HSLColorSeekBar sbL = binding.sbL;

            if (seekBar == sbH) {
                return activity.getString(R.string.sb_hue);
            } else if (seekBar == sbS) {
                return activity.getString(R.string.sb_saturation);
            } else if (seekBar == sbL) {
                return activity.getString(R.string.sb_lightness);
            }

            // Only the three bound bars use this provider, so any other bar fails the assertion
            // and gets no prefix.
            Assertions.assertTrue(false);
            return null;
        }

        @Override
        public String formatProgressText(HSLColorSeekBar seekBar, float progress) {
            // Maps progress so that 0.5 reads as 0: 0.75 gives 50, 0.25 gives -50 and 0 gives
            // -100; the int cast truncates toward zero, so 0.123 gives -75.
            return String.valueOf((int) ((progress - 0.5f) * 2 * 100));
        }
    };

    @Override
    public void onViewCreated() {
        super.onViewCreated();

        binding = HslColorBinding.bind(contentView);

        setupViews();
    }

    @Override
    public void onEditStart() {
        // Undo history lives only for one editing session, so it is emptied at both start and
        // finish.
        stepStack.clear();
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
    }

    @Override
    public void onStepApplied(EditStep step) {
        super.onStepApplied(step);

        // A null step is handled here too; when hidden, restoreFromRoundStep returns at once for
        // it.
        if (step == null || step.editType == FuncType.HSL) {
            if (isViewVisible()) {
                // While visible, redo moves forward in this panel's own step stack rather than
                // using the applied step.
                restoreStep(stepStack.next());
                updateUndoRedo();
                updateUi();
                onEditChanged();

            } else {
                restoreFromRoundStep((RoundStep) step);
            }
        }
    }

    @Override
    public void onStepReplaced(EditStep prevStep, EditStep nextStep) {
        if (isViewVisible()) {
            // While visible, undo moves back in the panel's own stack; otherwise the pool is
            // rolled back from the RoundStep pair.
            restoreStep(stepStack.prev());
            updateUndoRedo();
            updateUi();
            onEditChanged();

        } else {
            if (prevStep != null && prevStep.editType == FuncType.HSL) {
                undoRoundStep((RoundStep) prevStep, (RoundStep) nextStep);
            }
        }
    }

    @Override
    public void onAfterSave() {
        super.onAfterSave();
        boolean hasEffect = false;
        // Stops at the first round with an effect, so a save is reported at most once however many
        // rounds changed.
        for (EditRound<RoundHSLInfo> round : RoundPool.getInstance().getHSLRoundList()) {
            if (round != null && round.editInfo != null && round.editInfo.hasEffect()) {
                hasEffect = true;
                break;
            }
        }
        if (hasEffect) {
            EventReporter.reportHslSave();
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // Showing always starts on the first channel, and the pushed step is the baseline that
        // later undos return to.
        channelAdapter.selectPosition(0);
        pushCurrentRound();
        saveEditorState();
        updateUi();
        updateUndoRedo();
    }

    public final void setupViews() {
        final HSLColorSeekBar sbH = binding.sbH;
        final HSLColorSeekBar sbS = binding.sbS;
        final HSLColorSeekBar sbL = binding.sbL;
        sbH.setGapSize(ScreenUtils.dpToPx(7));
        sbH.setThumbSize(ScreenUtils.dpToPx(24));
        sbH.setOnSeekBarChangedListener(seekBarListener);
        sbS.setGapSize(ScreenUtils.dpToPx(7));
        sbS.setThumbSize(ScreenUtils.dpToPx(24));
        sbS.setOnSeekBarChangedListener(seekBarListener);
        sbL.setGapSize(ScreenUtils.dpToPx(7));
        sbL.setThumbSize(ScreenUtils.dpToPx(24));
        sbL.setOnSeekBarChangedListener(seekBarListener);

        sbH.setProgressTextPrefixProvider(progressTextProvider);
        sbS.setProgressTextPrefixProvider(progressTextProvider);
        sbL.setProgressTextPrefixProvider(progressTextProvider);

        channels.addAll(HslColor.getAllColors());
        channelAdapter = new HslColorAdapter();
        channelAdapter.setListener(adapterListener);
        channelAdapter.setData(channels);
        // Change animations are off so refreshItem calls in updateChannelStates don't make items
        // flash.
        binding.rvToneHslColor.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) binding.rvToneHslColor.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        binding.rvToneHslColor.setAdapter(channelAdapter);

        hslTabLayout = new LinearLayout(activity);
        hslTabLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView resetTv = new TextView(activity);
        resetTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        resetTv.setTextColor(Color.parseColor("#ff928b85"));
        resetTv.setText(getString(R.string.menu_hsl));
        resetTv.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        hslTabLayout.addView(resetTv, params);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.edit_tab_btn_hsl_revocation);
        imageView.setScaleType(ScaleType.FIT_CENTER);
        params = new FrameLayout.LayoutParams(ScreenUtils.dpToPx(24), LayoutParams.MATCH_PARENT);
        hslTabLayout.addView(imageView, params);

        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // 0 is ConstraintLayout's parent id, so the tab is pinned to both edges of the top bar and
        // centered.
        constraintLayoutParams.startToStart = 0;
        constraintLayoutParams.endToEnd = 0;
        activity.topBar.addView(hslTabLayout, constraintLayoutParams);
        hslTabLayout.setVisibility(View.GONE);
        hslTabLayout.setOnClickListener(this::onResetClick);

        // Posted so the first channel's palette is applied to the bars on a later main-thread pass
        // instead of during setup.
        binding.getRoot().post(this::applyHueParams);
    }

    private void onResetClick(View v) {
        resetValues();
    }

    public final void resetValues() {
        EditRound<RoundHSLInfo> round = getCurrentRound(true);
        // The reset is followed by a pushed step, so it can be undone like a drag.
        round.editInfo.resetValue();
        pushCurrentRound();
        updateUi();
        imageEditor.pauseRender();
        onEditChanged();
    }

    private void applyHueParams() {
        setHueParams(channels.get(0).getPalette());
    }

    public final void pushCurrentRound() {
        EditRound<RoundHSLInfo> round = RoundPool.getInstance().findHSLRound(getEditId());
        // With no pool round the step carries a null round, which restoreStep reads as "delete the
        // round".
        EditRound roundCopy = null;
        if (round != null) {
            // Stores a copy so later edits to the pool round don't change the recorded snapshot.
            roundCopy = round.instanceCopy();
        }
        FuncStep<RoundHSLInfo> funcStep = new FuncStep<>(FuncType.HSL, roundCopy, 0);
        stepStack.push(funcStep);
        updateUndoRedo();
    }

    public final void addRoundCopy(EditRound<RoundHSLInfo> round) {
        // Copies again, so the pool holds its own instance and the one kept in the step stack
        // stays unchanged.
        round = round.instanceCopy();
        RoundPool.getInstance().addHSLRound(round);
        if (isViewVisible()) {
            editRound = round;
        }
    }

    public final void saveEditorState() {
        imageEditor.getHslFilter().queueRoundIndex(getEditId());
    }

    public final void restoreStep(FuncStep<RoundHSLInfo> step) {
        // A missing snapshot means there was no round at that point, so the pool entry and the
        // current round are removed.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteHSLRound(getEditId());
            clearCurrentRound();

        } else {
            EditRound<RoundHSLInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                updateHslValue(step.round);
            }
        }
    }

    public final void clearEditorListener() {
        if (imageEditor != null) {
            // The release is scheduled on the editor's thread, not run on the caller's.
            imageEditor.postToThread(this::commitEditor);
        }
    }

    public final void updateUi() {
        // Passing true means the round is used below without a null check.
        EditRound<RoundHSLInfo> round = getCurrentRound(true);
        if (selectedChannel == null) {
            selectedChannel = channels.get(0);
        }
        setHueParams(selectedChannel.getPalette());
        setProgressValues(selectedChannel, round.editInfo.hslValue);
        updateChannelStates();
    }

    public final void updateUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void updateHslValue(EditRound<RoundHSLInfo> round) {
        EditRound<RoundHSLInfo> poolRound = RoundPool.getInstance().findHSLRound(round.id);
        // Overwrites the values of the existing pool round, so every holder of that round object
        // sees the restored values.
        poolRound.editInfo.updateHSLValue(round.editInfo);
    }

    public final void undoRoundStep(RoundStep<RoundHSLInfo> prevStep, RoundStep nextStep) {
        // With no image to return to, the pre-pass texture is cleared; otherwise identification
        // restarts from the earlier image path.
        if (nextStep == null || nextStep.roundImage == null) {
            imageEditor.getPrePass().clearTexture();
        } else {
            startIdentify(nextStep.roundImage.path);
        }

        // A null prevStep clears every HSL round; otherwise only the round from prevStep is
        // removed.
        if (prevStep == null) {
            RoundPool.getInstance().clearHSLRound();
        } else if (prevStep.round != null) {
            RoundPool.getInstance().deleteHSLRound(prevStep.round.id);
        }
    }

    public final void restoreFromRoundStep(RoundStep<RoundHSLInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            // A copy goes into the pool so the step's own round stays unchanged for later undo.
            RoundPool.getInstance().addHSLRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    @Override
    public void onSelectRound(int roundID) {
        RoundPool.getInstance().deleteHSLRound(roundID);
    }

    private void commitEditor() {
        imageEditor.getHslFilter().scheduleRelease();
    }

    public final void updateChannelStates() {
        EditRound<RoundHSLInfo> round = getCurrentRound(false);
        boolean hslChanged = false;
        for (HslColor channel : channels) {
            // A channel counts as adjusted only when a round and its info exist and isAdjust says
            // so; with no round every channel is cleared.
            boolean adjust = round != null && round.editInfo != null && round.editInfo.isAdjust(channel.getId());
            if (channel.getSelected() != adjust) {
                channel.setSelected(adjust);
                // Only channels whose flag changed are refreshed, which avoids rebinding the whole
                // list on every progress change.
                channelAdapter.refreshItem(channel);
            }
            hslChanged |= adjust;
        }

        // The tab stays in the layout as INVISIBLE here, while the title takes its place when
        // nothing is adjusted; restoreVisibility sets it GONE.
        hslTabLayout.setVisibility(hslChanged ? View.VISIBLE : View.INVISIBLE);
        activity.titleView.setVisibility(hslChanged ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public EditRound<RoundHSLInfo> createRound(int roundId) {
        EditRound<RoundHSLInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundHSLInfo(round.id);
        // A new round is registered in the pool right away, so findHSLRound and pushCurrentRound
        // can see it.
        RoundPool.getInstance().addHSLRound(round);
        return round;
    }

    // Edit type id of the HSL function
    @Override
    public int getFuncType() {
        return FuncType.HSL;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_hsl_panel;
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            imageEditor.getHslFilter().setRoundIndex(-1);
        }
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public boolean isPreviewing() {
        return false;
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        // Cleared so the next updateUi falls back to the first channel.
        selectedChannel = null;
        hslTabLayout.setVisibility(View.GONE);
        saveEditorState();
        clearEditorListener();
    }

    public final void setHueParams(ColorPalette portableColorPalette) {
        final HSLColorSeekBar sbH = binding.sbH;
        final HSLColorSeekBar sbS = binding.sbS;
        final HSLColorSeekBar sbL = binding.sbL;
        // Each bar gets its own color list from the palette: line colors for hue, track colors for
        // saturation, knob colors for lightness.
        sbH.setHueParams(portableColorPalette.getLineColors());
        sbS.setHueParams(portableColorPalette.getTrackColors());
        sbL.setHueParams(portableColorPalette.getKnobColors());
    }

    @SuppressLint("DefaultLocale")
    public final void setProgressValues(HslColor channel, float[] values) {
        // Highlights the channel in the list, then loads its three slots using the same (id - 1) *
        // 3 layout the seek bar listener writes.
        channelAdapter.selectItem(channel);
        binding.sbH.setProgress(values[(channel.getId() - 1) * 3]);
        binding.sbS.setProgress(values[(channel.getId() - 1) * 3 + 1]);
        binding.sbL.setProgress(values[(channel.getId() - 1) * 3 + 2]);
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // While a finger is down the HSL filter is bypassed, and lifting it turns the filter
            // back on.
            imageEditor.getHslFilter().setBypass(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getHslFilter().setBypass(false);
        }
    }
}

/*
 * Runs the hue, saturation and lightness panel of the video editor, where each color in a
 * horizontal list owns three values stored per time segment in the shared SegmentPool. Picking a
 * color points the three seek bars at that color's slots, user drags write straight into the
 * current segment's hslValue array and request a render, and the progress bar mantles mirror the
 * pool's segments. Each finished edit pushes a copy of the whole HSL segment list onto a
 * panel-local history, undo and redo callbacks restore those copies, and only the top copy is
 * handed to the activity when the panel exits. currentSegment, currentItem and history are shared
 * by all these paths.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BaseEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.HSLEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;

import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.Assertions;
import app.util.ScreenUtils;
import app.tone.hsl.HslColor;
import app.tone.hsl.ColorPalette;
import app.tone.hsl.HslColorAdapter;
import app.beauty.body.base.BasePanel;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.binding.HslColorBinding;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class HslPanel extends DetectTipPanel {
    /**
     * A horizontal row built in code and added to the activity's root layout; it is visible only
     * while some color of the current segment is adjusted, and tapping it resets that segment's
     * values.
     */
    private LinearLayout containerView;
    private HslColorBinding binding;

    /**
     * Filled once in setupViews from HslColor.getAllColors(); entry 0 is the default color when
     * nothing has been picked.
     */
    private final List<HslColor> items = new ArrayList<>();
    private HslColorAdapter itemAdapter;
    /**
     * The color whose three slots the seek bars show and edit; while null, applySelectedValues
     * falls back to items[0].
     */
    private HslColor currentItem;
    /**
     * The pool segment the bars edit; it is set by selectSegmentAt or addSegmentAtPlayhead, and
     * cleared on hide or when its id is deleted.
     */
    private EditSegment<HSLEditInfo> currentSegment;
    /**
     * The bottom entry is the activity's HSL step at show time, which may be null; each edit
     * pushes a full copy of the pool's HSL list above it.
     */
    private final StepStacker<SegmentStep<HSLEditInfo>> history = new StepStacker<>();

    /**
     * Always 0; passed to the pool lookup, and segments created here also get targetIndex 0.
     */
    private final int targetIndex = 0;

    private final SelectableAdapter.SelectionListener<HslColor> itemListener = new SelectableAdapter.SelectionListener<HslColor>() {
        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }

        @Override
        public boolean onBeforeSelect(int position, HslColor item, boolean byUser) {
            // Picking a color only changes which slots the bars edit; applySelectedValues loads
            // that color's stored values, and returning true lets the adapter finish the
            // selection.
            currentItem = item;
            applySelectedValues();
            return true;
        }
    };
    private final HSLColorSeekBar.OnSeekBarChangedListener seekBarListener = new HSLColorSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onProgressChanged(HSLColorSeekBar seekBar, float progress, boolean byUser) {
            if (currentItem == null) {
                return;
            }
            if (editHost == null) {
                return;
            }
            // Only user drags write values; calls with byUser false skip straight to
            // syncItemStates.
            if (byUser) {
                // This may create a segment at the playhead and push a snapshot, so a drag on an
                // empty timeline still has a segment to write into.
                if (!ensureSegmentExists()) {
                    return;
                }
                if (currentSegment == null) {
                    return;
                }
                HSLEditInfo editInfo = currentSegment.editInfo;
                // Each color id owns three consecutive floats in H, S, L order: id 1 uses slots 0,
                // 1, 2 and id 3 uses 6, 7, 8. Ids must start at 1 or the index goes negative.
                if (seekBar == binding.sbH) {
                    editInfo.hslValue[(currentItem.getId() - 1) * 3] = progress;
                } else if (seekBar == binding.sbS) {
                    editInfo.hslValue[(currentItem.getId() - 1) * 3 + 1] = progress;
                } else if (seekBar == binding.sbL) {
                    editInfo.hslValue[(currentItem.getId() - 1) * 3 + 2] = progress;
                }
                if (editHost != null) {
                    editHost.requestRender();
                }
                onUpdate();
            }
            // Runs for non-user changes too, so the list marks and the revert row follow the
            // stored values.
            syncItemStates();
        }

        @Override
        public void onStartTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            // Playback is paused and a segment is ensured before the first move, so every move of
            // the drag lands in one segment.
            activity.pausePlayback();
            ensureSegmentExists();
        }

        @Override
        public void onStopTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            editHost.requestRender();
            applySelectedValues();
            // One snapshot is pushed per drag, on release, so undo reverts the whole gesture
            // rather than each move.
            pushSnapshot();
            onUpdate();
        }
    };
    private final HSLColorSeekBar.ProgressTextProvider progressPrefixProvider = new HSLColorSeekBar.ProgressTextProvider() {
        @Override
        public String formatProgressText(HSLColorSeekBar seekBar, float progress) {
            // Maps 0..1 to -100..100
            int progressStr = (int) ((progress - 0.5f) * 2.0f * 100.0f);
            // For example, 0.75 gives 0.25 × 2 × 100 = 50 and 0.5 gives 0; the int cast truncates
            // toward zero, so 0.7549 gives 50.
            return String.valueOf(progressStr);
        }

        @Override
        public String getProgressPrefix(HSLColorSeekBar seekBar, float progress) {
            // The prefix is chosen by comparing seek bar identity; setupViews gives this provider
            // only to the three bars tested here.
            if (seekBar == binding.sbH) {
                return activity.getString(R.string.sb_hue);
            } else if (seekBar == binding.sbS) {
                return activity.getString(R.string.sb_saturation);
            } else if (seekBar == binding.sbL) {
                return activity.getString(R.string.sb_lightness);
            } else {
                Assertions.assertTrue(false);
            }
            return null;
        }
    };

    public HslPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.HSL;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public int getStubId() {
        return R.id.stub_hsl_panel;
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        // Ticks are refreshed only while the panel is showing.
        if (!isPanelShowing()) {
            return;
        }
        activity.getProgressBar().updateTick();
    }

    @Override
    public void onShow() {
        super.onShow();
        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_hsl));
        setSegmentsSelectable(true);
        // The base snapshot is pushed before a segment can be auto-created, so undo can return to
        // the state before the panel opened.
        pushInitialSnapshot();
        // Opening the panel adds a segment at the playhead when none is selected. That addition
        // also pushes its own snapshot, on top of the base.
        if (currentSegment == null) {
            ensureSegmentExists();
        }
        selectSegmentAt(getCurrentPosition());
        // Every show starts again on the first color, and applySelectedValues then loads that
        // color's values from the selected segment.
        itemAdapter.selectPosition(0);
        applySelectedValues();

        updateUndoState();

        // The timeline stays enabled for as long as the panel is open.
        updateEffectFlag(true);
    }

    @Override
    public void onHide() {
        super.onHide();
        activity.durationText.setVisibility(View.INVISIBLE);
        setSegmentsSelectable(false);

        containerView.setVisibility(View.GONE);
        // Dropping the segment makes the next show select again from the playhead.
        currentSegment = null;
        // After hiding, the timeline stays enabled only if some HSL segment still has an effect.
        updateEffectFlag(false);
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();

        binding = HslColorBinding.bind(panelView);
        setupViews();

        // The four viewport ints are passed in array order to setupImage.
        int[] rect = editHost.getViewport().getViewport();
        activity.getEditorHandler().setupImage(rect[0], rect[1], rect[2], rect[3]);
    }

    @Override
    public void onReset() {
        super.onReset();

        // Puts the pool back to the step the activity holds for HSL, discarding panel edits;
        // clearing history then leaves nothing for commitPendingStep to push.
        SegmentStep<HSLEditInfo> beforeState = (SegmentStep<HSLEditInfo>) activity.peekStep(getStepId());
        restoreSnapshot(beforeState);
        history.clear();
    }

    @Override
    public void onExit() {
        super.onExit();

        // Hands the top of the panel history to the activity, unless it is the same object the
        // activity already holds.
        commitPendingStep();
    }

    @Override
    public void onStepChanged(EditStep editStep) {
        // Steps of other edit types are ignored; a null step passes through.
        if (editStep != null && editStep.editType != getStepId()) {
            return;
        }
        if (!isPanelShowing()) {
            // While hidden, the given step is applied directly; while showing, the panel's own
            // history moves forward instead and the argument is not used.
            restoreSnapshot((SegmentStep<HSLEditInfo>) editStep);
            return;
        }

        SegmentStep<HSLEditInfo> target = history.next();
        restoreSnapshot(target);
        // After restoring, the segment under the playhead is reselected and the bars are reloaded
        // from it.
        selectSegmentAndNotify(getCurrentPosition());
        updateUndoState();
        applySelectedValues();
    }

    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isPanelShowing()) {
            // While hidden, the new step is applied only when the old one was HSL and the new one
            // is null or HSL; a null new step clears every HSL segment.
            boolean hit = (oldStep != null && oldStep.editType == getStepId()) & (newStep == null || newStep.editType == getStepId());
            if (hit) {
                restoreSnapshot((SegmentStep<HSLEditInfo>) newStep);
            }
            return;
        }

        // While showing, the panel history steps back one entry and the arguments are not used.
        SegmentStep<HSLEditInfo> target = history.prev();
        restoreSnapshot(target);
        selectSegmentAndNotify(getCurrentPosition());
        updateUndoState();
        applySelectedValues();
    }

    @Override
    public void onStepApplied(EditStep editStep) {
        SegmentStep<HSLEditInfo> latest = (SegmentStep<HSLEditInfo>) editStep;
        // Applied without checking editType.
        restoreSnapshot(latest);
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();

        List<EditSegment<HSLEditInfo>> segList = SegmentPool.getInstance().getHSLSegmentList();
        // A null or empty list returns early; otherwise the loop stops at the first segment with
        // an effect, so the event is reported at most once per save.
        if (segList == null || segList.size() == 0) {
            return;
        }

        boolean hasEffect = false;
        for (EditSegment<HSLEditInfo> segment : segList) {
            BaseEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            HSLEditInfo hslEditInfo = (HSLEditInfo) editInfo;
            if (hslEditInfo.hasEffect()) {
                hasEffect = true;
                break;
            }
        }
        if (hasEffect) {
            EventReporter.reportHslEffect();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        // Show the original while pressed, the edited result when released
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getTimeline().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release, the timeline is enabled again only while the panel is showing.
            editHost.getTimeline().setEnabled(isPanelShowing());
        }
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (!isPanelShowing()) {
            return;
        }
        if (isActivityGone()) {
            return;
        }

        // The bars are reloaded only when the playhead enters a different segment, so playing
        // within one segment does not reset them.
        if (selectSegmentAt(timeUs)) {
            applySelectedValues();
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {

    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {

    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isActivityGone()) {
            return;
        }
        if (!isPanelShowing()) {
            return;
        }
        // The refresh is posted through ThreadUtils.runOnMainThread because it updates views.
        ThreadUtils.runOnMainThread(this::refreshOnSegmentChange);
    }

    /**
     * Returns true only when a different segment is found and selected, moving the mantle
     * highlight from the old one to it; if no segment contains the time, the previous
     * currentSegment is kept.
     */
    private boolean selectSegmentAt(long currentTimeUs) {
        boolean changed = false;
        EditSegment<HSLEditInfo> target = SegmentPool.getInstance().findContainTimeHSLSegment(currentTimeUs, targetIndex);
        if (target != null && target != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().drawMantle(currentSegment.id, false);
            }
            activity.getProgressBar().drawMantle(target.id, true);
            currentSegment = target;
            changed = true;
        }
        return changed;
    }

    private void refreshOnSegmentChange() {
        if (selectSegmentAt(getCurrentPosition())) {
            applySelectedValues();
        }
    }

    private void updateEffectFlag(boolean isOn) {
        if (isOn) {
            editHost.getTimeline().setEnabled(true);
        } else {
            // Starts at false, so an empty segment list leaves the timeline disabled; the loop
            // stops at the first segment with an effect.
            boolean effectOn = false;
            List<EditSegment<HSLEditInfo>> segments = SegmentPool.getInstance().getHSLSegmentList();
            for (EditSegment<HSLEditInfo> segment : segments) {
                BaseEditInfo editInfo = segment.editInfo;
                if (editInfo == null) {
                    continue;
                }
                HSLEditInfo hslEditInfo = (HSLEditInfo) editInfo;
                effectOn = hslEditInfo.hasEffect();
                if (effectOn) {
                    break;
                }
            }
            editHost.getTimeline().setEnabled(effectOn);
        }
    }

    private void setupViews() {
        binding.sbH.setGapSize(ScreenUtils.dpToPx(7.0f));
        binding.sbH.setThumbSize(ScreenUtils.dpToPx(24.0f));
        binding.sbH.setOnSeekBarChangedListener(seekBarListener);

        binding.sbS.setGapSize(ScreenUtils.dpToPx(7.0f));
        binding.sbS.setThumbSize(ScreenUtils.dpToPx(24.0f));
        binding.sbS.setOnSeekBarChangedListener(seekBarListener);

        binding.sbL.setGapSize(ScreenUtils.dpToPx(7.0f));
        binding.sbL.setThumbSize(ScreenUtils.dpToPx(24.0f));
        binding.sbL.setOnSeekBarChangedListener(seekBarListener);

        binding.sbH.setProgressTextPrefixProvider(progressPrefixProvider);
        binding.sbS.setProgressTextPrefixProvider(progressPrefixProvider);
        binding.sbL.setProgressTextPrefixProvider(progressPrefixProvider);

        items.addAll(HslColor.getAllColors());
        itemAdapter = new HslColorAdapter();
        itemAdapter.setListener(itemListener);
        itemAdapter.setData(items);
        binding.rvToneHslColor.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        SimpleItemAnimator itemAnimation = (SimpleItemAnimator) binding.rvToneHslColor.getItemAnimator();
        if (itemAnimation != null) {
            // Turning off change animations lets refreshItem redraw list items without a change
            // animation.
            itemAnimation.setSupportsChangeAnimations(false);
        }
        binding.rvToneHslColor.setAdapter(itemAdapter);

        containerView = new LinearLayout(activity);
        containerView.setOrientation(LinearLayout.HORIZONTAL);
        TextView tv = new TextView(activity);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        tv.setTextColor(Color.parseColor("#ff928b85"));
        tv.setText(getString(R.string.menu_hsl));
        tv.setGravity(Gravity.CENTER);
        containerView.addView(tv, new FrameLayout.LayoutParams(-2, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.edit_tab_btn_hsl_revocation);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        containerView.addView(imageView, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(24.0f), ViewGroup.LayoutParams.MATCH_PARENT));
        // The -2 and -1 sizes are WRAP_CONTENT and MATCH_PARENT; constraining start and end to the
        // parent (0) centers the row horizontally.
        ConstraintLayout.LayoutParams cLayoutParams = new ConstraintLayout.LayoutParams(-2, -1);
        cLayoutParams.startToStart = 0;
        cLayoutParams.endToEnd = 0;
        activity.rootLayout.addView(containerView, cLayoutParams);
        containerView.setVisibility(View.GONE);
        containerView.setOnClickListener(this::onResetClick);

        // Posted so the bars get the first color's palette after the current main-thread work,
        // before any segment has been loaded.
        binding.rootView.post(() -> applyFirstItemParams());
    }

    private void onResetClick(View view) {
        resetCurrentValue();
    }

    private void resetCurrentValue() {
        // A segment may be created first, which pushes its own snapshot before the reset pushes
        // another.
        if (!ensureSegmentExists()) {
            return;
        }
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.resetValue();
        // The reset gets its own snapshot, so undo can bring back the values it cleared.
        pushSnapshot();

        applySelectedValues();
        editHost.requestRender();
        onUpdate();
    }

    private void applyFirstItemParams() {
        HslColor firstItem = items.get(0);
        applyHueParams(firstItem.getPalette());
    }

    private void commitPendingStep() {
        SegmentStep<HSLEditInfo> currentStep = history.peekCurrent();
        history.clear();
        // Identity comparison: opening and closing without edits leaves the base entry, which came
        // from peekStep, on top, so nothing is pushed.
        if (currentStep != null && currentStep != activity.peekStep(getStepId())) {
            activity.pushStep(currentStep);
        }
    }

    private void pushSnapshot() {
        SegmentPool pool = SegmentPool.getInstance();
        List<EditSegment<HSLEditInfo>> snapshot = new ArrayList<>(pool.getHSLSegmentList().size());
        for (EditSegment<HSLEditInfo> segment : pool.getHSLSegmentList()) {
            // Every pool segment is copied through instanceCopy(true) before being stored in the
            // step.
            EditSegment<HSLEditInfo> copy = segment.instanceCopy(true);
            snapshot.add(copy);
        }

        // The step is tagged with this panel's step id; the last argument is 0.
        SegmentStep<HSLEditInfo> step = new SegmentStep<>(getStepId(), snapshot, 0);
        history.push(step);
        updateUndoState();
    }

    private boolean addSegmentAtPlayhead() {
        long addStartTime = 0;
        // The start is 0 unless isValidSelection rejects the id list, in which case it is the
        // playhead time.
        if (!isValidSelection(SegmentPool.getInstance().findHSLSegmentsId(0))) {
            addStartTime = activity.getProgressBar().getCurrentTimeUs();
        }
        long totalDuration = editHost.getDurationUs();
        EditSegment<HSLEditInfo> preSeg = SegmentPool.getInstance().findNextHSLSegment(addStartTime, 0);
        // The new segment ends where the next segment starts, or at the end of the video. Example:
        // playhead at 2 s, next segment at 5 s, duration 10 s gives 2–5 s; with no later segment
        // it gives 2–10 s.
        long addEndTime = preSeg != null ? preSeg.startTime : totalDuration;
        // When checkSegmentLength rejects the range, nothing is added and currentSegment is left
        // unchanged.
        if (!checkSegmentLength(addStartTime, addEndTime)) {
            return false;
        }

        EditSegment<HSLEditInfo> newSegment;
        EditSegment<HSLEditInfo> existingSegment = SegmentPool.getInstance().findContainTimeHSLSegment(addStartTime, 0);
        // If the start falls inside an existing segment, that segment's values are carried into
        // the new one through instanceCopy(false) with the new bounds; otherwise the new segment
        // starts from a fresh HSLEditInfo.
        if (existingSegment != null) {
            newSegment = existingSegment.instanceCopy(false);
            newSegment.startTime = addStartTime;
            newSegment.endTime = addEndTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = addStartTime;
            newSegment.endTime = addEndTime;
            HSLEditInfo hslState = new HSLEditInfo();
            hslState.targetIndex = 0;
            newSegment.editInfo = hslState;
        }
        SegmentPool.getInstance().addHSLSegment(newSegment);
        activity.getProgressBar().saveMantle(newSegment.id, newSegment.startTime, newSegment.endTime, totalDuration, true);
        currentSegment = newSegment;
        return true;
    }

    private void addSegmentCopy(EditSegment<HSLEditInfo> source) {
        EditSegment<HSLEditInfo> segment = source.instanceCopy(true);
        SegmentPool.getInstance().addHSLSegment(segment);

        // The mantle is drawn as selected only for target index 0 while the panel is showing.
        boolean selected = segment.editInfo.targetIndex == 0 && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), selected, false);
    }

    private void updateSegment(EditSegment<HSLEditInfo> input) {
        if (input == null) {
            return;
        }
        if (input.editInfo == null) {
            return;
        }

        // The caller passes only ids already in the pool; the values are copied in through
        // updateHSLValue and both bounds are overwritten.
        EditSegment<HSLEditInfo> existing = SegmentPool.getInstance().findHSLSegment(input.id);
        existing.editInfo.updateHSLValue(input.editInfo);
        existing.startTime = input.startTime;
        existing.endTime = input.endTime;
        activity.getProgressBar().addMantleRange(input.id, input.startTime, input.endTime);
    }

    private void deleteSegmentById(int id) {
        SegmentPool.getInstance().deleteHSLSegment(id);
        // The selection is dropped when its segment is deleted, so later edits cannot write into a
        // removed segment.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().drawMantleId(id);
    }

    private void restoreSnapshot(SegmentStep<HSLEditInfo> step) {
        List<Integer> ids = SegmentPool.getInstance().findHSLSegmentsId();
        // A null step or a null segment list removes every HSL segment.
        if (step == null || step.segments == null) {
            for (int id : ids) {
                deleteSegmentById(id);
            }

            updateEffectFlag(isPanelShowing());
            onUpdate();
            return;
        }

        // Diff by id: ids in both the pool and the step are updated in place, step-only ids are
        // added as copies, and pool-only ids are deleted. Example: pool {1, 2} and step {2, 3}
        // updates 2, adds 3 and deletes 1.
        for (EditSegment<HSLEditInfo> segment : step.segments) {
            boolean isExisted = false;
            for (int id : ids) {
                if (segment.id == id) {
                    updateSegment(segment);
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                addSegmentCopy(segment);
            }
        }

        // ids was captured before any copies were added, so newly added segments are never deleted
        // here.
        for (int id : ids) {
            if (!step.isExistId(id)) {
                deleteSegmentById(id);
            }
        }

        updateEffectFlag(isPanelShowing());
        onUpdate();
    }

    private void setSegmentsSelectable(boolean selectable) {
        List<Integer> segIds = SegmentPool.getInstance().findHSLSegmentsId(0);
        // The mantles of all target-0 segments are switched between selectable and not; -1 is
        // passed as the last argument.
        activity.getProgressBar().drawMantles(segIds, selectable, -1);
    }

    private void pushInitialSnapshot() {
        SegmentStep<HSLEditInfo> beforeState = (SegmentStep<HSLEditInfo>) activity.peekStep(getStepId());
        // This may push null when the activity has no HSL step, and restoring that entry clears
        // every segment.
        history.push(beforeState);
    }

    private void applySelectedValues() {
        EditSegment<HSLEditInfo> target = currentSegment;
        // With no segment, the bars keep whatever they showed before.
        if (target == null) {
            return;
        }

        HSLEditInfo editInfo = target.editInfo;
        if (currentItem == null) {
            currentItem = items.get(0);
        }
        applyHueParams(currentItem.getPalette());
        applyItemValues(currentItem, editInfo.hslValue);
        syncItemStates();
    }

    private void applyHueParams(ColorPalette palette) {
        // The line, track and knob colors of the palette go to the hue, saturation and lightness
        // bars.
        binding.sbH.setHueParams(palette.getLineColors());
        binding.sbS.setHueParams(palette.getTrackColors());
        binding.sbL.setHueParams(palette.getKnobColors());
    }

    @SuppressLint("DefaultLocale")
    private void applyItemValues(HslColor item, float[] hslValues) {
        itemAdapter.selectItem(item);
        // Slot layout matches the writes in onProgressChanged: (id − 1) × 3 plus 0, 1 or 2.
        binding.sbH.setProgress(hslValues[(item.getId() - 1) * 3]);
        binding.sbS.setProgress(hslValues[(item.getId() - 1) * 3 + 1]);
        binding.sbL.setProgress(hslValues[(item.getId() - 1) * 3 + 2]);
    }

    private void syncItemStates() {
        // This may create a segment and push a snapshot, including when it is reached from a
        // non-user progress change.
        if (!ensureSegmentExists()) {
            return;
        }
        if (currentSegment == null) {
            return;
        }

        HSLEditInfo hslEditInfo = currentSegment.editInfo;
        boolean onHsl = false;
        for (HslColor item : items) {
            if (hslEditInfo != null) {
                boolean isAdjust = hslEditInfo.isAdjust(item.getId());
                // Only items whose mark actually changes are refreshed in the adapter.
                if (item.getSelected() != isAdjust) {
                    item.setSelected(isAdjust);
                    itemAdapter.refreshItem(item);
                }
                onHsl |= isAdjust;
            } else if (item.getSelected()) {
                item.setSelected(false);
                itemAdapter.refreshItem(item);
            }
        }

        // The revert row and the title text swap visibility: the row shows when any color is
        // adjusted, and otherwise it is INVISIBLE while the title shows.
        containerView.setVisibility(onHsl ? View.VISIBLE : View.INVISIBLE);
        activity.durationText.setVisibility(onHsl ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateUndoState() {
        activity.updateUndoRedoButtons(history.hasPrev(), history.hasNext());
    }

    private boolean ensureSegmentExists() {
        // A segment selected earlier stays current even when the playhead has left it, so a new
        // one is created only when none is selected.
        selectSegmentAt(getCurrentPosition());
        if (currentSegment == null) {
            activity.stopPlayback(true);
            boolean isAdd = addSegmentAtPlayhead();
            if (isAdd) {
                // Creating a segment pushes its own snapshot, so undo can remove it separately
                // from the edits that follow.
                pushSnapshot();
            }
        }
        return currentSegment != null;
    }

    private void selectSegmentAndNotify(long currentPositionUs) {
        // Playback is paused only when the selection actually changes.
        if (selectSegmentAt(currentPositionUs)) {
            activity.pausePlayback();
        }
    }

}

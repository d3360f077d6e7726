/*
 * Drives the split-tone bottom panel of the image editor. Group tabs shown in the activity's
 * shared bottom list fill a second list of tone presets. Picking a preset or dragging the hue seek
 * bar writes into the RoundSplitToneInfo of the current round held by RoundPool. pushRoundStep
 * then stores a copy of that round on stepStack for undo and redo. When the panel is visible,
 * onStepApplied and onStepReplaced move along that stack; when it is hidden, they rebuild
 * RoundPool from the RoundStep they are given. refreshState keeps the seek bar and reset button in
 * line with the stored info.
 */
package app.image.edit.panel;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.splitTone.SplitToneBean;
import com.weltetec.xt.bean.splitTone.SplitToneConfig;
import com.weltetec.xt.bean.splitTone.SplitToneGroup;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSplitToneInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.SplitToneAdapter;
import app.ui.binding.SplitToneBinding;

import java.util.List;

public class SplitTonePanel extends RoundEditBase<RoundSplitToneInfo> {
    public ConstraintLayout resetButton;
    public SplitToneBinding binding;
    public SmartRecyclerView recyclerView;
    public BottomTabAdapter<SplitToneGroup> groupAdapter;
    public SmoothLinearLayoutManager layoutManager;
    public SplitToneAdapter beanAdapter;

    public SplitToneGroup selectedGroup;
    public SplitToneBean selectedBean;


    public SplitTonePanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public int getFuncType() {
        return FuncType.SPLIT_TONE;
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_split_tone_panel;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        binding = SplitToneBinding.bind(contentView);
        // The list belongs to the activity, not this panel, so onShow reattaches this panel's
        // layout manager and adapter. The calls below must keep their order: initViews reads
        // binding and creates groupAdapter, which loadGroups then fills.
        recyclerView = activity.bottomMenuList;
        initViews();
        loadGroups();
        createResetButton();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // While hidden, only null steps or split-tone steps are handled, and the cast assumes such
        // a step is a RoundStep; a null step makes restoreStep return at once, so only the
        // controls refresh.
        if (!isViewVisible()) {
            if (step == null || step.editType == FuncType.SPLIT_TONE) {
                RoundStep roundStep = (RoundStep) step;
                restoreStep(roundStep);
                onRefreshControls();
            }
            return;
        }

        // While visible, the passed step is ignored and the panel's own stack supplies the entry
        // to apply, through next() here and prev() in onStepReplaced.
        step = stepStack.next();
        applyFuncStep((FuncStep<RoundSplitToneInfo>) step);
        updateUndoRedoState();
        onRefreshControls();
        syncSelection();
        refreshState();
    }

    @Override
    public void onStepReplaced(EditStep prevStep, EditStep newStep) {
        if (!isViewVisible()) {
            // Same filter as onStepApplied, but both the previous and the new step are handed on,
            // so the pool can be rolled back.
            if (prevStep == null || prevStep.editType == FuncType.SPLIT_TONE) {
                RoundStep prevRoundStep = (RoundStep) prevStep;
                RoundStep newRoundStep = (RoundStep) newStep;
                restoreStepPair(prevRoundStep, newRoundStep);
                onRefreshControls();
            }
            return;
        }

        FuncStep<RoundSplitToneInfo> step = stepStack.prev();
        applyFuncStep(step);
        updateUndoRedoState();
        onRefreshControls();
        syncSelection();
        refreshState();
    }

    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteSplitToneRound(id);
    }

    @Override
    public void onEditStart() {
        stepStack.clear();
        onRefreshControls();
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Sends the same -1 index that onTouch sends on press, whereas setPreviewMask and the
            // release case send getEditId().
            imageEditor.getSplitToneFilter().setRoundIndexAsync(-1);
        }
    }

    @Override
    public void onEditFinish() {
        stepStack.clear();
        onRefreshControls();
    }

    @Override
    public void onAfterSave() {
        // The save event is reported only when at least one split-tone round exists in the pool.
        if (RoundPool.getInstance().getSplitToneEditRoundList().isEmpty()) {
            return;
        }
        EventReporter.reportSplitToneSave();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
        if (groupAdapter != null) {
            recyclerView.setAdapter(groupAdapter);
        }
        // loadGroups reselects the first tab on every show. pushRoundStep records the round as it
        // stands on opening, so later edits have an entry to step back to.
        loadGroups();
        setPreviewMask();
        pushRoundStep();
        updateUndoRedoState();
        onRefreshControls();
        refreshState();
    }

    public final void onRefreshControls() {

    }

    public final void initViews() {
        groupAdapter = new BottomTabAdapter<SplitToneGroup>() {
            @Override
            public String getTitle(SplitToneGroup item) {
                return item.name;
            }
        };
        groupAdapter.setListener(groupSelectListener);
        groupAdapter.setFillWidth(true);
        groupAdapter.setCompact(true);
        layoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(groupAdapter);

        beanAdapter = new SplitToneAdapter();
        // Turning off change animations makes items that are notified as changed redraw in place
        // rather than cross-fade.
        RecyclerView.ItemAnimator itemAnimator = binding.splitToneList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        beanAdapter.setListener(beanSelectListener);
        beanAdapter.setFullWidth(true);
        binding.splitToneList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        binding.splitToneList.setAdapter(beanAdapter);

        // Gap and thumb sizes are given in dp and converted to pixels for the current screen.
        binding.splitToneSeekBar.setGapSize(ScreenUtils.dpToPx(7.0F));
        binding.splitToneSeekBar.setThumbSize(ScreenUtils.dpToPx(24.0F));
        binding.splitToneSeekBar.setOnSeekBarChangedListener(hueChangeListener);
    }

    public final void createResetButton() {
        // Guards against inflating and adding a second button when onViewCreated runs again.
        if (resetButton != null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup vg = null;
        // The view is inflated with no parent, so it gets no layout params from XML and they are
        // built by hand below.
        resetButton = (ConstraintLayout) inflater.inflate(R.layout.layout_reset_btn, vg);

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top and bottom are both tied to the container above the panel, which centres the button
        // vertically on it; start and end use 0, the ConstraintLayout parent id.
        params.topToTop = params.bottomToBottom = R.id.fl_above_panel_container;
        params.startToStart = params.endToEnd = 0;
        params.setMarginStart(ScreenUtils.dpToPx(15.0F));

        // Inserting at the bottom bar's index puts the button before the bar in child order, so
        // the bar draws over it where they overlap.
        int anchorIndex = activity.rootLayout.indexOfChild(activity.bottomBar);
        activity.rootLayout.addView(resetButton, anchorIndex, params);

        resetButton.setOnClickListener(resetClickListener);
        resetButton.setVisibility(View.INVISIBLE);
    }

    public final View.OnClickListener resetClickListener = v -> onResetClick(v);

    private void onResetClick(View view) {
        // Clicks less than 200 ms apart are dropped.
        if (!ClickThrottle.isIntervalElapsed(200L)) {
            return;
        }
        // The lookup passes false, and a reset happens only when round info is found; the reset is
        // then recorded as its own undo step.
        RoundSplitToneInfo info = findRoundInfo(false);
        if (info != null) {
            info.reset();
            syncSelection();
            pushRoundStep();
            refreshState();
        }
    }

    /**
     * Returning false rejects the tab change, when the panel is inactive or the group is null.
     */
    public final SelectableAdapter.SelectionListener<SplitToneGroup> groupSelectListener =
            new SelectableAdapter.SelectionListener<SplitToneGroup>() {
                @Override
                public boolean onBeforeSelect(int position, SplitToneGroup group, boolean fromUser) {
                    if (isInactive() || group == null) {
                        return false;
                    }
                    selectedGroup = group;
                    // The preset list is swapped to the new group first, so that any preset id
                    // selected below refers to this group's items.
                    beanAdapter.setData(selectedGroup.splitToneBeans);

                    RoundSplitToneInfo info = findRoundInfo(false);
                    // If no round info exists, the preset selection is left as it was; otherwise
                    // it shows the preset stored for this group, or clears it.
                    if (info != null) {
                        SplitToneBean splitToneBean = info.getSplitToneBean(selectedGroup.id);
                        if (splitToneBean == null) {
                            clearBean();
                        } else {
                            beanAdapter.selectById(splitToneBean.id);
                        }
                    }
                    return true;
                }

                @Override
                public void onDisabledClick() {
                    ListenerHelper.ignoreListener(this);
                }
            };

    public final SelectableAdapter.SelectionListener<SplitToneBean> beanSelectListener =
            new SelectableAdapter.SelectionListener<SplitToneBean>() {
                @Override
                public boolean onBeforeSelect(int index, SplitToneBean bean, boolean fromUser) {
                    if (isInactive() || bean == null) {
                        return false;
                    }
                    // Scrolls the list to the chosen index before anything else, even for
                    // selections not made by the user.
                    binding.splitToneList.smartShow(index);
                    selectedBean = bean;
                    // Only a selection made by the user writes into the round and pushes an undo
                    // step. Other selections update selectedBean and the controls only.
                    if (fromUser) {
                        final RoundSplitToneInfo info = findRoundInfo(true);
                        if (info != null && selectedGroup != null) {
                            info.updateSplitToneInfo(selectedGroup.id, selectedBean);
                            pushRoundStep();
                            updateUndoRedoState();
                        }
                    }
                    refreshState();

                    onEditChanged();

                    return true;
                }

                @Override
                public void onDisabledClick() {
                    ListenerHelper.ignoreListener(this);
                }
            };

    public final void refreshState() {
        updateRoundBar();
        updateResetVisibility();
    }

    public final HSLColorSeekBar.OnSeekBarChangedListener hueChangeListener = new HSLColorSeekBar.OnSeekBarChangedListener() {
        @Override
        public void onProgressChanged(HSLColorSeekBar seekBar, float progress, boolean fromUser) {
            applyIntensity(progress);
        }

        @Override
        public void onStartTrackingTouch(HSLColorSeekBar seekBar, float progress) {
        }

        @Override
        public void onStopTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            // Rendering is paused before the final value is applied. Because the step is pushed
            // only when tracking stops, a whole drag becomes one undo entry.
            if (imageEditor != null) {
                imageEditor.pauseRender();
            }
            applyIntensity(progress);
            pushRoundStep();
            onRefreshControls();
        }
    };

    public final void applyIntensity(float value) {
        // Needs both a group and a preset; otherwise the value is dropped.
        if (selectedGroup == null) {
            return;
        }
        if (selectedBean == null) {
            return;
        }

        // The intensity is set on the selected preset object itself and then passed to the round
        // info under the group's id. The redraw happens only when round info is found.
        selectedBean.intensity = value;
        final RoundSplitToneInfo info = findRoundInfo(true);
        if (info != null) {
            info.updateSplitToneInfo(selectedGroup.id, selectedBean);
            imageEditor.redrawNow();
        }
    }

    public final void setPreviewMask() {
        imageEditor.getSplitToneFilter().resetAndSetRoundIndexAsync(getEditId());
    }

    public final void updateResetVisibility() {
        RoundSplitToneInfo info = findRoundInfo(false);
        // The button shows only when round info exists and isAdjust reports true; with no round it
        // stays invisible.
        boolean adjust = info != null && info.isAdjust();
        resetButton.setVisibility(adjust ? View.VISIBLE : View.INVISIBLE);
    }

    public final void updateRoundBar() {
        RoundSplitToneInfo info = findRoundInfo(false);
        // The bar is hidden unless the current group has a preset stored in the round. For
        // example, with a group selected but nothing stored for its id, it stays invisible.
        if (selectedGroup == null || info == null) {
            binding.splitToneSeekBar.setVisibility(View.INVISIBLE);
            return;
        }

        SplitToneBean splitToneBean = info.getSplitToneBean(selectedGroup.id);
        if (splitToneBean == null) {
            binding.splitToneSeekBar.setVisibility(View.INVISIBLE);
        } else {
            binding.splitToneSeekBar.setVisibility(View.VISIBLE);
            float intensity = splitToneBean.intensity;
            // Progress comes from the stored preset, not from selectedBean, and the hue track is
            // painted from the preset's start color to its end color.
            binding.splitToneSeekBar.setProgress(intensity);
            binding.splitToneSeekBar.setHueParams(new int[]{splitToneBean.startColor, splitToneBean.endColor});
        }
    }

    public final void loadGroups() {
        List<SplitToneGroup> groups = SplitToneConfig.getSplitToneGroups();
        groupAdapter.setData(groups);
        // Selects the first tab every time the groups are loaded.
        groupAdapter.callSelectPosition(0);
    }

    /**
     * Clears the selected preset in both the field and the adapter, then refreshes the seek bar
     * and reset button.
     */
    public final void clearBean() {
        selectedBean = null;
        beanAdapter.selectItem(null);
        refreshState();
    }

    public final RoundSplitToneInfo findRoundInfo(boolean forEdit) {
        // forEdit is passed straight to getCurrentRound. Edit paths pass true and read-only paths
        // pass false. A null round gives null info.
        EditRound<RoundSplitToneInfo> round = getCurrentRound(forEdit);
        if (round == null) {
            return null;
        }
        return round.editInfo;
    }

    @Override
    public EditRound<RoundSplitToneInfo> createRound(int id) {
        // Each new round gets info keyed by the round's own id and is registered in RoundPool
        // before it is returned.
        EditRound<RoundSplitToneInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSplitToneInfo(round.id);
        RoundPool.getInstance().addSplitToneRound(round);
        return round;
    }

    public final void pushRoundStep() {
        // A copy is stored so later edits to the live round do not change the recorded step. If
        // the pool has no round for the edit id, the step holds a null round, and applyFuncStep
        // later turns that into deleting the round.
        EditRound<RoundSplitToneInfo> round = RoundPool.getInstance().findSplitToneRound(getEditId());
        if (round != null) {
            round = round.instanceCopy();
        }
        FuncStep<RoundSplitToneInfo> step = new FuncStep<>(FuncType.SPLIT_TONE, round, 0);
        stepStack.push(step);
        updateUndoRedoState();
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    public final void syncSelection() {
        // Three cases clear the preset: no round info, no selected group, or nothing stored for
        // that group. Otherwise the stored preset's id is selected.
        RoundSplitToneInfo info = findRoundInfo(false);
        if (info != null) {
            if (selectedGroup != null) {
                SplitToneBean splitToneBean = info.getSplitToneBean(selectedGroup.id);
                if (splitToneBean == null) {
                    clearBean();
                } else {
                    beanAdapter.selectById(splitToneBean.id);
                }
            } else {
                clearBean();
            }
        } else {
            clearBean();
        }
        onEditChanged();
    }

    public final void restoreStep(RoundStep step) {
        if (step == null) {
            return;
        }

        // A copy of the step's round goes back into the pool, and if the step carries an image,
        // identification restarts on its path.
        if (step.round != null) {
            EditRound<RoundSplitToneInfo> round = step.castEditRound();
            RoundPool.getInstance().addSplitToneRound(round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    public final void restoreStepPair(RoundStep prevStep, RoundStep newStep) {
        // The editor is refreshed only when the new step has no image to identify.
        if (newStep != null && newStep.roundImage != null) {
            startIdentify(newStep.roundImage.path);
        } else {
            imageEditor.refresh();
        }

        // With no previous step, every split-tone round is cleared. Otherwise only the previous
        // step's round is deleted by id, and the new step's round is not added here.
        if (prevStep == null) {
            RoundPool.getInstance().clearSplitToneRound();
            return;
        }

        if (prevStep.round != null) {
            RoundPool.getInstance().deleteSplitToneRound(prevStep.round.id);
        }
    }

    public final void applyFuncStep(FuncStep<RoundSplitToneInfo> step) {
        // Four cases. A step with no round deletes the edit id's round and clears the current
        // round. If there is no current round, a copy of the step's round is saved. If the ids
        // match, the stored info is updated in place. Any other id changes nothing but still calls
        // onEditChanged.
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSplitToneRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundSplitToneInfo> round = getCurrentRound(false);
            if (round == null) {
                saveRound(step.round);
            } else if (round.id == step.round.id) {
                updateRound(step.round);
            }
        }
        onEditChanged();
    }

    public final void updateRound(EditRound<RoundSplitToneInfo> round) {
        // Precondition: the pool must already hold a round with this id, since the result is used
        // without a null check.
        EditRound<RoundSplitToneInfo> targetRound = RoundPool.getInstance().findSplitToneRound(round.id);
        //noinspection ConstantConditions
        targetRound.editInfo.updateSplitToneInfo(round.editInfo);
    }

    public final void saveRound(EditRound<RoundSplitToneInfo> round) {
        // The pool receives a copy, and that copy becomes editRound only while the panel is
        // visible.
        round = round.instanceCopy();
        RoundPool.getInstance().addSplitToneRound(round);
        if (isViewVisible()) {
            editRound = round;
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // A press sends index -1 to the split-tone filter, and a release sends getEditId() again;
        // any other action leaves it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getSplitToneFilter().resetAndSetRoundIndexAsync(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getSplitToneFilter().resetAndSetRoundIndexAsync(getEditId());
        }
    }

    @Override
    public void restoreVisibility() {
        super.restoreVisibility();
        // Clears both selections so the next show starts from loadGroups' first tab with no preset
        // chosen.
        selectedGroup = null;
        selectedBean = null;
        setPreviewMask();
        onRefreshControls();
        resetButton.setVisibility(View.INVISIBLE);
        requestRender();
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }
}

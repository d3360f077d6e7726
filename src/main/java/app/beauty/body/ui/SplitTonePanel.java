/*
 * Runs the split-tone editing panel of the video editor: split-tone segments live in the shared
 * SegmentPool and on the progress bar, while the user picks a group tab and a preset and drags a
 * hue seek bar for intensity. Every edit copies all pool segments into a SegmentStep pushed onto a
 * local StepStacker. While the panel shows, onStepReplaced steps back and onStepChanged steps
 * forward, and restoreSteps reconciles the pool with that snapshot. onShow pushes the activity's
 * last split-tone step as the base, and onExit hands the final snapshot back to the activity when
 * it differs. onViewInflated must have run first, since it creates the binding, the adapters and
 * the reset button that later calls use.
 */
package app.beauty.body.ui;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.splitTone.SplitToneBean;
import com.weltetec.xt.bean.splitTone.SplitToneConfig;
import com.weltetec.xt.bean.splitTone.SplitToneGroup;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SplitToneEditInfo;
import com.weltetec.xt.view.hsl.HSLColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.BottomTabAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.SplitToneAdapter;
import app.ui.binding.SplitToneBinding;

import java.util.ArrayList;
import java.util.List;

public class SplitTonePanel extends DetectTipPanel {

    /**
     * Serves both as this panel's step id and as the filter that lets only split-tone steps reach
     * restoreSteps.
     */
    private static final int THIS_EDIT_TYPE = FuncType.SPLIT_TONE;

    /**
     * Assigned from the activity's featureList in onViewInflated, so it is not part of this
     * panel's own view; onShow reattaches this panel's layout manager and adapter to it.
     */
    public SmartRecyclerView menuRecycler;
    public BottomTabAdapter<SplitToneGroup> groupAdapter;
    public SplitToneAdapter beanAdapter;
    public SmoothLinearLayoutManager layoutManager;
    /**
     * Session-local undo/redo history. Its first entry is the activity's base step pushed in
     * onShow, which may be null. It is cleared by onReset and by clearStepHistory on exit.
     */
    public final StepStacker<SegmentStep<SplitToneEditInfo>> stepStacker = new StepStacker<>();
    public SplitToneBinding binding;

    /**
     * Lives in the activity's root layout rather than the panel view, so onHide must hide it
     * explicitly.
     */
    public ConstraintLayout resetButton;

    public SplitTonePanel(VideoEditActivity activityBeauty) {
        super(activityBeauty);
    }

    @Override
    public int getStubId() {
        return R.id.stub_split_tone_panel;
    }

    @Override
    public int getStepId() {
        return THIS_EDIT_TYPE;
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    /**
     * Order matters: binding must exist before setupViews, and setupViews creates the groupAdapter
     * that loadGroups fills.
     */
    @Override
    public void onViewInflated() {
        super.onViewInflated();
        binding = SplitToneBinding.bind(panelView);
        menuRecycler = activity.featureList;

        setupViews();
        loadGroups();

        addResetButton();
    }

    /**
     * The null guard makes a repeated call a no-op, so the button is added to the root layout at
     * most once.
     */
    public final void addResetButton() {
        if (resetButton != null) {
            return;
        }
        // Inflated with no parent, so its layout comes only from the params built below: above
        // ll_video_bar, centred on it, with a 10dp gap.
        resetButton = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.layout_reset_btn, null);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomToTop = R.id.ll_video_bar;
        layoutParams.startToStart = R.id.ll_video_bar;
        layoutParams.endToEnd = R.id.ll_video_bar;
        layoutParams.bottomMargin = ScreenUtils.dpToPx(10);

        // Inserting at the bottom bar's current index pushes the bottom bar one slot later, so the
        // bar is still drawn over the button.
        int i = activity.rootLayout.indexOfChild(activity.bottomBarLayout);
        activity.rootLayout.addView(resetButton, i, layoutParams);
        resetButton.setOnClickListener(resetClickListener);

        // Starts hidden; updateResetVisibility shows it only when the selected segment reports
        // isAdjust().
        resetButton.setVisibility(View.INVISIBLE);
    }

    //////////////////////////////////panel操作////////////////////////////////////

    @Override
    public void onReset() {
        // Rolls the pool back to the activity's last split-tone step, which discards this
        // session's edits. The local history is then dropped.
        super.onReset();
        //恢复
        restoreSteps((SegmentStep<SplitToneEditInfo>) activity.peekStep(THIS_EDIT_TYPE));
        stepStacker.clear();
    }

    @Override
    public void onShow() {
        // The base step is saved before any segment is created, so an undo can return to the state
        // the panel opened with.
        super.onShow();

        //保存原始状态的拷贝
        saveCurrentStep();

        setSegmentsVisible(true);

        // When the cursor is inside no segment, ensureSegment creates one there. It stops playback
        // and pushes a snapshot, so opening the panel can itself add a history entry.
        if (currentSegment == null) {
            ensureSegment();
        }
        selectSegmentAt(getCurrentPosition());

        menuRecycler.setVisibility(View.VISIBLE);
        if (layoutManager != null) {
            menuRecycler.setLayoutManager(layoutManager);
        }
        if (groupAdapter != null) {
            menuRecycler.setAdapter(groupAdapter);
        }
        // Reloads the group data and selects tab 0 on every show, so the group tab does not carry
        // over between sessions.
        loadGroups();

        // ui
        updateUndoButtons();
        onEmptyHook();
        refreshUi();

        // Keeps the split-tone renderer on for as long as the panel is visible.
        updateAdjustState(true);
    }

    @Override
    public void onExit() {
        super.onExit();

        // Commits the session's result to the activity history before the local history is
        // cleared.
        clearStepHistory();
    }

    @Override
    public void onTimeChanged(long currentTimeUs) {
        if (!isPanelShowing() || isActivityGone()) {
            return;
        }
        // Refreshes only when the segment under the playhead changes. A time that falls in no
        // segment keeps the previous selection, because selectSegmentAt returns false then.
        if (selectSegmentAt(currentTimeUs)) {
            refreshUi();
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        if (!isPanelShowing()) {
            return;
        }

        // Playback progress only advances the progress bar tick; segment selection is left to
        // onTimeChanged and onTimeSeek.
        activity.getProgressBar().updateTick();
    }

    @Override
    public void onTimeSeek(long seekTimeUs) {
        if (isActivityGone() || !isPanelShowing()) {
            return;
        }
        // Posted to the main thread because refreshOnTick redraws mantles and updates views.
        ThreadUtils.runOnMainThread(this::refreshOnTick);
    }

    private void refreshOnTick() {
        if (selectSegmentAt(getCurrentPosition())) {
            refreshUi();
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {

    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {

    }

    @Override
    public void onSaveStart() {
        // Logs usage only when the panel was inflated and at least one split-tone segment exists,
        // even if none is adjusted.
        if (!isInflated()) {
            return;
        }
        List<EditSegment<SplitToneEditInfo>> splitToneSegmentList = SegmentPool.getInstance().getSplitToneSegmentList();
        if (splitToneSegmentList.isEmpty()) {
            return;
        }
        EventReporter.logSplitToneUsed();
    }

    @Override
    public void onStepChanged(EditStep step) {
        // A null step is let through and treated like an empty step. A step of any other edit type
        // is ignored.
        if (step != null && step.editType != THIS_EDIT_TYPE) {
            return;
        }
        // When hidden, the pool follows the step given, and a null step clears every split-tone
        // segment. When showing, the argument is ignored and the local history moves forward one
        // entry.
        if (!isPanelShowing()) {
            SegmentStep<SplitToneEditInfo> segmentStep = (SegmentStep<SplitToneEditInfo>) step;
            restoreSteps(segmentStep);
        } else {
            restoreSteps(stepStacker.next());
            selectSegmentAndNotify(getCurrentPosition());

            updateUndoButtons();
            onEmptyHook();
            refreshBeanSelection();
            refreshUi();
        }
    }

    @Override
    public void onStepReplaced(EditStep removeStep, EditStep replaceStep) {
        if (!isPanelShowing()) {
            // Applies only when the removed step was split-tone and the replacement is null or
            // split-tone. A null replacement clears all split-tone segments.
            boolean removeIsBase = removeStep != null && removeStep.editType == THIS_EDIT_TYPE;
            boolean replaceIsBase = replaceStep == null || replaceStep.editType == THIS_EDIT_TYPE;
            if (removeIsBase & replaceIsBase) {
                SegmentStep<SplitToneEditInfo> segmentStep = (SegmentStep<SplitToneEditInfo>) replaceStep;
                restoreSteps(segmentStep);
            }
        } else {
            // When showing, this is an undo within the local history: the previous snapshot is
            // restored and the UI resyncs.
            restoreSteps(stepStacker.prev());
            selectSegmentAndNotify(getCurrentPosition());

            updateUndoButtons();
            onEmptyHook();
            refreshBeanSelection();
            refreshUi();
        }
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Restores from the given step without checking editType; a null step removes all
        // split-tone segments.
        SegmentStep<SplitToneEditInfo> segmentStep = (SegmentStep<SplitToneEditInfo>) step;
        restoreSteps(segmentStep);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        // While a finger is down the split-tone render is switched off. On release it comes back
        // on only if the panel is still showing; other actions change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getSplitToneRenderer().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getSplitToneRenderer().setEnabled(isPanelShowing());
        }
    }

    @Override
    public void onHide() {
        // Clears the segment, group and bean selection. updateAdjustState(false) then keeps the
        // renderer on only if some segment is adjusted.
        super.onHide();

        setSegmentsVisible(false);
        currentSegment = null;
        updateAdjustState(false);

        currentGroup = null;
        currentBean = null;
        onEmptyHook();

        menuRecycler.setVisibility(View.INVISIBLE);
        resetButton.setVisibility(View.INVISIBLE);
    }

    //////////////////////////////////逻辑////////////////////////////////////

    public final void pushSnapshot() {
        // Builds a new list of instanceCopy(true) copies of the pool's segments instead of keeping
        // the live list, then records it as the newest history entry.
        List<EditSegment<SplitToneEditInfo>> splitToneSegmentList = SegmentPool.getInstance().getSplitToneSegmentList();
        List<EditSegment<SplitToneEditInfo>> copyList = new ArrayList<>(splitToneSegmentList.size());
        for (EditSegment<SplitToneEditInfo> segment : splitToneSegmentList) {
            copyList.add(segment.instanceCopy(true));
        }
        SegmentStep<SplitToneEditInfo> step = new SegmentStep<>(THIS_EDIT_TYPE, copyList, 0);

        stepStacker.push(step);

        updateUndoButtons();
    }

    public final void saveCurrentStep() {
        // Pushes the activity's latest split-tone step as the history base; it may be null when no
        // split-tone edit exists yet.
        SegmentStep<SplitToneEditInfo> lastStep = (SegmentStep<SplitToneEditInfo>) activity.peekStep(THIS_EDIT_TYPE);
        stepStacker.push(lastStep);
    }

    public final void clearStepHistory() {
        // Compares by reference. If the user made no edit, or undid back to the base, the current
        // entry is the same object the activity already holds, so nothing is pushed.
        EditStep lastStep = stepStacker.peekCurrent();
        stepStacker.clear();
        if (lastStep != null && lastStep != activity.peekStep(THIS_EDIT_TYPE)) {
            activity.pushStep(lastStep);
        }
    }

    public final void updateUndoButtons() {
        // Undo and redo are enabled only when the local stacker has a previous or next entry.
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Also clears the adapter's selected item (null) and refreshes the seek bar and reset button.
     */
    public final void clearBean() {
        currentBean = null;
        beanAdapter.selectItem(null);
        refreshUi();
    }

    public final void onEmptyHook() {
    }

    /**
     * Runs the seek bar update first, then the reset button visibility; both read the selected
     * segment.
     */
    public final void refreshUi() {
        updateIntensityView();
        updateResetVisibility();
    }

    public final void refreshBeanSelection() {
        // Selects the preset stored for the current group in the selected segment. With no
        // segment, no group, or no stored preset, the selection is cleared.
        SplitToneEditInfo editInfo = getSelectedEditInfo();
        if (editInfo != null && currentGroup != null) {
            SplitToneBean bean = editInfo.getSplitToneBean(currentGroup.id);
            if (bean == null) {
                clearBean();
            } else {
                beanAdapter.selectById(bean.id);
            }
        } else {
            clearBean();
        }
        onUpdate();
    }

    //////////////////////////////////View////////////////////////////////////

    public final void updateResetVisibility() {
        // Visible only when a segment is selected and its info reports isAdjust().
        SplitToneEditInfo editInfo = getSelectedEditInfo();
        if (editInfo != null && editInfo.isAdjust()) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The seek bar shows only when the selected segment holds a preset for the current group. For
     * example, with group A chosen and a stored preset whose intensity is 0.4, the bar shows 0.4
     * tinted from its startColor to its endColor; with no stored preset it is hidden.
     */
    public final void updateIntensityView() {
        SplitToneEditInfo editInfo = getSelectedEditInfo();
        if (currentGroup == null || editInfo == null) {
            binding.splitToneSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        SplitToneBean bean = editInfo.getSplitToneBean(currentGroup.id);
        if (bean == null) {
            binding.splitToneSeekBar.setVisibility(View.INVISIBLE);
        } else {
            binding.splitToneSeekBar.setVisibility(View.VISIBLE);
            float progress = bean.intensity;
            binding.splitToneSeekBar.setProgress(progress);
            binding.splitToneSeekBar.setHueParams(new int[]{bean.startColor, bean.endColor});
        }
    }

    //////////////////////////////////段落相关////////////////////////////////////

    public EditSegment<SplitToneEditInfo> currentSegment;

    /**
     * Draws or hides the mantles of the segments that findSplitToneSegmentsId returns for 0. That
     * is the same 0 this panel writes as targetIndex.
     */
    public final void setSegmentsVisible(boolean visible) {
        List<Integer> segmentIdList = SegmentPool.getInstance().findSplitToneSegmentsId(0);
        activity.getProgressBar().drawMantles(segmentIdList, visible, -1);
    }

    /**
     * Updates the pooled segment with the same id in place, so a held currentSegment reference
     * stays valid. The pool must contain that id, which restoreSteps ensures by calling this only
     * for ids it found there.
     */
    public final void applySegmentEdit(EditSegment<SplitToneEditInfo> segment) {
        if (segment == null || segment.editInfo == null) {
            return;
        }
        EditSegment<SplitToneEditInfo> existedSegment = SegmentPool.getInstance().findSplitToneSegment(segment.id);
        existedSegment.editInfo.updateSplitToneInfo(segment.editInfo);
        existedSegment.startTime = segment.startTime;
        existedSegment.endTime = segment.endTime;
        activity.getProgressBar().addMantleRange(segment.id, segment.startTime, segment.endTime);
    }

    public final void addSegmentFromStep(EditSegment<SplitToneEditInfo> segment) {
        // The pool gets an instanceCopy(true) of the snapshot segment, not the snapshot's own
        // object. Its mantle is drawn selected only for targetIndex 0 while the panel shows.
        SegmentPool.getInstance().addSplitToneSegment(segment.instanceCopy(true));
        boolean selected = segment.editInfo.targetIndex == 0
                && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime
                , editHost.getDuration(), selected, false);
    }

    public final void removeSegmentById(int id) {
        SegmentPool.getInstance().deleteSplitToneSegment(id);
        // Drops the selection if it pointed at the deleted segment, so getSelectedEditInfo cannot
        // return a removed segment's info.
        if (currentSegment != null && currentSegment.id == id) {
            currentSegment = null;
        }
        activity.getProgressBar().drawMantleId(id);
    }

    /**
     * Reconciles the pool with a snapshot using the ids listed before any change. For example,
     * with pool ids {1,2} and step ids {2,3}, segment 2 is updated in place, 3 is added and 1 is
     * removed.
     */
    public final void restoreSteps(SegmentStep<SplitToneEditInfo> step) {
        List<Integer> segmentIdList = SegmentPool.getInstance().findSplitToneSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : segmentIdList) {
                removeSegmentById(id);
            }
            updateAdjustState(isPanelShowing());
            onUpdate();
            return;
        }
        for (EditSegment<SplitToneEditInfo> segment : step.segments) {
            boolean exist = false;
            for (int id : segmentIdList) {
                if (segment.id == id) {
                    exist = true;
                    applySegmentEdit(segment);
                    break;
                }
            }
            if (!exist) {
                addSegmentFromStep(segment);
            }
        }
        for (Integer id : segmentIdList) {
            if (!step.isExistId(id)) {
                removeSegmentById(id);
            }
        }
        updateAdjustState(isPanelShowing());
        onUpdate();
    }

    /**
     * When hidden, the renderer stays on only if at least one segment is adjusted. The loop stops
     * at the first adjusted one, skips null infos, and leaves the renderer off for an empty pool.
     */
    public final void updateAdjustState(boolean visible) {
        if (visible) {
            editHost.getSplitToneRenderer().setEnabled(true);
            return;
        }
        // 不可见时判断是否调整过
        List<EditSegment<SplitToneEditInfo>> splitToneSegmentList = SegmentPool.getInstance().getSplitToneSegmentList();
        boolean adjust = false;
        for (EditSegment<SplitToneEditInfo> segment : splitToneSegmentList) {
            SplitToneEditInfo editInfo = segment.editInfo;
            if (editInfo == null) {
                continue;
            }
            adjust = editInfo.isAdjust();
            if (adjust) {
                break;
            }
        }
        editHost.getSplitToneRenderer().setEnabled(adjust);
    }

    /**
     * Returns whether a segment is selected afterwards. A segment created here also stops playback
     * and pushes one snapshot.
     */
    public final boolean ensureSegment() {
        selectSegmentAt(getCurrentPosition());

        if (currentSegment == null) {
            activity.stopPlayback(true);
            boolean added = createSegmentAtCursor();
            if (added) {
                pushSnapshot();
            }
        }
        return currentSegment != null;
    }

    /**
     * The new segment starts at 0 when isValidSelection accepts the ids, otherwise at the cursor.
     * It ends at the next segment's start or at the video duration. For example, a 10s video with
     * the cursor at 3s and a segment starting at 7s gives 3s–7s. It returns false when
     * checkSegmentLength rejects the range.
     */
    public final boolean createSegmentAtCursor() {
        long startTime;
        List<Integer> segmentIds = SegmentPool.getInstance().findSplitToneSegmentsId(0);
        boolean validSelection = isValidSelection(segmentIds);
        if (validSelection) {
            startTime = 0;
        } else {
            startTime = activity.getProgressBar().getCurrentTimeUs();
        }
        long endTime;
        long end = editHost.getDuration();
        EditSegment<SplitToneEditInfo> nextSplitToneSegment = SegmentPool.getInstance().findNextSplitToneSegment(startTime, 0);
        if (nextSplitToneSegment != null) {
            endTime = nextSplitToneSegment.startTime;
        } else {
            endTime = end;
        }
        boolean segmentLength = checkSegmentLength(startTime, endTime);
        if (!segmentLength) {
            return false;
        }
        EditSegment<SplitToneEditInfo> segment = SegmentPool.getInstance().findContainTimeSplitToneSegment(startTime, 0);
        // A segment that already covers the start time is copied with instanceCopy(false) and
        // given the new range. Otherwise a fresh info with targetIndex 0 is made.
        if (segment != null) {
            segment = segment.instanceCopy(false);
            segment.startTime = startTime;
            segment.endTime = endTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;
            SplitToneEditInfo segmentEditInfo = new SplitToneEditInfo();
            segmentEditInfo.targetIndex = 0;
            segment.editInfo = segmentEditInfo;
        }
        SegmentPool.getInstance().addSplitToneSegment(segment);
        activity.getProgressBar().saveMantle(segment.id, segment.startTime, segment.endTime, end, true);
        this.currentSegment = segment;
        return true;
    }

    /**
     * Returns true only when a different, non-null segment covers the time. The old mantle is
     * drawn unselected and the new one selected; when no segment covers the time, the selection is
     * kept.
     */
    public final boolean selectSegmentAt(long currentTime) {
        EditSegment<SplitToneEditInfo> segment = SegmentPool.getInstance().findContainTimeSplitToneSegment(currentTime, 0);
        boolean changed = false;
        if (segment != null && segment != currentSegment) {
            changed = true;
            if (this.currentSegment != null) {
                activity.getProgressBar().drawMantle(this.currentSegment.id, false);
            }
            activity.getProgressBar().drawMantle(segment.id, true);
            this.currentSegment = segment;
        }
        return changed;
    }

    public final void selectSegmentAndNotify(long currentTime) {
        // Playback pauses only when the selection actually moved to another segment.
        if (selectSegmentAt(currentTime)) {
            activity.pausePlayback();
        }
    }

    public final SplitToneEditInfo getSelectedEditInfo() {
        return currentSegment == null ? null : currentSegment.editInfo;
    }

    //////////////////////////////////数据数据////////////////////////////////////

    public SplitToneGroup currentGroup;

    /**
     * applyIntensity writes the seek bar value into this preset object's intensity field before
     * storing it in the selected segment.
     */
    public SplitToneBean currentBean;

    /**
     * Replaces the tab data and selects tab 0 through callSelectPosition.
     */
    public final void loadGroups() {
        List<SplitToneGroup> splitToneGroups = SplitToneConfig.getSplitToneGroups();
        groupAdapter.setData(splitToneGroups);
        groupAdapter.callSelectPosition(0);
    }

    //////////////////////////////////listener////////////////////////////////////

    public final int defaultIndex = 0;

    /**
     * The group tabs go into the activity's shared list, while the preset list and seek bar belong
     * to this panel's binding. Change animations are turned off for the preset list so item
     * updates rebind without the change cross-fade.
     */
    public final void setupViews() {
        groupAdapter = new BottomTabAdapter<SplitToneGroup>() {
            @Override
            public String getTitle(SplitToneGroup item) {
                return item.name;
            }
        };
        groupAdapter.setListener(groupListener);
        groupAdapter.setFillWidth(true);
        groupAdapter.setCompact(true);
        layoutManager = new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL);
        menuRecycler.setLayoutManager(layoutManager);
        menuRecycler.setAdapter(groupAdapter);

        beanAdapter = new SplitToneAdapter();
        RecyclerView.ItemAnimator itemAnimator = binding.splitToneList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        beanAdapter.setListener(beanListener);
        beanAdapter.setFullWidth(true);
        binding.splitToneList.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        binding.splitToneList.setAdapter(beanAdapter);

        binding.splitToneSeekBar.setGapSize(ScreenUtils.dpToPx(7));
        binding.splitToneSeekBar.setThumbSize(ScreenUtils.dpToPx(24));
        binding.splitToneSeekBar.setOnSeekBarChangedListener(seekBarListener);
    }

    public final SelectableAdapter.SelectionListener<SplitToneGroup> groupListener = new SelectableAdapter.SelectionListener<SplitToneGroup>() {

        @Override
        public boolean onBeforeSelect(int position, SplitToneGroup item, boolean isByUser) {
            // Refuses the tab when isUnavailable() is true or the item is null. Otherwise it loads
            // that group's presets and mirrors the selected segment's stored preset. With no
            // segment selected, the preset list keeps whatever selection it had.
            if (isUnavailable() || item == null) {
                return false;
            }
            currentGroup = item;
            beanAdapter.setData(currentGroup.splitToneBeans);

            SplitToneEditInfo editInfo = getSelectedEditInfo();
            if (editInfo != null) {
                SplitToneBean bean = editInfo.getSplitToneBean(currentGroup.id);
                if (bean == null) {
                    clearBean();
                } else {
                    beanAdapter.selectById(bean.id);
                }
            }
            return true;
        }

    };

    public final SelectableAdapter.SelectionListener<SplitToneBean> beanListener = new SelectableAdapter.SelectionListener<SplitToneBean>() {

        @Override
        public boolean onBeforeSelect(int position, SplitToneBean item, boolean isByUser) {
            // Every accepted preset is scrolled into view and becomes currentBean. Only a user tap
            // with a selected segment and group writes it into the segment and pushes a snapshot;
            // other selections only refresh the UI.
            if (isUnavailable() || item == null) {
                return false;
            }

            binding.splitToneList.smartShow(position);

            currentBean = item;
            if (isByUser) {
                SplitToneEditInfo editInfo = getSelectedEditInfo();
                if (editInfo != null && currentGroup != null) {
                    editInfo.updateSplitToneInfo(currentGroup.id, currentBean);

                    pushSnapshot();
                    updateUndoButtons();
                }
            }

            refreshUi();
            onUpdate();
            return true;
        }

    };

    public final HSLColorSeekBar.OnSeekBarChangedListener seekBarListener = new HSLColorSeekBar.OnSeekBarChangedListener() {

        @Override
        public void onStopTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            activity.setControlsEnabled(true);
            if (editHost != null) {
                editHost.refreshPreview();
            }

            applyIntensity(progress);

            pushSnapshot();
            onEmptyHook();
        }

        @Override
        public void onProgressChanged(HSLColorSeekBar seekBar, float progress, boolean isByUser) {
            applyIntensity(progress);
        }

        @Override
        public void onStartTrackingTouch(HSLColorSeekBar seekBar, float progress) {
            // Locks other controls and pauses playback, then makes sure a segment is under the
            // cursor (creating one if needed) before any value is applied.
            activity.setControlsEnabled(false);

            activity.pausePlayback();

            if (!ensureSegment()) {
                return;
            }
        }

    };

    /**
     * All three must be present: a group, a preset and a selected segment. If any is missing,
     * nothing is stored or rendered.
     */
    public final void applyIntensity(float progress) {
        if (currentGroup == null) {
            return;
        }
        if (currentBean == null) {
            return;
        }
        currentBean.intensity = progress;
        SplitToneEditInfo editInfo = getSelectedEditInfo();
        if (editInfo == null) {
            return;
        }
        editInfo.updateSplitToneInfo(currentGroup.id, currentBean);

        editHost.requestRender();
    }

    public final View.OnClickListener resetClickListener = this::onResetClicked;

    /**
     * Clicks within 200 ms of the last accepted one are ignored. A reset with a segment selected
     * clears its info, resyncs the preset selection and pushes a snapshot, so the reset can be
     * undone.
     */
    private void onResetClicked(View v) {
        if (!ClickThrottle.isIntervalElapsed(200)) {
            return;
        }
        SplitToneEditInfo editInfo = getSelectedEditInfo();
        if (editInfo != null) {
            // 重置
            editInfo.reset();

            refreshBeanSelection();
            pushSnapshot();

            refreshUi();
        }
    }

}

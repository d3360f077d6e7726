/*
 * Applies one smoothing intensity to time segments of the video. Segments live in SegmentPool; the
 * seek bar writes the selected segment's autoIntensity, and the edit controller is told to create,
 * select, restore, resize or delete the matching segment bars. Each drag end or clear pushes a
 * snapshot of all segments onto a panel-local StepStacker. Undo and redo feed those snapshots back
 * through applyStep, which reconciles the pool with them by segment id. onEnter seeds the stacker
 * with the activity's type-46 step. Playback and seeking reselect the segment under the playhead
 * and refresh the seek bar.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.MotionEvent;
import android.view.View;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.helper.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.helper.EditAnalytics;
import app.util.GeometryUtil;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SmoothBodyEditInfo;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.seekbar.VideoSeekBar;
import app.view.BubbleTextFormatter;
import com.weltetec.xt.manager.ai.AiBeautyManager;
import com.weltetec.xt.type.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each panel belongs to one VideoEditActivity and works on the smooth-body segments kept in
 * SegmentPool.
 */
public class EditSmoothBodyPanel extends BaseEditPanel {

    @BindView(R.id.rv_smooth_body)
    SmartRecyclerView menuRv;
    @BindView(R.id.sb_smooth_body)
    AdjustBubbleSeekBar smoothSb;

    private MenuAdapter4 menuAdapter;
    /**
     * The segment the seek bar edits. While it is null, a menu tap creates a segment and a drag
     * end resets the bar to 0.
     */
    private EditSegment<SmoothBodyEditInfo> currentSegment;
    /**
     * Panel-local history of full segment snapshots; hasPrev and hasNext drive the undo and redo
     * buttons while the panel is open.
     */
    private StepStacker<SegmentStep<SmoothBodyEditInfo>> stepStacker = new StepStacker<>();

    /**
     * Set when a drag starts with no segment under the playhead; a later drag end that has a
     * segment clears it and flashes the highlight for 700 ms.
     */
    private boolean pendingPlayback;

    public EditSmoothBodyPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Brings the seek bar in line with currentSegment after the selection changes.
     */
    private void refreshPanelState() {
        resetOnPause();
        syncSeekBarToSegment();
        refreshSegmentCount();
    }

    /**
     * Reflects this panel's stacker, not the activity's own history, in the undo and redo buttons.
     */
    private void updateUndoState() {
        videoActivity.setUndoRedoState(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Starts the segment at the playhead, or at 0 when shouldStartFromZero says so for the
     * existing ids. It ends at the next segment's start or at the video's end; e.g. playhead 2000
     * ms with a next segment at 5000 ms gives 2000 to 5000. Returns false with nothing changed
     * when canAddSegment rejects the range.
     */
    private boolean addSegmentAtPlayhead() {
        long startTime;
        if (shouldStartFromZero(SegmentPool.getInstance().findSmoothBodySegmentsId(0))) {
            startTime = 0L;
        } else {
            startTime = videoActivity.getEditController().getPlayTime();
        }
        long duration = editor.getDuration();
        // 新segment延伸到下一个segment的开头，否则到视频结尾
        EditSegment<SmoothBodyEditInfo> nextSegment = SegmentPool.getInstance().findNextSmoothBodySegment(startTime, 0);
        long endTime;
        if (nextSegment != null) {
            endTime = nextSegment.startTime;
        } else {
            endTime = duration;
        }
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }
        // When the playhead already lies inside a segment, the new one starts as
        // instanceCopy(false) of it, re-ranged to the new times; otherwise it starts from fresh
        // info for target 0.
        EditSegment<SmoothBodyEditInfo> containSegment = SegmentPool.getInstance().findContainTimeSmoothBodySegment(startTime, 0);
        EditSegment<SmoothBodyEditInfo> segment;
        if (containSegment != null) {
            segment = containSegment.instanceCopy(false);
            segment.startTime = startTime;
            segment.endTime = endTime;
        } else {
            segment = new EditSegment<>();
            segment.startTime = startTime;
            segment.endTime = endTime;
            SmoothBodyEditInfo editInfo = new SmoothBodyEditInfo();
            // Every pool lookup in this panel filters on target 0, so a new segment uses the same
            // target.
            editInfo.targetIndex = 0;
            segment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addSmoothBodySegment(segment);
        // The bar is registered under the same id and range, then the new segment becomes the one
        // the seek bar edits.
        videoActivity.getEditController().createSegment(segment.id, segment.startTime, segment.endTime, duration, true);
        currentSegment = segment;
        return true;
    }

    private boolean canApplyEdit() {
        return true;
    }

    /**
     * Writes a 0..1 value into the selected segment's info without recording a step; the step is
     * pushed on drag end. Does nothing when no segment is selected.
     */
    private void applyIntensity(float intensity) {
        if (currentSegment == null) {
            return;
        }
        currentSegment.editInfo.autoIntensity = intensity;
        updateExistingSegmentsView();
    }

    private boolean checkSegmentAvailable(long currentTime) {
        return true;
    }

    /**
     * 如果时间处于某个区域内，但segment和当前选中的不一样,则要重置到那个segment
     */
    private boolean selectSegmentAt(long time) {
        // Returns true only when the selection moves to a different segment. Staying in the same
        // one, or being outside every segment, returns false and leaves currentSegment as it is.
        SegmentPool pool = SegmentPool.getInstance();
        // 在某个segment内
        EditSegment<SmoothBodyEditInfo> segment = pool.findContainTimeSmoothBodySegment(time, 0);
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                // The old bar is deselected first, so the controller does not keep both marked.
                videoActivity.getEditController().selectSegment(currentSegment.id, false);
            }
            videoActivity.getEditController().selectSegment(segment.id, true);
            currentSegment = segment;
            return true;
        }
        return false;
    }

    /**
     * Used after undo and redo so that a change of selection also halts playback.
     */
    private boolean selectSegmentAndStop(long currentTime) {
        boolean selectSegment = selectSegmentAt(currentTime);
        if (selectSegment) {
            videoActivity.stopVideo();
        }
        return selectSegment;
    }

    /**
     * With true the effect is forced on. With false it stays on only while some segment has a
     * non-zero autoIntensity; e.g. intensities 0 and 0.4 keep it on, and all zeros turn it off.
     */
    private void updateSmoothEnabled(boolean enabled) {
        if (enabled) {
            editor.getSmoothBodyRenderer().setEffectEnabled(true);
        } else {
            boolean hasSmooth = false;
            for (EditSegment<SmoothBodyEditInfo> segment : SegmentPool.getInstance().getSmoothBodySegmentList()) {
                // Segments without info are skipped, not counted as zero.
                if (segment.editInfo == null) {
                    continue;
                }
                hasSmooth = GeometryUtil.isNotZero(segment.editInfo.autoIntensity);
                if (hasSmooth) {
                    break;
                }
            }
            editor.getSmoothBodyRenderer().setEffectEnabled(hasSmooth);
        }
    }

    /**
     * The selection is cleared when it is the deleted segment, so the seek bar never edits a
     * removed segment.
     */
    private void deleteSegmentById(int segmentId) {
        SegmentPool.getInstance().deleteSmoothBodySegment(segmentId);
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        videoActivity.getEditController().deleteSegment(segmentId);
    }

    /**
     * Sends the finish event, then counts segments per targetIndex and sends one bucket event for
     * each target that has any. The bucket bounds are 3, 6, 9, 12, 20 and 30; e.g. 10 segments on
     * one target take the count > 9 branch.
     */
    private void reportEffectStats() {
        EventReporter.report("bdsmth_done", "4.8.0");
        List<EditSegment<SmoothBodyEditInfo>> segmentList = SegmentPool.getInstance().getSmoothBodySegmentList();
        boolean hasAutoSmooth = false;
        int[] targetCount = new int[EditConstants.MAX_TARGET_COUNT];
        for (EditSegment<SmoothBodyEditInfo> segment : segmentList) {
            if (segment == null) {
                continue;
            }
            SmoothBodyEditInfo editInfo = segment.editInfo;
            // targetIndex values at or past MAX_TARGET_COUNT are left out, which keeps the array
            // index in range.
            if (editInfo != null && editInfo.targetIndex < targetCount.length) {
                targetCount[editInfo.targetIndex]++;
                if (editInfo.autoIntensity > 0) {
                    hasAutoSmooth = true;
                    EventReporter.report("bdsmth_smooth_auto_done", "4.8.0");
                    break;
                }
            }
        }

        for (int count : targetCount) {
            if (count == 0) {
                continue;
            }
            if (count > 30) {
                EventReporter.report("bdsmth_effect_30max", "4.8.0");
            } else if (count > 20) {
                EventReporter.report("bdsmth_effect_30", "4.8.0");
            } else if (count > 12) {
                EventReporter.report("bdsmth_effect_20", "4.8.0");
            } else if (count > 9) {
                EventReporter.report("bdsmth_effect_12", "4.8.0");
            } else if (count > 6) {
                EventReporter.report("bdsmth_effect_9", "4.8.0");
            } else if (count > 3) {
                EventReporter.report("bdsmth_effect_6", "4.8.0");
            } else if (count > 0) {
                EventReporter.report("bdsmth_effect_3", "4.8.0");
            }
        }

        if (hasAutoSmooth) {
            EventReporter.report("bdsmth_donewithedit", "4.8.0");
        }
    }

    /**
     * Builds the one-item menu and attaches the menu and seek-bar listeners; it is called from
     * onInit.
     */
    private void initMenu() {
        List<MenuBean> menuBeanList = new ArrayList<>();
        menuBeanList.add(new MenuBean(3800, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth, "bdsmth"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setSelectable(true);
        menuAdapter.setData(menuBeanList);
        menuRv.setLayoutManager(new SmoothLinearLayoutManager(videoActivity, 0));
        menuRv.setAdapter(menuAdapter);

        menuAdapter.setOnMenuSelectListener(menuListener);
        smoothSb.setSeekBarListener(seekBarListener);
    }

    /**
     * Reads the top snapshot before clear() so it can still be released afterwards.
     */
    private void discardPendingStep() {
        SegmentStep<SmoothBodyEditInfo> peek = stepStacker.peekCurrent();
        stepStacker.clear();

        // 编辑器当前持有的Step不释放
        if (peek != null && peek != videoActivity.getStepByType(46)) {
            videoActivity.releaseStep(peek);
        }
    }

    /**
     * Fills a new list, in pool order, with instanceCopy(true) of each pooled segment, pushes it
     * as a type-46 step and updates the undo buttons.
     */
    private void pushEditStep() {
        List<EditSegment<SmoothBodyEditInfo>> curSegens = SegmentPool.getInstance().getSmoothBodySegmentList();

        List<EditSegment<SmoothBodyEditInfo>> stepSegs = new ArrayList<>(curSegens.size());
        for (EditSegment<SmoothBodyEditInfo> segment : curSegens) {
            stepSegs.add(segment.instanceCopy(true));
        }
        SegmentStep<SmoothBodyEditInfo> step = new SegmentStep<>(46, stepSegs, 0);
        stepStacker.push(step);

        updateUndoState();
    }

    /**
     * Puts instanceCopy(true) of the step's segment into the pool, not the step's own object. The
     * controller flag is true only for target-0 segments while the panel is active.
     */
    private void restoreSegment(EditSegment<SmoothBodyEditInfo> segment) {
        SegmentPool.getInstance().addSmoothBodySegment(segment.instanceCopy(true));
        boolean isMainFace = segment.editInfo.targetIndex == 0;
        videoActivity.getEditController().restoreSegment(segment.id, segment.startTime, segment.endTime, editor.getDuration(), isMainFace && isPanelActive(), false);
        if (isPanelActive()) {
            resetOnPause();
        }
    }

    /**
     * Reconciles the pool with a snapshot by id. Ids in both are updated in place, ids only in the
     * step are restored, and ids only in the pool are deleted; a null step or null list deletes
     * every segment. E.g. pool {1,2} and step {2,3}: 2 is updated, 3 restored and 1 deleted.
     */
    private void applyStep(SegmentStep<SmoothBodyEditInfo> step) {
        // The ids are read before any change, so segments restored in the first pass are not
        // deleted in the second.
        List<Integer> existedSegmentIds = SegmentPool.getInstance().findSmoothBodySegmentsId();
        // 当前保存有的、step也有的segment更新
        if (step != null && step.segments != null) {
            for (EditSegment<SmoothBodyEditInfo> segment : step.segments) {
                boolean exist = false;
                for (int id : existedSegmentIds) {
                    if (segment.id == id) {
                        updateExistingSegment(segment);
                        exist = true;
                        break;
                    }
                }
                // 当前没有的，但step有的恢复
                if (!exist) {
                    restoreSegment(segment);
                }
            }
            // 当前有的，step没有的删除
            for (int oldId : existedSegmentIds) {
                if (!step.isExistId(oldId)) {
                    deleteSegmentById(oldId);
                }
            }
        } else {
            // 清空当前所有segment
            for (int oldId : existedSegmentIds) {
                deleteSegmentById(oldId);
            }
        }

        // Afterwards the effect is forced on while the panel is active; otherwise it stays on only
        // if some segment still has intensity.
        updateSmoothEnabled(isPanelActive());
        updateExistingSegmentsView();
    }

    /**
     * Shows or hides the bars of target-0 segments only.
     */
    private void setSegmentsEnabled(boolean enable) {
        List<Integer> existedSegmentIds = SegmentPool.getInstance().findSmoothBodySegmentsId(0);
        videoActivity.getEditController().setSegmentsVisible(existedSegmentIds, enable, -1);
    }

    /**
     * The AI manager is prepared in every case, but segment mode on the seek bar is set only while
     * the panel is active.
     */
    private void prepareSegmentMode() {
        AiBeautyManager.getInstance().prepare();
        if (isPanelActive()) {
            videoActivity.getEditController().setSeekBarMode(VideoSeekBar.SeekBarMode.SEGMENT);
        }
    }


    /**
     * Places the activity's current type-46 step at the base of the local history, so stepping
     * back inside the panel can return to the state at entry.
     */
    private void pushCurrentStep() {
        SegmentStep<SmoothBodyEditInfo> step = (SegmentStep<SmoothBodyEditInfo>) videoActivity.getStepByType(46);
        stepStacker.push(step);
    }

    /**
     * A menu tap creates a segment at the playhead only when none is selected.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuListener = (position, bean, isLongClick) -> {
        if (currentSegment == null) {
            addSegmentAtPlayhead();
        }
        return true;
    };

    /**
     * Maps the 0..1 intensity to bar progress; e.g. 0.35 with max 100 gives 35, truncated by the
     * int cast. With no selection the bar shows 0.
     */
    private void syncSeekBarToSegment() {
        if (currentSegment == null) {
            smoothSb.setProgress(0);
            return;
        }
        int progress = (int) (currentSegment.editInfo.autoIntensity * smoothSb.getMax());
        smoothSb.setProgress(progress);
    }

    /**
     * Copies only intensity and range into the pooled segment with the same id and moves its bar.
     * applyStep calls this only for ids already in the pool.
     */
    private void updateExistingSegment(EditSegment<SmoothBodyEditInfo> segment) {
        EditSegment<SmoothBodyEditInfo> seg = SegmentPool.getInstance().findSmoothBodySegment(segment.id);
        seg.editInfo.autoIntensity = segment.editInfo.autoIntensity;
        seg.startTime = segment.startTime;
        seg.endTime = segment.endTime;

        videoActivity.getEditController().updateSegmentRange(segment.id, segment.startTime, segment.endTime);
    }

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change, whether from the user or not, writes the intensity live; e.g.
            // progress 50 of max 100 gives 0.5.
            float value = progress / (float) seekBar.getMax();
            applyIntensity(value);
        }

        @Override
        public String formatText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.format(this, seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            videoActivity.setTouchEnabled(true);
            if (currentSegment != null) {
                videoActivity.stopVideo();
            } else if (editor != null) {
                if (selectSegmentAt(getCurrentTime())) {
                    refreshPanelState();
                    videoActivity.stopVideo();
                } else {
                    pendingPlayback = true;
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            videoActivity.setTouchEnabled(false);

            // Without a segment the bar snaps back to 0 and no step is recorded.
            if (currentSegment == null) {
                seekBar.updateProgress(0, false);
                return;
            }
            // The final value is applied again before the snapshot, so the pushed step holds the
            // released position.
            float progress = seekBar.getProgress() / (float) seekBar.getMax();
            applyIntensity(progress);
            pushEditStep();

            if (pendingPlayback && editor != null && editor.isReady()) {
                pendingPlayback = false;
                // The highlight is turned on, then turned off after a 700 ms delay.
                editor.getSmoothBodyRenderer().setHighlight(true);
                ThreadUtils.postDelayed(() -> editor.getSmoothBodyRenderer().setHighlight(false), 700);
            }
        }
    };

    private void refreshSegmentCount() {
        int segmentCount = SegmentPool.getInstance().findSmoothBodySegmentsId().size();

    }

    private void resetOnPause() {
    }

    @Override
    public void onPlayProgress(long currentTime) {
        // Skipped while busy or inactive. The posted task reads getCurrentTime() when it runs, not
        // the currentTime passed in.
        if (isBusy() || !isPanelActive()) {
            return;
        }
        ThreadUtils.post(() -> {
            boolean selectSegment = selectSegmentAt(getCurrentTime());
            if (selectSegment) {
                refreshPanelState();
            }
        });
    }

    @Override
    protected int getEditType() {
        // Every type check in this class compares against this same value.
        return 46;
    }

    @Override
    public PanelType getPanelType() {
        return null;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_smooth_body_panel;
    }

    @Override
    protected void onInit() {
        super.onInit();
        initMenu();
    }

    @Override
    protected void onDeactivate() {
        // Hides the bars and drops the selection. The effect stays on only if some segment has
        // intensity, so the result still renders outside the panel.
        super.onDeactivate();
        videoActivity.tvPanelName.setVisibility(View.VISIBLE);

        setSegmentsEnabled(false);
        currentSegment = null;
        updateSmoothEnabled(false);
        editor.getSmoothBodyRenderer().setHighlight(false);
    }

    @Override
    protected void onClearConfirm(boolean confirm) {
        // A confirmed clear deletes only the selected segment, then records the new state as a
        // step.
        if (!confirm) {
            return;
        }

        if (currentSegment == null) {
            return;
        }

        deleteSegmentById(currentSegment.id);

        refreshPanelState();
        pushEditStep();
        updateExistingSegmentsView();
    }

    @Override
    public void onRangeChanged(long startTime, long endTime, long centerTime, long duration) {

    }

    @Override
    public void onRangeUpdated(long startTime, long endTime, long centerTime, long duration, long time, boolean lastChange) {
    }

    @Override
    public void onUndo() {
        // Re-applies the activity's stored type-46 step, which returns the pool and bars to that
        // state, then drops the local history.
        super.onUndo();
        applyStep((SegmentStep<SmoothBodyEditInfo>) videoActivity.getStepByType(46));
        stepStacker.clear();
        EventReporter.report("bdsmth_back", "4.8.0");
    }

    @Override
    public void onConfirm() {
        // Keeps the activity's step; only the local history is released and cleared before the
        // stats are sent.
        super.onConfirm();
        discardPendingStep();
        reportEffectStats();
    }

    @Override
    public void onStepForward(EditStep step) {
        // Steps of other types are ignored. While inactive the given step is applied directly;
        // while active the panel's stacker supplies the next snapshot and the passed step is not
        // used.
        if (step != null && step.editType != 46) {
            return;
        }

        if (!isPanelActive()) {
            applyStep((SegmentStep<SmoothBodyEditInfo>) step);
            return;
        }

        applyStep(stepStacker.next());
        long currentTime = getCurrentTime();
        checkSegmentAvailable(currentTime);
        boolean selectSegment = selectSegmentAndStop(currentTime);

        updateUndoState();
        refreshPanelState();
    }

    @Override
    public void onStepChanged(EditStep prevStep, EditStep nextStep) {
        // While inactive, nextStep is applied only when prevStep is type 46 and nextStep is null
        // or type 46; a null nextStep deletes every segment. While active, the stacker's previous
        // snapshot is used instead.
        if (!isPanelActive()) {
            if ((prevStep != null && prevStep.editType == 46) & (nextStep == null || nextStep.editType == 46)) {
                applyStep((SegmentStep<SmoothBodyEditInfo>) nextStep);
            }
            return;
        }

        applyStep(stepStacker.prev());
        long currentTime = getCurrentTime();
        checkSegmentAvailable(currentTime);
        boolean selectSegment = selectSegmentAndStop(currentTime);

        updateUndoState();
        refreshPanelState();
    }

    @Override
    public void onStepApplied(EditStep step) {
        // Applies a step passed in from outside, reconciling the pool by id.
        applyStep((SegmentStep<SmoothBodyEditInfo>) step);
    }

    @Override
    public void onSave() {
        // Tracks a save only when hints may be shown and at least one segment exists.
        if (!canShowHint()) {
            return;
        }

        List<EditSegment<SmoothBodyEditInfo>> segmentList = SegmentPool.getInstance().getSmoothBodySegmentList();
        if (segmentList == null || segmentList.size() == 0) {
            return;
        }
        EditAnalytics.trackSmoothBodySave();
    }

    @Override
    public void onTimeChanged(long currentTime) {
        if (!isPanelActive() || isBusy()) {
            return;
        }

        // After a seek, the bar is refreshed when the selection moved or when
        // checkSegmentAvailable reports true.
        boolean checkSeg = checkSegmentAvailable(currentTime);
        // 尝试找到时间位置处的segment
        boolean containSegment = selectSegmentAt(currentTime);
        if (containSegment || checkSeg) {
            refreshPanelState();
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // Press turns the effect off. Release turns it back on only while the panel is active, and
        // other actions leave it as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getSmoothBodyRenderer().setEffectEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getSmoothBodyRenderer().setEffectEnabled(isPanelActive());
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        // The label is shown here and again on deactivate.
        videoActivity.tvPanelName.setVisibility(View.VISIBLE);
        videoActivity.tvPanelName.setText(getString(R.string.menu_beauty_smooth));

        if (menuAdapter != null) {
            menuAdapter.callSelectPosition(0);
        }

        setSegmentsEnabled(true);
        // The selection is set before refreshPanelState so the bar shows its intensity, and the
        // entry step is pushed before updateUndoState so the buttons reflect it.
        selectSegmentAt(getCurrentTime());
        refreshPanelState();
        pushCurrentStep();
        updateUndoState();
        prepareSegmentMode();
        updateSmoothEnabled(true);
        EventReporter.report("bdsmth_enter", "4.8.0");
    }

    @Override
    public void onCheckSegment() {
        if (!isPanelActive() || isBusy()) {
            return;
        }
        // Posted rather than run at once, and only while the panel is active and idle.
        ThreadUtils.post(this::canApplyEdit);
    }
}

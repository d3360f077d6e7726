/*
 * Runs the smooth-body editing panel over the video timeline, using segments kept in the shared
 * SegmentPool and drawn as mantles on the activity's progress bar. When shown, it highlights the
 * segments and selects the one under the playhead. The seek bar reads and writes that segment's
 * autoIntensity in the range 0..1. Each release of the seek bar snapshots all segments onto a
 * local StepStacker, which backs undo and redo while the panel is open, and onExit hands the last
 * snapshot to the activity's step history. applyStep reconciles the pool with any step, and
 * currentSegment is the selection shared by all of these paths.
 */
package app.beauty.body.ui;

import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SmoothBodyEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.seekbar.IVideoSeekBar;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.view.BubbleTextFormatter;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.beauty.body.base.DetectTipPanel;
import app.billing.EventReporter;
import app.ui.binding.SmoothBodyBinding2;
import app.face.contour.FloatGeometry;
import app.util.ThreadUtils;
import app.video.detect.VideoDetectManager;

import java.util.ArrayList;
import java.util.List;

public class SmoothBodyPanel extends DetectTipPanel {
    public SmoothBodyBinding2 panelBinding;
    public SmartRecyclerView menuRecycler;
    public AdjustBubbleSeekBar intensitySeekBar;
    /**
     * Local undo/redo history for one panel session: seeded with the activity's top step in
     * onShow, extended on each seek-bar release, and cleared by onReset and restoreStepOnClose.
     */
    public final StepStacker<SegmentStep<SmoothBodyEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Filters pool lookups to this panel's segments and decides in addSegmentFromCopy whether a
     * mantle is drawn selected.
     */
    public final int targetIndex = 0;

    /**
     * Segment being edited; while null, applyIntensity does nothing and releasing the seek bar
     * resets it to 0. Cleared by onHide and by deleteSegment for its own id.
     */
    public EditSegment<SmoothBodyEditInfo> currentSegment;
    /**
     * Set when a drag starts with no segment to edit; read on release to flash the contrast view,
     * and left set if GL is not ready so a later release can retry.
     */
    public boolean autoSwitchPending;
    public MenuAdapter3 menuAdapter;

    public SmoothBodyPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStubId() {
        return R.id.stub_smooth_body_panel;
    }

    @Override
    public int getStepId() {
        return FuncType.SMOOTH_BODY;
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();

        panelBinding = SmoothBodyBinding2.bind(panelView);
        menuRecycler = panelBinding.smoothList;
        intensitySeekBar = panelBinding.smoothSeekBar;

        initMenu();
    }

    @Override
    public void onShow() {
        super.onShow();

        activity.durationText.setVisibility(View.VISIBLE);
        activity.durationText.setText(getString(R.string.menu_beauty_smooth));

        // Preselects the single menu entry; skipped while the adapter does not exist yet, since it
        // is only built in initMenu during onViewInflated.
        if (menuAdapter != null) {
            menuAdapter.callSelectPosition(0);
        }
        // Requests the segmentation assets when missing; onAssetsReady then calls the activity's
        // save action unless the activity is gone.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.SEGMENT)) {
            activity.downloadAssets(AssetsType.SEGMENT, null, this::onAssetsReady);
        }
        // Order matters: mantles are drawn first, then the segment under the playhead is selected
        // so the seek bar can show its intensity, and the stack is seeded before the undo/redo
        // buttons read it.
        setSegmentsEnabled(true);
        switchSegmentAtTime(getCurrentPosition());
        refreshIntensityUi();
        pushCurrentStep();
        updateUndoRedoState();
        seekToActiveSegment();

        refreshHasSegments(true);
    }

    /**
     * 资源下载完成
     */
    private void onAssetsReady() {
        if (isActivityGone()) return;
        activity.onSaveAction();
    }

    @Override
    public void onHide() {
        super.onHide();

        activity.durationText.setVisibility(View.INVISIBLE);
        // Unhighlights the mantles and drops the selection; passing false leaves the contrast view
        // enabled only if some segment has a non-zero intensity.
        setSegmentsEnabled(false);
        currentSegment = null;
        refreshHasSegments(false);
        editHost.getContrastView().onVisibilityChanged(false);
    }

    @Override
    public void onTimeSeek(long timeUs) {
        if (isActivityGone()) return;
        if (!isPanelShowing()) return;
        // Ignores timeUs and re-reads the playhead on the main thread.
        ThreadUtils.runOnMainThread(this::syncSegmentAtPlayhead);
    }

    @Override
    public void onTimeChanged(long timeUs) {
        if (!isPanelShowing() || isActivityGone()) return;
        // The seek bar is refreshed only when the selection actually moves to another segment.
        boolean changed = switchSegmentAtTime(timeUs);
        if (changed) {
            refreshIntensityUi();
        }
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
    }

    private void syncSegmentAtPlayhead() {
        boolean changed = switchSegmentAtTime(getCurrentPosition());
        if (changed) {
            refreshIntensityUi();
        }
    }

    /**
     * 选择点靠近时，选中对应的区间
     */
    public final boolean switchSegmentAtTime(long time) {
        boolean changed = false;
        SegmentPool pool = SegmentPool.getInstance();
        // Only a segment that contains the time and differs from the current one causes a switch;
        // in a gap the old selection is kept and false is returned. Example: A is selected and
        // time 3s lies in B, so A's mantle is unhighlighted, B's is highlighted and true is
        // returned; the same time again returns false.
        EditSegment<SmoothBodyEditInfo> seg = pool.findContainTimeSmoothBodySegment(time, targetIndex);
        if (seg != null && seg != currentSegment) {
            if (currentSegment != null) {
                activity.getProgressBar().drawMantle(currentSegment.id, false);
            }
            changed = true;
            activity.getProgressBar().drawMantle(seg.id, true);
            currentSegment = seg;
        }
        return changed;
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
    }

    public final void initMenu() {
        List<MenuBean> menuList = new ArrayList<>();
        menuList.add(new MenuBean(3800, getString(R.string.menu_beauty_smooth), R.drawable.xt_selector_menu_smooth, "bdsmth"));

        menuAdapter = new MenuAdapter3();
        menuAdapter.setFullWidthWhenFew(true);
        menuAdapter.setData(menuList);
        // 0：水平方向
        menuRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        menuRecycler.setAdapter(menuAdapter);
        menuAdapter.setListener(menuItemListener);

        intensitySeekBar.setSeekBarListener(seekBarListener);
    }

    public final void setSegmentsEnabled(boolean enable) {
        List<Integer> existSegmentsId = SegmentPool.getInstance().findSmoothBodySegmentsId(targetIndex);
        activity.getProgressBar().drawMantles(existSegmentsId, enable, -1);
    }

    public final SelectableAdapter.SelectionListener<MenuBean> menuItemListener = new MenuSelectListener(this);

    private boolean handleMenuItem(int index, MenuBean menuBean, boolean fromUser) {
        // A segment is created only when none is selected; true is returned either way.
        if (currentSegment == null) {
            createSegmentAtPlayhead();
        }
        return true;
    }

    /**
     * 在播放头处新建片段，结束于下一个片段开始处或视频末尾
     */
    public final void createSegmentAtPlayhead() {
        // startTime is 0 when isValidSelection accepts the list of existing ids, otherwise the
        // progress bar's current time.
        boolean hasSegment = isValidSelection(SegmentPool.getInstance().findSmoothBodySegmentsId(targetIndex));
        long startTime = hasSegment ? 0 : activity.getProgressBar().getCurrentTimeUs();
        long videoDuration = editHost.getDurationUs();
        EditSegment<SmoothBodyEditInfo> nextSegment = SegmentPool.getInstance().findNextSmoothBodySegment(startTime, targetIndex);
        // The new range ends where the next segment starts, or at the video's end. Example: start
        // 2s, next segment at 5s gives 2s to 5s; with no next segment it runs from 2s to the
        // duration.
        long endTime = nextSegment != null ? nextSegment.startTime : videoDuration;
        // When checkSegmentLength returns false nothing is added and currentSegment stays
        // unchanged.
        if (!checkSegmentLength(startTime, endTime)) {
            return;
        }
        EditSegment<SmoothBodyEditInfo> containTimeSegment = SegmentPool.getInstance().findContainTimeSmoothBodySegment(startTime, targetIndex);
        EditSegment<SmoothBodyEditInfo> newSegment;
        // If startTime lies inside an existing segment, the new one is built from
        // instanceCopy(false) of it and only its range is overwritten; otherwise it gets fresh
        // edit info tagged with targetIndex.
        if (containTimeSegment != null) {
            newSegment = containTimeSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            SmoothBodyEditInfo editInfo = new SmoothBodyEditInfo();
            editInfo.targetIndex = targetIndex;
            newSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addSmoothBodySegment(newSegment);
        activity.getProgressBar().saveMantle(newSegment.id, newSegment.startTime, newSegment.endTime, videoDuration, true);

        currentSegment = newSegment;
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Normalizes to the bar's maximum: progress 50 of max 100 stores 0.5.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Controls stay disabled for the whole drag and are re-enabled in onStopTrackingTouch.
            activity.setControlsEnabled(false);
            // 有激活的区间时拖动时直接返回，不触发创建区间的动作
            if (currentSegment != null) {
                activity.pausePlayback();
                return;
            }
            if (editHost != null) {
                // 播放头处有片段时切换到该片段
                boolean changed = switchSegmentAtTime(getCurrentPosition());
                if (changed) {
                    refreshIntensityUi();
                    activity.pausePlayback();
                    return;
                }
                // 没有可操作的片段时，标记松手后短暂显示对比效果
                autoSwitchPending = true;
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setControlsEnabled(true);
            if (currentSegment == null) {
                // Nothing to edit: the bar goes back to 0 and no snapshot is pushed.
                seekBar.setProgressInternal(0, false);
                return;
            }

            // Applies the released value once more before snapshotting, so the step holds the
            // final value; one drag yields one undo step.
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
            pushStepSnapshot();

            // 短暂显示对比效果，700ms 后隐藏
            if (autoSwitchPending) {
                if (editHost != null && editHost.isGlReady()) {
                    autoSwitchPending = false;
                    editHost.getContrastView().onVisibilityChanged(true);
                    ThreadUtils.runOnMainThreadDelayed(() -> editHost.getContrastView().onVisibilityChanged(false), 700);
                }
            }
        }
    };

    public final void applyIntensity(float intensity) {
        if (currentSegment == null) {
            return;
        }
        // Writes straight into the pool's segment; nothing reaches the undo history until
        // pushStepSnapshot.
        currentSegment.editInfo.autoIntensity = intensity;
        hideEditPanel();
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (editHost == null) {
            return;
        }
        // The contrast view is off while a finger is down, and on release it is re-enabled only if
        // the panel is showing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getContrastView().setEnabled(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editHost.getContrastView().setEnabled(isPanelShowing());
        }
    }

    public boolean onMenuItemSelected(int position, MenuBean menuBean, boolean viaUser) {
        return handleMenuItem(position, menuBean, viaUser);
    }

    public final void pushCurrentStep() {
        // The activity's top smooth-body step, possibly null, becomes the base entry of the local
        // stack.
        SegmentStep<SmoothBodyEditInfo> top = (SegmentStep<SmoothBodyEditInfo>) activity.peekStep(FuncType.SMOOTH_BODY);
        stepStacker.push(top);
    }

    public final void seekToActiveSegment() {
        VideoDetectManager.getInstance().startPortraitSegmentLoading();
        if (isPanelShowing()) {
            activity.getProgressBar().setProgressType(IVideoSeekBar.ProgressType.SEGMENT);
        }
    }

    public final void syncSeekBarFromSegment() {
        if (currentSegment == null) {
            intensitySeekBar.setProgress(0);
            return;
        }

        // Inverse of applyIntensity: 0.5 × max 100 gives 50; the cast truncates fractions.
        int progress = (int) (currentSegment.editInfo.autoIntensity * intensitySeekBar.getMax());
        intensitySeekBar.setProgress(progress);
    }

    /**
     * 更新片段数据
     */
    public final void updateSegment(EditSegment<SmoothBodyEditInfo> newSeg) {
        SegmentPool pool = SegmentPool.getInstance();
        // The id must already be in the pool; fields are written into the pool's object so
        // existing references such as currentSegment stay valid.
        EditSegment<SmoothBodyEditInfo> localSeg = pool.findSmoothBodySegment(newSeg.id);
        localSeg.editInfo.autoIntensity = newSeg.editInfo.autoIntensity;
        localSeg.startTime = newSeg.startTime;
        localSeg.endTime = newSeg.endTime;
        activity.getProgressBar().addMantleRange(newSeg.id, newSeg.startTime, newSeg.endTime);
    }

    public final void refreshIntensityUi() {
        syncSeekBarFromSegment();
    }

    public final void refreshHasSegments(boolean isOpen) {
        if (isOpen) {
            editHost.getContrastView().setEnabled(true);
            return;
        }
        // Stops at the first segment with a non-near-zero intensity and skips segments without
        // editInfo; an empty pool leaves the contrast view disabled.
        boolean noZero = false;
        for (EditSegment<SmoothBodyEditInfo> seg : SegmentPool.getInstance().getSmoothBodySegmentList()) {
            if (seg.editInfo == null) continue;
            noZero = FloatGeometry.isNotNearZero(seg.editInfo.autoIntensity);
            if (noZero) {
                break;
            }
        }
        editHost.getContrastView().setEnabled(noZero);
    }

    @Override
    public void onStepChanged(EditStep editStep) {
        // Steps of other types are ignored, while null passes through. When hidden, the given step
        // is applied; when shown, the argument is ignored and the local stack moves forward
        // instead.
        if (editStep != null && editStep.editType != FuncType.SMOOTH_BODY) return;

        if (!isPanelShowing()) {
            applyStep((SegmentStep<SmoothBodyEditInfo>) editStep);
            return;
        }
        SegmentStep<SmoothBodyEditInfo> prevStep = stepStacker.next();
        applyStep(prevStep);
        syncAtTime(getCurrentPosition());
        updateUndoRedoState();
        refreshIntensityUi();
    }

    @Override
    public void onStepApplied(EditStep editStep) {
        applyStep((SegmentStep<SmoothBodyEditInfo>) editStep);
    }

    @Override
    public void onStepReplaced(EditStep editStep, EditStep prevEditStep) {
        // When hidden, prevEditStep is applied only if the new step is a smooth-body step and the
        // previous one is a smooth-body step or null; a null step deletes every segment.
        if (!isPanelShowing()) {
            boolean fromThisPanel = editStep != null && editStep.editType == FuncType.SMOOTH_BODY;
            boolean toThisPanel = prevEditStep == null || prevEditStep.editType == FuncType.SMOOTH_BODY;
            if (fromThisPanel && toThisPanel) {
                applyStep((SegmentStep<SmoothBodyEditInfo>) prevEditStep);
            }
            return;
        }
        // When shown, the arguments are ignored and the local stack steps back.
        SegmentStep<SmoothBodyEditInfo> prevStep = stepStacker.prev();
        applyStep(prevStep);
        syncAtTime(getCurrentPosition());
        updateUndoRedoState();
        refreshIntensityUi();
    }

    public final void syncAtTime(long time) {
        boolean changed = switchSegmentAtTime(time);
        if (changed) {
            activity.pausePlayback();
        }
    }

    @Override
    public Tutorials getTutorial() {
        return null;
    }

    @Override
    public void onSaveStart() {
        if (!isInflated()) {
            return;
        }
        List<EditSegment<SmoothBodyEditInfo>> bodySegments = SegmentPool.getInstance().getSmoothBodySegmentList();
        // Usage is reported only when the panel was inflated and at least one segment exists.
        if (bodySegments == null || bodySegments.size() == 0) {
            return;
        }
        EventReporter.reportSmoothBodyUsage();
    }

    @Override
    public void onReset() {
        super.onReset();

        // Reloads the activity's top step into the pool, then drops the local history.
        SegmentStep<SmoothBodyEditInfo> topStep = (SegmentStep<SmoothBodyEditInfo>) activity.peekStep(FuncType.SMOOTH_BODY);
        applyStep(topStep);

        stepStacker.clear();
    }

    @Override
    public void onExit() {
        super.onExit();

        restoreStepOnClose();
    }

    public final void restoreStepOnClose() {
        SegmentStep<SmoothBodyEditInfo> top = stepStacker.peekCurrent();
        stepStacker.clear();
        // Hands the last local snapshot to the activity unless it already is the activity's top
        // step, compared by identity, so closing without edits adds no step.
        if (top != null && top != activity.peekStep(FuncType.SMOOTH_BODY)) {
            activity.pushStep(top);
        }
    }

    public final void pushStepSnapshot() {
        // Covers every smooth-body segment, whatever its targetIndex; each is stored via
        // instanceCopy(true) and all go into one step.
        List<EditSegment<SmoothBodyEditInfo>> segments = SegmentPool.getInstance().getSmoothBodySegmentList();
        List<EditSegment<SmoothBodyEditInfo>> copies = new ArrayList<>(segments.size());
        for (EditSegment<SmoothBodyEditInfo> segment : segments) {
            copies.add(segment.instanceCopy(true));
        }
        SegmentStep<SmoothBodyEditInfo> snapshot = new SegmentStep<>(FuncType.SMOOTH_BODY, copies, 0);
        stepStacker.push(snapshot);
        updateUndoRedoState();
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    public final void addSegmentFromCopy(EditSegment<SmoothBodyEditInfo> segment) {
        SegmentPool.getInstance().addSmoothBodySegment(segment.instanceCopy(true));
        // The mantle is drawn selected only for this panel's targetIndex and only while the panel
        // is showing.
        boolean selected = segment.editInfo.targetIndex == targetIndex && isPanelShowing();
        activity.getProgressBar().buildMantle(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), selected, false);
    }

    public final void applyStep(SegmentStep<SmoothBodyEditInfo> step) {
        // Reconciles by id over all target indices. Example: pool holds ids 1 and 2 and the step
        // holds 2 and 3, so 2 is updated, 3 is added and 1 is deleted.
        List<Integer> existIds = SegmentPool.getInstance().findSmoothBodySegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<SmoothBodyEditInfo> segment : step.segments) {
                boolean exists = false;
                for (Integer existId : existIds) {
                    if (segment.id == existId) {
                        exists = true;
                        updateSegment(segment);
                        break;
                    }
                }
                if (!exists) {
                    addSegmentFromCopy(segment);
                }
            }

            // 处理已删除的区间
            for (Integer existId : existIds) {
                if (!step.isExistId(existId)) {
                    deleteSegment(existId);
                }
            }
            refreshHasSegments(isPanelShowing());
            hideEditPanel();
            return;
        }

        // A null step, or one without segments, clears every segment.
        for (Integer id : existIds) {
            deleteSegment(id);
        }
        refreshHasSegments(isPanelShowing());
        hideEditPanel();
    }

    public final void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteSmoothBodySegment(segmentId);
        // Drops the selection when its segment goes, so later seek-bar edits cannot write to a
        // removed segment.
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getProgressBar().drawMantleId(segmentId);
    }
}

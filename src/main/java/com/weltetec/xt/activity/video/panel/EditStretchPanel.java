/*
 * Drives leg-stretch editing of a video in two modes: auto (menu id 1000), a single intensity per
 * segment, and manual (menu id 1001), where a TallerControlView overlay sets a band of the frame
 * plus an intensity. Edits live as time segments in the shared SegmentPool, keyed by the selected
 * body index in EditStatus.selectedBody; the seek bar and overlay write into the current segment's
 * StretchEditInfo and then request a render. While the panel shows, each finished change snapshots
 * the whole stretch segment list into a local StepStacker. Undo and redo walk that stack, and
 * applySegmentStep reconciles the pool and timeline with a snapshot; confirm hands the newest
 * snapshot to the activity's history. Seek and playback callbacks refresh body detection on the UI
 * thread, show multi-body selection, and fall back to body 0 when the selected body is missing.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.type.PanelType;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.TallerControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class EditStretchPanel extends BaseEditPanel {
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    @Deprecated
    ImageView clearBtn;
    @Deprecated
    ImageView addBtn;

    private TextView tipView;
    private boolean multiBodyAvailable; // 画面中多个人体可用
    /**
     * Every tap on the button also increments this, so a tap inside the 500 ms window voids any
     * click still pending from scheduleMultiBodyClick.
     */
    private int multiBodyClickCount; // 用于取消延迟的多人按钮点击
    private int multiBodyResetCount; // 用于取消延迟的多人选择重置
    /**
     * Holds whole-list snapshots of the stretch segments, used only while the panel is showing; it
     * is seeded on enter and cleared on confirm and undo.
     */
    private StepStacker<SegmentStep<StretchEditInfo>> stepStacker = new StepStacker<>();
    // 上次刷新人体的时间
    private long lastBodyTime = - 1;
    /**
     * Cleared when autoSwitchBody falls back to body 0 and restored on enter or by the delayed
     * reset; while false, the multi-body tip stays hidden.
     */
    private boolean autoSwitchEnabled = true;
    /**
     * Null until the menu adapter reports a selection; the code uses id 1000 for auto and 1001 for
     * manual.
     */
    private MenuBean selectedMenu;
    /**
     * Created once by setupControlView and kept across activations; it stays GONE except in manual
     * mode.
     */
    private TallerControlView tallerControl;
    private MenuAdapter4 menuAdapter;
    /**
     * The pool segment of the selected body that covers the playhead, or null. Both the seek bar
     * and the overlay write only into this segment.
     */
    private EditSegment<StretchEditInfo> currentSegment;


    public EditStretchPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    protected int getStubId() {
        return R.id.stub_stretch_panel;
    }

    @Override
    protected int getPanelType() {
        // The same value 4 serves as the edit type of this panel's steps (editType == 4,
        // getLastStep(4), new SegmentStep<>(4, ...)).
        return 4;
    }

    @Override
    public PanelType getCurrentPanelType() {
        return bodyGuideMode ? PanelType.BODIES : PanelType.TALLER;
    }

    @Override
    protected void onActivate() {
        // setupControlView returns early once the overlay exists, so repeated activations add only
        // one overlay view.
        adjustSb.setSeekBarListener(seekBarListener);
        setupMenu();
        setupControlView();
    }

    @Override
    protected void onEnter() {
        super.onEnter();
        autoSwitchEnabled = true;

        showFirstGuide(PanelType.TALLER);

        ensureTipView();
        updateGuidelines();

        setupMultiBodyButton();
        setupRectSelectListener();

        setRectsPanelVisible(true);
        // Runs before any menu is chosen on first entry; refreshBodyState then only hides the
        // multi-body button and the body tip.
        refreshBodyState(videoEditor.getVideoTime());

        addBtn.setOnClickListener(addClickListener);
        clearBtn.setOnClickListener(clearClickListener);
        // Shows on the timeline only the segments that belong to the selected body.
        setSegmentsEnabled(EditStatus.selectedBody, true);
        // Picks the segment under the playhead before refreshAll, so the seek bar and overlay show
        // that segment's values.
        selectSegmentAt(getCurrentTime());
        refreshAll();
        // Seeds the local stack with the activity's last stretch step. The first in-panel undo
        // returns to it, and applyPendingStep can tell by identity that nothing changed.
        pushCurrentStep();
        updateUndoRedoState();

        // Keeps the stretch filter on for the whole session so previews render even before any
        // segment has an effect.
        updateAutoStretchState(true);
        // Only acts when no menu is selected yet, so a later entry keeps the mode chosen before.
        selectManualMenu();

        EventReporter.report("taller_enter", "1.4.0");
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        setRectsPanelVisible(false);
        updateTallerVisibility();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearBtn.setVisibility(View.INVISIBLE);
        addBtn.setVisibility(View.INVISIBLE);
        addBtn.setOnClickListener(null);
        clearBtn.setOnClickListener(null);
        removeTipView();
        setSegmentsEnabled(EditStatus.selectedBody, false);
        currentSegment = null;
        // On leaving, the filter stays on only if some segment has auto intensity above 0 or a
        // used manual stretch.
        updateAutoStretchState(false);
    }

    @Override
    public void onConfirm() {
        super.onConfirm();

        // Hands the in-panel result to the activity before the analytics report.
        applyPendingStep();

        reportTallerDone();
    }

    @Override
    public void onUndo() {
        super.onUndo();
        // Restores the activity's last committed stretch step, which drops every edit made in this
        // session; the local stack is then emptied.
        applySegmentStep((SegmentStep<StretchEditInfo>) activity.getLastStep(4));
        stepStacker.clear();

        EventReporter.report("taller_back", "1.4.0");
    }

    @Override
    public void onTimeChanged(long currentTime) {
        if (isDestroyed()) {
            return;
        }
        // isSegmentTimeValid always returns true, so every time change ends in refreshAll.
        final boolean segmentTimeChanged = isSegmentTimeValid(currentTime);
        final boolean segmentSelectChanged = selectSegmentAt(currentTime);
        if (segmentSelectChanged || segmentTimeChanged) { // 更新调整按钮进度
            refreshAll();
        }
    }

    @Override
    public boolean canLeave() {
        // Leaving is blocked while manual mode is selected, or while the multi-body button is
        // visible and selected.
        return !(selectedMenu != null && selectedMenu.id == 1001) && !(multiBodyIv.isShown() && multiBodyIv.isSelected());
    }

    @Override
    public void onSave() {
        if (!isEdited()) {
            return; // 未编辑
        }
        boolean autoEdit = false;
        boolean manualEdit = false;
        // Classifies the pool: an auto edit is an intensity above 0, a manual edit is whatever
        // usedManualStretch reports. Segments without editInfo are skipped, and the loop stops
        // once both kinds are found.
        for (EditSegment<StretchEditInfo> segment : SegmentPool.getInstance().getStretchSegmentList()) {
            if (segment.editInfo == null) {
                continue;
            }
            if (GeometryUtil.greater(segment.editInfo.autoStretchIntensity, 0f)) {
                autoEdit = true;
            }
            if (segment.editInfo.usedManualStretch()) {
                manualEdit = true;
            }
            if (autoEdit && manualEdit) {
                break;
            }
        }

        if (autoEdit) {
            EventReporter.report("savewith_taller_auto", "1.4.0");
        }
        if (manualEdit) {
            EventReporter.report("savewith_taller_manual", "1.4.0");
        }
        if (autoEdit || manualEdit) {
            EventReporter.report("savewith_taller", "1.4.0");
            // Records feature 9 only when at least one segment carries an effect.
            recordUsedFeature(9);
        }
    }

    @Override
    public long getCurrentTime() {
        return activity.getTimeLineView().getCurrentTime();
    }

    @Override
    public void onStepChanged(EditStep preStep, EditStep nextStep) {
        // When hidden, the panel follows the activity's history directly. It applies the next step
        // only if the previous step was a stretch step and the next is either a stretch step or
        // null, and null clears every stretch segment.
        if (!isShowing()) {
            // 不在腿部调整面板中
            if (preStep != null && preStep.editType == 4 && (nextStep == null || nextStep.editType == 4)) {
                applySegmentStep((SegmentStep<StretchEditInfo>) nextStep);
            }
            return;
        }
        // When showing, the arguments are ignored: the panel moves its own stack one step back and
        // applies the snapshot it returns.
        applySegmentStep(stepStacker.prev());
        final long currentTime = getCurrentTime();
        isSegmentTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        updateUndoRedoState();
        refreshAll();
    }

    @Override
    public void onStepApplied(EditStep nextStep) {
        applySegmentStep((SegmentStep<StretchEditInfo>) nextStep);
    }

    @Override
    public void onStepForward(EditStep nextStep) {
        // A null step still passes this check; when hidden it reaches applySegmentStep, which then
        // deletes every stretch segment.
        if (nextStep != null && nextStep.editType != 4) {
            return; // 非拉伸类的步骤不由本面板处理
        }
        if (!isShowing()) {
            applySegmentStep((SegmentStep<StretchEditInfo>) nextStep);
            return;
        }
        // Mirrors onStepChanged: the panel moves its own stack forward, reselects the segment
        // under the playhead and stops playback if the selection changed.
        applySegmentStep(stepStacker.next());
        final long currentTime = getCurrentTime();
        isSegmentTimeValid(currentTime);
        selectSegmentAndStop(currentTime);
        updateUndoRedoState();
        refreshAll();
    }

    @Override
    public void onExitMultiBody() {
        if (multiBodyIv.isSelected()) {
            // Goes through the button's click listener so tips, rects and reporting update just as
            // on a real tap.
            multiBodyIv.callOnClick();
        }
    }

    private void setupMenu() {
        List<MenuBean> menuBeans = new ArrayList<>(2);
        menuBeans.add(new MenuBean(1000, getString(R.string.menu_longer_legs_auto), R.drawable.selector_stretch_legs_auto_menu, "auto"));
        menuBeans.add(new MenuBean(1001, getString(R.string.menu_longer_legs_manual), R.drawable.selector_function_manual, "manual"));
        menuAdapter = new MenuAdapter4();
        // Two menus share the screen width, so each item takes half; with 1080 px the items are
        // 540 px wide.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemSpacing(0);
        menuAdapter.setData(menuBeans);
        menuAdapter.setMenuSelectListener(menuListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuListener = (pos, bean, isFuncBtn) -> {
        // The seek bar is refreshed first, so it shows the current segment's value for the newly
        // chosen mode.
        selectedMenu = bean;
        updateSeekBarProgress();

        // Manual mode leaves multi-body selection and hides the body rects. If a video is playing
        // it only stops it; otherwise it places the overlay at once from the stored position.
        if (selectedMenu.id == 1001) { // 手动调整
            deselectMultiBody();
            setRectViewVisible(false);

            activity.hideTips();
            if (activity.isPlaying()) {
                activity.stopVideo();
            } else {
                syncTallerPosition();
            }
        } else {
            // Auto mode brings back the rect view; updateTallerVisibility then hides the overlay,
            // since it is shown only for id 1001.
            setRectViewVisible(true);
            updateTallerVisibility();
        }
        updateTipView();

        long timeUs = videoEditor.getVideoTime();

        if (!bodyGuideMode) {
            // In guide mode the no-body tip is left as it is.
            showNoBodyTip(BodyDetector.getBodyData(timeUs));
        }

        if (selectedMenu.id == 1000) {
            // A switch to auto may find the selected body index no longer present and fall back to
            // body 0.
            autoSwitchBody(timeUs);
        }

        EventReporter.report("taller_" + bean.innerName, "1.4.0");
        if (activity.modelEdit) {
            EventReporter.report(String.format("model_taller_%s", bean.innerName), "1.4.0");
        }

        return true;
    };

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Writes the intensity on every progress change, dragging included, so the preview
            // follows the finger; the undo step is pushed only when tracking stops.
            onIntensityChanged(seekBar, progress);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setControlling(false);
            setTallerTouchResponse(true);
            updateGuidelines();
            if (currentSegment == null) {
                // With no segment there is nothing to write, so the bar snaps back to 0.
                seekBar.setRelativeProgress(0, false);
                return;
            }
            onIntensityChanged(seekBar, seekBar.getProgress());
            // A touch that leaves the value unchanged adds no undo step.
            if (seekBar.hasProgressChanged()) {
                pushStretchStep();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setControlling(true);
            // Overlay touches are ignored while the bar is dragged, so the two controls cannot
            // edit at once.
            setTallerTouchResponse(false);
            updateGuidelines();
            if (currentSegment != null) {
                activity.stopVideo();
                return;
            }
            if (videoEditor == null) {
                return;
            }
            // Without a current segment, the bar first tries the segment under the playhead. If
            // there is none, the add listener creates one so the drag has a target.
            if (selectSegmentAt(getCurrentTime())) {
                refreshAll();
                activity.stopVideo();
            } else {
                addBtn.callOnClick();
            }
        }
    };

    private final TallerControlView.ControlListener controlListener = new TallerControlView.ControlListener() {
        @Override
        public void onDown() {}

        @Override
        public void onStart() {
            activity.setControlling(true);
            adjustSb.setEnabled(false);
        }

        @Override
        public void onMove() {
            // Throttles saves and renders while dragging; onEnd always saves the final state, so
            // no position is lost.
            if (ClickThrottle.isTooFrequent()) {
                return;
            }
            saveTallerInfo();
            requestRender();
        }

        @Override
        public void onEnd() {
            activity.setControlling(false);
            adjustSb.setEnabled(true);
            if (currentSegment == null) {
                return;
            }
            saveTallerInfo();

            // One undo step per completed overlay gesture, not per move.
            pushStretchStep();
        }

        @Override
        public void onUp() {}
    };

    private void syncTallerPosition() {
        if (currentSegment == null) {
            updateTallerVisibility();
            return;
        }
        // Uses the last manual stretch entry of the current segment.
        StretchEditInfo.ManualStretchInfo manualStretchInfo = currentSegment.editInfo.getLastManualStretchInfo();
        StretchEditInfo.TallerPos tallerPos = manualStretchInfo.stretchPos;
        // On first use the entry has no position, so it takes a copy of the overlay's current one.
        // The stored position then exists before the first drag.
        if (tallerPos == null && tallerControl.getCurrentPos() != null) { // 第一次生成
            tallerPos = tallerControl.getCurrentPos().instanceCopy();
            manualStretchInfo.stretchPos = tallerPos;
        }
        tallerControl.setPos(tallerPos);
        updateTallerVisibility();
    }

    private void saveTallerInfo() {
        if (currentSegment == null) {
            return;
        }
        StretchEditInfo.ManualStretchInfo manualStretchInfo = currentSegment.editInfo.getLastManualStretchInfo();
        // Stores the overlay's normalized guide lines and current position in the last manual
        // entry, which is what the render reads.
        manualStretchInfo.adjustTop = tallerControl.getNormalizeBottomLine();
        manualStretchInfo.adjustBottom = tallerControl.getNormalizeTopLine();
        manualStretchInfo.stretchPos = tallerControl.getCurrentPos();
    }

    private void updateTallerVisibility() {
        if (tallerControl == null) {
            return;
        }
        // The overlay is visible only while the panel is showing and manual mode is selected.
        boolean visible = isShowing() && selectedMenu != null && selectedMenu.id == 1001;
        tallerControl.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupControlView() {
        if (tallerControl != null) {
            return;
        }
        Size maxSize = activity.renderSize;
        tallerControl = new TallerControlView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        tallerControl.setVisibility(View.GONE);
        getContainer().addView(tallerControl, layoutParams);
        // The overlay knows both the container size and the render size to map its lines into
        // render space.
        tallerControl.setSize(getContainer().getWidth(), getContainer().getHeight(), maxSize.getWidth(), maxSize.getHeight());
        tallerControl.setControlListener(controlListener);

        // The adjustable area is the render size centered in the container. With a 1080x1920
        // container and a 1080x1440 render: top = 240, bottom = 1680, left = 0, right = 1080.
        float top = (getContainer().getHeight() - maxSize.getHeight()) * 0.5f;
        float bottom = top + maxSize.getHeight();
        float left = (getContainer().getWidth() - maxSize.getWidth()) * 0.5f;
        float right = left + maxSize.getWidth();
        tallerControl.setAdjustRect(new RectF(left, top, right, bottom));
    }

    private void setTallerTouchResponse(boolean responseTouch) {
        if (tallerControl != null) {
            tallerControl.setResponseTouch(responseTouch);
        }
    }

    private void updateGuidelines() {
        if (tallerControl != null) {
            // Guidelines are hidden while the seek bar is dragged, while multi-body selection is
            // on, and during playback or timeline scrolling.
            boolean shouldShowGuidelines = !adjustSb.isDragging() && !multiBodyIv.isSelected() && !activity.isPlaying() && !activity.isScrolling();
            tallerControl.setShowGuidelines(shouldShowGuidelines);
        }
    }

    private void setupMultiBodyButton() {
        multiBodyIv.setOnClickListener(v -> {
            // Any tap supersedes a delayed click already scheduled by scheduleMultiBodyClick.
            multiBodyClickCount++;
            if (!multiBodyIv.isSelected()) {
                activity.stopVideo();
                activity.hideTips();
                multiBodyIv.setSelected(true);
                // Called after setSelected(true), because refreshBodyState draws the body rects
                // only when the button is selected.
                refreshBodyState(videoEditor.getVideoTime());
                updateTipView();
                switchGuideBodies();
                updateGuidelines();
                EventReporter.report("taller_multiple_on", "1.4.0");
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateTipView();
                updateGuidelines();
                EventReporter.report("taller_multiple_off", "1.4.0");
            }
        });
    }

    private void deselectMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRectSelectListener() {
        // A negative index is treated as a tap that chose no body; only the delayed toggle is
        // scheduled.
        activity.getRectView().setRectSelectListener(personIndex -> {
            // Every rect tap, even on the body already chosen, schedules a toggle of the button in
            // 500 ms unless another tap or click comes first. This closes the selection shortly
            // after a pick.
            scheduleMultiBodyClick();
            if (personIndex >= 0) {
                if (EditStatus.selectedBody == personIndex) {
                    return;
                }
                activity.stopVideo();
                // The order matters: segments are retargeted and the index set before the filter,
                // the rect view and the segment selection read the new index.
                setSegmentsTargetIndex(personIndex);
                EditStatus.selectedBody = personIndex;
                videoEditor.getStretchFilter().setTargetIndex(EditStatus.selectedBody);
                activity.getRectView().setSelectRect(personIndex);
                selectSegmentAt(getCurrentTime());
                refreshAll();
                // A body switch is recorded as an undo step like any edit.
                pushStretchStep();
            }
        });
    }

    private void setSegmentsTargetIndex(int targetIndex) {
        for (EditSegment<StretchEditInfo> segment : SegmentPool.getInstance().getStretchSegmentList()) {
            // Rewrites targetIndex on every stretch segment in the pool, not only on those of one
            // body.
            segment.editInfo.targetIndex = targetIndex;
        }
    }

    private void setSegmentsEnabled(int targetIndex, boolean enabled) {
        // Shows or hides the selected body's segments on the timeline.
        List<Integer> segmentIdList = SegmentPool.getInstance().findStretchSegmentsId(targetIndex);
        activity.getTimeLineView().setSegmentsVisible(segmentIdList, enabled, -1);
    }

    private void setRectsPanelVisible(boolean visible) {
        activity.getRectView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getRectView().setFace(false);
        // Clears the rects when the rect view is hidden, so stale boxes do not return when it is
        // shown again.
        if (!visible) {
            activity.getRectView().setRects(null);
        }
    }

    private void setRectViewVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE, so the view keeps its layout while manual mode hides
        // it.
        activity.getRectView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        activity.showBodyTip(visible, null);
        refreshBodyState(videoEditor.getVideoTime());
    }

    private void deleteStretchSegment(int segmentId) {
        SegmentPool.getInstance().deleteStretchSegment(segmentId);
        // Drops the reference when the current segment is deleted, so later seek bar or overlay
        // writes do not go to a removed segment.
        if (currentSegment != null && currentSegment.id == segmentId) {
            currentSegment = null;
        }
        activity.getTimeLineView().deleteSegment(segmentId);
    }

    private void pushCurrentStep() {
        // The object pushed is the activity's own step, which lets applyPendingStep detect by
        // identity that nothing changed.
        SegmentStep<StretchEditInfo> segmentStep = (SegmentStep<StretchEditInfo>) activity.getLastStep(4);
        stepStacker.push(segmentStep);
    }

    private void pushStretchStep() {
        List<EditSegment<StretchEditInfo>> list = SegmentPool.getInstance().getStretchSegmentList();
        // Copies the segment list into a new list with instanceCopy(true), so later adds and
        // removals in the pool do not change this snapshot's list.
        List<EditSegment<StretchEditInfo>> copyList = new ArrayList<>(list.size());
        for (EditSegment<StretchEditInfo> segment : list) {
            copyList.add(segment.instanceCopy(true));
        }
        SegmentStep<StretchEditInfo> segmentStep = new SegmentStep<>(4, copyList, EditStatus.selectedBody);
        stepStacker.push(segmentStep);
        updateUndoRedoState();
    }

    private void applyPendingStep() {
        EditStep segmentStep = stepStacker.peekCurrent();
        // Clears the stack before committing; applyPendingStep is the last use of this session's
        // history.
        stepStacker.clear();
        // Nothing is added when there is no snapshot or the top is still the step seeded on enter.
        if (segmentStep == null || segmentStep == activity.getLastStep(4)) {
            return;
        }
        activity.addStep(segmentStep);
    }

    private void applySegmentStep(SegmentStep<StretchEditInfo> segmentStep) {
        // Body selection is restored first, so the timeline visibility used when segments are
        // added follows the step's body.
        switchBodyForStep(segmentStep);
        // The ids are captured before changes, so segments added below are not deleted by the
        // second loop.
        List<Integer> existSegmentIds = SegmentPool.getInstance().findStretchSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            // 以撤销的对象为准
            for (EditSegment<StretchEditInfo> segment : segmentStep.segments) {
                boolean exist = false;
                for (int id : existSegmentIds) {
                    if (segment.id == id) {
                        updateExistingSegment(segment);
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    addStretchSegmentToPool(segment);
                }
            }
            for (int id : existSegmentIds) {
                if (!segmentStep.isExistId(id)) {
                    deleteStretchSegment(id);
                }
            }
            updateAutoStretchState(isShowing());
            requestRender();
            return;
        }
        // A null step or a step without segments means no stretch edits, so every segment is
        // deleted.
        for (int id : existSegmentIds) {
            deleteStretchSegment(id);
        }
        updateAutoStretchState(isShowing());
        requestRender();
    }

    private void switchBodyForStep(SegmentStep<StretchEditInfo> segmentStep) {
        // A null step resets the selection to body 0.
        int targetIndex = 0;
        if (segmentStep != null) {
            targetIndex = segmentStep.person;
        }
        if (targetIndex == EditStatus.selectedBody) {
            return;
        }
        // When hidden, the index is changed silently, with no video stop, tip or filter update.
        if (!isShowing()) {
            setSegmentsTargetIndex(targetIndex);
            EditStatus.selectedBody = targetIndex;
            return;
        }
        activity.stopVideo();
        activity.hideTips();
        setSegmentsTargetIndex(targetIndex);
        EditStatus.selectedBody = targetIndex;
        // The tip numbers bodies from 1, so index 0 shows as 1.
        String tip = String.format(getString(R.string.switch_body), targetIndex + 1);
        activity.showSwitchTip(true, tip);
        refreshMultiBodyButton();
        videoEditor.getStretchFilter().setTargetIndex(EditStatus.selectedBody);
        // Clears the current segment, so the next selectSegmentAt picks a segment of the new body.
        currentSegment = null;
    }

    private void refreshMultiBodyButton() {
        long timeUs = videoEditor.getVideoTime();
        float[] bodyInfo = BodyDetector.getBodyData(timeUs);
        // The first element of the detection data is compared as a body count; a value above 1
        // shows the button.
        boolean multiBody = bodyInfo != null && bodyInfo[0] > 1;
        multiBodyIv.setVisibility(multiBody ? View.VISIBLE : View.INVISIBLE);
        if (!multiBody) {
            return;
        }
        multiBodyIv.setSelected(true);
        activity.getRectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectView().setRects(FaceRectUtils.toRects(bodyInfo));
        // The selection shown here is undone 500 ms later by scheduleMultiBodyReset.
        scheduleMultiBodyReset();
    }

    private void refreshBodyState(long timeUs) {
        if (bodyGuideMode) {
            return;
        }
        // The multi-body button and body tip are only for auto mode; with manual mode or no mode
        // they are hidden.
        if (selectedMenu == null || selectedMenu.id == 1001) {
            multiBodyIv.setVisibility(View.INVISIBLE);
            activity.showBodyTip(false, null);
            return;
        }
        float[] bodyInfo = BodyDetector.getBodyData(timeUs);
        boolean multiBody = bodyInfo != null && bodyInfo[0] > 1;
        multiBodyAvailable = multiBody;
        showNoBodyTip(bodyInfo);
        if (!multiBody) {
            // The button is hidden with an animation, and the tip is updated once that animation
            // ends.
            hideViewAnimated(multiBodyIv, () -> updateTipView());
            activity.getRectView().setRects(null);
            return;
        }
        prepareMultiBodyView();
        multiBodyIv.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
        // Lines the button's top up with the seek bar's current Y position.
        layoutParams.topMargin = (int) adjustSb.getY();
        multiBodyIv.setLayoutParams(layoutParams);
        updateTipView();
        // The rects are drawn only while selection is active; otherwise the button alone shows
        // that several bodies exist.
        if (multiBodyIv.isSelected()) {
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toRects(bodyInfo));
        }
        showMultiBodyTip(bodyInfo);
    }

    private void switchGuideBodies() {
        showGuide(PanelType.BODIES);
    }

    private void showNoBodyTip(float[] bodies) {
        // Null data means detection has not run, so the tip appears only when detection found zero
        // bodies, playback is paused and auto mode is active.
        boolean show = bodies != null && bodies[0] == 0 && !activity.isPlaying() && selectedMenu != null && selectedMenu.id == 1000;
        activity.showBodyTip(show, getString(R.string.no_body_tip));
    }

    private void selectManualMenu() {
        if (selectedMenu == null) {
            menuAdapter.selectMenu(1001);
        }
    }

    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        if (currentSegment == null) {
            // Without a segment the bar is still shown at 0, so a drag can start and create one.
            adjustSb.setVisibility(View.VISIBLE);
            adjustSb.setRelativeProgress(0, false);
            return;
        }

        adjustSb.setVisibility(View.VISIBLE);
        float intensity = 0f;
        if (selectedMenu.id == 1000) {
            intensity = currentSegment.editInfo.autoStretchIntensity;
        } else if (selectedMenu.id == 1001) {
            intensity = currentSegment.editInfo.getLastManualStretchInfo().manualIntensity;
        }
        // Intensities range 0..1 and are scaled to the bar. With a max of 100, an intensity of
        // 0.35 gives progress 35.
        adjustSb.setProgress((int) (intensity * adjustSb.getMax()));
    }

    private void onIntensityChanged(AdjustSeekBar seekBar, int progress) {
        if (selectedMenu == null || currentSegment == null || currentSegment.editInfo == null || videoEditor == null) {
            return;
        }

        // The inverse of updateSeekBarProgress: progress 35 of max 100 becomes 0.35, written to
        // the field of the active mode.
        float relative = progress * 1f / seekBar.getMax();
        if (selectedMenu.id == 1000) {
            currentSegment.editInfo.autoStretchIntensity = relative;
        } else if (selectedMenu.id == 1001) {
            currentSegment.editInfo.getLastManualStretchInfo().manualIntensity = relative;
        }
        requestRender();
    }

    private void updateExistingSegment(EditSegment<StretchEditInfo> source) {
        // The id comes from the pool's own id list, so a match is expected here.
        EditSegment<StretchEditInfo> segment = SegmentPool.getInstance().findStretchSegment(source.id);
        segment.editInfo.changeIntensity(source.editInfo);
        segment.startTime = source.startTime;
        segment.endTime = source.endTime;
        activity.getTimeLineView().updateSegmentTime(source.id, source.startTime, source.endTime);
    }

    private void addStretchSegmentToPool(EditSegment<StretchEditInfo> newSegment) {
        // Adds the result of instanceCopy(true) rather than the snapshot object itself.
        SegmentPool.getInstance().addStretchSegment(newSegment.instanceCopy(true));
        // A restored segment is visible on the timeline only if it belongs to the selected body
        // and the panel is showing.
        boolean visible = newSegment.editInfo.targetIndex == EditStatus.selectedBody && isShowing();
        activity.getTimeLineView().restoreSegment(newSegment.id, newSegment.startTime, newSegment.endTime, videoEditor.getDuration(), visible, false);
    }

    private final View.OnClickListener addClickListener = v -> {
        if (videoEditor == null || !videoEditor.isReady()) {
            return;
        }
        // Marks the video as edited even if the add fails.
        activity.markEdited(true);

        if (addNewSegment()) {
            onSegmentAdded();
            refreshAll();
            pushStretchStep();
        } else {
            EventReporter.report("taller_add_fail", "1.4.0");
        }
        // Reported for every attempt; a failed add also reports taller_add_fail above.
        EventReporter.report("taller_add", "1.4.0");
    };

    private final View.OnClickListener clearClickListener = v -> {
        if (currentSegment == null) {
            return;
        }
        activity.stopVideo();
        // The deletion itself waits for the dialog result in onClearConfirm.
        showClearDialog();

        EventReporter.report("taller_clear", "1.4.0");
        EventReporter.report("taller_clear_pop", "1.4.0");
    };

    @Override
    protected void onClearConfirm(boolean start) {
        // A false argument means the user declined the dialog.
        if (!start) {
            EventReporter.report("taller_clear_no", "1.4.0");
            return;
        }
        if (currentSegment == null) {
            return;
        }
        deleteStretchSegment(currentSegment.id);
        refreshAll();
        pushStretchStep();
        requestRender();
        EventReporter.report("taller_clear_yes", "1.4.0");
    }

    private void updateClearButton() {
        clearBtn.setEnabled(currentSegment != null);
    }

    private void updateAddButtons() {
        List<Integer> list = SegmentPool.getInstance().findStretchSegmentsId();
        // Both buttons appear once the pool holds any stretch segment, for any body.
        boolean anyAdded = list.size() > 0;
        clearBtn.setVisibility(anyAdded ? View.VISIBLE : View.INVISIBLE);
        addBtn.setVisibility(anyAdded ? View.VISIBLE : View.INVISIBLE);
    }

    private void ensureTipView() {
        if (tipView != null) {
            return;
        }

        tipView = new TextView(activity);
        tipView.setTextColor(Color.parseColor("#FF6B6B6B"));
        tipView.setTextSize(14);
        int padding = ScreenUtils.dpToPx(10);
        tipView.setPadding(padding, padding, padding, padding);
        tipView.setGravity(Gravity.CENTER);
        tipView.setBackgroundResource(R.drawable.bg_toast_light);

        // The tip is added to the window's decor view, so it sits above the panel layout.
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        int[] loc = new int[2];
        activity.bottomBar.getLocationOnScreen(loc);
        // Places the tip 10 dp above the bottom bar. With a root height of 2000 px, the bar's top
        // at 1800 and 10 dp = 30 px, the bottom margin is 230.
        int bottom = root.getHeight() - loc[1] + ScreenUtils.dpToPx(10);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = bottom;
        root.addView(tipView, layoutParams);
        tipView.setVisibility(View.INVISIBLE);
    }

    private void removeTipView() {
        if (tipView != null) {
            FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
            root.removeView(tipView);
            // Nulling the field lets ensureTipView build a fresh tip on the next entry.
            tipView = null;
        }
    }

    private void updateTipView() {
        if (tipView == null) {
            return;
        }
        // The tip shows only in auto mode with multi-body selection visibly on, several bodies
        // detected, the panel showing, not in guide mode, and auto switch not suspended.
        boolean visible = multiBodyIv.isSelected() && multiBodyIv.isShown() && !bodyGuideMode && multiBodyAvailable && selectedMenu != null && selectedMenu.id == 1000 && isShowing() && autoSwitchEnabled;
        if (visible) {
            tipView.setText(getString(R.string.longer_legs_multi_tip));
        }
        tipView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void scheduleMultiBodyClick() {
        // A generation counter debounces the click. Taps at 0 and 300 ms set it to 1 and 2; the
        // first callback sees 1 != 2 and does nothing, and only the second clicks.
        int idx = ++multiBodyClickCount;
        ThreadUtils.runUiDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (idx == multiBodyClickCount) {
                multiBodyIv.callOnClick();
            }
        }, 500);
    }

    private void scheduleMultiBodyReset() {
        // The same generation scheme as scheduleMultiBodyClick; a newer reset request cancels
        // older pending ones.
        int idx = ++multiBodyResetCount;
        ThreadUtils.runUiDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (idx == multiBodyResetCount) {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                // The reset also lifts the tip suppression set by autoSwitchBody.
                autoSwitchEnabled = true;
                updateTipView();
            }
        }, 500);
    }

    private boolean isStretchEnabled() {
        return true;
    }

    private void refreshAll() {
        // The seek bar is set first, then the clear button, the overlay position and visibility,
        // and last the add and clear visibility.
        updateSeekBarProgress();
        updateClearButton();
        syncTallerPosition();
        updateAddButtons();
    }

    private boolean addNewSegment() {
        // The first segment of a body starts at 0; later ones start at the playhead.
        long startTime = isListEmpty(SegmentPool.getInstance().findStretchSegmentsId(EditStatus.selectedBody)) ? 0 : activity.getTimeLineView().getCurrentTime();
        long nowTime = videoEditor.getDuration();
        EditSegment<StretchEditInfo> nextSegment = SegmentPool.getInstance().findNextStretchSegment(startTime, EditStatus.selectedBody);
        // The new segment runs up to the start of the selected body's next segment, or to the end
        // of the video. With a duration of 100 and a segment at 40–60, adding at 20 gives 20–40.
        long endTime = nextSegment != null ? nextSegment.startTime : nowTime;
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }
        EditSegment<StretchEditInfo> newSegment = null;
        // If another segment already covers the start, its settings are copied into the new one so
        // the effect carries over.
        final EditSegment<StretchEditInfo> editSegment = SegmentPool.getInstance().findContainTimeStretchSegment(startTime, EditStatus.selectedBody);

        if (editSegment != null) {
            newSegment = editSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            StretchEditInfo editInfo = new StretchEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = editInfo;
        }
        SegmentPool.getInstance().addStretchSegment(newSegment);
        activity.getTimeLineView().addSegment(newSegment.id, newSegment.startTime, newSegment.endTime, nowTime, true);
        currentSegment = newSegment;
        return true;
    }

    private boolean isSegmentTimeValid(long currentTime) {
        return true;
    }

    private void updateUndoRedoState() {
        // Undo and redo availability reflects only the local stack while the panel is showing.
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    private void showMultiBodyTip(float[] bodyInfo) {
        // 只在首次显示
        if (!EditStatus.showedMultiBodySelect) {
            EditStatus.setShowedMultiBodySelect();
            activity.stopVideo();
            activity.hideTips();
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toRects(bodyInfo));
            multiBodyIv.setSelected(true);
            showDetectTip(DetectManager.DetectType.BODY, getString(R.string.choose_body_tip));
            switchGuideBodies();
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        if (videoEditor == null) {
            return;
        }

        // Holding a finger down previews the original frame, and lifting it restores the effect.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getStretchFilter().setShowOriginal(true);
            updateGuidelines();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getStretchFilter().setShowOriginal(false);
            updateGuidelines();
        }
    }

    @Override
    public void onSeekEnd(long timeUs, long showStartUs, long showEndUs, long usResult) {
        if (ClickThrottle.isBusy() || isDestroyed()) {
            return;
        }
        // The work is posted to the UI thread, and isDestroyed is checked again inside because the
        // panel can be destroyed before the runnable runs.
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshBodyState(timeUs);
            autoSwitchBody(timeUs);
        });
    }

    @Override
    public void onPlayUpdate(long showStartUs, long timeUs, long showEndUs, long fixedStartUs, long totalUs, boolean looping) {
        if (ClickThrottle.isBusy() || isDestroyed()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshBodyState(timeUs);
            autoSwitchBody(timeUs);

            // The seek bar is refreshed only when no segment of the selected body covers this
            // time.
            EditSegment<StretchEditInfo> containing = SegmentPool.getInstance().findContainTimeStretchSegment(timeUs, EditStatus.selectedBody);
            if (containing == null) {
                updateSeekBarProgress();
            }
        });
    }

    @Override
    public void onPlayStart() {
        if (isDestroyed()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            updateGuidelines();
            isStretchEnabled();
        });

        EventReporter.report("taller_play", "1.4.0");
    }

    @Override
    public void onPlayStop(long timeUs) {
        if (isDestroyed()) {
            return;
        }
        ThreadUtils.runUi(() -> {
            if (isDestroyed()) {
                return;
            }
            refreshBodyState(timeUs);
            updateTallerVisibility();
            updateGuidelines();
            // After playback stops, the segment under the timeline's playhead becomes current if
            // it differs.
            if (selectSegmentAt(getCurrentTime())) {
                refreshAll();
            }
        });
        EventReporter.report("taller_stop", "1.4.0");
    }

    @Override
    public void onPlayProgress(long timeUs, int progress) {
        if (videoEditor == null || videoEditor.isSeeking()) {
            return;
        }
        if (!isShowing()) {
            return;
        }
        long videoTime = videoEditor.getVideoTime();
        // Skips repeated ticks at the same frame time.
        if (lastBodyTime == videoTime) {
            return;
        }
        float[] bodies = BodyDetector.getBodyData(videoTime);
        if (bodies == null) { // 人体检测未完成 等检测完成后再刷新
            return;
        }
        // The time is recorded only after data arrives, so a frame whose detection was pending is
        // tried again.
        lastBodyTime = videoTime;
        refreshBodyState(videoTime);
    }

    private boolean selectSegmentAndStop(long currentTime) {
        boolean seg = selectSegmentAt(currentTime);
        if (seg) {
            // Undo and redo stop playback only when they select a different segment.
            activity.stopVideo();
        }
        return seg;
    }

    private boolean selectSegmentAt(long currentTime) {
        EditSegment<StretchEditInfo> segment = SegmentPool.getInstance().findContainTimeStretchSegment(currentTime, EditStatus.selectedBody);
        // Returns true only when a different covering segment is found. When no segment covers the
        // time, currentSegment is kept and false is returned.
        if (segment != null && segment != currentSegment) {
            if (currentSegment != null) {
                activity.getTimeLineView().selectSegment(currentSegment.id, false);
            }
            currentSegment = segment;
            activity.getTimeLineView().selectSegment(currentSegment.id, true);
            return true;
        }
        return false;
    }

    private void autoSwitchBody(long timeUs) {
        if (isDestroyed()) {
            return;
        } else if (!isShowing()) {
            return;
        }
        float[] bodyInfo = BodyDetector.getBodyData(timeUs);
        // Falls back only in auto mode, when the selected index is not among the detected bodies.
        // With index 2 and 2 bodies, 2 + 1 > 2, so it switches to body 0.
        boolean switchBody = bodyInfo != null && bodyInfo[0] > 0 && selectedMenu != null && selectedMenu.id == 1000
                && EditStatus.selectedBody + 1 > bodyInfo[0];
        if (!switchBody) {
            return;
        }
        // Timeline visibility moves from the old body's segments to body 0's segments.
        setSegmentsEnabled(EditStatus.selectedBody, false);
        EditStatus.selectedBody = 0;
        setSegmentsEnabled(0, true);
        autoSwitchEnabled = false;
        multiBodyIv.setSelected(true);
        refreshBodyState(videoEditor.getVideoTime());
        String tip = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showSwitchTip(true, tip);
        // Cleared so the next selection finds a segment of body 0.
        currentSegment = null;
        scheduleMultiBodyReset();
    }

    private void updateAutoStretchState(boolean enable) {
        if (enable) {
            videoEditor.getStretchFilter().setStretchEnabled(true);
            return;
        }
        boolean autoStretch = false;
        for (EditSegment<StretchEditInfo> segment : SegmentPool.getInstance().getStretchSegmentList()) {
            // The filter stays on if any segment has auto intensity above 0 or a used manual
            // stretch.
            if (segment.editInfo != null && (GeometryUtil.greater(segment.editInfo.autoStretchIntensity, 0f) || segment.editInfo.usedManualStretch())) {
                autoStretch = true;
                break;
            }
        }
        videoEditor.getStretchFilter().setStretchEnabled(autoStretch);
    }

    private void reportTallerDone() {
        EventReporter.report("taller_done", "1.4.0");

        List<EditSegment<StretchEditInfo>> segments = SegmentPool.getInstance().getStretchSegmentList();
        int[] faceCount = new int[EditConstants.MAX_BODY_COUNT];
        List<Integer> menuTypeList = new ArrayList<>(3);
        for (EditSegment<StretchEditInfo> segment : segments) {
            // Indices at or above MAX_BODY_COUNT would fall outside faceCount, so those segments
            // are skipped.
            if (segment.editInfo.targetIndex >= EditConstants.MAX_BODY_COUNT) {
                continue;
            }
            faceCount[segment.editInfo.targetIndex]++;

            String eventId = null;
            // The auto and manual done events are reported at most once each, tracked through
            // menuTypeList.
            if (!menuTypeList.contains(1000) && GeometryUtil.greater(segment.editInfo.autoStretchIntensity, 0f)) {
                menuTypeList.add(1000);
                EventReporter.report(String.format("taller_%s_done", "auto"), "1.4.0");
                eventId = String.format("model_taller_%s_done", "auto");
            }
            if (!menuTypeList.contains(1001) && segment.editInfo.usedManualStretch()) {
                menuTypeList.add(1001);
                EventReporter.report(String.format("taller_%s_done", "manual"), "1.4.0");
                eventId = String.format("model_taller_%s_done", "manual");
            }
            if (activity.modelEdit && eventId != null) {
                EventReporter.report(eventId, "1.4.0");
            }
        }

        boolean effect = false;
        // Reports one bucket per body that has segments. A body with 25 segments is above 20 but
        // not above 30, so it reports taller_effect_30.
        for (int count : faceCount) {
            if (count == 0) {
                continue;
            }
            effect = true;
            if (count > 30) {
                EventReporter.report("taller_effect_30max", "1.4.0");
            } else if (count > 20) {
                EventReporter.report("taller_effect_30", "1.4.0");
            } else if (count > 12) {
                EventReporter.report("taller_effect_20", "1.4.0");
            } else if (count > 9) {
                EventReporter.report("taller_effect_12", "1.4.0");
            } else if (count > 6) {
                EventReporter.report("taller_effect_9", "1.4.0");
            } else if (count > 3) {
                EventReporter.report("taller_effect_6", "1.4.0");
            } else if (count > 0) {
                EventReporter.report("taller_effect_3", "1.4.0");
            }
        }
        if (effect) {
            EventReporter.report("taller_donewithedit", "1.4.0");
        }
    }
}

/*
 * Runs the leg-slimming panel of the video editor. It keeps per-body time segments in the shared
 * SegmentPool and mirrors them on the activity's segment timeline. A seek bar and an on-screen
 * control view write auto or manual slimming values into the selected segment. Which body is
 * edited lives in EditStatus.selectedBody and which segment in selectedSegment, and most UI
 * refreshes go through refreshEditUi. Each committed change snapshots the whole segment list into
 * a local step stack, which drives undo and redo while the panel is active; onCancel reapplies the
 * activity's last type-5 step and onDone hands the newest local snapshot to the activity.
 * Playback, seek and detection callbacks redraw body rectangles and may switch the edited body
 * automatically.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.c0.EditConstants;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.d0.f.e0.VideoEditor;
import app.util.ClickThrottle;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.LegsSlimEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.r.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.w.TipHelper;
import com.weltetec.xt.w.h.BodyDetector;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NonConstantResourceId")
public class EditLegsSlimPanel extends BaseEditPanel {
    /**
     * Local undo history for one visit to the panel. onPanelShow seeds it with the activity's last
     * type-5 step, each committed edit pushes a snapshot, and onCancel and onDone clear it.
     */
    private final StepStacker<SegmentStep<LegsSlimEditInfo>> stepStack = new StepStacker<>();

    /**
     * Stays null until initMenus runs; checkProMenusUsed treats null as nothing used.
     */
    private List<MenuBean> menuBeans;
    private MenuAdapter4 menuAdapter;
    /**
     * Last chosen menu item. initMenus builds id 1002 with the auto label and id 1003 with the
     * manual label, and much of the panel branches on these two ids.
     */
    private MenuBean selectedMenu;
    /**
     * Created once by initControlView and added over the video container; several helpers return
     * early while it is still null.
     */
    private SlimLegsControlView controlView;

    @BindView
    ImageView multiBodyIv;
    @BindView
    AdjustSeekBar adjustSb;
    @BindView
    SmartRecyclerView menusRv;
    @Deprecated
    ImageView clearButton;
    @Deprecated
    ImageView addButton;

    /**
     * Bumped by every tap on the multi-body button and by scheduleBodySelect. The delayed task in
     * scheduleBodySelect fires only if no bump happened during its 500 ms wait, so any later tap
     * cancels a pending auto-click.
     */
    private int bodyTapCount;
    /**
     * Same token pattern for scheduleBodyDeselect: only the most recently scheduled deselect can
     * run.
     */
    private int toggleToken;

    /**
     * Segment whose editInfo the seek bar and control view write into. addNewSegment sets it to
     * the very object it adds to the pool, so edits made through it change the pooled segment.
     */
    private EditSegment<LegsSlimEditInfo> selectedSegment;
    ConstraintLayout constraintRoot;

    /**
     * True when a pro menu is in use in some segment and the user is not VIP; needShowPro returns
     * it.
     */
    private boolean autoSlimEnabled;

    public EditLegsSlimPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Toggles the multi-body selector. Turning it on stops playback, clears touch state, draws the
     * body rectangles for the current play time and switches to bodies mode. Turning it off only
     * clears the rectangles. Both paths refresh the guidelines, which are hidden while the
     * selector is on.
     */
    private void bindMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            // Any tap invalidates a pending auto-click from scheduleBodySelect.
            bodyTapCount++;
            if (multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateGuidelines();
                EventReporter.report("legs_multiple_off", "1.4.0");
            } else {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.resetTouchState();
                // refreshBodyRects does nothing while bodyMode is true, so the rectangles are
                // drawn before selectBodiesMode is called.
                refreshBodyRects(videoEditor.getPlayTime());
                selectBodiesMode();
                updateGuidelines();
                EventReporter.report("legs_multiple_on", "1.4.0");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRectSelectListener() {
        // Every rectangle tap schedules an auto-click of the multi-body button 500 ms later, which
        // closes the selector unless another tap comes first. Picking a different body moves
        // timeline enablement from the old body to the new one, drops the current selection,
        // re-selects at the cursor time and pushes a snapshot so the switch can be undone. A
        // negative index or the already selected body only schedules the close.
        activity.getRectView().setRectSelectListener(index -> {
            scheduleBodySelect();

            updateControlVisibility();

            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                setBodySegmentsEnabled(EditStatus.selectedBody, false);
                setBodySegmentsEnabled(index, true);
                EditStatus.selectedBody = index;
                selectedSegment = null;
                activity.getRectView().setSelectRect(index);
                selectSegmentAt(getCurrentTime());
                refreshEditUi();
                pushSegmentStep();
            }
        });
    }

    /**
     * Runs on done. Hands the newest local snapshot to the activity's history, but skips it when
     * it is the same object as the activity's last type-5 step, as when onPanelShow's seed was
     * never followed by an edit. Then the local stack is emptied.
     */
    private void restoreStepFromStack() {
        // 先前的瘦腿
        EditStep savedStep = stepStack.peekCurrent();
        stepStack.clear();
        if (savedStep != null && savedStep != activity.getLastStep(5)) {
            activity.pushStep(savedStep);
        }
    }

    /**
     * Snapshots every pooled leg-slim segment, of all bodies, into one step that records type 5
     * and the current body. The step stores what instanceCopy(true) returns for each segment
     * rather than the pooled objects. The undo and redo buttons are then refreshed from the stack.
     */
    private void pushSegmentStep() {
        List<EditSegment<LegsSlimEditInfo>> savedList = SegmentPool.getInstance().getLegsSlimSegmentList();
        List<EditSegment<LegsSlimEditInfo>> segments = new ArrayList<>(savedList.size());
        for (EditSegment<LegsSlimEditInfo> segment : savedList) {
            segments.add(segment.instanceCopy(true));
        }
        SegmentStep<LegsSlimEditInfo> step = new SegmentStep<>(5, segments, EditStatus.selectedBody);
        stepStack.push(step);
        updateStepButtons();
    }

    /**
     * Used when a step holds a segment id the pool lacks. It registers the instanceCopy(true)
     * result and adds a timeline entry, which is shown only for the selected body and only while
     * the panel is active.
     */
    private void addSegmentCopy(EditSegment<LegsSlimEditInfo> segment) {
        SegmentPool.getInstance().addLegsSlimSegment(segment.instanceCopy(true));
        boolean visible = segment.editInfo.targetIndex == EditStatus.selectedBody && isActive();
        activity.getSegmentTimeline().addSegment(segment.id, segment.startTime,
                segment.endTime, videoEditor.getDuration(), visible, false);
    }

    /**
     * Makes the pool match a snapshot. Ids in both are merged in place, ids only in the step are
     * added and ids only in the pool are deleted. Example: pool {1, 2} and step {2, 3} give a
     * merge of 2, an add of 3 and a delete of 1. A null step or a null segment list means no leg
     * edits, so every pooled leg segment is removed.
     */
    private void applySegmentStep(SegmentStep<LegsSlimEditInfo> step) {
        // 切回去
        switchBodyFromStep(step);

        // Ids are captured before any adds, so the final delete loop only looks at segments that
        // existed beforehand.
        List<Integer> savedIds = SegmentPool.getInstance().findLegsSlimSegmentsId();
        if (step == null || step.segments == null) {
            for (Integer id : savedIds) {
                deleteSegment(id);
            }
            notifyChanged();
            return;
        }
        // 保存中的变更 或 删除
        for (EditSegment<LegsSlimEditInfo> segment : step.segments) {
            boolean existed = false;
            for (int existedId : savedIds) {
                if (segment.id == existedId) {
                    existed = true;
                    break;
                }
            }
            if (existed) {
                mergeExistingSegment(segment);
            } else {
                addSegmentCopy(segment);
            }
        }
        // 删除的
        for (int existedId : savedIds) {
            if (!step.isExistId(existedId)) {
                deleteSegment(existedId);
            }
        }

        // While active the filter effect is forced on; otherwise it stays on only if some segment
        // actually slims.
        updateSaveEnabled(isActive());
        notifyChanged();
    }

    /**
     * Resets usedPro on every menu, then for pro menus sets it when any segment has a nonzero auto
     * intensity. Only id 1002 is tested inside the segment loop, so any other pro menu stays
     * false. Returns whether any menu ended up true. Example: one segment with auto intensity 0.3
     * marks menu 1002 and returns true.
     */
    private boolean checkProMenusUsed() {
        if (menuBeans == null) { // lazy init
            return false;
        }
        boolean mainUsedPro = false;
        List<EditSegment<LegsSlimEditInfo>> segments = SegmentPool.getInstance().getLegsSlimSegmentList();
        for (MenuBean bean : menuBeans) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;
            for (EditSegment<LegsSlimEditInfo> segment : segments) {
                if (bean.id == 1002) {
                    bean.usedPro = GeometryUtil.isNotEqual(segment.editInfo.autoSlimIntensity, 0);
                    if (bean.usedPro) {
                        break;
                    }
                }
            }
            mainUsedPro = mainUsedPro || bean.usedPro;
        }
        return mainUsedPro;
    }

    /**
     * Loads the selected segment's latest manual-slim position into the control view. If that info
     * has no position yet, it takes a copy of the view's current position, so a first manual edit
     * starts where the control already sits. The tag, the segment's toString(), is what
     * saveManualRect and saveControlPos compare before writing back. This stops the view from
     * writing into a segment it was not loaded for.
     */
    private void refreshControlPos() {
        if (selectedSegment == null) {
            controlView.setControlTag(null);
            updateControlVisibility();
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo info = selectedSegment.editInfo.getLastManualSlimInfo();
        SlimControlPos pos = info.controlPos;
        if (pos == null && controlView.getCurrentPos() != null) {
            pos = controlView.getCurrentPos().copyInstance();
            info.controlPos = pos;
        }
        controlView.setControlTag(selectedSegment.toString());
        controlView.setPos(pos != null ? pos.copyInstance() : null);
        updateControlVisibility();
    }

    /**
     * Enables or disables, on the timeline, every segment that belongs to the given body.
     */
    private void setBodySegmentsEnabled(int body, boolean selected) {
        List<Integer> segmentsId = SegmentPool.getInstance().findLegsSlimSegmentsId(body);
        activity.getSegmentTimeline().setSegmentsEnabled(segmentsId, selected, -1);
    }

    /**
     * Rectangles are also cleared when hiding, so stale boxes do not reappear on the next show.
     */
    private void setRectViewVisible(boolean show) {
        activity.getRectView().setVisibility(show ? View.VISIBLE : View.GONE);
        activity.getRectView().setFace(false);
        if (!show) {
            activity.getRectView().setRects(null);
        }
    }

    /**
     * Seeds the local stack with the activity's last type-5 step, which may be null, as the base
     * that undo returns to.
     */
    private void pushCurrentStep() {
        SegmentStep<LegsSlimEditInfo> oldStep = (SegmentStep<LegsSlimEditInfo>) activity.getLastStep(5);
        stepStack.push(oldStep);
    }

    /**
     * A null step maps to body 0. When the panel is inactive only the shared index changes. When
     * active, it also moves timeline enablement, redraws the rectangles with the selector on and
     * shows a 1-based tip (index 1 shows as 2). It then clears the selection and schedules the
     * selector to close after 500 ms.
     */
    private void switchBodyFromStep(SegmentStep<LegsSlimEditInfo> step) {
        int stepBody = step != null ? step.person : 0;
        if (stepBody == EditStatus.selectedBody) {
            return;
        }
        if (!isActive()) {
            EditStatus.selectedBody = stepBody;
            return;
        }
        activity.stopVideo();
        activity.resetTouchState();
        setBodySegmentsEnabled(EditStatus.selectedBody, false);
        setBodySegmentsEnabled(stepBody, true);
        EditStatus.selectedBody = stepBody;
        multiBodyIv.setSelected(true);
        refreshBodyRects(videoEditor.getPlayTime());
        String msg = String.format(getString(R.string.switch_body), stepBody + 1);
        activity.showBodySwitchTip(true, msg);
        selectedSegment = null;
        scheduleBodyDeselect();
    }

    /**
     * data[0] is the detected person count, as the comment in autoSwitchBody notes. The tip shows
     * only when data exists with zero people, the video is paused and the auto menu is selected;
     * null data hides it.
     */
    private void showNoBodyTip(float[] data) {
        boolean no = data != null && data[0] == 0 && !activity.isVideoPlaying()
                && selectedMenu != null && selectedMenu.id == 1002;
        String tip = getString(R.string.no_body_tip);
        activity.setNoDetectTipVisible(no, tip);
    }

    /**
     * Guidelines are hidden while the seek bar is dragged, the body selector is on, the video
     * plays or the timeline is being touched.
     */
    private void updateGuidelines() {
        if (controlView == null || adjustSb == null) {
            return;
        }
        boolean show = !adjustSb.isTracking() && !multiBodyIv.isSelected() && !activity.isVideoPlaying()
                && !activity.isTimelineTouching();
        controlView.setShowGuidelines(show);
    }

    private void updateControlVisibility() {
        if (controlView == null) {
            return;
        }
        // The control view appears only for the manual menu, while active and outside bodies mode.
        boolean show = isActive() && selectedMenu != null
                && selectedMenu.id == 1003 && !bodyMode
        ;
        controlView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshAutoSlimState() {
        updateAutoSlimState(false);
    }

    /**
     * initDefault is passed through to the activity's pro state; onPanelShow passes true, every
     * other caller passes false via refreshAutoSlimState.
     */
    private void updateAutoSlimState(boolean initDefault) {
        boolean slimPro = checkProMenusUsed() && !VipManager.getInstance().isVip();
        autoSlimEnabled = slimPro;
        activity.updateProState(10, slimPro, initDefault);
        if (menuAdapter != null && isActive()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Skipped in bodies mode. The selector button shows only when more than one person is detected
     * at timeUs (data[0] > 1); with none, one or no data it is hidden and the rectangles are
     * cleared. The button's top margin follows the seek bar's Y. Rectangles are drawn only while
     * the selector is on, and the one-time selection guide may follow.
     */
    private void refreshBodyRects(long timeUs) {
        if (bodyMode) {
            return;
        }
        float[] data = BodyDetector.getBodyData(timeUs);
        boolean canTouch = data != null && data[0] > 1;
        showNoBodyTip(data);

        if (!canTouch) {
            hideView(multiBodyIv);
            activity.getRectView().setRects(null);
            return;
        }
        resetBodyState();
        multiBodyIv.setVisibility(View.VISIBLE);
        // The cast requires the button's parent to be a ConstraintLayout.
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
        lp.topMargin = (int) adjustSb.getY();
        multiBodyIv.setLayoutParams(lp);

        if (multiBodyIv.isSelected()) {
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toBodyRects(data));
        }

        showBodySelectTip(data);
    }

    /**
     * Intensity maps to progress as intensity times max, truncated; with max 100 an intensity of
     * 0.35 shows 35. With no segment the bar shows 0, and without a menu it is hidden. The second
     * argument of updateProgress is false here, so loading a value is kept apart from a user drag.
     */
    private void updateSeekBar() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
        } else if (selectedSegment == null) {
            adjustSb.setVisibility(View.VISIBLE);
            adjustSb.setProgress(0);
        } else {
            adjustSb.setVisibility(View.VISIBLE);
            if (selectedMenu.id == 1002) {
                int progress = (int) (selectedSegment.editInfo.autoSlimIntensity * adjustSb.getMax());
                adjustSb.updateProgress(progress, false);
            } else if (selectedMenu.id == 1003) {
                int progress = (int) (selectedSegment.editInfo.getLastManualSlimInfo().intensity * adjustSb.getMax());
                adjustSb.updateProgress(progress, false);
            }
        }
    }

    /**
     * Copies intensities through changeIntensity and the time range from the step's segment onto
     * the pooled one, keeping the pooled object. A selectedSegment that points at it therefore
     * stays valid. The id comes from the pool's own id list, so the lookup is expected to succeed.
     */
    private void mergeExistingSegment(EditSegment<LegsSlimEditInfo> segment) {
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<LegsSlimEditInfo> saved = pool.findLegsSlimSegment(segment.id);
        saved.editInfo.changeIntensity(segment.editInfo);
        saved.startTime = segment.startTime;
        saved.endTime = segment.endTime;
        activity.getSegmentTimeline().updateSegment(segment.id, segment.startTime, segment.endTime);
    }

    private void updateClearButton() {
        clearButton.setEnabled(selectedSegment != null);
    }

    /**
     * Start is 0 when the selected body has no segments yet, otherwise the cursor time. End is the
     * start of the segment findNextLegsSlimSegment returns, or the video duration.
     * canInsertSegment decides whether that span is usable. Example: duration 10 s, cursor 3 s,
     * next segment at 7 s gives a new 3–7 s segment. The new segment becomes selected.
     */
    private boolean addNewSegment() {
        long quiveringStartTime = isEmptyList(SegmentPool.getInstance().findLegsSlimSegmentsId(EditStatus.selectedBody))
                ? 0 : activity.getSegmentTimeline().getCursorTime();
        long canEndTime = videoEditor.getDuration();
        EditSegment<LegsSlimEditInfo> ceilingSegment = SegmentPool.getInstance()
                .findNextLegsSlimSegment(quiveringStartTime, EditStatus.selectedBody);
        long nextSegmentStartTime = (ceilingSegment != null) ? ceilingSegment.startTime : canEndTime;
        if (!canInsertSegment(quiveringStartTime, nextSegmentStartTime)) {
            return false;
        }

        // 获取当前segment, 会被替换掉, 也可能没有
        EditSegment<LegsSlimEditInfo> existSegment = SegmentPool.getInstance()
                .findContainTimeLegsSlimSegment(quiveringStartTime, EditStatus.selectedBody);

        EditSegment<LegsSlimEditInfo> newSegment;
        // When a segment already covers the start, the new one is its instanceCopy(false) with the
        // new range and inherits its edit values; otherwise it gets fresh info aimed at the
        // current body.
        if (existSegment != null) {
            newSegment = existSegment.instanceCopy(false);
            newSegment.startTime = quiveringStartTime;
            newSegment.endTime = nextSegmentStartTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = quiveringStartTime;
            newSegment.endTime = nextSegmentStartTime;
            LegsSlimEditInfo info = new LegsSlimEditInfo();
            info.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = info;
        }
        SegmentPool.getInstance().addLegsSlimSegment(newSegment);
        activity.getSegmentTimeline().insertSegment(newSegment.id, newSegment.startTime,
                newSegment.endTime, canEndTime, true);
        selectedSegment = newSegment;
        return true;
    }

    private void updateFooterButtons() {
        // Counts segments of all bodies, not only the selected one.
        boolean anyExist = SegmentPool.getInstance().findLegsSlimSegmentsId().size() > 0;
        clearButton.setVisibility(anyExist ? View.VISIBLE : View.INVISIBLE);
        addButton.setVisibility(anyExist ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Progress becomes a fraction of the bar's max, so 40 of 100 gives 0.4. The auto menu writes
     * autoSlimIntensity. The manual menu writes the latest manual info and also captures the
     * control rectangle, so the intensity applies to the area now on screen. This runs on every
     * progress change and pushes no step; onStopTrackingTouch does that once.
     */
    private void applyIntensity(AdjustSeekBar adjustSb, int progress) {
        if (selectedMenu == null || selectedSegment == null || selectedSegment.editInfo == null || videoEditor == null) {
            return;
        }
        float intensity = progress * 1.0f / adjustSb.getMax();
        if (selectedMenu.id == 1002) {
            selectedSegment.editInfo.autoSlimIntensity = intensity;
        } else if (selectedMenu.id == 1003) {
            selectedSegment.editInfo.getLastManualSlimInfo().intensity = intensity;
            saveManualRect();
        }
        notifyChanged();
    }

    private void refreshEditUi() {
        updateSeekBar();
        updateClearButton();
        refreshControlPos();
        updateFooterButtons();
    }

    /**
     * Converts the control's corners from view space into video space. The canvas offsets centre
     * the renderer viewport inside the container, and the transform view's backward matrix undoes
     * its current transform. The tag check makes sure the view was loaded for this segment.
     */
    private void saveManualRect() {
        if (controlView == null || selectedSegment == null || controlView.getControlTag() == null
                || !controlView.getControlTag().equals(selectedSegment.toString()) || selectedSegment.editInfo == null) {
            return;
        }
        LegsSlimEditInfo.ManualSlimInfo manualInfo = ((LegsSlimEditInfo) selectedSegment.editInfo).getLastManualSlimInfo();
        Size size = videoEditor.getRenderer().getViewportSize();
        final float canvasLeft = (getContainer().getHeight() - size.getHeight()) * 0.5f;
        final float canvasTop = (getContainer().getWidth() - size.getWidth()) * 0.5f;
        Matrix backwardMatrix = activity.transformView.getBackwardMatrix();
        PointF pLT = controlView.getLeftTopPoint(backwardMatrix, canvasTop, canvasLeft);
        PointF pRB = controlView.getRightBottomPoint(backwardMatrix, canvasTop, canvasLeft);
        float radian = controlView.getRadian();
        manualInfo.rect.set(pLT.x, pLT.y, pRB.x, pRB.y);
        manualInfo.radian = radian;
    }

    private void updateStepButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    private void saveControlPos() {
        if (controlView == null || selectedSegment == null || controlView.getControlTag() == null
                || !controlView.getControlTag().equals(selectedSegment.toString()) || selectedSegment.editInfo == null) {
            return;
        }
        // Stores the object getCurrentPos returns as is, while refreshControlPos hands the view a
        // copyInstance.
        selectedSegment.editInfo.getLastManualSlimInfo().controlPos = controlView.getCurrentPos();
    }

    /**
     * Closes the selector through a simulated click so the click handler's cleanup and event
     * report run.
     */
    private void deselectMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @SuppressWarnings("unused")
    private boolean ensureSegmentAt(long timeUs) {
        return true;
    }

    /**
     * A one-time guide: the flag in EditStatus is set before anything else, so it shows at most
     * once. It opens the selector with rectangles, hides the control view, shows the tip and
     * enters bodies mode.
     */
    private void showBodySelectTip(float[] data) {
        if (EditStatus.showedMultiBodySelect) {
            return;
        }
        EditStatus.setShowedMultiBodySelect();
        activity.stopVideo();
        activity.resetTouchState();
        activity.getRectView().setSelectRect(EditStatus.selectedBody);
        activity.getRectView().setRects(FaceRectUtils.toBodyRects(data));
        controlView.setVisibility(View.GONE);
        showTip(TipHelper.TipType.BODY, getString(R.string.choose_body_tip));
        multiBodyIv.setSelected(true);
        selectBodiesMode();
    }

    private void selectBodiesMode() {
        switchToPanel(PanelType.BODIES);
    }

    /**
     * Runs on touch down. If the latest manual info was adjusted, the state is snapshotted and a
     * new manual info is started, so the next drag becomes a separate manual area; otherwise the
     * same info keeps being edited. The seek bar is then reloaded from the new info.
     */
    private void commitManualAdjust() {
        if (selectedSegment == null || !selectedSegment.editInfo.lastManualSlimAdjusted()) {
            return;
        }
        pushSegmentStep();
        selectedSegment.editInfo.createNewManualSlimInfo();
        updateSeekBar();
    }

    /**
     * Returns true only when the selection moves to a different segment and updates the timeline
     * highlight. If no segment of the current body covers timeUs, the old selection is kept and
     * false is returned.
     */
    private boolean selectSegmentAt(long timeUs) {
        EditSegment<LegsSlimEditInfo> existSegment = SegmentPool.getInstance()
                .findContainTimeLegsSlimSegment(timeUs, EditStatus.selectedBody);
        if (existSegment != null && existSegment != selectedSegment) {
            if (selectedSegment != null) {
                activity.getSegmentTimeline().setSegmentSelected(selectedSegment.id, false);
            }
            selectedSegment = existSegment;
            activity.getSegmentTimeline().setSegmentSelected(selectedSegment.id, true);
            return true;
        }
        return false;
    }

    private boolean selectSegmentAndStop(long timeUs) {
        boolean selected = selectSegmentAt(timeUs);
        if (selected) {
            activity.stopVideo();
        }
        return selected;
    }

    /**
     * With the auto menu, paused and active, it falls back to body 0 when fewer people are
     * detected than the selected index needs. Example: selectedBody 2 needs 3 people; data[0] = 2
     * gives 3 > 2, so it switches. It then redraws, shows the 1-based tip and schedules the
     * selector to close.
     */
    private void autoSwitchBody(long timeUs) {
        if (isPlaying() || !isActive()) {
            return;
        }
        float[] data = BodyDetector.getBodyData(timeUs);
        boolean change = data != null && data[0] > 0 && selectedMenu != null
                && selectedMenu.id == 1002
                // 检测出人数小于当前编辑人
                && (EditStatus.selectedBody + 1 > data[0])
        ;
        if (change) {
            setBodySegmentsEnabled(EditStatus.selectedBody, false);
            EditStatus.selectedBody = 0;
            setBodySegmentsEnabled(EditStatus.selectedBody, true);
            multiBodyIv.setSelected(true);
            refreshBodyRects(videoEditor.getPlayTime());
            String msg = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showBodySwitchTip(true, msg);
            selectedSegment = null;
            scheduleBodyDeselect();
        }
    }

    /**
     * true forces the effect on. Otherwise it is on only if some segment has nonzero auto
     * intensity or has used manual slimming; segments without editInfo are skipped.
     */
    private void updateSaveEnabled(boolean result) {
        if (result) {
            videoEditor.getLegsSlimFilter().setEffectEnabled(true);
            return;
        }
        boolean enable = false;
        List<EditSegment<LegsSlimEditInfo>> segments = SegmentPool.getInstance().getLegsSlimSegmentList();
        for (EditSegment<LegsSlimEditInfo> segment : segments) {
            if (segment.editInfo == null) {
                continue;
            }
            if (GeometryUtil.isNotEqual(segment.editInfo.autoSlimIntensity, 0) || segment.editInfo.usedManualSlim()) {
                enable = true;
                break;
            }
        }
        videoEditor.getLegsSlimFilter().setEffectEnabled(enable);
    }

    /**
     * Only the newest call can act: a later call or a tap bumps the counter and the older task
     * finds k stale. It also stays idle while inactive or busy.
     */
    private void scheduleBodySelect() {
        int k = ++bodyTapCount;
        ThreadUtils.runOnMainDelayed(() -> {
            if (isActive() && !isBusy() && k == bodyTapCount) {
                multiBodyIv.callOnClick();
            }
        }, 500);
    }

    /**
     * Unlike a click, this unselects directly, so no event is reported and bodyTapCount is
     * untouched. It is skipped if playback is running when the 500 ms timer fires.
     */
    private void scheduleBodyDeselect() {
        int k = ++toggleToken;
        ThreadUtils.runOnMainDelayed(() -> {
            if (isPlaying() || k != toggleToken) {
                return;
            }
            multiBodyIv.setSelected(false);
            activity.getRectView().setRects(null);
            updateGuidelines();
        }, 500);
    }

    /**
     * Clears selectedSegment when it is the deleted one, so later edits never reach a removed
     * segment.
     */
    private void deleteSegment(int segmentId) {
        SegmentPool.getInstance().deleteLegsSlimSegment(segmentId);
        if (selectedSegment != null && selectedSegment.id == segmentId) {
            selectedSegment = null;
        }
        activity.getSegmentTimeline().removeSegment(segmentId);
    }

    private boolean checkPlayReady() {
        return true;
    }

    /**
     * Counts segments per body, skipping targetIndex values at or above maxBodyCount so the array
     * index stays in range. Auto and manual done events are sent at most once each. When both
     * apply to one segment, the manual key wins for the model report. Each body with segments then
     * reports one bucket: 5 segments falls in "over 3" and reports legs_effect_6, and 31 reports
     * legs_effect_30max.
     */
    private void reportDoneStats() {
        EventReporter.report("legs_done", "1.4.0");
        List<EditSegment<LegsSlimEditInfo>> segments = SegmentPool.getInstance().getLegsSlimSegmentList();

        int maxPerson = EditConstants.maxBodyCount;
        int[] countArr = new int[maxPerson];
        List<Integer> reportedId = new ArrayList<>(3);
        for (EditSegment<LegsSlimEditInfo> segment : segments) {
            if (segment.editInfo.targetIndex >= maxPerson) {
                continue;
            }
            countArr[segment.editInfo.targetIndex]++;

            String key = null;
            if (!reportedId.contains(1002) && GeometryUtil.isNotEqual(segment.editInfo.autoSlimIntensity, 0)) {
                reportedId.add(1002);
                String modelKey = "model_legs_%s_done";
                String modelValue = "auto";
                key = String.format(modelKey, modelValue);
                EventReporter.report(String.format("legs_%s_done", modelValue), "1.4.0");
            }
            if (!reportedId.contains(1003) && segment.editInfo.usedManualSlim()) {
                reportedId.add(1003);
                String modelKey = "model_legs_%s_done";
                String modelValue = "manual";
                EventReporter.report(String.format("legs_%s_done", modelValue), "1.4.0");
                key = String.format(modelKey, modelValue);
            }
            if (activity.modelMode && key != null) {
                EventReporter.report(key, "1.4.0");
            }
        }

        boolean effect = false;
        for (int count : countArr) {
            if (count == 0) {
                continue;
            }
            effect = true;
            if (count > 30) {
                EventReporter.report("legs_effect_30max", "1.4.0");
            } else if (count > 20) {
                EventReporter.report("legs_effect_30", "1.4.0");
            } else if (count > 12) {
                EventReporter.report("legs_effect_20", "1.4.0");
            } else if (count > 9) {
                EventReporter.report("legs_effect_12", "1.4.0");
            } else if (count > 6) {
                EventReporter.report("legs_effect_9", "1.4.0");
            } else if (count > 3) {
                EventReporter.report("legs_effect_6", "1.4.0");
            } else if (count > 0) {
                EventReporter.report("legs_effect_3", "1.4.0");
            }
        }
        if (effect) {
            EventReporter.report("legs_donewithedit", "1.4.0");
        }
    }

    /**
     * Built once. The transform rect is the surface centred in the container. Example: container
     * 1080×1920 and surface 1080×1350 give left 0, top 285, right 1080, bottom 1635.
     */
    private void initControlView() {
        if (controlView == null) {
            controlView = new SlimLegsControlView(activity, new PosInfo());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            controlView.setParentSize(getContainer().getWidth(), getContainer().getHeight());

            controlView.setVisibility(View.GONE);
            getContainer().addView(controlView, lp);

            controlView.setControlListener(controlListener);

            Size size = activity.surfaceSize;
            float top = (getContainer().getHeight() - size.getHeight()) * 0.5f;
            float bottom = top + size.getHeight();
            float left = (getContainer().getWidth() - size.getWidth()) * 0.5f;
            float right = left + size.getWidth();

            RectF rectF = new RectF(left, top, right, bottom);
            controlView.setTransformRect(rectF);
        }
    }

    /**
     * Each of the two items gets half the screen width; item 0 is the default selection.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(2);
        MenuBean bean0 = new MenuBean(1002, getString(R.string.menu_slim_legs_auto),
                R.drawable.selector_slim_legs_auto_menu, true, "auto");
        menuBeans.add(bean0);
        MenuBean bean1 = new MenuBean(1003, getString(R.string.menu_slim_legs_manual),
                R.drawable.selector_function_manual, "manual");
        menuBeans.add(bean1);

        menuAdapter = new MenuAdapter4();
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setDefaultIndex(0);
        menuAdapter.setShowSelect(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuClickListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        //noinspection ConstantConditions
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    /**
     * The manual menu closes the selector and clears touch state. It then either stops playback
     * or, if paused, reloads the control position. The auto menu hides the control and may switch
     * the body to one still detected. Both paths refresh the seek bar and the no-body tip, report
     * the choice and return true.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = (position, menu, byUser) -> {
        selectedMenu = menu;
        if (menu.id == 1003) {
            deselectMultiBody();
            activity.resetTouchState();
            if (activity.isVideoPlaying()) {
                activity.stopVideo();
            } else {
                refreshControlPos();
            }
        } else {
            updateControlVisibility();
        }

        updateSeekBar();

        long timeUs = videoEditor.getPlayTime();
        if (!bodyMode) {
            showNoBodyTip(BodyDetector.getBodyData(timeUs));
        }

        if (selectedMenu.id == 1002) {
            autoSwitchBody(timeUs);
        }

        String value1 = "legs_" + menu.innerName;
        EventReporter.report(value1, "1.4.0");
        if (activity.modelMode) {
            String model = "model_" + value1;
            EventReporter.report(model, "1.4.0");
        }
        return true;
    };

    /**
     * Dragging applies values live. Release applies the final value, pushes one snapshot and
     * recomputes the pro state; with nothing selected the bar snaps back to 0.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setTouching(false);
            updateGuidelines();
            if (selectedSegment == null) {
                seekBar.updateProgress(0, false);
            } else if (selectedSegment != null) {
                applyIntensity(seekBar, seekBar.getProgress());
                pushSegmentStep();
                refreshAutoSlimState();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            applyIntensity(seekBar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Starting a drag with no selection first tries the segment at the cursor; failing
            // that, it simulates the add button to create one.
            activity.setTouching(true);
            updateGuidelines();
            if (selectedSegment != null) {
                activity.stopVideo();
            } else if (videoEditor != null) {
                if (selectSegmentAt(getCurrentTime())) {
                    refreshEditUi();
                    activity.stopVideo();
                } else {
                    addButton.callOnClick();
                }
            }
        }
    };

    /**
     * While moving, the rectangle is written live and throttled by ClickThrottle. Move or rotate
     * end stores the rectangle and position and pushes a snapshot. Touch down first commits the
     * previous manual area.
     */
    private final SurfaceControlView.ControlViewListener controlListener = new SurfaceControlView.ControlViewListener() {
        private void refreshControl() {
            if (selectedSegment == null) {
                return;
            }
            saveManualRect();
            saveControlPos();
            pushSegmentStep();
        }

        @Override
        public void onMoveEnd() {
            refreshControl();
        }

        @Override
        public void onTap() {
        }

        @Override
        public void onTouchUp() {
            activity.setTouching(false);
        }

        @Override
        public void onMoving() {
            if (ClickThrottle.isFastClick()) {
                return;
            }
            saveManualRect();
            notifyChanged();
        }

        @Override
        public void onRotateEnd() {
            refreshControl();
        }

        @Override
        public void onTouchDown() {
            activity.setTouching(true);
            commitManualAdjust();
        }
    };

    /**
     * The video can't be touched while the manual menu is active, or while the selector button is
     * shown and selected.
     */
    @Override
    public boolean canTouchVideo() {
        return (selectedMenu == null || selectedMenu.id != 1003) &&
                (!multiBodyIv.isShown() || !multiBodyIv.isSelected());
    }

    @Override
    public void dismissBodySelect() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public long getCurrentTime() {
        return activity.getSegmentTimeline().getCursorTime();
    }

    @Override
    public void onSurfaceTouch(MotionEvent event) {
        // Holding a finger down previews the original frames; lifting restores the slimmed output.
        if (videoEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getLegsSlimFilter().setShowOriginal(true);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getLegsSlimFilter().setShowOriginal(false);
            updateGuidelines();
        }
    }

    @Override
    public void onPlayProgress(long currTimeUs, long startTimeUs, long endTimeUs, long totalTimeUs) {
        // State is checked again inside the posted task because it can change before the task runs
        // on the main thread.
        if (ClickThrottle.isFastScroll() || !isActive() || isBusy()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            if (isBusy() || !isActive()) {
                return;
            }
            refreshBodyRects(currTimeUs);
            autoSwitchBody(currTimeUs);
        });
    }

    @Override
    public void onSeekProgress(long startTimeUs, long currTimeUs, long endTimeUs, long totalTimeUs, long lastTimeUs, boolean byUser) {
        if (ClickThrottle.isFastScroll() || !isActive() || isBusy()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            refreshBodyRects(currTimeUs);
            autoSwitchBody(currTimeUs);

            // The seek bar is refreshed only when no segment of the current body covers the new
            // time.
            if (SegmentPool.getInstance().findContainTimeLegsSlimSegment(currTimeUs, EditStatus.selectedBody) == null) {
                updateSeekBar();
            }
        });
    }

    @Override
    public void onPlayStart() {
        if (isBusy() || !isActive()) {
            return;
        }
        ThreadUtils.runOnMain(() -> {
            updateGuidelines();
            checkPlayReady();
        });
        EventReporter.report("legs_play", "1.4.0");
    }

    @Override
    public void onPlayStopped(long timeUs) {
        if (isBusy() || !isActive()) {
            return;
        }
        // After stopping, the segment under the cursor is selected and the editing UI reloaded.
        ThreadUtils.runOnMain(() -> {
            refreshBodyRects(timeUs);
            updateControlVisibility();
            updateGuidelines();
            if (selectSegmentAt(getCurrentTime())) {
                refreshEditUi();
            }
        });
        EventReporter.report("legs_stop", "1.4.0");
    }

    @Override
    public void onDetectChanged(long timeUs, int changeCnt) {
        // Skipped while rendering or inactive; it redraws for the play time, not the detection
        // timeUs.
        if (videoEditor == null || videoEditor.isRendering() || !isActive()) {
            return;
        }
        refreshBodyRects(videoEditor.getPlayTime());
    }

    /**
     * Hides the overlays, unbinds the add and clear buttons and disables this body's timeline
     * segments. The filter effect stays on only if some segment still slims.
     */
    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        setRectViewVisible(false);
        updateControlVisibility();

        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        addButton.setOnClickListener(null);
        clearButton.setOnClickListener(null);

        setBodySegmentsEnabled(EditStatus.selectedBody, false);
        selectedSegment = null;
        updateSaveEnabled(false);
    }

    @Override
    protected void onPanelInit() {
        constraintRoot = (ConstraintLayout) rootView;
        adjustSb.setSeekBarListener(seekBarListener);

        initMenus();
        initControlView();
    }

    /**
     * The delete happens here, after the user confirms. A snapshot is then pushed so the clear can
     * be undone.
     */
    @Override
    protected void onClearConfirm(boolean yes) {
        if (yes) {
            if (selectedSegment == null) {
                return;
            }
            deleteSegment(selectedSegment.id);
            refreshEditUi();
            pushSegmentStep();
            notifyChanged();
            refreshAutoSlimState();

            EventReporter.report("legs_clear_yes", "1.4.0");
            return;
        }
        EventReporter.report("legs_clear_no", "1.4.0");
    }

    /**
     * Reapplies the activity's last type-5 step, throwing away every change made during this
     * visit.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        applySegmentStep((SegmentStep<LegsSlimEditInfo>) activity.getLastStep(5));
        stepStack.clear();
        refreshAutoSlimState();
        EventReporter.report("legs_back", "1.4.0");
    }

    @Override
    public void onDone() {
        super.onDone();
        restoreStepFromStack();
        refreshAutoSlimState();

        reportDoneStats();
    }

    @Override
    public void onProStateChanged() {
        if (isEntered()) {
            refreshAutoSlimState();
        }
    }

    /**
     * Steps of another edit type are ignored. When inactive, the given step (or null, which clears
     * all leg segments) is applied directly. When active, redo walks the local stack and
     * re-selects at the cursor.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step != null && step.editType != 5) {
            return;
        }
        if (!isActive()) {
            applySegmentStep((SegmentStep<LegsSlimEditInfo>) step);
            refreshAutoSlimState();
            return;
        }
        applySegmentStep(stepStack.next());

        long timeUs = getCurrentTime();
        ensureSegmentAt(timeUs);
        selectSegmentAndStop(timeUs);
        updateStepButtons();
        refreshAutoSlimState();

        refreshEditUi();
    }

    /**
     * When inactive, preStep is applied only if curStep is a leg step and preStep is a leg step or
     * null; null clears all leg segments. When active, undo walks the local stack.
     */
    @Override
    public void onUndo(EditStep curStep, EditStep preStep) {
        if (!isActive()) {
            boolean curIsLegs = curStep != null && curStep.editType == 5;
            boolean preIsLegs = preStep == null || preStep.editType == 5;
            if (curIsLegs && preIsLegs) {
                applySegmentStep((SegmentStep<LegsSlimEditInfo>) preStep);
                refreshAutoSlimState();
            }
            return;
        }
        applySegmentStep(stepStack.prev());

        long timeUs = getCurrentTime();
        ensureSegmentAt(timeUs);
        selectSegmentAndStop(timeUs);
        updateStepButtons();
        refreshAutoSlimState();

        refreshEditUi();
    }

    @Override
    public void onStepRestored(EditStep step) {
        applySegmentStep((SegmentStep<LegsSlimEditInfo>) step);
        refreshAutoSlimState();
    }

    /**
     * Reports which slimming modes appear in any segment; notifySaved runs only if at least one
     * does.
     */
    @Override
    public void onSave() {
        if (!isEntered()) {
            return;
        }
        boolean autoSlim = false;
        boolean manualSlim = false;
        List<EditSegment<LegsSlimEditInfo>> segments = SegmentPool.getInstance().getLegsSlimSegmentList();
        for (EditSegment<LegsSlimEditInfo> segment : segments) {
            if (segment.editInfo == null) {
                continue;
            }
            if (GeometryUtil.isNotEqual(segment.editInfo.autoSlimIntensity, 0)) {
                autoSlim = true;
            }
            if (segment.editInfo.usedManualSlim()) {
                manualSlim = true;
            }
            if (manualSlim && autoSlim) {
                break;
            }
        }
        if (autoSlim) {
            EventReporter.report("savewith_legs_auto", "1.4.0");
        }
        if (manualSlim) {
            EventReporter.report("savewith_legs_manual", "1.4.0");
        }
        if (autoSlim || manualSlim) {
            EventReporter.report("savewith_legs", "1.4.0");
            notifySaved(10);
        }
    }

    /**
     * After a seek settles, the segment at timeUs is selected and the editing UI reloaded.
     */
    @Override
    public void onSeekDone(long timeUs) {
        if (!isActive() || isBusy()) {
            return;
        }
        boolean needRefresh = false;
        boolean segmentExist = ensureSegmentAt(timeUs);
        boolean segmentSelected = selectSegmentAt(timeUs);
        if (segmentExist || segmentSelected) {
            needRefresh = true;
        }
        if (needRefresh) {
            refreshEditUi();
        }
    }

    /**
     * Listeners are bound before the first rectangle refresh. pushCurrentStep runs before any edit
     * so undo can return to the entry state, and the effect is forced on while editing. The first
     * menu is picked by default when none is chosen.
     */
    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        enterPanel(PanelType.LEGS);
        bindMultiBodyClick();
        bindRectSelectListener();

        setRectViewVisible(true);
        updateGuidelines();
        refreshBodyRects(videoEditor.getPlayTime());

        addButton.setOnClickListener(addClickListener);
        clearButton.setOnClickListener(clearClickListener);
        setBodySegmentsEnabled(EditStatus.selectedBody, true);

        selectSegmentAt(getCurrentTime());
        refreshEditUi();

        pushCurrentStep();
        updateStepButtons();
        updateAutoSlimState(true);
        updateSaveEnabled(true);

        if (selectedMenu == null) { // 默认
            menuAdapter.callSelectPosition(0);
        }
        EventReporter.report("legs_enter", "1.4.0");
    }

    /**
     * Does nothing until the editor is ready. On success it selects the new segment and snapshots;
     * failure is only reported.
     */
    private final View.OnClickListener addClickListener = v -> {
        if (videoEditor == null || !videoEditor.isReady()) {
            return;
        }
        activity.setEdited(true);
        if (addNewSegment()) {
            notifySegmentAdded();
            refreshEditUi();
            pushSegmentStep();
        } else {
            EventReporter.report("legs_add_fail", "1.4.0");
        }
        EventReporter.report("legs_add", "1.4.0");
    };

    /**
     * Only stops playback and asks for confirmation; onClearConfirm deletes.
     */
    private final View.OnClickListener clearClickListener = v -> {
        if (selectedSegment == null) {
            return;
        }
        activity.stopVideo();
        showClearConfirm();

        EventReporter.report("legs_clear", "1.4.0");
        EventReporter.report("legs_clear_pop", "1.4.0");
    };

    @Override
    protected int getEditType() {
        return 5;
    }

    @Override
    protected int getViewStubId() {
        return R.id.stub_legs_slim_panel;
    }

    @Override
    public com.weltetec.xt.y.PanelType getPanelType() {
        // Reports bodies mode while bodyMode is set, so the activity can tell that sub-state apart
        // from the legs panel.
        return bodyMode ? PanelType.BODIES : PanelType.LEGS;
    }

    @Override
    public boolean needShowPro() {
        return autoSlimEnabled;
    }
}

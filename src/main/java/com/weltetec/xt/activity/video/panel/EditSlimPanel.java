/*
 * Video-editor panel for body slimming. A menu row picks one of four auto modes or the manual
 * mode, the seek bar sets intensity, and a drag-and-scale control view places the manual slim area
 * over the preview. Edits live in slim segments of the shared SegmentPool, each tied to a body
 * index (editInfo.targetIndex) and a time range. The panel keeps the segment under the timeline
 * cursor in segment, writes seek-bar and control changes into it and requests a render. Committed
 * changes push a snapshot of all slim segments onto a local StepStacker that undo and redo walk,
 * and applyStep reconciles pool and timeline with a snapshot. Playback and seek callbacks re-read
 * body detection, which can show the multi-body picker or fall back to body 0.
 */
package com.weltetec.xt.activity.video.panel;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.GuideHelper;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import com.weltetec.xt.manager.EditConstants;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SlimEditInfo;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.detect.DetectManager;
import com.weltetec.xt.detect.body.BodyDetector;
import com.weltetec.xt.tutorial.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fields such as activity, videoEditor, tutorialMode and contentView come from BaseEditPanel.
 * getEditType returns 3, and that is the step type this panel pushes, reads back through
 * getLastStep(3) and accepts in onRedo.
 */
@SuppressLint("NonConstantResourceId")
public class EditSlimPanel extends BaseEditPanel {

    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    /**
     * Progress divided by getMax gives the 0..1 intensity written into the current segment.
     */
    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    /**
     * Selected state means the body picker is open and detected body rects are drawn; several
     * methods read it to decide on guidelines and comparing.
     */
    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;
    /**
     * Visible only while any slim segment exists; its click opens the clear dialog for the current
     * segment, answered in onClearConfirm.
     */
    @Deprecated
    ImageView clearIv;
    /**
     * Its click runs addClickListener; the seek bar also clicks it programmatically when a drag
     * starts with no segment under the cursor.
     */
    @Deprecated
    ImageView addIv;
    ConstraintLayout containerLayout;

    /**
     * Six entries: four auto menus, a divider and the manual menu; hasUsedProMenu also writes
     * usedPro flags into them.
     */
    private List<MenuBean> menuBeans;
    private SlimControlView controlView;
    /**
     * Null until the first pick; id 1204 is the manual menu, and the ids accepted by isAutoMenuId
     * are the auto menus.
     */
    private MenuBean selectedMenu;
    /**
     * Segment of the selected body being edited. It is null after a body switch, a delete or
     * hiding, and then the seek bar shows 0 and intensity writes are skipped.
     */
    private EditSegment<SlimEditInfo> segment;

    private MenuAdapter6 menuAdapter;
    /**
     * Undo history for one panel session: seeded with the activity's last type-3 step on show,
     * grown by pushSnapshotStep, and cleared on cancel and done.
     */
    private StepStacker<SegmentStep<SlimEditInfo>> stepStacker = new StepStacker<>();
    /**
     * Cached result of updateProState, returned by isUsedPro.
     */
    private boolean proFilterOn;
    private boolean hasTutorialShown;
    private boolean needDisableGuide;
    private boolean inTutorial;
    /**
     * Generation counter: every click and every scheduleMultiBodyClose bumps it, and a delayed
     * close runs only if the value is unchanged when it fires.
     */
    private int multiBodyCilckPtr;
    /**
     * Generation counter for scheduleMultiBodyClear, so only the latest scheduled clear takes
     * effect.
     */
    private int multiBodyDismissPtr;
    // maps an auto mode index to the number used in event names
    private int[] bodyOrderMap = new int[]{1, 2, 0, 3};

    public EditSlimPanel(VideoEditActivity activity) {
        super(activity);
    }

    /**
     * Runs on each menu pick. The manual menu closes the body picker and shows the control view,
     * and any other menu hides it. Either way it stops playback, re-reads detection at the current
     * frame, writes the auto mode into the segment, and refreshes pro state and the seek bar.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, menuBean, fromUser) -> {
        selectedMenu = menuBean;
        showSelectTip();

        if (selectedMenu.id == 1204) {
            deselectMultiBody();
            activity.dismissTips();

            // refreshControlPos is called directly only when the video is already stopped; while
            // playing, the video is only stopped.
            if (activity.isPlaying()) {
                activity.stopVideo();
            } else {
                refreshControlPos();
            }
        } else {
            if (activity.isPlaying()) {
                activity.stopVideo();
            }
            updateControlVisibility();
        }

        // The editor's current frame time drives detection, the no-body tip and the body switch
        // check, so all three agree on one frame.
        long reviseTime = videoEditor.getCurrentFrameTime();
        refreshBodyDetection(reviseTime);

        // True only when an auto menu (or no menu) was written into an existing segment, so a
        // manual pick does not render here.
        if (updateAutoModeFromMenu()) {
            requestRender();
        }
        refreshProState();
        updateAdjustSeekBar();

        // The no-body tip is kept off in tutorial mode, matching refreshBodyDetection, which
        // returns early there.
        if (!tutorialMode) {
            showNoBodyTip(BodyDetector.getBodyInfo(reviseTime));
        }

        // checkBodySwitch checks for an auto menu itself too; with the manual menu a missing body
        // never forces a switch.
        if (isAutoMenuId(selectedMenu.id)) {
            checkBodySwitch(reviseTime);
        }

        EventReporter.report("waist_" + menuBean.innerName, "1.4.0");
        if (activity.modelMode) {
            EventReporter.report(String.format("model_waist_%s", menuBean.innerName), "1.4.0");
        }
        return true;
    };

    /**
     * Turns control-view gestures into segment edits. Touch down closes the previous manual
     * stroke, while move end and scale end save rect and position, render and push a step.
     */
    private final SurfaceControlView.ControlViewListener surfaceControlListener = new SurfaceControlView.ControlViewListener() {
        // Order matters: rect and position are written into the last manual slim info before the
        // render, so the frame uses the new area. The snapshot is pushed last so it includes them.
        // Without a segment nothing is saved.
        private void commitControlChange() {
            if (segment == null) {
                return;
            }
            saveManualControlRect();
            saveControlPos();
            requestRender();
            pushSnapshotStep();
        }

        @Override
        public void onMoveEnd() {
            commitControlChange();
        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
        }

        @Override
        public void onDoubleTap() {
            if (ClickThrottle.isFastClick()) {
                return;
            }
            saveManualControlRect();
            requestRender();
        }

        @Override
        public void onScaleEnd() {
            commitControlChange();
        }

        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);
            // Closes the last manual stroke if it was adjusted, snapshotting it and starting a
            // fresh ManualSlimInfo that this gesture will edit.
            finishManualSlimAdjust();
        }

        @Override
        public void onMoving() {
        }
    };

    /**
     * Intensity is progress / max; if max were 100, progress 35 gives 0.35. Dragging writes
     * intensity live through onProgressChanged, and only the release pushes an undo step.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(false);
            updateGuidelines();
            // With no segment there is nothing to write into, so the bar snaps back to 0.
            if (segment == null) {
                seekBar.setProgress(0, false);
            } else {
                float value = (float) seekBar.getProgress() / seekBar.getMax();
                applyIntensity(value);
                pushSnapshotStep();
                refreshProState();
            }
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float value = progress * 1f / seekBar.getMax();
            applyIntensity(value);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateGuidelines();
            // A drag with no current segment first selects the selected body's segment under the
            // cursor. If none covers it, clicking the add button creates one, so the drag has a
            // target.
            if (segment == null) {
                if (videoEditor != null) {
                    long targetTime = getCurrentTime();
                    boolean shouldRefresh = selectSegmentAt(targetTime);

                    if (shouldRefresh) {
                        refreshPanel();
                        activity.stopVideo();
                    } else {
                        addIv.callOnClick();
                    }
                }
            } else {
                activity.stopVideo();
            }
        }
    };

    /**
     * Ignored until the editor is initialized. On success the new segment becomes current and is
     * snapshotted; failure reports waist_add_fail, and waist_add is reported in both cases.
     */
    private final View.OnClickListener addClickListener = v -> {
        if (videoEditor == null || !videoEditor.isInitialized()) {
            return;
        }
        activity.setUserAddedSegment(true);
        boolean added = addSegment();
        if (added) {
            notifySegmentAdded();
            refreshPanel();
            pushSnapshotStep();
        } else {
            EventReporter.report("waist_add_fail", "1.4.0");
        }
        EventReporter.report("waist_add", "1.4.0");
    };

    /**
     * Needs a current segment; the dialog's answer arrives in onClearConfirm.
     */
    private final View.OnClickListener clearClickListener = v -> {
        if (segment == null) {
            return;
        }
        activity.stopVideo();
        showClearConfirmDialog();
        EventReporter.report("waist_clear", "1.4.0");
        EventReporter.report("waist_clear_pop", "1.4.0");
    };

    /**
     * Shows the seek-bar guide at most once per panel instance, and only in guide mode.
     */
    private void showGuideOnce() {
        if (activity.guideMode && !hasTutorialShown) {
            hasTutorialShown = true;
            GuideHelper.showSeekBarGuide(activity, this, adjustSb);
        }
    }

    /**
     * Maps a menu id to an index into autoIntensity: 1203→1, 1200→2, 1202→3, and 1201 or any other
     * id →0. Callers pass 1203 as the default when no auto menu is chosen, which gives mode 1.
     */
    private int menuIdToAutoMode(int menuId) {
        switch (menuId) {
            case 1200:
                return 2;
            case 1202:
                return 3;
            case 1203:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Reverse of menuIdToAutoMode for modes 0, 2 and 3; mode 1 and any out-of-range mode both give
     * 1203.
     */
    private int autoModeToMenuId(int mode) {
        switch (mode) {
            case 0:
                return 1201;
            case 2:
                return 1200;
            case 3:
                return 1202;
            default:
                return 1203;
        }
    }

    /**
     * Wires the seek bar, builds the control view and builds the menu row; onPanelShow does the
     * per-show setup.
     */
    @Override
    protected void initViews() {
        containerLayout = ((ConstraintLayout) contentView);
        adjustSb.setSeekBarListener(seekBarListener);
        adjustSb.setLeftIcon(R.drawable.bar_slim_icon_minus);
        adjustSb.setRightIcon(R.drawable.bar_slim_icon_add);
        initControlView();
        initMenus();
    }

    /**
     * Creates the control view only once: hidden, filling the container (-1 is MATCH_PARENT), with
     * its starting transform rect centred on the preview.
     */
    private void initControlView() {
        if (controlView == null) {
            controlView = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            controlView.setVisibility(View.INVISIBLE);
            controlView.setContainerSize(getContainer().getWidth(), getContainer().getHeight());
            getContainer().addView(controlView, layoutParams);
            controlView.setControlListener(surfaceControlListener);

            // initial control rect covers the preview area
            Size previewSize = activity.previewSize;
            // Example: container 1080×1920 and preview 1080×1440 give top (1920−1440)×0.5 = 240,
            // bottom 1680, left 0, right 1080.
            float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
            float bottom = top + previewSize.getHeight();
            float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
            float right = left + previewSize.getWidth();
            RectF rectF = new RectF(left, top, right, bottom);
            controlView.setTransformRect(rectF);
        }
    }

    /**
     * Called on every show; setOnClickListener replaces the previous listener, so only one is
     * active.
     */
    private void initMultiBodyButton() {
        // Turning the picker on stops playback, redraws the rects and opens the bodies tutorial;
        // turning it off clears them. The counter bump cancels any pending scheduleMultiBodyClose.
        multiBodyIv.setOnClickListener(v -> {
            multiBodyCilckPtr++;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.stopVideo();
                activity.dismissTips();
                refreshBodyDetection(videoEditor.getCurrentFrameTime());

                enterBodyMode();

                updateGuidelines();

                EventReporter.report("waist_multiple_on", "1.4.0");
            } else {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateGuidelines();

                EventReporter.report("waist_multiple_off", "1.4.0");
            }
        });
    }

    /**
     * Reacts to taps on body rects: the picker closes itself after 500 ms. A negative index or the
     * already selected body changes nothing else.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRectSelectListener() {
        activity.getRectView().setRectSelectListener((index) -> {
            scheduleMultiBodyClose();

            updateControlVisibility();

            // Switching body moves the timeline highlight to the new body's segments. It drops the
            // current segment and selects the new body's segment under the cursor, and the
            // snapshot makes the switch undoable.
            if (index >= 0 && EditStatus.selectedBody != index) {
                activity.stopVideo();
                setBodySegmentsEnabled(EditStatus.selectedBody, false);
                setBodySegmentsEnabled(index, true);
                EditStatus.selectedBody = index;
                activity.getRectView().setSelectRect(index);

                segment = null;
                long createTime = getCurrentTime();
                selectSegmentAt(createTime);
                refreshPanel();
                pushSnapshotStep();
            }
        });
    }

    /**
     * Shown once, tracked by an EditStatus flag, and only for the auto menus 1200, 1201 and 1202
     * (modes 2, 0 and 3).
     */
    private void showSelectTip() {
        if (EditStatus.showedBodySlimSelectTip) {
            return;
        }

        if (selectedMenu != null && isAutoMenuId(selectedMenu.id) && selectedMenu.id != 1203) {
            EditStatus.setShowedBodySlimSelectTip();
            activity.showTip(true, getString(R.string.face_shape_select_tip));
        }
    }

    /**
     * With enhance true the slim filter is switched on and false is returned. Otherwise the filter
     * stays on only if some segment has a non-zero auto intensity in any mode or has used manual
     * slim, and true is returned.
     */
    private boolean updateFilterEnabled(boolean enhance) {
        if (enhance) {
            videoEditor.getSlimFilter().setFilterEnabled(true);
            return false;
        }
        boolean exists = false;
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        for (EditSegment<SlimEditInfo> rm : slimSegmentList) {
            if (rm.editInfo == null) {
                continue;
            }
            for (int i = 0; i < rm.editInfo.autoIntensity.length; i++) {
                if (GeometryUtil.isNotEqual(rm.editInfo.autoIntensity[i], 0.0f)) {
                    exists = true;
                    break;
                }
            }
            if (rm.editInfo.usedManualSlim()) {
                exists = true;
                break;
            }
        }
        videoEditor.getSlimFilter().setFilterEnabled(exists);
        return true;
    }

    /**
     * Picks the first entry (the 1203 auto menu) only when nothing is selected, so a reopened
     * panel keeps its last choice.
     */
    private void selectDefaultMenu() {
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    /**
     * Loads the last manual slim info's control position into the view. A segment with no saved
     * position adopts a copy of the view's current one, so a new segment starts where the control
     * is.
     */
    private void refreshControlPos() {
        if (segment != null && isShowing()) {
            SlimEditInfo.ManualSlimInfo manualSlimInfo = segment.editInfo.getLastManualSlimInfo();
            SlimControlPos pos = manualSlimInfo.controlPos;
            if (pos == null && controlView.getCurrentPos() != null) {
                pos = controlView.getCurrentPos().copyInstance();
                manualSlimInfo.controlPos = pos;
            }

            // The tag is the segment's toString; saveControlPos and saveManualControlRect compare
            // against it, so they only write into the segment the view was loaded for.
            controlView.setControlTag(segment.toString());
            controlView.setPos(pos != null ? pos.copyInstance() : null);

            updateControlVisibility();
        } else {
            controlView.setControlTag(null);

            updateControlVisibility();
        }
    }

    /**
     * Writes the view's current position back into the last manual slim info when the tag matches
     * the current segment.
     */
    private void saveControlPos() {
        if (controlView == null || segment == null) {
            return;
        }
        if (controlView.getControlTag() != null && controlView.getControlTag().equals(segment.toString())) {
            if (segment.editInfo != null) {
                segment.editInfo.getLastManualSlimInfo().controlPos = controlView.getCurrentPos();
            }
        }
    }

    /**
     * Records the control rect's corners, measured against the offset of the centred display area,
     * plus its rotation, into the last manual slim info.
     */
    private void saveManualControlRect() {
        if (controlView == null || segment == null) {
            return;
        }

        if (controlView.getControlTag() != null && controlView.getControlTag().equals(segment.toString())) {
            if (segment.editInfo != null) {
                Size baseSize = videoEditor.getRenderHelper().getDisplaySize();
                // Example: container 1080×1920 and display 1080×1440 give offset left 0, top 240.
                float top = (getContainer().getHeight() - baseSize.getHeight()) * 0.5f;
                float left = (getContainer().getWidth() - baseSize.getWidth()) * 0.5f;
                PointF pointF1 = controlView.getRectLeftTop(null, left, top);
                PointF pointF2 = controlView.getRectRightBottom(null, left, top);
                float radian = controlView.getRadian();

                SlimEditInfo.ManualSlimInfo manualSlimInfo = segment.editInfo.getLastManualSlimInfo();
                manualSlimInfo.slimRect.set(pointF1.x, pointF1.y, pointF2.x, pointF2.y);
                manualSlimInfo.radian = radian;
            }
        }
    }

    /**
     * Writes the chosen auto mode into the segment and returns true; with no menu chosen it uses
     * 1203's mode, 1. It returns false without a segment or for the manual menu.
     */
    private boolean updateAutoModeFromMenu() {
        if (segment == null || segment.editInfo == null) {
            return false;
        }

        if (selectedMenu == null || isAutoMenuId(selectedMenu.id)) {
            if (selectedMenu == null) {
                segment.editInfo.autoMode = menuIdToAutoMode(1203);
            } else {
                segment.editInfo.autoMode = menuIdToAutoMode(selectedMenu.id);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up the selected body's segment that covers targetTime. It moves the timeline highlight
     * and returns true only when that segment differs from the current one. If none covers the
     * time, segment keeps its old value.
     */
    private boolean selectSegmentAt(long targetTime) {
        EditSegment<SlimEditInfo> found = SegmentPool.getInstance().findContainTimeSlimSegment(targetTime, EditStatus.selectedBody);
        if (found != null && found != segment) {
            if (segment != null) {
                activity.getTimeLineView().setSegmentSelected(segment.id, false);
            }
            segment = found;
            activity.getTimeLineView().setSegmentSelected(found.id, true);
            return true;
        }
        return false;
    }

    /**
     * Stops playback only when the selection actually changed.
     */
    private boolean selectSegmentAndStop(long targetTime) {
        boolean res = selectSegmentAt(targetTime);
        if (res) {
            activity.stopVideo();
        }
        return res;
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * The body's first segment starts at 0, and later ones start at the cursor. A segment ends at
     * the next segment of the body or at the video duration. Example: duration 10000, cursor 3000,
     * next segment at 7000 gives 3000..7000.
     */
    private boolean addSegment() {
        long startTime = 0;
        if (!isEmptyList(SegmentPool.getInstance().findSlimSegmentsId(EditStatus.selectedBody))) {
            startTime = activity.getTimeLineView().getCurrentTime();
        }
        long duration = videoEditor.getDuration();
        long endTime = duration;
        EditSegment<SlimEditInfo> rmSegment = SegmentPool.getInstance().findNextSlimSegment(startTime, EditStatus.selectedBody);
        if (rmSegment != null) {
            endTime = rmSegment.startTime;
        }
        // canAddSegment rejects the range before the pool or timeline is touched.
        if (!canAddSegment(startTime, endTime)) {
            return false;
        }

        rmSegment = SegmentPool.getInstance().findContainTimeSlimSegment(startTime, EditStatus.selectedBody);
        EditSegment<SlimEditInfo> newSegment;
        // Inside an existing segment the new one copies its settings with new bounds; otherwise it
        // gets fresh info for the selected body in the chosen auto mode, or in mode 1.
        if (rmSegment != null) {
            newSegment = rmSegment.instanceCopy(false);
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
        } else {
            newSegment = new EditSegment<>();
            newSegment.startTime = startTime;
            newSegment.endTime = endTime;
            SlimEditInfo editInfo = new SlimEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            newSegment.editInfo = editInfo;
            if (selectedMenu != null && isAutoMenuId(selectedMenu.id)) {
                newSegment.editInfo.autoMode = menuIdToAutoMode(selectedMenu.id);
            } else {
                newSegment.editInfo.autoMode = menuIdToAutoMode(1203);
            }
        }

        SegmentPool.getInstance().addSlimSegment(newSegment);
        activity.getTimeLineView().addSegmentView(newSegment.id, newSegment.startTime, newSegment.endTime, duration, true);

        segment = newSegment;

        return true;
    }

    /**
     * Menu selection is synced first because updateAdjustSeekBar reads selectedMenu to pick which
     * intensity to show.
     */
    private void refreshPanel() {
        refreshMenuSelection();
        updateAdjustSeekBar();
        updateLeftButton();

        refreshControlPos();
        updateBottomButtons();
    }

    private void updateControlVisibility() {
        if (controlView != null) {
            // Shown only while the panel is showing, the manual menu is selected and tutorial mode
            // is off.
            boolean show = isShowing() && selectedMenu != null && selectedMenu.id == 1204 && !tutorialMode;
            controlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateBottomButtons() {
        // This overload takes no body index, so the buttons appear if any body has a segment.
        List<Integer> itemIds = SegmentPool.getInstance().findSlimSegmentsId();

        boolean hasSegment = itemIds.size() > 0;
        clearIv.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
        addIv.setVisibility(hasSegment ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateLeftButton() {
        clearIv.setEnabled(segment != null);
    }

    /**
     * The manual menu shows the last manual intensity, and auto menus show autoIntensity at the
     * menu's mode. Example: 0.4 with max 100 gives progress 40.
     */
    private void updateAdjustSeekBar() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
        } else {
            adjustSb.setVisibility(View.VISIBLE);

            if (segment == null) {
                adjustSb.setProgress(0);
            } else {
                if (selectedMenu.id == 1204) {
                    float intensity = segment.editInfo.getLastManualSlimInfo().intensity;
                    adjustSb.setProgress((int) (intensity * adjustSb.getMax()), false);
                } else {
                    float[] autoIntensities = segment.editInfo.autoIntensity;
                    float value = autoIntensities[menuIdToAutoMode(selectedMenu.id)];

                    adjustSb.setProgress((int) (value * adjustSb.getMax()), false);
                }
            }
        }
    }

    /**
     * Run on done: in every segment it zeroes all modes except autoMode, so only the last chosen
     * mode survives. Example: autoMode 2 with [0.3, 0, 0.5, 0.1] becomes [0, 0, 0.5, 0].
     */
    private void resetOtherAutoIntensity() {
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        for (int i = 0; i < slimSegmentList.size(); i++) {
            EditSegment<SlimEditInfo> s = slimSegmentList.get(i);
            if (s == null || s.editInfo == null) {
                continue;
            }
            for (int j = 0; j < s.editInfo.autoIntensity.length; j++) {
                if (j != s.editInfo.autoMode) {
                    s.editInfo.autoIntensity[j] = 0f;
                }
            }
        }
    }

    /**
     * Snapshots the slim segments of all bodies as instanceCopy(true) copies in a type-3 step
     * tagged with the selected body, then refreshes the undo and redo buttons.
     */
    private void pushSnapshotStep() {
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        List<EditSegment<SlimEditInfo>> segments = new ArrayList<>(slimSegmentList.size());
        for (EditSegment<SlimEditInfo> s : slimSegmentList) {
            segments.add(s.instanceCopy(true));
        }
        SegmentStep<SlimEditInfo> step = new SegmentStep<SlimEditInfo>(3, segments, EditStatus.selectedBody);
        stepStacker.push(step);
        updateUndoRedo();
    }

    /**
     * After 500 ms it clicks the multi-body button unless the panel hid, was released, or another
     * click or schedule bumped the counter in between.
     */
    private void scheduleMultiBodyClose() {
        multiBodyCilckPtr++;
        final int ptr = multiBodyCilckPtr;
        ThreadUtils.runOnUiDelayed(() -> {
            if (isShowing() && !isReleased() && ptr == multiBodyCilckPtr) {
                multiBodyIv.callOnClick();
            }
        }, 500);
    }

    /**
     * After 500 ms it deselects the picker and clears the rects, unless the panel is paused or a
     * newer clear was scheduled.
     */
    private void scheduleMultiBodyClear() {
        multiBodyDismissPtr++;
        final int currentPtr = multiBodyDismissPtr;
        ThreadUtils.runOnUiDelayed(() -> {
            if (!isPaused() && currentPtr == multiBodyDismissPtr) {
                multiBodyIv.setSelected(false);
                activity.getRectView().setRects(null);
                updateGuidelines();
            }
        }, 500);
    }

    private void hideRectSelect() {
        activity.showRectSelect(false);
    }

    /**
     * Clears segment when it is the one deleted, so later writes can't reach a removed segment.
     */
    private void deleteSegment(int id) {
        SegmentPool.getInstance().deleteSlimSegment(id);
        if (segment != null && segment.id == id) {
            segment = null;
        }
        activity.getTimeLineView().deleteSegmentView(id);
    }

    /**
     * Reports done analytics. Segments are counted per body, skipping target indexes at or above
     * BODY_COUNT. Each non-zero auto mode adds one event named through bodyOrderMap: mode 2 gives
     * waist_auto_slim_done and mode 0 gives waist_auto_waist1_done.
     */
    private void trackDoneEvents() {
        EventReporter.report("waist_done", "1.4.0");
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        int bodyCount = EditConstants.BODY_COUNT;
        int[] segmentCounts = new int[bodyCount];
        List<Integer> usedMenuIds = new ArrayList<>(3);
        Set<String> autoMenuEvents = new HashSet<>();

        for (EditSegment<SlimEditInfo> rm : slimSegmentList) {
            if (rm.editInfo.targetIndex >= bodyCount) {
                continue;
            }
            segmentCounts[rm.editInfo.targetIndex]++;
            String modelEvent = null;
            for (int i = 0; i < rm.editInfo.autoIntensity.length; i++) {
                if (GeometryUtil.isNotEqual(rm.editInfo.autoIntensity[i], 0.0f)) {
                    autoMenuEvents.add("auto" + (bodyOrderMap[i] == 0 ? "_slim" : "_waist" + bodyOrderMap[i]));
                }
            }
            // The usedMenuIds guard reports manual use at most once per call, however many
            // segments used it.
            if (!usedMenuIds.contains(1204) && rm.editInfo.usedManualSlim()) {
                usedMenuIds.add(1204);
                EventReporter.report(String.format("waist_%s_done", "manual"), "1.4.0");
                modelEvent = String.format("model_waist_%s_done", "manual");
            }
            if (activity.modelMode && modelEvent != null) {
                EventReporter.report(modelEvent, "1.4.0");
            }
        }

        for (String event : autoMenuEvents) {
            EventReporter.report("waist_" + event + "_done", "1.4.0");
            if (activity.modelMode) {
                EventReporter.report("model_waist_" + event + "_done", "1.4.0");
            }
        }

        // Count buckets per body: 7 segments exceed 6 and report waist_effect_9, and 13 exceed 12
        // and report waist_effect_20.
        boolean edited = false;
        for (int i = 0; i < bodyCount; i++) {
            if (segmentCounts[i] != 0) {
                if (segmentCounts[i] > 30) {
                    EventReporter.report("waist_effect_30max", "1.4.0");
                } else if (segmentCounts[i] > 20) {
                    EventReporter.report("waist_effect_30", "1.4.0");
                } else if (segmentCounts[i] > 12) {
                    EventReporter.report("waist_effect_20", "1.4.0");
                } else if (segmentCounts[i] > 9) {
                    EventReporter.report("waist_effect_12", "1.4.0");
                } else if (segmentCounts[i] > 6) {
                    EventReporter.report("waist_effect_9", "1.4.0");
                } else if (segmentCounts[i] > 3) {
                    EventReporter.report("waist_effect_6", "1.4.0");
                } else if (segmentCounts[i] > 0) {
                    EventReporter.report("waist_effect_3", "1.4.0");
                }
                edited = true;
            }
        }
        if (edited) {
            EventReporter.report("waist_donewithedit", "1.4.0");
        }
    }

    /**
     * Falls back to body 0 when an auto menu is active and the selected body no longer exists in
     * the frame. The first detection value is compared as a body count: body 2 selected with 2
     * detected gives 3 > 2, so it switches.
     */
    private void checkBodySwitch(long seekTimeL) {
        if (isPaused() || !isShowing()) {
            return;
        }
        float[] faceArray = BodyDetector.getBodyInfo(seekTimeL);
        boolean needSwitch = faceArray != null && faceArray[0] > 0
                && selectedMenu != null && isAutoMenuId(selectedMenu.id)
                && EditStatus.selectedBody + 1 > faceArray[0];
        if (needSwitch) {
            setBodySegmentsEnabled(EditStatus.selectedBody, false);
            EditStatus.selectedBody = 0;
            setBodySegmentsEnabled(0, true);

            // Shows the picker rects and a tip, drops the current segment, and clears the picker
            // again after 500 ms.
            multiBodyIv.setSelected(true);
            refreshBodyDetection(videoEditor.getCurrentFrameTime());

            String switchTip = String.format(getString(R.string.switch_body), (EditStatus.selectedBody + 1));
            activity.showTip(true, switchTip);

            segment = null;
            scheduleMultiBodyClear();
        }
    }

    /**
     * The tip shows only when detection returned data with a zero count, the video is stopped and
     * an auto menu is selected.
     */
    private void showNoBodyTip(float[] faceArray) {
        activity.setNoBodyTipVisible(faceArray != null && faceArray[0] == 0 && !activity.isPlaying() && selectedMenu != null && isAutoMenuId(selectedMenu.id), getString(R.string.no_body_tip));
    }

    /**
     * Skipped in tutorial mode. With more than one body it shows the multi-body button and offers
     * the one-time picker; otherwise it hides the button and clears the rects.
     */
    private void refreshBodyDetection(long tick) {
        if (tutorialMode) {
            return;
        }
        float[] faceArray = BodyDetector.getBodyInfo(tick);
        boolean hasMultiBody = faceArray != null && faceArray[0] > 1;
        showNoBodyTip(faceArray);
        if (hasMultiBody) {
            prepareFloatViews();
            multiBodyIv.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) multiBodyIv.getLayoutParams();
            // Aligns the button's top margin with the seek bar's current y position.
            layoutParams.topMargin = (int) adjustSb.getY();
            multiBodyIv.setLayoutParams(layoutParams);

            // Rects are redrawn only while the picker is open, so detection updates don't pop them
            // up on their own.
            if (multiBodyIv.isSelected()) {
                activity.getRectView().setSelectRect(EditStatus.selectedBody);
                activity.getRectView().setRects(FaceRectUtils.toRects(faceArray));
            }

            showMultiBodySelect(faceArray);
        } else {
            hideFloatView(multiBodyIv);
            activity.getRectView().setRects(null);
        }
    }

    /**
     * Guidelines show only while nothing else is happening: no seek-bar touch, no open picker, no
     * playback and no scrolling.
     */
    private void updateGuidelines() {
        if (isReleased() || controlView == null) {
            return;
        }
        boolean show = !adjustSb.isTouching()
                && !multiBodyIv.isSelected()
                && !activity.isPlaying()
                && !activity.isScrolling();
        controlView.setShowGuidelines(show);
    }

    /**
     * Goes through the click listener so the off branch's cleanup and event run.
     */
    private void deselectMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /**
     * The manual menu writes the last stroke's intensity and refreshes its rect. Auto menus write
     * autoIntensity at the segment's autoMode, which the menu pick set.
     */
    private void applyIntensity(float progress) {
        if (selectedMenu == null || this.segment == null || videoEditor == null) {
            return;
        }

        if (selectedMenu.id == 1204) {
            this.segment.editInfo.getLastManualSlimInfo().intensity = progress;
            saveManualControlRect();
        } else {
            EditSegment<SlimEditInfo> segment = this.segment;
            segment.editInfo.autoIntensity[segment.editInfo.autoMode] = progress;
        }

        requestRender();
    }

    /**
     * For auto menus, re-syncs selectedMenu with the mode stored in the current segment; only the
     * field changes here.
     */
    private void refreshMenuSelection() {
        if (segment == null || segment.editInfo == null || selectedMenu == null) {
            return;
        }

        if (isAutoMenuId(selectedMenu.id)) {
            int autoMenuId = autoModeToMenuId(segment.editInfo.autoMode);
            selectedMenu = menuAdapter.findMenuById(autoMenuId);
        }
    }

    /**
     * Makes the pool match a snapshot. Ids in both get intensities and bounds updated, ids only in
     * the step are added, and ids only in the pool are deleted. A null step or null segment list
     * deletes every slim segment.
     */
    private void applyStep(SegmentStep<SlimEditInfo> step) {
        switchBodyFromStep(step);

        // Pool ids are captured before adding, so segments added from the step are never deleted
        // in the loop that follows.
        List<Integer> allSegmentIds = SegmentPool.getInstance().findSlimSegmentsId();
        if (step != null && step.segments != null) {
            for (EditSegment<SlimEditInfo> rm : step.segments) {
                boolean editSegment = false;
                for (Integer id : allSegmentIds) {
                    if (rm.id == id) {
                        updateSegmentInPool(rm);
                        editSegment = true;
                        break;
                    }
                }
                if (editSegment) {
                    continue;
                }
                addSegmentToPool(rm);
            }
            for (Integer id : allSegmentIds) {
                if (!step.isExistId(id)) {
                    deleteSegment(id);
                }
            }
        } else {
            for (Integer id : allSegmentIds) {
                deleteSegment(id);
            }
        }
        // While showing, the filter is forced on; when hidden, it stays on only if some segment
        // still has an effect.
        updateFilterEnabled(isShowing());
        requestRender();
    }

    private void updateSegmentInPool(EditSegment<SlimEditInfo> rm) {
        // Callers only pass ids already found in the pool, so the lookup is expected to succeed.
        EditSegment<SlimEditInfo> s = SegmentPool.getInstance().findSlimSegment(rm.id);
        s.editInfo.changeIntensity(rm.editInfo);
        s.startTime = rm.startTime;
        s.endTime = rm.endTime;
        activity.getTimeLineView().updateSegmentView(rm.id, rm.startTime, rm.endTime);
    }

    /**
     * Adds an instanceCopy(true) of the step's segment. Its timeline view is highlighted only when
     * it belongs to the selected body and the panel is showing.
     */
    private void addSegmentToPool(EditSegment<SlimEditInfo> rm) {
        SegmentPool.getInstance().addSlimSegment(rm.instanceCopy(true));

        boolean enhanced = rm.editInfo.targetIndex == EditStatus.selectedBody && isShowing();
        activity.getTimeLineView().restoreSegmentView(rm.id, rm.startTime, rm.endTime, videoEditor.getDuration(), enhanced, false);
    }

    /**
     * Snapshots the finished manual stroke, then opens a new ManualSlimInfo so the next gesture
     * doesn't overwrite it.
     */
    private void finishManualSlimAdjust() {
        if (segment != null && segment.editInfo.lastManualSlimAdjusted()) {
            pushSnapshotStep();
            segment.editInfo.createNewManualSlimInfo();
            updateAdjustSeekBar();
        }
    }

    private void enterBodyMode() {
        showTutorial(PanelType.BODIES);
    }

    public void setInTutorial(boolean hide) {
        inTutorial = hide;
    }

    public void setNeedDisableGuide(boolean need) {
        this.needDisableGuide = need;
    }

    /**
     * A null step means body 0. When hidden only the index changes; when showing, this is the same
     * visible switch as in checkBodySwitch, with tip, picker and delayed clear.
     */
    private void switchBodyFromStep(SegmentStep<SlimEditInfo> step) {
        int bodyPosition = step != null ? step.person : 0;
        if (bodyPosition == EditStatus.selectedBody) {
            return;
        }

        if (!isShowing()) {
            EditStatus.selectedBody = bodyPosition;
        } else {
            activity.stopVideo();
            activity.dismissTips();
            setBodySegmentsEnabled(EditStatus.selectedBody, false);
            setBodySegmentsEnabled(bodyPosition, true);

            EditStatus.selectedBody = bodyPosition;
            multiBodyIv.setSelected(true);
            refreshBodyDetection(videoEditor.getCurrentFrameTime());
            String switchToastText = String.format(getString(R.string.switch_body), (bodyPosition + 1));
            activity.showTip(true, switchToastText);

            segment = null;
            scheduleMultiBodyClear();
        }
    }

    /**
     * setFace(false) puts the rect view in body mode; disabling it also clears the rects.
     */
    private void setRectViewEnabled(boolean enabled) {
        activity.getRectView().setVisibility(enabled ? View.VISIBLE : View.GONE);
        activity.getRectView().setFace(false);
        if (!enabled) {
            activity.getRectView().setRects(null);
        }
    }

    private void setBodySegmentsEnabled(int targetIndex, boolean selected) {
        List<Integer> segmentIds = SegmentPool.getInstance().findSlimSegmentsId(targetIndex);
        activity.getTimeLineView().setSegmentsSelected(segmentIds, selected, -1);
    }

    /**
     * Hands the newest local step to the activity history unless it is the same object as the
     * activity's last type-3 step. It is the same when nothing was pushed since show, because the
     * stack was seeded with that object.
     */
    private void restoreLastStep() {
        EditStep step = stepStacker.peekCurrent();
        stepStacker.clear();
        if (step != null && step != activity.getLastStep(3)) {
            activity.addEditStep(step);
        }
    }

    /**
     * Runs once per EditStatus flag: opens the picker with rects, hides the manual control, and
     * shows the choose-body tip and tutorial.
     */
    private void showMultiBodySelect(float[] faceArray) {
        if (!EditStatus.showedMultiBodySelect) {
            EditStatus.setShowedMultiBodySelect();
            activity.stopVideo();
            activity.dismissTips();
            activity.getRectView().setSelectRect(EditStatus.selectedBody);
            activity.getRectView().setRects(FaceRectUtils.toRects(faceArray));
            multiBodyIv.setSelected(true);
            if (controlView != null) {
                controlView.setVisibility(View.GONE);
            }
            showDetectTip(DetectManager.DetectType.BODY, getString(R.string.choose_body_tip));
            enterBodyMode();
        }
    }

    /**
     * Seeds the local stack with the activity's current type-3 step, so undo can return to the
     * state on entry.
     */
    private void pushCurrentStepFromEditor() {
        SegmentStep<SlimEditInfo> segmentStep = (SegmentStep<SlimEditInfo>) activity.getLastStep(3);
        stepStacker.push(segmentStep);
    }

    /**
     * Compare is off with the manual menu and while the picker is both shown and selected.
     */
    @Override
    public boolean canCompare() {
        return (selectedMenu == null || selectedMenu.id != 1204)
                && !(multiBodyIv.isShown() && multiBodyIv.isSelected());
    }

    /**
     * Reports save analytics. Each non-zero auto mode gives a name through bodyOrderMap, with mode
     * 2 giving savewith_waist_slim and mode 0 savewith_waist1. Any auto or manual use also reports
     * savewith_waist and records feature 8.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        Set<String> autoSet = new HashSet<>();
        boolean manualUsed = false;
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        for (EditSegment<SlimEditInfo> rm : slimSegmentList) {
            if (rm.editInfo == null) {
                continue;
            }
            for (int i = 0; i < rm.editInfo.autoIntensity.length; i++) {
                if (GeometryUtil.isNotEqual(rm.editInfo.autoIntensity[i], 0.0f)) {
                    autoSet.add("waist" + (bodyOrderMap[i] == 0 ? "_slim" : bodyOrderMap[i]));
                }
            }
            if (rm.editInfo.usedManualSlim()) {
                manualUsed = true;
            }
        }
        for (String eventName : autoSet) {
            EventReporter.report("savewith_" + eventName, "1.4.0");
        }
        if (manualUsed) {
            EventReporter.report("savewith_waist_manual", "1.4.0");
        }
        if (autoSet.size() > 0 || manualUsed) {
            EventReporter.report("savewith_waist", "1.4.0");
            recordUsedFeature(8);
        }
    }

    @Override
    public void onSeekTo(long time) {
        super.onSeekTo(time);
    }

    /**
     * selectSegmentAt sits left of ||, so it runs every time; shouldRefreshAt returns true, so the
     * panel refreshes on every time change while showing.
     */
    @Override
    public void onTimeChanged(long time) {
        if (isShowing() && !isReleased()) {
            boolean refresh = shouldRefreshAt(time);
            if (selectSegmentAt(time) || refresh) {
                refreshPanel();
            }
        }
    }

    @Override
    public void onVipChanged() {
        if (isInitialized()) {
            refreshProState();
        }
    }

    /**
     * The waist_tutorials event is reported only outside tutorial mode.
     */
    @Override
    public PanelType getTutorialType() {
        if (tutorialMode) {
            return PanelType.BODIES;
        }
        EventReporter.report("waist_tutorials", "3.0.0");
        return PanelType.WAIST;
    }

    @Override
    public long getCurrentTime() {
        return activity.getTimeLineView().getCurrentTime();
    }

    @Override
    protected int getStubId() {
        return R.id.stub_slim_panel;
    }

    /**
     * Skipped while busy or paused, and the posted UI task checks the pause again because it runs
     * later.
     */
    @Override
    public void onPlayProgress(long time, long startTime, long endTime, long totalTime) {
        if (ClickThrottle.isBusy() || isPaused()) return;
        ThreadUtils.runOnUi(() -> {
            if (isPaused()) {
                return;
            }
            refreshBodyDetection(time);

            checkBodySwitch(time);

            if (shouldRefreshAt(time)) {
                refreshPanel();
            }
        });
    }

    /**
     * Uses curPos as the detection time. If no segment of the selected body covers it, only the
     * seek bar is refreshed and segment is left unchanged.
     */
    @Override
    public void onSeekProgress(long projectDuration, long curPos, long frameCount, long frameDuration, long inputTimestampUs, boolean addOrRemove) {
        if (ClickThrottle.isBusy() || isPaused()) return;
        ThreadUtils.runOnUi(() -> {
            long reviseTime = curPos;
            refreshBodyDetection(reviseTime);

            checkBodySwitch(reviseTime);

            SegmentPool segmentPool = SegmentPool.getInstance();
            EditSegment<SlimEditInfo> rm = segmentPool.findContainTimeSlimSegment(reviseTime, EditStatus.selectedBody);
            if (rm == null) {
                updateAdjustSeekBar();
            }
        });
    }

    /**
     * Only ACTION_DOWN and ACTION_UP switch between the original and the slimmed preview; other
     * actions are ignored.
     */
    @Override
    public void onCompareTouch(MotionEvent event) {
        if (videoEditor == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            videoEditor.getSlimFilter().setShowOriginal(true);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            videoEditor.getSlimFilter().setShowOriginal(false);
            updateGuidelines();
        }
    }

    /**
     * UI work is posted and checks for release first; the play event is reported even though the
     * posted task may not have run yet.
     */
    @Override
    public void onVideoPlay() {
        if (isPaused()) return;
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) return;
            updateGuidelines();
            isSlimEnabled();
        });
        EventReporter.report("waist_play", "1.4.0");
    }

    private boolean isSlimEnabled() {
        return true;
    }

    /**
     * After stopping, it re-reads detection at the stop time and reselects the segment under the
     * timeline cursor.
     */
    @Override
    public void onVideoStop(long studioTime) {
        if (isPaused()) {
            return;
        }
        ThreadUtils.runOnUi(() -> {
            if (isReleased()) return;
            refreshBodyDetection(studioTime);
            updateControlVisibility();

            updateGuidelines();

            boolean shouldRefresh = selectSegmentAt(getCurrentTime());
            if (shouldRefresh) {
                refreshPanel();
            }
        });
        EventReporter.report("waist_stop", "1.4.0");
    }

    /**
     * Detection refreshes only while the video is stopped and the panel isn't paused.
     */
    @Override
    public void onTimelineScroll(long startTime, int scrollType) {
        if (videoEditor == null || videoEditor.isPlaying() || isPaused()) {
            return;
        }
        refreshBodyDetection(videoEditor.getCurrentFrameTime());
    }

    /**
     * Undoes the show-time setup: rect view, picker, buttons and listeners, and body highlight.
     * The filter is then recomputed from the pool, so it stays on only if some edits remain.
     */
    @Override
    protected void onPanelHide() {
        super.onPanelHide();
        setRectViewEnabled(false);
        updateControlVisibility();
        hideRectSelect();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);

        clearIv.setVisibility(View.INVISIBLE);
        addIv.setVisibility(View.INVISIBLE);
        addIv.setOnClickListener(null);
        clearIv.setOnClickListener(null);
        setBodySegmentsEnabled(EditStatus.selectedBody, false);
        segment = null;
        updateFilterEnabled(false);
    }

    /**
     * Deletes the current segment, refreshes, snapshots and re-renders; a cancelled dialog only
     * reports waist_clear_no.
     */
    @Override
    protected void onClearConfirm(boolean confirmDelete) {
        if (!confirmDelete) {
            EventReporter.report("waist_clear_no", "1.4.0");
            return;
        }

        if (segment == null) {
            return;
        }

        deleteSegment(segment.id);
        refreshPanel();
        pushSnapshotStep();
        requestRender();
        refreshProState();
        EventReporter.report("waist_clear_yes", "1.4.0");
    }

    /**
     * Restores the pool to the activity's last type-3 step, dropping this session's edits, then
     * empties the local stack.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        applyStep((SegmentStep<SlimEditInfo>) activity.getLastStep(3));
        stepStacker.clear();

        refreshProState();

        EventReporter.report("waist_back", "1.4.0");
    }

    /**
     * Zeroes unused auto modes before super.onDone, then moves the newest local step to the
     * activity and reports done analytics.
     */
    @Override
    public void onDone() {
        resetOtherAutoIntensity();
        super.onDone();

        restoreLastStep();

        refreshProState();

        showGuideIfNeeded(false);

        trackDoneEvents();
    }

    /**
     * Handles only null or type-3 steps. When hidden it applies the given step; when showing it
     * ignores the argument and takes the next step from the local stack.
     */
    @Override
    public void onRedo(EditStep step) {
        if (step == null || step.editType == 3) {
            if (!isShowing()) {
                applyStep((SegmentStep<SlimEditInfo>) step);
                refreshProState();
            } else {
                step = stepStacker.next();
                applyStep((SegmentStep<SlimEditInfo>) step);

                long time = getCurrentTime();
                shouldRefreshAt(time);
                selectSegmentAndStop(time);
                updateUndoRedo();
                refreshProState();
                refreshPanel();
            }
        }
    }

    /**
     * When hidden it applies nextStep only if prevStep is type 3 and nextStep is null or type 3; a
     * null nextStep clears all slim segments. When showing it steps back in the local stack.
     */
    @Override
    public void onUndo(EditStep prevStep, EditStep nextStep) {
        if (!isShowing()) {
            boolean prevSuccess = prevStep != null && prevStep.editType == 3;
            boolean nextSuccess = nextStep == null || nextStep.editType == 3;
            if (prevSuccess & nextSuccess) {
                applyStep((SegmentStep<SlimEditInfo>) nextStep);
                refreshProState();
            }
        } else {
            EditStep step = stepStacker.prev();
            applyStep((SegmentStep<SlimEditInfo>) step);
            long time = getCurrentTime();
            shouldRefreshAt(time);
            selectSegmentAndStop(time);
            updateUndoRedo();
            refreshProState();
            refreshPanel();
        }
    }

    /**
     * Closes an open body picker when the user taps empty space.
     */
    @Override
    public void onBlankClick() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /**
     * Applies a step restored by the activity and recomputes the pro state.
     */
    @Override
    public void onStepRestored(EditStep step) {
        applyStep((SegmentStep<SlimEditInfo>) step);
        refreshProState();
    }

    /**
     * Setup order matters: listeners and the rect view come before detection, and the body's
     * segments are highlighted before the segment under the cursor is selected. The local stack is
     * seeded before updateUndoRedo. The default menu is picked last so its listener sees the
     * selected segment.
     */
    @Override
    protected void onPanelShow() {
        super.onPanelShow();
        showGuideOnce();
        updateGuidelines();
        showTutorialIfFirst(PanelType.WAIST);

        initMultiBodyButton();
        initRectSelectListener();

        setRectViewEnabled(true);

        refreshBodyDetection(videoEditor.getCurrentFrameTime());

        setBodySegmentsEnabled(EditStatus.selectedBody, true);

        long createTime = getCurrentTime();
        selectSegmentAt(createTime);
        refreshPanel();

        addIv.setOnClickListener(addClickListener);
        clearIv.setOnClickListener(clearClickListener);

        pushCurrentStepFromEditor();
        updateUndoRedo();
        updateProState(true);

        updateFilterEnabled(true);
        selectDefaultMenu();

        EventReporter.report("waist_enter", "1.4.0");
    }

    @Override
    protected int getEditType() {
        return 3;
    }

    /**
     * In guide mode the guide consumes the back press.
     */
    @Override
    public boolean onBackPressed() {
        if (showGuideIfNeeded(true)) {
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Outside a tutorial in guide mode it returns true, consuming the action, even when
     * needDisableGuide blocks the guide from showing.
     */
    private boolean showGuideIfNeeded(boolean backTutorial) {
        if (activity.guideMode && !inTutorial) {
            if (needDisableGuide) {
                return true;
            }

            GuideHelper.showNextGuide(activity, this, backTutorial);
            return true;
        }
        return false;
    }

    /**
     * Sets usedPro on each pro or auto menu when some segment's current autoMode maps to that menu
     * with non-zero intensity; other modes' intensities don't count. Any other menu gets usedPro
     * false, and true is returned if any menu was marked.
     */
    private boolean hasUsedProMenu() {
        if (menuBeans == null) return false;

        boolean res = false;
        List<EditSegment<SlimEditInfo>> slimSegmentList = SegmentPool.getInstance().getSlimSegmentList();
        for (MenuBean menuBean : menuBeans) {
            if (menuBean.pro || isAutoMenuId(menuBean.id)) {
                menuBean.usedPro = false;
                for (EditSegment<SlimEditInfo> s : slimSegmentList) {
                    int autoModeIndex = s.editInfo.autoMode;
                    int autoMenuId = autoModeToMenuId(autoModeIndex);
                    float proIntensity = s.editInfo.autoIntensity[autoModeIndex];
                    if (autoMenuId == menuBean.id && GeometryUtil.isNotEqual(proIntensity, 0f)) {
                        menuBean.usedPro = true;
                        break;
                    }
                }
                if (res || menuBean.usedPro) {
                    res = true;
                }
            } else {
                menuBean.usedPro = false;
            }
        }
        return res;
    }

    private void refreshProState() {
        updateProState(false);
    }

    /**
     * Pro is flagged only when a pro or auto menu is in use and the user is not VIP; the adapter
     * redraws its used-pro marks only while showing.
     */
    private void updateProState(boolean enter) {
        boolean proStatus = hasUsedProMenu() && !VipManager.getInstance().isVip();
        proFilterOn = proStatus;
        activity.setProUsed(8, proStatus, enter);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isUsedPro() {
        return proFilterOn;
    }

    /**
     * Returns true unconditionally, so every refresh it guards happens.
     */
    private boolean shouldRefreshAt(long targetTime) {
        return true;
    }

    /**
     * Builds four auto menus, a divider and the manual menu.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(6);

        MenuBean autoWaistMenu = new MenuBean(1203, getString(R.string.menu_slim_auto), R.drawable.selector_slim_auto_menu, true, "auto_slim");
        menuBeans.add(autoWaistMenu);

        MenuBean slim1 = new MenuBean(1200, getString(R.string.menu_slim_auto1), R.drawable.selector_slim1_menu, true, "auto_waist1");
        menuBeans.add(slim1);

        MenuBean slim2 = new MenuBean(1201, getString(R.string.menu_slim_auto2), R.drawable.selector_slim2_menu, true, "auto_waist2");
        menuBeans.add(slim2);

        MenuBean slim3 = new MenuBean(1202, getString(R.string.menu_slim_auto3), R.drawable.selector_slim3_menu, true, "auto_waist3");
        menuBeans.add(slim3);

        menuBeans.add(new DivideMenuBean());
        MenuBean manualWaistMenu = new MenuBean(1204, getString(R.string.menu_slim_manual), R.drawable.selector_function_manual, "manual");
        menuBeans.add(manualWaistMenu);

        menuAdapter = new MenuAdapter6();
        // Width is screen width over size minus one, which is 5: a 1080 px screen gives 216 px per
        // item.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / (menuBeans.size() - 1));
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowUsedPro(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setMenuSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));

        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);

        menusRv.setAdapter(menuAdapter);
    }

    /**
     * The four auto ids; the manual menu 1204 is not one of them.
     */
    private boolean isAutoMenuId(int menId) {
        return menId == 1203 || menId == 1200
                || menId == 1201 || menId == 1202;
    }
}

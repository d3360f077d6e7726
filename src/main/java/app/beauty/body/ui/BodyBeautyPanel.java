/*
 * Body-reshaping panel of a video editor. It keeps per-person, time-ranged body edit segments in
 * the shared SegmentPool and lets the user pick a person from detected body boxes. The user then
 * picks an auto or manual menu item and sets its strength with a seek bar or with a control view
 * drawn over the preview. Every BodyAllEditInfo segment is registered together with seven effect
 * sub-segments under the same id, so add, update and delete go through helpers that touch all of
 * them. Changes are deep-copied into a panel-local StepStacker for undo and redo, and the newest
 * entry is handed to the activity's history on exit. Filter enable flags, pro badges and per-menu
 * edit marks are recomputed from the pool after edits.
 */
package app.beauty.body.ui;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.video.BaseEditInfo;
import com.weltetec.xt.model.video.BellyEditInfo;
import com.weltetec.xt.model.video.BodyAllEditInfo;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.ButtsEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.LegsSlimEditInfo;
import com.weltetec.xt.model.video.NecksEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.model.video.SlimEditInfo;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.manual.BreastControlView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.view.manual.TallerControlView;
import com.prilaren.album.view.SmartRecyclerView;

import app.menu.config.MenuConfigs;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.util.ThreadUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.util.TapGuard;
import app.util.Assertions;
import app.util.RecyclerScrollUtils;
import app.view.BubbleTextFormatter;
import app.beauty.body.base.DetectTipPanel;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MenuAdapter6;
import app.prefs.PrettyUpStore;
import app.ui.binding.AdjustSeekBarPanelBinding;
import app.detect.cache.DetectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 美体编辑面板
 * <p>
 * <p>
 * 左右收腰: 线控制 {@link BodyBeautyPanel#slimControl}
 * 丰胸:    点控制 {@link BodyBeautyPanel#breastControl}
 * 美臀:    点控制 {@link Butt2ControlView}
 * 长腿:    线控制 {@link BodyBeautyPanel#tallerControl}
 * 美腿:    线控制 {@link BodyBeautyPanel#slimLegsControl}
 * 鲤鱼肚:  点控制 {@link BodyBeautyPanel#bellyBreastControl}
 */
@SuppressLint("NonConstantResourceId")
public class BodyBeautyPanel extends DetectTipPanel {

    /**
     * Menu item the user is currently adjusting. It is null until a menu is selected, and many
     * methods return early on null. Its id decides which seek bar is shown, which control view is
     * visible, and which edit-info field a seek bar change writes to.
     */
    public MenuBean selectedMenu;
    /**
     * 使用第二个 seekbar 的菜单
     */
    public final List<Integer> straightMenuIds = Arrays.asList(
            MenuConst.MENU_LEGS_AUTO_STRAIGHT,
            MenuConst.MENU_NECK_AUTO,
            MenuConst.MENU_LEGS_MANUAL_STRAIGHT
    );

    /**
     * The two bars are never visible together: setSeekBarVisibility picks one through
     * isPrimarySeekBarActive. Both share seekBarListener, so the selected menu, not the bar,
     * decides where progress goes.
     */
    public AdjustBubbleSeekBar primarySeekBar;
    public AdjustBubbleSeekBar secondarySeekBar;
    /**
     * Horizontal list bound to menuAdapter. It shows normalMenus or proMenus depending on
     * menuType.
     */
    public SmartRecyclerView menuRecyclerView;
    public LinearLayoutManager layoutManager;
    public MenuAdapter6 menuAdapter;

    /**
     * Control views are created lazily by the create*Control methods when their manual menu is
     * chosen and added to getContainer(). removeControlViews detaches and nulls them on hide, so
     * every use of them checks for null first.
     */
    public SlimControlView slimControl;
    public BreastControlView breastControl;
    /**
     * A second BreastControlView, used for the belly manual menu. Its listener is
     * breastControlListener2, which writes positions into BellyEditInfo instead of BoobsEditInfo.
     */
    public BreastControlView bellyBreastControl;
    public TallerControlView tallerControl;
    public SlimLegsControlView slimLegsControl;
    /**
     * One view is shared by the manual lift and manual plump menus. currentManualEffect picks
     * which ButtsEditInfo entry it edits from selectedMenu.
     */
    public Butt2ControlView buttControl;

    /**
     * 1 selects normalMenus (the auto tab) and 2 selects proMenus (the manual tab).
     * refreshMenuData loads proMenus for any value other than 1. resetMenu sets 0 on hide, and
     * setMenuType lets a caller choose the tab before the next onShow.
     */
    public int menuType = 1;
    /**
     * Last selected adapter position per menuType value. onBeforeSelect writes it and
     * refreshMenuData reads it back to restore the selection, defaulting to 0. resetMenu clears it
     * on hide.
     */
    public final Map<Integer, Integer> menuPositions = new HashMap<>();

    public List<MenuBean> normalMenus;
    public List<MenuBean> proMenus;

    /**
     * Undo history for this panel only, holding deep-copied segment lists. pushCurrentStep
     * appends, onUndo and onRedo walk it while the panel is shown, and undoLastStep hands its
     * current entry to the activity and clears it.
     */
    public final StepStacker<SegmentStep<BodyAllEditInfo>> stepStacker = new StepStacker<>();
    /**
     * True when some pro effect is in use and the pro feature is not open. refreshProState sets
     * it, and isTouchBlocked returns it.
     */
    public boolean hasProEdit;

    /**
     * Segment of the selected person that contains the current time. It is the target of all seek
     * bar and control edits. Accessors such as bellyEditInfo() dereference it directly, so their
     * callers check it for null first.
     */
    public EditSegment<BodyAllEditInfo> editSegment;
    /**
     * The activity's extraIcon4. While it is selected, body boxes are drawn and every manual
     * control view is hidden by updateControlVisibility.
     */
    public ImageView toggleButton;
    public AdjustSeekBarPanelBinding panelBinding;

    public BodyBeautyPanel(VideoEditActivity activity) {
        super(activity);
    }

    @Override
    public int getStepId() {
        return FuncType.BEAUTY_BODY2;
    }

    @Override
    public int getStubId() {
        return R.id.stub_beauty_body_panel2;
    }

    /**
     * Seek callbacks are posted through ThreadUtils, so rects and control visibility are refreshed
     * in a later task. Nothing is posted while the panel is unavailable.
     */
    @Override
    public void onTimeSeek(long position) {
        if (isUnavailable()) {
            return;
        }
        ThreadUtils.post(() -> onSeekDelayed(position));
    }

    @Override
    public void onSegmentChanged(long targetUs, long currentUs, long durationUs, long startUs, long endUs, boolean backward) {
        // TapGuard.skipFrame throttles how often frame changes trigger a rect refresh.
        // onFrameChanged also resets the seek bar when no segment covers the new frame.
        if (!TapGuard.skipFrame() && !isUnavailable()) {
            ThreadUtils.post(() -> onFrameChanged(currentUs));
        }
    }

    @Override
    public void onRangeChanged(long timeUs, long durationUs, long startUs, long endUs) {
        // Same throttle as onSegmentChanged. Here only the detection boxes are refreshed, through
        // onProgressDelayed.
        if (!TapGuard.skipFrame() && !isUnavailable()) {
            ThreadUtils.post(() -> onProgressDelayed(timeUs));
        }
    }

    @Override
    public void onProgress(long timeUs, int flag) {
        // Rects are refreshed from progress callbacks only while paused. During playback the boxes
        // are not redrawn here.
        if (editHost != null && !editHost.isPlaying() && !isUnavailable()) {
            refreshDetectRects(editHost.getDecoderPositionUs());
        }
    }

    @Override
    public boolean isTouchBlocked() {
        // Touch is blocked while a pro effect is used without the pro feature, as decided by
        // refreshProState.
        return hasProEdit;
    }

    @Override
    public void onViewInflated() {
        super.onViewInflated();
        // The binding must exist before the seek bars, list and toggle are read. bindControls then
        // needs the seek bars, and initMenuRecycler needs menuRecyclerView.
        panelBinding = AdjustSeekBarPanelBinding.bind(panelView);
        primarySeekBar = panelBinding.biDirectionalSeekBar;
        secondarySeekBar = panelBinding.oneDirectionalSeekBar;
        menuRecyclerView = panelBinding.bodyList;
        toggleButton = activity.extraIcon4;

        // Menus are loaded before the recycler and listeners are set up. The adapter gets its data
        // later, in refreshMenuData during onShow.
        loadMenus();
        initMenuRecycler();
        bindControls();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The panel needs a segment for the selected person at the playhead. If none contains the
        // current position, createSegmentFromCurrent makes one up to the next segment or the end
        // of the video.
        final boolean segmentFound = selectSegmentAt(getCurrentPosition());
        if (!segmentFound) {
            createSegmentFromCurrent();
        }
        // refreshMenuData re-selects the stored or first position through callSelectPosition. This
        // can run menuListener, which sets selectedMenu and shows the matching control and seek
        // bar.
        refreshMenuData();
        bindToggleListener();
        bindRectSelectListener();
        // On the auto tab the toggle starts selected, so body boxes are drawn and the user can
        // choose a person right away.
        final boolean normalMode = menuType == 1;
        if (normalMode) {
            toggleButton.setSelected(true);
            setRectVisibility(true);
        }
        refreshProState();
        refreshDetectRects(editHost.getDecoderPositionUs());
        // While the panel is open every body filter is enabled, so adjustments preview live
        // whatever the current intensities are.
        updateProFlags(true);
        // Records the state on entry as the base undo entry. It dereferences selectedMenu, so it
        // runs after refreshMenuData has had the chance to select a menu.
        pushCurrentStep();
        setTabSelection(normalMode);
        setBodyTabVisibility(true);
        refreshMenuEditMarks();
    }

    @Override
    public void onHide() {
        // Order matters on hide. The menu state is reset first. updateControlVisibility then hides
        // the control views, because isPanelShowing is false now. After that the views are
        // detached, and updateProFlags(false) enables only the filters that some segment still
        // uses.
        super.onHide();
        resetMenu();
        refreshProState();
        setRectVisibility(false);
        secondarySeekBar.setVisibility(View.INVISIBLE);
        primarySeekBar.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        removeControlViews();
        toggleButton.setSelected(false);
        toggleButton.setVisibility(View.INVISIBLE);
        updateProFlags(false);
        setBodyTabVisibility(false);
    }

    /**
     * Each control view is removed from the container and nulled. The create*Control methods then
     * build fresh views, with fresh listeners and sizes, the next time their menu is chosen.
     */
    public final void removeControlViews() {
        if (slimControl != null) {
            getContainer().removeView(this.slimControl);
            this.slimControl = null;
        }
        if (breastControl != null) {
            getContainer().removeView(this.breastControl);
            this.breastControl = null;
        }
        if (bellyBreastControl != null) {
            getContainer().removeView(this.bellyBreastControl);
            this.bellyBreastControl = null;
        }
        if (tallerControl != null) {
            getContainer().removeView(this.tallerControl);
            this.tallerControl = null;
        }
        if (slimLegsControl != null) {
            getContainer().removeView(this.slimLegsControl);
            this.slimLegsControl = null;
        }
        if (buttControl != null) {
            getContainer().removeView(this.buttControl);
            this.buttControl = null;
        }
    }

    /**
     * Reconciles the pool with a step snapshot. An id found in both is updated in place. An id
     * only in the step is inserted as a copy. An id only in the pool is removed. For example, pool
     * {1,2} and step {2,3} updates 2, inserts 3 and removes 1. A null step or null segment list
     * removes every body segment.
     */
    public final void setStep(SegmentStep<BodyAllEditInfo> segmentStep) {
        // The step's person is applied first. insertSegmentCopy then compares each segment's
        // targetIndex with the switched person to decide whether its progress-bar range is
        // visible.
        applyStepPerson(segmentStep);
        // 更新人体的数据
        final List<Integer> oldIdList = SegmentPool.getInstance().findBodyAllSegmentsId();
        if (segmentStep != null && segmentStep.segments != null) {
            for (EditSegment<BodyAllEditInfo> newSegment : segmentStep.segments) {
                boolean segmentFound = false;
                for (int idx : oldIdList) {
                    if (newSegment.id == idx) {
                        updateSegment(newSegment);
                        segmentFound = true;
                        break;
                    }
                }
                if (!segmentFound) {
                    insertSegmentCopy(newSegment);
                }
            }
            for (int segmentId : oldIdList) {
                if (!segmentStep.isExistId(segmentId)) {
                    removeSegment(segmentId);
                }
            }
        } else {
            for (int id : oldIdList) {
                removeSegment(id);
            }
        }

        // Filter flags are recomputed for the new pool contents: all filters on while the panel
        // shows, per-effect flags otherwise.
        updateProFlags(isPanelShowing());
        hideEditPanel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onUndo(EditStep step, EditStep prevStep) {
        // Outside the panel the undo comes from the activity's global history. It is applied only
        // when the undone step is a body step and the step before it is a body step or null. A
        // null prevStep reaches setStep as null and removes every body segment.
        if (!isPanelShowing()) {
            final boolean isBodyStep = step != null && step.editType == FuncType.BEAUTY_BODY2;
            final boolean prevIsBodyStep = prevStep == null || prevStep.editType == FuncType.BEAUTY_BODY2;
            // Both operands are already plain booleans, so the non-short-circuit & gives the same
            // result as &&.
            if (isBodyStep & prevIsBodyStep) {
                setStep((SegmentStep<BodyAllEditInfo>) prevStep);
                refreshProState();
            }
            return;
        }
        // Inside the panel the local stacker is used instead. The previous snapshot is applied,
        // the segment at the playhead re-selected, and the menu stored in that snapshot
        // re-selected through refreshAllControls.
        SegmentStep<BodyAllEditInfo> current = stepStacker.prev();
        setStep(current);
        selectSegmentAndRefresh(getCurrentPosition());
        refreshProState();
        updateUndoRedoButtons();
        refreshAllControls(current.currentStepMenuId);
        refreshMenuEditMarks();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRedo(EditStep step) {
        // Steps from other editing functions are ignored. A null step falls through, and
        // setStep(null) then removes all body segments when the panel is hidden.
        if (step != null && step.editType != FuncType.BEAUTY_BODY2) {
            return;
        }
        if (!isPanelShowing()) {
            setStep((SegmentStep<BodyAllEditInfo>) step);
            refreshProState();
            return;
        }
        // The mirror of onUndo: the next local snapshot is applied and controls and marks follow
        // it.
        SegmentStep<BodyAllEditInfo> current = stepStacker.next();
        setStep(current);
        selectSegmentAndRefresh(getCurrentPosition());
        refreshProState();
        updateUndoRedoButtons();
        refreshAllControls(current.currentStepMenuId);
        refreshMenuEditMarks();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onStepApplied(EditStep step) {
        // An activity-applied step replaces the pool contents through the same reconciliation as
        // undo.
        setStep((SegmentStep<BodyAllEditInfo>) step);
        refreshProState();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReset() {
        // Restores the pool to the activity's latest body step and drops the panel-local history.
        // This discards edits made since the panel opened.
        super.onReset();
        setStep((SegmentStep<BodyAllEditInfo>) activity.peekStep(FuncType.BEAUTY_BODY2));
        stepStacker.clear();
    }

    @Override
    public void onExit() {
        // On exit the local history's current snapshot is committed to the activity. See
        // undoLastStep.
        super.onExit();
        undoLastStep();
    }

    @Override
    public void onProStateChanged() {
        super.onProStateChanged();
        refreshProState();
    }

    // 保存当前步骤
    public final void pushCurrentStep() {
        // Each segment is deep-copied (instanceCopy(true)). Later edits to the pool therefore
        // cannot change a snapshot already in the stacker.
        final List<EditSegment<BodyAllEditInfo>> bodyAllSegments = SegmentPool.getInstance().getBodyAllSegmentList();
        final List<EditSegment<BodyAllEditInfo>> dstSegments = new ArrayList<>(bodyAllSegments.size());
        for (EditSegment<BodyAllEditInfo> srcSegment : bodyAllSegments) {
            EditSegment<BodyAllEditInfo> dstSegment = srcSegment.instanceCopy(true);
            dstSegments.add(dstSegment);
        }
        // The snapshot also stores the selected person and menu id. applyStepPerson and
        // refreshAllControls use them to restore both on undo and redo.
        SegmentStep<BodyAllEditInfo> segmentStep = new SegmentStep<>(this.getStepId(), dstSegments, EditStatus.selectedBody, selectedMenu.id);
        stepStacker.push(segmentStep);
        updateUndoRedoButtons();
    }

    // 把当前步骤提交给 activity
    public final void undoLastStep() {
        // Takes the stacker's current snapshot and empties the local history. The snapshot is
        // pushed to the activity only if it is not the same object as the activity's latest body
        // step, so reopening and closing without edits adds nothing.
        final EditStep currentStepEntity = stepStacker.peekCurrent();
        stepStacker.clear();
        if (currentStepEntity != null && currentStepEntity != activity.peekStep(this.getStepId())) {
            activity.pushStep(currentStepEntity);
        }
    }

    public final void updateUndoRedoButtons() {
        // The activity's undo and redo buttons mirror the local stacker while the panel is shown.
        activity.updateUndoRedoButtons(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Showing puts the auto and manual tab buttons in the header in place of durationText. Hiding
     * hides the header and tab buttons but leaves durationText as it was.
     */
    public final void setBodyTabVisibility(boolean visible) {
        if (visible) {
            activity.headerLayout.setVisibility(View.VISIBLE);
            activity.durationText.setVisibility(View.GONE);
            activity.autoTabButton.setVisibility(View.VISIBLE);
            activity.manualTabButton.setVisibility(View.VISIBLE);
        } else {
            activity.headerLayout.setVisibility(View.GONE);
            activity.autoTabButton.setVisibility(View.GONE);
            activity.manualTabButton.setVisibility(View.GONE);
        }
    }

    public final void setRectVisibility(boolean visible) {
        // setFace(false) makes the shared mark view draw body boxes. Hiding also clears its rects,
        // so stale boxes are not drawn when it is shown again.
        activity.getPersonMarkView().setVisibility(visible ? View.VISIBLE : View.GONE);
        activity.getPersonMarkView().setFace(false);
        if (!visible) {
            activity.getPersonMarkView().setRects(null);
        }
    }

    /**
     * Playback is paused only when a different segment became selected, so edits land on a stable
     * frame.
     */
    public final boolean selectSegmentAndRefresh(long position) {
        boolean segmentChanged = selectSegmentAt(position);
        if (segmentChanged) {
            activity.pausePlayback();
        }
        return segmentChanged;
    }

    // 根据时间戳选中segment
    public final boolean selectSegmentAt(long time) {
        // Looks up the selected person's segment at the time. It returns true only when one exists
        // and differs from editSegment. With no match, editSegment keeps its old value and false
        // is returned.
        final EditSegment<BodyAllEditInfo> currentSegment = SegmentPool.getInstance().findContainTimeBodyAllSegment(time, EditStatus.selectedBody);
        if (currentSegment != null && currentSegment != this.editSegment) {
            // 需要选中新的片段
            if (editSegment != null) {
                // 取消选中上一个片段
                activity.getProgressBar().setSegmentSelected(editSegment.id, false);
            }
            this.editSegment = currentSegment;
            // 设置选中当前片段
            activity.getProgressBar().setSegmentSelected(editSegment.id, true);
            return true;
        }
        return false;
    }

    @Override
    public void onEditEnd() {
        if (this.isUnavailable()) {
            return;
        }
        ThreadUtils.post(this::onDelayedRefresh);
    }

    public final boolean createSegmentFromCurrent() {
        // The new range starts at 0 when isValidSelection accepts the selected person's existing
        // segment ids, and at the progress bar's current time otherwise.
        long start = isValidSelection(SegmentPool.getInstance().findBodyAllSegmentsId(EditStatus.selectedBody)) ? 0 : activity.getProgressBar().getCurrentTime();
        long duration = editHost.getDurationUs();

        EditSegment<BodyAllEditInfo> nextSegment = SegmentPool.getInstance().findNextBodyAllSegment(start, EditStatus.selectedBody);
        // It ends at the next segment's start or at the video duration. For example, duration 10
        // s, playhead 3 s and a next segment at 7 s give the range 3 s to 7 s.
        long end = nextSegment != null ? nextSegment.startTime : duration;

        // A range rejected by checkSegmentLength creates nothing. The method then returns false
        // and editSegment is unchanged.
        if (!checkSegmentLength(start, end)) {
            return false;
        }

        EditSegment<BodyAllEditInfo> sourceSegment = SegmentPool.getInstance().findContainTimeBodyAllSegment(start, EditStatus.selectedBody);
        EditSegment<BodyAllEditInfo> segment;
        // If the start time falls inside an existing segment, the new one begins as
        // instanceCopy(false) of it with the new bounds, so the current look continues across the
        // split. Otherwise it gets an empty BodyAllEditInfo tagged with the selected person.
        if (sourceSegment != null) {
            segment = sourceSegment.instanceCopy(false);
            segment.startTime = start;
            segment.endTime = end;
        } else {
            segment = new EditSegment<>();
            segment.startTime = start;
            segment.endTime = end;
            BodyAllEditInfo editInfo = new BodyAllEditInfo();
            editInfo.targetIndex = EditStatus.selectedBody;
            segment.editInfo = editInfo;
        }
        addSegmentToPool(segment);
        // The new range is drawn and selected on the progress bar and becomes the edit target.
        activity.getProgressBar().addAndSelectSegment(segment.id, segment.startTime, segment.endTime, duration, true);
        editSegment = segment;
        return true;
    }

    // 同时登记整体片段和各效果的子片段
    public final void addSegmentToPool(EditSegment<BodyAllEditInfo> segment) {
        // The whole-body segment and one sub-segment per effect are registered under the same id
        // and time range. deleteSegmentsById relies on this shared id to remove all of them.
        SegmentPool.getInstance().addBodyAllSegment(segment);
        long startTime = segment.startTime;
        long endTime = segment.endTime;
        // Each sub-segment is given the very info object held by the parent's BodyAllEditInfo, not
        // a copy. A value written through editSegment.editInfo is therefore seen by the effect's
        // sub-segment as well.
        SegmentPool.getInstance().addSlimSegment(createSubSegment(segment.editInfo.slimEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance().addBoobSegment(createSubSegment(segment.editInfo.boobsEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance().addBellySegment(createSubSegment(segment.editInfo.bellyEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance()
                .addStretchSegment(createSubSegment(segment.editInfo.stretchEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance()
                .addLegsSlimSegment(createSubSegment(segment.editInfo.legsSlimEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance().addButtSegment(createSubSegment(segment.editInfo.buttsEditInfo, segment.id, startTime, endTime));
        SegmentPool.getInstance().addNeckSegment(createSubSegment(segment.editInfo.necksEditInfo, segment.id, startTime, endTime));
    }

    /**
     * Wraps one effect's info in a segment carrying the parent's id and times.
     */
    public final <T extends BaseEditInfo> EditSegment<T> createSubSegment(T editInfo, int id, long startTime, long endTime) {
        EditSegment<T> segment = new EditSegment<>(id);
        segment.startTime = startTime;
        segment.endTime = endTime;
        // targetIndex is set from the current EditStatus.selectedBody, not read from the parent
        // segment.
        editInfo.targetIndex = EditStatus.selectedBody;
        segment.editInfo = editInfo;
        return segment;
    }

    public final void insertSegmentCopy(EditSegment<BodyAllEditInfo> src) {
        // A deep copy keeps the pool independent of the step snapshot it came from. Later edits
        // must not alter undo history.
        final EditSegment<BodyAllEditInfo> segment = src.instanceCopy(true);
        addSegmentToPool(segment);
        // The restored range is shown on the progress bar only when it belongs to the selected
        // person and the panel is open.
        boolean segmentVisible = segment.editInfo.targetIndex == EditStatus.selectedBody && isPanelShowing();
        activity.getProgressBar().restoreSegment(segment.id, segment.startTime, segment.endTime, editHost.getDurationUs(), segmentVisible, false);
    }

    public final void removeSegment(int id) {
        // The id is removed from the whole-body list and all seven effect lists. If it was the
        // edit target, the target is cleared before the progress bar range is deleted.
        deleteSegmentsById(id);
        if (this.editSegment != null && this.editSegment.id == id) {
            this.editSegment = null;
        }
        activity.getProgressBar().deleteSegment(id);
    }

    public final void deleteSegmentsById(int id) {
        SegmentPool.getInstance().deleteBodyAllSegment(id);
        SegmentPool.getInstance().deleteSlimSegment(id);
        SegmentPool.getInstance().deleteBoobSegment(id);
        SegmentPool.getInstance().deleteBellySegment(id);
        SegmentPool.getInstance().deleteStretchSegment(id);
        SegmentPool.getInstance().deleteLegsSlimSegment(id);
        SegmentPool.getInstance().deleteButtSegment(id);
        SegmentPool.getInstance().deleteNeckSegment(id);
    }

    public final void updateSegment(EditSegment<BodyAllEditInfo> segment) {
        // Values are copied into the existing pool objects instead of replacing them, because the
        // effect sub-segments share those objects. The id is expected to exist, since
        // originSegment is dereferenced without a check.
        EditSegment<BodyAllEditInfo> originSegment = SegmentPool.getInstance().findBodyAllSegment(segment.id);

        originSegment.editInfo.slimEditInfo.changeIntensity(segment.editInfo.slimEditInfo);
        originSegment.editInfo.boobsEditInfo.changeIntensity(segment.editInfo.boobsEditInfo);
        originSegment.editInfo.bellyEditInfo.changeIntensity(segment.editInfo.bellyEditInfo);
        originSegment.editInfo.buttsEditInfo.copyFrom(segment.editInfo.buttsEditInfo);
        originSegment.editInfo.stretchEditInfo.changeIntensity(segment.editInfo.stretchEditInfo);
        originSegment.editInfo.legsSlimEditInfo.changeIntensity(segment.editInfo.legsSlimEditInfo);
        // Neck intensities are copied element by element. The destination array's length sets how
        // many are copied.
        System.arraycopy(segment.editInfo.necksEditInfo.intensity, 0, originSegment.editInfo.necksEditInfo.intensity, 0,
                originSegment.editInfo.necksEditInfo.intensity.length);

        originSegment.startTime = segment.startTime;
        originSegment.endTime = segment.endTime;
        // The range boundaries and the progress bar are updated to the snapshot's times.
        activity.getProgressBar().updateSegmentTime(segment.id, segment.startTime, segment.endTime);
    }

    public final void loadMenus() {
        // Auto items come from the reshape list and manual items from the manual list. Both lists
        // are kept for the panel's lifetime, and their hasEdit and usedPro flags are rewritten in
        // place.
        normalMenus = MenuConfigs.getBodyReshapeMenus();
        proMenus = MenuConfigs.getBodyManualMenus();
    }

    public final void bindControls() {

        // One listener serves both bars; applyIntensityToSelected routes by selectedMenu.
        primarySeekBar.setSeekBarListener(seekBarListener);
        secondarySeekBar.setSeekBarListener(seekBarListener);

        // The auto tab button leads to showBreastTab, which shows normalMenus. The manual tab
        // button leads to showBellyTab, which shows proMenus.
        activity.autoTabButton.setOnClickListener(this::onBreastTabClick);
        activity.manualTabButton.setOnClickListener(this::onBellyTabClick);
    }

    private void onBreastTabClick(@SuppressWarnings("unused") View v) {
        // Clicks within 300 ms of the previous throttled click are dropped.
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }
        showBreastTab();
    }

    /**
     * Switches to the manual list. A selected toggle is clicked first, so its onToggleClick clears
     * the boxes. The toggle is then hidden, since boxes are not used on the manual tab. Calling it
     * while already on menuType 2 does nothing.
     */
    public void showProMenus() {
        if (menuType == 2) {
            return;
        }
        if (toggleButton.isSelected()) {
            toggleButton.callOnClick();
        }
        toggleButton.setVisibility(View.INVISIBLE);
        menuType = 2;
        setRectVisibility(false);
        refreshMenuData();
    }

    private void onBellyTabClick(@SuppressWarnings("unused") View v) {
        if (ClickThrottle.isWithinInterval(300L)) {
            return;
        }
        showBellyTab();
    }

    /**
     * Switches back to the auto list, shows the toggle and the body boxes, and reloads the
     * adapter. Calling it while already on menuType 1 does nothing.
     */
    public void showNormalMenus() {
        if (menuType == 1) {
            return;
        }
        toggleButton.setVisibility(View.VISIBLE);
        menuType = 1;
        setRectVisibility(true);
        refreshMenuData();
    }

    /**
     * These accessors dereference editSegment directly, so they need a selected segment.
     */
    public final BellyEditInfo bellyEditInfo() {
        return editSegment.editInfo.bellyEditInfo;
    }

    public final BoobsEditInfo boobsEditInfo() {
        return editSegment.editInfo.boobsEditInfo;
    }

    public final StretchEditInfo stretchEditInfo() {
        return editSegment.editInfo.stretchEditInfo;
    }

    public final LegsSlimEditInfo legsSlimEditInfo() {
        return editSegment.editInfo.legsSlimEditInfo;
    }

    public final SlimEditInfo slimEditInfo() {
        return editSegment.editInfo.slimEditInfo;
    }

    public final NecksEditInfo necksEditInfo() {
        return editSegment.editInfo.necksEditInfo;
    }

    /**
     * Each lastManual accessor returns the newest manual entry of its effect. Seek bar and control
     * changes edit that entry; earlier entries stay as they are.
     */
    public final SlimEditInfo.ManualSlimInfo lastManualSlimInfo() {
        return slimEditInfo().getLastManualSlimInfo();
    }

    public final LegsSlimEditInfo.ManualSlimInfo lastManualLegsInfo() {
        return legsSlimEditInfo().getLastManualSlimInfo();
    }

    public final BellyEditInfo.ManualBellyInfo lastManualBellyInfo() {
        return bellyEditInfo().getLastManualBellyInfo();
    }

    public final BoobsEditInfo.ManualBreastInfo lastManualBoobsInfo() {
        return boobsEditInfo().getLastManualBoobsInfo();
    }

    public final StretchEditInfo.ManualStretchInfo lastManualStretchInfo() {
        return stretchEditInfo().getLastManualStretchInfo();
    }

    public final ButtsEditInfo.AutoEffect autoLiftEffect() {
        return editSegment.editInfo.buttsEditInfo.getAutoLiftEffect();
    }

    public final ButtsEditInfo.AutoEffect autoPlumpEffect() {
        return editSegment.editInfo.buttsEditInfo.getAutoPlumpEffect();
    }

    /**
     * If the segment has no manual lift entry yet, the butt control is reset to its default pose,
     * and a default lift effect taking that pose is added and returned. buttControl must exist at
     * this point.
     */
    public final ButtsEditInfo.ManualEffect liftManualEffect() {
        ButtsEditInfo.ManualEffect manualLiftEffect = editSegment.editInfo.buttsEditInfo.getLastManualLiftEffect();
        if (manualLiftEffect == null) {
            buttControl.resetButt();
            manualLiftEffect = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
            copyButtPos(manualLiftEffect);
            editSegment.editInfo.buttsEditInfo.addManualEffect(manualLiftEffect);
        }
        return manualLiftEffect;
    }

    /**
     * Same lazy creation as liftManualEffect, for the manual plump entry.
     */
    public final ButtsEditInfo.ManualEffect plumpManualEffect() {
        ButtsEditInfo.ManualEffect manualPlumpEffect = editSegment.editInfo.buttsEditInfo.getLastManualPlumpEffect();
        if (manualPlumpEffect == null) {
            buttControl.resetButt();
            manualPlumpEffect = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
            copyButtPos(manualPlumpEffect);
            editSegment.editInfo.buttsEditInfo.addManualEffect(manualPlumpEffect);
        }
        return manualPlumpEffect;
    }

    private void onRectSelected(int index) {
        // Every box tap schedules a delayed toggle click, so the boxes are hidden 500 ms after the
        // last tap.
        nextClickToken();
        updateControlVisibility();
        // A negative index or the already-selected person changes nothing further. Otherwise the
        // person is switched, and the segment at the playhead is found or created for that person.
        if (index >= 0 && EditStatus.selectedBody != index) {
            activity.pausePlayback();
            EditStatus.selectedBody = index;
            activity.getPersonMarkView().setSelectRect(index);

            if (!selectSegmentAt(getCurrentPosition())) {
                createSegmentFromCurrent();
            }
            // -1 keeps the current menu. Seek bar and control views are reloaded from the new
            // person's segment, and the switch is recorded as an undo step.
            refreshAllControls(-1);
            refreshMenuEditMarks();
            pushCurrentStep();
        }
    }

    /**
     * Re-selects the given menu unless it is negative, then reloads the seek bar and every
     * existing control view from editSegment.
     */
    public final void refreshAllControls(int currentStepMenu) {
        selectMenuById(currentStepMenu);
        refreshSeekBarValue();
        refreshSlimControl();
        refreshBoobControl();
        refreshBellyControl();
        refreshButtControl();
        refreshTallerControl();
        refreshSlimLegsControl();
    }

    // 选中指定 id 的菜单, 必要时切换自动/手动菜单
    public final void selectMenuById(int menuId) {
        // Negative ids, used by onRectSelected, leave the menu selection untouched.
        if (menuId < 0) {
            return;
        }
        BodyAllEditInfo editInfo = editSegment != null ? editSegment.editInfo : null;
        // Without a segment the adapter selection and selectedMenu are cleared, so nothing is
        // edited.
        if (editInfo == null) {
            menuAdapter.changeSelectPosition(-1);
            selectedMenu = null;
            return;
        }
        // Whether the id belongs to proMenus decides the tab. The panel switches tabs and tab
        // highlight when the id is on the other list.
        boolean isProMenu = false;
        for (MenuBean menuItem : proMenus) {
            if (menuItem.id == menuId) {
                isProMenu = true;
                break;
            }
        }
        if (isProMenu && menuType == 1) {
            showProMenus();
            setTabSelection(false);
        } else if (!isProMenu && menuType == 2) {
            showNormalMenus();
            setTabSelection(true);
        }
        List<MenuBean> menus = isProMenu ? proMenus : normalMenus;
        // If the id is in neither list, position stays -1. The adapter then shows no selection,
        // but selectedMenu keeps its previous value.
        int position = -1;
        for (int i = 0; i < menus.size(); i++) {
            MenuBean menuItem = menus.get(i);
            if (menuItem.id == menuId) {
                selectedMenu = menuItem;
                position = i;
                break;
            }
        }
        menuAdapter.changeSelectPosition(position);
        RecyclerScrollUtils.scrollToPositionSimple(menuRecyclerView, position, true);
        updateControlVisibility();
    }

    public final void bindToggleListener() {
        toggleButton.setOnClickListener(this::onToggleClick);
    }

    /**
     * Counter for delayed toggle clicks. Each nextClickToken call increments it and posts a check
     * for its own value. For example, tokens 1 and 2 posted within 500 ms: the callback for 1 sees
     * pending 2 and does nothing, and only the callback for 2 clicks.
     */
    public int pendingClickToken;

    public final void nextClickToken() {
        pendingClickToken++;
        final int token = pendingClickToken;
        ThreadUtils.postDelayed(() -> clickToggleIfCurrent(token), 500L);
    }

    private void clickToggleIfCurrent(int token) {
        // The delayed click also needs the panel still shown and the activity alive.
        if (isPanelShowing() && !isActivityGone() && token == pendingClickToken) {
            toggleButton.callOnClick();
        }
    }

    private void onToggleClick(@SuppressWarnings("unused") View v) {
        // Selecting pauses playback, redraws the editor frame and draws the boxes for the current
        // decoder position. Deselecting only clears the boxes.
        if (!toggleButton.isSelected()) {
            toggleButton.setSelected(true);
            activity.pausePlayback();
            activity.refreshEditorView();
            refreshDetectRects(editHost.getDecoderPositionUs());
            return;
        }
        toggleButton.setSelected(false);
        activity.getPersonMarkView().setRects(null);
    }

    public final void bindRectSelectListener() {
        activity.getPersonMarkView().setRectSelectListener(this::onRectSelected);
    }

    public final void updateControlVisibility() {
        // Control views are editable only while the panel shows, the boxes are off, and the video
        // is neither playing nor in compare mode. Each view is then visible only for its own
        // manual menu.
        final boolean toEdit = isPanelShowing()
                && !toggleButton.isSelected()
                && !activity.isPlaying()
                && !activity.isComparing();
        if (slimControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && (selectedMenu.id == MenuConst.MENU_MANUAL_SLIM));
            slimControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (breastControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && selectedMenu.id == MenuConst.MENU_CHEST_MANUAL);
            // The breast control becomes INVISIBLE instead of GONE while the panel shows. Every
            // other control becomes GONE.
            breastControl.setVisibility(visible ? View.VISIBLE : (this.isPanelShowing() ? View.INVISIBLE : View.GONE));
        }
        if (bellyBreastControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && selectedMenu.id == MenuConst.MENU_BELLY_MANUAL);
            bellyBreastControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (buttControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && (selectedMenu.id == MenuConst.MENU_BUTT_LIFT_MANUAL || selectedMenu.id == MenuConst.MENU_BUTT_PLUMP_MANUAL));
            buttControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (tallerControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && selectedMenu.id == MenuConst.MENU_LEGS_MANUAL_STRETCH);
            tallerControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (slimLegsControl != null) {
            boolean visible = toEdit
                    && (selectedMenu != null && selectedMenu.id == MenuConst.MENU_LEGS_MANUAL_SLIM);
            slimLegsControl.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (editHost == null) {
            return;
        }
        // While a finger is down, the slim, stretch, leg and neck paths are suppressed or skipped,
        // the manual belly path is enabled and the butt filter is disabled. ACTION_UP restores
        // these values. Other actions such as MOVE leave the flags as set.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            editHost.getBodyFilter().setSlimSuppressed(true);
            editHost.getBodyFilter().setStretchSuppressed(true);
            editHost.getBodyFilter().setLegsSlimSuppressed(true);
            editHost.getUpperBodyFilter().setBoobSkipAsync(true);
            editHost.getBellyFilter().setManualEnabled(true);
            editHost.getButtFilter().setButtEnabled(false);
            editHost.getUpperBodyFilter().setNeckSkipAsync(true);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            editHost.getBodyFilter().setSlimSuppressed(false);
            editHost.getBodyFilter().setStretchSuppressed(false);
            editHost.getBodyFilter().setLegsSlimSuppressed(false);
            editHost.getUpperBodyFilter().setBoobSkipAsync(false);
            editHost.getBellyFilter().setManualEnabled(false);
            editHost.getButtFilter().setButtEnabled(true);
            editHost.getUpperBodyFilter().setNeckSkipAsync(false);
        }
        // Every touch event hides the edit panel and re-evaluates which control view may show.
        hideEditPanel();
        updateControlVisibility();
    }

    public final void initMenuRecycler() {
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecyclerView.setLayoutManager(layoutManager);
        // Change animations are turned off, so notifyItemChanged from refreshMenuEditMarks redraws
        // a row without the default change cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // The adapter is set to check pro items and show edit marks, with 5 items visible at a
        // time.
        menuAdapter = new MenuAdapter6();
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setEditModeEnabled(true);
        menuAdapter.setVisibleCount(5);
        menuRecyclerView.setAdapter(menuAdapter);
        menuAdapter.setListener(menuListener);
    }

    public void setTabSelection(boolean normal) {
        // Shows one tab indicator and selects the matching tab button: normal true means auto.
        if (this.isUnavailable()) {
            return;
        }

        activity.autoTabIndicator.setVisibility(normal ? View.VISIBLE : View.INVISIBLE);
        activity.manualTabIndicator.setVisibility(normal ? View.INVISIBLE : View.VISIBLE);

        activity.autoTabButton.setSelected(normal);
        activity.manualTabButton.setSelected(!normal);
    }

    /**
     * Sets the tab without reloading the adapter. A later onShow or refreshMenuData applies it.
     */
    public void setMenuType(int toggleState) {
        this.menuType = toggleState;
    }

    public final void refreshMenuData() {
        // The adapter exists only after onViewInflated, so earlier calls do nothing.
        if (menuAdapter == null) {
            return;
        }

        if (menuType == 1) {
            menuAdapter.setData(normalMenus);
        } else {
            menuAdapter.setData(proMenus);
        }
        // The position saved for this tab is restored, or 0 when none was saved, and
        // callSelectPosition runs the selection callback for it.
        Integer position = menuPositions.get(menuType);
        menuAdapter.changeSelectPosition(position != null ? position : 0);
        menuAdapter.callSelectPosition(position != null ? position : 0);
    }

    public final void resetMenu() {
        // 0 matches neither tab. The next showNormalMenus or showProMenus call is therefore not
        // skipped by its own early return.
        menuType = 0;
        menuPositions.clear();
        menuRecyclerView.smartShowQuickly(0);
    }

    /**
     * Adapter callback run before a menu item becomes selected. Returning true lets the selection
     * proceed.
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        @Override
        public boolean onBeforeSelect(int pos, MenuBean item, boolean fromClick) {
            // The position is recorded under the current tab before anything else. refreshMenuData
            // can then restore it.
            menuPositions.put(menuType, pos);
            // A user click scrolls the item into view and may show the one-time tip. A
            // programmatic selection jumps straight to the item, unless a smooth scroll is already
            // running.
            if (fromClick) {
                menuRecyclerView.smartShow(pos);
                showProHint(item);
            } else {
                if (!menuRecyclerView.isSmoothScrolling()) {
                    menuRecyclerView.smartShowQuickly(pos);
                }
            }
            if (activity.isPlaying()) {
                activity.pausePlayback();
            }
            // selectedMenu is set before showControlForMenu and refreshSeekBarValue, because both
            // read it.
            selectedMenu = item;
            showControlForMenu();
            refreshSeekBarValue();

            // For the literal ids 1200 to 1203, the slim mode is set to the slimIndexOf value of
            // the chosen id, as applyAutoIntensity also does.
            switch (item.id) {
                case 1200:
                case 1201:
                case 1202:
                case 1203: {
                    SlimEditInfo editInfo = slimEditInfo();
                    if (editInfo != null) {
                        editInfo.autoMode = slimIndexOf(selectedMenu.id);
                    }
                    hideEditPanel();
                    break;
                }
            }
            return true;
        }

        @Override
        public void onDisabledClick() {
            // Clicks on disabled items are handed to ListenerHelper.ignoreListener.
            ListenerHelper.ignoreListener(this);
        }
    };

    /**
     * Maps a slim menu id to its slot in SlimEditInfo.autoIntensity. Ids not listed, including
     * MENU_AUTO_SLIM2, give 0, so MENU_AUTO_SLIM2 edits slot 0.
     */
    public final int slimIndexOf(int menuId) {
        switch (menuId) {
            case MenuConst.MENU_AUTO_SLIM1:
                return 2;
            case MenuConst.MENU_AUTO_SLIM3:
                return 3;
            case MenuConst.MENU_AUTO_SLIM:
                return 1;
        }
        return 0;
    }

    /**
     * Maps a neck-area menu id to its slot in NecksEditInfo.intensity. MENU_NECK_AUTO and any
     * other id give 0.
     */
    public final int neckIndexOf(int menuId) {
        switch (menuId) {
            case MenuConst.MENU_SHOULDER_AUTO:
                return 1;
            case MenuConst.MENU_BROAD_AUTO:
                return 2;
        }
        return 0;
    }

    public final void showProHint(MenuBean item) {
        // For the literal ids 1200 to 1203, a tip is shown once, 30 dp above its default place for
        // 2 s. The flag under key "EDIT.Beauty_Body2" in PrettyUpStore keeps it from showing
        // again.
        switch (item.id) {
            case 1200:
            case 1201:
            case 1202:
            case 1203: {
                boolean shown = PrettyUpStore.readBoolean("EDIT.Beauty_Body2", false);
                if (!shown) {
                    activity.showPanelTipAt(true, getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30.0F), 2000L);
                    PrettyUpStore.writeBoolean("EDIT.Beauty_Body2", true);
                }
                break;
            }
        }
    }

    /**
     * Creates the control view the selected manual menu needs. The breast and slim controls are
     * loaded from the segment right away; the others are loaded later by refreshAllControls. A
     * null selection does nothing.
     */
    public final void showControlForMenu() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_CHEST_MANUAL:
                createBreastControl();
                refreshBoobControl();
                break;
            case MenuConst.MENU_BELLY_MANUAL:
                createBellyControl();
                break;
            case MenuConst.MENU_BUTT_PLUMP_MANUAL:
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
                createButtControl();
                break;
            case MenuConst.MENU_LEGS_MANUAL_STRETCH:
                createTallerControl();
                break;
            case MenuConst.MENU_LEGS_MANUAL_SLIM:
                createLegsControl();
                break;
            case MenuConst.MENU_MANUAL_SLIM:
                createSlimControl();
                refreshSlimControl();
                break;
        }
        updateControlVisibility();
    }

    public final boolean isPrimarySeekBarActive() {
        // A null selection uses the primary bar. Menus listed in straightMenuIds use the secondary
        // bar.
        return selectedMenu == null || !straightMenuIds.contains(selectedMenu.id);
    }

    /**
     * Recomputes the edit mark of every menu item from editSegment and notifies only rows whose
     * mark changed. It does nothing while the panel is hidden or before the menus are loaded.
     */
    public final void refreshMenuEditMarks() {
        if (!this.isPanelShowing()) {
            return;
        }
        if (normalMenus == null || proMenus == null) {
            return;
        }
        for (MenuBean menuItem : normalMenus) {
            boolean hadEdit = menuItem.hasEdit;
            // A mark is cleared first and set again only if the current segment still has that
            // edit. With no segment, every mark is cleared.
            menuItem.hasEdit = false;
            if (editSegment != null) {
                switch (menuItem.id) {
                    case MenuConst.MENU_AUTO_SLIM1:
                    case MenuConst.MENU_AUTO_SLIM2:
                    case MenuConst.MENU_AUTO_SLIM3:
                    case MenuConst.MENU_AUTO_SLIM: {
                        SlimEditInfo info = editSegment.editInfo.slimEditInfo;
                        // Each auto slim item checks its own autoIntensity slot, using the same
                        // mapping as slimIndexOf.
                        if (GeometryUtil.isNotEqual(info.autoIntensity[slimIndexOf(menuItem.id)], 0)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    }
                    case MenuConst.MENU_CHEST_AUTO:
                        BoobsEditInfo boobsEditInfo = editSegment.editInfo.boobsEditInfo;
                        if (GeometryUtil.isNotEqual(boobsEditInfo.autoBoobIntensity, 0f)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    case MenuConst.MENU_BUTT_LIFT:
                        ButtsEditInfo buttsEditInfo = editSegment.editInfo.buttsEditInfo;
                        if (buttsEditInfo.hasLiftEffect()) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    case MenuConst.MENU_BUTT_PLUMP:
                        ButtsEditInfo buttsEditInfo2 = editSegment.editInfo.buttsEditInfo;
                        if (buttsEditInfo2.hasPlumpEffect()) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    case MenuConst.MENU_BELLY_AUTO: {
                        BellyEditInfo bellyInfo = editSegment.editInfo.bellyEditInfo;
                        if (GeometryUtil.isNotEqual(bellyInfo.intensity, 0)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    }
                    case MenuConst.MENU_LEGS_AUTO_STRETCH: {
                        StretchEditInfo stretchEditInfo = editSegment.editInfo.stretchEditInfo;
                        if (GeometryUtil.isNotEqual(stretchEditInfo.autoStretchIntensity, 0)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    }
                    case MenuConst.MENU_LEGS_AUTO_SLIM: {
                        LegsSlimEditInfo legsSlimEditInfo = editSegment.editInfo.legsSlimEditInfo;
                        if (GeometryUtil.isNotEqual(legsSlimEditInfo.autoSlimIntensity, 0)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    }
                    case MenuConst.MENU_NECK_AUTO:
                    case MenuConst.MENU_SHOULDER_AUTO:
                    case MenuConst.MENU_BROAD_AUTO: {
                        NecksEditInfo info = editSegment.editInfo.necksEditInfo;
                        int idx = neckIndexOf(menuItem.id);
                        // Shoulder-area items each check one neck intensity slot, as chosen by
                        // neckIndexOf.
                        if (!GeometryUtil.isEqual(info.intensity[idx], 0)) {
                            menuItem.hasEdit = true;
                        }
                        break;
                    }
                }
            }
            if (hadEdit != menuItem.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuItem));
            }
        }
        // Manual items are marked from the manual-use checks of each effect's info, each
        // null-guarded.
        for (MenuBean menuItem : proMenus) {
            boolean hadEdit = menuItem.hasEdit;
            menuItem.hasEdit = false;
            if (editSegment != null) {
                BodyAllEditInfo editInfo = editSegment.editInfo;
                if (menuItem.id == MenuConst.MENU_MANUAL_SLIM) {
                    if (editInfo.slimEditInfo != null && editInfo.slimEditInfo.usedManualSlim()) {
                        menuItem.hasEdit = true;
                    }
                }
                if (menuItem.id == MenuConst.MENU_CHEST_MANUAL) {
                    if (editInfo.boobsEditInfo != null && editInfo.boobsEditInfo.useManual()) {
                        menuItem.hasEdit = true;
                    }
                }
                if (menuItem.id == MenuConst.MENU_BUTT_PLUMP_MANUAL) {
                    if (editInfo.buttsEditInfo != null && editInfo.buttsEditInfo.hasManualPlumpEffect()) {
                        menuItem.hasEdit = true;
                    }
                }
                if (menuItem.id == MenuConst.MENU_BUTT_LIFT_MANUAL) {
                    if (editInfo.buttsEditInfo != null && editInfo.buttsEditInfo.hasManualLiftEffect()) {
                        menuItem.hasEdit = true;
                    }
                }
                if (menuItem.id == MenuConst.MENU_LEGS_MANUAL_STRETCH) {
                    if (editInfo.stretchEditInfo != null && editInfo.stretchEditInfo.usedManualStretch()) {
                        menuItem.hasEdit = true;
                    }
                }
                if (menuItem.id == MenuConst.MENU_LEGS_MANUAL_SLIM) {
                    if (editInfo.legsSlimEditInfo != null && editInfo.legsSlimEditInfo.usedManualSlim()) {
                        menuItem.hasEdit = true;
                    }
                }
            }
            if (hadEdit != menuItem.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOfItem(menuItem));
            }
        }
    }

    public final void updateProFlags(boolean editing) {
        // While editing, every body filter is enabled, so adjustments preview live.
        if (editing) {
            editHost.getBodyFilter().setSlimEnabled(true);
            editHost.getBodyFilter().setStretchEnabled(true);
            editHost.getBodyFilter().setLegsSlimEnabled(true);
            editHost.getUpperBodyFilter().setBoobEnabledAsync(true);
            editHost.getBellyFilter().setAutoEnabled(true);
            editHost.getButtFilter().setButtEnabled(true);
            editHost.getUpperBodyFilter().setNeckEnabledAsync(true);
        } else {
            final List<EditSegment<BodyAllEditInfo>> bodyAllSegments = SegmentPool.getInstance().getBodyAllSegmentList();
            // With no segments the flags are left unchanged.
            if (bodyAllSegments == null || bodyAllSegments.isEmpty()) {
                return;
            }
            boolean slimEdit = false;
            boolean boobsEdit = false;
            boolean bellyEdit = false;
            boolean tallerEdit = false;
            boolean legsEdit = false;
            boolean neckEdit = false;
            // Otherwise each filter is enabled only if at least one segment uses the effect,
            // automatically or manually. The butt filter is always enabled.
            for (EditSegment<BodyAllEditInfo> segment : bodyAllSegments) {
                if (segment.editInfo == null) {
                    continue;
                }
                SlimEditInfo slimEditInfo = segment.editInfo.slimEditInfo;
                // The break only leaves the scan of slim slots; the outer loop goes on to the
                // other effects.
                for (int i = 0; i < slimEditInfo.autoIntensity.length; i++) {
                    if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[i], 0)) {
                        slimEdit = true;
                        break;
                    }
                }
                if (slimEditInfo.usedManualSlim()) {
                    slimEdit = true;
                }

                BoobsEditInfo boobsEditInfo = segment.editInfo.boobsEditInfo;
                if (GeometryUtil.isNotEqual(boobsEditInfo.autoBoobIntensity, 0) || boobsEditInfo.useManual()) {
                    boobsEdit = true;
                }
                BellyEditInfo bellyEditInfo = segment.editInfo.bellyEditInfo;
                if (GeometryUtil.isNotEqual(bellyEditInfo.intensity, 0) || bellyEditInfo.useManual()) {
                    bellyEdit = true;
                }
                StretchEditInfo stretchEditInfo = segment.editInfo.stretchEditInfo;
                if (GeometryUtil.isNotEqual(stretchEditInfo.autoStretchIntensity, 0) || stretchEditInfo.usedManualStretch()) {
                    tallerEdit = true;
                }
                LegsSlimEditInfo legsSlimEditInfo = segment.editInfo.legsSlimEditInfo;
                if (GeometryUtil.isNotEqual(legsSlimEditInfo.autoSlimIntensity, 0) || legsSlimEditInfo.usedManualSlim()) {
                    legsEdit = true;
                }

                NecksEditInfo info = segment.editInfo.necksEditInfo;
                if (info.adjusted()) {
                    neckEdit = true;
                }
            }
            editHost.getBodyFilter().setSlimEnabled(slimEdit);
            editHost.getUpperBodyFilter().setBoobEnabledAsync(boobsEdit);
            editHost.getBellyFilter().setAutoEnabled(bellyEdit);
            editHost.getBodyFilter().setStretchEnabled(tallerEdit);
            editHost.getBodyFilter().setLegsSlimEnabled(legsEdit);
            editHost.getButtFilter().setButtEnabled(true);
            editHost.getUpperBodyFilter().setNeckEnabledAsync(neckEdit);
        }
    }

    @Override
    public void onSaveStart() {
        super.onSaveStart();
        // Gathers usage flags across all segments at save time and reports each used effect once
        // to EventReporter, auto and manual separately.
        final List<EditSegment<BodyAllEditInfo>> bodyAllSegments = SegmentPool.getInstance().getBodyAllSegmentList();
        if (bodyAllSegments == null || bodyAllSegments.isEmpty()) {
            return;
        }
        boolean hasBody = false;
        boolean slim = false;
        boolean waist1 = false;
        boolean waist2 = false;
        boolean waist3 = false;
        boolean boob = false;
        boolean belly = false;
        boolean logger = false;
        boolean legs = false;
        boolean hip = false;
        boolean plump = false;
        boolean neck = false;
        boolean shoulder = false;
        boolean broad = false;

        boolean usedManual = false;
        boolean boobsManual = false;
        boolean tallerManual = false;
        boolean slimManual = false;
        boolean plumpManual = false;
        boolean hipManual = false;
        boolean bellyManual = false;
        boolean legsManual = false;
        for (EditSegment<BodyAllEditInfo> segment : bodyAllSegments) {
            if (segment.editInfo == null) {
                continue;
            }
            SlimEditInfo slimEditInfo = segment.editInfo.slimEditInfo;
            // Slot 0 is reported as "waist2", 1 as "slim", 2 as "waist1" and 3 as "waist3", so
            // autoIntensity needs at least 4 slots.
            if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[0], 0)) {
                hasBody = true;
                waist2 = true;
            }
            if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[1], 0)) {
                hasBody = true;
                slim = true;
            }
            if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[2], 0)) {
                hasBody = true;
                waist1 = true;
            }
            if (GeometryUtil.isNotEqual(slimEditInfo.autoIntensity[3], 0)) {
                hasBody = true;
                waist3 = true;
            }

            if (slimEditInfo.usedManualSlim()) {
                usedManual = true;
                slimManual = true;
            }
            BoobsEditInfo boobsEditInfo = segment.editInfo.boobsEditInfo;
            if (GeometryUtil.isNotEqual(boobsEditInfo.autoBoobIntensity, 0)) {
                hasBody = true;
                boob = true;
            }
            if (boobsEditInfo.useManual()) {
                usedManual = true;
                boobsManual = true;
            }
            BellyEditInfo bellyEditInfo = segment.editInfo.bellyEditInfo;
            if (GeometryUtil.isNotEqual(bellyEditInfo.intensity, 0)) {
                hasBody = true;
                belly = true;
            }
            if (bellyEditInfo.useManual()) {
                usedManual = true;
                bellyManual = true;
            }
            StretchEditInfo stretchEditInfo = segment.editInfo.stretchEditInfo;
            if (GeometryUtil.isNotEqual(stretchEditInfo.autoStretchIntensity, 0)) {
                hasBody = true;
                logger = true;
            }
            if (stretchEditInfo.usedManualStretch()) {
                usedManual = true;
                tallerManual = true;
            }
            LegsSlimEditInfo legsSlimEditInfo = segment.editInfo.legsSlimEditInfo;
            if (GeometryUtil.isNotEqual(legsSlimEditInfo.autoSlimIntensity, 0)) {
                hasBody = true;
                legs = true;
            }
            if (legsSlimEditInfo.usedManualSlim()) {
                usedManual = true;
                legsManual = true;
            }
            ButtsEditInfo buttsEditInfo = segment.editInfo.buttsEditInfo;
            if (buttsEditInfo.hasLiftEffect()) {
                hasBody = true;
                hip = true;
            }
            if (buttsEditInfo.hasPlumpEffect()) {
                hasBody = true;
                plump = true;
            }
            // Manual butt use is judged only from the newest manual lift or plump entry of each
            // segment.
            ButtsEditInfo.Effect hipEffect = buttsEditInfo.getLastManualLiftEffect();
            if (hipEffect != null && hipEffect.hasEffect()) {
                usedManual = true;
                hipManual = true;
            }
            ButtsEditInfo.Effect plumpEffect = buttsEditInfo.getLastManualPlumpEffect();
            if (plumpEffect != null && plumpEffect.hasEffect()) {
                usedManual = true;
                plumpManual = true;
            }
            NecksEditInfo info = segment.editInfo.necksEditInfo;
            // The else-if chain counts only the first non-zero neck slot of a segment.
            if (!GeometryUtil.isEqual(info.intensity[0], 0)) {
                hasBody = true;
                neck = true;
            } else if (!GeometryUtil.isEqual(info.intensity[1], 0)) {
                hasBody = true;
                shoulder = true;
            } else if (!GeometryUtil.isEqual(info.intensity[2], 0)) {
                hasBody = true;
                broad = true;
            }
        }

        // Any auto effect triggers the overall auto report, followed by one item report per effect
        // flag.
        if (hasBody) {
            EventReporter.reportBodyAutoUsed();
        }
        if (slim) {
            EventReporter.reportBodyAutoItem("slim");
        }
        if (waist1) {
            EventReporter.reportBodyAutoItem("waist1");
        }
        if (waist2) {
            EventReporter.reportBodyAutoItem("waist2");
        }
        if (waist3) {
            EventReporter.reportBodyAutoItem("waist3");
        }
        if (boob) {
            EventReporter.reportBodyAutoItem("boob");
        }
        if (belly) {
            EventReporter.reportBodyAutoItem("belly");
        }
        if (logger) {
            EventReporter.reportBodyAutoItem("logger");
        }
        if (legs) {
            EventReporter.reportBodyAutoItem("legs");
        }
        if (hip) {
            EventReporter.reportBodyAutoItem("hip");
        }
        if (plump) {
            EventReporter.reportBodyAutoItem("plump");
        }
        if (neck) {
            EventReporter.reportBodyAutoItem("nect");
        }
        if (shoulder) {
            EventReporter.reportBodyAutoItem("shoulder");
        }
        if (broad) {
            EventReporter.reportBodyAutoItem("broad");
        }

        // Any manual effect triggers the overall manual report, followed by its per-effect
        // reports.
        if (usedManual) {
            EventReporter.reportBodyManualUsed();
        }
        if (slimManual) {
            EventReporter.reportBodyManualItem("slim");
        }
        if (boobsManual) {
            EventReporter.reportBodyManualItem("boob");
        }
        if (bellyManual) {
            EventReporter.reportBodyManualItem("belly");
        }
        if (hipManual) {
            EventReporter.reportBodyManualItem("hip");
        }
        if (plumpManual) {
            EventReporter.reportBodyManualItem("plump");
        }
        if (tallerManual) {
            EventReporter.reportBodyManualItem("longer");
        }
        if (legsManual) {
            EventReporter.reportBodyManualItem("legs");
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshProState() {
        // The menus' usedPro flags are refreshed as a side effect of hasProEffects. The result is
        // passed to the activity's menu entry 56, and the visible adapter is redrawn so pro badges
        // match.
        hasProEdit = hasProEffects() && !VipManager.getInstance().isFeatureOpen();
        activity.selectMenuPair(56, hasProEdit, true);
        if (menuAdapter != null && isPanelShowing())
            menuAdapter.notifyDataSetChanged();
    }

    /**
     * Returns whether any pro-only item is used in any segment, and stores per-item usedPro flags.
     * Auto items are checked first; manual items are scanned only when no auto pro item is used.
     */
    public final boolean hasProEffects() {
        if (normalMenus == null) {
            // Returns false before the menus are loaded or when the pool has no body segments.
            return false;
        }
        final List<EditSegment<BodyAllEditInfo>> segments = SegmentPool.getInstance().getBodyAllSegmentList();
        if (segments == null || segments.isEmpty()) {
            return false;
        }

        boolean proAuto = false;
        for (MenuBean menuItem : normalMenus) {
            // Items that are not pro get usedPro false and are otherwise skipped.
            if (!menuItem.proBean()) {
                menuItem.usedPro = false;
                continue;
            }
            menuItem.usedPro = false;
            // The scan stops at the first segment that uses this item's effect, leaving usedPro
            // true. Segments without it, or ids not listed, keep scanning and leave usedPro false.
            for (EditSegment<BodyAllEditInfo> segment : segments) {
                BodyAllEditInfo editInfo = segment.editInfo;
                if (editInfo == null) {
                    continue;
                }
                int id = menuItem.id;
                if (id == 1203 || id == 1200 || id == 1201 || id == 1202) {
                    if (!GeometryUtil.isNotEqual(editInfo.slimEditInfo.autoIntensity[slimIndexOf(id)], 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 800) {
                    if (!GeometryUtil.isNotEqual(editInfo.boobsEditInfo.autoBoobIntensity, 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 2013) {
                    if (!editInfo.buttsEditInfo.hasLiftEffect()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 2014) {
                    if (!editInfo.buttsEditInfo.hasPlumpEffect()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 600) {
                    if (!GeometryUtil.isNotEqual(editInfo.bellyEditInfo.intensity, 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 1000) {
                    if (!GeometryUtil.isNotEqual(editInfo.stretchEditInfo.autoStretchIntensity, 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 1002) {
                    if (!GeometryUtil.isNotEqual(editInfo.legsSlimEditInfo.autoSlimIntensity, 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (id == 2020 || id == 2021 || id == 2022) {
                    if (GeometryUtil.isEqual(editInfo.necksEditInfo.intensity[neckIndexOf(id)], 0)) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else {
                    continue;
                }
                break;
            }
            // proAuto stays true once set, while the loop goes on updating the remaining auto
            // items' flags.
            if (proAuto || menuItem.usedPro) {
                proAuto = true;
            }
        }
        // When an auto pro item is used, the manual items' usedPro flags keep their values from
        // earlier calls.
        if (proAuto) {
            return true;
        }

        boolean proManual = false;
        for (MenuBean menuItem : proMenus) {
            if (!menuItem.proBean()) {
                menuItem.usedPro = false;
                continue;
            }
            menuItem.usedPro = false;
            // Same first-segment-wins scan as the auto loop, using each effect's manual-use check.
            for (EditSegment<BodyAllEditInfo> segment : segments) {
                if (segment.editInfo == null) {
                    continue;
                }
                if (menuItem.id == 1204) {
                    if (!segment.editInfo.slimEditInfo.usedManualSlim()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 801) {
                    if (!segment.editInfo.boobsEditInfo.useManual()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 2073) {
                    ButtsEditInfo buttsEditInfo = segment.editInfo.buttsEditInfo;
                    if (!buttsEditInfo.hasManualPlumpEffect()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 2072) {
                    ButtsEditInfo buttsEditInfo = segment.editInfo.buttsEditInfo;
                    if (!buttsEditInfo.hasManualLiftEffect()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 601) {
                    if (!segment.editInfo.bellyEditInfo.useManual()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 1001) {
                    if (!segment.editInfo.stretchEditInfo.usedManualStretch()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else if (menuItem.id == 1003) {
                    if (!segment.editInfo.legsSlimEditInfo.usedManualSlim()) {
                        menuItem.usedPro = false;
                        continue;
                    }
                    menuItem.usedPro = true;
                } else {
                    continue;
                }
                break;
            }
            // Once proManual is true it stays true. The loop still runs, so every manual item's
            // usedPro is refreshed.
            if (proManual) {
                continue;
            }
            proManual = menuItem.usedPro;
        }
        return proManual;
    }

    @Override
    public Tutorials getTutorial() {
        // Picks the tutorial topic for the selected menu. Auto and manual variants of an effect
        // share one topic, and a null selection or other ids give null.
        if (selectedMenu == null) {
            return null;
        }
        switch (selectedMenu.id) {
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM:
            case MenuConst.MENU_MANUAL_SLIM:
                return Tutorials.WAIST;
            case MenuConst.MENU_CHEST_AUTO:
            case MenuConst.MENU_CHEST_MANUAL:
                return Tutorials.BOOB;
            case MenuConst.MENU_BELLY_AUTO:
            case MenuConst.MENU_BELLY_MANUAL:
                return Tutorials.BELLY;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
            case MenuConst.MENU_LEGS_MANUAL_STRETCH:
                return Tutorials.LONGER;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
            case MenuConst.MENU_LEGS_MANUAL_SLIM:
                return Tutorials.LEGS;
            case MenuConst.MENU_LEGS_AUTO_STRAIGHT:
            case MenuConst.MENU_LEGS_MANUAL_STRAIGHT:
                return Tutorials.STRAIGHT;
            case MenuConst.MENU_BUTT_LIFT:
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
                return Tutorials.HIP;
            case MenuConst.MENU_BUTT_PLUMP:
            case MenuConst.MENU_BUTT_PLUMP_MANUAL:
                return Tutorials.PLUMP;
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO:
                return Tutorials.SHOULDER;
            case MenuConst.MENU_ARMS_ALL:
            case MenuConst.MENU_ARMS_FORE_LEFT:
            case MenuConst.MENU_ARMS_UPPER_LEFT:
            case MenuConst.MENU_ARMS_FORE_RIGHT:
            case MenuConst.MENU_ARMS_UPPER_RIGHT:
                return Tutorials.ARMS;
        }
        return null;
    }

    /**
     * Slim control callbacks. Pointer down starts a new manual entry if the last one was adjusted.
     * Control start and pointer up write rect and control position into the newest entry. Drags
     * write the rect, throttled.
     */
    public final SurfaceControlView.SurfaceControlListener slimControlListener = new SurfaceControlView.SurfaceControlListener() {
        @Override
        public void onControlStart() {
            finishTouch();
        }

        @Override
        public void onTransformChanged() {

        }

        @Override
        public void onPointerUp() {
            finishTouch();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            createNewSlimInfo();
        }

        // Without a segment nothing is saved. Otherwise the rect and control position are stored,
        // the edit panel is hidden and edit marks are refreshed.
        private void finishTouch() {
            if (editSegment == null) {
                return;
            }
            saveSlimRect();
            saveSlimControlPos();
            hideEditPanel();
            refreshMenuEditMarks();
        }

        @Override
        public void onScaleFinished() {
            activity.setAdjusting(false);
        }

        @Override
        public void onDragChanged() {
            // Throttled by TapGuard, so not every drag frame rewrites the rect.
            if (TapGuard.skipFrame()) {
                return;
            }
            saveSlimRect();
            hideEditPanel();
        }
    };

    /**
     * Breast control callbacks. Positions are stored in normalized form in the newest manual
     * breast entry.
     */
    public final BreastControlView.BreastControlListener breastControlListener = new BreastControlView.BreastControlListener() {
        @Override
        public void onInit() {

        }

        @Override
        public void onDragStart() {
            // If the newest entry already has non-zero intensity, a fresh entry is appended. The
            // seek bar is refreshed to it, so each new drag builds a separate adjustment instead
            // of moving the old one.
            if (editSegment != null && lastManualBoobsInfo().intensity != 0) {
                final BoobsEditInfo.ManualBreastInfo newInfo = new BoobsEditInfo.ManualBreastInfo();
                editSegment.editInfo.boobsEditInfo.manualBreastInfos.add(newInfo);
                saveBoobsPos();
                refreshSeekBarValue();
            }
            activity.setAdjusting(true);
        }

        @Override
        public void onChanged() {
            if (TapGuard.skipFrame()) {
                return;
            }
            saveBoobsPos();
            hideEditPanel();
        }

        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
            if (editSegment == null) {
                return;
            }
            // The final position is saved on drag end and the manual edit mark refreshed.
            saveBoobsPos();
            refreshMenuEditMarks();
        }
    };

    /**
     * Belly control callbacks: the same stacking and saving as breastControlListener, applied to
     * BellyEditInfo's manual entries.
     */
    public final BreastControlView.BreastControlListener breastControlListener2 = new BreastControlView.BreastControlListener() {
        @Override
        public void onInit() {

        }

        @Override
        public void onDragStart() {
            if (editSegment != null && lastManualBellyInfo().intensity != 0) {
                final BellyEditInfo.ManualBellyInfo newInfo = new BellyEditInfo.ManualBellyInfo();
                editSegment.editInfo.bellyEditInfo.manualBellyInfos.add(newInfo);
                saveBellyBreastPos();
                refreshSeekBarValue();
            }
            activity.setAdjusting(true);
        }

        @Override
        public void onChanged() {
            if (TapGuard.skipFrame()) {
                return;
            }
            saveBellyBreastPos();
            hideEditPanel();
        }

        @Override
        public void onDragEnd() {
            activity.setAdjusting(false);
            if (editSegment == null) {
                return;
            }
            saveBellyBreastPos();
            refreshMenuEditMarks();
        }
    };

    /**
     * Butt control callbacks. Each gesture may start a new manual effect, and every change copies
     * the control pose into the current manual effect.
     */
    public final Butt2ControlView.ControlListener buttControlListener = new Butt2ControlView.ControlListener() {
        @Override
        public void onStartControl() {
            activity.setAdjusting(true);
            // resetEffectOf appends a fresh default effect when the current one already has an
            // effect, so a new gesture does not overwrite an earlier one.
            resetEffectOf();
            refreshButtEffect();
        }

        @Override
        public void onChangeControl() {
            refreshButtEffect();
        }

        @Override
        public void onEndControl() {
            activity.setAdjusting(false);
            refreshButtEffect();
            refreshMenuEditMarks();
        }
    };

    /**
     * Taller (leg stretch) control callbacks. Dragging stores the line positions, and drag end
     * also records an undo step.
     */
    public final TallerControlView.TallerControlListener tallerControlListener = new TallerControlView.TallerControlListener() {
        @Override
        public void onLinesReset() {
        }

        @Override
        public void onLineDragStart() {
        }

        @Override
        public void onLineDragBegin() {
            activity.setAdjusting(true);
        }

        @Override
        public void onLinesChanged() {
            if (TapGuard.skipFrame()) {
                return;
            }
            saveTallerPos();
            hideEditPanel();
        }

        @Override
        public void onLineDragEnd() {
            activity.setAdjusting(false);
            if (editSegment == null) {
                return;
            }
            saveTallerPos();
            // Unlike the other controls, a finished line drag pushes an undo snapshot directly.
            pushCurrentStep();
            refreshMenuEditMarks();
        }
    };

    /**
     * Slim-legs control callbacks: the same pattern as slimControlListener, writing into
     * LegsSlimEditInfo's newest manual entry.
     */
    public final SurfaceControlView.SurfaceControlListener slimLegsControlListener = new SurfaceControlView.SurfaceControlListener() {
        @Override
        public void onControlStart() {
            finishTouch();
        }

        @Override
        public void onTransformChanged() {
        }

        @Override
        public void onPointerUp() {
            finishTouch();
        }

        @Override
        public void onPointerDown() {
            activity.setAdjusting(true);
            createNewLegsInfo();
        }

        private void finishTouch() {
            if (editSegment == null) {
                return;
            }
            saveLegsRect();
            saveLegsControlPos();
            refreshMenuEditMarks();
        }

        @Override
        public void onScaleFinished() {
            activity.setAdjusting(false);
        }

        @Override
        public void onDragChanged() {
            // This listener also returns early without a segment, since saveLegsRect reads the
            // newest manual legs entry.
            if (TapGuard.skipFrame() || editSegment == null) {
                return;
            }
            saveLegsRect();
            hideEditPanel();
        }
    };

    public final void createBreastControl() {
        if (breastControl == null) {
            // The view is sized to the preview and centered in the container. The editor handler's
            // image bounds are set from the preview viewport first and then passed to the view for
            // coordinate mapping. It starts GONE until updateControlVisibility shows it.
            Size previewSize = activity.previewSize;
            breastControl = new BreastControlView(activity);
            final int[] padding = editHost.getPreviewInfo().getViewport();
            activity.getEditorHandler().setupImage(padding[0], padding[1], padding[2], padding[3]);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    previewSize.getWidth(), previewSize.getHeight()
            );
            layoutParams.gravity = Gravity.CENTER;
            breastControl.setVisibility(View.GONE);
            getContainer().addView(breastControl, layoutParams);
            breastControl.setTransformHelper(activity.getEditorHandler());
            breastControl.initWithSize(previewSize.getWidth(), previewSize.getHeight());
            breastControl.setControlListener(breastControlListener);
        }
        // The container is made visible on every call, even when the view already exists.
        getContainer().setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("ConstantConditions")
    public final void refreshBoobControl() {
        if (breastControl == null) {
            return;
        }
        if (editSegment == null) {
            updateControlVisibility();
            return;
        }
        // If the newest entry has no stored position, it takes a copy of the control's current
        // one, so entry and view start out the same.
        BoobsEditInfo.BreastPos breastPos = lastManualBoobsInfo().breastPos;
        if (breastPos == null && breastControl.getCurrentPos() != null) {
            breastPos = breastControl.getCurrentPos().instanceCopy();
            lastManualBoobsInfo().breastPos = breastPos;
        }
        breastControl.setPos(breastPos);
        updateControlVisibility();
    }

    public final void saveBoobsPos() {
        if (this.editSegment == null) {
            return;
        }
        // Stores the position normalized to the control size, with the radius scaled by width. For
        // example, size 1080x1920, center (540, 960) and radius 108 give 0.5, 0.5 and 0.1.
        // breastControl must exist.
        final BoobsEditInfo.ManualBreastInfo boobsInfo = lastManualBoobsInfo();
        final BoobsEditInfo.BreastPos pos = breastControl.getCurrentPos();
        boobsInfo.breastPos = pos;

        float centerX = pos.getCenterX();
        float centerY = pos.getCenterY();
        float radius = pos.getRadius();

        boobsInfo.centerX = centerX / breastControl.getSizeWidth();
        boobsInfo.centerY = centerY / breastControl.getSizeHeight();
        boobsInfo.radius = radius / breastControl.getSizeWidth(); //根据宽计算
    }

    /**
     * Built like createBreastControl but wired to breastControlListener2. Unlike it, this does not
     * change the container's visibility.
     */
    public final void createBellyControl() {
        if (bellyBreastControl == null) {
            Size previewSize = activity.previewSize;
            bellyBreastControl = new BreastControlView(activity);
            final int[] padding = editHost.getPreviewInfo().getViewport();
            activity.getEditorHandler().setupImage(padding[0], padding[1], padding[2], padding[3]);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    previewSize.getWidth(), previewSize.getHeight()
            );
            layoutParams.gravity = Gravity.CENTER;
            bellyBreastControl.setVisibility(View.GONE);
            getContainer().addView(bellyBreastControl, layoutParams);
            bellyBreastControl.setTransformHelper(activity.getEditorHandler());
            bellyBreastControl.initWithSize(previewSize.getWidth(), previewSize.getHeight());
            bellyBreastControl.setControlListener(breastControlListener2);
        }
    }

    /**
     * Like refreshBoobControl, reading and seeding the belly entry's position.
     */
    public final void refreshBellyControl() {
        if (bellyBreastControl == null) {
            return;
        }
        if (editSegment == null) {
            updateControlVisibility();
            return;
        }
        BoobsEditInfo.BreastPos breastPos = bellyEditInfo().getLastManualBellyInfo().breastPos;
        if (breastPos == null && bellyBreastControl.getCurrentPos() != null) {
            breastPos = bellyBreastControl.getCurrentPos().instanceCopy();
            bellyEditInfo().getLastManualBellyInfo().breastPos = breastPos;
        }
        bellyBreastControl.setPos(breastPos);
        updateControlVisibility();
    }

    /**
     * Normalizes the belly circle like saveBoobsPos: x and radius by width, y by height.
     */
    public final void saveBellyBreastPos() {
        if (this.editSegment == null) {
            return;
        }
        final BellyEditInfo.ManualBellyInfo bellyManualInfo = lastManualBellyInfo();
        final BoobsEditInfo.BreastPos pos = bellyBreastControl.getCurrentPos();
        bellyManualInfo.breastPos = pos;

        float centerX = pos.getCenterX();
        float centerY = pos.getCenterY();
        float radius = pos.getRadius();

        bellyManualInfo.centerX = centerX / bellyBreastControl.getSizeWidth();
        bellyManualInfo.centerY = centerY / bellyBreastControl.getSizeHeight();
        bellyManualInfo.radius = radius / bellyBreastControl.getSizeWidth(); //根据宽计算
    }

    public final void createButtControl() {
        if (buttControl == null) {
            final int[] padding = editHost.getPreviewInfo().getViewport();
            activity.getEditorHandler().setupImage(padding[0], padding[1], padding[2], padding[3]);
            buttControl = new Butt2ControlView(activity);
            buttControl.setTransformHelper(activity.getEditorHandler());
            buttControl.setOnControlListener(buttControlListener);
            buttControl.setVisibility(View.GONE);
            // The pose is reset before any effect exists, so liftManualEffect and
            // plumpManualEffect copy a defined default pose. Bitmaps are loaded after the view is
            // attached.
            buttControl.resetButt();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            getContainer().addView(buttControl, layoutParams);
            buttControl.loadBitmaps();
        }
    }

    public final void refreshButtEffect() {
        // Skipped on the auto tab. Otherwise the control pose is copied into the lift or plump
        // manual effect chosen by selectedMenu.
        if (menuType == 1) {
            return;
        }
        ButtsEditInfo.ManualEffect manualEffect = currentManualEffect();
        copyButtPos(manualEffect);
    }

    /**
     * Loads the current manual effect's center, size and rotation into the control. This may
     * lazily create a default effect through currentManualEffect.
     */
    public final void refreshButtControl() {
        if (buttControl == null) {
            return;
        }
        if (editSegment == null) {
            updateControlVisibility();
            return;
        }
        Assertions.requireNonNull(buttControl);
        ButtsEditInfo.ManualEffect manualEffect = currentManualEffect();
        ButtPos buttPos = new ButtPos();
        buttPos.centerX = manualEffect.centerX;
        buttPos.centerY = manualEffect.centerY;
        buttPos.width = manualEffect.width;
        buttPos.height = manualEffect.height;
        buttPos.radian = manualEffect.radian;
        buttControl.setButtPos(buttPos);
    }

    /**
     * Copies the control's center, size and rotation into the given effect. buttControl must
     * exist.
     */
    public final void copyButtPos(ButtsEditInfo.ManualEffect manualEffect) {
        Assertions.requireNonNull(buttControl);
        final ButtPos pos = buttControl.getButtPos();
        manualEffect.centerX = pos.centerX;
        manualEffect.centerY = pos.centerY;
        manualEffect.width = pos.width;
        manualEffect.height = pos.height;
        manualEffect.radian = pos.radian;
    }

    public final ButtsEditInfo.ManualEffect currentManualEffect() {
        Assertions.requireNonNull(selectedMenu);
        // Lift menus, auto or manual, use the manual lift effect. Every other menu, including
        // non-butt ones, uses the manual plump effect.
        return selectedMenu.id == MenuConst.MENU_BUTT_LIFT || selectedMenu.id == MenuConst.MENU_BUTT_LIFT_MANUAL ? liftManualEffect() : plumpManualEffect();
    }

    public final void createTallerControl() {
        if (tallerControl == null) {
            Size previewSize = activity.previewSize;
            tallerControl = new TallerControlView(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            tallerControl.setVisibility(View.GONE);
            getContainer().addView(tallerControl, layoutParams);
            tallerControl.setup(getContainer().getWidth(), getContainer().getHeight(), previewSize.getWidth(), previewSize.getHeight());
            tallerControl.setControlListener(tallerControlListener);
            // The adjust rect is the preview centered in the container. For example, a 1080x1800
            // container and a 1080x1440 preview give left 0, top 180, right 1080, bottom 1620.
            float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
            float bottom = previewSize.getHeight() + top;
            float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
            float right = previewSize.getWidth() + left;
            tallerControl.setAdjustRect(new RectF(left, top, right, bottom));
        }
    }

    public final void refreshTallerControl() {
        if (tallerControl == null) {
            return;
        }
        if (editSegment == null) {
            updateControlVisibility();
            return;
        }
        // As with the other controls, a missing stored position is seeded from the control's
        // current one before the view is set.
        StretchEditInfo.ManualStretchInfo manualStretchInfo = lastManualStretchInfo();
        StretchEditInfo.TallerPos tallerPos = manualStretchInfo.stretchPos;
        if (tallerPos == null && tallerControl.getCurrentPos() != null) {
            tallerPos = tallerControl.getCurrentPos().instanceCopy();
            manualStretchInfo.stretchPos = tallerPos;
        }
        tallerControl.setPos(tallerPos);
        updateControlVisibility();
    }

    // 记录当前的调整区域
    public final void saveTallerPos() {
        if (this.editSegment == null) {
            return;
        }
        // Stores the control's two normalized line positions and its current pos in the newest
        // manual stretch entry.
        StretchEditInfo.ManualStretchInfo manualStretchInfo = lastManualStretchInfo();

        manualStretchInfo.adjustTop = tallerControl.getNormalizeBottomLine();
        manualStretchInfo.adjustBottom = tallerControl.getNormalizeTopLine();
        manualStretchInfo.stretchPos = tallerControl.getCurrentPos();
    }

    public final void createSlimControl() {
        if (slimControl == null) {
            slimControl = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            slimControl.setViewSize(getContainer().getWidth(), getContainer().getHeight());
            slimControl.setDragIconTransform(true);
            getContainer().addView(slimControl, layoutParams);
            slimControl.setControlListener(slimControlListener);

            // The transform rect uses the preview size reported by editHost, centered in the
            // container the same way as in createTallerControl.
            Size previewSize = editHost.getPreviewInfo().getSize();
            float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
            float bottom = previewSize.getHeight() + top;
            float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
            float right = previewSize.getWidth() + left;
            slimControl.setTransformRect(new RectF(left, top, right, bottom));
        }
    }

    public final void refreshSlimControl() {
        if (slimControl == null) {
            return;
        }
        if (editSegment == null || !isPanelShowing()) {
            updateControlVisibility();
            return;
        }

        // The control is given a copy of the stored position, so moving the view does not change
        // the entry until saveSlimControlPos stores it.
        SlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualSlimInfo();
        SlimControlPos controlPos = manualSlimInfo.controlPos;
        if (controlPos == null && slimControl.getCurrentPos() != null) {
            controlPos = slimControl.getCurrentPos().copyInstance();
            manualSlimInfo.controlPos = controlPos;
        }
        slimControl.setPos(controlPos != null ? controlPos.copyInstance() : null);
        updateControlVisibility();
    }

    /**
     * A new manual slim entry is started only if the newest one was already adjusted. Repeated
     * taps without changes therefore reuse one entry.
     */
    public final void createNewSlimInfo() {
        if (editSegment != null && editSegment.editInfo.slimEditInfo.lastManualSlimAdjusted()) {
            editSegment.editInfo.slimEditInfo.createNewManualSlimInfo();
            refreshSeekBarValue();
        }
    }

    public final void saveSlimRect() {
        if (slimControl == null || editSegment == null || editSegment.editInfo == null) {
            return;
        }
        // The left and top offsets of the centered preview are passed in, so the rotated corners
        // come out normalized to the preview and not the container.
        Size previewSize = editHost.getPreviewInfo().getSize();
        float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
        float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
        PointF lt = slimControl.normalizeLeftTopRotated(null, left, top);
        PointF rb = slimControl.normalizeRightBottomRotated(null, left, top);
        float radian = slimControl.getRadian();
        SlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualSlimInfo();
        manualSlimInfo.slimRect.set(lt.x, lt.y, rb.x, rb.y);
        manualSlimInfo.radian = radian;
    }

    public final void saveSlimControlPos() {
        // Reads the newest manual slim entry before the control check, so a selected segment is
        // needed. finishTouch checks this.
        final SlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualSlimInfo();
        if (this.slimControl == null) {
            return;
        }
        manualSlimInfo.controlPos = this.slimControl.getCurrentPos();
    }

    public final void createLegsControl() {
        if (slimLegsControl == null) {
            slimLegsControl = new SlimLegsControlView(activity, new PosInfo());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            slimLegsControl.initLayout(getContainer().getWidth(), getContainer().getHeight());
            slimLegsControl.setVisibility(View.GONE);
            getContainer().addView(slimLegsControl, layoutParams);
            slimLegsControl.setControlListener(slimLegsControlListener);

            // The legs transform rect uses activity.previewSize centered in the container.
            Size previewSize = activity.previewSize;
            float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
            float bottom = previewSize.getHeight() + top;
            float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
            float right = previewSize.getWidth() + left;
            RectF rect = new RectF(left, top, right, bottom);
            slimLegsControl.setTransformRect(rect);
        }
    }

    public final void refreshSlimLegsControl() {
        if (slimLegsControl == null) {
            return;
        }
        if (editSegment == null) {
            // The control tag is cleared without a segment and set from editSegment.toString()
            // otherwise, so the view can tell which segment its position belongs to.
            slimLegsControl.setControlTag(null);
            updateControlVisibility();
            return;
        }

        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualLegsInfo();
        SlimControlPos controlPos = manualSlimInfo.controlPos;
        if (controlPos == null && slimLegsControl.getCurrentPos() != null) {
            controlPos = slimLegsControl.getCurrentPos().copyInstance();
            manualSlimInfo.controlPos = controlPos;
        }
        slimLegsControl.setControlTag(editSegment.toString());
        slimLegsControl.setPos(controlPos != null ? controlPos.copyInstance() : null);
        updateControlVisibility();
    }

    /**
     * Like createNewSlimInfo, for the legs: a new entry is added only when the newest one was
     * adjusted.
     */
    public final void createNewLegsInfo() {
        if (editSegment != null && editSegment.editInfo.legsSlimEditInfo.lastManualSlimAdjusted()) {
            editSegment.editInfo.legsSlimEditInfo.createNewManualSlimInfo();
            refreshSeekBarValue();
        }
    }

    public final void saveLegsRect() {
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualLegsInfo();
        if (slimLegsControl == null || manualSlimInfo == null || editHost == null) {
            return;
        }
        Size previewSize = editHost.getPreviewInfo().getSize();
        float top = (getContainer().getHeight() - previewSize.getHeight()) * 0.5f;
        float left = (getContainer().getWidth() - previewSize.getWidth()) * 0.5f;
        // The zoom controller's display matrix is passed in, so the stored corners take the
        // current preview zoom and pan into account.
        final Matrix preM = activity.zoomController.getDisplayMatrix();
        PointF leftCorner = slimLegsControl.getLeftCornerInView(preM, left, top);
        PointF rightCorner = slimLegsControl.getRightCornerInView(preM, left, top);
        float radian = slimLegsControl.getRadian();
        manualSlimInfo.rect.set(leftCorner.x, leftCorner.y, rightCorner.x, rightCorner.y);
        manualSlimInfo.radian = radian;
    }

    public final void saveLegsControlPos() {
        LegsSlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualLegsInfo();
        if (slimLegsControl == null || manualSlimInfo == null || editHost == null) {
            return;
        }
        // Stores the control's current position object in the newest legs entry.
        manualSlimInfo.controlPos = slimLegsControl.getCurrentPos();
    }

    // 新建一个默认的手动臀部效果, 前提是当前的已经有效果
    public final void resetEffectOf() {
        // When the selected manual butt menu's newest effect already has an effect, a new default
        // effect with the current control pose is appended. The seek bar is then refreshed to the
        // new entry.
        if (editSegment == null) {
            return;
        }
        Assertions.requireNonNull(selectedMenu);
        ButtsEditInfo.ManualEffect manualEffect;
        if (selectedMenu.id == MenuConst.MENU_BUTT_LIFT_MANUAL) {
            ButtsEditInfo.ManualEffect currentEffect = liftManualEffect();
            if (currentEffect.hasEffect()) {
                manualEffect = ButtsEditInfo.ManualEffect.makeDefaultManualLiftEffect();
                copyButtPos(manualEffect);
                editSegment.editInfo.buttsEditInfo.addManualEffect(manualEffect);
            }
        } else if (selectedMenu.id == MenuConst.MENU_BUTT_PLUMP_MANUAL) {
            ButtsEditInfo.ManualEffect currentEffect = plumpManualEffect();
            if (currentEffect.hasEffect()) {
                manualEffect = ButtsEditInfo.ManualEffect.makeDefaultManualPlumpEffect();
                copyButtPos(manualEffect);
                editSegment.editInfo.buttsEditInfo.addManualEffect(manualEffect);
            }
        }
        refreshSeekBarValue();
    }

    /**
     * Highlights the auto tab and switches to normalMenus.
     */
    public final void showBreastTab() {
        setTabSelection(true);
        showNormalMenus();
    }

    /**
     * Highlights the manual tab and switches to proMenus.
     */
    public final void showBellyTab() {
        setTabSelection(false);
        showProMenus();
    }

    public final void setSeekBarVisibility(int visible) {
        // The bar chosen by isPrimarySeekBarActive gets the given visibility, and the other is set
        // INVISIBLE.
        if (isPrimarySeekBarActive()) {
            primarySeekBar.setVisibility(visible);
            secondarySeekBar.setVisibility(View.INVISIBLE);
        } else {
            primarySeekBar.setVisibility(View.INVISIBLE);
            secondarySeekBar.setVisibility(visible);
        }
    }

    // 调整seekbar
    public final void refreshSeekBarValue() {
        if (selectedMenu == null) {
            return;
        }

        // Both bars are hidden before the active one is shown, so switching menus never leaves
        // both visible.
        primarySeekBar.setVisibility(View.INVISIBLE);
        secondarySeekBar.setVisibility(View.INVISIBLE);
        setSeekBarVisibility(View.VISIBLE);

        // Reads the stored intensity for the selected menu. Ids not listed leave it at 0. Butt
        // effects show leftIntensity, which applyAutoIntensity and applyManualIntensity keep equal
        // to rightIntensity.
        float value = 0f;
        switch (selectedMenu.id) {
            case MenuConst.MENU_BELLY_AUTO:
                BellyEditInfo bellyEditInfo = bellyEditInfo();
                if (bellyEditInfo != null) {
                    value = bellyEditInfo.intensity;
                }
                break;
            case MenuConst.MENU_CHEST_AUTO:
                BoobsEditInfo boobsEditInfo = boobsEditInfo();
                if (boobsEditInfo != null) {
                    value = boobsEditInfo.autoBoobIntensity;
                }
                break;
            case MenuConst.MENU_BUTT_PLUMP:
                ButtsEditInfo.AutoEffect buttsPlumpEffect = autoPlumpEffect();
                if (buttsPlumpEffect != null) {
                    value = buttsPlumpEffect.leftIntensity;
                }
                break;
            case MenuConst.MENU_BUTT_LIFT:
                ButtsEditInfo.AutoEffect buttsLiftEffect = autoLiftEffect();
                if (buttsLiftEffect != null) {
                    value = buttsLiftEffect.leftIntensity;
                }
                break;
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM:
                SlimEditInfo slimEditInfo = slimEditInfo();
                if (slimEditInfo != null) {
                    value = slimEditInfo.autoIntensity[slimIndexOf(selectedMenu.id)];
                }
                break;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
                StretchEditInfo stretchEditInfo = stretchEditInfo();
                if (stretchEditInfo != null) {
                    value = stretchEditInfo.autoStretchIntensity;
                }
                break;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
                LegsSlimEditInfo legsSlimEditInfo = legsSlimEditInfo();
                if (legsSlimEditInfo != null) {
                    value = legsSlimEditInfo.autoSlimIntensity;
                }
                break;
            case MenuConst.MENU_MANUAL_SLIM:
                SlimEditInfo.ManualSlimInfo manualSlimInfo = lastManualSlimInfo();
                if (manualSlimInfo != null) {
                    value = manualSlimInfo.intensity;
                }
                break;
            case MenuConst.MENU_BELLY_MANUAL:
                BellyEditInfo.ManualBellyInfo manualBellyInfo = lastManualBellyInfo();
                if (manualBellyInfo != null) {
                    value = manualBellyInfo.intensity;
                }
                break;
            case MenuConst.MENU_CHEST_MANUAL:
                BoobsEditInfo.ManualBreastInfo manualBoobsInfo2 = lastManualBoobsInfo();
                if (manualBoobsInfo2 != null) {
                    value = manualBoobsInfo2.intensity;
                }
                break;
            case MenuConst.MENU_BUTT_PLUMP_MANUAL:
                ButtsEditInfo.Effect buttsPlumpEffect2 = plumpManualEffect();
                if (buttsPlumpEffect2 != null) {
                    value = buttsPlumpEffect2.leftIntensity;
                }
                break;
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
                ButtsEditInfo.Effect buttsLiftEffect2 = liftManualEffect();
                if (buttsLiftEffect2 != null) {
                    value = buttsLiftEffect2.leftIntensity;
                }
                break;
            case MenuConst.MENU_LEGS_MANUAL_STRETCH:
                StretchEditInfo.ManualStretchInfo manualStretchInfo = lastManualStretchInfo();
                if (manualStretchInfo != null) {
                    value = manualStretchInfo.manualIntensity;
                }
                break;
            case MenuConst.MENU_LEGS_MANUAL_SLIM:
                LegsSlimEditInfo.ManualSlimInfo manualLegsInfo = lastManualLegsInfo();
                if (manualLegsInfo != null) {
                    value = manualLegsInfo.intensity;
                }
                break;
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO:
                NecksEditInfo info = necksEditInfo();
                if (info != null) {
                    int idx = neckIndexOf(selectedMenu.id);
                    value = info.intensity[idx];
                }
                break;
        }

        // Intensity is scaled by the primary bar's max for either bar. For example, max 100 and
        // value 0.35 give progress 35.
        int percent = (int) ((value * primarySeekBar.getMax()));
        if (isPrimarySeekBarActive()) {
            primarySeekBar.setProgressInternal(percent, false);
        } else {
            secondarySeekBar.setProgressInternal(percent, false);
        }
    }

    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            // The slim rect is saved when a seek bar drag starts, so the manual slim entry has a
            // rect before its intensity changes.
            saveSlimRect();
        }

        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean drag) {
            // Only user drags apply values. Programmatic progress changes from refreshSeekBarValue
            // are ignored here.
            if (!drag) {
                return;
            }

            // Progress becomes a 0..1 intensity. For example, 40 of max 100 gives 0.4.
            float percent = progress * 1f / (seekBar.getMax());
            applyIntensityToSelected(percent);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The final value is applied on release. An undo step is pushed only if the bar
            // reports a change, and edit marks are refreshed either way.
            float percent = (float) seekBar.getProgress() / seekBar.getMax();
            activity.setAdjusting(false);
            applyIntensityToSelected(percent);
            if (seekBar.hasProgressChanged()) {
                pushCurrentStep();
            }
            refreshMenuEditMarks();
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * Both switches run for every change. Each ignores ids that are not its own, so one call
     * updates either an auto or a manual field.
     */
    public final void applyIntensityToSelected(float percent) {
        if (selectedMenu == null) {
            return;
        }
        applyAutoIntensity(selectedMenu.id, percent);
        applyManualIntensity(selectedMenu.id, percent);
        hideEditPanel();
    }

    /**
     * The slim and neck cases index by selectedMenu.id, not by the id argument. Selecting an auto
     * slim menu also makes its slot the active slim mode.
     */
    public final void applyAutoIntensity(int id, float percent) {
        switch (id) {
            case MenuConst.MENU_BELLY_AUTO:
                BellyEditInfo bellyEditInfo = bellyEditInfo();
                if (bellyEditInfo != null) {
                    bellyEditInfo.intensity = percent;
                }
                break;
            case MenuConst.MENU_CHEST_AUTO:
                BoobsEditInfo boobsEditInfo = boobsEditInfo();
                if (boobsEditInfo != null) {
                    boobsEditInfo.autoBoobIntensity = percent;
                }
                break;
            case MenuConst.MENU_BUTT_PLUMP:
                ButtsEditInfo.Effect buttsPlumpEffect = autoPlumpEffect();
                if (buttsPlumpEffect != null) {
                    buttsPlumpEffect.leftIntensity = percent;
                    buttsPlumpEffect.rightIntensity = percent;
                }
                break;
            case MenuConst.MENU_BUTT_LIFT:
                ButtsEditInfo.Effect buttsLiftEffect = autoLiftEffect();
                if (buttsLiftEffect != null) {
                    buttsLiftEffect.leftIntensity = percent;
                    buttsLiftEffect.rightIntensity = percent;
                }
                break;
            case MenuConst.MENU_AUTO_SLIM1:
            case MenuConst.MENU_AUTO_SLIM2:
            case MenuConst.MENU_AUTO_SLIM3:
            case MenuConst.MENU_AUTO_SLIM:
                SlimEditInfo slimEditInfo = slimEditInfo();
                if (slimEditInfo != null) {
                    slimEditInfo.autoIntensity[slimIndexOf(selectedMenu.id)] = percent;
                    slimEditInfo.autoMode = slimIndexOf(selectedMenu.id);
                }
                break;
            case MenuConst.MENU_LEGS_AUTO_STRETCH:
                StretchEditInfo stretchEditInfo = stretchEditInfo();
                if (stretchEditInfo != null) {
                    stretchEditInfo.autoStretchIntensity = percent;
                }
                break;
            case MenuConst.MENU_LEGS_AUTO_SLIM:
                LegsSlimEditInfo legsSlimEditInfo = legsSlimEditInfo();
                if (legsSlimEditInfo != null) {
                    legsSlimEditInfo.autoSlimIntensity = percent;
                }
                break;
            case MenuConst.MENU_NECK_AUTO:
            case MenuConst.MENU_SHOULDER_AUTO:
            case MenuConst.MENU_BROAD_AUTO:
                NecksEditInfo info = necksEditInfo();
                if (info != null) {
                    int idx = neckIndexOf(selectedMenu.id);
                    info.intensity[idx] = percent;
                }
                break;
        }
    }

    /**
     * The belly, stretch and legs cases also store the current control position, so the new
     * intensity is saved together with the area it applies to. Butt cases also copy the control
     * pose.
     */
    public final void applyManualIntensity(int id, float percent) {
        switch (id) {
            case MenuConst.MENU_MANUAL_SLIM:
                lastManualSlimInfo().intensity = percent;
                break;
            case MenuConst.MENU_BELLY_MANUAL:
                lastManualBellyInfo().intensity = percent;
                saveBellyBreastPos();
                break;
            case MenuConst.MENU_CHEST_MANUAL:
                lastManualBoobsInfo().intensity = percent;
                break;
            case MenuConst.MENU_BUTT_PLUMP_MANUAL:
                ButtsEditInfo.ManualEffect buttsPlumpEffect = plumpManualEffect();
                buttsPlumpEffect.leftIntensity = percent;
                buttsPlumpEffect.rightIntensity = percent;
                copyButtPos(buttsPlumpEffect);
                break;
            case MenuConst.MENU_BUTT_LIFT_MANUAL:
                ButtsEditInfo.ManualEffect buttsLiftEffect = liftManualEffect();
                buttsLiftEffect.leftIntensity = percent;
                buttsLiftEffect.rightIntensity = percent;
                copyButtPos(buttsLiftEffect);
                break;
            case MenuConst.MENU_LEGS_MANUAL_STRETCH:
                lastManualStretchInfo().manualIntensity = percent;
                saveTallerPos();
                break;
            case MenuConst.MENU_LEGS_MANUAL_SLIM:
                lastManualLegsInfo().intensity = percent;
                saveLegsRect();
                break;
        }
    }

    /**
     * If no segment of the selected person covers the new frame, the seek bar is reloaded from the
     * selected menu's stored value.
     */
    private void onFrameChanged(long time) {
        refreshDetectRects(time);
        if (SegmentPool.getInstance().findContainTimeBodyAllSegment(time, EditStatus.selectedBody) == null) {
            refreshSeekBarValue();
        }
    }

    /**
     * Checked again after posting, since the panel may have become unavailable in the meantime.
     */
    private void onProgressDelayed(long time) {
        if (isUnavailable()) {
            return;
        }
        refreshDetectRects(time);
    }

    /**
     * After a seek, boxes are redrawn and control visibility re-evaluated, unless the activity has
     * gone away.
     */
    private void onSeekDelayed(long time) {
        if (isActivityGone()) {
            return;
        }

        refreshDetectRects(time);
        updateControlVisibility();
    }

    public final void applyStepPerson(SegmentStep<BodyAllEditInfo> segmentStep) {
        // A null step means person 0. A step for another person switches EditStatus.selectedBody;
        // while hidden nothing else changes.
        final int newPerson = segmentStep != null ? segmentStep.person : 0;
        if (newPerson != EditStatus.selectedBody) {
            if (!isPanelShowing()) {
                EditStatus.selectedBody = newPerson;
                return;
            }

            // While shown, the switch pauses playback and shows the boxes with the new person
            // selected. A tip with the one-based person number is shown, and editSegment is
            // cleared so callers select that person's segment.
            activity.pausePlayback();
            activity.refreshEditorView();
            EditStatus.selectedBody = newPerson;
            toggleButton.setSelected(true);
            refreshDetectRects(editHost.getDecoderPositionUs());
            String bodyName = String.format(getString(R.string.switch_body), newPerson + 1);
            activity.showTipAbove(true, bodyName);
            editSegment = null;
        }
    }

    public final void showMultiBodyHint(float[] points) {
        // Shown once per EditStatus flag and never on the manual tab. It pauses playback, draws
        // all boxes with the current person highlighted, and shows the choose-body tip.
        if (!EditStatus.showedMultiBodySelect &&
                menuType != 2) {
            EditStatus.setShowedMultiBodySelect();
            activity.pausePlayback();
            activity.refreshEditorView();
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedBody);
            activity.getPersonMarkView().setRects(FaceRectUtils.parseFaceRects(points));
            toggleButton.setSelected(true);
            showDetectTip(DetectData.InfoType.BODY, getString(R.string.choose_body_tip));
        }
    }

    public final void updateBodyHint(float[] points) {
        // The no-body toast is shown when landmarks exist with a first value of 0, the video is
        // paused, a menu is selected and the auto tab is open. Otherwise showToastDefault is
        // called with false.
        boolean visible = points != null && points[0] == 0 &&
                !activity.isPlaying() &&
                selectedMenu != null &&
                menuType == 1;
        activity.showToastDefault(visible, getString(R.string.no_body_tip));
    }

    /**
     * Skipped while highlightShowing. Boxes are only drawn while the toggle is selected, and the
     * toggle is hidden on the manual menus.
     */
    public final void refreshDetectRects(long time) {
        if (highlightShowing)
            return;
        float[] points = DetectUtils.getLandmarks(time);
        // Landmarks count as detected only when the first value exceeds 1. Otherwise the toggle is
        // hidden and the boxes cleared.
        final boolean detected = points != null && points[0] > 1;
        updateBodyHint(points);
        if (!detected) {
            hideView(toggleButton);
            activity.getPersonMarkView().setRects(null);
            return;
        }
        // Once a body is detected, the pending-action state is cleared and the toggle is shown on
        // the auto tab and hidden on the manual tab.
        clearActionPending();
        // 默认显示框
        toggleButton.setVisibility(menuType != 1 ? View.INVISIBLE : View.VISIBLE);
        if (toggleButton.isSelected()) {
            activity.getPersonMarkView().setSelectRect(EditStatus.selectedBody);
            final RectF[] faceRects = FaceRectUtils.parseFaceRects(points);
            activity.getPersonMarkView().setRects(faceRects);
        }
        // Called on every refresh; showMultiBodyHint's own flag limits it to one display.
        showMultiBodyHint(points);
    }

    /**
     * Runs after an edit ends, posted by onEditEnd, and re-evaluates control visibility unless the
     * activity has gone away.
     */
    private void onDelayedRefresh() {
        if (isActivityGone()) {
            return;
        }
        updateControlVisibility();
    }
}

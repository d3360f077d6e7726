/*
 * Runs the leg-slimming editor panel, which works in two modes: an automatic strength per selected
 * body (menu 1002), and manual regions placed with a drag-and-scale control (menu 1003). Edits
 * live in legs rounds held by RoundPool. The seek bar and the control view write into the current
 * round's AutoSlim or ManualSlim entry and then request a render. After each finished change,
 * pushLegsStep snapshots the round and the selected body onto stepStack, which undo and redo
 * replay while the panel is showing; while it is hidden they handle RoundSteps of edit type 5
 * instead. The pro state is recomputed from the auto intensities in every round, and usage events
 * are reported at done and save.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.PanelType;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.mode.DetectMode;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundLegsInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.render.image.editor.ImageEditor;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the base panel's round, step and pool machinery to RoundLegsInfo; edit type 5 marks its
 * steps in the shared undo history.
 */
public class EditLegsSlimPanel extends BaseEditPanel<RoundLegsInfo> {

    @BindView(R.id.adjust_sb)
    AdjustSeekBar adjustSb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.multi_body_iv)
    ImageView multiBodyIv;

    private MenuAdapter4 menuAdapter;
    /**
     * Exists only between onShow and onHide; createControlView adds it and removeControlView drops
     * it, so every helper that touches it checks for null first.
     */
    private SlimLegsControlView legsControlView;
    private List<MenuBean> menuBeans;
    /**
     * Null until the first menu pick; its id (1002 auto, 1003 manual) decides what the seek bar
     * edits and whether the control view is shown.
     */
    private MenuBean selectedMenu;
    /**
     * Cached result of updateProState and returned by isUsingPro; it is only accurate after
     * refreshPanel or onShow has run.
     */
    private boolean proMode;
    ConstraintLayout constraintLayout;

    /**
     * On the manual menu (1003), leaves multi-body picking, binds the control view to the round's
     * last manual slim and fits it to the current image rect; any other menu shows the identify
     * hint and hides the control. The controls and visibility are then refreshed for the new menu,
     * and one event is reported per menu inner name, plus a model-prefixed one when the activity
     * came from a model.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, data, clickUseInfo) -> {
        selectedMenu = data;
        switch (data.id) {
            case 1003:
                deselectMultiBody();
                syncControlWithSlim();
                restoreTransformRect();
                break;
            default:
                showIdentifyView();
                updateControlVisibility();
                break;
        }
        refreshControls();
        onMenuChanged();
        refreshMultiBodyVisibility();

        String eventId = "legs_" + data.innerName;
        EventReporter.report(eventId, "2.1.0");

        if (activity.fromModel) {
            EventReporter.report(String.format("model_legs_%s", data.innerName), "2.1.0");
        }
        return true;
    };

    /**
     * Start-of-drag prepares an entry to write into, each progress change applies live, and the
     * stop applies the final value and records one undo step for the whole drag.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar bar) {
            applySeekBarIntensity(bar, bar.getProgress());
            activity.setAdjusting(false);
            refreshGuidelines();
            // One snapshot per drag, taken after the final intensity is stored, so an undo reverts
            // the whole drag at once.
            pushLegsStep();
            refreshPanel();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar bar, int progress, boolean fromUser) {
            applySeekBarIntensity(bar, progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar bar) {
            activity.setAdjusting(true);
            refreshGuidelines();
            // applySeekBarIntensity only looks up entries and never creates them, so the entry
            // must exist before the first onProgressChanged. It is created before
            // syncControlWithSlim so that a new manual slim gets its tag onto the control view;
            // otherwise updateManualRect would skip it.
            ensureEditInfo();
            syncControlWithSlim();
        }
    };

    private final SurfaceControlView.ControlViewListener controlListener = new SurfaceControlView.ControlViewListener() {
        // Shared by move-end and scale-end: the control's geometry is written into the bound
        // manual slim, its position is kept, and the result is rendered and recorded as an undo
        // step.
        private void applyControlChange() {
            updateManualRect();
            saveControlPos();
            requestRender();
            pushLegsStep();
        }

        @Override
        public void onMoveEnd() {
            applyControlChange();
        }

        @Override
        public void onMoving() {

        }

        @Override
        public void onTouchUp() {
            activity.setAdjusting(false);
        }

        @Override
        public void onScaling() {

        }

        @Override
        public void onScaleEnd() {
            applyControlChange();
        }

        @Override
        public void onTouchDown() {
            // The first touch with no manual slim creates one and binds the control to it. Later
            // touches go through commitManualEdit, which starts a fresh slim only if the current
            // one has been adjusted, so each finished region stays in the round and the next drag
            // edits a new one.
            activity.setAdjusting(true);
            if (null == getManualSlim(false)) {
                addManualSlim();
                syncControlWithSlim();
            } else {
                commitManualEdit();
            }
        }
    };

    public EditLegsSlimPanel(ImageEditActivity activity) {
        super(activity, PanelType.Category.BODY);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The control view must exist before refreshControls and the menu selection below, which
        // bind and show it.
        createControlView();
        prepareRound();
        // Records the state on entry as the first step, so undo inside the panel can return to it.
        pushLegsStep();
        updateBodySelection();
        initMultiBodyClick();
        refreshGuidelines();
        refreshControls();
        updateUndoRedoState();
        updateProState(true);
        // Position 0 is the auto item built in initMenus; the selection is left alone when auto is
        // already selected.
        selectDefaultMenu();
        EventReporter.report("legs_enter", "2.1.0");
    }

    @Override
    protected void onInitView() {
        constraintLayout = ((ConstraintLayout) rootView);
        adjustSb.setSeekBarListener(seekBarListener);
        initMenus();
    }

    @Override
    public void onProStateChanged() {
        if (isOpened()) {
            refreshPanel();
        }
    }

    @Override
    protected void onDetectFinished(boolean clickUseInfo) {
        // Detection may change the body count, so the detect mode, the multi-body icon (without
        // numbers) and the identify hint are refreshed.
        updateDetectMode(getDetectMode());
        updateMultiBodyIcon(false);
        showIdentifyView();
    }

    @Override
    public void onImageTouch(MotionEvent event) {
        if (imageEditor == null) return;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // -1 clears the round shown by the filter while the finger is down; on release the
            // current round is shown again.
            imageEditor.getLegsFilter().setShowRoundId(-1);
            refreshGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getLegsFilter().setShowRoundId(getCurrentRoundId());
            refreshGuidelines();
        }
    }

    @Override
    public void onUndo(EditStep start, EditStep end) {
        if (!isShowing()) {
            // While hidden, only global steps of this panel's type (5) are reverted, from the
            // RoundStep pair; other types are left to their own panels.
            boolean isLegsEdit = start != null && start.editType == 5;
            if (isLegsEdit) {
                revertRoundStep((RoundStep<RoundLegsInfo>) start, (RoundStep<RoundLegsInfo>) end);
                refreshPanel();
            }
            return;
        }
        // prev() may give null at the bottom of the stack; applyFuncStep treats a missing step or
        // round as "no round" and deletes the current one.
        FuncStep<RoundLegsInfo> stateStep = stepStack.prev();
        applyFuncStep(stateStep);
        updateUndoRedoState();
        refreshPanel();
        refreshControls();
    }

    @Override
    public boolean isTouchEnabled() {
        if (!isOpened()) {
            return super.isTouchEnabled();
        }
        // Image touches are blocked while the multi-body picker is visible and active, so a tap
        // picks a body instead of editing.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    public void onRedo(EditStep end) {
        // A null step is treated as this panel's, so restoreRoundStep or a null FuncStep can
        // handle it.
        boolean isSlimEdit = end == null || end.editType == 5;
        if (!isSlimEdit) return;

        if (!isShowing()) {
            RoundStep<RoundLegsInfo> roundStep = (RoundStep<RoundLegsInfo>) end;
            restoreRoundStep(roundStep);
            refreshPanel();
        } else {
            FuncStep<RoundLegsInfo> stateStep = stepStack.next();
            applyFuncStep(stateStep);
            updateUndoRedoState();
            refreshPanel();
            refreshControls();
        }
    }

    @Override
    protected void onCancel() {
        // Only the panel-local history is dropped; the pro state is then recomputed from whatever
        // rounds remain in the pool.
        stepStack.clear();
        refreshPanel();
        EventReporter.report("legs_back", "2.1.0");
    }

    @Override
    protected void onDone() {
        stepStack.clear();
        refreshPanel();
        reportDoneEvents();
    }

    @Override
    public void onRestoreStep(RoundStep<RoundLegsInfo> roundStep) {
        // A copy goes into the pool, not the step's own round, so later edits to the pooled round
        // leave the stored step as it was.
        if (roundStep.round != null) {
            RoundPool.getInstance().addLegsRound(roundStep.round.instanceCopy());
        }
        refreshPanel();
    }

    @Override
    public void onSaveEvents() {
        if (!isOpened()) {
            return;
        }

        // All legs rounds are scanned, not just the current one. Auto counts as used when any
        // intensity is non-zero, manual when any slim reports adjusted(); either one also records
        // function 10.
        List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
        List<RoundLegsInfo.AutoSlim> autoSlims = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : rounds) {
            autoSlims.addAll(round.editInfo.autoInfos);
        }
        List<RoundLegsInfo.ManualSlim> manualSlims = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : rounds) {
            manualSlims.addAll(round.editInfo.manualInfos);
        }

        boolean usedAuto = false;
        for (RoundLegsInfo.AutoSlim slim : autoSlims) {
            if (GeometryUtil.isNotEqual(slim.autoIntensity, 0.0f)) {
                usedAuto = true;
                break;
            }
        }
        boolean usedManual = false;
        for (RoundLegsInfo.ManualSlim slim : manualSlims) {
            if (slim.adjusted()) {
                usedManual = true;
                break;
            }
        }
        if (usedAuto) {
            EventReporter.report("savewith_legs_auto", "2.1.0");
        }
        if (usedManual) {
            EventReporter.report("savewith_legs_manual", "2.1.0");
        }
        if (usedAuto || usedManual) {
            EventReporter.report("savewith_legs", "2.1.0");
            recordFunctionUsed(10);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        updateBodySelection();
        updateControlVisibility();
        removeControlView();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        // Clears the rounds shown by the legs filter once the panel and its control view are gone.
        imageEditor.getLegsFilter().clearRound();
    }

    @Override
    protected void onEditorReset() {
        if (imageEditor != null) {
            imageEditor.getLegsFilter().setPreviewRoundId(-1);
        }
    }

    @Override
    public int getEditType() {
        // Must match the literal 5 checked in onUndo and onRedo and stored in each FuncStep.
        return 5;
    }

    @Override
    public boolean isUsingPro() {
        return proMode;
    }

    @Override
    public DetectMode getDetectMode() {
        return bodyMode ? DetectMode.BODIES : DetectMode.LEGS;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_legs_slim_panel;
    }

    @Override
    protected void onBodySelected(int srcSelectedBody) {
        hideIdentifyView();
        // A negative index, or the body already selected, changes nothing; a real switch reloads
        // the controls for that body and records a step whose person field lets undo switch back.
        if (srcSelectedBody >= 0 && EditStatus.selectedBody != srcSelectedBody) {
            EditStatus.selectedBody = srcSelectedBody;
            refreshControls();
            pushLegsStep();
        }
    }

    @Override
    public void onImageRectChanged() {
        if (isShowing()) {
            restoreTransformRect();
        }
    }

    @Override
    public void onEditorIdle() {
    }

    @Override
    public void onCommitEdit() {
        commitManualEdit();
    }

    @Override
    public void onCommitVisibleEdit() {
        if (!isShowing()) {
            return;
        }
        commitManualEdit();
    }

    @Override
    public void onCancelMultiSelect() {
        if (!isShowing()) {
            return;
        }
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    protected EditRound<RoundLegsInfo> createRound(int targetIndex) {
        EditRound<RoundLegsInfo> round = new EditRound<>(targetIndex);
        round.editInfo = new RoundLegsInfo(round.id);
        // The new round is registered in the pool at once, so pool lookups by id find it.
        RoundPool.getInstance().addLegsRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteLegsRound(roundId);
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        float[] bodyBubbles = PanelType.bodyFaceMap.get(getImageKey());
        // The hint is shown only when this image has a body entry and its first value is not
        // positive; it is anchored to the second menu item, and null is returned in every other
        // case.
        if (bodyBubbles != null && !(bodyBubbles[0] > 0)) {
            activity.dismissTip();
            IdentifyControlView controlView = super.showIdentifyView();
            placeIdentifyView(controlView, menusRv.getChildAt(1));
            return controlView;
        } else {
            return null;
        }
    }

    private void revertRoundStep(RoundStep<RoundLegsInfo> start, RoundStep<RoundLegsInfo> end) {
        // image
        if (end != null && end.roundImage != null) {
            RoundStep.RoundImage roundImage = end.roundImage;
            loadImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.resetImage();
        }
        // round
        if (start == null) {
            RoundPool.getInstance().clearLegsRound();
        } else if (start.round != null) {
            RoundPool.getInstance().deleteLegsRound(start.round.id);
        }
    }

    private void refreshControls() {
        // The seek bar is set before the control is rebound; both read the same current round and
        // selected body.
        syncSeekBarProgress();
        syncControlWithSlim();
    }

    private void updateMultiBodyIcon(boolean showNum) {
        float[] bodyBubbles = PanelType.bodyFaceMap.get(getImageKey());
        // the first value holds the number of detected bodies
        boolean multi = (bodyBubbles != null && bodyBubbles[0] > 1.0f);
        if (!multi) {
            multiBodyIv.setVisibility(View.INVISIBLE);
            return;
        }
        multiBodyIv.setVisibility(View.VISIBLE);
        updateMultiIcon(bodyBubbles, showNum);
    }

    private void updateBodySelection() {
        int ownerId = getCurrentRoundId();
        imageEditor.getLegsFilter().setShowRoundId(ownerId);
    }

    private void copyRoundEditInfo(EditRound<RoundLegsInfo> end) {
        // The stored lists are written into the pooled round with the same id, keeping that
        // instance in place instead of replacing it; the id match is checked by the caller in
        // applyFuncStep.
        EditRound<RoundLegsInfo> sameRound = RoundPool.getInstance().findLegsRound(end.id);
        sameRound.editInfo.updateAutoInfos(end.editInfo.autoInfos);
        sameRound.editInfo.updateManualInfos(end.editInfo.manualInfos);
    }

    private void refreshGuidelines() {
        if (legsControlView == null || adjustSb == null)
            return;

        // Guidelines are hidden while the seek bar is dragged, while picking among several bodies,
        // and while comparing with the original.
        boolean canShow = !adjustSb.isTracking()
                && !multiBodyIv.isSelected() && !activity.isComparing();
        legsControlView.setShowGuidelines(canShow);
    }

    private void updateControlVisibility() {
        if (legsControlView == null) return;
        // GONE, not INVISIBLE, so a hidden control view takes no layout space; it is shown only
        // while the panel shows the manual menu.
        boolean shouldShowAsManually = isShowing() && selectedMenu != null && selectedMenu.id == 1003;
        legsControlView.setVisibility(shouldShowAsManually ? View.VISIBLE : View.GONE);
    }

    private void refreshPanel() {
        updateProState(false);
    }

    private void updateProState(boolean initSelect) {
        // Pro mode means an auto strength is in use by someone who is not pro. hasProAutoUsed also
        // sets each menu's usedPro flag, which the adapter refresh then draws as tags.
        proMode = hasProAutoUsed() && !VipManager.getInstance().isPro();
        activity.updateProTip(10, proMode);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void refreshMultiBodyVisibility() {
        // The icon shows only on the auto menu (1002) when more than one body is known; manual
        // regions are not tied to a body.
        boolean noFace = isShowing()
                && selectedMenu != null && selectedMenu.id == 1002;

        float[] bodyBubbles = PanelType.bodyFaceMap.get(getImageKey());
        boolean multi = (bodyBubbles != null && bodyBubbles[0] > 1.0f);
        boolean visible = noFace & multi;
        multiBodyIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void syncSeekBarProgress() {
        // With no menu selected the bar is hidden and nothing is read.
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        } else {
            adjustSb.setVisibility(View.VISIBLE);
        }
        switch (selectedMenu.id) {
            case 1002: {
                RoundLegsInfo.AutoSlim autoInfo = getAutoSlim(false);
                // Stored intensity is a fraction of the bar range; for example 0.35 with a max of
                // 100 gives progress 35, and a missing entry gives 0.
                int intensity = (int) ((autoInfo != null ? autoInfo.autoIntensity : 0) * adjustSb.getMax());
                adjustSb.setProgress(intensity);
            }
            break;
            case 1003: {
                RoundLegsInfo.ManualSlim manualInfo = getManualSlim(false);
                int intensity = (int) ((manualInfo != null ? manualInfo.intensity : 0) * adjustSb.getMax());
                adjustSb.setProgress(intensity);
            }
            break;
        }
    }

    private void updateUndoRedoState() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    private void applySeekBarIntensity(AdjustSeekBar bar, int progress) {
        if (selectedMenu == null) return;
        // For example, progress 50 of max 100 stores 0.5. A missing entry is skipped, which is why
        // onStartTrackingTouch creates one beforehand.
        float intensity = progress * 1.0f / bar.getMax();
        switch (selectedMenu.id) {
            case 1002: {
                RoundLegsInfo.AutoSlim autoInfo = getAutoSlim(false);
                if (autoInfo != null) {
                    autoInfo.autoIntensity = intensity;
                    requestRender();
                }
            }
            break;
            case 1003: {
                RoundLegsInfo.ManualSlim manualInfo = getManualSlim(false);
                if (manualInfo != null) {
                    manualInfo.intensity = intensity;
                    // A manual intensity change also refreshes the rect and angle from the control
                    // before rendering.
                    updateManualRect();
                    requestRender();
                }
            }
            break;
        }
    }

    private void updateManualRect() {
        RoundLegsInfo.ManualSlim manualInfo = getManualSlim(false);
        if (legsControlView == null || manualInfo == null
                || !manualInfo.toString().equals(legsControlView.getControlTag()))
            return;

        ImageEditor editor = imageEditor;
        if (editor != null) {
            Size imageSize = editor.getRenderInfo().getImageSize();
            // The image sits centred in the control layout; for example a 1080-wide layout and an
            // 800-wide image give left = 140.
            float top = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float left = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            Matrix inImageMatrix = activity.transformView.getTransformMatrix();
            PointF leftTop = legsControlView.getStartPoint(inImageMatrix, left, top);
            PointF bottomRight = legsControlView.getEndPoint(inImageMatrix, left, top);
            float radian = legsControlView.getRadian();
            manualInfo.rect.set(leftTop.x, leftTop.y, bottomRight.x, bottomRight.y);
            manualInfo.radian = radian;
        }
    }

    private void saveControlPos() {
        RoundLegsInfo.ManualSlim manualInfo = getManualSlim(false);
        if (legsControlView == null || manualInfo == null
                || !manualInfo.toString().equals(legsControlView.getControlTag()))
            return;

        ImageEditor editor = imageEditor;
        if (editor != null) {
            // Stored only for the bound slim; syncControlWithSlim later restores this position
            // when the slim is selected again.
            manualInfo.controlPos = legsControlView.getCurrentPos();
        }
    }

    private void createControlView() {
        // Only one control view exists at a time; a second show reuses it.
        if (legsControlView != null)
            return;

        PosInfo posInfo = new PosInfo();
        legsControlView = new SlimLegsControlView(activity, posInfo);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        legsControlView.setViewSize(getControlLayout().getWidth(), getControlLayout().getHeight());
        legsControlView.setDragIconTransform(true);
        // Starts invisible; updateControlVisibility reveals it only on the manual menu.
        legsControlView.setVisibility(View.INVISIBLE);
        getControlLayout().addView(legsControlView, lp);
        legsControlView.setControlListener(controlListener);

        Size imageSize = imageEditor.getRenderInfo().getImageSize();
        // The transform rect is the image size centred in the layout; for example a 1080x1920
        // layout and an 800x600 image give (140, 660, 940, 1260).
        float top = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
        float bottom = top + imageSize.getHeight();
        float left = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
        float right = left + imageSize.getWidth();
        legsControlView.setTransformRect(new RectF(left, top, right, bottom));
    }

    private void selectDefaultMenu() {
        boolean needDefault = selectedMenu == null || selectedMenu.id != 1002;
        if (needDefault) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void deselectMultiBody() {
        // Goes through a click so the picker's click handler runs its off branch, with its
        // guidelines refresh and event.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    private void ensureEditInfo() {
        // Creates the round and the entry the current menu edits, so that later lookups without
        // creation find something.
        if (selectedMenu == null) return;
        switch (selectedMenu.id) {
            case 1002:
                getAutoSlim(true);
                break;
            case 1003:
                getManualSlim(true);
                break;
        }
    }

    private void switchToBodies() {
        startDetect(DetectMode.BODIES);
    }

    private void restoreTransformRect() {
        // Does nothing without a control view or an image rect. After fitting, the new position is
        // saved into the bound slim so it follows the image.
        if (legsControlView == null) return;
        RectF imageCtrlRect = activity.transformView.getImageRect();
        if (imageCtrlRect == null) return;
        legsControlView.fitImageRect(imageCtrlRect);
        saveControlPos();
    }

    private RoundLegsInfo.ManualSlim addManualSlim() {
        // Passing true creates the current round if needed. The new slim starts at the control's
        // current position and is added through addManualInfo.
        EditRound<RoundLegsInfo> myRound = findCurrentRound(true);
        RoundLegsInfo.ManualSlim manualSlim = new RoundLegsInfo.ManualSlim();
        manualSlim.controlPos = legsControlView.getCurrentPos();
        myRound.editInfo.addManualInfo(manualSlim);
        return manualSlim;
    }

    private void removeControlView() {
        if (legsControlView != null) {
            getControlLayout().removeView(legsControlView);
            legsControlView = null;
        }
    }

    private void reportDoneEvents() {
        // Reports the fixed done events first, then auto and manual usage in every legs round,
        // using the same tests as onSaveEvents.
        EventReporter.report("legs_done", "2.1.0");
        EventReporter.report("waist_done", "2.1.0");

        List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
        List<RoundLegsInfo.AutoSlim> autoSlims = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : rounds) {
            autoSlims.addAll(round.editInfo.autoInfos);
        }
        List<RoundLegsInfo.ManualSlim> manualSlims = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : rounds) {
            manualSlims.addAll(round.editInfo.manualInfos);
        }

        boolean usedAuto = false;
        for (RoundLegsInfo.AutoSlim slim : autoSlims) {
            if (GeometryUtil.isNotEqual(slim.autoIntensity, 0.0f)) {
                usedAuto = true;
                break;
            }
        }
        boolean usedManual = false;
        for (RoundLegsInfo.ManualSlim slim : manualSlims) {
            if (slim.adjusted()) {
                usedManual = true;
                break;
            }
        }
        if (usedAuto) {
            EventReporter.report(String.format("legs_%s_done", "auto"), "2.1.0");
            EventReporter.report(String.format("model_legs_%s_done", "auto"), "2.1.0");
        }
        if (usedManual) {
            EventReporter.report(String.format("legs_%s_done", "manual"), "2.1.0");
            EventReporter.report(String.format("model_legs_%s_done", "manual"), "2.1.0");
        }
        if (usedAuto || usedManual) {
            EventReporter.report("legs_donewithedit", "2.1.0");
        }
    }

    private RoundLegsInfo.AutoSlim getAutoSlim(boolean autoCreate) {
        // Auto entries are kept per body: the lookup uses EditStatus.selectedBody and, when
        // creation is asked for, a new entry is tied to that index. Without creation, null comes
        // back if either the round or the entry is missing.
        EditRound<RoundLegsInfo> myRound = findCurrentRound(autoCreate);
        if (myRound == null) return null;
        RoundLegsInfo.AutoSlim slimInfo = myRound.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (slimInfo == null && autoCreate) {
            slimInfo = new RoundLegsInfo.AutoSlim();
            slimInfo.targetIndex = EditStatus.selectedBody;
            myRound.editInfo.addAutoInfo(slimInfo);
        }
        return slimInfo;
    }

    private RoundLegsInfo.ManualSlim getManualSlim(boolean autoCreate) {
        // Manual entries are not per body; the round's last manual entry is used, and one is added
        // only when creation is asked for.
        EditRound<RoundLegsInfo> myRound = findCurrentRound(autoCreate);
        if (myRound == null) return null;
        RoundLegsInfo.ManualSlim manualSlim = myRound.editInfo.findLastManualInfo();
        if (manualSlim == null && autoCreate) {
            manualSlim = addManualSlim();
        }
        return manualSlim;
    }

    private void initMenus() {
        menuBeans = new ArrayList<>(2);
        // Auto is index 0 and manual index 1, matching selectDefaultMenu and the hint anchor in
        // showIdentifyView.
        menuBeans.add(new MenuBean(1002, getString(R.string.menu_slim_legs_auto), R.drawable.selector_slim_legs_auto_menu, true, "auto"));
        menuBeans.add(new MenuBean(1003, getString(R.string.menu_slim_legs_manual), R.drawable.selector_function_manual, "manual"));
        menuAdapter = new MenuAdapter4();
        // Each item gets an equal share of the screen width; for example 1080 px across two items
        // gives 540 each.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuBeans.size());
        menuAdapter.setItemMargin(0);
        menuAdapter.setShowProTag(true);
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private void initMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            clickCount++;
            // Turning the picker on shows a numbered icon and starts body detection; turning it
            // off only updates the guidelines. Both report an event.
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.dismissTip();
                updateMultiBodyIcon(true);
                switchToBodies();
                refreshGuidelines();
                String eventId = "legs_multiple_on";
                EventReporter.report(eventId, "2.1.0");
            } else {
                multiBodyIv.setSelected(false);
                refreshGuidelines();
                String eventId = "legs_multiple_off";
                EventReporter.report(eventId, "2.1.0");
            }
        });
    }

    private void commitManualEdit() {
        RoundLegsInfo.ManualSlim manualInfo = getManualSlim(false);
        // Only an adjusted slim is committed: its state is recorded, a new empty slim is started,
        // and the control is rebound to it.
        if (manualInfo != null && manualInfo.adjusted()) {
            pushLegsStep();
            addManualSlim();
            refreshControls();
        }
    }

    private void pushLegsStep() {
        // The step holds instanceCopy of the current round rather than the pooled object, or null
        // when there is none, together with the selected body. A null round later makes
        // applyFuncStep delete the current round.
        EditRound<RoundLegsInfo> round = RoundPool.getInstance().findLegsRound(getCurrentRoundId());
        EditRound<RoundLegsInfo> ret = round != null ? round.instanceCopy() : null;
        FuncStep<RoundLegsInfo> stateStep = new FuncStep<>(5, ret, EditStatus.selectedBody);
        stepStack.push(stateStep);
        updateUndoRedoState();
    }

    private void addRoundCopy(EditRound<RoundLegsInfo> round) {
        EditRound<RoundLegsInfo> copy = round.instanceCopy();
        RoundPool.getInstance().addLegsRound(copy);
        // The copy becomes the panel's current round only while the panel is on screen.
        if (isShowing()) {
            currentRound = copy;
        }
    }

    private void applyFuncStep(FuncStep<RoundLegsInfo> stateStep) {
        // The body is switched first, so the round lookup and the tip match the step being
        // applied.
        switchSelectedBody(stateStep);
        if (stateStep != null && stateStep.round != null) {
            EditRound<RoundLegsInfo> myRound = findCurrentRound(false);
            if (myRound == null) {
                addRoundCopy(stateStep.round);
            } else if (myRound.id == stateStep.round.id) {
                copyRoundEditInfo(stateStep.round);
            }
        } else {
            // A step without a round means the state had no legs round, so the current one is
            // deleted and cleared.
            RoundPool.getInstance().deleteLegsRound(getCurrentRoundId());
            clearCurrentRound();
        }
        requestRender();
    }

    private void restoreRoundStep(RoundStep<RoundLegsInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        // restore extra round
        if (roundStep.round != null) {
            // A copy is pooled so the step keeps its own unchanged round.
            RoundPool.getInstance().addLegsRound(roundStep.round.instanceCopy());
        }
        if (!(roundStep.roundImage != null)) {
            return;
        }
        // image
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        loadImage(roundImage.path, roundImage.width, roundImage.height);
    }

    // Marks the pro menus whose effect is in use and tells whether any of them is
    private boolean hasProAutoUsed() {
        // With no menus built yet, nothing counts as pro.
        if (menuBeans == null) return false;

        List<EditRound<RoundLegsInfo>> rounds = RoundPool.getInstance().getLegsRoundList();
        List<RoundLegsInfo.AutoSlim> autoSlims = new ArrayList<>();
        for (EditRound<RoundLegsInfo> round : rounds) {
            autoSlims.addAll(round.editInfo.autoInfos);
        }

        boolean exitedPro = false;
        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }

            menuBean.usedPro = false;
            switch (menuBean.id) {
                case 1002:
                    for (RoundLegsInfo.AutoSlim slim : autoSlims) {
                        // The assignment keeps only the latest comparison and stops at the first
                        // non-zero intensity, so usedPro ends true exactly when some auto slim has
                        // a strength; an empty list leaves it false.
                        if (menuBean.usedPro = GeometryUtil.isNotEqual(slim.autoIntensity, 0.0f)) {
                            break;
                        }
                    }
                    break;
            }
            if (menuBean.usedPro) {
                exitedPro = true;
            }
        }
        return exitedPro;
    }

    private void syncControlWithSlim() {
        if (legsControlView == null)
            return;

        RoundLegsInfo.ManualSlim manualSlim = getManualSlim(false);
        if (legsControlView == null)
            return;
        // With no manual slim, or with the panel hidden, the control is unbound (tag null) and
        // reset to its original position.
        if (manualSlim == null || !isShowing()) {
            legsControlView.setControlTag(null);
            legsControlView.setPos(legsControlView.getOriginalPos());
            updateControlVisibility();
            return;
        } else {
            SlimControlPos slimControlPos = manualSlim.controlPos;
            // A slim without a position takes the control's original one, so it always has a
            // position stored.
            if (slimControlPos == null) {
                slimControlPos = legsControlView.getOriginalPos();
                manualSlim.controlPos = slimControlPos;
            }
            legsControlView.setControlTag(manualSlim.toString());
            // A copyInstance is passed, not the stored position, and the slim's position is
            // updated again only through saveControlPos.
            legsControlView.setPos(slimControlPos != null ? slimControlPos.copyInstance() : null);
            updateControlVisibility();
        }
    }

    private void showSwitchBodyToast() {
        // Bodies are shown 1-based; selected index 0 appears as 1.
        String msg = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, msg);
    }

    private void switchSelectedBody(FuncStep<RoundLegsInfo> stateStep) {
        // A null step means body 0. While hidden, only the shared selection changes; while
        // showing, the multi-select rect and a switch tip also follow.
        int ownerId = stateStep != null ? stateStep.person : 0;
        if (ownerId == EditStatus.selectedBody) return;
        if (!isShowing()) {
            EditStatus.selectedBody = ownerId;
            return;
        }
        EditStatus.selectedBody = ownerId;
        activity.getMultiSelectView().setSelectRect(EditStatus.selectedBody);
        activity.dismissTip();
        showSwitchBodyToast();
    }

}

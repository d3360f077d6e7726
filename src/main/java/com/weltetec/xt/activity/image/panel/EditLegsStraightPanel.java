/*
 * Drives the leg-straightening edit screen, which offers an automatic mode (menu id 1004) and a
 * manual mode (menu id 1005) over a shared round stored in RoundPool. Seek bar drags,
 * control-point drags and body picks write intensities or control positions into the current
 * round's RoundStraightInfo, then notify the editor and push a FuncStep copy of the round onto
 * stepManager for undo and redo. Undo and redo either replay those FuncSteps while the panel is
 * active, or restore RoundSteps from the global history when it is not. The selected body lives in
 * the static EditStatus.selectedBody, and body keypoints are read from DetectManager.bodyFaceMap.
 * onEnter must build the control view before a menu is selected, because the manual branch reads
 * its positions.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStraightInfo;
import com.weltetec.xt.r.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.StraightControlPos;
import com.weltetec.xt.view.manual.StraightControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.w.DetectManager;
import com.weltetec.xt.y.PanelType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto infos are kept per body, while manual mode always edits the last manual info of the round,
 * whichever body is selected.
 */
public class EditLegsStraightPanel extends BaseEditPanel<RoundStraightInfo> {

    @BindView(R.id.tv_straight_edit_tip)
    TextView straightTipTv;
    @BindView(R.id.sb_straight)
    AdjustSeekBar adjustSb;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.iv_multiple_body)
    ImageView multiBodyIv;

    /**
     * Set from rootView in initViews, so it is null before the views are bound.
     */
    ConstraintLayout rootLayout;

    private MenuAdapter4 menuAdapter;
    private List<MenuBean> menuList;
    /**
     * Created lazily by createControlView on the first onEnter and kept for later entries; several
     * helpers dereference it without a null check, so they need onEnter to have run.
     */
    private StraightControlView straightControl;
    private MenuBean selectedMenu;
    /**
     * Lets syncControlPos call activity.prepareEdit at most once per entry when body points are
     * first mapped; onEnter resets it to true.
     */
    private boolean firstLoad = true;
    /**
     * Cached result of the last updateProFlag call, returned by isProShown.
     */
    private boolean proShown;


    public EditLegsStraightPanel(ImageEditActivity activity) {
        super(activity, DetectManager.DetectType.BODY);
    }

    /**
     * A null step maps to body 0. When the body changes while the panel is inactive, only the
     * static is updated. When it is active, the editor is also prepared and the switch tip is
     * shown.
     */
    private void restoreSelectedBody(FuncStep<RoundStraightInfo> step) {
        int selectedBody = step != null ? step.person : 0;
        if (selectedBody == EditStatus.selectedBody) {
            return;
        }
        if (!isActiveFunc()) {
            EditStatus.selectedBody = selectedBody;
            return;
        }

        EditStatus.selectedBody = selectedBody;
        activity.prepareEdit();
        showSwitchBodyTip();
    }

    /**
     * Restores the image of the previous round step, or resets the renderer when there is none.
     * Then it removes the undone round from the pool, or every straight round when the opened step
     * carries no round.
     */
    private void undoStraightStep(RoundStep<RoundStraightInfo> round, RoundStep lastRound) {
        if (lastRound != null && lastRound.roundImage != null) {
            reloadImage(lastRound.roundImage.path, lastRound.roundImage.width, lastRound.roundImage.height);
        } else {
            imageEditor.getRenderer().reset();
        }
        if (round == null) {
            RoundPool.getInstance().clearStraightRound();
        } else if (round.round != null) {
            RoundPool.getInstance().deleteStraightRound(round.round.id);
        }
    }

    // 刷新进度条和控制点
    private void refreshControls() {
        // The seek bar is updated before the control points, and both read the info of the
        // currently selected body and menu.
        updateSeekBarProgress();
        syncControlPos();
    }

    // 更新多人图标
    private void updateMultiBodyIcon(boolean selectStatus) {
        // The first element is compared with 1 to detect several bodies; the remaining values are
        // keypoints.
        float[] face = DetectManager.bodyFaceMap.get(getPicIndex());
        boolean hasMutiBody = face != null && face[0] > 1;
        if (!hasMutiBody) {
            multiBodyIv.setVisibility(View.INVISIBLE);
        } else {
            multiBodyIv.setVisibility(View.VISIBLE);
            drawBodyPoints(face, selectStatus);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The root view is cast to ConstraintLayout, so the stub layout must use one as its root.
        rootLayout = (ConstraintLayout) rootView;
        adjustSb.setSeekBarListener(seekBarListener);
        adjustSb.setEndIconResource(R.drawable.bar_icon_legs_slimer);
        adjustSb.setStartIconResource(R.drawable.bar_icon_legs_wider);

        initMenus();
    }

    @Override
    public void onActivate() {
        if (isEditing()) {
            refreshProFlag();
        }
    }

    // 绑定
    private void bindRoundToEditor() {
        // Makes the editor render this panel's round, using the id from getRoundId.
        imageEditor.getRoundController().setActiveRound(getRoundId());
    }

    /**
     * Overwrites the auto and manual infos of the pool round that shares the step's id, instead of
     * replacing the pool entry. It assumes that round exists in the pool.
     */
    private void copyRoundInfo(EditRound<RoundStraightInfo> round) {
        EditRound<RoundStraightInfo> base = RoundPool.getInstance().findStraightRound(round.id);
        base.editInfo.updateAutoInfos(round.editInfo.getAutoInfos());
        base.editInfo.updateManualInfos(round.editInfo.getManualInfos());
    }

    // 更新指南
    private void updateGuidelines() {
        if (straightControl == null || adjustSb == null) {
            return;
        }
        // Guides appear only while the seek bar is idle, the multi-body toggle is off and the
        // activity is not busy.
        boolean visible = !adjustSb.isDragging()
                && !multiBodyIv.isSelected()
                && !activity.isBusy();
        straightControl.setShowGuidelines(visible);
    }

    // 更新是否显示
    private void updateControlVisibility() {
        if (straightControl != null) {
            // The manual control overlay shows only while the panel is active with the manual menu
            // (1005) selected.
            boolean show = isActiveFunc()
                    && selectedMenu != null
                    && selectedMenu.id == 1005;
            straightControl.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshProFlag() {
        updateProFlag(false);
    }

    private void updateProFlag(boolean forceUpdate) {
        // The pro badge requires both pro usage by some round and a non-VIP user.
        boolean isPro = hasProStraight() && !VipManager.getInstance().isPro();
        proShown = isPro;
        activity.setProState(38, proShown);

        // A full refresh redraws every menu item, so each one picks up the usedPro flag that
        // hasProStraight just recomputed.
        if (menuAdapter != null && isActiveFunc()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    // 更新多人按钮可见性
    private void updateMultiBodyVisibility() {
        // The multi-body button applies only to auto mode, because manual infos are not tied to a
        // body.
        boolean enable = isActiveFunc()
                && selectedMenu != null
                && selectedMenu.id == 1004;
        float[] face = DetectManager.bodyFaceMap.get(getPicIndex());
        boolean hasMultiBody = face != null && face[0] > 1;
        // Non-short-circuit AND on two booleans; the result equals the logical AND.
        boolean show = enable & hasMultiBody;
        multiBodyIv.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // 更新seekBar
    private void updateSeekBarProgress() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);

        switch (selectedMenu.id) {
            case 1004:
                RoundStraightInfo.AutoStraight autoStraight = getAutoStraight(false);
                float autoIntensity = autoStraight != null ? autoStraight.autoIntensity : 0f;
                // Inverse of applyIntensity with truncation: with max 100, an intensity of 0.357
                // gives progress 35.
                int autoProgress = (int) (adjustSb.getMax() * autoIntensity);
                adjustSb.setProgress(autoProgress);
                break;
            case 1005:
                RoundStraightInfo.ManualStraight manualStraight = getManualStraight(false);
                float manualIntensity = manualStraight != null ? manualStraight.manualIntensity : 0f;
                int manualProgress = (int) (adjustSb.getMax() * manualIntensity);
                adjustSb.setProgress(manualProgress);
                break;
        }
    }

    /**
     * Enables undo and redo from the panel's own step stack, not the global history.
     */
    private void updateUndoRedoState() {
        activity.setUndoRedoState(stepManager.hasPrev(), stepManager.hasNext());
    }

    // 应用调整参数
    private void applyIntensity(AdjustSeekBar sb, int progress) {
        if (selectedMenu == null) {
            return;
        }
        // Progress is normalised to 0..1. For example, progress 35 on a max of 100 gives 0.35.
        float intensity = progress * 1.0f / sb.getMax();

        switch (selectedMenu.id) {
            case 1004:
                // Passing false means nothing is created here; ensureCurrentInfo creates the info
                // when tracking starts, so a drag with no info does nothing.
                RoundStraightInfo.AutoStraight autoStraight = getAutoStraight(false);
                if (autoStraight != null) {
                    autoStraight.autoIntensity = intensity;
                    notifyRoundChanged();
                }
                break;
            case 1005:
                RoundStraightInfo.ManualStraight manualStraight = getManualStraight(false);
                if (manualStraight != null) {
                    manualStraight.manualIntensity = intensity;
                    // Manual mode refreshes the control overlay before notifying the editor, so
                    // the points and the image stay in step.
                    applyManualStraight();
                    notifyRoundChanged();
                }
                break;
        }
    }

    /**
     * 设置手控矫正的布局，将图像布局更新至控制控件
     */
    private void applyManualStraight() {
        // Passing true creates a manual info when the round has none, so the overlay always has a
        // layout to follow.
        RoundStraightInfo.ManualStraight manualStraight = getManualStraight(true);
        if (straightControl == null || manualStraight == null || imageEditor == null) {
            return;
        }
        Size size = imageEditor.getImageInfo().getSize();
        // dx and dy centre the image inside the overlay. For example, an overlay 1080 wide and an
        // image 900 wide give dx = 90.
        float dx = (getOverlayLayout().getWidth() - size.getWidth()) * 0.5f;
        float dy = (getOverlayLayout().getHeight() - size.getHeight()) * 0.5f;
        Matrix imageMatrix = activity.editHelper.getImageMatrix();
        straightControl.updateFromStraight(manualStraight, imageMatrix, dx, dy);
    }

    private void saveControlPos() {
        RoundStraightInfo.ManualStraight manualStraight = getManualStraight(false);
        if (straightControl == null || manualStraight == null || imageEditor == null) {
            return;
        }
        // Stores the overlay's current points into the last manual info, so undo copies and later
        // syncs restore them.
        manualStraight.controlPos = straightControl.getCurrentPos();
    }

    // 首个菜单的选定状态
    private void selectFirstMenu() {
        // Position 0 is the auto menu built by initMenus; the call is skipped when that menu is
        // already selected.
        if (selectedMenu == null || selectedMenu.id != 1004) {
            menuAdapter.callSelectPosition(0);
        }
    }

    // 取消多人点击
    private void resetMultiBody() {
        // Going through the click handler turns the toggle off with the same side effects and
        // event report as a tap.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /**
     * Makes sure an info exists for the selected menu before a drag starts, because applyIntensity
     * never creates one.
     */
    private void ensureCurrentInfo() {
        if (selectedMenu == null) {
            return;
        }
        switch (selectedMenu.id) {
            case 1004:
                getAutoStraight(true);
                break;
            case 1005:
                getManualStraight(true);
                break;
        }
    }

    private void enterBodySelectMode() {
        switchPanelType(PanelType.BODIES);
    }

    /**
     * 更新手控矫正控制点
     */
    private void resetControlRect() {
        if (straightControl == null) {
            return;
        }
        // Without a display rect the bounds are left unchanged and no position is saved.
        RectF rect = activity.editHelper.getDisplayRect();
        if (rect == null) {
            return;
        }

        straightControl.setBounds(rect);
        // Saved after setBounds, because fitting the control to new bounds can move its points.
        saveControlPos();
    }

    /**
     * Appends a new manual info holding the overlay's current points, creating the round if
     * needed. It needs straightControl to exist.
     */
    private RoundStraightInfo.ManualStraight createManualInfo() {
        EditRound<RoundStraightInfo> round = getEditRound(true);
        RoundStraightInfo.ManualStraight manualInfo = new RoundStraightInfo.ManualStraight();
        manualInfo.controlPos = straightControl.getCurrentPos();
        round.editInfo.addManualInfo(manualInfo);
        return manualInfo;
    }

    private void reportStraightDone() {
        //3.7.0编辑事件统计：
        //a.进入一键矫正页点一次完成，进行一次打点Straightdone
        //b.a的基础上，以下情况分别打点：
        // b1. 使用了自动矫正并点击了完成，打点Straightautodone；
        // b2. 使用了手控矫正并点击了完成，打点Straightmanualdone；
        // b3. 使用了自动矫正或手控矫正并点击完成，打点Straightdonewithedit;
        EventReporter.report("straight_done", "3.7.0");
        // Each of these events fires at most once per call, because each loop breaks on its first
        // match.
        List<EditRound<RoundStraightInfo>> list = RoundPool.getInstance().getStraightEditRoundList();

        List<RoundStraightInfo.AutoStraight> allAutoInfos = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : list) {
            allAutoInfos.addAll(round.editInfo.autoInfos);
        }
        boolean editAuto = false;
        for (RoundStraightInfo.AutoStraight autoInfo : allAutoInfos) {
            // Auto editing counts as done when any body's intensity is not zero, within
            // GeometryUtil's tolerance.
            if (!GeometryUtil.isEqual(autoInfo.autoIntensity, 0)) {
                EventReporter.report("straight_auto_done", "3.7.0");
                editAuto = true;
                break;
            }
        }

        List<RoundStraightInfo.ManualStraight> allManual = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : list) {
            allManual.addAll(round.editInfo.manualInfos);
        }
        boolean editManual = false;
        for (RoundStraightInfo.ManualStraight manualInfo : allManual) {
            // Manual editing counts as done when any manual info across all rounds reports
            // adjusted().
            if (manualInfo.adjusted()) {
                EventReporter.report("straight_manual_done", "3.7.0");
                editManual = true;
                break;
            }
        }

        if (editAuto || editManual) {
            EventReporter.report("straight_donewithedit", "3.7.0");
        }
    }

    /**
     * Auto infos are looked up by the selected body. With createNew set, a missing round and a
     * missing info for that body are both created and registered.
     */
    private RoundStraightInfo.AutoStraight getAutoStraight(boolean createNew) {
        EditRound<RoundStraightInfo> round = getEditRound(createNew);
        if (round == null) {
            return null;
        }
        RoundStraightInfo.AutoStraight straight = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (straight == null && createNew) {
            straight = new RoundStraightInfo.AutoStraight();
            straight.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(straight);
        }
        return straight;
    }

    /**
     * Only the last manual info is returned, because confirmManualIfAdjusted keeps appending new
     * ones after an adjustment.
     */
    private RoundStraightInfo.ManualStraight getManualStraight(boolean createNew) {
        EditRound<RoundStraightInfo> round = getEditRound(createNew);
        if (round == null) {
            return null;
        }
        RoundStraightInfo.ManualStraight manualInfo = round.editInfo.findLastManualInfo();
        if (manualInfo == null && createNew) {
            manualInfo = createManualInfo();
        }
        return manualInfo;
    }

    private void createControlView() {
        if (straightControl == null) {
            // The control starts hidden and is shown only by updateControlVisibility.
            straightControl = new StraightControlView(activity, new PosInfo());
            Size imageSize = imageEditor.getImageInfo().getSize();
            // Builds the image rectangle centred in the overlay. For example, a 1080x1920 overlay
            // and a 1080x1440 image give left 0, top 240, right 1080, bottom 1680.
            float top = (getOverlayLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float bottom = top + imageSize.getHeight();
            float left = (getOverlayLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float right = left + imageSize.getWidth();
            RectF transformRect = new RectF(left, top, right, bottom);
            straightControl.setTransformRect(transformRect);

            // -1 is MATCH_PARENT in both directions, so the control covers the whole overlay.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            straightControl.setViewSize(getOverlayLayout().getWidth(), getOverlayLayout().getHeight());
            straightControl.setDragIconTransform(true);
            straightControl.setVisibility(View.INVISIBLE);
            straightControl.setLimitListener(new StraightControlView.LimitListener() {
                @Override
                public void showLimitTip(String tip) {
                    activity.showTip(true, tip);
                }

                @Override
                public void onLimitEnd() {
                    // When a limited drag ends, the image is re-laid out and the clamped points
                    // are stored.
                    applyManualStraight();
                    saveControlPos();
                }
            });
            getOverlayLayout().addView(straightControl, lp);
            straightControl.setControlListener(controlListener);
        }
    }

    private void initMenus() {
        // 生成菜单
        menuList = new ArrayList<>(2);
        MenuBean menuBean = new MenuBean(1004, getString(R.string.menu_straight), R.drawable.selector_straight_legs_auto_menu, true, "auto");
        menuList.add(menuBean);

        MenuBean menuBean2 = new MenuBean(1005, getString(R.string.menu_manual_straight), R.drawable.selector_function_manual, true, "manual");
        menuList.add(menuBean2);
        // 初始化菜单
        menuAdapter = new MenuAdapter4();
        // Each of the two items gets half the screen width, so both always fit without scrolling.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / menuList.size());
        menuAdapter.setLeftMargin(0);
        menuAdapter.setAutoScroll(true);
        menuAdapter.setData(menuList);
        menuAdapter.setOnMenuSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private void setupMultiBodyToggle() {
        // Assigned again on each onEnter, which replaces the earlier listener instead of adding
        // one.
        multiBodyIv.setOnClickListener(v -> {
            clickCount++;
            if (!multiBodyIv.isSelected()) {
                // 手动点击
                multiBodyIv.setSelected(true);
                activity.prepareEdit();
                updateMultiBodyIcon(true);
                // Turning the toggle on switches the panel into body selection; onSelectBody then
                // receives the chosen body.
                enterBodySelectMode();
                updateGuidelines();

                // 一键矫正页，打开多人操作按键时，打点；
                EventReporter.report("straight_multiple_on", "2.1.0");
            } else {
                // 手动点击
                multiBodyIv.setSelected(false);
                updateGuidelines();

                // 一键矫正页，关闭多人操作按键时，打点；
                EventReporter.report("straight_multiple_off", "2.1.0");
            }
        });
    }

    private void pushUndoStep() {
        // Nothing is recorded while the panel is inactive, so background round changes never enter
        // the panel's stack.
        if (isActiveFunc()) {
            EditRound<RoundStraightInfo> round = RoundPool.getInstance().findStraightRound(getRoundId());
            if (round != null) {
                // The round is snapshotted so later edits do not alter the stored step. A null
                // round is still pushed, and replaying it deletes the round.
                round = round.instanceCopy();
            }
            // 36 matches getFuncType, and the step also remembers which body was selected.
            FuncStep<RoundStraightInfo> funcStep = new FuncStep<>(36, round, EditStatus.selectedBody);
            stepManager.push(funcStep);
            updateUndoRedoState();
        }
    }

    private void addRoundCopy(EditRound<RoundStraightInfo> round) {
        EditRound<RoundStraightInfo> newRound = round.instanceCopy();
        RoundPool.getInstance().addStraightRound(newRound);
        // The copy becomes the working round only while the panel is active; otherwise it just
        // sits in the pool.
        if (isActiveFunc()) {
            currentRound = newRound;
        }
    }

    /**
     * The body is restored first, because the later lookups and notifyRoundChanged use
     * EditStatus.selectedBody.
     */
    private void applyStep(FuncStep<RoundStraightInfo> step) {
        restoreSelectedBody(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteStraightRound(getRoundId());
            clearFuncRound();
        } else {
            EditRound<RoundStraightInfo> round = getEditRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                copyRoundInfo(step.round);
            }
        }
        notifyRoundChanged();
    }

    /**
     * Used for history outside the panel. A copy of the step's round goes into the pool, and the
     * image saved with the step is reloaded.
     */
    private void restoreRoundStep(RoundStep<RoundStraightInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addStraightRound(roundStep.round.instanceCopy());
        }
        // 还原当前图像
        if (roundStep.roundImage != null) {
            reloadImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }


    private boolean hasProStraight() {
        if (menuList == null) {
            return false;
        }
        // Rounds or edit infos that are null are skipped while gathering infos.
        List<EditRound<RoundStraightInfo>> straightEditRoundList = RoundPool.getInstance().getStraightEditRoundList();

        List<RoundStraightInfo.AutoStraight> allAutoInfos = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : straightEditRoundList) {
            if (round != null && round.editInfo != null) {
                allAutoInfos.addAll(round.editInfo.autoInfos);
            }
        }
        List<RoundStraightInfo.ManualStraight> allManual = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : straightEditRoundList) {
            if (round != null && round.editInfo != null) {
                allManual.addAll(round.editInfo.manualInfos);
            }
        }

        // usedPro is reset on every menu before it is recomputed, so flags from earlier calls
        // never remain. Menus not marked pro never count.
        boolean hasPro = false;
        for (MenuBean menuBean : menuList) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            switch (menuBean.id) {
                case 1004:
                    for (RoundStraightInfo.AutoStraight autoInfo : allAutoInfos) {
                        menuBean.usedPro = GeometryUtil.isEqual(autoInfo.autoIntensity, 0);
                        if (menuBean.usedPro) {
                            break;
                        }
                    }
                    break;
                case 1005:
                    for (RoundStraightInfo.ManualStraight straight : allManual) {
                        menuBean.usedPro = straight.adjusted();
                        if (menuBean.usedPro) {
                            break;
                        }
                    }
                    break;
            }
            // The result becomes true once any pro menu reports usage, and stays true.
            if (hasPro || menuBean.usedPro) {
                hasPro = true;
            }
        }
        return hasPro;
    }

    private void syncControlPos() {
        RoundStraightInfo.ManualStraight manualInfo = getManualStraight(false);
        // A stored manual info takes priority. Its points are copied into the control, and the
        // original layout is used and saved when none were stored.
        if (manualInfo != null && isActiveFunc()) {
            StraightControlPos pos = manualInfo.controlPos;
            if (pos == null) {
                pos = straightControl.getOriginalPos();
                manualInfo.controlPos = pos;
            }
            straightControl.setPos(pos != null ? pos.copyInstance() : null);
            updateControlVisibility();
        } else {
            float[] face = DetectManager.bodyFaceMap.get(getPicIndex());
            // With no manual info, the control points come from detected keypoints, provided the
            // first element shows at least one body.
            boolean hasFace = face != null && face[0] > 0;
            if (hasFace) {
                if (firstLoad) {
                    activity.prepareEdit();
                    firstLoad = false;
                }

                // The leading element is dropped, so index 0 of trimValid is the first keypoint of
                // body 0.
                float[] trimValid = new float[face.length - 1];
                System.arraycopy(face, 1, trimValid, 0, trimValid.length);
                Size imageSize = imageEditor.getImageInfo().getSize();
                Matrix matrix = activity.editHelper.getInverseMatrix();
                // Keypoints 11 to 16 feed the six handles: the even ones (12, 14, 16) go to the
                // left side and the odd ones (11, 13, 15) to the right.
                PointF leftTop = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 12);
                PointF rightTop = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 11);
                PointF leftMiddle = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 14);
                PointF rightMiddle = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 13);
                PointF leftBottom = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 16);
                PointF rightBottom = mapControlPoint(matrix, imageSize, trimValid, EditStatus.selectedBody, 15);
                straightControl.setPointsPos(leftTop, leftMiddle, leftBottom, rightTop, rightMiddle, rightBottom);
                updateControlVisibility();
            } else {
                // With no detected body, the control falls back to its original layout.
                straightControl.setPos(straightControl.getOriginalPos());
                updateControlVisibility();
            }
        }
    }

    // 每个人体占 34 个值（17 个点的 x、y）
    public PointF mapControlPoint(Matrix matrix, Size size, float[] points, int index, int i) {
        // The offset is body * 34 + point * 2. For example, body 1 and point 12 read x at 58 and y
        // at 59. The normalised values are scaled by the image size and shifted by the centring
        // offset. With an overlay 1080 wide, an image 900 wide and x 0.5, this gives 450 + 90 =
        // 540.
        PointF ptf = new PointF(points[index * 34 + i * 2] * size.getWidth() + (getOverlayLayout().getWidth() - size.getWidth()) * 0.5f,
                points[index * 34 + i * 2 + 1] * size.getHeight() + (getOverlayLayout().getHeight() - size.getHeight()) * 0.5f);
        // A null matrix leaves the point in overlay coordinates; otherwise it is mapped through
        // the inverse image matrix.
        if (matrix != null) {
            float[] mtp = {ptf.x, ptf.y};
            matrix.mapPoints(mtp);
            ptf.set(mtp[0], mtp[1]);
        }
        return ptf;
    }

    private void hideControlGuides() {
        if (straightControl != null) {
            straightControl.clearGuides();
        }
    }

    /**
     * After an adjusted manual edit, a fresh manual info is appended with the current points. The
     * adjusted one stays in the round, and further drags go to the new one.
     */
    private void confirmManualIfAdjusted() {
        RoundStraightInfo.ManualStraight current = getManualStraight(false);
        if (current != null && current.adjusted()) {
            createManualInfo();
            applyManualStraight();
            refreshControls();
        }
    }

    private void showSwitchBodyTip() {
        // 提示已切换人物
        String tip = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, tip);
    }

    @Override
    public void onStepRedo(EditStep editStep) {
        // A null step passes the check; any step with a type other than 36 belongs to another
        // function and is ignored.
        if (editStep != null && editStep.editType != 36) {
            return;
        }
        // While inactive, the step is treated as a global RoundStep and restored into the pool.
        if (!isActiveFunc()) {
            restoreRoundStep((RoundStep<RoundStraightInfo>) editStep);
            refreshProFlag();
            return;
        }

        // While active, the panel's own stack is advanced, and its step may be null.
        FuncStep<RoundStraightInfo> funcStep = stepManager.next();
        applyStep(funcStep);
        updateUndoRedoState();
        refreshProFlag();
        refreshControls();
    }

    @Override
    public void onRoundAdded(RoundStep editStep) {
        if (editStep != null) {
            // A copy goes to the pool, so later edits do not change the stored step.
            RoundPool.getInstance().addStraightRound(editStep.round.instanceCopy());
        }
        refreshProFlag();
    }

    @Override
    public void reportSaveEvents() {
        // No save events are sent unless this function has edits.
        if (!isEditing()) {
            return;
        }
        //3.7.0编辑事件统计：
        //保存时，根据编辑的功能进行打点；
        List<EditRound<RoundStraightInfo>> list = RoundPool.getInstance().getStraightEditRoundList();
        List<RoundStraightInfo.AutoStraight> allAutoInfos = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : list) {
            allAutoInfos.addAll(round.editInfo.autoInfos);
        }
        boolean editAuto = false;
        for (RoundStraightInfo.AutoStraight autoInfo : allAutoInfos) {
            if (!GeometryUtil.isEqual(autoInfo.autoIntensity, 0)) {
                editAuto = true;
                break;
            }
        }

        List<RoundStraightInfo.ManualStraight> allManual = new ArrayList<>();
        for (EditRound<RoundStraightInfo> round : list) {
            allManual.addAll(round.editInfo.manualInfos);
        }
        boolean editManual = false;
        for (RoundStraightInfo.ManualStraight manualInfo : allManual) {
            if (manualInfo.adjusted()) {
                editManual = true;
                break;
            }
        }

        // Each flag is computed the same way as in reportStraightDone, over every straight round
        // in the pool.
        if (editAuto) {
            EventReporter.report("savewith_straight_auto", "3.7.0");
        }
        if (editManual) {
            EventReporter.report("savewith_straight_manual", "3.7.0");
        }
        if (editAuto || editManual) {
            EventReporter.report("savewith_straight", "3.7.0");
            // The pool is marked as saved only when some auto or manual edit exists.
            notifySave(38);
        }
    }

    @Override
    protected void onEnter() {
        super.onEnter();

        // The control view must exist before selectFirstMenu, because the manual branch of the
        // menu listener syncs and refits it.
        createControlView();
        firstLoad = true;
        selectFirstMenu();
        // The round state is set up before pushUndoStep, so the first step stores the initial
        // round, which may be null.
        initRoundState();
        pushUndoStep();
        bindRoundToEditor();
        setupMultiBodyToggle();

        updateGuidelines();
        refreshControls();
        updateUndoRedoState();
        updateProFlag(true);

        EventReporter.report("straight_enter", "3.7.0");
    }

    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            applyIntensity(seekBar, seekBar.getProgress());
            activity.setTouchLock(false);
            // 拖动结束后，修改指南线可见性
            updateGuidelines();
            // Each drag pushes one undo step when it ends, not one per progress change.
            pushUndoStep();
            refreshProFlag();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Programmatic changes from updateSeekBarProgress pass fromUser false and are not
                // written back.
                applyIntensity(seekBar, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            // Touch lock and guide hiding come first; the info is then ensured so the moves that
            // follow have a target.
            activity.setTouchLock(true);
            updateGuidelines();
            ensureCurrentInfo();
            syncControlPos();
        }
    };

    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = ((position, menu, fromClick) -> {
        selectedMenu = menu;
        // tip 显示
        if (menu.id == 1005) {
            // Switching to manual turns off the multi-body toggle, then syncs the points and fits
            // them to the display rect.
            straightTipTv.setText(getString(R.string.manual_straight_tip));
            resetMultiBody();
            syncControlPos();
            resetControlRect();

            // 3.7.0 编辑事件统计：
            // 一键矫正页，单击手动按键，成功选中时，打点；
            EventReporter.report("straight_manual", "3.7.0");
        } else {
            straightTipTv.setText(getString(R.string.straight_tip));
            // In auto mode the identify tip may appear when detection found no body.
            createTipView();
            updateControlVisibility();

            // 3.7.0 编辑事件统计：
            // 一键矫正页，单击自动按键，成功选中时，打点；
            EventReporter.report("straight_auto", "3.7.0");
        }
        refreshControls();
        updatePanelView();
        updateMultiBodyVisibility();

        // Returning true accepts the selection.
        return true;
    });

    private final SurfaceControlView.ControlViewListener controlListener = new SurfaceControlView.ControlViewListener() {
        @Override
        public void onPointChanged() {
            // Point changes and releases both apply the layout, save the points, notify the editor
            // and push an undo step while the panel is active.
            applyChange();
        }

        @Override
        public void onPointMoving() {
        }

        @Override
        public void onTouchDown() {
            activity.setTouchLock(true);
        }

        @Override
        public void onTouchMove() {
        }

        @Override
        public void onPointReleased() {
            applyChange();
        }

        @Override
        public void onTouchUp() {
            activity.setTouchLock(false);
            // On release, a missing manual info is created from the current points and synced.
            // Otherwise the adjusted info is sealed by confirmManualIfAdjusted.
            RoundStraightInfo.ManualStraight manualInfo = getManualStraight(false);
            if (manualInfo == null) {
                createManualInfo();
                syncControlPos();
            } else {
                confirmManualIfAdjusted();
            }
        }

        private void applyChange() {
            if (isActiveFunc()) {
                applyManualStraight();
                saveControlPos();
                notifyRoundChanged();
                pushUndoStep();
            }
        }
    };

    @Override
    public void onConfirmEdit() {
        // Unlike onConfirm, this runs even while the panel is inactive.
        confirmManualIfAdjusted();
    }

    @Override
    public void onConfirm() {
        if (!isActiveFunc()) {
            return;
        }
        confirmManualIfAdjusted();
    }

    @Override
    public void onCancelMultiBody() {
        if (!isActiveFunc()) {
            return;
        }
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public boolean canLeave() {
        if (!isEditing()) {
            return super.canLeave();
        }
        // Leaving is blocked only while the multi-body button is visible and selected.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onTouchFeedback(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down no round is active; on ACTION_UP the panel's round is bound
        // again. Both cases refresh the guides.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getRoundController().setActiveRound(-1);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getRoundController().setActiveRound(getRoundId());
            updateGuidelines();
        }
    }

    @Override
    public void onControlChanged() {
        if (isActiveFunc()) {
            // Refits the control to the new display rect and saves the resulting points.
            resetControlRect();
        }
    }

    @Override
    public void onStepUndo(EditStep openedStep, EditStep prevStep) {
        // While inactive, only global steps of type 36 are undone, using the previous step to
        // restore the image.
        if (!isActiveFunc()) {
            if (openedStep != null && openedStep.editType == 36) {
                undoStraightStep((RoundStep<RoundStraightInfo>) openedStep, (RoundStep<RoundStraightInfo>) prevStep);
                refreshProFlag();
            }
            return;
        }
        FuncStep<RoundStraightInfo> funcStep = stepManager.prev();
        applyStep(funcStep);
        updateUndoRedoState();
        refreshProFlag();
        refreshControls();
    }

    @Override
    protected void onCloseCleanup() {
        if (imageEditor != null) {
            // -1 is passed as the round id, meaning no round is displayed.
            imageEditor.getRoundController().setDisplayRound(-1);
        }
    }

    @Override
    protected void onPreview(boolean restore) {
        setPanelType(getMode());
        updateMultiBodyIcon(false);
        createTipView();
    }

    @Override
    public int getFuncType() {
        return 36;
    }

    @Override
    protected void onCancel() {
        // The panel's undo stack is emptied on both cancel and apply; only apply reports done
        // events.
        stepManager.clear();
        refreshProFlag();
        EventReporter.report("straight_back", "3.7.0");
    }

    @Override
    protected void onApply() {
        stepManager.clear();
        refreshProFlag();
        reportStraightDone();
    }

    @Override
    public PanelType getMode() {
        // bodyMode switches the mode to body selection.
        return bodyMode ? PanelType.BODIES : PanelType.STRAIGHT;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_legs_straight_panel;
    }

    @Override
    protected void onSelectBody(int selectedBody) {
        // A negative index or the body already selected changes nothing after the edit state is
        // cleared. A new body refreshes the controls and records an undo step.
        clearEditState();

        if (selectedBody >= 0) {
            if (EditStatus.selectedBody != selectedBody) {
                EditStatus.selectedBody = selectedBody;
                refreshControls();
                pushUndoStep();
            }
        }
    }

    @Override
    protected EditRound<RoundStraightInfo> createRound(int index) {
        // The round is registered in the pool as soon as it is created, and its info is built from
        // the round's id.
        EditRound<RoundStraightInfo> round = new EditRound<>(index);
        round.editInfo = new RoundStraightInfo(round.id);
        RoundPool.getInstance().addStraightRound(round);
        return round;
    }

    @Override
    protected void removeRound(int roundId) {
        RoundPool.getInstance().deleteStraightRound(roundId);
    }

    @Override
    public boolean isProShown() {
        return proShown;
    }

    @Override
    protected IdentifyControlView createTipView() {
        float[] points = DetectManager.bodyFaceMap.get(getPicIndex());
        // 识别结果中没有人体时，显示识别提示
        if (points == null || points[0] > 0) {
            return null;
        }
        activity.prepareEdit();

        IdentifyControlView tipView = super.createTipView();
        // The tip is anchored to the second child of the menu list.
        attachIdentifyView(tipView, menusRv.getChildAt(1));
        return tipView;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The round is bound again before the controller is cleared, and the control and guides
        // are hidden. The multi-body toggle is reset so the next entry starts unselected.
        bindRoundToEditor();
        updateControlVisibility();
        hideControlGuides();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        imageEditor.getRoundController().clearRound();
    }
}

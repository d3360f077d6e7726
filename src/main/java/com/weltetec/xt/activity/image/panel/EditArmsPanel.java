/*
 * Slims arms in an image from a body-editing panel. A horizontal menu picks either one of five
 * automatic targets, tuned with an intensity seek bar and a radius seek bar, or a manual mode
 * driven by a draggable slim-control overlay. Edits live in RoundArmsInfo objects kept in the
 * shared RoundPool under the current round id, with one AutoArmsInfo per body index
 * (EditStatus.selectedBody) and a list of ManualArmsInfo entries. Each finished gesture pushes a
 * FuncStep snapshot onto the panel's steps. Undo and redo replay those snapshots while the panel
 * shows, and apply the activity's RoundStep records while it is hidden. Detection data from
 * PanelType.bodyFaceMap decides which menus are enabled and whether the multi-body toggle appears.
 */
package com.weltetec.xt.activity.image.panel;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.ArmsMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.data.PanelType;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.identify.IdentifyType;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundArmsInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.ArmsRadiusView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Panel in the BODY group; its RoundArmsInfo type argument types the rounds that the base-class
 * round helpers create and return.
 */
public class EditArmsPanel extends BaseEditPanel<RoundArmsInfo> {

    @BindView
    SmartRecyclerView menusRv;
    @BindView
    ImageView multiBodyIv;
    @BindView
    AdjustSeekBar intensitySb;
    @BindView
    AdjustSeekBar radiusSb;

    // data
    private List<MenuBean> menuBeans;
    /**
     * Adapter over menuBeans that also holds the per-id availability flags, which are checked
     * before any selection is accepted.
     */
    private ArmsMenuAdapter menuAdapter;
    /**
     * Menu being edited; null before the first pick and after onHide, and every method here that
     * branches on its id returns early or does nothing while it is null.
     */
    private MenuBean selectedMenu;
    /**
     * Exists only between onShow and onHide; created by initRadiusView and dropped by
     * removeRadiusView.
     */
    private ArmsRadiusView radiusView;
    /**
     * Exists only between onShow and onHide; createManualInfo dereferences it without a check, so
     * manual entries can only be created while it exists.
     */
    private SlimControlView slimControlView;
    /**
     * Cached by updateEditEnabled: true when some menu reports pro usage and the user is not pro;
     * isProLocked returns it.
     */
    private boolean editEnabled;

    public EditArmsPanel(ImageEditActivity activity) {
        super(activity, PanelType.Group.BODY);
    }

    /**
     * Returns false and leaves selectedMenu untouched when the id is marked unavailable, or when
     * the all-arms menu 3100 is picked while the restore dialog opens instead. Otherwise it stores
     * the pick and then refreshes the seek bars, the multi-body toggle and the manual overlay, in
     * that order. The identify view is offered for every menu except manual (3105).
     */
    private SelectableAdapter.MenuSelectListener<MenuBean> menuSelectListener = (pos, menuBean, isByUser) -> {
        // 选中不可用
        if (!menuAdapter.isAvailable(menuBean.id)) {
            // 点击自动功能，但是当前识别关键点不可用，提示不准确
            ToastUtils.showShort(getString(R.string.image_arm_identify_inaccurate_tip));
            return false;
        }

        // showRestorePopup opens the dialog as a side effect, and its confirm path selects 3100 by
        // itself.
        if (menuBean.id == 3100 && showRestorePopup()) {
            return false;
        }
        menusRv.smartShow(pos);
        selectedMenu = menuBean;

        if (menuBean.id != 3105) {
            showIdentifyView();
        }
        refreshSeekBars();
        updateMultiBodyIvState();
        updateManualVisibility();
        EventReporter.report("arms_" + menuBean.name, "3.8.0");
        return true;
    };

    private boolean isAutoMenuSelected() {
        return selectedMenu != null && isAutoMenuId(selectedMenu.id);
    }

    /**
     * The five automatic menu ids; initMenus adds only 3105 (manual) as the other selectable item,
     * besides the dividers.
     */
    private boolean isAutoMenuId(int menuId) {
        return menuId == 3100
                || menuId == 3101
                || menuId == 3103
                || menuId == 3102
                || menuId == 3104;
    }

    /**
     * Checks whether any of the six arm points (indices 5 to 10) of the selected body is valid.
     * data[0] is the body count, as in the data[0] > 1 tests below. No map entry returns true, so
     * the identify hint is not shown. Example: data[0] == 0 gives false, and data == null gives
     * true.
     */
    private boolean hasSelectedBodyPoints() {
        float[] data = PanelType.bodyFaceMap.get(getDetectKey());
        if (data != null && data[0] != 0) {
            for (int i = 0; i < data[0]; i++) {
                PointF leftShoulder = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 6);
                PointF leftElbow = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 8);
                PointF leftWrist = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 10);
                PointF rightShoulder = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 5);
                PointF rightElbow = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 7);
                PointF rightWrist = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 9);
                if (FaceRectUtils.isValid(leftShoulder)
                        || FaceRectUtils.isValid(leftElbow)
                        || FaceRectUtils.isValid(leftWrist)
                        || FaceRectUtils.isValid(rightShoulder)
                        || FaceRectUtils.isValid(rightElbow)
                        || FaceRectUtils.isValid(rightWrist)) {
                    return true;
                }
            }
            return false;
        }
        return data == null;
    }

    /**
     * Toggles multiBodyIv's selected state. Turning it on also dismisses tips and forces the body
     * chooser through updateMultiBodyVisibility(true). Both directions recompute guidelines,
     * because a selected toggle hides them.
     */
    private void initMultiBodyToggle() {
        multiBodyIv.setOnClickListener(v -> {
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.dismissTips();
                updateMultiBodyVisibility(true);
                updateGuidelines();
                EventReporter.report("arms_multiple_on", "2.7.0");
            } else {
                multiBodyIv.setSelected(false);
                updateGuidelines();
                EventReporter.report("arms_multiple_off", "2.7.0");
            }
        });
    }

    /**
     * Records the current round for undo; the step holds instanceCopy's result rather than the
     * pooled round. A missing round gives a null copy, which restoreArmsStep turns into deleting
     * the round. The step also stores selectedBody, so undo can switch back to the body it was
     * recorded on.
     */
    private void pushArmsStep() {
        EditRound<RoundArmsInfo> round = RoundPool.getInstance().findArmsRound(getCurRoundId());
        EditRound roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundArmsInfo> funcStep = new FuncStep<>(38, roundCopy, EditStatus.selectedBody);
        steps.push(funcStep);
        updateUndoRedo();
    }

    /**
     * Adds a copy of the step's round to the pool; it becomes curRound only while the panel shows.
     */
    private void saveRoundCopy(EditRound<RoundArmsInfo> sourceRound) {
        EditRound<RoundArmsInfo> roundCopy = sourceRound.instanceCopy();
        RoundPool.getInstance().addArmsRound(roundCopy);
        if (isShowing()) {
            curRound = roundCopy;
        }
    }

    /**
     * The body switch comes first so that getCurRound and the refreshes after it work on the
     * step's body. A null step or round deletes the pooled round and clears the current one. With
     * no current round, a copy is added; with the same id, infos are merged in place; a different
     * id is left alone.
     */
    private void restoreArmsStep(FuncStep<RoundArmsInfo> funcStep) {
        switchBodyForStep(funcStep);
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteArmsRound(getCurRoundId());
            clearCurRound();
            return;
        }

        EditRound<RoundArmsInfo> curRound = getCurRound(false);
        if (curRound == null) {
            saveRoundCopy(funcStep.round);
        } else if (curRound.id == funcStep.round.id) {
            updateRoundInfos(funcStep.round);
        }
    }

    /**
     * Replays an activity-level step while the panel is hidden: it pools a copy of the step's
     * round and reloads the saved image when there is one. A null step does nothing.
     */
    private void applyRoundStep(RoundStep step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            EditRound<RoundArmsInfo> stepRound = step.round;
            EditRound roundCopy = stepRound.instanceCopy();
            RoundPool.getInstance().addArmsRound(roundCopy);
        }
        if (step.roundImage != null) {
            RoundStep.RoundImage image = step.roundImage;
            loadRoundImage(image.path, image.width, image.height);
        }
    }

    /**
     * Recomputes usedPro for each menu from every arms round in the pool, not just the current
     * one, and returns whether any menu is flagged. An automatic menu is flagged when any body in
     * any round has a nonzero value in its field; 3105 is flagged when any manual entry has
     * nonzero intensity. Example: body 0 with leftForearmIntensity 0.3 flags 3101 and returns
     * true. It returns false before initMenus has run.
     */
    private boolean refreshMenuUsedPro() {
        if (menuBeans == null) {
            return false;
        }
        List<EditRound<RoundArmsInfo>> armsEditRoundList = RoundPool.getInstance().getArmsEditRoundList();
        List<RoundArmsInfo.AutoArmsInfo> autoInfos = new ArrayList<>();
        List<RoundArmsInfo.ManualArmsInfo> manualInfos = new ArrayList<>();
        for (EditRound<RoundArmsInfo> round : armsEditRoundList) {
            autoInfos.addAll(round.editInfo.autoArmsInfos);
            manualInfos.addAll(round.editInfo.manualArmsInfos);
        }

        boolean usedPro = false;
        for (MenuBean menuBean : menuBeans) {
            // The reset comes before the OR-accumulation so that a menu whose edits were undone
            // loses its flag.
            menuBean.usedPro = false;
            for (RoundArmsInfo.AutoArmsInfo autoInfo : autoInfos) {
                if (menuBean.id == 3100) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(autoInfo.allIntensity, 0);
                } else if (menuBean.id == 3101) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(autoInfo.leftForearmIntensity, 0);
                } else if (menuBean.id == 3102) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(autoInfo.leftUpperarmIntensity, 0);
                } else if (menuBean.id == 3103) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(autoInfo.rightForearmIntensity, 0);
                } else if (menuBean.id == 3104) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(autoInfo.rightUpperarmIntensity, 0);
                }
            }
            if (menuBean.id == 3105) {
                for (RoundArmsInfo.ManualArmsInfo manualInfo : manualInfos) {
                    menuBean.usedPro |= GeometryUtil.isNotEqual(manualInfo.intensity, 0);
                    // One nonzero manual intensity is enough, so the scan stops there.
                    if (menuBean.usedPro) {
                        break;
                    }
                }
            }
            usedPro |= menuBean.usedPro;
        }
        return usedPro;
    }

    /**
     * Places the slim control where the last manual entry left it. A missing stored position is
     * filled from the view's original position and saved back, so later restores agree. The view
     * receives copyInstance's result instead of the stored object. With no entry, or while hidden,
     * it falls back to the original position.
     */
    private void restoreManualControlPos() {
        RoundArmsInfo.ManualArmsInfo manualArmInfo = getManualArmsInfo(false);
        if (manualArmInfo != null && isShowing()) {
            SlimControlPos pos = manualArmInfo.controlPos;
            if (pos == null) {
                pos = slimControlView.getOriginalPos();
                manualArmInfo.controlPos = pos;
            }
            if (pos != null) {
                pos = pos.copyInstance();
            }
            slimControlView.setPos(pos);
            updateManualVisibility();
        } else {
            slimControlView.setPos(slimControlView.getOriginalPos());
            updateManualVisibility();
        }
    }

    /**
     * Closes a manual edit only when the last entry reports isAdjusted. It records a step, then
     * appends a fresh entry at the control's current position, so the next drag edits a new entry
     * and the finished one stays in the round. refreshSeekBars then reads the new entry.
     */
    private void finishManualAdjust() {
        RoundArmsInfo.ManualArmsInfo manualArmInfo = getManualArmsInfo(false);
        if (manualArmInfo == null || !manualArmInfo.isAdjusted()) {
            return;
        }
        pushArmsStep();
        createManualInfo();
        refreshSeekBars();
    }

    /**
     * Only fills a missing position; it never overwrites one already stored.
     */
    private void initManualControlPos() {
        RoundArmsInfo.ManualArmsInfo manualArmInfo = getManualArmsInfo(false);
        if (manualArmInfo != null && manualArmInfo.controlPos == null) {
            manualArmInfo.controlPos = slimControlView.getCurrentPos();
        }
    }

    private void showSwitchBodyTip() {
        // The shown number is 1-based, so body index 0 reads as 1.
        String content = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTopTip(true, content);
    }

    /**
     * The target is the step's person, or 0 for a null step; nothing happens if it is already
     * selected. While hidden, only the static selection changes. While showing, it also moves the
     * selection rectangle and shows the switch tip.
     */
    private void switchBodyForStep(FuncStep<RoundArmsInfo> funcStep) {
        int targetBody = funcStep != null ? funcStep.person : 0;
        if (targetBody == EditStatus.selectedBody) {
            return;
        }
        boolean showFaceEdit = isShowing();
        if (!showFaceEdit) {
            EditStatus.selectedBody = targetBody;
            return;
        }

        EditStatus.selectedBody = targetBody;
        activity.getSelectView().setSelectRect(EditStatus.selectedBody);
        activity.refreshSelectRect();

        showSwitchBodyTip();
    }

    /**
     * Undo while hidden. The image is reloaded from curEditStep's saved image, or reset through
     * the editor when there is none. A null lastEditStep clears every arms round; otherwise only
     * the round it carries is deleted.
     */
    private void restoreArmsRounds(RoundStep<RoundArmsInfo> lastEditStep, RoundStep<RoundArmsInfo> curEditStep) {
        if (curEditStep != null && curEditStep.roundImage != null) {
            loadRoundImage(curEditStep.roundImage.path, curEditStep.roundImage.width, curEditStep.roundImage.height);
        } else {
            editor.resetImage();
        }
        if (lastEditStep == null) {
            RoundPool.getInstance().clearArmsRound();
        } else if (lastEditStep.round != null) {
            RoundPool.getInstance().deleteArmsRound(lastEditStep.round.id);
        }
    }

    /**
     * Enables each partial menu when either endpoint of that segment is valid for the selected
     * body. Example: left elbow invalid and left wrist valid enables 3101; if the left shoulder is
     * also invalid, 3102 is disabled. 3100 and 3105 are never changed here, and nothing changes
     * without detection or with zero bodies.
     */
    private void refreshArmsAvailability() {
        float[] data = PanelType.bodyFaceMap.get(getDetectKey());
        if (data == null || data[0] == 0) {
            return;
        }
        PointF leftShoulder = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 6);
        PointF leftElbow = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 8);
        PointF leftWrist = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 10);
        PointF rightShoulder = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 5);
        PointF rightElbow = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 7);
        PointF rightWrist = FaceRectUtils.getBodyPoint(data, EditStatus.selectedBody, 9);

        boolean leftForeArmAvailable = FaceRectUtils.isValid(leftElbow)
                || FaceRectUtils.isValid(leftWrist);
        menuAdapter.setAvailable(3101, leftForeArmAvailable);

        boolean leftUpperArmAvailable = FaceRectUtils.isValid(leftElbow)
                || FaceRectUtils.isValid(leftShoulder);
        menuAdapter.setAvailable(3102, leftUpperArmAvailable);

        boolean rightForeArmAvailable = FaceRectUtils.isValid(rightElbow)
                || FaceRectUtils.isValid(rightWrist);
        menuAdapter.setAvailable(3103, rightForeArmAvailable);

        boolean rightUpperArmAvailable = FaceRectUtils.isValid(rightElbow)
                || FaceRectUtils.isValid(rightShoulder);
        menuAdapter.setAvailable(3104, rightUpperArmAvailable);

        menuAdapter.notifyDataSetChanged();
        // Runs after the flags change, so it can move the selection off a menu that has just been
        // disabled.
        selectAvailableMenu();
    }

    /**
     * Shows the toggle only for more than one detected body; force is true only from the toggle
     * click.
     */
    private void updateMultiBodyVisibility(boolean force) {
        float[] data = PanelType.bodyFaceMap.get(getDetectKey());
        boolean multiBody = data != null && data[0] > 1;
        if (multiBody) {
            multiBodyIv.setVisibility(View.VISIBLE);
            showMultiBody(data, force);
        } else {
            multiBodyIv.setVisibility(View.GONE);
        }
    }

    /**
     * Points the arms render at the current round id; called on both show and hide.
     */
    private void syncBodyEditTarget() {
        editor.getArmsRender().setRoundId(getCurRoundId());
    }

    /**
     * Writes into the pooled round with the same id, so the pooled object stays the one the render
     * and helpers already hold.
     */
    private void updateRoundInfos(EditRound<RoundArmsInfo> round) {
        EditRound<RoundArmsInfo> curRound = RoundPool.getInstance().findArmsRound(round.id);
        curRound.editInfo.updateAutoInfos(round.editInfo.autoArmsInfos);
        curRound.editInfo.updateManualInfos(round.editInfo.manualArmsInfos);
    }

    /**
     * Guidelines are hidden while the intensity bar is dragged, while the multi-body toggle is
     * selected, or while the activity is comparing. Nothing changes when the panel is locked or
     * the overlay is absent.
     */
    private void updateGuidelines() {
        if (!isLocked()) {
            if (slimControlView != null) {
                boolean showGuidelines = !intensitySb.isDragging()
                        && !multiBodyIv.isSelected()
                        && !activity.isComparing();
                slimControlView.setShowGuidelines(showGuidelines);
            }
        }
    }

    private void updateManualVisibility() {
        if (slimControlView != null) {
            // The overlay shows only in manual mode while the panel is showing.
            boolean show = isShowing() && selectedMenu != null && selectedMenu.id == 3105;
            slimControlView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void addMenuDecoration() {
        // Attaches the decoration once, so showing the panel again does not stack decorations.
        if (menusRv.getItemDecorationCount() <= 0) {
            menuAdapter.attachDecoration(menusRv);
        }
    }

    /**
     * Passes the lock flag to the activity under function id 40; the adapter is rebound only while
     * the panel shows.
     */
    private void updateEditEnabled() {
        editEnabled = refreshMenuUsedPro() && !VipManager.getInstance().isPro();
        activity.setFuncProUsed(40, editEnabled);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Visible only while showing, with an automatic menu selected and more than one body. It uses
     * INVISIBLE, which keeps the layout space, whereas updateMultiBodyVisibility uses GONE.
     */
    private void updateMultiBodyIvState() {
        boolean sbVisible = isShowing()
                && isAutoMenuSelected();
        float[] data = PanelType.bodyFaceMap.get(getDetectKey());
        boolean multiBody = data != null && data[0] > 1;
        boolean visible = sbVisible & multiBody;
        multiBodyIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void setRadiusIntensity(float radius) {
        if (radiusView != null) {
            radiusView.setIntensity(radius);
        }
    }

    /**
     * The radius preview appears only when a radius drag starts while the intensity bar is at 0.
     * Its value is the intensity fraction: progress 25 of max 100 gives 0.25. No selection or
     * manual mode skips this.
     */
    private void updateRadiusView(boolean checkFirstIntensity) {
        if (selectedMenu == null || selectedMenu.id == 3105) {
            return;
        }
        boolean show = checkFirstIntensity && intensitySb.getProgress() == 0;
        float intensity = (float) intensitySb.getProgress() / intensitySb.getMax();
        radiusView.setIntensity(intensity);
        radiusView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the selected menu's stored values into the bars without the user flag. The automatic
     * branches pass true, so just selecting a menu creates the round and the body's info if they
     * are missing. Both left menus show leftArmRadius and both right menus show rightArmRadius.
     * Example: 0.37 on max 100 sets 37; the cast truncates, so 0.999 gives 99.
     */
    private void refreshSeekBars() {
        if (selectedMenu == null) {
            return;
        }
        float intensity = 0;
        float radius = 0;
        boolean showRadiusSb = true;
        if (selectedMenu.id == 3100) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(true);
            if (autoArmsInfo != null) {
                intensity = autoArmsInfo.allIntensity;
                radius = autoArmsInfo.allRadius;
            }
        } else if (selectedMenu.id == 3101) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(true);
            if (autoArmsInfo != null) {
                intensity = autoArmsInfo.leftForearmIntensity;
                radius = autoArmsInfo.leftArmRadius;
            }
        } else if (selectedMenu.id == 3102) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(true);
            if (autoArmsInfo != null) {
                intensity = autoArmsInfo.leftUpperarmIntensity;
                radius = autoArmsInfo.leftArmRadius;
            }
        } else if (selectedMenu.id == 3103) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(true);
            if (autoArmsInfo != null) {
                intensity = autoArmsInfo.rightForearmIntensity;
                radius = autoArmsInfo.rightArmRadius;
            }
        } else if (selectedMenu.id == 3104) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(true);
            if (autoArmsInfo != null) {
                intensity = autoArmsInfo.rightUpperarmIntensity;
                radius = autoArmsInfo.rightArmRadius;
            }
        } else if (selectedMenu.id == 3105) {
            RoundArmsInfo.ManualArmsInfo manualArmsInfo = getManualArmsInfo(true);
            intensity = manualArmsInfo != null ? manualArmsInfo.intensity : 0;
            showRadiusSb = false;
        }
        intensitySb.setRelativeProgress((int) (intensity * intensitySb.getMax()), false);
        if (showRadiusSb) {
            radiusSb.setVisibility(View.VISIBLE);
            radiusSb.setRelativeProgress((int) (radius * radiusSb.getMax()), false);
        } else {
            radiusSb.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the fraction into the model. All-arms sets allIntensity and all four part fields, so
     * the part menus then show the same value. A part menu writes only its own field and leaves
     * allIntensity alone. Infos are not created here; ensureCurrentInfo does that at drag start. A
     * render is always requested.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        // apply
        if (selectedMenu.id == 3100) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.allIntensity = intensity;
                autoArmsInfo.leftForearmIntensity = intensity;
                autoArmsInfo.leftUpperarmIntensity = intensity;
                autoArmsInfo.rightForearmIntensity = intensity;
                autoArmsInfo.rightUpperarmIntensity = intensity;
            }
        } else if (selectedMenu.id == 3101) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.leftForearmIntensity = intensity;
            }
        } else if (selectedMenu.id == 3102) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.leftUpperarmIntensity = intensity;
            }
        } else if (selectedMenu.id == 3103) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.rightForearmIntensity = intensity;
            }
        } else if (selectedMenu.id == 3104) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.rightUpperarmIntensity = intensity;
            }
        } else if (selectedMenu.id == 3105) {
            RoundArmsInfo.ManualArmsInfo manualArmsInfo = getManualArmsInfo(false);
            if (manualArmsInfo != null) {
                manualArmsInfo.intensity = intensity;
                initManualControlPos();
                // The overlay rectangle is saved with the intensity, so the manual entry always
                // pairs a strength with an area.
                saveSlimRect();
            }
        }
        requestRender();
    }

    private void updateUndoRedo() {
        // Undo and redo enablement comes from the panel's own steps, not from the activity
        // history.
        activity.setUndoRedoEnabled(steps.hasPrev(), steps.hasNext());
    }

    /**
     * Stores the overlay's current position into the last manual entry for
     * restoreManualControlPos.
     */
    private void saveManualPos() {
        RoundArmsInfo.ManualArmsInfo manualArmsInfo = getManualArmsInfo(false);
        if (slimControlView != null && manualArmsInfo != null) {
            manualArmsInfo.controlPos = slimControlView.getCurrentPos();
        }
    }

    /**
     * Converts the overlay corners to image space. It treats the image as centered in the control
     * layout and applies the transform view's matrix. Example: a 1080x1600 layout with a 1080x1200
     * image gives an x offset of 0 and a y offset of 200. The rectangle and rotation are stored on
     * the last manual entry.
     */
    private void saveSlimRect() {
        RoundArmsInfo.ManualArmsInfo manualArmsInfo = getManualArmsInfo(false);
        if (slimControlView != null && manualArmsInfo != null && editor != null) {
            Size size = editor.getViewport().getImageSize();
            float margin = (getControlLayout().getHeight() - size.getHeight()) * .5f;
            float imgRectLeftX = (getControlLayout().getWidth() - size.getWidth()) * .5f;
            Matrix matrix = activity.transformView.getCurrentMatrix();
            PointF pointLT = slimControlView.getLeftTop(matrix, imgRectLeftX, margin);
            PointF pointRB = slimControlView.getRightBottom(matrix, imgRectLeftX, margin);
            float radian = slimControlView.getRadian();
            manualArmsInfo.slimRect.set(pointLT.x, pointLT.y, pointRB.x, pointRB.y);
            manualArmsInfo.radian = radian;
        }
    }

    /**
     * Radius is kept per side. All-arms sets allRadius and both sides, the left menus share
     * leftArmRadius, and the right menus share rightArmRadius. In manual mode the model is
     * unchanged, but the preview and the render still update.
     */
    private void applyRadius(float radius) {
        if (selectedMenu == null) {
            return;
        }
        // apply
        if (selectedMenu.id == 3100) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.allRadius = radius;
                autoArmsInfo.leftArmRadius = radius;
                autoArmsInfo.rightArmRadius = radius;
            }
        } else if (selectedMenu.id == 3101 || selectedMenu.id == 3102) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.leftArmRadius = radius;
            }
        } else if (selectedMenu.id == 3103 || selectedMenu.id == 3104) {
            RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
            if (autoArmsInfo != null) {
                autoArmsInfo.rightArmRadius = radius;
            }
        }
        setRadiusIntensity(radius);
        requestRender();
    }

    /**
     * Start sets editing, hides the guidelines and creates the info the changes will write to.
     * Each change writes live. Stop writes the final value, records one step per drag and updates
     * the pro lock.
     */
    private final AdjustSeekBar.AdjustSeekBarListener intensitySeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setEditing(true);
            updateGuidelines();
            ensureCurrentInfo();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setEditing(false);
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
            updateGuidelines();
            pushArmsStep();
            updateEditEnabled();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            applyIntensity((float) progress / seekBar.getMax());
        }
    };

    /**
     * Same drag pattern as the intensity bar; the preview circle can appear at start and is hidden
     * at stop. updateEditEnabled is not called here because refreshMenuUsedPro looks only at
     * intensities.
     */
    private AdjustSeekBar.AdjustSeekBarListener radiusSeekListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setEditing(true);
            ensureCurrentInfo();
            updateRadiusView(true);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            activity.setEditing(false);
            updateRadiusView(false);
            applyRadius((float) seekBar.getProgress() / seekBar.getMax());
            pushArmsStep();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            applyRadius((float) progress / seekBar.getMax());
        }
    };

    /**
     * Each reported move or resize saves the rectangle and position, renders and pushes a step, so
     * every callback is its own undo step. Touch down makes sure there is a manual entry: it
     * creates one when there is none, or otherwise closes the current one if it was adjusted.
     */
    private SurfaceControlView.ControlViewListener slimControlListener = new SurfaceControlView.ControlViewListener() {
        @Override
        public void onMoved() {
            saveAndRefresh();
        }

        @Override
        public void onClicked() {
        }

        @Override
        public void onTouchUp() {
            activity.setEditing(false);
        }

        @Override
        public void onLongPressed() {
        }

        @Override
        public void onResized() {
            saveAndRefresh();
        }

        @Override
        public void onTouchDown() {
            activity.setEditing(true);
            RoundArmsInfo.ManualArmsInfo manualArmsInfo = getManualArmsInfo(false);
            if (manualArmsInfo == null) {
                createManualInfo();
            } else {
                finishManualAdjust();
            }
        }

        private void saveAndRefresh() {
            saveSlimRect();
            saveManualPos();
            EditArmsPanel.this.requestRender();
            EditArmsPanel.this.pushArmsStep();
        }
    };

    private void initSlimControlView() {
        if (slimControlView == null) {
            // Built once per show and sized to the control layout. Its transform rectangle is the
            // centered image area: a 1080x1920 layout with a 1000x1500 image gives (40, 210, 1040,
            // 1710). It ends GONE until updateManualVisibility shows it.
            slimControlView = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            slimControlView.setVisibility(View.INVISIBLE);
            slimControlView.setViewSize(getControlLayout().getWidth(), getControlLayout().getHeight());
            slimControlView.setDragIconTransform(true);
            getControlLayout().addView(slimControlView, layoutParams);
            slimControlView.setControlListener(slimControlListener);

            Size size = editor.getViewport().getImageSize();
            float y = (getControlLayout().getHeight() - size.getHeight()) * .5f;
            float bottom = y + size.getHeight();
            float x = (getControlLayout().getWidth() - size.getWidth()) * .5f;
            float right = x + size.getWidth();
            RectF rect = new RectF(x, y, right, bottom);
            slimControlView.setTransformRect(rect);
            slimControlView.setVisibility(View.GONE);
        }
    }

    private void initRadiusView() {
        if (radiusView == null) {
            // A 120dp square preview added to the activity root, constrained through t, v, i and k
            // to the parent and the bottom bar.
            radiusView = new ArmsRadiusView(activity);
            radiusView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(120),
                    ScreenUtils.dpToPx(120));
            layoutParams.t = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.v = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.i = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.k = activity.bottomBar.getId();
            activity.rootView.addView(radiusView, layoutParams);
        }
    }

    private void selectAllMenu() {
        if (menuAdapter != null) {
            // The all-arms menu is selected each time the panel shows.
            menuAdapter.selectMenu(3100);
        }
    }

    /**
     * Creates the current round and the info for the selected menu's kind before a drag, so that
     * applyIntensity and applyRadius, which pass false, have something to write to.
     */
    private void ensureCurrentInfo() {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 3100
                || selectedMenu.id == 3101
                || selectedMenu.id == 3102
                || selectedMenu.id == 3103
                || selectedMenu.id == 3104) {
            getAutoArmsInfo(true);
        } else if (selectedMenu.id == 3105) {
            getManualArmsInfo(true);
        }
    }

    /**
     * Opens the dialog only when an automatic info exists whose part intensities are not all taken
     * from the all-arms value. It returns true at once; the callbacks run later. Confirm copies
     * the all-arms value back to the parts, sets selectedMenu to 3100 directly without going
     * through the listener, refreshes, records a step and renders. Cancel leaves the selection
     * unchanged.
     */
    private boolean showRestorePopup() {
        RoundArmsInfo.AutoArmsInfo autoArmsInfo = getAutoArmsInfo(false);
        if (autoArmsInfo != null && !autoArmsInfo.isIntensitiesFromAll()) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setConfirmText(getString(R.string.back_yes));
            dialog.setCancelText(getString(R.string.back_no));
            dialog.setContent(getString(R.string.image_arms_restore_tip));
            dialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    autoArmsInfo.setIntensitiesToAll();
                    selectedMenu = menuAdapter.findMenu(3100);
                    refreshSeekBars();
                    updateMultiBodyIvState();
                    updateManualVisibility();
                    updateEditEnabled();
                    pushArmsStep();
                    EditArmsPanel.this.requestRender();
                    EventReporter.report("arms_restore_pop_yes", "3.8.0");
                }

                @Override
                public void onCancel() {
                    EventReporter.report("arms_restore_pop_no", "3.8.0");
                }
            });
            dialog.showDialog();
            EventReporter.report("arms_restore_pop", "3.8.0");
            return true;
        }
        return false;
    }

    /**
     * Keeps manual and still-available selections. Otherwise it picks the first available id in
     * the order 3102, 3101, 3104, 3103, 3100, and leaves the selection alone if none is available.
     */
    private void selectAvailableMenu() {
        if (selectedMenu == null || selectedMenu.id == 3105 || menuAdapter.isAvailable(selectedMenu.id)) {
            return;
        }
        int[] priority = {3102, 3101, 3104, 3103, 3100};
        int available = -1;
        for (int menuId : priority) {
            if (menuAdapter.isAvailable(menuId)) {
                available = menuId;
                break;
            }
        }
        if (available != -1) {
            menuAdapter.selectMenu(available);
        }
    }

    /**
     * Acts only when exactly one body is found; with several bodies, availability is refreshed in
     * onBodySelected.
     */
    private void refreshSingleBody() {
        float[] data = PanelType.bodyFaceMap.get(getDetectKey());
        if (data == null || data[0] != 1) {
            return;
        }
        refreshArmsAvailability();
    }

    private void resetMenus() {
        menuAdapter.reset();
    }

    /**
     * Limits the overlay to the image rectangle from the transform view; it is run again after
     * each image transform.
     */
    private void syncManualRect() {
        if (slimControlView != null) {
            RectF faceRect = activity.transformView.getImageRect();
            if (faceRect != null) {
                slimControlView.setLimitRect(faceRect);
            }
        }
    }

    /**
     * Needs slimControlView and creates the round if needed. The new entry starts at the overlay's
     * current position and is appended, so findLastManualInfo returns it.
     */
    private RoundArmsInfo.ManualArmsInfo createManualInfo() {
        EditRound<RoundArmsInfo> round = getCurRound(true);
        RoundArmsInfo.ManualArmsInfo manualArmsInfo = new RoundArmsInfo.ManualArmsInfo();
        manualArmsInfo.controlPos = slimControlView.getCurrentPos();
        round.editInfo.addManualInfo(manualArmsInfo);
        return manualArmsInfo;
    }

    private void removeSlimControlView() {
        if (slimControlView != null) {
            getControlLayout().removeView(slimControlView);
            slimControlView = null;
        }
    }

    private void removeRadiusView() {
        if (radiusView != null) {
            activity.rootView.removeView(radiusView);
            radiusView = null;
        }
    }

    /**
     * Sends the done event plus one per distinct edit type, adds model_-prefixed events when
     * fromModel is set, and sends donewithedit only when at least one type was found.
     */
    private void reportArmsDone() {
        EventReporter.report("arms_done", "3.8.0");
        Set<String> types = collectArmsTypes();
        for (String type : types) {
            EventReporter.report("arms_" + type + "_done", "3.8.0");
            if (activity.fromModel) {
                EventReporter.report("model_arms_" + type + "_done", "3.8.0");
            }
        }
        if (!types.isEmpty()) {
            EventReporter.report("arms_donewithedit", "3.8.0");
        }
    }

    /**
     * Looks up the selected body's info. The creating path also creates the round; the
     * non-creating path returns null when either the round or the body's info is missing.
     */
    private RoundArmsInfo.AutoArmsInfo getAutoArmsInfo(boolean createWhenNull) {
        EditRound<RoundArmsInfo> round = getCurRound(createWhenNull);
        if (round == null) {
            return null;
        }
        RoundArmsInfo.AutoArmsInfo autoInfo = round.editInfo.findArmsInfo(EditStatus.selectedBody);
        if (autoInfo == null && createWhenNull) {
            autoInfo = new RoundArmsInfo.AutoArmsInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.addArmsInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * Each AutoArmsInfo adds at most one type, the first match in the chain. For example, left
     * forearm 0.2 with right upper 0.4, not taken from all, adds only "forearmL". "manual" is
     * added once if any entry is adjusted. The set merges duplicates across bodies and rounds.
     */
    private Set<String> collectArmsTypes() {
        Set<String> types = new ArraySet<>();
        List<EditRound<RoundArmsInfo>> armsEditRoundList = RoundPool.getInstance().getArmsEditRoundList();
        List<RoundArmsInfo.AutoArmsInfo> autoInfos = new ArrayList<>();
        List<RoundArmsInfo.ManualArmsInfo> manualInfos = new ArrayList<>();
        for (EditRound<RoundArmsInfo> round : armsEditRoundList) {
            autoInfos.addAll(round.editInfo.autoArmsInfos);
            manualInfos.addAll(round.editInfo.manualArmsInfos);
        }
        for (RoundArmsInfo.AutoArmsInfo autoArmsInfo : autoInfos) {
            if (autoArmsInfo.isIntensitiesFromAll()) {
                types.add("auto");
            } else if (GeometryUtil.isNotEqual(autoArmsInfo.leftForearmIntensity, 0)) {
                types.add("forearmL");
            } else if (GeometryUtil.isNotEqual(autoArmsInfo.leftUpperarmIntensity, 0)) {
                types.add("upperL");
            } else if (GeometryUtil.isNotEqual(autoArmsInfo.rightForearmIntensity, 0)) {
                types.add("forearmR");
            } else if (GeometryUtil.isNotEqual(autoArmsInfo.rightUpperarmIntensity, 0)) {
                types.add("upperR");
            }
        }
        for (RoundArmsInfo.ManualArmsInfo manualArmsInfo : manualInfos) {
            if (manualArmsInfo.isAdjusted()) {
                types.add("manual");
                break;
            }
        }
        return types;
    }

    /**
     * Returns the last manual entry of the current round; the creating path makes the round and a
     * new entry.
     */
    private RoundArmsInfo.ManualArmsInfo getManualArmsInfo(boolean createWhenNull) {
        EditRound<RoundArmsInfo> round = getCurRound(createWhenNull);
        if (round == null) {
            return null;
        }
        RoundArmsInfo.ManualArmsInfo manualInfo = round.editInfo.findLastManualInfo();
        if (manualInfo == null && createWhenNull) {
            manualInfo = createManualInfo();
        }
        return manualInfo;
    }

    /**
     * Order: all-arms, divider, left upper and fore, right upper and fore, divider, manual;
     * position 0 is preselected. Change animations are turned off, so items rebound by
     * notifyDataSetChanged update without them.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(8);
        menuBeans.add(new MenuBean(3100, getString(R.string.menu_arms_all), R.drawable.selector_arms_all, true, "arms"));
        menuBeans.add(new DivideMenuBean(1));
        menuBeans.add(new MenuBean(3102, getString(R.string.menu_arms_upper_left), R.drawable.selector_arms_upper_left, true, "upperL"));
        menuBeans.add(new MenuBean(3101, getString(R.string.menu_arms_fore_left), R.drawable.selector_arms_fore_left, true, "forearmL"));
        menuBeans.add(new MenuBean(3104, getString(R.string.menu_arms_upper_right), R.drawable.selector_arms_upper_right, true, "upperR"));
        menuBeans.add(new MenuBean(3103, getString(R.string.menu_arms_fore_right), R.drawable.selector_arms_fore_right, true, "forearmR"));
        menuBeans.add(new DivideMenuBean(0));
        menuBeans.add(new MenuBean(3105, getString(R.string.menu_arms_manual), R.drawable.selector_function_manual, true, "manual"));
        menuAdapter = new ArmsMenuAdapter();
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setSelectEnabled(true);
        menuAdapter.setSelectedPosition(0);
        menusRv.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    @Override
    protected void initViews() {
        super.initViews();
        initMenus();
        intensitySb.setSeekBarListener(intensitySeekListener);
        radiusSb.setSeekBarListener(radiusSeekListener);
    }

    /**
     * A step is pushed before any edit, so the stack starts with the state on entry. The overlays
     * are built before the all-arms menu is selected and postShow runs.
     */
    @Override
    protected void onShow() {
        super.onShow();
        addMenuDecoration();
        syncBodyEditTarget();
        pushArmsStep();
        initMultiBodyToggle();
        updateEditEnabled();
        initRadiusView();
        initSlimControlView();
        selectAllMenu();
        postShow();
        EventReporter.report("arms_enter", "3.8.0");
    }

    /**
     * Tears down what onShow built. selectedMenu is cleared after the views are removed, and the
     * arms render is released last.
     */
    @Override
    protected void onHide() {
        super.onHide();
        syncBodyEditTarget();
        updateEditEnabled();
        removeRadiusView();
        removeSlimControlView();
        resetMenus();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        selectedMenu = null;
        editor.getArmsRender().release();
    }

    @Override
    public void onProStateChanged() {
        // Ignored until the panel has been initialized.
        if (isInitialized()) {
            updateEditEnabled();
        }
    }

    @Override
    public void redo(EditStep step) {
        // Ignores steps of other edit types; a null step passes through.
        if (step != null && step.editType != 38) {
            return;
        }
        // While hidden, it uses the activity step. While showing, it ignores the argument,
        // advances the local stack and refreshes everything from the restored state.
        if (!isShowing()) {
            applyRoundStep((RoundStep) step);
            updateEditEnabled();
            return;
        }
        FuncStep<RoundArmsInfo> nextStep = steps.next();
        restoreArmsStep(nextStep);
        updateUndoRedo();
        updateEditEnabled();
        refreshArmsAvailability();
        restoreManualControlPos();
        syncManualRect();
        refreshSeekBars();
        requestRender();
    }

    @Override
    public void restoreRound(RoundStep roundStep) {
        // Pools a copy of the step's round without changing the current round.
        if (roundStep.round != null) {
            EditRound<RoundArmsInfo> stepRound = roundStep.round;
            EditRound roundCopy = stepRound.instanceCopy();
            RoundPool.getInstance().addArmsRound(roundCopy);
        }
        updateEditEnabled();
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }
        Set<String> types = collectArmsTypes();
        for (String type : types) {
            EventReporter.report("arms_" + type + "_save", "3.8.0");
            if (activity.fromModel) {
                EventReporter.report("model_arms_" + type + "_save", "3.8.0");
            }
        }
        if (!types.isEmpty()) {
            // Usage is recorded under function id 40 only when at least one edit type is present.
            recordFuncUsed(40);
            EventReporter.report("savewith_arms", "3.8.0");
        }
    }

    @Override
    public void onImageTransformed() {
        if (isShowing()) {
            syncManualRect();
        }
    }

    @Override
    public void onEditFinished() {
        // Closes the current manual entry so the next touch starts a fresh one.
        finishManualAdjust();
    }

    @Override
    public void undo(EditStep lastEditStep, EditStep curEditStep) {
        // While hidden, only steps of type 38 are handled. While showing, the local stack moves
        // back and the same refresh sequence as redo runs.
        if (!isShowing()) {
            if (lastEditStep != null && lastEditStep.editType == 38) {
                restoreArmsRounds((RoundStep) lastEditStep, (RoundStep) curEditStep);
                updateEditEnabled();
            }
            return;
        }
        FuncStep<RoundArmsInfo> prevStep = steps.prev();
        restoreArmsStep(prevStep);
        updateUndoRedo();
        updateEditEnabled();
        refreshArmsAvailability();
        restoreManualControlPos();
        syncManualRect();
        refreshSeekBars();
        requestRender();
    }

    @Override
    protected void onBeforeDetect() {
        if (editor != null) {
            // Target index -1 is set on the arms render before detection runs.
            editor.getArmsRender().setTargetIndex(-1);
        }
    }

    @Override
    public int getFuncId() {
        // The same id is used for the steps pushed by pushArmsStep and checked by undo and redo.
        return 38;
    }

    @Override
    protected void onBack() {
        // Clears the local steps and the pro flag state without reporting any done events.
        steps.clear();
        updateEditEnabled();
        EventReporter.report("arms_back", "3.8.0");
    }

    @Override
    protected void onDone() {
        // Clears the local steps, then reports the edit types that are still pooled.
        steps.clear();
        updateEditEnabled();
        reportArmsDone();
    }

    @Override
    public IdentifyType getIdentifyType() {
        // showBodies switches the identify request between bodies and arms.
        return showBodies ? IdentifyType.BODIES : IdentifyType.ARMS;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_arms_panel;
    }

    @Override
    protected EditRound<RoundArmsInfo> createRound(int roundId) {
        // The new round is put in the pool at once, so getCurRound and the render can find it by
        // id.
        EditRound<RoundArmsInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundArmsInfo(round.id);
        RoundPool.getInstance().addArmsRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteArmsRound(roundId);
    }

    @Override
    public boolean isProLocked() {
        return editEnabled;
    }

    @Override
    protected void onDetected(boolean fromInitShow) {
        // Shows the toggle when arm points exist, or when no data exists; otherwise it shows the
        // identify hint. A single body then refreshes availability.
        updateIdentifyType(getIdentifyType());
        if (hasSelectedBodyPoints()) {
            updateMultiBodyVisibility(false);
        } else {
            showIdentifyView();
        }
        refreshSingleBody();
    }

    @Override
    protected void onBodySelected(int targetIndex) {
        dismissIdentifyView();
        // A new body index updates the selection, availability and bars, and records a step whose
        // person lets undo return to that body. The same index or a negative one only refreshes
        // availability.
        if (targetIndex >= 0 && EditStatus.selectedBody != targetIndex) {
            EditStatus.selectedBody = targetIndex;
            refreshArmsAvailability();
            refreshSeekBars();
            pushArmsStep();
            return;
        }
        refreshArmsAvailability();
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        // No hint is shown when arm points exist. Two posts are used: the first scrolls to the
        // last menu item, and the second, after layout, attaches the hint to the last child on
        // screen. The isClosed checks stop either post if the panel has closed in between.
        if (hasSelectedBodyPoints()) {
            return null;
        }
        activity.dismissTips();
        IdentifyControlView view = super.showIdentifyView();
        if (view == null) {
            return null;
        }
        view.setTipText(getString(R.string.image_arms_identify_body_fail));
        onIdentifyViewShown();
        menusRv.post(() -> {
            if (isClosed()) {
                return;
            }
            menusRv.scrollToPosition(menuAdapter.getItemCount() - 1);
            menusRv.post(() -> {
                if (isClosed()) {
                    return;
                }
                int lastPos = menusRv.getChildCount() - 1;
                View lastChild = menusRv.getChildAt(lastPos);
                attachIdentifyView(view, lastChild, 1);
            });
        });
        return view;
    }

    @Override
    public void onImageTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // On down, the render is set to round id -1; on up, it goes back to the current round.
        // Guidelines are recomputed both times, and other actions are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            editor.getArmsRender().setRoundId(-1);
            updateGuidelines();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getArmsRender().setRoundId(getCurRoundId());
            updateGuidelines();
        }
    }
}

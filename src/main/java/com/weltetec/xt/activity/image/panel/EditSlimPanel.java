/*
 * Drives the body-slimming edit panel, which offers four automatic modes and one manual mode, an
 * intensity seek bar and a draggable SlimControlView for manual regions. Input from the menu, seek
 * bar and control view is written into a per-body AutoSlim entry or into the last ManualSlim of
 * the current EditRound, which lives in the shared RoundPool, and the render is then redrawn
 * through refreshView. After each finished adjustment, pushUndoStep stores a copy of that round,
 * together with the selected body, in stepStack. Undo and redo pass the neighbouring step to
 * applyStep, which switches the body and then merges, re-adds or deletes the round.
 * EditStatus.selectedBody is shared state that picks both the AutoSlim entry and the bodyMenuIds
 * slot.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter5;
import app.ui.adapter.MenuAdapter6;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSlimInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.type.PanelType;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditSlimPanel extends BaseEditPanel<RoundSlimInfo> {

    @BindView(R.id.btn_multi_body)
    ImageView multiBodyIv;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.tv_adjust)
    AdjustSeekBar adjustSb;

    ConstraintLayout panelLayout;
    private MenuAdapter6 menuAdapter;
    private List<MenuBean> menuBeans;

    /**
     * Cached result of updateSaveState, returned by isSavable.
     */
    private boolean hasSavableEdit;

    private MenuBean selectedMenu;
    private SlimControlView slimControlView;

    /**
     * Maps an auto intensity index to the number used in analytics event names. Index 2 maps to 0,
     * which onSave and reportDoneStats turn into "_slim"; index 0 gives "waist1" on save and
     * "auto_waist1" on done.
     */
    private int[] waistIndexes = new int[]{
            1, 2, 0, 3
    };

    /**
     * Maps an auto mode to the adapter position of its menu as built in initMenus: mode 0 (1201)
     * is at position 2, mode 1 (1203) at 0, mode 2 (1200) at 1 and mode 3 (1202) at 3.
     */
    private int[] selectPositions = new int[]{
            2, 0, 1, 3
    };

    /**
     * Automatic menu id chosen for each body index. It is read with EditStatus.selectedBody or
     * AutoSlim.targetIndex, so body indices must stay below 5. Every slot starts at 1203, the
     * first menu.
     */
    private int[] bodyMenuIds = new int[]{
            1203, 1203, 1203, 1203, 1203
    };

    public EditSlimPanel(ImageEditActivity activity) {
        super(activity, DetectData.DetectType.BODY);
    }

    /**
     * Runs both for user taps and for programmatic selections such as callSelectPosition; fromUser
     * only gates the one-time tip. Order matters: the body's menu slot is written before
     * syncAutoModes copies it into the AutoSlim modes. The save state is refreshed after those
     * modes change because hasAutoProEdit reads them.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, menu, fromUser) -> {
        selectedMenu = menu;

        if (fromUser) {
            showSelectTip();
        }

        // 更新当前身体目标对应的自动调整模式
        if (isAutoMenuId(menu.id)) {
            // Only automatic menus are remembered per body, so choosing manual keeps the body's
            // last automatic mode.
            bodyMenuIds[EditStatus.selectedBody] = menu.id;
        }

        // 手动调整
        if (selectedMenu.id == 1204) {
            // Manual mode turns the multi-body toggle off, binds the control view to the last
            // manual entry and aligns the control with the rect selected in transformView.
            resetMultiBody();
            updateControlView();
            updateControlRect();
        } else {
            if (isAutoMenuSelected()) {
                showIdentifyView();
                updateControlVisibility();
            }
        }

        updateMenuState();
        updateMultiBodyVisibility();
        syncAutoModes();

        refreshSaveState();
        refreshEditUi();

        EventReporter.report("waist_" + menu.innerName, "2.1.0");
        if (activity.fromModel) {
            EventReporter.report(String.format("model_waist_%s", menu.innerName), "2.1.0");
        }
        return true;
    };

    /**
     * Reacts to gestures on the manual control view. Touch down makes sure a ManualSlim exists
     * before a drag or scale writes into it.
     */
    private final SurfaceControlView.ControlViewListener controlListener = new SurfaceControlView.ControlViewListener() {

        @Override
        public void onDragEnd() {
            applyChanges();
        }

        @Override
        public void onDragging() {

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
            applyChanges();
        }

        @Override
        public void onTouchDown() {
            activity.setAdjusting(true);

            // With no manual entry yet, one is created and seeded from the control's current
            // position. Otherwise syncManualAdjust starts a fresh entry if the last one was
            // already adjusted, so each new gesture after an adjustment becomes its own undo step.
            if (getManualSlim(false) == null) {
                createManualSlim();

                updateControlView();
            } else {
                syncManualAdjust();
            }
        }

        // Rect and position are written to the entry before refreshView and pushUndoStep, so the
        // render and the stored snapshot both include the finished gesture.
        private void applyChanges() {
            saveManualRect();
            saveManualPos();

            refreshView();
            pushUndoStep();
        }
    };

    /**
     * Seek bar progress is normalised to 0..1 by dividing by the max (40 of 100 gives 0.4). The
     * value is written into the entry that the selected menu picks.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            float progress = seekBar.getProgress() * 1.0f / seekBar.getMax();
            applyIntensity(progress);

            activity.setAdjusting(false);

            updateGuidelines();
            // Only the end of a drag records an undo step; onProgressChanged applies live values
            // without pushing one.
            pushUndoStep();
            refreshSaveState();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            float value = progress * 1.0f / seekBar.getMax();
            applyIntensity(value);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            updateGuidelines();

            // Creating the target entry here (create true) lets the following onProgressChanged
            // calls find an AutoSlim or ManualSlim to write into, because applyIntensity only
            // looks entries up.
            saveCurrentAdjust();
            updateControlView();
            saveManualRect();
        }
    };

    /**
     * Adds a copy of the step's round to the pool and reloads the step's result image; onRedo uses
     * it while another panel is current. A null step does nothing.
     */
    private void restoreRoundStep(RoundStep<RoundSlimInfo> roundStep) {
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addSlimRound(roundStep.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = roundStep.roundImage;
        if (roundImage != null) {
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Recomputes usedPro on every menu and reports whether any pro automatic menu has a non-zero
     * intensity in any round of the pool. A pro menu counts when some AutoSlim has a non-zero
     * value at that menu's mode index and either the body's chosen menu or the entry's own mode
     * maps back to that menu. Returns false before initMenus has built the list.
     */
    private boolean hasAutoProEdit() {
        if (menuBeans == null) {
            return false;
        }
        boolean rightEdit = false;

        List<EditRound<RoundSlimInfo>> roundList = RoundPool.getInstance().getSlimRoundList();
        List<RoundSlimInfo.AutoSlim> autoInfos = new ArrayList<>();
        for (EditRound<RoundSlimInfo> round : roundList) {
            autoInfos.addAll(round.editInfo.autoInfos);
        }

        for (MenuBean bean : menuBeans) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;

            for (RoundSlimInfo.AutoSlim auto : autoInfos) {
                // Non-automatic menus never match, so they keep usedPro false.
                if (!isAutoMenuId(bean.id)) {
                    continue;
                }
                // For example, menu 1200 maps to mode 2; an entry with intensity[2] = 0.3 whose
                // body slot in bodyMenuIds holds 1200 marks that menu as used.
                if (GeometryUtil.isNotEqual(auto.getAutoIntensity()[menuIdToAutoMode(bean.id)], 0)
                        && bodyMenuIds[auto.targetIndex] == bean.id) {
                    bean.usedPro = true;
                }
                if (GeometryUtil.isNotEqual(auto.getAutoIntensity()[menuIdToAutoMode(bean.id)], 0)
                        && autoModeToMenuId(auto.getAutoMode()) == bean.id) {
                    bean.usedPro = true;
                }

                if (bean.usedPro) {
                    break;
                }
            }
            if (bean.usedPro) {
                rightEdit = true;
            }
        }
        return rightEdit;
    }

    /**
     * Binds the control view to the last manual entry while this panel is current, tagging the
     * control with the entry's toString so that saveManualRect and saveManualPos later write only
     * to that entry. An entry without a stored position takes the control's original position.
     * Otherwise the tag is cleared and the control goes back to its original position.
     */
    private void updateControlView() {
        if (slimControlView == null) {
            return;
        }

        RoundSlimInfo.ManualSlim slim = getManualSlim(false);
        if (slim != null && isCurrentPanel()) {
            SlimControlPos controlPos = slim.controlPos;
            if (controlPos == null) {
                controlPos = slimControlView.getOriginalPos();
                slim.controlPos = controlPos;
            }
            slimControlView.setControlTag(slim.toString());
            slimControlView.setPos(controlPos != null ? controlPos.copyInstance() : null);

            updateControlVisibility();
        } else {
            slimControlView.setControlTag(null);
            slimControlView.setPos(slimControlView.getOriginalPos());

            updateControlVisibility();
        }
    }

    /**
     * If the last manual entry was adjusted, records the current state as an undo step and appends
     * a new empty manual entry, so the next gesture does not overwrite the finished one.
     */
    private void syncManualAdjust() {
        RoundSlimInfo.ManualSlim lastManual = getManualSlim(false);
        if (lastManual != null && lastManual.adjusted()) {
            pushUndoStep();

            createManualSlim();
            refreshEditUi();
        }
    }

    /**
     * Takes an auto mode, not a menu position; selectPositions translates it, so mode 2 selects
     * position 1.
     */
    private void selectPosition(int position) {
        menuAdapter.callSelectPosition(selectPositions[position]);
    }

    private void showSwitchBodyTip() {
        // Body indices are zero-based, so the tip shows the index plus one.
        String str = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, str);
    }

    @Override
    protected void onBodySelected(int body) {
        // A negative index, or reselecting the current body, only resets the selection. A real
        // change updates the UI and records an undo step that carries the new body.
        resetSelection();
        if (body >= 0 && EditStatus.selectedBody != body) {
            EditStatus.selectedBody = body;
            syncSelectedPosition();

            refreshEditUi();
            pushUndoStep();
        }
    }

    /**
     * Switches EditStatus.selectedBody to the body stored in a step; a null step means body 0.
     * While another panel is current, only the index changes, without moving the select rect or
     * showing the tip.
     */
    private void changeBody(FuncStep<RoundSlimInfo> step) {
        int person = step != null ? step.person : 0;
        if (person == EditStatus.selectedBody) {
            return;
        }

        if (!isCurrentPanel()) {
            EditStatus.selectedBody = person;
            return;
        }

        EditStatus.selectedBody = person;
        activity.getSelectRectView().setSelectRect(EditStatus.selectedBody);

        activity.updateSelectRect();
        showSwitchBodyTip();
    }

    /**
     * Handles undo while another panel is current. The result step's image is loaded, or the
     * original image is restored when there is none. The undone round is then removed from the
     * pool, or all slim rounds are cleared when there is no select step.
     */
    private void restoreStep(RoundStep selectStep, RoundStep resultStep) {
        if (resultStep != null && resultStep.roundImage != null) {
            RoundStep.RoundImage roundImage = resultStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.restoreOriginImage();
        }
        if (selectStep == null) {
            RoundPool.getInstance().clearSlimRound();
        } else if (selectStep.round != null) {
            RoundPool.getInstance().deleteSlimRound(selectStep.round.id);

        }
    }

    private void refreshEditUi() {
        updateAdjustProgress();
        updateControlView();
    }

    /**
     * Writes into each AutoSlim of the current round the mode of the menu chosen for its body. It
     * then stores whether an automatic menu is selected in the round's auto flag, which
     * syncSelectedPosition reads after undo or redo.
     */
    private void syncAutoModes() {
        EditRound<RoundSlimInfo> editRound = getCurrentRound(false);
        if (editRound != null && editRound.editInfo != null) {
            for (int i = 0; i < editRound.editInfo.autoInfos.size(); i++) {
                RoundSlimInfo.AutoSlim auto = editRound.editInfo.autoInfos.get(i);
                for (int j = 0; j < auto.getAutoIntensity().length; j++) {
                    auto.setAutoMode(menuIdToAutoMode(bodyMenuIds[auto.targetIndex]));
                }
            }
            currentRound.editInfo.auto = isAutoMenuSelected();
        }
    }

    /**
     * The multi-body button appears only when the first value of the detected body info for the
     * selected key is above 1; fadeIn is passed on to showBodyIndicators.
     */
    private void updateMultiBodyView(boolean fadeIn) {
        float[] bodyInfo = DetectData.bodyFaceMap.get(getSelectedKey());
        boolean multiBody = bodyInfo != null && bodyInfo[0] > 1;
        if (!multiBody) {
            multiBodyIv.setVisibility(View.GONE);
            return;
        }

        multiBodyIv.setVisibility(View.VISIBLE);

        showBodyIndicators(bodyInfo, fadeIn);
    }

    @Override
    protected void initViews() {
        panelLayout = (ConstraintLayout) contentView;

        adjustSb.setSeekBarListener(seekBarListener);

        // custom seek bar icon
        adjustSb.setMinusIcon(R.drawable.bar_slim_icon_minus);
        adjustSb.setAddIcon(R.drawable.bar_slim_icon_add);

        initMenus();
    }

    /**
     * Maps a menu id to its index in the AutoSlim intensity array: 1203 gives 1, 1200 gives 2 and
     * 1202 gives 3. 1201 and any other id, including manual 1204, give 0.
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
     * Inverse of menuIdToAutoMode for modes 0 to 3; any other mode gives -1, which matches no
     * menu.
     */
    private int autoModeToMenuId(int mode) {
        switch (mode) {
            case 0:
                return 1201;
            case 1:
                return 1203;
            case 2:
                return 1200;
            case 3:
                return 1202;
        }
        return -1;
    }

    @Override
    public void onPanelResume() {
        if (isPanelShown()) {
            refreshSaveState();
        }
    }

    /**
     * Points the slim filter at the current round so that its edits are rendered.
     */
    private void updateBodyRound() {
        imageEditor.getSlimFilter().setRoundId(getCurrentRoundId());
    }

    /**
     * Copies the auto infos, manual infos and auto flag of a stored step into the pool's round
     * with the same id. The caller has already checked that this id equals the current round's id,
     * so the lookup is expected to find it.
     */
    private void mergeRound(EditRound<RoundSlimInfo> slimRound) {
        EditRound<RoundSlimInfo> mergedRound = RoundPool.getInstance().findSlimRound(slimRound.id);
        mergedRound.editInfo.updateAutoInfos(slimRound.editInfo.autoInfos);
        mergedRound.editInfo.updateManualInfos(slimRound.editInfo.manualInfos);
        mergedRound.editInfo.auto = slimRound.editInfo.auto;
    }

    /**
     * Collects every slim round in the pool and reports save events. There is one event for each
     * auto intensity index that is non-zero in any round, deduplicated through the set, plus
     * manual and overall events. Nav is hidden when any edit exists.
     */
    @Override
    public void onSave() {
        if (!isPanelShown()) {
            return;
        }

        List<EditRound<RoundSlimInfo>> roundList = RoundPool.getInstance().getSlimRoundList();
        List<RoundSlimInfo.AutoSlim> autoInfos = new ArrayList<>();
        for (EditRound<RoundSlimInfo> round : roundList) {
            autoInfos.addAll(round.editInfo.autoInfos);
        }
        List<RoundSlimInfo.ManualSlim> manualInfos = new ArrayList<>();
        for (EditRound<RoundSlimInfo> round : roundList) {
            manualInfos.addAll(round.editInfo.manualInfos);
        }

        boolean savedWithAuto = false;
        Set<String> eventSet = new HashSet<>();
        for (RoundSlimInfo.AutoSlim auto : autoInfos) {
            for (int j = 0; j < auto.getAutoIntensity().length; j++) {
                if (GeometryUtil.isNotEqual(auto.getAutoIntensity()[j], 0)) {
                    savedWithAuto = true;
                    eventSet.add("waist" + (waistIndexes[j] == 0 ? "_slim" : waistIndexes[j]));
                }
            }
        }

        boolean savedWithManual = false;
        for (RoundSlimInfo.ManualSlim manual : manualInfos) {
            if (manual.adjusted()) {
                savedWithManual = true;
                break;
            }
        }

        for (String event : eventSet) {
            EventReporter.report("savewith_" + event, "1.4.0");
        }
        if (savedWithManual) {
            EventReporter.report("savewith_waist_manual", "2.1.0");
        }
        if (savedWithAuto || savedWithManual) {
            EventReporter.report("savewith_waist", "2.1.0");

            setNavVisible(View.GONE);
        }
    }

    /**
     * Guidelines show only while the seek bar is idle, multi-body is off and the activity is not
     * comparing.
     */
    private void updateGuidelines() {
        if (isReleased()) {
            return;
        }

        if (slimControlView == null) {
            return;
        }

        // 显示网格线
        boolean showGuidelines = !adjustSb.isDragging()
                && !multiBodyIv.isSelected()
                && !activity.isComparing();

        slimControlView.setShowGuidelines(showGuidelines);
    }

    /**
     * Order matters. The control view is created before anything reads slimControlView. The first
     * undo step is pushed before the default menu is selected, so it holds the state on entry. The
     * save state is computed last, so it sees the initial menu choice.
     */
    @Override
    protected void onEnter() {
        super.onEnter();

        initControlView();

        updateBodyRound();

        pushUndoStep();
        selectDefaultPosition();

        initPanelData();

        updateGuidelines();
        bindMultiBodyClick();
        refreshEditUi();
        updateUndoRedoButtons();
        updateSaveState(true);

        EventReporter.report("waist_enter", "2.1.0");
    }

    @Override
    public void onPause() {
        if (isCurrentPanel()) {
            updateControlRect();
        }
    }

    @Override
    public void onAdjustStart() {

    }

    @Override
    public void onAdjustEnd() {
        syncManualAdjust();
    }

    @Override
    public void onUndoCheck() {
        // Before an undo, syncManualAdjust seals a finished manual adjustment into its own step.
        if (!isCurrentPanel()) {
            return;
        }
        syncManualAdjust();
    }

    @Override
    public void onUndo(EditStep selectStep, EditStep resultStep) {
        if (!isCurrentPanel()) {
            boolean shadowPerson = selectStep != null && selectStep.editType == 3;
            if (shadowPerson) {
                restoreStep((RoundStep) selectStep, (RoundStep) resultStep);
                refreshSaveState();
            }
            return;
        }

        applyStep(stepStack.prev());
        syncSelectedPosition();

        updateUndoRedoButtons();
        refreshSaveState();
        refreshEditUi();
    }

    @Override
    public void onRedo(EditStep step) {
        // Non-slim steps are ignored; a null step still falls through.
        if (step != null && step.editType != 3) {
            return;
        }
        if (!isCurrentPanel()) {
            restoreRoundStep((RoundStep<RoundSlimInfo>) step);
            refreshSaveState();
            return;
        }

        applyStep(stepStack.next());
        syncSelectedPosition();

        updateUndoRedoButtons();
        refreshSaveState();
        refreshEditUi();
    }

    @Override
    public void onRoundRestored(RoundStep roundStep) {
        // Adds a copy of the restored round to the pool and recomputes the pro state.
        if (roundStep.round != null) {
            RoundPool.getInstance().addSlimRound(roundStep.round.instanceCopy());
        }
        refreshSaveState();
    }

    @Override
    public void onMultiBodyOff() {
        if (!isCurrentPanel()) {
            return;
        }
        if (multiBodyIv.isSelected()) {
            // callOnClick goes through the listener's off branch, which deselects the button and
            // reports the event.
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public int getPanelType() {
        return 3;
    }

    @Override
    public boolean canSwipe() {
        if (!isPanelShown()) {
            return super.canSwipe();
        }
        // Swiping is blocked while the multi-body button is shown and selected.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    protected void onBeforeExit() {
        if (imageEditor != null) {
            // -1 clears the slim filter's editing round id before the panel is left.
            imageEditor.getSlimFilter().setEditingRoundId(-1);
        }
    }

    @Override
    protected void onPanelShow(boolean enterEdit) {
        setPanelType(getEditTab());

        updateMultiBodyView(false);
        showIdentifyView();
    }

    @Override
    protected void onBack() {
        // Leaving drops this panel's undo history before the save state is recomputed.
        stepStack.clear();
        refreshSaveState();

        EventReporter.report("waist_back", "2.1.0");
    }

    @Override
    protected void onDone() {
        stepStack.clear();
        refreshSaveState();

        reportDoneStats();
    }

    @Override
    public PanelType getEditTab() {
        return bodiesTab ? PanelType.BODIES : PanelType.WAIST;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // After the base reset, each body keeps only the intensity of the mode chosen for it.
        clearOtherIntensities();
    }

    @Override
    protected int getLayoutId() {
        return R.id.stub_slim_panel;
    }

    private void updateControlVisibility() {
        if (slimControlView == null) {
            return;
        }

        // The manual control is visible only on the current panel, and only with the manual menu
        // 1204 selected.
        boolean showControl = isCurrentPanel() && selectedMenu != null && selectedMenu.id == 1204;
        slimControlView.setVisibility(showControl ? View.VISIBLE : View.GONE);
    }

    /**
     * After undo or redo, reselects the menu that matches the current round. For an automatic
     * round this is the menu for the selected body's AutoSlim mode, or the current menu if that
     * body has no entry. Otherwise it is position 5, the manual menu after the divider.
     */
    private void syncSelectedPosition() {
        EditRound<RoundSlimInfo> round = getCurrentRound(false);
        if (round == null) {
            return;
        }
        RoundSlimInfo info = round.editInfo;
        if (info == null) {
            return;
        }

        if (info.auto) {
            RoundSlimInfo.AutoSlim auto = getAutoSlim(false);
            if (auto != null) {
                selectPosition(auto.getAutoMode());
            } else {
                menuAdapter.setSelectedItem(selectedMenu);
            }
        } else {
            menuAdapter.callSelectPosition(5);
        }
    }

    private void refreshSaveState() {
        updateSaveState(false);
    }

    private void updateSaveState(boolean firstTime) {
        // Savable only for a pro automatic edit made by a user who is not pro. The adapter is
        // refreshed so that its pro tags follow the usedPro values just recomputed.
        hasSavableEdit = hasAutoProEdit() && !VipManager.getInstance().isPro();

        activity.updateProUsed(8, hasSavableEdit);

        if (menuAdapter != null && isCurrentPanel()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isSavable() {
        return hasSavableEdit;
    }

    @Override
    protected void onDestroyPanel() {
        // The control view is hidden before it is removed. removeControlView nulls the field, so
        // initControlView builds a new one on the next enter.
        super.onDestroyPanel();

        updateBodyRound();
        updateControlVisibility();
        removeControlView();

        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);

        selectedMenu = null;

        imageEditor.getSlimFilter().reset();
    }

    @Override
    public void onTouchBody(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down on the body, the slim filter's round id is set to -1; on release
        // it returns to the current round.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getSlimFilter().setRoundId(-1);
            updateGuidelines();

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getSlimFilter().setRoundId(getCurrentRoundId());
            updateGuidelines();
        }
    }

    @Override
    protected EditRound<RoundSlimInfo> createRound(int id) {
        EditRound<RoundSlimInfo> round = new EditRound<>(id);
        round.editInfo = new RoundSlimInfo(round.id);
        // New rounds are registered in the pool at once, so pool lookups by id find them.
        RoundPool.getInstance().addSlimRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) { // 删除组
        RoundPool.getInstance().deleteSlimRound(id);
    }

    private void updateMultiBodyVisibility() {
        // Unlike updateMultiBodyView, this also hides the button (INVISIBLE, which keeps its
        // space) unless an automatic menu is selected on the current panel.
        boolean visible = isCurrentPanel() && isAutoMenuSelected();

        float[] bodyInfo = DetectData.bodyFaceMap.get(getSelectedKey());
        visible &= bodyInfo != null && bodyInfo[0] > 1;

        multiBodyIv.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Mirrors the stored intensity onto the seek bar, so 0.35 with max 100 becomes 35. A missing
     * entry shows 0, and with no selected menu the bar is hidden.
     */
    private void updateAdjustProgress() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }

        adjustSb.setVisibility(View.VISIBLE);
        if (selectedMenu.id == 1204) {
            RoundSlimInfo.ManualSlim slim = getManualSlim(false);
            int value = (int) ((slim != null ? slim.intensity : 0) * adjustSb.getMax());
            adjustSb.setProgress(value);
        } else {
            RoundSlimInfo.AutoSlim slim = getAutoSlim(false);
            int value = (int) ((slim != null ? slim.getAutoIntensity()[menuIdToAutoMode(selectedMenu.id)] : 0) * adjustSb.getMax());
            adjustSb.setProgress(value);
        }
    }

    private void updateUndoRedoButtons() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * For 1204, writes to the last manual entry; for other menus, writes to the selected body's
     * AutoSlim at the selected menu's mode index. Missing entries are skipped, since they are
     * created at drag start. The AutoSlim mode is then reset from the body's chosen menu.
     */
    private void applyIntensity(float intensity) {
        if (selectedMenu == null) {
            return;
        }
        RoundSlimInfo.AutoSlim autoInfo = getAutoSlim(false);
        if (selectedMenu.id == 1204) {
            RoundSlimInfo.ManualSlim slim = getManualSlim(false);
            if (slim != null) {
                slim.intensity = intensity;
            }
        } else if (autoInfo != null) {
            autoInfo.getAutoIntensity()[menuIdToAutoMode(selectedMenu.id)] = intensity;
        }
        if (autoInfo != null) {
            autoInfo.setAutoMode(menuIdToAutoMode(bodyMenuIds[EditStatus.selectedBody]));
        }

        refreshView();
    }

    private void saveManualRect() {
        RoundSlimInfo.ManualSlim slim = getManualSlim(false);
        // The tag check writes only to the entry that updateControlView bound the control to.
        if (slimControlView != null && slim != null
                && slim.toString().equals(slimControlView.getControlTag())) {

            if (imageEditor != null) {
                Size originSize = imageEditor.getRenderView().getViewSize();
                // The render view is centred in the container, so half the size difference is the
                // offset: a 1080x1920 container around a 1080x1440 view gives top 240 and left 0.
                // These offsets and the transform matrix convert the control's corners into image
                // coordinates.
                float topOffset = (getPanelContainer().getHeight() - originSize.getHeight()) * 0.5f;
                float leftOffset = (getPanelContainer().getWidth() - originSize.getWidth()) * 0.5f;
                Matrix matrix = activity.transformView.getTransformMatrix();
                PointF leftTop = slimControlView.getLeftTop(matrix, leftOffset, topOffset);
                PointF rightBottom = slimControlView.getRightBottom(matrix, leftOffset, topOffset);

                float radian = slimControlView.getRadian();

                slim.slimRect.set(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
                slim.radian = radian;
            }
        }
    }

    /**
     * Stores the control's current position on the bound entry, so that updateControlView can
     * restore it later.
     */
    private void saveManualPos() {
        RoundSlimInfo.ManualSlim slim = getManualSlim(false);
        if (slimControlView != null && slim != null
                && slim.toString().equals(slimControlView.getControlTag())) {

            slim.controlPos = slimControlView.getCurrentPos();
        }
    }

    /**
     * Built once and kept until removeControlView. Its transform rect is the render view's box
     * centred in the container: a 1000x1800 container around a 1000x1200 view gives (0, 300, 1000,
     * 1500).
     */
    private void initControlView() {
        if (slimControlView == null) {
            slimControlView = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            slimControlView.setVisibility(View.INVISIBLE);
            slimControlView.setContainerSize(getPanelContainer().getWidth(), getPanelContainer().getHeight());
            slimControlView.setDragIconTransform(true);
            getPanelContainer().addView(slimControlView, layoutParams);

            slimControlView.setControlListener(controlListener);

            Size originSize = imageEditor.getRenderView().getViewSize();
            float top = (getPanelContainer().getHeight() - originSize.getHeight()) * 0.5f;
            float bottom = top + originSize.getHeight();
            float left = (getPanelContainer().getWidth() - originSize.getWidth()) * 0.5f;
            float right = left + originSize.getWidth();
            RectF rect = new RectF(left, top, right, bottom);
            slimControlView.setTransformRect(rect);
        }
    }

    private boolean isAutoMenuSelected() {
        return selectedMenu != null && isAutoMenuId(selectedMenu.id);
    }

    /**
     * The four automatic menu ids; 1204 is manual.
     */
    private boolean isAutoMenuId(int id) {
        return id == 1203
                || id == 1200
                || id == 1201
                || id == 1202;
    }

    /**
     * Falls back to position 0, the 1203 menu, unless an automatic menu is already selected.
     */
    private void selectDefaultPosition() {
        if (selectedMenu == null || !isAutoMenuSelected()) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void resetMultiBody() {
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    /**
     * Makes sure the entry for the selected menu exists before a seek-bar drag writes to it.
     */
    private void saveCurrentAdjust() {
        if (selectedMenu == null) {
            return;
        }
        if (selectedMenu.id == 1204) {
            getManualSlim(true);
        } else {
            getAutoSlim(true);
        }
    }

    private void showBodiesTab() {
        switchPanel(PanelType.BODIES);
    }

    private void showSelectTip() {
        // The tip is shown once, gated by the EditStatus flag, and only for automatic menus.
        if (EditStatus.showedBodySlimSelectTip) {
            return;
        }
        if (selectedMenu == null || !isAutoMenuId(selectedMenu.id)) {
            return;
        }
        EditStatus.setShowedBodySlimSelectTip();
        activity.showTip(true, getString(R.string.face_shape_select_tip));
    }

    /**
     * Zeroes every auto intensity except the one at the mode of the body's chosen menu, so a body
     * on 1200 keeps only index 2.
     */
    private void clearOtherIntensities() {
        EditRound<RoundSlimInfo> currentRound = getCurrentRound(false);
        if (currentRound == null || currentRound.editInfo == null) {
            return;
        }
        for (int i = 0; i < currentRound.editInfo.autoInfos.size(); i++) {
            RoundSlimInfo.AutoSlim auto = currentRound.editInfo.autoInfos.get(i);
            for (int j = 0; j < auto.getAutoIntensity().length; j++) {
                int activeIndex = menuIdToAutoMode(bodyMenuIds[auto.targetIndex]);
                if (j != activeIndex) {
                    auto.getAutoIntensity()[j] = 0;
                }
            }
        }
    }

    /**
     * Aligns the control view with transformView's selected rect; a null rect leaves the previous
     * target in place.
     */
    private void updateControlRect() {
        if (slimControlView != null) {
            RectF currentRect = activity.transformView.getSelectedRect();
            if (currentRect != null) {
                slimControlView.setTargetRect(currentRect);
            }
        }
    }

    /**
     * Appends a new manual entry to the current round, creating the round if needed. The control
     * view must exist, because its current position seeds the entry.
     */
    private RoundSlimInfo.ManualSlim createManualSlim() {
        EditRound<RoundSlimInfo> round = getCurrentRound(true);
        RoundSlimInfo.ManualSlim manualSlim = new RoundSlimInfo.ManualSlim();
        manualSlim.controlPos = slimControlView.getCurrentPos();
        round.editInfo.addManualInfo(manualSlim);
        return manualSlim;
    }

    private void removeControlView() {
        if (slimControlView != null) {
            getPanelContainer().removeView(slimControlView);
            slimControlView = null;
        }
    }

    /**
     * Aggregates all pool rounds as onSave does, but reports done events. It sends at most one
     * manual event pair and one auto event for each intensity index that is non-zero anywhere;
     * index 2 gives "waist_auto_slim_done".
     */
    private void reportDoneStats() {
        EventReporter.report("waist_done", "2.1.0");

        List<EditRound<RoundSlimInfo>> roundList = RoundPool.getInstance().getSlimRoundList();
        List<RoundSlimInfo.AutoSlim> autoInfos = new ArrayList<>();
        List<RoundSlimInfo.ManualSlim> manualInfos = new ArrayList<>();
        for (EditRound<RoundSlimInfo> round : roundList) {
            autoInfos.addAll(round.editInfo.autoInfos);
            manualInfos.addAll(round.editInfo.manualInfos);
        }

        boolean doneWithAuto = false;
        boolean doneWithManual = false;

        Set<String> eventSet = new HashSet<>();
        for (RoundSlimInfo.AutoSlim auto : autoInfos) {
            for (int i = 0; i < auto.getAutoIntensity().length; i++) {
                if (GeometryUtil.isNotEqual(auto.getAutoIntensity()[i], 0)) {
                    eventSet.add("auto" + (waistIndexes[i] == 0 ? "_slim" : "_waist" + waistIndexes[i]));
                }
            }
        }
        for (RoundSlimInfo.ManualSlim manual : manualInfos) {
            if (manual.adjusted()) {
                doneWithManual = true;

                EventReporter.report(String.format("waist_%s_done", "manual"), "2.1.0");
                EventReporter.report(String.format("model_waist_%s_done", "manual"), "2.1.0");
                break;
            }
        }
        for (String event : eventSet) {
            doneWithAuto = true;
            EventReporter.report("waist_" + event + "_done", "1.4.0");
            if (activity.fromModel) {
                EventReporter.report("model_waist_" + event + "_done", "1.4.0");
            }
        }
        if (doneWithAuto || doneWithManual) {
            EventReporter.report("waist_donewithedit", "2.1.0");
        }
    }

    /**
     * Looks up the selected body's AutoSlim in the current round. With create true, the round and
     * a new entry targeting that body are added when missing; otherwise null is returned.
     */
    private RoundSlimInfo.AutoSlim getAutoSlim(boolean create) {
        EditRound<RoundSlimInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        RoundSlimInfo.AutoSlim autoSlim = round.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoSlim == null && create) {
            autoSlim = new RoundSlimInfo.AutoSlim();
            autoSlim.targetIndex = EditStatus.selectedBody;
            round.editInfo.addAutoInfo(autoSlim);
        }

        return autoSlim;
    }

    private RoundSlimInfo.ManualSlim getManualSlim(boolean create) {
        EditRound<RoundSlimInfo> round = getCurrentRound(create);
        if (round == null) {
            return null;
        }
        // The last manual entry is used because a new one is appended for each gesture after an
        // adjustment.
        RoundSlimInfo.ManualSlim manualSlim = round.editInfo.findLastManualInfo();
        if (manualSlim == null && create) {
            manualSlim = createManualSlim();
        }
        return manualSlim;
    }

    /**
     * The list order defines the adapter positions used elsewhere: 0 to 3 are automatic (1203,
     * 1200, 1201, 1202), 4 is the divider and 5 is manual.
     */
    private void initMenus() {
        menuBeans = new ArrayList<>(6);

        MenuBean auto = new MenuBean(1203, getString(R.string.menu_slim_auto), R.drawable.selector_slim_auto_menu, true, "auto");
        menuBeans.add(auto);

        MenuBean auto1 = new MenuBean(1200, getString(R.string.menu_slim_auto1), R.drawable.selector_slim1_menu, true, "Waist1");
        menuBeans.add(auto1);

        MenuBean auto2 = new MenuBean(1201, getString(R.string.menu_slim_auto2), R.drawable.selector_slim2_menu, true, "Waist2");
        menuBeans.add(auto2);

        MenuBean auto3 = new MenuBean(1202, getString(R.string.menu_slim_auto3), R.drawable.selector_slim3_menu, true, "Waist3");
        menuBeans.add(auto3);

        menuBeans.add(new DivideMenuBean());

        MenuBean manual = new MenuBean(1204, getString(R.string.menu_slim_manual), R.drawable.selector_function_manual, "manual");
        menuBeans.add(manual);

        menuAdapter = new MenuAdapter6();
        // Screen width is divided by five, the menu count without the divider, so 1080 px gives
        // 216 px per item.
        menuAdapter.setItemWidth(ScreenUtils.getScreenWidth() / (menuBeans.size() - 1));
        menuAdapter.setItemPadding(0);
        menuAdapter.setShowProTag(true);

        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuSelectListener);
        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
        menusRv.setAdapter(menuAdapter);
    }

    private void bindMultiBodyClick() {
        // Turning multi-body on shows the body indicators with a fade and switches to the bodies
        // panel; turning it off only deselects the button. Both branches update the guidelines,
        // which stay hidden while multi-body is on.
        multiBodyIv.setOnClickListener(v -> {
            clickCount += 1;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.dismissPopups();
                updateMultiBodyView(true);
                showBodiesTab();
                updateGuidelines();
                EventReporter.report("waist_multiple_on", "2.1.0");
            } else {
                multiBodyIv.setSelected(false);
                updateGuidelines();
                EventReporter.report("waist_multiple_off", "2.1.0");
            }
        });
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        // Shows the identify view only when body info exists and its first value is not above
        // zero, anchored on the sixth laid-out child of the menu list; otherwise returns null.
        float[] bodyInfo = DetectData.bodyFaceMap.get(getSelectedKey());
        if (bodyInfo != null && !(bodyInfo[0] > 0)) {
            activity.dismissPopups();
            IdentifyControlView identifyControlView = super.showIdentifyView();
            attachView(identifyControlView, menusRv.getChildAt(5), 0.9f);
            return identifyControlView;
        }
        return null;
    }

    /**
     * Stamps the round's auto flag with the current menu kind, then pushes a copy as a slim step
     * (editType 3) together with the selected body. Without a round the step holds null, which
     * applyStep treats as removing the current round.
     */
    private void pushUndoStep() {
        EditRound<RoundSlimInfo> round = RoundPool.getInstance().findSlimRound(getCurrentRoundId());
        if (round != null && round.editInfo != null) {
            round.editInfo.auto = isAutoMenuSelected();
        }

        EditRound<RoundSlimInfo> copy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundSlimInfo> funcStep = new FuncStep<>(3, copy, EditStatus.selectedBody);
        stepStack.push(funcStep);

        updateUndoRedoButtons();
    }

    /**
     * Re-adds a round that is missing from the pool, taken from a step as a copy; it becomes
     * currentRound only when this panel is current.
     */
    private void addRoundCopy(EditRound<RoundSlimInfo> round) {
        EditRound<RoundSlimInfo> addRound = round.instanceCopy();
        RoundPool.getInstance().addSlimRound(addRound);
        if (isCurrentPanel()) {
            currentRound = addRound;
        }
    }

    /**
     * The body is switched first, so that getCurrentRound and the UI read the step's body. A null
     * step or round deletes the current round and refreshes the panel. A missing current round is
     * re-added from the step, and a matching id is merged; a different id changes nothing.
     */
    private void applyStep(FuncStep<RoundSlimInfo> step) {
        changeBody(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteSlimRound(getCurrentRoundId());

            refreshPanel();
        } else {
            EditRound<RoundSlimInfo> round = getCurrentRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                mergeRound(step.round);
            }
        }
    }
}

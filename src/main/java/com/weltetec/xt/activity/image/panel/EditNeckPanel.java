/*
 * Drives a body-edit panel with three menus (neck, shoulder, broad), each mapped to one slot of an
 * AutoNeck intensity array stored per selected body inside a neck EditRound kept in RoundPool.
 * Dragging a seek bar creates the round and AutoNeck on touch-down, writes the scaled progress
 * into the selected slot while moving, and on release pushes a FuncStep snapshot onto stepStack
 * and recomputes pro usage. Undo and redo replay stepStack while the panel is showing; otherwise
 * they add or delete pool rounds from the activity's RoundStep history. EditStatus.selectedBody is
 * shared with the activity and decides which AutoNeck each read and write touches.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.PanelType;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundNeckInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * EditNeckPanel, the panel for neck
 */
public class EditNeckPanel extends BaseEditPanel<RoundNeckInfo> {
    @BindView(R.id.rv_shoulder)
    SmartRecyclerView rvNeck;
    @BindView(R.id.sb_shoulder)
    AdjustSeekBar sbNeck;
    @BindView(R.id.sb_shoulder2)
    AdjustSeekBar sbShoulder;
    @BindView(R.id.iv_multi_body)
    ImageView multiBodyIv;

    private MenuAdapter4 menuAdapter;
    /**
     * True when some pro menu has a nonzero intensity and the user is not pro; recomputed in
     * updateUiState and returned by isAutoEdited.
     */
    private boolean autoEdited;
    // 用于统计埋点
    private String[] partNames = {"neck", "shoulder", "broad"};

    /**
     * The menu whose slot the seek bars edit; while null, applyNeckIntensity and ensureAutoNeck do
     * nothing and refreshSeekBars sets both bars to 0.
     */
    private MenuBean selectedMenu;

    /**
     * Shared by both seek bars. Touch-down marks the activity as adjusting and creates the round
     * and AutoNeck, so later progress has somewhere to land. User moves only update the slot and
     * the render. Release writes the final value, records one undo step for the whole drag and
     * recomputes pro state.
     */
    private final AdjustSeekBar.AdjustSeekBarListener seekBarListener = new AdjustSeekBar.AdjustSeekBarListener() {
        @Override
        public void onStopTrackingTouch(AdjustSeekBar seekBar) {
            applyNeckIntensity(seekBar.getProgress());
            pushEditStep();
            activity.setAdjusting(false);
            refreshUi();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from refreshSeekBars also arrive here, so this check
            // keeps them from writing intensities back.
            if (!fromUser) return;

            applyNeckIntensity(progress);
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar seekBar) {
            activity.setAdjusting(true);
            ensureAutoNeck();
        }
    };

    /**
     * Keeps the chosen menu, reloads the bar from that menu's stored intensity and returns true to
     * accept the selection.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onMenuSelected(int position, MenuBean item, boolean isClick) {
            selectedMenu = item;
            refreshSeekBars();
            EventReporter.report("swanneck_" + item.innerName, "2.7.0");
            return true;
        }
    };

    public EditNeckPanel(ImageEditActivity a) {
        super(a, DetectData.DetectType.BODY);
    }


    private void selectDefaultMenu() {
        // Re-selects position 0, the 2020 neck entry built in setupMenus, whenever no menu or any
        // other menu is selected.
        if (selectedMenu == null || selectedMenu.id != 2020) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void applyNeckIntensity(int progress) {
        if (selectedMenu == null || sbNeck == null) return;
        // Scales progress to a fraction of sbNeck's max for either bar, e.g. progress 40 with a
        // max of 100 stores 0.4. No AutoNeck is created here, so nothing is written unless
        // onStartTrackingTouch already made one; the render is requested either way.
        float percent = progress * 1.0f / sbNeck.getMax();
        RoundNeckInfo.AutoNeck autoNeck = findAutoNeck(false);
        if (autoNeck != null) {
            autoNeck.intensity[selectedPartIndex()] = percent;
        }
        requestRender();
    }

    private void ensureAutoNeck() {
        if (selectedMenu == null) return;
        // Called only for its side effect: findAutoNeck(true) creates the edit round and the
        // selected body's AutoNeck if either is missing.
        findAutoNeck(true);
    }

    private void switchToBodies() {
        switchPanelType(PanelType.BODIES);
    }

    private void reportDoneEdits() {
        // Always reports the done event; the with-edit event and the per-part events follow only
        // when some round holds a positive intensity.
        EventReporter.report("swanneck_done", "2.3.0");
        Set<String> parts = collectEditedParts();
        if (!parts.isEmpty()) {
            EventReporter.report("swanneck_donewithedit", "2.3.0");
        }
        for (String part : parts) {
            EventReporter.report("swanneck_" + part + "_done", "2.7.0");
        }
    }

    /**
     * 在当前轮次中查找当前身材对应的AutoNeckInfo，如果找不到，则新建AutoNeckInfo并返回
     *
     * @param autoCreate 找不到时是否需要自动创建
     */
    private RoundNeckInfo.AutoNeck findAutoNeck(boolean autoCreate) {
        // With autoCreate false nothing is added and null may come back; if findEditRound yields
        // no round, null is returned even when autoCreate is true.
        EditRound<RoundNeckInfo> current = findEditRound(autoCreate);
        if (current == null) return null;
        RoundNeckInfo.AutoNeck autoNeck = current.editInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoNeck == null && autoCreate) {
            autoNeck = new RoundNeckInfo.AutoNeck();
            autoNeck.targetIndex = EditStatus.selectedBody;
            current.editInfo.addAutoNeckInfo(autoNeck);
        }
        return autoNeck;
    }

    private Set<String> collectEditedParts() {
        Set<String> parts = new HashSet<>();
        // Scans every neck round in the pool, not just the current one, so all rounds and bodies
        // count. A slot counts when its value is above zero, e.g. intensities {0.2, 0, 0.5} add
        // neck and broad. partNames[i] relies on intensity having at most three slots.
        List<EditRound<RoundNeckInfo>> rounds = RoundPool.getInstance().getNeckEditRoundList();
        List<RoundNeckInfo.AutoNeck> neckInfos = new ArrayList<>();
        for (EditRound<RoundNeckInfo> round : rounds) {
            neckInfos.addAll(round.editInfo.autoNeckInfo);
        }
        for (RoundNeckInfo.AutoNeck neckInfo : neckInfos) {
            for (int i = 0; i < neckInfo.intensity.length; i++) {
                if (neckInfo.intensity[i] > 0) {
                    parts.add(partNames[i]);
                }
            }
        }
        return parts;
    }

    private int selectedPartIndex() {
        return partIndexOf(selectedMenu);
    }

    private int partIndexOf(MenuBean menu) {
        // Maps menu ids to intensity slots and partNames entries: 2020 neck to 0, 2021 shoulder to
        // 1, 2022 broad to 2; a null menu or an unknown id falls back to slot 0.
        if (menu == null) return 0;
        switch (menu.id) {
            case 2021:
                return 1;
            case 2022:
                return 2;
            case 2020:
            default:
                return 0;
        }
    }

    private void setupMenus() {
        // This order fixes position 0 as the neck entry, which selectDefaultMenu relies on, and
        // the ids must be those that partIndexOf and refreshSeekBars switch on.
        List<MenuBean> menus = new ArrayList<>(3);
        menus.add(new MenuBean(2020, getString(R.string.menu_shoulder_neck),
                R.drawable.selector_neck_slim_menu, true, "neck"));
        menus.add(new MenuBean(2021, getString(R.string.menu_shoulder_shoulder),
                R.drawable.selector_shoulder_menu, true, "shoulder"));
        menus.add(new MenuBean(2022, getString(R.string.menu_shoulder_broad),
                R.drawable.selector_broad_menu, true,"broad"));
        menuAdapter.setData(menus);
        menuAdapter.selectItem(menus.get(0));
    }

    private void setupRecycler() {
        menuAdapter = new MenuAdapter4();
        menuAdapter.setProMode(true);
        menuAdapter.setSelectedBackground(true);
        menuAdapter.setSelectListener(menuListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvNeck.setLayoutManager(layoutManager);
        rvNeck.setAdapter(menuAdapter);

    }

    private void setupMultiBodyToggle() {
        multiBodyIv.setOnClickListener(v -> {
            // Every click counts and leaves multiBodyMode false. Turning the toggle on refreshes
            // the select rect, calls updateMultiBody with selectFirst true and moves the panel to
            // BODIES; turning it off only deselects the icon.
            multiBodyClicks++;
            multiBodyMode = false;
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.updateSelectRect();
                updateMultiBody(true);
                // 在开启的时候就切换过去
                switchToBodies();
                EventReporter.report("swanneck_multiple_on", "2.3.0");
            } else {
                multiBodyIv.setSelected(false);
                EventReporter.report("swanneck_multiple_off", "2.3.0");
            }
        });
    }

    private void pushEditStep() {
        // Snapshots the current round, or null if none exists yet, with edit type 14 and the
        // selected body. applyFuncStep later reads a null round as "no round", and the stored body
        // lets undo restore the selection.
        EditRound<RoundNeckInfo> currentRound = RoundPool.getInstance().findNeckRound(getEditRoundId());
        EditRound roundDeepCopy = null;
        if (currentRound != null) {
            roundDeepCopy = currentRound.instanceCopy();
        }
        FuncStep funcStep = new FuncStep(14, roundDeepCopy, EditStatus.selectedBody);
        stepStack.push(funcStep);

        updateUndoRedo();
    }

    private void addNeckRound2(EditRound<RoundNeckInfo> neckRound) {
        // The pool gets instanceCopy() of the step's round rather than the object the step holds;
        // while showing, editRound points at that pooled object so further edits go to it.
        EditRound<RoundNeckInfo> copy = neckRound.instanceCopy();
        RoundPool.getInstance().addNeckRound(copy);
        if (isShowing()) {
            editRound = copy;
        }
    }

    private void applyFuncStep(FuncStep<RoundNeckInfo> funcStep) {
        // Body selection is restored first so that the refreshSeekBars call after this in onUndo
        // and onRedo reads the step's body.
        restoreBodySelection(funcStep);
        // A missing step, or a step with no round, means there was no neck round at that point:
        // the current round is deleted from the pool and the edit round is reset.
        if (funcStep == null || funcStep.round == null) {
            RoundPool.getInstance().deleteNeckRound(getEditRoundId());
            resetEditRound();
        } else {
            EditRound<RoundNeckInfo> round = findEditRound(false);
            // If no round exists, the snapshot is added as a new pooled round; if the ids match,
            // only its auto infos are copied over; a round with a different id is left unchanged.
            if (round == null) {
                addNeckRound2(funcStep.round);
            } else if (round.id == funcStep.round.id) {
                updateRoundInfos(funcStep.round);
            }
        }

        requestRender();
    }

    private void restoreRoundStep(RoundStep<RoundNeckInfo> roundStep) {
        // Redo while hidden: re-adds a copy of the step's round and shows its saved image.
        if (roundStep == null) {
            return;
        }

        if (roundStep.round != null) {
            RoundPool.getInstance().addNeckRound(roundStep.round.instanceCopy());
        }

        if (roundStep.roundImage != null) {
            showRoundImage(roundStep.roundImage.path, roundStep.roundImage.width, roundStep.roundImage.height);
        }
    }

    private boolean hasUsedPro() {
        if (menuAdapter == null || menuAdapter.getData() == null) return false;
        List<EditRound<RoundNeckInfo>> rounds = RoundPool.getInstance().getNeckEditRoundList();
        List<RoundNeckInfo.AutoNeck> neckInfos = new ArrayList<>();
        for (EditRound<RoundNeckInfo> round : rounds) {
            neckInfos.addAll(round.editInfo.autoNeckInfo);
        }
        boolean hasUsedPro = false;
        // Also sets each menu's usedPro flag before updateUiState notifies the adapter. Non-pro
        // menus are always cleared; a pro menu is marked when any AutoNeck in any round has a
        // nonzero value in its slot, e.g. one AutoNeck with {0, 0.3, 0} marks only the 2021
        // shoulder menu. Unlike collectEditedParts, negative values count here.
        for (MenuBean menu : menuAdapter.getData()) {
            if (!menu.pro) {
                menu.usedPro = false;
                continue;
            }
            menu.usedPro = false;
            for (RoundNeckInfo.AutoNeck neckInfo : neckInfos) {
                menu.usedPro = neckInfo.intensity[partIndexOf(menu)] != 0;
                if (menu.usedPro) {
                    break;
                }
            }
            if (hasUsedPro || menu.usedPro) {
                hasUsedPro = true;
            }
        }
        return hasUsedPro;
    }

    private void showBodySwitchTip() {
        // Body indices are zero-based, so the tip shows selectedBody + 1, e.g. body 0 as 1.
        String toastStr = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
        activity.showTip(true, toastStr);
    }

    private void restoreBodySelection(FuncStep<RoundNeckInfo> funcStep) {
        // A null step restores body 0. When the body is unchanged nothing happens, and the select
        // rect and tip are updated only while the panel is showing.
        int selectBody = 0;

        if (funcStep != null) {
            selectBody = funcStep.person;
        }

        if (selectBody == EditStatus.selectedBody) {
            return;
        }

        if (!isShowing()){
            EditStatus.selectedBody = selectBody;
        }else {
            EditStatus.selectedBody = selectBody;
            activity.getSelectRectView().setSelectRect(EditStatus.selectedBody);
            activity.updateSelectRect();
            showBodySwitchTip();
        }
    }

    private void undoRoundSteps(RoundStep<RoundNeckInfo> currentStep, RoundStep<RoundNeckInfo> prevStep) {
        // Undo while hidden: shows the previous step's saved image, or the render's original image
        // when there is none. A null current step clears every neck round; otherwise only the
        // current step's round is deleted by id.
        if (prevStep != null && prevStep.roundImage != null) {
            showRoundImage(prevStep.roundImage.path, prevStep.roundImage.width, prevStep.roundImage.height);
        } else {
            imageEditor.getRoundRender().restoreImage();
        }

        if (currentStep == null) {
            RoundPool.getInstance().clearNeckRound();
        } else {
            if (currentStep.round != null) {
                RoundPool.getInstance().deleteNeckRound(currentStep.round.id);
            }
        }
    }

    private void refreshSeekBars() {
        if (selectedMenu == null) {
            sbNeck.setProgress(0);
            sbShoulder.setProgress(0);
            return;
        }
        // The shoulder menu 2021 uses sbShoulder and the other two use sbNeck; INVISIBLE rather
        // than GONE keeps the hidden bar's layout space.
        sbNeck.setVisibility(selectedMenu.id == 2021 ? View.INVISIBLE : View.VISIBLE);
        sbShoulder.setVisibility(selectedMenu.id == 2021 ? View.VISIBLE : View.INVISIBLE);
        RoundNeckInfo.AutoNeck autoNeckInfo = findAutoNeck(false);
        // Reads without creating, so a body with no AutoNeck shows 0. Both bars are scaled by
        // sbNeck's max, matching applyNeckIntensity, and the cast truncates, e.g. 0.376 × 100
        // gives 37.
        float intensity = autoNeckInfo == null ? 0 : autoNeckInfo.intensity[selectedPartIndex()];
        if (selectedMenu.id == 2021) {
            sbShoulder.setProgress((int) (intensity * sbNeck.getMax()));
        } else{
            sbNeck.setProgress((int) (intensity * sbNeck.getMax()));
        }
    }


    private void updateMultiBody(boolean selectFirst) {
        // A missing entry or a first value of 0 resets the body rects. Exactly 1 hides the toggle
        // without resetting the rects, and above 1 shows the toggle and rects.
        float[] faceRect = DetectData.bodyFaceMap.get(getDetectKey());
        // 第一个值大于1时表示有多个身材
        boolean show = faceRect != null && faceRect[0] > 1;
        if (faceRect == null || faceRect[0] == 0) {
            resetBodyRects();
        }
        if (show) {
            multiBodyIv.setVisibility(View.VISIBLE);
            showMultiBodyRects(faceRect, selectFirst);
        } else {
            multiBodyIv.setVisibility(View.GONE);
        }
    }

    private void resetBodyTouch() {
        // Points the neck render at the current edit round; also used on dismiss.
        imageEditor.getNeckRender().setShowRoundId(getEditRoundId());
    }

    private void updateRoundInfos(EditRound<RoundNeckInfo> from) {
        // Expects the pool to hold a round with from.id; applyFuncStep calls this only after
        // finding a round with that id.
        EditRound<RoundNeckInfo> round = RoundPool.getInstance().findNeckRound(from.id);
        RoundNeckInfo toInfo = round.editInfo;
        toInfo.updateAutoInfos(from.editInfo.autoNeckInfo);
    }

    private void updateUndoRedo() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    private void refreshUi() {
        updateUiState(false);
    }

    private void updateUiState(boolean first) {
        // Pro usage counts as an auto edit only for non-pro users; the result goes to the activity
        // under code 12, the same code onSave records.
        autoEdited = hasUsedPro() && !VipManager.getInstance().isPro();
        activity.updateProUsed(12, autoEdited);

        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected int getStubId() {
        return R.id.stub_neck_panel;
    }

    @Override
    protected void onInitPanel() {
        sbNeck.setSeekBarListener(seekBarListener);
        sbShoulder.setSeekBarListener(seekBarListener);
        sbShoulder.setProgress(0);
        // setupRecycler must come before setupMenus, because setupMenus fills the adapter created
        // there.
        setupRecycler();
        setupMenus();
    }

    @Override
    protected void onEnterPanel() {
        // Pushes a baseline step on entry so the first undo inside the panel returns to it; the
        // default menu is selected before the bars are refreshed from its slot.
        super.onEnterPanel();
        resetBodySelect();
        pushEditStep();
        resetBodyTouch();
        setupMultiBodyToggle();
        updateUndoRedo();
        updateUiState(true);
        selectDefaultMenu();
        refreshSeekBars();

        EventReporter.report("swanneck_enter", "2.3.0");

    }

    @Override
    protected void onShowPanel(boolean fromUser) {
        // Showing sets the body mode to SHOULDER and updates the toggle without selecting the
        // first body.
        setPanelType(PanelType.SHOULDER);
        updateMultiBody(false);
    }

    @Override
    protected void onBack() {
        // Back and apply both discard the in-panel history; only apply reports the done events.
        stepStack.clear();
        refreshUi();
        EventReporter.report("swanneck_back", "2.3.0");
    }

    @Override
    protected void onApply() {
        stepStack.clear();
        refreshUi();
        reportDoneEdits();
    }

    @Override
    protected void onDismiss() {
        // Leaving the panel deselects and hides the multi-body toggle and clears the neck render.
        super.onDismiss();
        resetBodyTouch();
        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        imageEditor.getNeckRender().clear();
    }

    @Override
    public void onResume() {
        // Pro state is refreshed on resume only when the panel has been used, since updateUiState
        // reads the current pro status from VipManager.
        if (isUsed()) {
            refreshUi();
        }
    }

    @Override
    public void onUndo(EditStep currentStep, EditStep undoStep) {
        // Steps of other edit types are ignored, but a null current step passes through. While
        // hidden, the activity's RoundStep history is replayed into the pool; while showing, the
        // panel's own stepStack is walked back and the bars are reloaded for the restored body and
        // values.
        if (currentStep != null && currentStep.editType != 14) {
            return;
        }
        if (!isShowing()){
            undoRoundSteps((RoundStep<RoundNeckInfo>) currentStep, (RoundStep<RoundNeckInfo>) undoStep);
            refreshUi();
        }else {
            applyFuncStep(stepStack.prev());
            updateUndoRedo();
            refreshUi();

            refreshSeekBars();
        }
    }

    @Override
    public void onRedo(EditStep nextStep) {
        // Mirrors onUndo: a hidden redo re-adds the next RoundStep's round, and a shown redo
        // applies stepStack.next().
        if (nextStep != null && nextStep.editType != 14) {
            return;
        }
        if (!isShowing()){
            restoreRoundStep((RoundStep<RoundNeckInfo>) nextStep);
            refreshUi();
        }else {
            applyFuncStep(stepStack.next());
            updateUndoRedo();
            refreshUi();

            refreshSeekBars();
        }

    }

    @Override
    public void onSave() {
        // Save reports only when the panel was used, and save feature 12 is recorded only if some
        // round has a positive intensity.
        if (!isUsed()) return;
        EventReporter.report("swanneck_done", "2.3.0");
        Set<String> parts = collectEditedParts();
        if (!parts.isEmpty()) {
            EventReporter.report("savewith_swanneck_auto", "2.3.0");
            EventReporter.report("savewith_swanneck", "2.3.0");
            recordSaveFeature(12);
        }
        for (String part : parts) {
            EventReporter.report("savewith_swanneck_" + part, "2.7.0");
        }
    }

    @Override
    public void onTouchPreview(MotionEvent event) {
        if (imageEditor == null) return;
        // Pressing the preview sets the shown round id to -1 and releasing restores the current
        // edit round; other actions, such as moves, change nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getNeckRender().setShowRoundId(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getNeckRender().setShowRoundId(getEditRoundId());
        }
    }

    @Override
    public void onRoundAdded(RoundStep step) {
        if (step != null) {
            // A copy of the step's round is added, as restoreRoundStep does.
            RoundPool.getInstance().addNeckRound(((RoundStep<RoundNeckInfo>) step).round.instanceCopy());
        }
        refreshUi();
    }


    @Override
    protected EditRound<RoundNeckInfo> createRound(int newId) {
        // The round's info shares its id and is pooled before this returns, so findNeckRound can
        // find it by id at once.
        EditRound<RoundNeckInfo> result = new EditRound<>(newId);
        result.editInfo = new RoundNeckInfo(result.id);
        RoundPool.getInstance().addNeckRound(result);
        return result;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteNeckRound(id);
    }

    @Override
    public boolean isAutoEdited() {
        return autoEdited;
    }

    @Override
    public int getEditType() {
        // Must match the type passed to FuncStep in pushEditStep and checked in onUndo and onRedo.
        return 14;
    }

    @Override
    protected void resetPanel() {
        if (imageEditor != null) {
            imageEditor.getNeckRender().setRoundId(-1);
        }
    }

    @Override
    public PanelType getBodyMode() {
        // BODIES only while multiBodyMode is set; the toggle click and onBodySelected both clear
        // it.
        if (multiBodyMode){
            return PanelType.BODIES;
        }else{
            return PanelType.SHOULDER;
        }
    }

    @Override
    protected void onBodySelected(int body) {
        // Rects are hidden and the mode cleared even for an ignored selection. A new valid body
        // reloads the bars from its own AutoNeck and pushes a step recording it, so undo can
        // switch back.
        multiBodyMode = false;
        hideBodyRects();
        if (body < 0 || EditStatus.selectedBody == body) return;
        EditStatus.selectedBody = body;
        refreshSeekBars();
        pushEditStep();
    }


}

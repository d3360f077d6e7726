/*
 * Drives the belly-reshaping panel with two menus: an automatic per-body intensity and a manual
 * circle brush. Both are stored as RoundBellyInfo inside an EditRound kept in the shared
 * RoundPool. Seek bar drags write an intensity into the selected body's auto entry or the last
 * manual entry and request a render; releasing the bar pushes a FuncStep snapshot onto
 * projectorLayoutManager for in-panel undo and redo. While the panel is hidden, undo and redo
 * arrive as RoundSteps and are replayed directly against RoundPool. EditStatus.selectedBody is
 * global state that decides which body auto entries target, and checkPro recomputes the pro lock
 * after each change.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import app.billing.EventReporter;
import com.weltetec.xt.render.image.editor.ImageEditor;
import app.util.GeometryUtil;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundBellyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.adapter.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.BreastControlView;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.feature.InnerFeature;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed on RoundBellyInfo, so the inherited round helpers such as getEditRound and getEditRoundId
 * hand back belly rounds.
 */
public class EditBellyPanel extends BaseEditPanel<RoundBellyInfo> {
    @BindView(R.id.rv_belly_menus)
    SmartRecyclerView menusRv;
    @BindView(R.id.sb_belly)
    AdjustSeekBar adjustSb;
    @BindView(R.id.iv_multi_body)
    ImageView multiBodyIv;

    /**
     * Null until initMenus runs; checkPro and selectDefaultMenu test for that before touching it.
     */
    private MenuAdapter4 menuAdapter;
    private List<MenuBean> menuBeans;
    /**
     * Result of the last checkPro: true when a pro menu holds values and the user is not VIP;
     * isProLocked returns it.
     */
    private boolean proLocked;

    /**
     * Built once by initControlView and added to the control layout; later calls only reset it.
     */
    private BreastControlView breastControlView;
    /**
     * Menu last picked in the adapter, null before the first pick; id 600 is the auto menu and 601
     * the manual brush, and most branches below switch on that id.
     */
    private MenuBean selectedMenu;

    public EditBellyPanel(ImageEditActivity activity) {
        super(activity, PanelType.DetectType.BODY);
    }

    @Override
    protected void leaving() {
        // Wires the bar and builds the control view and menu list that onShow later resets and
        // selects from.
        adjustSb.setSeekBarListener(seekBarListener);

        initControlView();
        initMenus();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Points the belly filter at this panel's round id so the preview renders its edits.
        applyRenderRound();
        // The entry snapshot is the base step, giving the first in-panel undo a state to return
        // to.
        pushStep(); // 记录回退步骤
        // The view already exists from leaving(), so this call only resets it.
        initControlView();
        prepareRound();

        initMultiBodyClick();
        refreshUndoRedo();
        checkPro(true);
        checkControlVisible();
        // Position 0 is the auto menu, so each entry into the panel starts on it.
        selectDefaultMenu();
        refreshManualState();

        EventReporter.report("belly_enter", "2.7.0");
    }

    @Override
    protected void onDetectFinish(boolean doInit) {
        updateFeature(InnerFeature.BELLY);

        // No tip here; the button appears only when more than one body was detected.
        updateMultiBodyIcon(false);
        showIdentifyView();
    }

    @Override
    protected void onHide() {
        super.onHide();
        applyRenderRound();
        updateControlVisible(); // 不显示手动圆圈。

        multiBodyIv.setSelected(false);
        multiBodyIv.setVisibility(View.INVISIBLE);
        editor.getBellyFilter().reset();
    }

    @Override
    public void onProChanged() {
        // Pro state can change before the panel's views and menus exist, so nothing is rechecked
        // until then.
        if (!isInitialized()) {
            return;
        }

        checkPro();
    }

    @Override
    public void cancelMultiSelect() {
        if (multiBodyIv.isSelected()) {
            // Goes through the click handler so the toggle-off branch unselects the icon,
            // refreshes the control view and reports the event.
            multiBodyIv.callOnClick();
        }
    }

    @Override
    public boolean canLeave() {
        if (!isInitialized()) {
            return super.canLeave();
        }

        // Leaving is blocked only while the multi-body icon is shown and selected at the same
        // time.
        return !multiBodyIv.isShown() || !multiBodyIv.isSelected();
    }

    @Override
    public InnerFeature getFeature() {
        return popularAdapter ? InnerFeature.BODIES : InnerFeature.BELLY;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_belly_panel;
    }

    @Override
    public int getEditType() {
        // Edit type compared against incoming steps in onUndo and onRedo; pushStep uses the same
        // literal.
        return 23;
    }

    @Override
    protected EditRound<RoundBellyInfo> createRound(int index2) {
        // The new RoundBellyInfo is keyed by the round's own id, and registering it in RoundPool
        // lets the filter, checkPro and the lookups below find it.
        EditRound<RoundBellyInfo> round = new EditRound<>(index2);
        round.editInfo = new RoundBellyInfo(round.id);
        RoundPool.getInstance().addBellyRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int id) {
        RoundPool.getInstance().deleteBellyRound(id);
    }

    /**
     * Restores the body stored in a step, falling back to body 0 for a null step, and does nothing
     * when it already matches; only while showing does it also move the selection rectangle and
     * show a switch tip.
     */
    private void applySelectedBody(FuncStep<RoundBellyInfo> step) {
        // 设置全局信息。
        int selectedIndex = step == null ? 0 : step.person;
        if (selectedIndex == EditStatus.selectedBody) {
            return;
        }

        if (isShowing()) {
            EditStatus.selectedBody = selectedIndex;

            activity.getSelectRectView().setSelectRect(EditStatus.selectedBody);
            activity.resetTips();
            showBodySwitchTip();
        } else {
            EditStatus.selectedBody = selectedIndex;
        }
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        float[] range = PanelType.bodyFaceMap.get(getDetectKey());
        // With no range, or a first value above zero, no hint is shown and null is returned
        // without resetting tips; for example range[0] = 2 returns null.
        if (range == null || range[0] > 0) {
            return null;
        }
        activity.resetTips();
        IdentifyControlView identifyControlView = super.showIdentifyView();
        // Anchors the hint to the second child of the menu list.
        locateIdentifyView(identifyControlView, menusRv.getChildAt(1), 1.1f);
        return identifyControlView;
    }

    @Override
    protected void onSelectBody(int index) {
        dismissIdentifyView();

        // A negative index or reselecting the current body only dismisses the hint.
        if (index < 0 || EditStatus.selectedBody == index) {
            return;
        }

        EditStatus.selectedBody = index;

        // Outside the auto menu the multi-body picker is removed from layout.
        if (!isAutoMenu()) {
            multiBodyIv.setVisibility(View.GONE);
        }

        refreshManualState();

        // 记录前后数据。
        pushStep();
    }

    /**
     * Replays a FuncStep from projectorLayoutManager: the body is restored first, then the step's
     * round is merged into RoundPool. With no current round it adds one; with a matching id it
     * updates in place; with a different id nothing changes. A null step, or one without a round,
     * deletes and clears the current round, returning the preview to no effect.
     */
    private void applyFuncStep(FuncStep<RoundBellyInfo> step) {
        applySelectedBody(step);

        if (step != null && step.round != null) {
            EditRound<RoundBellyInfo> round = getEditRound(false);
            if (round == null) {
                addRound(step.round);
            } else if (round.id == step.round.id) {
                updateRound(step.round);
            }
        } else {
            RoundPool.getInstance().deleteBellyRound(getEditRoundId());
            clearEditRound();
        }
        requestRender();
    }

    @Override
    public void onRestoreRound(RoundStep info) {
        if (info.round != null) {
            RoundPool.getInstance().addBellyRound(info.round.instanceCopy());
        }
        checkPro();
    }

    /**
     * Replays a belly step while the panel is hidden: re-registers the step's round and reloads
     * the rendered image saved with it.
     */
    private void redoRoundStep(RoundStep<RoundBellyInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addBellyRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    /**
     * Hidden-panel undo: the image comes from redoneStep, the step that becomes current, while the
     * round removed comes from undoneStep; a null undoneStep clears every belly round.
     */
    private void undoRoundStep(RoundStep<RoundBellyInfo> undoneStep, RoundStep redoneStep) {
        if (redoneStep != null && redoneStep.roundImage != null) {
            loadRoundImage(redoneStep.roundImage.path, redoneStep.roundImage.width, redoneStep.roundImage.height);
        } else {
            // 第一步回退到无效果图。
            editor.showOriginalImage();
        }

        if (undoneStep == null) {
            RoundPool.getInstance().clearBellyRound();
        } else if (undoneStep.round != null) {
            RoundPool.getInstance().deleteBellyRound(undoneStep.round.id);
        }
    }

    @Override
    protected void onCancel() {
        // Empties the in-panel FuncStep history, so the next onShow starts from a fresh base step.
        projectorLayoutManager.clear();
        checkPro();
        EventReporter.report("belly_back", "2.7.0");
    }

    @Override
    protected void onDone() {
        projectorLayoutManager.clear();
        checkPro();
        trackDone();
    }

    @Override
    public boolean isProLocked() {
        return proLocked;
    }

    @Override
    public void onUndo(final EditStep undoneStep, EditStep redoneStep) {
        // When hidden, only a null step or one of this edit type is replayed through RoundPool;
        // when showing, the step comes from projectorLayoutManager instead.
        if (!isShowing()) {
            if (undoneStep == null || undoneStep.editType == getEditType()) {
                undoRoundStep((RoundStep) undoneStep, (RoundStep) redoneStep);
                checkPro();
            }
            return;
        }
        // A null result from prev() is handled by applyFuncStep as an empty round.
        applyFuncStep(projectorLayoutManager.prev());
        refreshUndoRedo();
        checkPro();
        refreshManualState();
    }

    @Override
    public void onRedo(EditStep step) {
        if (!isShowing()) {
            if (step == null || step.editType == getEditType()) {
                redoRoundStep((RoundStep) step);
                checkPro();
            }
            return;
        }
        // Same split as onUndo, moving forward through the in-panel history.
        applyFuncStep(projectorLayoutManager.next());
        refreshUndoRedo();
        checkPro();
        refreshManualState();
    }

    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }

        Set<String> subFeatures = getUsedSubFeatures();
        // One event per used sub-feature, then the aggregate event and the pro mark only when at
        // least one sub-feature was used.
        for (String subFeature : subFeatures) {
            EventReporter.report("savewith_belly_" + subFeature, "2.7.0");
        }
        if (!subFeatures.isEmpty()) {
            EventReporter.report("savewith_belly", "2.3.0");
            markProFeature(16);
        }
    }

    @Override
    protected void onRelease() {
        if (editor != null) {
            // Uses the same -1 that onCompareTouch sets while the original image is shown.
            editor.getBellyFilter().setPreviewRoundId(-1);
        }
    }

    @Override
    public void onAddManual() {
        RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualInfo(true);
        // A new manual entry is appended only when the last one is adjusted, so repeated taps do
        // not stack empty entries; the new entry then takes the circle's current position and the
        // bar shows its intensity.
        if (manualBellyInfo != null && manualBellyInfo.adjusted()) {
            getEditRound(true).editInfo.manualBellyInfos.add(new RoundBellyInfo.ManualBellyInfo());
            updateManualPos(getManualInfo(true));
            updateSeekBar();
        }
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        if (editor == null) {
            return;
        }
        // 按下时显示原图，抬起时恢复效果。
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Detaching the round shows the original while pressed; checkControlVisible re-reads
            // activity.isComparing() to hide or show the circle.
            editor.getBellyFilter().setRoundId(-1);
            checkControlVisible();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            editor.getBellyFilter().setRoundId(getEditRoundId());
            checkControlVisible();
        }
    }

    private boolean isAutoMenu() {
        return selectedMenu != null && selectedMenu.id == 600;
    }

    private void initMultiBodyClick() {
        multiBodyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiBodyClickCount++;
                // Toggling on reveals the body choices with a tip, switches to the multi-body
                // feature and hides the circle through checkControlVisible.
                if (!multiBodyIv.isSelected()) {
                    multiBodyIv.setSelected(true);
                    activity.resetTips();
                    updateMultiBodyIcon(true);
                    selectBodiesFeature();

                    checkControlVisible();
                    EventReporter.report("belly_multiple_on", "2.7.0");
                } else {
                    multiBodyIv.setSelected(false);
                    checkControlVisible();
                    EventReporter.report("belly_multiple_off", "2.7.0");
                }
            }
        });
    }

    /**
     * 记录回退步骤。
     */
    private void pushStep() {
        // Snapshots the current round, or null when none exists, together with the selected body
        // so applyFuncStep can restore both.
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(getEditRoundId());
        round = round != null ? round.instanceCopy() : null;
        FuncStep<RoundBellyInfo> step = new FuncStep<>(23, round, EditStatus.selectedBody);
        projectorLayoutManager.push(step);
        refreshUndoRedo();
    }

    private void addRound(EditRound<RoundBellyInfo> round) {
        // Registers the instanceCopy result and, only while showing, makes it the panel's current
        // round.
        EditRound<RoundBellyInfo> fresh = round.instanceCopy();
        RoundPool.getInstance().addBellyRound(fresh);

        if (isShowing()) {
            this.currentRound = fresh;
        }
    }

    private void initControlView() {
        if (breastControlView == null) {
            // The transform helper gets the renderer's viewport before the view is built, and the
            // view is then offset by the viewport's first two values.
            int[] scope = editor.getRenderer().getViewport();
            activity.getTransformHelper().setViewport(scope[0], scope[1], scope[2], scope[3]);

            breastControlView = new BreastControlView(activity);
            // 添加布局。
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            // Starts hidden; updateControlVisible and checkControlVisible decide when it shows.
            breastControlView.setVisibility(View.GONE);
            breastControlView.setTransformHelper(activity.getTransformHelper());
            getControlLayout().addView(breastControlView, layoutParams);

            breastControlView.setOffset(scope[0], scope[1]);

            breastControlView.setControlListener(breastControlListener);
        } else {
            breastControlView.reset();
        }
    }

    private void initMenus() {
        // Index 0 is the auto menu (id 600) and index 1 the manual brush (id 601);
        // selectDefaultMenu picks position 0 and showIdentifyView anchors to child 1.
        menuBeans = new ArrayList<>(2);

        menuBeans.add(new MenuBean(600, getString(R.string.menu_belly), R.drawable.selector_belly_menu , true, "auto"));
        menuBeans.add(new MenuBean(601, getString(R.string.menu_belly_manual), R.drawable.selector_function_manual, true, "manual"));

        menuAdapter = new MenuAdapter4();
        menuAdapter.setData(menuBeans);
        menuAdapter.setSelectListener(menuSelectListener);
        menuAdapter.setShowProIcon(true);
        menuAdapter.setKeepSelected(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        menusRv.setLayoutManager(layoutManager);
        menusRv.setAdapter(menuAdapter);
    }

    private void refreshManualState() {
        updateSeekBar();
        updateManualControl();
    }

    private void updateMultiBodyIcon(boolean showTip) {
        float[] range = PanelType.bodyFaceMap.get(getDetectKey());
        // 检测到多个人体时才显示多人按钮。
        if (range == null || !(range[0] > 1)) {
            multiBodyIv.setVisibility(View.GONE);
            return;
        }

        multiBodyIv.setVisibility(View.VISIBLE);
        showMultiBodies(range, showTip);
    }

    private void applyRenderRound() {
        editor.getBellyFilter().setRoundId(getEditRoundId());
    }

    private void updateManualControl() {
        // Visibility is recomputed only when no manual entry exists yet or the panel is hidden;
        // otherwise the current visibility is kept.
        if (getManualInfo(false) == null || !isShowing()) {
            updateControlVisible();
        }
    }

    /**
     * Runs on each menu pick: the manual menu leaves multi-body mode first, the auto menu shows
     * the detection hint, and both then refresh the control view, seek bar and multi-body icon and
     * report the pick.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = (position, itemData, operate) -> {
        selectedMenu = itemData;

        if (itemData.id == 601) {
            // 手动笔刷。
            exitMultiBody();
            updateManualControl();
        } else {
            showIdentifyView();
        }

        onMenuChanged();
        updateControlVisible();

        refreshManualState();
        updateMultiBodyVisible();
        trackMenuSelect();
        return true;
    };

    private void updateControlVisible() {
        if (breastControlView == null) {
            return;
        }
        // Visible only while showing with the manual menu selected.
        int visible = isShowing() && selectedMenu != null && selectedMenu.id == 601 ? View.VISIBLE : View.GONE;
        breastControlView.setVisibility(visible);
    }

    private void checkControlVisible() {
        if (breastControlView == null || multiBodyIv == null) {
            return;
        }

        // Hidden while multi-body picking, dragging the bar, comparing, or on the auto menu;
        // unlike updateControlVisible it shows the view in every other case, including no menu
        // selected or a hidden panel.
        boolean visible = !multiBodyIv.isSelected()
                && !adjustSb.isDragging()
                && !activity.isComparing()
                && !isAutoMenu();

        breastControlView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private final BreastControlView.ControlListener breastControlListener = new BreastControlView.ControlListener() {
        @Override
        public void onControlStart() {
            activity.setAdjusting(true);
            // Touching the circle after an adjusted entry starts a new entry, so each drag writes
            // its own circle and earlier ones keep their values.
            if(getManualInfo(true).adjusted()){
                getEditRound(true).editInfo.manualBellyInfos.add(new RoundBellyInfo.ManualBellyInfo());
                updateManualPos(getManualInfo(true));
                updateSeekBar();
            }
        }

        @Override
        public void onControlMove() {
            // Throttled moves are dropped; the next accepted move writes the circle's latest
            // position.
            if (ClickThrottle.isThrottled()) {
                return;
            }
            RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualInfo(true);
            updateManualPos(manualBellyInfo);
        }

        @Override
        public void onControlEnd() {
            activity.setAdjusting(false);
        }

        @Override
        public void onControlClick() {
        }
    };

    /**
     * Stores the circle's image-space position and normalizes it: center by image width and
     * height, radius by the control view's size width; for example center (540, 960) in a 1080 by
     * 1920 image gives 0.5 and 0.5.
     */
    private void updateManualPos(RoundBellyInfo.ManualBellyInfo manualInfo) {
        if (manualInfo == null) {
            return;
        }

        // 更新数据。
        BoobsEditInfo.BreastPos breastPos = breastControlView.getCurrentImagePos();

        manualInfo.breastPos = breastPos;
        manualInfo.centerX = breastPos.getCenterX() / activity.editView.getImageWidth();
        manualInfo.centerY = breastPos.getCenterY() / activity.editView.getImageHeight();
        manualInfo.radius = breastPos.getRadius() / breastControlView.getSizeWidth();
    }

    private void updateRound(final EditRound<RoundBellyInfo> updater) {
        // The round with updater.id must already be in RoundPool; applyFuncStep calls this only
        // when it matches the current round's id.
        EditRound<RoundBellyInfo> round = RoundPool.getInstance().findBellyRound(updater.id);

        round.editInfo.updateBellyInfos(updater.editInfo.autoBellyInfos);
        round.editInfo.updateManualInfos(updater.editInfo.manualBellyInfos);
    }

    private void checkPro() {
        checkPro(false);
    }

    private void checkPro(boolean force) {
        // The activity is told the lock state under feature id 16 on every call, even when it is
        // unchanged.
        boolean tmpLock = checkUsedPro() && !VipManager.getInstance().isVip();
        proLocked = tmpLock;
        activity.updateProFeature(16, proLocked);
        if (menuAdapter != null && isShowing()) {
            // Rebinds the items after their usedPro flags were recomputed.
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * usedPro is reset on every menu before being recomputed. Auto counts as used when any
     * intensity differs from 0 within GeometryUtil's tolerance, manual when any entry is adjusted.
     * This returns false before initMenus() has run.
     */
    private boolean checkUsedPro() {
        if (menuBeans == null) {
            return false;
        }

        boolean sign = false;
        // Entries come from every belly round, not only the current one, so edits from earlier
        // rounds also count toward the lock.
        List<EditRound<RoundBellyInfo>> rounds = RoundPool.getInstance().getBellyRoundList();
        List<RoundBellyInfo.AutoBellyInfo> autoInfos = new ArrayList<>();
        List<RoundBellyInfo.ManualBellyInfo> manualInfos = new ArrayList<>();
        for (EditRound<RoundBellyInfo> round : rounds) {
            autoInfos.addAll(round.editInfo.autoBellyInfos);
        }
        for (EditRound<RoundBellyInfo> round : rounds) {
            manualInfos.addAll(round.editInfo.manualBellyInfos);
        }

        for (MenuBean menuBean : menuBeans) {
            if (!menuBean.pro) {
                menuBean.usedPro = false;
                continue;
            }
            menuBean.usedPro = false;
            switch (menuBean.id) {
                case 600: {
                    for (RoundBellyInfo.AutoBellyInfo autoInfo : autoInfos) {
                        if (!GeometryUtil.isEqual(autoInfo.intensity, 0)) {
                            menuBean.usedPro = true;
                            break;
                        }
                    }
                }
                break;
                case 601: {
                    for (RoundBellyInfo.ManualBellyInfo manualInfo : manualInfos) {
                        if (manualInfo.adjusted()) {
                            menuBean.usedPro = true;
                            break;
                        }
                    }
                }
                break;
            }
            // Any single used pro menu makes the result true.
            sign |= menuBean.usedPro;
        }
        return sign;
    }

    private void updateSeekBar() {
        if (selectedMenu == null) {
            adjustSb.setVisibility(View.INVISIBLE);
            return;
        }
        adjustSb.setVisibility(View.VISIBLE);

        int id = selectedMenu.id;
        if (id == 600) {
            RoundBellyInfo.AutoBellyInfo autoBellyInfo = findAutoInfo(false);
            // Maps the stored fraction back to progress with truncation; for example 0.357 with
            // max 100 gives 35. A missing entry shows 0.
            int progress = autoBellyInfo == null ? 0 : (int) (autoBellyInfo.intensity * adjustSb.getMax());
            adjustSb.setProgress(progress);
        } else if (id == 601) {
            RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualInfo(false);
            int progress = manualBellyInfo == null ? 0 : (int) (manualBellyInfo.intensity * adjustSb.getMax());
            adjustSb.setProgress(progress);
        }
    }

    /**
     * Finds the auto entry whose target is EditStatus.selectedBody; with addIfAbsent the round and
     * entry are created if needed, otherwise null is returned when either is missing.
     */
    private RoundBellyInfo.AutoBellyInfo getAutoInfo(boolean addIfAbsent) {
        EditRound<RoundBellyInfo> round = getEditRound(addIfAbsent);
        if (round == null) {
            return null;
        }

        RoundBellyInfo.AutoBellyInfo info = round.editInfo.findBellyInfo(EditStatus.selectedBody);
        if (info == null && addIfAbsent) {
            info = new RoundBellyInfo.AutoBellyInfo();
            info.targetIndex = EditStatus.selectedBody;
            round.editInfo.addBellyInfo(info);
        }

        return info;
    }

    /**
     * Same lookup and creation rule as getAutoInfo; updateSeekBar reads through this one.
     */
    private RoundBellyInfo.AutoBellyInfo findAutoInfo(boolean addIfAbsent) {
        EditRound<RoundBellyInfo> round = getEditRound(addIfAbsent);
        if (round == null) {
            return null;
        }

        RoundBellyInfo.AutoBellyInfo info = round.editInfo.findBellyInfo(EditStatus.selectedBody);
        if (info == null && addIfAbsent) {
            info = new RoundBellyInfo.AutoBellyInfo();
            info.targetIndex = EditStatus.selectedBody;
            round.editInfo.addBellyInfo(info);
        }

        return info;
    }

    private RoundBellyInfo.ManualBellyInfo getManualInfo(boolean addIfAbsent) {
        EditRound<RoundBellyInfo> round = getEditRound(addIfAbsent);
        if (round == null) {
            return null;
        }

        // Manual edits target the entry from findLastManualInfo; with addIfAbsent a round without
        // entries gets its first one from addManualInfo.
        RoundBellyInfo.ManualBellyInfo info = round.editInfo.findLastManualInfo();
        if (info == null && addIfAbsent) {
            info = addManualInfo();
        }

        return info;
    }

    // 返回有调整值的子功能。
    private Set<String> getUsedSubFeatures() {
        Set<String> subFeatures = new HashSet<>();
        List<EditRound<RoundBellyInfo>> roundList = RoundPool.getInstance().getBellyRoundList();
        List<RoundBellyInfo.AutoBellyInfo> autoBellyInfos = new ArrayList<>();
        List<RoundBellyInfo.ManualBellyInfo> manualBellyInfos = new ArrayList<>();
        for (EditRound<RoundBellyInfo> roundBellyInfoEditRound : roundList) {
            autoBellyInfos.addAll(roundBellyInfoEditRound.editInfo.autoBellyInfos);
            manualBellyInfos.addAll(roundBellyInfoEditRound.editInfo.manualBellyInfos);
        }

        for (RoundBellyInfo.AutoBellyInfo autoBellyInfo : autoBellyInfos) {
            // Compares exactly to 0, not with the GeometryUtil tolerance used in checkUsedPro.
            if (autoBellyInfo.intensity != 0) {
                subFeatures.add("auto");
                // One match suffices, so the set holds at most "auto" and "manual".
                break;
            }
        }
        for (RoundBellyInfo.ManualBellyInfo manualBellyInfo : manualBellyInfos) {
            if (manualBellyInfo.adjusted()) {
                subFeatures.add("manual");
                break;
            }
        }

        return subFeatures;
    }

    private void trackMenuSelect() {
        // selectedMenu is set by the menu listener before this is called.
        EventReporter.report("belly_" + selectedMenu.innerName, "2.7.0");

        // 模特版额外事件。
        if (activity.modelMode) {
            EventReporter.report(String.format("model_belly_%s", selectedMenu.innerName), "2.7.0");
        }
    }

    private void refreshUndoRedo() {
        activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user-driven changes write intensity; the value is a fraction, for example
                // progress 60 of max 100 gives 0.6.
                applyIntensity((float) progress / adjustSeekBar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            activity.setAdjusting(true);
            checkControlVisible();
            // Creates the entry beforehand, since applyIntensity looks up with addIfAbsent false
            // and would drop the change if none existed.
            prepareEditInfo();
            updateManualControl();
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            // Applies the final value again before the step is pushed, so the snapshot holds the
            // released value.
            applyIntensity((float) adjustSeekBar.getProgress() / adjustSeekBar.getMax());

            activity.setAdjusting(false);
            // One undo step per drag, recorded after release.
            pushStep();
            checkControlVisible();
            updateControlVisible();
            checkPro();
        }
    };

    private void applyIntensity(float progress) {
        if (selectedMenu == null) {
            return;
        }

        int id = selectedMenu.id;
        if (id == 600) {
            RoundBellyInfo.AutoBellyInfo autoBellyInfo = getAutoInfo(false);
            if (autoBellyInfo != null) {
                autoBellyInfo.intensity = progress;
            }
        } else if (id == 601) {
            RoundBellyInfo.ManualBellyInfo manualBellyInfo = getManualInfo(false);
            if (manualBellyInfo != null) {
                manualBellyInfo.intensity = progress;
                // Manual changes also write the circle's current position into the entry.
                updateManualPos(manualBellyInfo);
            }
        }

        requestRender();
    }

    private void prepareEditInfo() {
        if(selectedMenu == null){
            return;
        }

        int id = selectedMenu.id;
        if (id == 600) {
            getAutoInfo(true);
        } else if (id == 601) {
            getManualInfo(true);
        }
    }

    private RoundBellyInfo.ManualBellyInfo addManualInfo() {
        // getEditRound(true) ensures a round exists before the entry is appended.
        EditRound<RoundBellyInfo> round = getEditRound(true);
        RoundBellyInfo.ManualBellyInfo manualBellyInfo = new RoundBellyInfo.ManualBellyInfo();
        round.editInfo.addManualInfo(manualBellyInfo);

        return manualBellyInfo;
    }

    private void trackDone() {
        EventReporter.report("belly_done", "2.7.0");

        Set<String> subFeatures = getUsedSubFeatures();
        for (String subFeature : subFeatures) {
            // Reported per used sub-feature, with an extra model-mode variant.
            EventReporter.report("belly_" + subFeature + "_done", "2.9.0");

            if (activity.modelMode) {
                EventReporter.report("model_belly_" + subFeature + "_done", "2.9.0");
            }
        }
    }

    private void updateMultiBodyVisible() {
        // Shown only while showing on the auto menu with more than one detected body; otherwise
        // INVISIBLE, keeping its layout space, whereas updateMultiBodyIcon uses GONE.
        boolean visible = isShowing() && selectedMenu != null && selectedMenu.id == 600;
        float[] range = PanelType.bodyFaceMap.get(getDetectKey());
        visible = visible & (range != null && range[0] > 1);
        multiBodyIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void selectDefaultMenu() {
        if (menuAdapter != null){
            menuAdapter.callSelectPosition(0);
        }
    }

    private void showBodySwitchTip() {
        // Body indexes are zero-based and the tip shows them one-based, so body 0 appears as 1.
        String tip = String.format(getString(R.string.switch_body), Integer.valueOf(EditStatus.selectedBody + 1));
        activity.showTip(true, tip);
    }

    private void exitMultiBody() {
        // Uses the click handler so the off branch also refreshes visibility and reports the
        // event.
        if (multiBodyIv.isSelected()) {
            multiBodyIv.callOnClick();
        }
    }

    private void selectBodiesFeature() {
        selectFeature(InnerFeature.BODIES);
    }

}

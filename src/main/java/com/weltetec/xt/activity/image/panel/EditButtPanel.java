/*
 * Runs a hip-editing panel. It keeps one working RoundButtInfo for the open round and changes it
 * through a menu, a seek bar, a draggable control view and a left/right side picker, sending a
 * copy to the image editor's butt renderer after each change. Committed changes, such as a seek
 * bar release, a body switch or opening the panel, push a snapshot FuncStep onto the inherited
 * stepHistory. While the panel shows, undo and redo swap buttInfo for a copy of a snapshot; while
 * hidden, they edit the rounds in RoundPool, which onSave, onDone and the pro check scan. The
 * manualMode flag chooses between per-body auto effects and position-based manual effects.
 */
package com.weltetec.xt.activity.image.panel;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import app.ui.adapter.MenuAdapter;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectResults;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundButtInfo;
import com.weltetec.xt.model.image.RoundButtInfo.AutoEffect;
import com.weltetec.xt.model.image.RoundButtInfo.Effect;
import com.weltetec.xt.model.image.RoundButtInfo.ManualEffect;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.panel.PanelType;
import app.util.GeometryUtil;
import com.weltetec.xt.render.image.editor.ImageEditor;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.ScreenUtils;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.SideSelectView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only MENU_LIFT and MENU_PLUMP select an effect target; MENU_MODE only flips manualMode, so
 * currentMenu keeps the last lift or plump choice.
 */
@SuppressLint("NonConstantResourceId")
public class EditButtPanel extends BaseEditPanel<RoundButtInfo> {

    @BindView(R.id.rv_butt)
    SmartRecyclerView rvButt;
    @BindView(R.id.sb_butt)
    AdjustSeekBar sbButt;
    @BindView(R.id.iv_mulit_body)
    ImageView multiBodyIv;

    private MenuAdapter menuAdapter;
    private Butt2ControlView buttControlView;
    private ImageView sideToggleIv;
    private SideSelectView sideSelectView;

    /**
     * Working copy edited by every control. It is set in onShow, replaced by a copy of the
     * snapshot on each undo or redo, and null after onHide.
     */
    private RoundButtInfo buttInfo;

    /**
     * True when an edit uses a pro feature and the user is not pro; recomputed by updateProFlag.
     */
    private boolean hasProFlag;

    /**
     * Kept so the mode switches can relabel and re-icon this same item in place.
     */
    private MenuBean modeMenu;
    /**
     * Null until a lift or plump item is clicked; syncSeekBarProgress, getSelectedSide and the
     * side setter treat null as a failed check and fall back.
     */
    private MenuBean currentMenu;

    /**
     * When true, getCurrentEffect edits the per-body auto effect and the control view is hidden.
     * When false, edits go to a manual effect placed by the control view.
     */
    private boolean manualMode;
    /**
     * Side chosen per menu, keyed by buildSideKey: 0 for both sides, 1 for left, 2 for right. A
     * missing key reads as 0, and the map is emptied each time the panel is shown.
     */
    private final Map<String, Integer> sideByMenuKey = new HashMap<>();

    public EditButtPanel(ImageEditActivity activity) {
        super(activity, DetectResults.Type.BODY);
    }

    @Override
    protected void onInit() {
        // The adapter must exist before initMenuList, which hands it the menu data.
        initMenuAdapter();
        initMenuList();

        initControlView();
        initSideSelectView();

        sbButt.setSeekBarListener(seekBarListener);
    }

    // 阶跃相关
    @Override
    protected int getViewStubId() {
        return R.id.stub_butt_panel;
    }

    @Override
    protected EditRound<RoundButtInfo> createEditRound(int id) {
        // Builds a round from a snapshot of buttInfo and registers it in RoundPool, like
        // createRoundStep but without wrapping it in a step.
        ArgumentChecker.checkWithMessage(false, "不需要调用");
        EditRound<RoundButtInfo> round = new EditRound<>(id);
        round.editInfo = buttInfo.instanceCopy();
        RoundPool.getInstance().addButtRound(round);
        return round;
    }

    @Override
    protected void deleteEditRound(int roundId) {
        RoundPool.getInstance().deleteButtRound(roundId);
    }

    /**
     * The same 13 tags each FuncStep from pushRoundStep, and onRedo and onUndo use it to ignore
     * steps from other panels.
     */
    @Override
    public int getEditType() {
        return 13;
    }

    @Override
    protected RoundStep<RoundButtInfo> createRoundStep() {
        // The round is a copy, so edits that continue on buttInfo after the step is taken cannot
        // change what RoundPool stores.
        ArgumentChecker.checkNotNull(buttInfo);
        EditRound<RoundButtInfo> round = new EditRound<>(buttInfo.roundId);
        round.editInfo = buttInfo.instanceCopy();

        RoundPool.getInstance().addButtRound(round);
        return new RoundStep<>(getEditType(), round, null);
    }

    // 功能实现
    @Override
    public boolean isUsedPro() {
        return hasProFlag;
    }

    @Override
    public PanelType getPanelType() {
        // multiBodyMode is inherited; it turns on through switchToBodies when the multi-body
        // toggle is selected.
        if (multiBodyMode) {
            return PanelType.BODIES;
        } else {
            return PanelType.BUTT;
        }
    }

    @Override
    protected void onEnterFinished(boolean firstEnter) {
        initPanelType(PanelType.BUTT);

        updateMultiBodyVisibility();

        // Shows the body picker only when manualMode is set and more than one body was detected,
        // passing false as it is not a user action.
        refreshAutoEffects(false);

        showIdentifyView();
    }

    @Override
    protected void onShow() {
        super.onShow();

        // buttInfo must exist before the renderer is enabled and before resetMenuState triggers
        // menu handlers that read it. createRoundInfo also records the empty state as the first
        // history step.
        prepareRound();
        createRoundInfo();

        imageEditor.getButtRenderer().setEffectEnabled(true);

        // Clears stored sides, sets manualMode, and selects the first menu item (lift).
        resetMenuState();

        // The control view is put back to its starting position, so a new session's manual effects
        // start from the default place.
        buttControlView.reset();
        buttControlView.initPos();

        updateUndoRedoButtons();
        updateProFlag(true);

        updateControlVisibility();
        updateMultiBodyVisibility();
        updateSideButton();
        initMultiBodyClick();

        EventReporter.report("hip_enter", "2.3.0");
    }

    /**
     * Analytics on save. It walks every round in RoundPool, not only the open one, so edits from
     * earlier sessions of this panel count too.
     */
    @Override
    public void onSave() {
        if (!isInitialized()) {
            return;
        }

        boolean liftAll = false;
        boolean plumpAll = false;
        boolean liftAuto = false;
        boolean liftManual = false;
        boolean plumpAuto = false;
        boolean plumpManual = false;
        
        List<EditRound<RoundButtInfo>> buttRoundList = RoundPool.getInstance().getButtEditRoundList();

        for (EditRound<RoundButtInfo> round : buttRoundList) {
            // This flag is set by any effect at all, lift or plump, while the four flags below
            // split plump and lift by auto and manual.
            if (!liftAll && round.editInfo.hasAnyEffect()) {
                liftAll = true;
            }

            List<AutoEffect> autoPlumpEffects = round.editInfo.getAutoPlumpEffects();
            for (AutoEffect autoEffect : autoPlumpEffects) {
                if (autoEffect.hasEffect()) {
                    plumpAll = true;
                    plumpAuto = true;
                    break;
                }
            }

            for (ManualEffect manualEffect : round.editInfo.getManualEffects()) {
                // For manual effects, mode 1 is counted as plump and mode 0 as lift, matching the
                // makeDefaultManual factories used below.
                if (manualEffect.mode == 1 && manualEffect.hasEffect()) {
                    plumpAll = true;
                    plumpManual = true;
                    break;
                }
            }

            List<AutoEffect> autoLiftEffects = round.editInfo.getAutoLiftEffects();
            for (AutoEffect autoEffect : autoLiftEffects) {
                if (autoEffect.hasEffect()) {
                    liftAuto = true;
                    break;
                }
            }

            for (ManualEffect manualEffect : round.editInfo.getManualEffects()) {
                if (manualEffect.mode == 0 && manualEffect.hasEffect()) {
                    liftManual = true;
                    break;
                }
            }
        }

        // 11 is the same feature number this panel passes to activity.updateProState.
        if (liftAll) {
            markFeatureSaved(11);
            EventReporter.report("savewith_hip_all", "4.7.0");
        }
        if (plumpAll) {
            EventReporter.report("savewith_hip_plump", "4.7.0");
        }
        if (plumpAuto) {
            EventReporter.report("savewith_hip_plump_auto", "4.7.0");
        }
        if (plumpManual) {
            EventReporter.report("savewith_hip_plump_manual", "4.7.0");
        }
        if (liftAuto) {
            EventReporter.report("savewith_hip_auto", "4.7.0");
        }
        if (liftManual) {
            EventReporter.report("savewith_hip_manual", "4.7.0");
        }
    }

    @Override
    protected void onDone() {
        // The panel's step history ends with the session; its rounds stay in RoundPool for the
        // activity-level undo.
        stepHistory.clear();

        refreshEditState();

        reportUsageStats();
    }

    @Override
    protected void onCancel() {
        stepHistory.clear();

        refreshEditState();

        EventReporter.report("hip_back", "2.3.0");
    }

    /**
     * Called with a step from outside this panel; a null step only refreshes the pro state.
     */
    @Override
    public void onAddRoundStep(RoundStep step) {
        if (step != null) {
            RoundPool.getInstance().addButtRound(step.round);
        }

        refreshEditState();
    }

    @Override
    public void onProStateChanged() {
        // Before onInit the bound views and adapter do not exist.
        if (!isInitialized()) {
            return;
        }

        refreshEditState();
    }

    @Override
    public void onCompareTouch(MotionEvent event) {
        super.onCompareTouch(event);
        if (imageEditor == null) {
            return;
        }

        // Holding compare shows the image without this effect. The control view is refreshed
        // because updateControlVisibility hides it while activity.isComparing() is true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getButtRenderer().setEffectEnabled(false);
            imageEditor.requestRender();
            updateControlVisibility();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getButtRenderer().setEffectEnabled(true);
            imageEditor.requestRender();
            updateControlVisibility();
        }
    }

    @Override
    protected void onClearEffect() {
        if (imageEditor != null) {
            imageEditor.getButtRenderer().setButtInfo(null);
        }
    }

    /**
     * The GL release runs on the editor's GL thread because renderer resources belong to that
     * thread's context; the effect is disabled first so no draw uses it meanwhile.
     */
    @Override
    protected void onHide() {
        super.onHide();
        buttInfo = null;
        imageEditor.getButtRenderer().setEffectEnabled(false);
        imageEditor.runOnGLThread(() -> {
            imageEditor.getButtRenderer().release();
        });

        buttControlView.release();
        updateControlVisibility();
        updateMultiBodyVisibility();
        updateSideButton();
    }

    @Override
    public void onRedo(EditStep step) {
        // A null step is not filtered here; it reaches convertFrom or stepForward.
        if (step != null && step.editType != 13) {
            return;
        }
        // Panel closed: the step is replayed into RoundPool and the round image reloaded, leaving
        // stepHistory alone.
        if (!isShowing()) {
            RoundStep<RoundButtInfo> roundStep = RoundStep.convertFrom(step);
            restoreRound(roundStep);
            refreshEditState();
            return;
        }

        // Panel open: move through the panel's own history, then resync every widget that reads
        // buttInfo, the selected body or the side map.
        stepForward();
        updateUndoRedoButtons();
        refreshEditState();

        syncSeekBarProgress();
        updateSideButton();
        ensureManualEffect();
    }

    @Override
    public void onUndo(EditStep beforeStep, EditStep afterStep) {
        if (beforeStep != null && beforeStep.editType != 13) {
            return;
        }
        // Panel closed: reload the image of the later step (or the original when it has none) and
        // drop the earlier step's round, or all butt rounds if there is no earlier step.
        if (!isShowing()) {
            RoundStep<RoundButtInfo> beforeRoundStep = RoundStep.convertFrom(beforeStep);
            RoundStep<RoundButtInfo> afterRoundStep = RoundStep.convertFrom(afterStep);
            undoRoundStep(beforeRoundStep, afterRoundStep);
            refreshEditState();
            return;
        }

        stepBack();
        updateUndoRedoButtons();
        refreshEditState();
        syncSeekBarProgress();
        updateSideButton();
        ensureManualEffect();
    }

    @Override
    protected boolean hasEditEffect() {
        if (buttInfo != null && buttInfo.hasAnyEffect()) {
            return true;
        }
        return false;
    }

    /**
     * Negative indexes and reselecting the current body are ignored. A real switch pushes a step
     * so undo can restore the previous body.
     */
    @Override
    protected void onBodySelected(int selectedBody) {
        hideBodySelect();
        
        if (selectedBody >= 0 && EditStatus.selectedBody != selectedBody) {
            EditStatus.selectedBody = selectedBody;

            syncSeekBarProgress();
            updateSideButton();
            
            pushRoundStep();
        }
    }

    // 业务相关
    private final Butt2ControlView.OnControlListener controlListener = new Butt2ControlView.OnControlListener() {
        @Override
        public void onTouchBegin() {
            activity.setControlTouching(true);
            
            // The control view may have moved away from the current manual effect;
            // ensureManualEffect may start a new effect before updateManualEffect writes the
            // control position.
            ensureManualEffect();
            updateManualEffect();
        }

        @Override
        public void onTouchMove() {
            ensureManualEffect();
            updateManualEffect();
        }

        @Override
        public void onTouchEnd() {
            activity.setControlTouching(false);

            updateManualEffect();
        }
    };

    /**
     * Live drags render without history entries; only the release pushes one step, so one drag is
     * one undo step.
     */
    private final AdjustSeekBar.SeekBarListener seekBarListener = new AdjustSeekBar.SeekBarListener() {
        private void applyProgress(int progress) {
            // Maps progress to 0..1, e.g. progress 50 with max 100 gives 0.5.
            float percent = progress * 1.0f / sbButt.getMax();
            setIntensity(percent);
        }

        @Override
        public void onStopTrackingTouch(AdjustSeekBar adjustSeekBar) {
            if (!isShowing()) {
                return;
            }

            applyProgress(adjustSeekBar.getProgress());

            // The step is pushed after applyProgress so the snapshot holds the final value of the
            // drag.
            pushRoundStep();
            applyRoundInfo();
            
            activity.setControlTouching(false);
            updateControlVisibility();
        }

        @Override
        public void onProgressChanged(AdjustSeekBar adjustSeekBar, int progress, boolean fromUser) {
            if (!isShowing()) {
                return;
            }

            // Programmatic changes, such as syncSeekBarProgress, are skipped so that restoring the
            // bar does not write back into the effect.
            if (fromUser) {
                applyProgress(progress);

                applyRoundInfo();
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustSeekBar adjustSeekBar) {
            if (!isShowing()) {
                return;
            }

            activity.setControlTouching(true);
            updateControlVisibility();
            // The control view and side picker are hidden during the drag; updateControlVisibility
            // checks sbButt.isTouching().
            sideSelectView.setVisibility(View.GONE);
        }
    };

    private void initControlView() {
        buttControlView = new Butt2ControlView(activity);
        buttControlView.setTransformHelper(activity.getTransformHelper());
        buttControlView.setOnControlListener(controlListener);
        buttControlView.setVisibility(View.GONE);
        buttControlView.initPos();

        // -1 is MATCH_PARENT for both sides, so the control view covers the whole control layout
        // and can be dragged over the image.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        getControlLayout().addView(buttControlView, layoutParams);
    }

    private void initMenuList() {
        List<MenuBean> menuList = new ArrayList<>();

        // 提臀
        menuList.add(new MenuBean(MENU_LIFT, getString(R.string.hips_lift), R.drawable.selector_butt_munu_lift, true, "lift"));
        // 大臀
        menuList.add(new MenuBean(MENU_PLUMP, getString(R.string.hips_plump), R.drawable.selector_butt_menu_plump, true, "plump"));
        // With lift, plump and this divider, the mode item is fourth, at adapter position 3.
        menuList.add(new DivideMenuBean());

        modeMenu = new MenuBean(MENU_MODE, getString(R.string.menu_auto), R.drawable.photoedit_icon_eyes_auto, true, "mode");
        menuList.add(modeMenu);

        menuAdapter.setData(menuList);
    }

    private void initMenuAdapter() {
        menuAdapter = new MenuAdapter();
        menuAdapter.setSelectable(true);
        menuAdapter.setShowProTag(true);
        // fromUser is passed on as reClick in onMenuClick.
        menuAdapter.setOnMenuClickListener((position, menuBean, fromUser) -> {
            onMenuClick(menuBean, fromUser);
            return false;
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvButt.setLayoutManager(layoutManager);
        // Turning off change animations stops items from cross-fading on each notifyDataSetChanged
        // from the mode switches and pro refresh.
        if (rvButt.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) rvButt.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        rvButt.setAdapter(menuAdapter);
    }

    private void initSideSelectView() {
        sideToggleIv = new ImageView(activity);
        ConstraintLayout.LayoutParams sideToggleIvLp = new ConstraintLayout.LayoutParams(ScreenUtils.dpToPx(36), ScreenUtils.dpToPx(36));
        sideToggleIvLp.k = activity.contrastIv.getId();
        sideToggleIvLp.v = ConstraintLayout.LayoutParams.PARENT_ID;
        sideToggleIvLp.setMarginEnd(ScreenUtils.dpToPx(14));
        sideToggleIvLp.bottomMargin = ScreenUtils.dpToPx(6);
        // Both new views are inserted at the compare button's index, before it in the child order,
        // so they are drawn beneath it.
        int indexOfContractIv = activity.rootView.indexOfChild(activity.contrastIv);
        activity.rootView.addView(sideToggleIv, indexOfContractIv, sideToggleIvLp);
        sideToggleIv.setOnClickListener(v -> {
            sideSelectView.setVisibility(sideSelectView.isShown() ? View.GONE : View.VISIBLE);
        });

        sideSelectView = new SideSelectView(activity);
        ConstraintLayout.LayoutParams sideSelectViewLp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        sideSelectViewLp.k = activity.contrastIv.getId();
        sideSelectViewLp.v = ConstraintLayout.LayoutParams.PARENT_ID;
        sideSelectViewLp.setMarginEnd(ScreenUtils.dpToPx(12));
        sideSelectViewLp.bottomMargin = ScreenUtils.dpToPx(41);
        sideSelectView.setVisibility(View.GONE);
        activity.rootView.addView(sideSelectView, indexOfContractIv, sideSelectViewLp);
        sideSelectView.setCallback(side -> {
            onSideSelected(side);
        });
    }

    private void initMultiBodyClick() {
        multiBodyIv.setOnClickListener(v -> {
            multiBodyClickCount++;

            // Selecting shows the body picker and switches the panel type to BODIES; deselecting
            // only unselects the icon and shows the control view again.
            if (!multiBodyIv.isSelected()) {
                multiBodyIv.setSelected(true);
                activity.hideTips();
                refreshAutoEffects(true);
                switchToBodies();

                sideSelectView.setVisibility(View.GONE);

                EventReporter.report("hip_multiple_on", "2.3.0");
            } else {
                multiBodyIv.setSelected(false);

                updateControlVisibility();
                EventReporter.report("hip_multiple_off", "2.3.0");
            }
        });
    }
    private void onSideSelected(int side) {
        // The side picker is shown only for the plump menu, so any other menu here is treated as a
        // failed check.
        if (currentMenu == null || currentMenu.id != MENU_PLUMP) {
            ArgumentChecker.check(false);
            return;
        }

        putSideForCurrentMenu(side);

        updateSideButton();
        syncSeekBarProgress();
        updateSideSelect();

        // The picker stays visible for one second after a choice, then hides.
        sideSelectView.hideDelayed(1000L);
    }

    private void onMenuClick(MenuBean menuBean, boolean reClick) {
        // The mode item toggles manualMode. Switching to it with reClick set also shows the
        // identify hint.
        if (menuBean.id == MENU_MODE) {
            if (manualMode) {
                switchToAutoMode();
                EventReporter.report("hip_manual_clicktimes", "4.7.0");
            } else {
                switchToManualMode();
                if (reClick) {
                    showIdentifyView();
                }
                EventReporter.report("hip_auto_clicktimes", "4.7.0");
            }
        } else if (menuBean.id == MENU_LIFT) {
            currentMenu = menuBean;
            menuAdapter.selectItem(currentMenu);
        } else if (menuBean.id == MENU_PLUMP) {
            currentMenu = menuBean;
            menuAdapter.selectItem(currentMenu);
            EventReporter.report("hip_plump", "4.7.0");
            if (manualMode) {
                EventReporter.report("hip_plump_auto", "4.7.0");
            } else {
                EventReporter.report("hip_plump_manual", "4.7.0");
            }
        } else {
            ArgumentChecker.check(false);
        }

        // The resync below runs after every click, including the mode toggle, because each of
        // these reads currentMenu and manualMode.
        onMenuSwitched();

        syncSeekBarProgress();
        updateMultiBodyVisibility();

        sideSelectView.setVisibility(View.GONE);
        updateSideButton();

        updateControlVisibility();
        updateSideSelect();

        ensureManualEffect();

        EventReporter.report("hip_" + menuBean.innerName, "2.1.0");
    }

    /**
     * Writes the intensity to the side from getSelectedSide, e.g. side 1 sets left only and side 0
     * sets both. A manual effect is then placed again at the control position.
     */
    private void setIntensity(float intensity) {
        int selectedSide = getSelectedSide();
        Effect effect = getCurrentEffect();
        if (selectedSide == 1) {
            effect.leftIntensity = intensity;
        } else if (selectedSide == 2) {
            effect.rightIntensity = intensity;
        } else {
            effect.leftIntensity = intensity;
            effect.rightIntensity = intensity;
        }

        updateManualEffect();
    }

    /**
     * Has effect only when manualMode is false. It copies the control's position and size into the
     * current manual effect, creating one if needed.
     */
    private void updateManualEffect() {
        if (manualMode) {
            return;
        }

        ManualEffect effect = getCurrentManualEffect();
        fillEffectFromControl(effect);
    }

    /**
     * Shows the hint only when a detection result exists for this image and its first entry is not
     * positive.
     */
    private void showIdentifyView() {
        float[] bodyPosArr = DetectResults.bodyResults.get(getDetectKey());
        if (bodyPosArr == null || bodyPosArr[0] > 0) {
            return;
        }

        activity.hideTips();

        IdentifyControlView identifyControlView = super.obtainIdentifyView();
        if (identifyControlView == null) {
            return;
        }
        identifyControlView.setBottomMargin(activity.bottomBar.getHeight() + ScreenUtils.getNavigationBarHeight(activity) + ScreenUtils.dpToPx(20));
        // getChildAt counts laid-out children, so index 3 is the mode item only while the list
        // starts at its first entry.
        View targetView = rvButt.getChildAt(3);
        attachIdentifyView(identifyControlView, targetView);
    }
    /**
     * Copies all five geometry fields; toButtPos does the reverse so the two can be compared with
     * equals.
     */
    private void fillEffectFromControl(ManualEffect effect) {
        ArgumentChecker.checkNotNull(buttControlView);
        ButtPos buttPos = buttControlView.getButtPos();
        effect.centerX = buttPos.centerX;
        effect.centerY = buttPos.centerY;
        effect.width = buttPos.width;
        effect.height = buttPos.height;
        effect.radian = buttPos.radian;
    }

    /**
     * A copy of the round is added so that later pool changes cannot alter the step kept in
     * history.
     */
    private void restoreRound(RoundStep<RoundButtInfo> step) {
        if (step == null) {
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().addButtRound(step.round.instanceCopy());
        }

        if (step.roundImage != null) {
            loadRoundImage(step.roundImage.path, step.roundImage.width, step.roundImage.height);
        }
    }

    private void undoRoundStep(RoundStep<RoundButtInfo> before, RoundStep<RoundButtInfo> after) {
        // 撤销图片
        if (after != null && after.roundImage != null) {
            loadRoundImage(after.roundImage.path, after.roundImage.width, after.roundImage.height);
        } else {
            imageEditor.restoreOriginalImage();
        }

        // A null earlier step means the undo goes back before any butt round, so all of them are
        // cleared.
        if (before == null) {
            RoundPool.getInstance().clearButtRound();
        } else {
            if (before.round != null) {
                RoundPool.getInstance().deleteButtRound(before.round.id);
            }
        }
    }

    private void refreshEditState() {
        updateProFlag(false);
    }

    private void updateUndoRedoButtons() {
        activity.updateUndoRedoState(stepHistory.hasPrev(), stepHistory.hasNext());
    }

    /**
     * Pro usage counts only for non-pro users. The menu list redraws only while showing because
     * hasUsedPro sets each menu's usedPro flag only in that case.
     */
    private void updateProFlag(boolean operation) {
        hasProFlag = hasUsedPro() && !VipManager.getInstance().isPro();
        activity.updateProState(11, hasProFlag);
        if (menuAdapter == null || !isShowing()) {
            return;
        }
        menuAdapter.notifyDataSetChanged();
    }

    private void reportUsageStats() {
        EventReporter.report("hip_done", "2.3.0");

        Set<String> editedTypes = collectEditedTypes();
        for (String type : editedTypes) {
            EventReporter.report("hip_" + type + "_done", "2.9.0");
        }

        if (!editedTypes.isEmpty()) {
            EventReporter.report("hip_donewithedit", "2.9.0");
        }

        boolean hasPlump = false;
        boolean plumpAuto = false;
        boolean plumpManual = false;
        List<EditRound<RoundButtInfo>> buttRoundList = RoundPool.getInstance().getButtEditRoundList();
        for (EditRound<RoundButtInfo> round : buttRoundList) {
            List<AutoEffect> autoPlumpEffects = round.editInfo.getAutoPlumpEffects();
            for (AutoEffect autoEffect : autoPlumpEffects) {
                if (autoEffect.hasEffect()) {
                    hasPlump = true;
                    plumpAuto = true;
                    break;
                }
            }

            List<ManualEffect> manualEffects = round.editInfo.getManualEffects();
            for (ManualEffect manualEffect : manualEffects) {
                if (manualEffect.mode == 1 && manualEffect.hasEffect()) {
                    hasPlump = true;
                    plumpManual = true;
                    break;
                }
            }
        }

        if (hasPlump) {
            EventReporter.report("hip_plump_done", "4.7.0");
        }
        if (plumpAuto) {
            EventReporter.report("hip_plump_auto_done", "4.7.0");
        }
        if (plumpManual) {
            EventReporter.report("hip_plump_manual_done", "4.7.0");
        }
    }

    /**
     * While showing, it checks only the working buttInfo and marks which pro menu is in use.
     * Otherwise any round in RoundPool with an effect counts.
     */
    private boolean hasUsedPro() {
        if (isShowing()) {
            List<MenuBean> menus = menuAdapter.getData();
            if (menus == null) {
                return false;
            }

            boolean flag = false;
            for (MenuBean menu : menus) {
                if (menu.pro) {
                    // usedPro is reset before the check so a menu whose effect was removed loses
                    // its pro tag.
                    menu.usedPro = false;

                    if (menu.id == MENU_LIFT && buttInfo.hasLiftEffect()) {
                        flag = menu.usedPro = true;
                    } else if (menu.id == MENU_PLUMP && buttInfo.hasPlumpEffect()) {
                        flag = menu.usedPro = true;
                    }
                } else {
                    menu.usedPro = false;
                }
            }
            return flag;
        }

        List<EditRound<RoundButtInfo>> buttRoundList = RoundPool.getInstance().getButtEditRoundList();
        for (EditRound<RoundButtInfo> round : buttRoundList) {
            if (round.editInfo != null && round.editInfo.hasAnyEffect()) {
                return true;
            }
        }

        return false;
    }

    /**
     * When manualMode is true the key includes the selected body, since auto effects are kept per
     * body; otherwise it is one key per menu. Example: menu 2014 on body 1 gives
     * "auto_menu2014_body1".
     */
    private String buildSideKey() {
        if (manualMode) {
            return "auto_menu" + currentMenu.id + "_body" + EditStatus.selectedBody;
        } else {
            return "manual_menu" + currentMenu.id;
        }
    }

    private int getSelectedSide() {
        if (currentMenu == null) {
            ArgumentChecker.check(false);
            return 0;
        }
        Integer side = sideByMenuKey.get(buildSideKey());
        // No stored side means 0, both sides.
        return side != null ? side : 0;
    }

    private void putSideForCurrentMenu(int side) {
        if (currentMenu == null) {
            ArgumentChecker.check(false);
            return;
        }

        sideByMenuKey.put(buildSideKey(), side);
    }

    /**
     * The first push records the empty state, so stepHistory.hasPrev becomes true after the first
     * edit and undo can return to no effect.
     */
    private void createRoundInfo() {
        buttInfo = new RoundButtInfo(getCurrentRoundId());
        pushRoundStep();
    }

    private void pushRoundStep() {
        EditRound<RoundButtInfo> round = new EditRound<>(buttInfo.roundId);
        // The snapshot is a copy so later edits to buttInfo do not change history; person stores
        // the body so undo can restore it.
        round.editInfo = buttInfo.instanceCopy();
        FuncStep<RoundButtInfo> step = new FuncStep<>(13, round, EditStatus.selectedBody);
        stepHistory.push(step);
        updateUndoRedoButtons();
        refreshEditState();
    }

    private float getCurrentIntensity() {
        int selectedSide = getSelectedSide();
        Effect effect = getCurrentEffect();
        // With both sides selected, the bar shows a value only when left and right match. For
        // example 0.4 and 0.4 give 0.4, while 0.4 and 0.6 give 0.
        return selectedSide == 1 ? effect.leftIntensity : (selectedSide == 2 ? effect.rightIntensity :
                (GeometryUtil.isEqual(effect.leftIntensity, effect.rightIntensity) ? effect.leftIntensity : 0.0f));
    }

    private void syncSeekBarProgress() {
        if (currentMenu == null) {
            ArgumentChecker.check(false);
            return;
        }

        if (buttInfo == null) {
            return;
        }

        // Example: intensity 0.375 with max 100 rounds to 38.
        sbButt.setProgress(Math.round(getCurrentIntensity() * sbButt.getMax()));
    }

    /**
     * Has effect only when manualMode is false. If the current manual effect already has intensity
     * and the control view has moved away from it, a new default effect is added at the control
     * position, leaving the old one unchanged.
     */
    private void ensureManualEffect() {
        if (manualMode) {
            return;
        }

        ArgumentChecker.checkNotNull(currentMenu);

        ManualEffect curEffect = getCurrentManualEffect();
        // An effect with no intensity yet is not kept; the caller just moves it to the control.
        if (!curEffect.hasEffect()) {
            return;
        }

        ButtPos currentPos = toButtPos(curEffect);
        if (!currentPos.equals(buttControlView.getButtPos())) {
            ManualEffect newEffect;
            if (currentMenu.id == MENU_LIFT) {
                newEffect = ManualEffect.makeDefaultManualLiftEffect();
            } else {
                newEffect = ManualEffect.makeDefaultManualPlumpEffect();
            }

            fillEffectFromControl(newEffect);
            buttInfo.addManualEffect(newEffect);
            // The bar is resynced because the new effect starts from the factory default rather
            // than the old intensity.
            syncSeekBarProgress();
        }
    }

    private ButtPos toButtPos(ManualEffect manualEffect) {
        ButtPos buttPos = new ButtPos();
        buttPos.centerX = manualEffect.centerX;
        buttPos.centerY = manualEffect.centerY;
        buttPos.width = manualEffect.width;
        buttPos.height = manualEffect.height;
        buttPos.radian = manualEffect.radian;
        return buttPos;
    }

    private void switchToBodies() {
        switchPanelType(PanelType.BODIES);
    }

    private void updateSideSelect() {
        if (manualMode) {
            return;
        }

        ArgumentChecker.checkNotNull(buttControlView);

        buttControlView.setSide(getSelectedSide());
    }

    /**
     * The side toggle appears only for the plump menu while the panel is showing; in all other
     * cases both side views are hidden.
     */
    private void updateSideButton() {
        if (!isShowing() || currentMenu == null || currentMenu.id != MENU_PLUMP) {
            sideToggleIv.setVisibility(View.GONE);
            sideSelectView.setVisibility(View.GONE);
            return;
        }

        int selectedSide = getSelectedSide();
        sideToggleIv.setVisibility(View.VISIBLE);
        sideToggleIv.setImageResource(getSideIconRes(selectedSide));
        sideSelectView.setSelectedSide(selectedSide);
    }

    /**
     * Only the flag and the mode item's label and icon change here; callers resync the other
     * controls.
     */
    private void switchToManualMode() {
        manualMode = true;
        modeMenu.name = getString(R.string.menu_manual);
        modeMenu.iconId = R.drawable.common_icon_manual;
        menuAdapter.notifyDataSetChanged();
    }

    private void switchToAutoMode() {
        manualMode = false;
        modeMenu.name = getString(R.string.menu_auto);
        modeMenu.iconId = R.drawable.photoedit_icon_eyes_auto;
        menuAdapter.notifyDataSetChanged();
    }

    private void resetMenuState() {
        clearSideMap();
        switchToManualMode();
        menuAdapter.callSelectPosition(0);
    }

    private void clearSideMap() {
        sideByMenuKey.clear();
    }

    /**
     * When manualMode is true this returns the auto effect of the selected body; otherwise the
     * lift or plump manual effect.
     */
    private Effect getCurrentEffect() {
        if (manualMode) {
            return getAutoEffect();
        } else {
            return getCurrentManualEffect();
        }
    }

    /**
     * Any menu other than MENU_LIFT is treated as plump.
     */
    private ManualEffect getCurrentManualEffect() {
        ArgumentChecker.checkNotNull(currentMenu);
        if (currentMenu.id == MENU_LIFT) {
            return getLiftManualEffect();
        } else {
            return getPlumpManualEffect();
        }
    }

    /**
     * Created the first time it is read, at the control view's current position, so the seek bar
     * always has an effect to write to.
     */
    private ManualEffect getPlumpManualEffect() {
        ManualEffect manualEffect = buttInfo.getLastManualPlumpEffect();
        if (manualEffect == null) {
            manualEffect = ManualEffect.makeDefaultManualPlumpEffect();
            fillEffectFromControl(manualEffect);
            buttInfo.addManualEffect(manualEffect);
        }
        return manualEffect;
    }

    private ManualEffect getLiftManualEffect() {
        ManualEffect manualEffect = buttInfo.getLastManualLiftEffect();
        if (manualEffect == null) {
            manualEffect = ManualEffect.makeDefaultManualLiftEffect();
            fillEffectFromControl(manualEffect);
            buttInfo.addManualEffect(manualEffect);
        }
        return manualEffect;
    }

    /**
     * Auto effects are indexed by EditStatus.selectedBody, so each detected body keeps its own
     * intensities.
     */
    private Effect getAutoEffect() {
        ArgumentChecker.checkNotNull(currentMenu);
        if (currentMenu.id == MENU_LIFT) {
            return buttInfo.getAutoLiftEffectByIndex(EditStatus.selectedBody);
        } else {
            return buttInfo.getAutoPlumpEffectByIndex(EditStatus.selectedBody);
        }
    }

    private void stepForward() {
        if (!stepHistory.hasNext()) {
            ArgumentChecker.checkWithMessage(false, "");
            return;
        }

        FuncStep<RoundButtInfo> next = stepHistory.next();
        setSelectedBody(next.person);
        // A copy is taken so the edits after undo or redo do not change the entry in history.
        buttInfo = next.round.editInfo.instanceCopy();
        applyRoundInfo();
    }

    private void stepBack() {
        if (!stepHistory.hasPrev()) {
            ArgumentChecker.checkWithMessage(false, "");
            return;
        }

        FuncStep<RoundButtInfo> prev = stepHistory.prev();
        setSelectedBody(prev.person);
        buttInfo = prev.round.editInfo.instanceCopy();
        applyRoundInfo();
    }

    /**
     * A tip is shown only when the body changes; it numbers bodies from 1, so index 0 shows as 1.
     */
    private void setSelectedBody(int selectedBody) {
        if (EditStatus.selectedBody != selectedBody) {
            EditStatus.selectedBody = selectedBody;
            activity.hideTips();
            String desc = String.format(getString(R.string.switch_body), EditStatus.selectedBody + 1);
            activity.showTip(true, desc);
        }
    }

    /**
     * The control view shows only while the panel shows, manualMode is false, compare is not held
     * and the seek bar is not being dragged.
     */
    private void updateControlVisibility() {
        if (!isShowing() || manualMode || activity.isComparing() || sbButt.isTouching()) {
            buttControlView.setVisibility(View.GONE);
        } else {
            buttControlView.setVisibility(View.VISIBLE);
        }
    }

    private void updateMultiBodyVisibility() {
        boolean flag = isShowing() && manualMode;
        float[] bodyPosArr = DetectResults.bodyResults.get(getDetectKey());
        // The multi-body toggle needs manualMode and a first detection entry above 1.
        if (flag & (bodyPosArr != null && bodyPosArr[0] > 1)) {
            multiBodyIv.setVisibility(View.VISIBLE);
        } else {
            multiBodyIv.setVisibility(View.GONE);
        }
    }

    /**
     * userInput is passed on to showBodySelect; it is false on panel entry and true from the
     * multi-body toggle.
     */
    private void refreshAutoEffects(boolean userInput) {
        if (!manualMode) {
            return;
        }

        float[] bodyPosArr = DetectResults.bodyResults.get(getDetectKey());
        boolean flag = (bodyPosArr != null && bodyPosArr[0] > 1);
        if (!flag) {
            return;
        }

        showBodySelect(bodyPosArr, userInput);
    }

    /**
     * A set, so each type is reported once per done however many rounds have it.
     */
    private Set<String> collectEditedTypes() {
        Set<String> editedTypes = new HashSet<>();
        List<EditRound<RoundButtInfo>> buttRoundList = RoundPool.getInstance().getButtEditRoundList();
        for (EditRound<RoundButtInfo> round : buttRoundList) {
            if (round.editInfo.hasAutoEffect()) {
                editedTypes.add("auto");
            }
            if (round.editInfo.hasManualEffect()) {
                editedTypes.add("manual");
            }
        }
        return editedTypes;
    }

    /**
     * Icons for side 0 (both), 1 (left) and 2 (right); other values fail the check and fall back
     * to the both-sides icon.
     */
    private int getSideIconRes(int side) {
        switch (side) {
            case 0:
                return R.drawable.btn_plump_change;
            case 1:
                return R.drawable.btn_plump_change_l;
            case 2:
                return R.drawable.btn_plump_change_r;
            default:
                ArgumentChecker.check(false);
                return R.drawable.btn_plump_change;
        }
    }

    // Copies the current info and hands it to the renderer on its render queue.
    void applyRoundInfo() {
        // The renderer gets its own copy, so UI-thread edits made after this point cannot change
        // the info while the render task runs.
        RoundButtInfo info = buttInfo.instanceCopy();
        // A pending render is cancelled first so fast seek bar moves queue one draw with the
        // newest values, not one for every step.
        imageEditor.cancelPendingRender();
        imageEditor.queueRenderTask(() -> {
            imageEditor.getButtRenderer().setButtInfo(info);
            imageEditor.drawFrame();
        });
    }

    /**
     * Menu ids compared against MenuBean.id in onMenuClick and in the effect getters;
     * currentMenu.id also goes into the side-map keys.
     */
    private static final int MENU_MODE = 2012;
    private static final int MENU_LIFT = 2013;
    private static final int MENU_PLUMP = 2014;
}

/*
 * Drives the body-reshaping editor panel: a horizontal menu list, two intensity seek bars and a
 * set of on-image drag controls together write per-body edit records into the shared RoundPool and
 * ask the renderer to redraw. Mode 1 shows the list from BodyMenuConfig.getAutoMenus and edits
 * auto records keyed by EditStatus.selectedBody. Mode 2 shows the manual list and edits the newest
 * manual record, whose geometry comes from a control view the panel adds to the control layout.
 * Selecting a menu sets currentMenu, which the seek-bar, control and intensity code branches on,
 * and seek-bar drags call ensureRounds first so the lookups have a record to write. After each
 * committed change the panel pushes a FuncStep snapshot onto stepStacker and refreshes edit and
 * pro marks; undo and redo replay those snapshots into the pool, while detection results in
 * DetectData.bodyData gate mode 1 and menu 1005.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import core.ai.model.ModelManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.adapter.BodyMenuAdapter;
import app.ui.adapter.SelectableAdapter;
import com.weltetec.xt.bean.ButtPos;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.config.menu.BodyMenuConfig;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.manager.AnalyticsHelper;
import app.billing.VipManager;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundArmsInfo;
import com.weltetec.xt.model.image.RoundBellyInfo;
import com.weltetec.xt.model.image.RoundBodyAllInfo;
import com.weltetec.xt.model.image.RoundBoobInfo;
import com.weltetec.xt.model.image.RoundButtInfo;
import com.weltetec.xt.model.image.RoundLegsInfo;
import com.weltetec.xt.model.image.RoundNeckInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSlimInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.model.image.RoundStraightInfo;
import com.weltetec.xt.model.image.RoundStretchInfo;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.StretchEditInfo;
import com.weltetec.xt.prefs.PrefsUtil;
import com.weltetec.xt.render.mesh.WarpMesh;
import com.weltetec.xt.tutorial.TutorialType;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.util.MathUtil;
import com.weltetec.xt.util.ObjectUtil;
import com.weltetec.xt.util.RecyclerViewUtil;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.HighlightView;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.BreastControlView;
import com.weltetec.xt.view.manual.Butt2ControlView;
import com.weltetec.xt.view.manual.CircleControlView;
import com.weltetec.xt.view.manual.PosInfo;
import com.weltetec.xt.view.manual.SlimControlPos;
import com.weltetec.xt.view.manual.SlimControlView;
import com.weltetec.xt.view.manual.SlimLegsControlView;
import com.weltetec.xt.view.manual.StraightControlPos;
import com.weltetec.xt.view.manual.StraightControlView;
import com.weltetec.xt.view.manual.SurfaceControlView;
import com.weltetec.xt.view.manual.TallerControlView;
import com.prilaren.album.view.SmartRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The round type, RoundBodyAllInfo, bundles one sub-info per body feature, and addRoundsToPool
 * also exposes each sub-info as its own pool round under the same id. The renderer, activity,
 * stepStacker, currentRound and findEditRound used throughout are not declared in this class and
 * come from BaseEditPanel.
 */
@SuppressLint("NonConstantResourceId")
public class EditBeautyBodyPanel2 extends BaseEditPanel<RoundBodyAllInfo> {

    /**
     * Preference key read and written only by showSlimTip: while the stored flag is false the slim
     * tip is shown and the flag is then set to true, so later selections of the slim menus skip
     * the tip.
     */
    private static final String DRAINED_TAG = "EDIT.Beauty_Body2";

    // menus that use the one-direction seek bar
    private final List<Integer> noSeekBarIds = Arrays.asList(1004, 2020, 1005);

    /**
     * Filled lazily on the first calcStretchIntensity call from transformHelper.getViewSize().
     * After that the cached width and height give the view ratio r for every later stretch clamp.
     */
    private Size screenSize;

    /**
     * Tip view returned by the base showIdentifyTip; dismissIdentify closes it and clears the
     * field when the panel switches to mode 2.
     */
    IdentifyControlView identifyView;

    /**
     * Horizontal menu list. initRecyclerView gives it a LinearLayoutManager and the
     * BodyMenuAdapter, and smartShow or smartShowQuickly scroll the chosen item into view.
     */
    @BindView(R.id.rv_body)
    SmartRecyclerView rvBody;
    /**
     * Used for every menu whose id is not in noSeekBarIds, and also when no menu is selected;
     * showSeekBar never leaves both bars visible at once.
     */
    @BindView(R.id.sb_adjust_bi_dir)
    AdjustBubbleSeekBar sbAdjustBiDir;
    /**
     * Used only for the ids listed in noSeekBarIds. Both bars share seekBarListener, so progress
     * from either one lands in onIntensityChanged.
     */
    @BindView(R.id.sb_adjust_one_dir)
    AdjustBubbleSeekBar sbAdjustOneDir;
    /**
     * Not bound from the stub: leaving() takes the activity's multiBodyIv. The panel only hides it
     * (on hide, in mode 2, or when checkIdentify finds no result with a first value above 1) and
     * clears its selected state on hide.
     */
    ImageView multiBodyView;
    /**
     * Null until leaving() runs initRecyclerView; refreshMenuData returns early while it is null.
     */
    private BodyMenuAdapter menuAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * The menu that the seek bars, the control views and the manual butt lookup act on. Menu
     * selection, restoreSelection and restoreMenuSelection set it, and only restoreMenuSelection
     * clears it, when no round exists. pushFuncStep (once a round exists), findButtManual and the
     * slim branch of setAutoIntensity read its id directly, so they need it set.
     */
    private MenuBean currentMenu;
    /**
     * Menus from BodyMenuConfig.getAutoMenus, shown in mode 1; their ids pick the auto records in
     * the switches below, and their hasEdit and usedPro flags are rewritten in place.
     */
    private List<MenuBean> mainMenus;
    /**
     * Menus from BodyMenuConfig.getManualMenus, shown in mode 2. restoreMenuSelection searches
     * this list to decide which mode a stored menu id belongs to.
     */
    private List<MenuBean> manualMenus;
    /**
     * Maps a mode to the last list position chosen in it, written on every selection.
     * refreshMenuData falls back to position 0 for a mode with no entry, and resetMode clears the
     * map on hide.
     */
    private final Map<Integer, Integer> positionMap = new HashMap<>();
    /**
     * Each control view below is created on demand by its show method and added to the control
     * layout at full size. removeControls detaches it and sets it back to null on hide, so the
     * next show builds it again against the current layout size.
     */
    private SlimControlView slimControl;
    private CircleControlView circleControl;
    private BreastControlView breastControl;
    private TallerControlView tallerControl;
    private SlimLegsControlView slimLegsControl;
    private StraightControlView straightControl;
    private Butt2ControlView buttControl;

    /**
     * True once DetectData holds a body result with a nonzero first value (set in checkIdentify).
     * onShow, switchToMode1 and selecting menu 1005 start detection while it is false, and onHide
     * resets it.
     */
    private boolean hasIdentify;
    /**
     * Set when menu 1005 is chosen before detection has produced a result, so the selection is
     * parked; restoreSelection applies pendingPosition only while this is true.
     */
    private boolean waitingManualSwitch;
    /**
     * List position of the parked menu, replayed by restoreSelection after detection finishes or a
     * body is selected.
     */
    private int pendingPosition;
    /**
     * Mesh used only for the manual boob warp (menu 801). initWarpMesh creates it once, and
     * setManualIntensity reloads it from the record's original vertices before every scale.
     */
    private WarpMesh warpMesh;
    /**
     * Cached result of updateProState: true when a pro item is in use and VipManager does not
     * report pro status.
     */
    private boolean showPro;
    /**
     * 0 after resetMode, 1 for the auto menu list, 2 for the manual list. refreshMenuData,
     * ensureRounds and restoreMenuSelection branch on it.
     */
    private int mode;


    /**
     * Hands DetectType.BODY to the base panel, tying this panel to body detection results.
     */
    public EditBeautyBodyPanel2(ImageEditActivity activity) {
        super(activity, DetectData.DetectType.BODY);
    }


    @Override
    protected int getStubId() {
        return R.id.stub_beauty_body_panel2;
    }


    /**
     * Filters get the edit id back as their target, mode and remembered positions are reset, the
     * pro tip is recomputed and both seek bars hidden. hasIdentify is cleared so the next mode-1
     * show runs detection again. The control views are then detached and dropped, the multi-body
     * view hidden, and releaseFilters posts the filter releases to the GL thread.
     */
    @Override
    protected void onHide() {
        super.onHide();
        setEditingState(getEditId());
        resetMode();
        updateProState();
        sbAdjustOneDir.setVisibility(View.INVISIBLE);
        sbAdjustBiDir.setVisibility(View.INVISIBLE);
        updateControlVisibility();
        hasIdentify = false;
        removeControls();
        multiBodyView.setSelected(false);
        multiBodyView.setVisibility(View.INVISIBLE);
        releaseFilters();
    }


    /**
     * Sets up the panel's views: it takes multiBodyIv from the activity, loads both menu lists,
     * and creates the adapter and seek-bar listeners. refreshMenuData, updateEditMarks and
     * hasProUsed return early while menuAdapter or the menu lists are still null, so this has to
     * run before they can do anything.
     */
    @Override
    protected void leaving() {
        super.leaving();
        multiBodyView = activity.multiBodyIv;
        loadMenus();
        initMenus();
        initSeekBars();
    }

    /**
     * Detection runs first when in mode 1 without a result. refreshMenuData then reselects the
     * mode's remembered position; pushFuncStep reads currentMenu once a round exists, so a
     * selection has to be in place before it. The pushed step records the state at entry, which
     * onUndo can step back to. Pro state and edit marks are recomputed because the hidden-panel
     * undo and redo paths may have changed the pool.
     */
    @Override
    protected void onShow() {
        super.onShow();
        if (mode == 1 && !hasIdentify) {
            startDetect();
        }
        refreshMenuData();
        setEditingState(getEditId());
        pushFuncStep();
        updateProState();
        updateEditMarks();
        placeholder();
        AnalyticsHelper.logBodyEnter();
    }


    /**
     * Edit type 49 is also the type stamped on every FuncStep in pushFuncStep and the type onUndo
     * and onRedo accept while the panel is hidden.
     */
    @Override
    public int getEditType() {
        return 49;
    }

    /**
     * Maps the current menu id to a tutorial group, grouping ids the same way the intensity
     * switches do. Any unlisted id, or no selection at all, yields null.
     */
    @Override
    public TutorialType getTutorialType() {
        if (currentMenu == null) {
            return null;
        }
        int id = currentMenu.id;
        switch (id) {
            case 1203:
            case 1200:
            case 1201:
            case 1202:
            case 1204:
                return TutorialType.WAIST;
            case 1000:
            case 1001:
                return TutorialType.LONGER;
            case 1002:
            case 1003:
                return TutorialType.LEGS;
            case 2073:
            case 2014:
                return TutorialType.PLUMP;
            case 2072:
            case 2013:
                return TutorialType.HIP;
            case 2021:
            case 2020:
            case 2022:
                return TutorialType.SHOULDER;
            case 1004:
            case 1005:
                return TutorialType.STRAIGHT;
            case 600:
            case 601:
                return TutorialType.BELLY;
            case 800:
            case 801:
                return TutorialType.BOOB;
            case 3103:
            case 3101:
            case 3100:
            case 3102:
            case 3104:
                return TutorialType.ARMS;
        }
        return null;
    }


    /**
     * Returns the value cached by updateProState instead of rescanning the rounds.
     */
    @Override
    public boolean isUsedPro() {
        return showPro;
    }


    /**
     * Passes -1 as the filters' target index, the same value onImageTouch uses while a finger is
     * down.
     */
    @Override
    protected void onHideEffect() {
        setEditingState(-1);
    }

    /**
     * hasProUsed also rewrites each menu's usedPro flag, which is why the whole list is refreshed
     * instead of single items. The refresh is skipped before the adapter exists or while hidden,
     * but showPro and the activity's pro tip are updated in either case.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateProState() {
        showPro = hasProUsed() && !VipManager.getInstance().isPro();
        activity.updateProTip(56, showPro);
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the mode. Unlike switchToMode1 and switchToMode2 it does not reload the list or
     * start detection; onShow does those for mode 1.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Called once from leaving(); the lists are kept for the panel's life, and their beans'
     * hasEdit and usedPro flags are changed in place later.
     */
    private void loadMenus() {
        mainMenus = BodyMenuConfig.getAutoMenus();
        manualMenus = BodyMenuConfig.getManualMenus();
    }

    /**
     * Swaps the list to match mode, where any mode other than 1 shows the manual menus, and
     * reselects the mode's remembered position, 0 if none has been stored.
     */
    private void refreshMenuData() {
        if (menuAdapter == null) {
            return;
        }
        if (mode == 1) {
            menuAdapter.setData(mainMenus);
        } else {
            menuAdapter.setData(manualMenus);
        }
        Integer position = positionMap.get(mode);
        int realPosition = position == null ? 0 : position;
        menuAdapter.changeSelectPosition(realPosition);
        menuAdapter.callSelectPosition(realPosition);
    }


    /**
     * Gives the filters target -1 while a finger is down on the image and the edit id again when
     * it lifts, then redraws and re-evaluates control visibility on every event; nothing happens
     * before a renderer exists.
     */
    @Override
    public void onImageTouch(MotionEvent event) {
        if (renderer == null) {
            return;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setEditingState(-1);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setEditingState(getEditId());
        }
        requestRender();
        updateControlVisibility();
    }

    /**
     * Both bars share seekBarListener, so either one drives onIntensityChanged and pushes a step
     * when released.
     */
    private void initSeekBars() {
        sbAdjustBiDir.initView();
        sbAdjustOneDir.initView();
        sbAdjustBiDir.setSeekBarListener(seekBarListener);
        sbAdjustOneDir.setSeekBarListener(seekBarListener);
    }

    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBody.setLayoutManager(layoutManager);

        // Change animations are turned off so the per-item notifyItemChanged calls from
        // updateEditMarks redraw in place.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvBody.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
        menuAdapter = new BodyMenuAdapter();
        menuAdapter.setShowProTag(true);
        menuAdapter.setShowEditMark(true);
        menuAdapter.setVisibleCount(5);
        rvBody.setAdapter(menuAdapter);
        menuAdapter.setOnSelectListener(menuSelectListener);
    }

    private void initMenus() {
        initRecyclerView();
    }


    /**
     * Each control is detached from the control layout and nulled, so the show methods rebuild it
     * later. Code that reads a control (createSlimManual, syncStretchLines, setManualIntensity for
     * 801) relies on showControlForMenu having recreated it first.
     */
    private void removeControls() {
        if (slimControl != null) {
            getControlLayout().removeView(slimControl);
            slimControl = null;
        }
        if (circleControl != null) {
            getControlLayout().removeView(circleControl);
            circleControl = null;
        }
        if (breastControl != null) {
            getControlLayout().removeView(breastControl);
            breastControl = null;
        }
        if (tallerControl != null) {
            getControlLayout().removeView(tallerControl);
            tallerControl = null;
        }
        if (slimLegsControl != null) {
            getControlLayout().removeView(slimLegsControl);
            slimLegsControl = null;
        }
        if (straightControl != null) {
            getControlLayout().removeView(straightControl);
            straightControl = null;
        }
        if (buttControl != null) {
            getControlLayout().removeView(buttControl);
            buttControl = null;
        }
    }

    /**
     * Copies a step's saved body info into the live pool round with the same id and re-sends the
     * butt info to the renderer's butt filter. The pool must already hold that id; applyStep only
     * calls this after findEditRound returned a round with a matching id.
     */
    private void syncRound(EditRound<RoundBodyAllInfo> round) {
        EditRound<RoundBodyAllInfo> roundInPool = RoundPool.getInstance().findBodyAllRound(round.id);
        roundInPool.editInfo.updateInfo(round.editInfo);
        if (renderer != null) {
            renderer.getButtFilter().setButtInfo(roundInPool.editInfo.roundButtInfo);
        }
    }

    /**
     * Re-derives the selected menu from the round's currentStepMenuId after undo, redo or a body
     * change. The id is looked up in the manual list first: if found the panel moves to mode 2,
     * otherwise to mode 1, switching the activity's tab to match. With no round the selection
     * becomes -1 and currentMenu null; an id found in neither list also gives -1 but keeps the old
     * currentMenu.
     */
    private void restoreMenuSelection() {
        EditRound<RoundBodyAllInfo> round = findEditRound(false);
        if (round == null || round.editInfo == null) {
            menuAdapter.changeSelectPosition(-1);
            currentMenu = null;
            return;
        }
        int menuId = round.editInfo.currentStepMenuId;
        boolean find = false;
        for (MenuBean manualMenu : manualMenus) {
            if (manualMenu.id == menuId) {
                find = true;
                break;
            }
        }
        if (find && mode == 1) {
            switchToMode2();
            activity.selectAutoTab(false);
        } else if (!find && mode == 2) {
            switchToMode1();
            activity.selectAutoTab(true);
        }
        List<MenuBean> menus = find ? manualMenus : mainMenus;
        int menuPosition = -1;
        for (int i = 0; i < menus.size(); i++) {
            MenuBean bean = menus.get(i);
            if (bean.id == menuId) {
                currentMenu = bean;
                menuPosition = i;
                break;
            }
        }
        // Position -1 clears the highlight; updateControlVisibility then shows only the control
        // that matches the restored menu.
        menuAdapter.changeSelectPosition(menuPosition);
        RecyclerViewUtil.scrollToPosition(rvBody, menuPosition, true);
        updateControlVisibility();
    }


    /**
     * Stores the current menu id in the round so restoreMenuSelection can reselect it, then pushes
     * a step of edit type 49 holding instanceCopy() of the round, or null when there is none, for
     * the selected body. A step with a null round later makes applyStep delete this edit's rounds.
     * Needs currentMenu whenever a round with edit info exists.
     */
    private void pushFuncStep() {
        EditRound<RoundBodyAllInfo> round = RoundPool.getInstance().findBodyAllRound(getEditId());
        if (round != null && round.editInfo != null) {
            round.editInfo.currentStepMenuId = currentMenu.id;
        }
        EditRound<RoundBodyAllInfo> copy = null;
        if (round != null) {
            copy = round.instanceCopy();
        }
        FuncStep<RoundBodyAllInfo> step = new FuncStep<>(49, copy, EditStatus.selectedBody);
        stepStacker.push(step);
        updateStepButtons();
    }

    /**
     * Mirrors stepStacker's hasPrev and hasNext onto the activity's undo and redo buttons.
     */
    private void updateStepButtons() {
        activity.updateUndoRedo(stepStacker.hasPrev(), stepStacker.hasNext());
    }

    /**
     * Returns the auto slim record of EditStatus.selectedBody. With autoCreate true a missing
     * record is added for that body; with false the method only looks up, returning null when
     * there is no round or no slim info.
     */
    private RoundSlimInfo.AutoSlim findSlimAuto(boolean autoCreate) {
        RoundSlimInfo.AutoSlim autoInfo = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundSlimInfo != null) {
            autoInfo = round.editInfo.roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
            if (autoInfo == null && autoCreate) {
                autoInfo = new RoundSlimInfo.AutoSlim();
                autoInfo.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundSlimInfo.addAutoInfo(autoInfo);
            }
        }
        return autoInfo;
    }

    /**
     * Returns the newest manual slim record; with autoCreate a missing one is made by
     * createSlimManual, which needs slimControl.
     */
    private RoundSlimInfo.ManualSlim findSlimManual(boolean autoCreate) {
        RoundSlimInfo.ManualSlim info = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null) {
            info = round.editInfo.roundSlimInfo.findLastManualInfo();
            if (info == null && autoCreate) {
                info = createSlimManual();
            }
        }
        return info;
    }

    /**
     * Seeds the new record's controlPos from the slim control's current position, so slimControl
     * must exist; the record is added with addManualInfo, which is where findLastManualInfo later
     * finds it.
     */
    private RoundSlimInfo.ManualSlim createSlimManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundSlimInfo.ManualSlim info = new RoundSlimInfo.ManualSlim();
        info.controlPos = slimControl.getCurrentPos();
        round.editInfo.roundSlimInfo.addManualInfo(info);
        return info;
    }

    /**
     * Same look-up-or-create pattern as findSlimAuto, applied to the boob sub-info of the selected
     * body.
     */
    private RoundBoobInfo.AutoBoob findBoobAuto(boolean autoCreate) {
        RoundBoobInfo.AutoBoob autoInfo;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundBoobInfo == null) {
            return null;
        }
        autoInfo = round.editInfo.roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
        if (autoInfo == null && autoCreate) {
            autoInfo = new RoundBoobInfo.AutoBoob();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundBoobInfo.addAutoBoobInfo(autoInfo);
        }
        return autoInfo;
    }

    private RoundBellyInfo.AutoBellyInfo findBellyAuto(boolean autoCreate) {
        RoundBellyInfo.AutoBellyInfo autoInfo;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null || round.editInfo == null || round.editInfo.roundBellyInfo == null) {
            return null;
        }
        autoInfo = round.editInfo.roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
        if (autoInfo == null && autoCreate) {
            autoInfo = new RoundBellyInfo.AutoBellyInfo();
            autoInfo.targetIndex = EditStatus.selectedBody;
            round.editInfo.roundBellyInfo.addBellyInfo(autoInfo);
        }
        return autoInfo;
    }

    private RoundArmsInfo.AutoArmsInfo findArmsAuto(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundArmsInfo != null) {
            RoundArmsInfo.AutoArmsInfo info = round.editInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
            if (info == null && autoCreate) {
                info = new RoundArmsInfo.AutoArmsInfo();
                info.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundArmsInfo.addArmsInfo(info);
            }
            return info;
        }
        return null;
    }

    /**
     * Assumes the round carries belly info; only a missing round makes it return null.
     */
    private RoundBellyInfo.ManualBellyInfo findBellyManual(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundBellyInfo.ManualBellyInfo info = round.editInfo.roundBellyInfo.findLastManualInfo();
        if (info == null && autoCreate) {
            info = createBellyManual();
        }
        return info;
    }

    /**
     * Creates an empty manual belly record; updateBellyInfo fills its position later from
     * breastControl.
     */
    private RoundBellyInfo.ManualBellyInfo createBellyManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundBellyInfo.ManualBellyInfo info = new RoundBellyInfo.ManualBellyInfo();
        round.editInfo.roundBellyInfo.addManualInfo(info);
        return info;
    }

    /**
     * Auto stretch records are built with the panel's edit id, while manual ones in
     * createStretchManual take the round's id.
     */
    private RoundStretchInfo.AutoStretch findStretchAuto(boolean autoCreate) {
        RoundStretchInfo.AutoStretch autoInfo = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundStretchInfo != null) {
            autoInfo = round.editInfo.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
            if (autoInfo == null && autoCreate) {
                autoInfo = new RoundStretchInfo.AutoStretch(getEditId());
                autoInfo.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundStretchInfo.addAutoInfo(autoInfo);
            }
        }
        return autoInfo;
    }

    private RoundStretchInfo.ManualStretch findStretchManual(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundStretchInfo.ManualStretch info = round.editInfo.roundStretchInfo.findLastManualInfo();
        if (info == null && autoCreate) {
            info = createStretchManual();
        }
        return info;
    }

    /**
     * syncStretchLines copies tallerControl's two line positions into the new record before it is
     * added, so tallerControl must exist.
     */
    private RoundStretchInfo.ManualStretch createStretchManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundStretchInfo.ManualStretch info = new RoundStretchInfo.ManualStretch(round.id);
        syncStretchLines(info);
        round.editInfo.roundStretchInfo.addManualInfo(info);
        return info;
    }


    private RoundLegsInfo.AutoSlim findLegsAuto(boolean autoCreate) {
        RoundLegsInfo.AutoSlim autoInfo = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundStretchInfo != null) {
            autoInfo = round.editInfo.roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
            if (autoInfo == null && autoCreate) {
                autoInfo = new RoundLegsInfo.AutoSlim();
                autoInfo.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundLegsInfo.addAutoInfo(autoInfo);
            }
        }
        return autoInfo;
    }

    private RoundLegsInfo.ManualSlim findLegsManual(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundLegsInfo.ManualSlim info = round.editInfo.roundLegsInfo.findLastManualInfo();
        if (info == null && autoCreate) {
            info = createLegsManual();
        }
        return info;
    }

    /**
     * Seeds controlPos from slimLegsControl, which must already exist.
     */
    private RoundLegsInfo.ManualSlim createLegsManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundLegsInfo.ManualSlim info = new RoundLegsInfo.ManualSlim();
        info.controlPos = slimLegsControl.getCurrentPos();
        round.editInfo.roundLegsInfo.addManualInfo(info);
        return info;
    }

    private RoundStraightInfo.AutoStraight findStraightAuto(boolean autoCreate) {
        RoundStraightInfo.AutoStraight autoInfo = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundStraightInfo != null) {
            autoInfo = round.editInfo.roundStraightInfo.findAutoInfo(EditStatus.selectedBody);
            if (autoInfo == null && autoCreate) {
                autoInfo = new RoundStraightInfo.AutoStraight();
                autoInfo.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundStraightInfo.addAutoInfo(autoInfo);
            }
        }
        return autoInfo;
    }

    private RoundStraightInfo.ManualStraight findStraightManual(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round == null) {
            return null;
        }
        RoundStraightInfo.ManualStraight info = round.editInfo.roundStraightInfo.findLastManualInfo();
        if (info == null && autoCreate) {
            info = createStraightManual();
        }
        return info;
    }

    /**
     * AutoNeck keeps an intensity array indexed by neckIndex: slot 0 for menu 2020, 1 for 2021 and
     * 2 for 2022.
     */
    private RoundNeckInfo.AutoNeck findNeckAuto(boolean autoCreate) {
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundNeckInfo != null) {
            RoundNeckInfo.AutoNeck info = round.editInfo.roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
            if (info == null && autoCreate) {
                info = new RoundNeckInfo.AutoNeck();
                info.targetIndex = EditStatus.selectedBody;
                round.editInfo.roundNeckInfo.addAutoNeckInfo(info);
            }
            return info;
        }
        return null;
    }

    /**
     * Seeds controlPos from straightControl, which must already exist.
     */
    private RoundStraightInfo.ManualStraight createStraightManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundStraightInfo.ManualStraight info = new RoundStraightInfo.ManualStraight();
        info.controlPos = straightControl.getCurrentPos();
        round.editInfo.roundStraightInfo.addManualInfo(info);
        return info;
    }

    /**
     * The boob sub-info has a single manual slot, read by getManualInfo and filled by
     * setManualBoob; a record is created only when the slot is empty and autoCreate is true.
     */
    private RoundBoobInfo.ManualBoob findBoobManual(boolean autoCreate) {
        RoundBoobInfo.ManualBoob manualInfo = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null) {
            manualInfo = round.editInfo.roundBoobInfo.getManualInfo();
            if (manualInfo == null && autoCreate) {
                manualInfo = createBoobManual();
            }
        }
        return manualInfo;
    }

    private RoundBoobInfo.ManualBoob createBoobManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundBoobInfo.ManualBoob boob = new RoundBoobInfo.ManualBoob();
        round.editInfo.roundBoobInfo.setManualBoob(boob);
        return boob;
    }

    /**
     * Places tallerControl's lines for the newest manual stretch record. The stored fractions
     * describe the unstretched image, so they are divided by the stretched height in image units
     * (the two outer bands unchanged, the band between the lines times scaleY) before being turned
     * into layout pixels; tallerControl must exist.
     */
    private void updateStretchPos() {
        RoundStretchInfo.ManualStretch info = findStretchManual(false);
        if (info == null) {
            return;
        }
        float scaleY = stretchScale(info.intensity);
        float distanceTop = info.distanceTop;
        float distanceBottom = info.distanceBottom;
        // Worked example: lines at 0.2 and 0.3 with intensity 0.4 give scaleY 1.2, a denominator
        // of 0.2 + 0.3 + 0.5 × 1.2 = 1.1 and totalScale ≈ 0.909; with image height 1000 and oy 100
        // the lines land at about 281.8 and 827.3.
        float totalScale = 1.0f / (distanceTop + distanceBottom + (1.0f - distanceTop - distanceBottom) * scaleY);
        int screenHeight = activity.transformHelper.getImageHeight();
        float oy = (getControlLayout().getHeight() - screenHeight) * 0.5f;
        float height = screenHeight;
        tallerControl.setPos(new StretchEditInfo.TallerPos(distanceTop * totalScale * height + oy,
                (1.0f - distanceBottom * totalScale) * height + oy));
    }

    /**
     * Maps an intensity to the vertical scale of the band between the lines: 0 gives 1.0, 1 gives
     * 1.5 and -1 gives 0.5.
     */
    private float stretchScale(float intensity) {
        return intensity * 0.5f + 1.0f;
    }

    /**
     * Recomputes each menu's hasEdit flag from the selected body's records, counting a menu as
     * edited when its value is not equal to 0 by MathUtil.floatEquals. Only items whose flag
     * changed are notified. Returns early while hidden or before the menu lists are loaded.
     */
    private void updateEditMarks() {
        if (!isShowing()) {
            return;
        }
        if (mainMenus == null || manualMenus == null) {
            return;
        }
        EditRound<RoundBodyAllInfo> round = findEditRound(false);
        for (MenuBean bean : mainMenus) {
            boolean oldEdit = bean.hasEdit;
            bean.hasEdit = false;
            // With no round every flag ends false, clearing marks left over from a previous round.
            if (round != null) {
                RoundBodyAllInfo bodyAllInfo = round.editInfo;
                switch (bean.id) {
                    case 600:
                        if (bodyAllInfo.roundBellyInfo != null) {
                            RoundBellyInfo.AutoBellyInfo autoBellyInfo = bodyAllInfo.roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                            if (autoBellyInfo != null && !MathUtil.floatEquals(autoBellyInfo.intensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 800:
                        if (bodyAllInfo.roundBoobInfo != null) {
                            RoundBoobInfo.AutoBoob autoBoob = bodyAllInfo.roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoBoob != null && !MathUtil.floatEquals(autoBoob.intensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 1000:
                        if (bodyAllInfo.roundStretchInfo != null) {
                            RoundStretchInfo.AutoStretch autoStretch = bodyAllInfo.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoStretch != null && !MathUtil.floatEquals(autoStretch.intensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 1002:
                        if (bodyAllInfo.roundLegsInfo != null) {
                            RoundLegsInfo.AutoSlim autoSlim = bodyAllInfo.roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoSlim != null && !MathUtil.floatEquals(autoSlim.autoIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 1004:
                        if (bodyAllInfo.roundStraightInfo != null) {
                            RoundStraightInfo.AutoStraight autoStraight = bodyAllInfo.roundStraightInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoStraight != null && !MathUtil.floatEquals(autoStraight.autoIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 1203:
                    case 1200:
                    case 1201:
                    case 1202:
                        if (bodyAllInfo.roundSlimInfo != null) {
                            RoundSlimInfo.AutoSlim autoInfo = bodyAllInfo.roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                            // The four slim ids share one auto record and read different slots
                            // chosen by slimIndex; for example 1200 reads slot 2.
                            if (autoInfo != null && !MathUtil.floatEquals(autoInfo.getAutoIntensity()[slimIndex(bean.id)], 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;

                    case 2020:
                    case 2021:
                    case 2022:
                        if (bodyAllInfo.roundNeckInfo != null) {
                            RoundNeckInfo.AutoNeck neckInfo = bodyAllInfo.roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                            if (neckInfo != null && !MathUtil.floatEquals(neckInfo.intensity[neckIndex(bean.id)], 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 2013:
                        if (bodyAllInfo.roundButtInfo != null) {
                            RoundButtInfo.Effect effect = bodyAllInfo.roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                            if (effect != null && (!MathUtil.floatEquals(effect.leftIntensity, 0) || !MathUtil.floatEquals(effect.rightIntensity, 0))) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 2014:
                        if (bodyAllInfo.roundButtInfo != null) {
                            RoundButtInfo.Effect autoEffect = bodyAllInfo.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                            if (autoEffect != null && (!MathUtil.floatEquals(autoEffect.leftIntensity, 0) || !MathUtil.floatEquals(autoEffect.rightIntensity, 0))) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 3100:
                        if (bodyAllInfo.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = bodyAllInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            // Menu 3100 counts as edited only when the overall value and all four
                            // limb values are nonzero. Setting 3100 writes all five values, while
                            // 3101 to 3104 each write one.
                            if (armsInfo != null
                                    && !MathUtil.floatEquals(armsInfo.allIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)
                            ) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 3101:
                        if (bodyAllInfo.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = bodyAllInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 3102:
                        if (bodyAllInfo.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = bodyAllInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 3103:
                        if (bodyAllInfo.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = bodyAllInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                    case 3104:
                        if (bodyAllInfo.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = bodyAllInfo.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)) {
                                bean.hasEdit = true;
                            }
                        }
                        break;
                }
            }
            // indexOf finds the bean's position in the adapter's current data, so only that row is
            // redrawn.
            if (oldEdit != bean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(bean));
            }
        }
        // The manual list uses independent id checks against the newest manual record of each
        // kind, or the single slot for boob.
        for (MenuBean bean : manualMenus) {
            boolean oldEdit = bean.hasEdit;
            bean.hasEdit = false;
            if (round != null) {
                RoundBodyAllInfo bodyAllInfo = round.editInfo;
                if (bean.id == 1204) {
                    if (bodyAllInfo.roundSlimInfo != null) {
                        RoundSlimInfo.ManualSlim manualInfo = bodyAllInfo.roundSlimInfo.findLastManualInfo();
                        if (manualInfo != null && !MathUtil.floatEquals(manualInfo.intensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 801) {
                    if (bodyAllInfo.roundBoobInfo != null) {
                        RoundBoobInfo.ManualBoob manualBoob = bodyAllInfo.roundBoobInfo.getManualInfo();
                        if (manualBoob != null && !MathUtil.floatEquals(manualBoob.intensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 601) {
                    if (bodyAllInfo.roundBellyInfo != null) {
                        RoundBellyInfo.ManualBellyInfo manualInfo = bodyAllInfo.roundBellyInfo.findLastManualInfo();
                        if (manualInfo != null && !MathUtil.floatEquals(manualInfo.intensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                // Manual butt records are judged on leftIntensity only; setManualIntensity writes
                // the same value to both sides.
                if (bean.id == 2073) {
                    if (bodyAllInfo.roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = bodyAllInfo.roundButtInfo.getLastManualPlumpEffect();
                        if (manualEffect != null && !MathUtil.floatEquals(manualEffect.leftIntensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 2072) {
                    if (bodyAllInfo.roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = bodyAllInfo.roundButtInfo.getLastManualLiftEffect();
                        if (manualEffect != null && !MathUtil.floatEquals(manualEffect.leftIntensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 1001) {
                    if (bodyAllInfo.roundStretchInfo != null) {
                        RoundStretchInfo.ManualStretch manual = bodyAllInfo.roundStretchInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.intensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 1003) {
                    if (bodyAllInfo.roundLegsInfo != null) {
                        RoundLegsInfo.ManualSlim manual = bodyAllInfo.roundLegsInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.intensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
                if (bean.id == 1005) {
                    if (bodyAllInfo.roundStraightInfo != null) {
                        RoundStraightInfo.ManualStraight manual = bodyAllInfo.roundStraightInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.manualIntensity, 0)) {
                            bean.hasEdit = true;
                        }
                    }
                }
            }
            if (oldEdit != bean.hasEdit) {
                menuAdapter.notifyItemChanged(menuAdapter.indexOf(bean));
            }
        }
    }

    /**
     * Listener for the slim control (menu 1204). Moves and scales copy the control's geometry into
     * the newest manual record, redraw, push an undo step and refresh marks, so each such event
     * adds its own step.
     */
    private final SurfaceControlView.ControlListener slimListener = new SurfaceControlView.ControlListener() {
        @Override
        public void onMove() {
            refresh();
        }

        @Override
        public void onTap() {
        }

        @Override
        public void onTouchUp() {
            activity.setControlTouching(false);
        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onScale() {
            refresh();
        }

        // A first touch with no manual record creates one from the control's current position and
        // reloads the control from it, which also tags the control with that record.
        @Override
        public void onTouchDown() {
            activity.setControlTouching(true);
            RoundSlimInfo.ManualSlim manualInfo = findSlimManual(false);
            if (manualInfo == null) {
                createSlimManual();
                updateSlimControl();
            }
        }

        // syncSlimRect runs before syncSlimPos; both write only when the newest manual record
        // exists.
        private void refresh() {
            syncSlimRect();
            syncSlimPos();
            requestRender();
            pushFuncStep();
            updateEditMarks();
        }
    };

    /**
     * Only onStart acts: starting a drag of the circle resets the manual boob intensity and
     * snapshots the mesh.
     */
    private final CircleControlView.ControlListener circleListener = new CircleControlView.ControlListener() {
        @Override
        public void onMove() {
        }

        @Override
        public void onStart() {
            resetBoobSeekBar();
        }

        @Override
        public void onFinish() {

        }

    };

    /**
     * Full reset: intensity back to 0 and the current vertices stored as the new original, so the
     * next seek drag warps from the shape left by earlier drags.
     */
    private void resetBoobSeekBar() {
        updateBoobSeekBar(true);
    }

    /**
     * Acts only while menu 801 is current. In both cases intensity and the bar go to 0 and haveUse
     * takes isSelfUse(); resetAll also re-snapshots the vertices. With resetAll false, as at
     * seek-bar start, the stored original stays, so the next drag re-warps from that snapshot and
     * replaces the previous drag's result.
     */
    private void updateBoobSeekBar(boolean resetAll) {
        if (currentMenu == null || currentMenu.id != 801) {
            return;
        }
        RoundBoobInfo.ManualBoob manual = findBoobManual(false);
        if (manual != null) {
            manual.haveUse = manual.isSelfUse();
            if (resetAll) {
                manual.setOriginalVertices(WarpMesh.copy(manual.vertices));
            }
            manual.intensity = 0;
        }
        if (manual == null) {
            sbAdjustBiDir.setProgress(0);
        } else {
            sbAdjustBiDir.setProgress((int) (manual.intensity * sbAdjustBiDir.getMax()));
        }
    }

    /**
     * Slot in AutoNeck.intensity: 2021 gives 1, 2022 gives 2, and 2020 or any other id gives 0.
     */
    private int neckIndex(int menuId) {
        switch (menuId) {
            case 2021:
                return 1;
            case 2022:
                return 2;
        }
        return 0;
    }

    /**
     * Creates or resets the control for the current menu, then sets every control's visibility;
     * menus without a control, such as the auto ids, just leave the others hidden.
     */
    private void showControlForMenu() {
        if (currentMenu == null) {
            return;
        }
        switch (currentMenu.id) {
            // showSlimControl must run before ensureRounds, because in mode 2 ensureRounds may
            // call createSlimManual, which reads slimControl.
            case 1204:
                showSlimControl();
                ensureRounds();
                updateSlimControl();
                break;
            case 601:
                showBreastControl();
                break;
            case 1001:
                showTallerControl();
                break;
            case 1003:
                showSlimLegsControl();
                break;
            // The control is created before updateStraightControl loads its position;
            // applyStraightRect then sets the image bounds as its limit and copies its position
            // into the record.
            case 1005:
                showStraightControl();
                updateStraightControl();
                applyStraightRect();
                break;
            case 801:
                showCircleControl();
                break;
            case 2072:
            case 2073:
                showButtControl();
                break;
        }
        updateControlVisibility();
    }

    /**
     * Shows the bar chosen by isBiDir with the given visibility and always hides the other.
     */
    private void showSeekBar(int visible) {
        if (isBiDir()) {
            sbAdjustBiDir.setVisibility(visible);
            sbAdjustOneDir.setVisibility(View.INVISIBLE);
        } else {
            sbAdjustBiDir.setVisibility(View.INVISIBLE);
            sbAdjustOneDir.setVisibility(visible);
        }
    }

    /**
     * Both bars are hidden first, so nothing shows without a menu. Otherwise the current value is
     * read through lookups that never create records, defaulting to 0 when none exists, and
     * written to the visible bar.
     */
    private void updateSeekBar() {
        sbAdjustBiDir.setVisibility(View.INVISIBLE);
        sbAdjustOneDir.setVisibility(View.INVISIBLE);
        if (currentMenu == null) {
            return;
        }
        showSeekBar(View.VISIBLE);
        float intensity = 0;
        switch (currentMenu.id) {
            case 600:
                RoundBellyInfo.AutoBellyInfo bellyInfo = findBellyAuto(false);
                if (bellyInfo != null) {
                    intensity = bellyInfo.intensity;
                }
                break;
            case 601:
                RoundBellyInfo.ManualBellyInfo manualBellyInfo = findBellyManual(false);
                if (manualBellyInfo != null) {
                    intensity = manualBellyInfo.intensity;
                }
                break;
            case 800:
                RoundBoobInfo.AutoBoob autoBoob = findBoobAuto(false);
                if (autoBoob != null) {
                    intensity = autoBoob.intensity;
                }
                break;
            case 801:
                RoundBoobInfo.ManualBoob manualBoob = findBoobManual(false);
                if (manualBoob != null) {
                    intensity = manualBoob.intensity;
                }
                break;
            case 1000:
                RoundStretchInfo.AutoStretch autoStretch = findStretchAuto(false);
                if (autoStretch != null) {
                    intensity = autoStretch.intensity;
                }
                break;
            case 1001:
                RoundStretchInfo.ManualStretch manualStretch = findStretchManual(false);
                if (manualStretch != null) {
                    intensity = manualStretch.intensity;
                }
                break;
            case 1002:
                RoundLegsInfo.AutoSlim autoSlim = findLegsAuto(false);
                if (autoSlim != null) {
                    intensity = autoSlim.autoIntensity;
                }
                break;
            case 1003:
                RoundLegsInfo.ManualSlim manualSlim = findLegsManual(false);
                if (manualSlim != null) {
                    intensity = manualSlim.intensity;
                }
                break;
            case 1004:
                RoundStraightInfo.AutoStraight autoStraight = findStraightAuto(false);
                if (autoStraight != null) {
                    intensity = autoStraight.autoIntensity;
                }
                break;
            case 1005:
                RoundStraightInfo.ManualStraight manualStraight = findStraightManual(false);
                if (manualStraight != null) {
                    intensity = manualStraight.manualIntensity;
                }
                break;
            case 1204:
                RoundSlimInfo.ManualSlim manualSlim1 = findSlimManual(false);
                if (manualSlim1 != null) {
                    intensity = manualSlim1.intensity;
                }
                break;
            case 1203:
            case 1200:
            case 1201:
            case 1202:
                RoundSlimInfo.AutoSlim autoSlim1 = findSlimAuto(false);
                if (autoSlim1 != null) {
                    intensity = autoSlim1.getAutoIntensity()[slimIndex(currentMenu.id)];
                }
                break;
            case 2021:
            case 2020:
            case 2022:
                RoundNeckInfo.AutoNeck neckInfo = findNeckAuto(false);
                if (neckInfo != null) {
                    intensity = neckInfo.intensity[neckIndex(currentMenu.id)];
                }
                break;
            case 2014:
                // Butt auto and manual menus show leftIntensity; the setters keep both sides
                // equal.
                RoundButtInfo.Effect autoEffect = findButtPlumpAuto(false);
                if (autoEffect != null) {
                    intensity = autoEffect.leftIntensity;
                }
                break;
            case 2013:
                RoundButtInfo.Effect autoEffectLift = findButtAuto(false);
                if (autoEffectLift != null) {
                    intensity = autoEffectLift.leftIntensity;
                }
                break;
            case 2072:
            case 2073:
                RoundButtInfo.Effect manualEffect = findButtManual(false);
                if (manualEffect != null) {
                    intensity = manualEffect.leftIntensity;
                }
                break;
            case 3100:
                RoundArmsInfo.AutoArmsInfo armsInfo1 = findArmsAuto(false);
                if (armsInfo1 != null) {
                    intensity = armsInfo1.allIntensity;
                }
                break;
            case 3101:
                RoundArmsInfo.AutoArmsInfo armsInfo2 = findArmsAuto(false);
                if (armsInfo2 != null) {
                    intensity = armsInfo2.leftForearmIntensity;
                }
                break;
            case 3102:
                RoundArmsInfo.AutoArmsInfo armsInfo3 = findArmsAuto(false);
                if (armsInfo3 != null) {
                    intensity = armsInfo3.leftUpperarmIntensity;
                }
                break;
            case 3103:
                RoundArmsInfo.AutoArmsInfo armsInfo4 = findArmsAuto(false);
                if (armsInfo4 != null) {
                    intensity = armsInfo4.rightForearmIntensity;
                }
                break;

            case 3104:
                RoundArmsInfo.AutoArmsInfo armsInfo5 = findArmsAuto(false);
                if (armsInfo5 != null) {
                    intensity = armsInfo5.rightUpperarmIntensity;
                }
                break;
        }

        // Intensity maps to progress by multiplying by the bar's max and truncating toward zero:
        // with max 100, 0.257 becomes 25 and -0.257 becomes -25.
        if (isBiDir()) {
            int progress = (int) (intensity * sbAdjustBiDir.getMax());
            sbAdjustBiDir.setProgress(progress, false);
        } else {
            int progress = (int) (intensity * sbAdjustOneDir.getMax());
            sbAdjustOneDir.setProgress(progress, false);
        }
    }

    /**
     * True with no menu or for any id outside noSeekBarIds.
     */
    private boolean isBiDir() {
        return currentMenu == null || !noSeekBarIds.contains(currentMenu.id);
    }

    /**
     * Both setters run on every change, but their id sets do not overlap, so at most one of them
     * acts for a given menu.
     */
    private void onIntensityChanged(float value) {
        if (currentMenu == null) {
            return;
        }
        setAutoIntensity(currentMenu.id, value);
        setManualIntensity(currentMenu.id, value);
        requestRender();
    }

    /**
     * Writes the value into the selected body's auto record without creating one; ensureRounds,
     * called when a seek drag starts, is what makes the record exist.
     */
    private void setAutoIntensity(int menuId, float value) {
        switch (menuId) {
            case 600:
                RoundBellyInfo.AutoBellyInfo bellyInfo = findBellyAuto(false);
                if (bellyInfo != null) {
                    bellyInfo.intensity = value;
                }
                break;
            case 800:
                RoundBoobInfo.AutoBoob autoBoob = findBoobAuto(false);
                if (autoBoob != null) {
                    autoBoob.intensity = value;
                }
                break;
            case 1000:
                RoundStretchInfo.AutoStretch autoStretch = findStretchAuto(false);
                if (autoStretch != null) {
                    autoStretch.intensity = value;
                }
                break;
            case 1002:
                RoundLegsInfo.AutoSlim autoSlim = findLegsAuto(false);
                if (autoSlim != null) {
                    autoSlim.autoIntensity = value;
                }
                break;
            case 1004:
                RoundStraightInfo.AutoStraight autoStraight = findStraightAuto(false);
                if (autoStraight != null) {
                    autoStraight.autoIntensity = value;
                }
                break;
            case 1203:
            case 1200:
            case 1201:
            case 1202:
                RoundSlimInfo.AutoSlim autoSlim1 = findSlimAuto(false);
                if (autoSlim1 != null) {
                    // The slot comes from currentMenu rather than menuId; onIntensityChanged
                    // passes currentMenu.id, so the two agree. setAutoMode is then given the same
                    // slot.
                    autoSlim1.getAutoIntensity()[slimIndex(currentMenu.id)] = value;
                }
                if (autoSlim1 != null) {
                    autoSlim1.setAutoMode(slimIndex(currentMenu.id));
                }
                break;

            case 2021:
            case 2020:
            case 2022:
                RoundNeckInfo.AutoNeck neckInfo = findNeckAuto(false);
                if (neckInfo != null) {
                    neckInfo.intensity[neckIndex(currentMenu.id)] = value;
                }
                break;
            // Both sides get the same value and the butt filter is handed the round's butt info
            // again; this needs a renderer and an existing round.
            case 2014:
                RoundButtInfo.Effect autoEffect = findButtPlumpAuto(false);
                if (autoEffect != null) {
                    autoEffect.leftIntensity = value;
                    autoEffect.rightIntensity = value;
                    renderer.getButtFilter().setButtInfo(findEditRound(false).editInfo.roundButtInfo);
                }
                break;
            case 2013:
                RoundButtInfo.Effect autoEffect1 = findButtAuto(false);
                if (autoEffect1 != null) {
                    autoEffect1.leftIntensity = value;
                    autoEffect1.rightIntensity = value;
                    renderer.getButtFilter().setButtInfo(findEditRound(false).editInfo.roundButtInfo);
                }
                break;
            // Menu 3100 overwrites the overall value and all four limb values at once.
            case 3100:
                RoundArmsInfo.AutoArmsInfo armsInfo1 = findArmsAuto(false);
                if (armsInfo1 != null) {
                    armsInfo1.allIntensity = value;
                    armsInfo1.leftForearmIntensity = value;
                    armsInfo1.leftUpperarmIntensity = value;
                    armsInfo1.rightForearmIntensity = value;
                    armsInfo1.rightUpperarmIntensity = value;
                }
                break;
            case 3101:
                RoundArmsInfo.AutoArmsInfo armsInfo2 = findArmsAuto(false);
                if (armsInfo2 != null) {
                    armsInfo2.leftForearmIntensity = value;
                }
                break;
            case 3102:
                RoundArmsInfo.AutoArmsInfo armsInfo3 = findArmsAuto(false);
                if (armsInfo3 != null) {
                    armsInfo3.leftUpperarmIntensity = value;
                }
                break;
            case 3103:
                RoundArmsInfo.AutoArmsInfo armsInfo4 = findArmsAuto(false);
                if (armsInfo4 != null) {
                    armsInfo4.rightForearmIntensity = value;
                }
                break;

            case 3104:
                RoundArmsInfo.AutoArmsInfo armsInfo5 = findArmsAuto(false);
                if (armsInfo5 != null) {
                    armsInfo5.rightUpperarmIntensity = value;
                }
                break;

        }
    }

    /**
     * Writes the value into the newest manual record of the current menu's kind and then updates
     * the geometry that depends on it.
     */
    private void setManualIntensity(int menuId, float value) {
        switch (menuId) {
            case 1204:
                RoundSlimInfo.ManualSlim slimInfo = findSlimManual(false);
                if (slimInfo != null) {
                    slimInfo.intensity = value;
                }
                break;
            case 801:
                // Manual boob warp: the mesh is reset to the record's snapshot, scaled about the
                // circle's identity center by 2 × value + 1 with a radius term, and the result
                // stored back. E.g. value 0.5 gives factor 2, and radius 150 on a 1000-wide
                // display gives 0.15, passed squared as 0.0225. Needs circleControl and warpMesh,
                // both made by showCircleControl.
                PointF identityCenterPointF = circleControl.getIdentityCenterP();
                RoundBoobInfo.ManualBoob boob = findBoobManual(false);
                if (boob == null) {
                    return;
                }
                float scale = circleControl.getRadius() * 1.0f / renderer.getDisplayView()
                        .getDisplaySize().getWidth();
                warpMesh.setVertices(WarpMesh.copy(boob.getOriginalVertices()));
                warpMesh.scale(identityCenterPointF, 2.0f * value + 1.0f, scale * scale);
                boob.setVertices(WarpMesh.copy(warpMesh.getVertices()));

                boob.intensity = value;
                // The circle's view-space center is stored so updateControlVisibility can put the
                // circle back there.
                PointF centerPoint = circleControl.getCenterP();
                boob.centerPos = new PointF(centerPoint.x, centerPoint.y);
                break;
            case 601:
                RoundBellyInfo.ManualBellyInfo bellyInfo = findBellyManual(false);
                if (bellyInfo != null) {
                    bellyInfo.intensity = value;
                    updateBellyInfo(bellyInfo);
                }
                break;
            case 1003:
                RoundLegsInfo.ManualSlim manualSlim = findLegsManual(false);
                if (manualSlim != null) {
                    manualSlim.intensity = value;
                    syncLegsRect();
                }
                break;
            case 1005:
                RoundStraightInfo.ManualStraight straightInfo = findStraightManual(false);
                if (straightInfo != null) {
                    straightInfo.manualIntensity = value;
                    syncStraightInfo();
                }
                break;
            // The raw value is clamped through calcStretchIntensity before it is stored;
            // applyStretch then rescales the image matrix and moves the lines.
            case 1001:
                RoundStretchInfo.ManualStretch stretchInfo = findStretchManual(false);
                if (stretchInfo != null) {
                    stretchInfo.intensity = calcStretchIntensity(stretchInfo, value);
                    applyStretch();
                }
                break;
            // The position is copied from buttControl before the filter receives the updated butt
            // info.
            case 2072:
            case 2073:
                RoundButtInfo.ManualEffect manualEffect = findButtManual(false);
                if (manualEffect != null) {
                    manualEffect.leftIntensity = value;
                    manualEffect.rightIntensity = value;
                    syncButtPos(manualEffect);
                    renderer.getButtFilter().setButtInfo(findEditRound(false).editInfo.roundButtInfo);
                }
                break;
        }
    }

    // clamps the stretched height so the image aspect stays within the allowed range
    private float calcStretchIntensity(RoundStretchInfo.ManualStretch stretchInfo, float value) {
        // scaleY is the band's scale for the requested value, and lineHeight is the band's share
        // of the image height between the two lines.
        float scaleY = stretchScale(value);
        float lineHeight = 1.0f - stretchInfo.distanceTop - stretchInfo.distanceBottom;

        // The stretch matrix's vertices give the image's current extent: width from indices 0 and
        // 2, height from indices 1 and 5.
        float[] discrete = activity.getMatrixVertices(stretchInfo.matrix.id);
        float iRealTotalWidth = discrete[2] - discrete[0];
        float iRealTotalHeight = discrete[5] - discrete[1];
        float lineRealHeight = lineHeight * iRealTotalHeight;
        float add = scaleY * lineRealHeight - lineRealHeight;
        if (screenSize == null) {
            screenSize = activity.transformHelper.getViewSize();
        }

        // With r as the view's width over height, min and max bound the added height so the new
        // width-to-height ratio stays between r/3 and 3r. E.g. a 1000×300 image with lines at 0.2
        // and 0.3 on a 1080×1920 view: r = 0.5625, band 150, min = 1000/1.6875 − 300 ≈ 292.6, so
        // value 0 is raised to an add of 292.6.
        float r = (float) screenSize.getWidth() / screenSize.getHeight();
        float min = iRealTotalWidth / (r * 3.0f) - iRealTotalHeight;
        float max = iRealTotalWidth / (0.33333334f * r) - iRealTotalHeight;

        // This inverts stretchScale on the clamped scale. In the example above ((292.6 + 150)/150
        // − 1)/0.5 ≈ 3.9; an unclamped value comes back unchanged, e.g. 0.4 stays 0.4.
        return ((MathUtils.clamp(add, min, max) + lineRealHeight) / lineRealHeight - 1.0f) / 0.5f;
    }

    /**
     * Maps the slim control's corners into image space through the inverse display matrix, after
     * removing the offsets that center the displayed image in the layout (a 1080×1440 image in a
     * 1080×1920 layout gives ox 0, oy 240), and stores them with the rotation in the newest manual
     * record.
     */
    private void syncSlimRect() {
        RoundSlimInfo.ManualSlim manualInfo = findSlimManual(false);
        if (slimControl != null && manualInfo != null) {
            if (renderer == null) {
                return;
            }
            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float oy = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float ox = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            Matrix oMatrix = activity.transformHelper.getInverseMatrix();
            final PointF topLeft = slimControl.getTopLeft(oMatrix, ox, oy);
            final PointF bottomRight = slimControl.getBottomRight(oMatrix, ox, oy);
            float radian = slimControl.getRadian();
            manualInfo.slimRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
            manualInfo.radian = radian;
        }
    }

    /**
     * Copies the control's position only when its tag equals the record's toString(), the tag
     * updateSlimControl sets when loading that record, so a control showing another record does
     * not overwrite this one.
     */
    private void syncSlimPos() {
        RoundSlimInfo.ManualSlim manualInfo = findSlimManual(false);
        if (slimControl != null && manualInfo != null && manualInfo.toString().equals(slimControl.getControlTag())) {
            manualInfo.controlPos = slimControl.getCurrentPos();
        }
    }

    /**
     * The control gets the displayed image bounds, centered in the layout, as its transform rect;
     * this needs a renderer and a laid-out control layout.
     */
    private void showSlimControl() {
        if (slimControl == null) {
            slimControl = new SlimControlView(activity, new PosInfo());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);

            slimControl.setViewSize(getControlLayout().getWidth(), getControlLayout().getHeight());
            slimControl.setDragIconTransform(true);
            getControlLayout().addView(slimControl, lp);
            slimControl.setControlListener(slimListener);

            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float oy = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float oBottom = imageSize.getHeight() + oy;
            float ox = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float oRight = imageSize.getWidth() + ox;

            RectF transformRect = new RectF(ox, oy, oRight, oBottom);
            slimControl.setTransformRect(transformRect);
        }
    }

    /**
     * Starts INVISIBLE so updateControlVisibility decides when it shows. Each call also makes the
     * whole control layout visible, and the first also builds the warp mesh.
     */
    private void showCircleControl() {
        if (circleControl == null) {
            circleControl = new CircleControlView(activity);
            circleControl.setTransformHelper(activity.transformHelper);
            circleControl.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            circleControl.setControlListener(circleListener);
            getControlLayout().addView(circleControl, lp);
            initWarpMesh();
        }
        getControlLayout().setVisibility(View.VISIBLE);
    }

    /**
     * Built once: the renderer's viewport is pushed into the image transform helper, whose width
     * and height then size the mesh.
     */
    private void initWarpMesh() {
        if (warpMesh == null) {
            warpMesh = new WarpMesh();
            int[] finalWH = renderer.getDisplayView().getViewport();
            activity.getImageTransformHelper().setViewport(finalWH[0], finalWH[1], finalWH[2], finalWH[3]);
            warpMesh.init(activity.getImageTransformHelper().getWidth(), activity.getImageTransformHelper().getHeight());
        }
    }

    /**
     * Starts GONE with touch response on; it gets the layout and image sizes and the centered
     * image rect as its adjust area.
     */
    private void showTallerControl() {
        if (tallerControl == null) {
            tallerControl = new TallerControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            tallerControl.setVisibility(View.GONE);
            getControlLayout().addView(tallerControl, lp);

            Size imageSize = renderer.getDisplayView().getDisplaySize();
            tallerControl.setResponseTouch(true);
            tallerControl.setSize(getControlLayout().getWidth(), getControlLayout().getHeight(),
                    imageSize.getWidth(), imageSize.getHeight());
            tallerControl.setControlListener(tallerListener);

            float top = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float bottom = imageSize.getHeight() + top;
            float left = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float right = imageSize.getWidth() + left;
            tallerControl.setAdjustRect(new RectF(left, top, right, bottom));
        }
    }

    /**
     * Built like the slim control, starting INVISIBLE, with legsListener for touch events.
     */
    private void showSlimLegsControl() {
        if (slimLegsControl == null) {
            slimLegsControl = new SlimLegsControlView(activity, new PosInfo());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            slimLegsControl.setViewSize(getControlLayout().getWidth(), getControlLayout().getHeight());
            slimLegsControl.setDragIconTransform(true);
            slimLegsControl.setVisibility(View.INVISIBLE);
            getControlLayout().addView(slimLegsControl, lp);
            slimLegsControl.setControlListener(legsListener);

            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float top = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float bottom = imageSize.getHeight() + top;
            float left = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float right = imageSize.getWidth() + left;
            slimLegsControl.setTransformRect(new RectF(left, top, right, bottom));
        }
    }

    /**
     * The transform rect is set before the view is added; the limit listener reports when a drag
     * reaches the limit rect set later by applyStraightRect.
     */
    private void showStraightControl() {
        if (straightControl == null) {
            straightControl = new StraightControlView(activity, new PosInfo());
            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float top = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float bottom = imageSize.getHeight() + top;
            float left = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float right = imageSize.getWidth() + left;
            RectF transformRect = new RectF(left, top, right, bottom);
            straightControl.setTransformRect(transformRect);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            straightControl.setViewSize(getControlLayout().getWidth(), getControlLayout().getHeight());
            straightControl.setDragIconTransform(true);
            straightControl.setVisibility(View.INVISIBLE);
            straightControl.setLimitListener(limitListener);
            getControlLayout().addView(straightControl, lp);
            straightControl.setControlListener(straightListener);
        }
    }

    /**
     * Listener for straightControl (menu 1005). It acts only while the panel shows: each move or
     * scale rebuilds the record's data from the control, copies the position, redraws and pushes a
     * step.
     */
    private final SurfaceControlView.ControlListener straightListener = new SurfaceControlView.ControlListener() {
        @Override
        public void onMove() {
            refresh();
        }

        @Override
        public void onTap() {
        }

        @Override
        public void onTouchUp() {
            activity.setControlTouching(false);
        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onScale() {
            refresh();
        }

        @Override
        public void onTouchDown() {
            // A missing manual record is created from the control's current position on the first
            // touch.
            activity.setControlTouching(true);
            RoundStraightInfo.ManualStraight lastManual = findStraightManual(false);
            if (lastManual == null) {
                createStraightManual();
                updateSlimControl();
            }
        }

        private void refresh() {
            if (isShowing()) {
                syncStraightInfo();
                syncStraight();
                requestRender();
                pushFuncStep();
                updateEditMarks();
            }
        }
    };

    /**
     * onLimit shows the activity's limit tip with the given text; once the control has corrected
     * itself the record is resynced from it.
     */
    private final StraightControlView.LimitListener limitListener = new StraightControlView.LimitListener() {
        @Override
        public void onLimit(String tip) {
            activity.showLimitTip(true, tip);
        }

        @Override
        public void onLimitAdjusted() {
            syncStraightInfo();
            syncStraight();
        }
    };

    /**
     * Listener for breastControl, which positions the manual belly records of menu 601.
     */
    private final BreastControlView.ControlListener breastListener = new BreastControlView.ControlListener() {

        @Override
        public void onTouchDown() {
            activity.setControlTouching(true);

            // findBellyManual(true) creates a record if none exists. If the newest record is
            // already adjusted, a fresh one is appended straight to manualBellyInfos, so each
            // touch after an adjustment starts its own record; that record is then bound to the
            // control and shown on the seek bar.
            if (findBellyManual(true).adjusted()) {
                RoundBodyAllInfo bodyAllInfo = findEditRound(true).editInfo;
                bodyAllInfo.roundBellyInfo.manualBellyInfos.add(new RoundBellyInfo.ManualBellyInfo());

                updateBellyInfo(findBellyManual(true));
                updateSeekBar();
            }
        }

        @Override
        public void onMove() {
            // Move events that ClickThrottle reports as too close together are dropped.
            if (ClickThrottle.isFastClick()) {
                return;
            }
            RoundBellyInfo.ManualBellyInfo manualInfo = findBellyManual(true);
            updateBellyInfo(manualInfo);
        }

        @Override
        public void onTouchUp() {
            activity.setControlTouching(false);
        }

        @Override
        public void onTap() {
        }
    };

    /**
     * The first call pushes the renderer's viewport into the image transform helper and sizes the
     * control from it; later calls only reset the existing control.
     */
    private void showBreastControl() {
        if (breastControl == null) {
            int[] finalWh = renderer.getDisplayView()
                    .getViewport();
            activity.getImageTransformHelper().setViewport(finalWh[0], finalWh[1], finalWh[2], finalWh[3]);

            breastControl = new BreastControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.gravity = Gravity.CENTER;
            breastControl.setVisibility(View.GONE);
            breastControl.setTransformHelper(activity.getImageTransformHelper());
            getControlLayout().addView(breastControl, lp);
            breastControl.setImageSize(finalWh[0], finalWh[1]);
            breastControl.setControlListener(breastListener);
        } else {
            breastControl.reset();
        }
    }

    /**
     * Stores the control's position plus normalized values: center divided by the image width and
     * height, radius by the control's width. E.g. a center of (540, 720) in a 1080×1440 image
     * gives (0.5, 0.5), and radius 108 on a 1080-wide control gives 0.1. Needs breastControl.
     */
    private void updateBellyInfo(RoundBellyInfo.ManualBellyInfo info) {
        if (info == null) {
            return;
        }
        BoobsEditInfo.BreastPos breastPos = breastControl.getCurrentImagePos();

        info.breastPos = breastPos;
        info.centerX = breastPos.getCenterX() / activity.transformHelper.getImageWidth();
        info.centerY = breastPos.getCenterY() / activity.transformHelper.getImageHeight();
        info.radius = breastPos.getRadius() / breastControl.getSizeWidth();
    }

    /**
     * Converts the two line positions from layout pixels into fractions of the displayed image
     * height, measured from the top and from the bottom. E.g. image 1000 high with oy 100: a top
     * line at 300 gives 0.2 and a bottom line at 800 gives 1 − 0.7 = 0.3. updateStretchPos does
     * the reverse.
     */
    private void syncStretchLines(RoundStretchInfo.ManualStretch manualStretch) {
        if (manualStretch == null) {
            return;
        }
        int screenHeight = activity.transformHelper.getImageHeight();
        final float oy = (getControlLayout().getHeight() - screenHeight) * 0.5f;
        float topPx = tallerControl.getLineTop();
        float bottomPx = tallerControl.getLineBottom();

        float topFraction = (topPx - oy) / screenHeight;
        float bottomFraction = 1.0f - ((bottomPx - oy) / screenHeight);
        manualStretch.distanceTop = topFraction;
        manualStretch.distanceBottom = bottomFraction;
    }

    /**
     * Line moves are not tracked; the lines are read into the record and a step is pushed only on
     * touch up.
     */
    private final TallerControlView.ControlListener tallerListener = new TallerControlView.ControlListener() {

        @Override
        public void onLineMove() {
        }

        // A first touch with no record creates one from the current lines and reloads the control.
        @Override
        public void onTouchDown() {
            activity.setControlTouching(true);
            RoundStretchInfo.ManualStretch manualInfo = findStretchManual(false);
            if (manualInfo == null) {
                createStretchManual();
                updateTallerControl();
            }

        }

        @Override
        public void onTap() {
        }

        @Override
        public void onTouchUp() {
            activity.setControlTouching(false);
            RoundStretchInfo.ManualStretch manualInfo = findStretchManual(false);
            syncStretchLines(manualInfo);
            pushFuncStep();
            updateEditMarks();
        }

        @Override
        public void onDoubleTap() {

        }
    };

    /**
     * Listener for slimLegsControl (menu 1003); same refresh sequence as the slim listener, but
     * the position is copied without a tag check.
     */
    private final SurfaceControlView.ControlListener legsListener = new SurfaceControlView.ControlListener() {
        @Override
        public void onMove() {

            refresh();
        }

        private void refresh() {
            syncLegsRect();
            syncSlimLegs();
            requestRender();
            pushFuncStep();
            updateEditMarks();
        }

        @Override
        public void onTap() {


        }

        @Override
        public void onTouchUp() {
            activity.setControlTouching(false);

        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onScale() {

            refresh();
        }

        // A first touch with no record creates one seeded from the control's position.
        @Override
        public void onTouchDown() {
            activity.setControlTouching(true);
            RoundLegsInfo.ManualSlim manualSlim = findLegsManual(false);
            if (manualSlim == null) {
                createLegsManual();
            }

        }
    };

    /**
     * Stores the control position in the newest manual legs record; nothing happens without a
     * renderer.
     */
    private void syncSlimLegs() {
        RoundLegsInfo.ManualSlim manualInfo = findLegsManual(false);
        if (slimLegsControl != null && manualInfo != null) {
            if (renderer == null) {
                return;
            }
            manualInfo.controlPos = slimLegsControl.getCurrentPos();
        }
    }

    /**
     * Same corner mapping as syncSlimRect, written into the legs record's rect.
     */
    private void syncLegsRect() {
        RoundLegsInfo.ManualSlim manualSlim = findLegsManual(false);
        if (slimLegsControl != null && manualSlim != null) {
            if (renderer == null) {
                return;
            }
            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float oy = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            float ox = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            Matrix oMatrix = activity.transformHelper.getInverseMatrix();
            final PointF topLeft = slimLegsControl.getTopLeft(oMatrix, ox, oy);
            final PointF bottomRight = slimLegsControl.getBottomRight(oMatrix, ox, oy);
            float radian = slimLegsControl.getRadian();
            manualSlim.rect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
            manualSlim.radian = radian;
        }
    }

    /**
     * Creates a manual record if missing, then lets the control write its data into it using the
     * inverse display matrix and the centering offsets.
     */
    private void syncStraightInfo() {
        RoundStraightInfo.ManualStraight straight = findStraightManual(true);
        if (straightControl != null && straight != null) {
            if (renderer == null) {
                return;
            }
            Size imageSize = renderer.getDisplayView().getDisplaySize();
            float ox = (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f;
            float oy = (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f;
            Matrix oMatrix = activity.transformHelper.getInverseMatrix();
            straightControl.updateStraightInfo(straight, oMatrix, ox, oy);
        }
    }

    /**
     * Copies only the position and never creates a record.
     */
    private void syncStraight() {
        RoundStraightInfo.ManualStraight straight = findStraightManual(false);
        if (straightControl != null && straight != null) {
            if (renderer == null) {
                return;
            }
            straight.controlPos = straightControl.getCurrentPos();
        }
    }

    /**
     * Built once; its listener keeps the newest manual butt record of the current menu's kind in
     * step with the control on down, move and up, and pushes a step on up. resetState runs on
     * every show.
     */
    private void showButtControl() {
        if (buttControl == null) {
            buttControl = new Butt2ControlView(activity);
            buttControl.setTransformHelper(activity.getImageTransformHelper());
            buttControl.setOnControlListener(new Butt2ControlView.ControlListener() {
                @Override
                public void onTouchDown() {
                    activity.setControlTouching(true);
                    RoundButtInfo.ManualEffect lastManualEffect = findButtManual(false);
                    if (lastManualEffect != null) {
                        syncButtPos(lastManualEffect);
                    }
                }

                @Override
                public void onMove() {
                    RoundButtInfo.ManualEffect lastManualEffect = findButtManual(false);
                    if (lastManualEffect != null) {
                        syncButtPos(lastManualEffect);
                    }
                }

                @Override
                public void onTouchUp() {
                    activity.setControlTouching(false);
                    RoundButtInfo.ManualEffect lastManualEffect = findButtManual(false);
                    if (lastManualEffect != null) {
                        syncButtPos(lastManualEffect);
                        pushFuncStep();
                        updateEditMarks();
                    }
                }
            });
            buttControl.setVisibility(View.GONE);
            buttControl.initDefaultPos();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            getControlLayout().addView(buttControl, lp);
        }
        buttControl.resetState();
    }

    /**
     * Copies center, size and rotation from the control into the effect; buttControl must exist.
     */
    private void syncButtPos(RoundButtInfo.ManualEffect effect) {
        ObjectUtil.checkNotNull(buttControl);
        ButtPos buttPosition = buttControl.getButtPos();
        effect.centerX = buttPosition.centerX;
        effect.centerY = buttPosition.centerY;
        effect.width = buttPosition.width;
        effect.height = buttPosition.height;
        effect.radian = buttPosition.radian;
    }

    /**
     * A control is visible only while the panel shows, its menu is current and the activity is not
     * comparing; otherwise it is GONE. The circle is INVISIBLE instead of GONE while the panel
     * shows, and its center is reloaded from the manual boob record, or null when there is none.
     */
    private void updateControlVisibility() {
        if (slimControl != null) {
            boolean isSlimVisible = isShowing() && currentMenu != null
                    && currentMenu.id == 1204 && !activity.isComparing();
            slimControl.setVisibility(isSlimVisible ? View.VISIBLE : View.GONE);
        }
        if (circleControl != null) {
            boolean isCircle = isShowing() && currentMenu != null
                    && currentMenu.id == 801 && !activity.isComparing();
            circleControl.setVisibility(isCircle ? View.VISIBLE : (isShowing() ? View.INVISIBLE : View.GONE));
            RoundBoobInfo.ManualBoob manual = findBoobManual(false);
            circleControl.setCircleP(manual == null ? null : manual.centerPos);
        }
        if (breastControl != null) {
            boolean isEnlarge = isShowing() && currentMenu != null
                    && currentMenu.id == 601 && !activity.isComparing();
            breastControl.setVisibility(isEnlarge ? View.VISIBLE : View.GONE);
        }
        if (buttControl != null) {
            boolean isButt = isShowing() && currentMenu != null
                    && (currentMenu.id == 2072 || currentMenu.id == 2073) && !activity.isComparing();
            buttControl.setVisibility(isButt ? View.VISIBLE : View.GONE);
        }
        if (tallerControl != null) {
            boolean isStretch = isShowing() && currentMenu != null
                    && currentMenu.id == 1001 && !activity.isComparing();
            tallerControl.setVisibility(isStretch ? View.VISIBLE : View.GONE);
        }
        if (slimLegsControl != null) {
            boolean isAdjust = isShowing() && currentMenu != null
                    && currentMenu.id == 1003 && !activity.isComparing();
            slimLegsControl.setVisibility(isAdjust ? View.VISIBLE : View.GONE);
        }
        if (straightControl != null) {
            boolean isEdit = isShowing() && currentMenu != null
                    && currentMenu.id == 1005 && !activity.isComparing();
            straightControl.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads the newest manual slim record into the control, giving the record the control's
     * original position if it has none, and tags the control with the record's toString() so
     * syncSlimPos can match them. Without a record, or while hidden, the tag is cleared and the
     * control returns to its original position.
     */
    private void updateSlimControl() {
        if (slimControl == null) {
            return;
        }
        RoundSlimInfo.ManualSlim manual = findSlimManual(false);
        if (manual != null && isShowing()) {
            if (manual.controlPos == null) {
                manual.controlPos = slimControl.getOriginalPos();
            }
            SlimControlPos controlPos = manual.controlPos;
            slimControl.setControlTag(manual.toString());
            slimControl.setPos(controlPos == null ? null : controlPos.copyInstance());
            updateControlVisibility();
        } else {
            slimControl.setControlTag(null);

            slimControl.setPos(slimControl.getOriginalPos());
            updateControlVisibility();
        }
    }

    /**
     * With a record the lines are placed from its stored fractions; otherwise the control returns
     * to its original position. tallerControl must exist.
     */
    private void updateTallerControl() {
        RoundStretchInfo.ManualStretch manual = findStretchManual(false);
        if (manual != null && isShowing()) {
            updateStretchPos();
            updateControlVisibility();
        } else {
            updateControlVisibility();
            tallerControl.setPos(tallerControl.getOriginalPos());
        }
    }

    /**
     * With a record, its stored position (or the control's original one when it has none) is
     * loaded. Otherwise, if the detection result has a positive first value, six key points of the
     * selected body are mapped to the view and given to the control; without that it falls back to
     * the original position.
     */
    private void updateStraightControl() {
        RoundStraightInfo.ManualStraight manual = findStraightManual(false);
        if (manual != null && isShowing()) {
            if (manual.controlPos == null) {
                manual.controlPos = straightControl.getOriginalPos();
            }
            StraightControlPos controlPos = manual.controlPos;
            straightControl.setPos(controlPos == null ? null : controlPos.copyInstance());
            updateControlVisibility();
        } else {
            float[] discrete = DetectData.bodyData
                    .get(getDetectKey());
            if (discrete != null && discrete[0] > 0) {
                // The first element is skipped, so the copied array starts at the first body's key
                // points, matching the index × 34 offset in mapPoint.
                int count = discrete.length - 1;
                float[] points = new float[count];
                System.arraycopy(discrete, 1, points, 0, count);
                Size imageSize = renderer.getDisplayView().getDisplaySize();
                Matrix oMatrix = activity.transformHelper.getMatrix();
                // Points 12, 11, 14, 13, 16 and 15 go through the forward display matrix and are
                // passed in the order 12, 14, 16, 11, 13, 15.
                PointF point1 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 12);
                PointF point2 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 11);
                PointF point3 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 14);
                PointF point4 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 13);
                PointF point5 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 16);
                PointF point6 = mapPoint(oMatrix, imageSize, points, EditStatus.selectedBody, 15);

                straightControl.setBodyPoints(point1, point3,
                        point5, point2,
                        point4, point6);
                updateControlVisibility();
            } else {
                straightControl.setPos(straightControl.getOriginalPos());
                updateControlVisibility();
            }
        }
    }

    // each body holds 17 key points of (x, y)
    public PointF mapPoint(Matrix stickerMatrix, Size imageSize,
                           float[] points, int index, int coordIndex) {
        // start = index × 34 + coordIndex × 2 picks the point's x, with y right after it; body 1,
        // point 12 gives 34 + 24 = 58. The stored values are scaled by the displayed image size
        // and shifted by the centering offsets, then mapped through the matrix when one is given.
        // Callers pass the array without its leading element.
        int start = index * 34 + coordIndex * 2;
        PointF vertices = new PointF(points[start] * imageSize.getWidth()
                + (getControlLayout().getWidth() - imageSize.getWidth()) * 0.5f,
                points[start + 1] * imageSize.getHeight()
                        + (getControlLayout().getHeight() - imageSize.getHeight()) * 0.5f);
        if (stickerMatrix != null) {
            float[] mapPoints = new float[]{vertices.x, vertices.y};
            stickerMatrix.mapPoints(mapPoints);
            vertices.set(mapPoints[0], mapPoints[1]);
        }
        return vertices;
    }

    /**
     * Handles selections in the menu list and keeps currentMenu, the seek bar and the controls in
     * step with them.
     */
    private final SelectableAdapter.OnSelectListener<MenuBean> menuSelectListener = new SelectableAdapter.OnSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, MenuBean menu, boolean selected) {
            // The position is remembered for the current mode even when the selection is parked
            // below.
            positionMap.put(mode, position);
            if (selected) {
                showSlimTip(menu);
                rvBody.smartShow(position);

            } else if (!rvBody.isSmoothScrolling()) {
                rvBody.smartShowQuickly(position);
            }
            // Menu 1005 needs a detection result: without one the choice is parked in
            // waitingManualSwitch and pendingPosition, detection starts now if the body model is
            // ready or after the activity downloads it, and false is returned with currentMenu
            // unchanged; restoreSelection applies the choice later.
            if (!hasIdentify && menu.id == 1005) {
                waitingManualSwitch = true;
                pendingPosition = position;
                boolean ready = ModelManager.INS.isBodyModelReady();
                AnalyticsHelper.logBodyModelState(ModelManager.INS.getBodyModelState(), ready);
                if (ready) {
                    startDetect();
                } else {
                    activity.downloadModel(2, () -> startDetect());
                }
                return false;
            }
            // Any other selection cancels a parked one.
            waitingManualSwitch = false;

            currentMenu = menu;
            updateSeekBar();
            showControlForMenu();
            // The slim ids share one auto record; selecting one switches its active slot and
            // redraws.
            switch (menu.id) {
                case 1203:
                case 1200:
                case 1201:
                case 1202:
                    RoundSlimInfo.AutoSlim autoSlim = findSlimAuto(false);
                    if (autoSlim != null) {
                        autoSlim.setAutoMode(slimIndex(currentMenu.id));
                    }
                    requestRender();
            }
            return true;
        }
    };

    /**
     * Slot in AutoSlim's intensity array: 1203 gives 1, 1200 gives 2, 1202 gives 3, and 1201 or
     * any other id gives 0.
     */
    private int slimIndex(int menuId) {
        switch (menuId) {
            case 1200:
                return 2;
            case 1202:
                return 3;
            case 1203:
                return 1;
        }
        return 0;
    }


    /**
     * Only the four slim ids show the tip, and only until the flag is stored.
     */
    private void showSlimTip(MenuBean menu) {
        switch (menu.id) {
            case 1203:
            case 1200:
            case 1201:
            case 1202:
                if (!PrefsUtil.getBoolean(DRAINED_TAG, false)) {
                    activity.showTopTip(true, getString(R.string.edit_beauty_body_silm_tip), -ScreenUtils.dpToPx(30.0f), 2000L);
                    PrefsUtil.putBoolean(DRAINED_TAG, true);
                }
                break;
        }
    }

    /**
     * Reads the body result for the current detect key. A nonzero first value sets hasIdentify; a
     * first value above 1 returns true and, with adjust, shows the body picker on the selected
     * body, while any other outcome hides the multi-body view. With no result hasIdentify becomes
     * false.
     */
    private boolean checkIdentify(boolean adjust) {
        boolean find = false;
        float[] discrete = DetectData.bodyData
                .get(getDetectKey());
        hasIdentify = discrete != null && discrete[0] != 0;
        if (discrete != null && discrete[0] > 1) {
            find = true;
        }
        if (!find) {
            multiBodyView.setVisibility(View.GONE);
        } else {
            if (adjust) {
                showBodySelect(discrete, EditStatus.selectedBody);
            }

        }
        return find;
    }

    /**
     * The pro tip depends on VipManager, so it is recomputed when the pro status changes.
     */
    @Override
    public void onProChanged() {
        super.onProChanged();
        updateProState();
    }

    /**
     * Shows the failure tip only when a result exists with a first value of 0 or less; no result,
     * or a positive first value, returns null. The highlight rect is worked out around clManual
     * before the base tip is created.
     */
    @Override
    protected IdentifyControlView showIdentifyTip() {
        float[] discrete = DetectData.bodyData
                .get(getDetectKey());
        if (discrete == null || discrete[0] > 0) {
            return null;
        }
        activity.dismissTip();

        int[] location = new int[2];
        activity.clManual.getLocationOnScreen(location);
        // The highlight extends clManual by 20% of its height on the left and right and shrinks it
        // by that margin at top and bottom; height 100 gives margin 20, a top 20 below the
        // control's screen y and a bottom 60 below that top.
        float margin = activity.clManual.getHeight() * 0.2f;
        float ty = location[1] + margin;
        float by = activity.clManual.getHeight() + ty - 2.0f * margin;
        float lx = activity.clManual.getX() - margin;
        float rx = activity.clManual.getX() + activity.clManual.getWidth() + margin;
        RectF rectF = new RectF(lx, ty, rx, by);
        identifyView = super.showIdentifyTip();
        if (identifyView == null) {
            return null;
        }
        identifyView.setTipText(getString(R.string.image_identify_body_fail) + "\n" + getString(R.string.image_identify_face_change_manual));
        // The tip's bottom is set 50dp below the highlight top, measured up from the bottom of the
        // decor view.
        float bottom = activity.getWindow().getDecorView().getHeight() - ty + ScreenUtils.dpToPx(50.0f);
        identifyView.setTipBottom((int) bottom);


        HighlightView.Builder builder = new HighlightView.Builder();
        builder.setRect(rectF);
        builder.setRadius(ScreenUtils.dpToPx(6.0f));
        builder.setOval(false);
        identifyView.addHighlight(builder.build());

        return identifyView;
    }

    private void dismissIdentify() {
        if (identifyView != null) {
            identifyView.dismiss();
            identifyView = null;
        }
    }

    /**
     * Applies the menu parked by the selection listener: sets currentMenu from the adapter item,
     * updates the seek bar and control, and highlights it. Does nothing unless a selection is
     * waiting, and the flag is not cleared here.
     */
    private void restoreSelection() {
        if (!waitingManualSwitch) {
            return;
        }
        currentMenu = menuAdapter.getItem(pendingPosition);
        updateSeekBar();
        showControlForMenu();
        menuAdapter.changeSelectPosition(pendingPosition);
    }

    /**
     * Uses the image rect as straightControl's limit and copies the control's position into the
     * record; returns early without the control or a rect.
     */
    private void applyStraightRect() {
        if (straightControl == null) {
            return;
        }
        RectF rectF = activity.transformHelper.getImageRect();
        if (rectF == null) {
            return;
        }
        straightControl.setLimitRect(rectF);
        syncStraight();
    }

    /**
     * Refreshes hasIdentify without showing the body picker, swaps to the auto list and starts
     * detection if there is still no result; a repeat call in mode 1 does nothing.
     */
    public void switchToMode1() {
        if (mode == 1) {
            return;
        }
        mode = 1;
        checkIdentify(false);
        refreshMenuData();
        if (mode == 1 && !hasIdentify) {
            startDetect();
        }
    }

    /**
     * Hides the multi-body view and the identify tip, then swaps to the manual list; a repeat call
     * in mode 2 does nothing.
     */
    public void switchToMode2() {
        if (mode == 2) {
            return;
        }
        mode = 2;
        multiBodyView.setVisibility(View.INVISIBLE);
        dismissIdentify();
        refreshMenuData();
    }

    /**
     * The releases are posted to the GL thread; skipped before a renderer exists.
     */
    private void releaseFilters() {
        if (renderer == null) {

            return;
        }
        renderer.runOnGLThread(() -> {
            renderer.getBodyFilter().release();
            renderer.getBoobFilter().release();
            renderer.getBellyFilter().release();
            renderer.getButtFilter().release();
            renderer.getNeckFilter().release();
        });
    }

    private void placeholder() {
    }

    /**
     * Applies a step from the panel's own stack. A null step, or one without a round, removes
     * every per-feature round for this edit id and clears the butt filter and the current round.
     * Otherwise the saved round is added as a copy if the pool has none, or copied into the live
     * round when the ids match; a different id changes nothing. The image is redrawn in every
     * case.
     */
    private void applyStep(FuncStep<RoundBodyAllInfo> step) {
        if (step == null || step.round == null) {
            deleteRounds(getEditId());
            if (renderer != null) {
                renderer.getButtFilter().setButtInfo(null);
            }
            clearCurrentRound();
        } else {
            EditRound<RoundBodyAllInfo> round = findEditRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                syncRound(step.round);
            }
        }
        requestRender();
    }

    /**
     * Used while hidden: puts a copy of the step's round back in the pool and reloads the step's
     * saved image when it has one.
     */
    private void applyRedoStep(RoundStep<RoundBodyAllInfo> step) {
        if (step == null) {
            return;
        }
        EditRound<RoundBodyAllInfo> round = step.round;
        if (round != null) {
            addRoundsToPool(round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Used while hidden: reloads the previous step's image or, if it has none, switches the
     * renderer to the original image. A null step then clears every body pool; otherwise only the
     * rounds with the step's id are deleted.
     */
    private void applyUndoStep(RoundStep<RoundBodyAllInfo> step, RoundStep<RoundBodyAllInfo> prevStep) {
        RoundStep.RoundImage roundImage;
        if (prevStep != null && (roundImage = prevStep.roundImage) != null) {
            restoreImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            renderer.useOriginalImage();
        }
        if (step == null) {
            clearRounds();
            return;
        }
        EditRound<RoundBodyAllInfo> round = step.round;
        if (round != null) {
            deleteRounds(round.id);
        }
    }

    /**
     * The copy becomes the current round only while the panel shows.
     */
    private void addRoundCopy(EditRound<RoundBodyAllInfo> round) {
        EditRound<RoundBodyAllInfo> copyRound = round.instanceCopy();
        addRoundsToPool(copyRound);
        if (isShowing()) {
            currentRound = copyRound;
        }

    }

    /**
     * Registers the combined round and one round per feature under the same id. Each feature
     * round's editInfo is the same object as the matching field of the combined info, so a change
     * made through either is seen by both. deleteRounds and clearRounds cover the same ten pools.
     */
    private void addRoundsToPool(EditRound<RoundBodyAllInfo> copyRound) {
        RoundPool.getInstance().addBodyAllRound(copyRound);

        EditRound<RoundSlimInfo> slimRound = new EditRound<>(copyRound.id);
        slimRound.editInfo = copyRound.editInfo.roundSlimInfo;
        RoundPool.getInstance().addSlimRound(slimRound);

        EditRound<RoundBoobInfo> boobRound = new EditRound<>(copyRound.id);
        boobRound.editInfo = copyRound.editInfo.roundBoobInfo;
        RoundPool.getInstance().addBoobRound(boobRound);

        EditRound<RoundBellyInfo> bellyRound = new EditRound<>(copyRound.id);
        bellyRound.editInfo = copyRound.editInfo.roundBellyInfo;
        RoundPool.getInstance().addBellyRound(bellyRound);


        EditRound<RoundStretchInfo> stretchRound = new EditRound<>(copyRound.id);
        stretchRound.editInfo = copyRound.editInfo.roundStretchInfo;
        RoundPool.getInstance().addStretchRound(stretchRound);

        EditRound<RoundLegsInfo> legsRound = new EditRound<>(copyRound.id);
        legsRound.editInfo = copyRound.editInfo.roundLegsInfo;
        RoundPool.getInstance().addLegsRound(legsRound);

        EditRound<RoundStraightInfo> straightRound = new EditRound<>(copyRound.id);
        straightRound.editInfo = copyRound.editInfo.roundStraightInfo;
        RoundPool.getInstance().addStraightRound(straightRound);

        EditRound<RoundButtInfo> buttRound = new EditRound<>(copyRound.id);
        buttRound.editInfo = copyRound.editInfo.roundButtInfo;
        RoundPool.getInstance().addButtRound(buttRound);
        // The butt filter is handed the butt info directly, as syncRound and the butt setters also
        // do.
        if (renderer != null) {
            renderer.getButtFilter().setButtInfo(buttRound.editInfo);
        }

        EditRound<RoundNeckInfo> neckRound = new EditRound<>(copyRound.id);
        neckRound.editInfo = copyRound.editInfo.roundNeckInfo;
        RoundPool.getInstance().addNeckRound(neckRound);

        EditRound<RoundArmsInfo> armsRound = new EditRound<>(copyRound.id);
        armsRound.editInfo = copyRound.editInfo.roundArmsInfo;
        RoundPool.getInstance().addArmsRound(armsRound);

    }

    /**
     * Shared by both seek bars; start prepares records, change writes the value, stop records an
     * undo step.
     */
    private final AdjustBubbleSeekBar.OnSeekBarChangeListener seekBarListener = new AdjustBubbleSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user changes write an intensity: progress 30 of max 100 gives 0.3.
                float cur = progress * 1.0f / seekBar.getMax();
                onIntensityChanged(cur);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // ensureRounds must come first, because the setters use lookups that never create
            // records, so without it the first drag on an unedited body would change nothing.
            // syncSlimRect copies the slim control's geometry into its record, and
            // updateBoobSeekBar(false) zeroes the manual boob intensity for a fresh drag.
            ensureRounds();
            syncSlimRect();
            updateBoobSeekBar(false);
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // A step is pushed once per drag, on release.
            pushFuncStep();
            updateEditMarks();
        }
    };

    /**
     * Sets the same target index on the body, boob, belly and neck filters; the butt filter
     * instead gets a show flag that is true for any index of 0 or more.
     */
    private void setEditingState(int editState) {
        if (renderer != null) {
            renderer.getBodyFilter().setTargetIndex(editState);
            renderer.getBoobFilter().setTargetIndex(editState);
            renderer.getBellyFilter().setTargetIndex(editState);
            renderer.getButtFilter().setShowEffect(editState >= 0);
            renderer.getNeckFilter().setTargetIndex(editState);
        }

    }

    /**
     * Puts the record's matrix in MatrixPool if the pool has none for the record's id, scales it
     * about the layout center by computeStretchScale, asks the activity to apply matrices, then
     * moves the lines to match.
     */
    private void applyStretch() {
        RoundStretchInfo.ManualStretch manualStretch = findStretchManual(false);
        if (manualStretch == null) {
            return;
        }
        EditMatrix matrix = MatrixPool.getInstance().getMatrixById(manualStretch.id);
        if (matrix == null) {
            matrix = manualStretch.matrix;
            MatrixPool.getInstance().addMatrix(manualStretch.matrix);
        }
        float[] scale = computeStretchScale(manualStretch);
        float px = getControlLayout().getWidth() * 0.5f;
        float py = getControlLayout().getHeight() * 0.5f;
        matrix.matrix.setScale(scale[0], scale[1], px, py);
        activity.updateMatrix();
        updateStretchPos();
    }

    /**
     * Computes the stretched total height (height 1000, band 500 and scaleY 1.2 give 1100), fits
     * rects of the old and the new width-to-height ratio into the edit size, and returns their
     * width ratio and height ratio as the x and y scale.
     */
    private float[] computeStretchScale(RoundStretchInfo.ManualStretch info) {
        float scaleY = stretchScale(info.intensity);
        float lineHeight = 1.0f - info.distanceTop - info.distanceBottom;

        float[] discrete = activity.getMatrixVertices(info.matrix.id);
        float iRealTotalWidth = discrete[2] - discrete[0];
        float iRealTotalHeight = discrete[5] - discrete[1];
        float realLineHeight = lineHeight * iRealTotalHeight;
        float scaleHeight = scaleY * realLineHeight - realLineHeight + iRealTotalHeight;
        Size editSize = renderer.getEditSize();
        float editWidth = editSize.getWidth();
        float editHeight = editSize.getHeight();
        RectF start = MathUtil.fitCenterRect(editWidth, editHeight, iRealTotalWidth / iRealTotalHeight);
        RectF dst = MathUtil.fitCenterRect(editWidth, editHeight, iRealTotalWidth / scaleHeight);
        float scaleX = dst.width() / start.width();
        float newImHeight = dst.height() / start.height();
        if (scaleHeight > editSize.getHeight()) {
            scaleX = dst.width() / start.width();
        }
        return new float[]{scaleX, newImHeight};
    }

    /**
     * Lift effect for the selected body; butt effects use personIndex where the other auto records
     * use targetIndex.
     */
    private RoundButtInfo.AutoEffect findButtAuto(boolean autoCreate) {
        RoundButtInfo.AutoEffect effect = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundButtInfo != null) {
            effect = round.editInfo.roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
            if (effect == null && autoCreate) {
                effect = new RoundButtInfo.AutoEffect();
                effect.personIndex = EditStatus.selectedBody;
                round.editInfo.roundButtInfo.addAutoLiftInfo(effect);
            }
            return effect;
        } else {
            return null;
        }
    }

    private RoundButtInfo.AutoEffect findButtPlumpAuto(boolean autoCreate) {
        RoundButtInfo.AutoEffect effect = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null && round.editInfo.roundButtInfo != null) {
            effect = round.editInfo.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
            if (effect == null && autoCreate) {
                effect = new RoundButtInfo.AutoEffect();
                effect.personIndex = EditStatus.selectedBody;
                round.editInfo.roundButtInfo.addAutoPlumpInfo(effect);
            }
            return effect;
        } else {
            return null;
        }
    }

    /**
     * Menu 2072 selects the lift effects and every other menu the plump effects, so currentMenu
     * must be set.
     */
    private RoundButtInfo.ManualEffect findButtManual(boolean autoCreate) {
        RoundButtInfo.ManualEffect effect = null;
        EditRound<RoundBodyAllInfo> round = findEditRound(autoCreate);
        if (round != null && round.editInfo != null) {
            if (currentMenu.id == 2072) {
                effect = round.editInfo.roundButtInfo.getLastManualLiftEffect();
                if (effect == null && autoCreate) {
                    effect = createLiftManual();
                }
            } else {
                effect = round.editInfo.roundButtInfo.getLastManualPlumpEffect();
                if (effect == null && autoCreate) {
                    effect = createPlumpManual();
                }
            }
            return effect;
        } else {
            return null;
        }
    }

    /**
     * New effects start from the defaults made by RoundButtInfo.ManualEffect.
     */
    private RoundButtInfo.ManualEffect createPlumpManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundButtInfo.ManualEffect effect = RoundButtInfo.ManualEffect.makeDefaultManualPlumpEffect();
        round.editInfo.roundButtInfo.addManualEffect(effect);
        return effect;
    }

    private RoundButtInfo.ManualEffect createLiftManual() {
        EditRound<RoundBodyAllInfo> round = findEditRound(true);
        RoundButtInfo.ManualEffect effect = RoundButtInfo.ManualEffect.makeDefaultManualLiftEffect();
        round.editInfo.roundButtInfo.addManualEffect(effect);
        return effect;
    }

    /**
     * Removes the id from every pool that addRoundsToPool fills.
     */
    private void deleteRounds(int id) {
        RoundPool.getInstance().deleteBodyAllRound(id);
        RoundPool.getInstance().deleteSlimRound(id);
        RoundPool.getInstance().deleteBoobRound(id);
        RoundPool.getInstance().deleteBellyRound(id);
        RoundPool.getInstance().deleteStretchRound(id);
        RoundPool.getInstance().deleteLegsRound(id);
        RoundPool.getInstance().deleteStraightRound(id);
        RoundPool.getInstance().deleteButtRound(id);
        RoundPool.getInstance().deleteNeckRound(id);
        RoundPool.getInstance().deleteArmsRound(id);
    }

    /**
     * Sets mode to 0 and forgets the positions of both modes; the list jumps back to its first
     * item.
     */
    private void resetMode() {
        mode = 0;
        positionMap.clear();
        rvBody.smartShowQuickly(0);
    }

    /**
     * Empties all ten body pools, not only this edit's id.
     */
    private void clearRounds() {
        RoundPool.getInstance().clearBodyAllRound();
        RoundPool.getInstance().clearSlimRound();
        RoundPool.getInstance().clearBoobRound();
        RoundPool.getInstance().clearBellyRound();
        RoundPool.getInstance().clearStretchRound();
        RoundPool.getInstance().clearLegsRound();
        RoundPool.getInstance().clearStraightRound();
        RoundPool.getInstance().clearButtRound();
        RoundPool.getInstance().clearNeckRound();
        RoundPool.getInstance().clearArmsRound();
    }

    /**
     * Makes sure the record the seek bar will write exists. In mode 2 only the current menu's
     * manual record is created, which may need its control; in any other mode every auto record of
     * the selected body is created at once.
     */
    private void ensureRounds() {
        if (currentMenu == null) {
            return;
        }
        if (mode == 2) {
            switch (currentMenu.id) {
                case 1204:
                    findSlimManual(true);
                    break;
                case 801:
                    findBoobManual(true);
                    break;
                case 601:
                    findBellyManual(true);
                    break;
                case 1001:
                    findStretchManual(true);
                    break;
                case 1003:
                    findLegsManual(true);
                    break;
                case 1005:
                    findStraightManual(true);
                    break;
                case 2072:
                case 2073:
                    findButtManual(true);
                    break;
            }
        } else {
            findSlimAuto(true);
            findBoobAuto(true);
            findBellyAuto(true);
            findStretchAuto(true);
            findLegsAuto(true);
            findStraightAuto(true);
            findButtAuto(true);
            findButtPlumpAuto(true);
            findNeckAuto(true);
            findArmsAuto(true);
        }
    }

    /**
     * A new round is registered in all ten pools right away.
     */
    @Override
    protected EditRound<RoundBodyAllInfo> createRound(int id) {
        EditRound<RoundBodyAllInfo> round = new EditRound<>(id);
        round.editInfo = new RoundBodyAllInfo(round.id);
        addRoundsToPool(round);
        return round;
    }

    @Override
    protected void deleteRound(int editId) {
        deleteRounds(editId);
    }

    /**
     * Restores the menu first, since updateSeekBar and updateSlimControl depend on currentMenu and
     * mode.
     */
    private void refreshAll() {
        restoreMenuSelection();
        updateSeekBar();
        updateSlimControl();
    }

    /**
     * While hidden, only a null step or one of type 49 is applied, straight from the passed step.
     * While showing, the passed step is ignored and the panel's own stack moves forward instead.
     */
    @Override
    public void onRedo(EditStep step) {
        if (!isShowing()) {
            if (step == null || step.editType == 49) {
                applyRedoStep((RoundStep<RoundBodyAllInfo>) step);
                updateProState();
            }
            return;
        }
        applyStep(stepStacker.next());
        updateProState();
        updateStepButtons();
        updateEditMarks();
        refreshAll();
    }

    @Override
    public void onRestoreStep(RoundStep step) {
        super.onRestoreStep(step);
        updateProState();
    }

    /**
     * Mirror of onRedo: a hidden panel undoes from the passed steps, a showing panel steps back in
     * its own stack and restores the menu, seek bar and slim control.
     */
    @Override
    public void onUndo(EditStep step, EditStep prevStep) {
        if (!isShowing()) {
            if (step == null || step.editType == 49) {
                applyUndoStep((RoundStep<RoundBodyAllInfo>) step, (RoundStep<RoundBodyAllInfo>) prevStep);
                updateProState();
            }
            return;
        }
        applyStep(stepStacker.prev());
        updateProState();
        updateStepButtons();
        updateEditMarks();
        refreshAll();
    }

    /**
     * After detection: hasIdentify and the body picker are refreshed, the failure tip is shown if
     * needed, and a parked selection is replayed only when no result with a first value above 1
     * was found.
     */
    @Override
    protected void onDetectFinished(boolean detected) {
        super.onDetectFinished(detected);
        boolean found = checkIdentify(true);
        showIdentifyTip();
        if (!found) {
            restoreSelection();
        }
        if (!waitingManualSwitch) {
            float[] discrete = DetectData.bodyData.get(getDetectKey());
            if (discrete != null) {
                float bodyCount = discrete[0];
            }
        }
    }

    /**
     * Clears the panel's step history and recomputes the pro state; onEditDone does the same.
     */
    @Override
    protected void onEditCancel() {
        stepStacker.clear();
        updateProState();
    }

    @Override
    protected void onEditDone() {
        stepStacker.clear();
        updateProState();
    }

    /**
     * Ignores negative indices and the body already selected. Otherwise it moves the picker,
     * pushes a step, and reloads marks and selection for the new body before replaying any parked
     * menu.
     */
    @Override
    protected void onBodySelected(int selectedBody) {
        if (selectedBody >= 0 && EditStatus.selectedBody != selectedBody) {
            EditStatus.selectedBody = selectedBody;
            activity.getBodySelectView().setSelectRect(selectedBody);
            pushFuncStep();
            updateEditMarks();
            refreshAll();
            restoreSelection();
        }
    }


    /**
     * Collects which tools are in use across all body rounds, judging auto records for the
     * selected body, and logs an aggregate event plus one event per item.
     */
    @Override
    public void logSaveEvents() {
        super.logSaveEvents();
        boolean autoUsed = false;
        boolean slimAuto = false;
        boolean waist1Auto = false;
        boolean waist2Auto = false;
        boolean waist3Auto = false;
        boolean boobAuto = false;
        boolean bellyAuto = false;
        boolean longerAuto = false;
        boolean legsAuto = false;
        boolean straightAuto = false;
        boolean hipAuto = false;
        boolean plumpAuto = false;
        boolean neckAuto = false;
        boolean shoulderAuto = false;
        boolean broadAuto = false;
        boolean armsAuto = false;
        boolean upperLeftAuto = false;
        boolean forearmLeftAuto = false;
        boolean upperRightAuto = false;
        boolean forearmRightAuto = false;

        boolean manualUsed = false;
        boolean slimManual = false;
        boolean boobManual = false;
        boolean bellyManual = false;
        boolean hipManual = false;
        boolean plumpManual = false;
        boolean longerManual = false;
        boolean legsManual = false;
        boolean straightManual = false;

        for (RoundBodyAllInfo info : collectBodyRounds()) {
            if (info == null) {
                continue;
            }
            if (info.roundSlimInfo != null) {
                RoundSlimInfo.AutoSlim autoInfo = info.roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                if (autoInfo != null) {
                    // The slim slots form an else-if chain, so only the first nonzero slot is
                    // logged: slot 0 as waist2, 1 as slim, 2 as waist1, 3 as waist3.
                    if (!MathUtil.floatEquals(autoInfo.getAutoIntensity()[0], 0)) {
                        autoUsed = true;
                        waist2Auto = true;
                    } else if (!MathUtil.floatEquals(autoInfo.getAutoIntensity()[1], 0)) {
                        autoUsed = true;
                        slimAuto = true;
                    } else if (!MathUtil.floatEquals(autoInfo.getAutoIntensity()[2], 0)) {
                        autoUsed = true;
                        waist1Auto = true;
                    } else if (!MathUtil.floatEquals(autoInfo.getAutoIntensity()[3], 0)) {
                        autoUsed = true;
                        waist3Auto = true;
                    }
                }
                // Manual slim, belly, stretch and legs count as used when any of their manual
                // records reports adjusted().
                for (RoundSlimInfo.ManualSlim manualInfo : info.roundSlimInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        slimManual = true;
                        break;
                    }
                }
            }

            if (info.roundBoobInfo != null) {
                RoundBoobInfo.AutoBoob autoBoob = info.roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                if (autoBoob != null && !MathUtil.floatEquals(autoBoob.intensity, 0)) {
                    autoUsed = true;
                    boobAuto = true;
                }
                RoundBoobInfo.ManualBoob manualBoob = info.roundBoobInfo.getManualInfo();
                if (manualBoob != null && !MathUtil.floatEquals(manualBoob.intensity, 0)) {
                    manualUsed = true;
                    boobManual = true;
                }
            }
            if (info.roundBellyInfo != null) {
                RoundBellyInfo.AutoBellyInfo autoInfo = info.roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                if (autoInfo != null && !MathUtil.floatEquals(autoInfo.intensity, 0)) {
                    autoUsed = true;
                    bellyAuto = true;
                }
                for (RoundBellyInfo.ManualBellyInfo manualInfo : info.roundBellyInfo.getManualInfos()) {
                    if (manualInfo != null && manualInfo.adjusted()) {
                        manualUsed = true;
                        bellyManual = true;
                        break;
                    }
                }
            }
            if (info.roundStretchInfo != null) {
                RoundStretchInfo.AutoStretch autoStretch = info.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                if (autoStretch != null && !MathUtil.floatEquals(autoStretch.intensity, 0)) {
                    autoUsed = true;
                    longerAuto = true;
                }
                for (RoundStretchInfo.ManualStretch manualStretch : info.roundStretchInfo.getManualInfos()) {
                    if (manualStretch != null && manualStretch.adjusted()) {
                        manualUsed = true;
                        longerManual = true;
                        break;
                    }
                }
            }
            if (info.roundLegsInfo != null) {
                RoundLegsInfo.AutoSlim autoSlim = info.roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                if (autoSlim != null && !MathUtil.floatEquals(autoSlim.autoIntensity, 0)) {
                    autoUsed = true;
                    legsAuto = true;
                }
                for (RoundLegsInfo.ManualSlim manualSlim : info.roundLegsInfo.getManualInfos()) {
                    if (manualSlim != null && manualSlim.adjusted()) {
                        manualUsed = true;
                        legsManual = true;
                        break;
                    }
                }
            }
            if (info.roundStretchInfo != null) {
                RoundStretchInfo.AutoStretch roundStretchInfo = info.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                if (roundStretchInfo != null && !MathUtil.floatEquals(roundStretchInfo.intensity, 0)) {
                    autoUsed = true;
                    straightAuto = true;
                }
                for (RoundStretchInfo.ManualStretch manualStretch : info.roundStretchInfo.getManualInfos()) {
                    if (manualStretch != null && manualStretch.adjusted()) {
                        manualUsed = true;
                        straightManual = true;
                    }
                }
            }

            if (info.roundButtInfo != null) {
                RoundButtInfo.Effect lift = info.roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                if (lift != null && (!MathUtil.floatEquals(lift.leftIntensity, 0) || !MathUtil.floatEquals(lift.rightIntensity, 0))) {
                    autoUsed = true;
                    hipAuto = true;
                }
                RoundButtInfo.Effect autoInfo = info.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                if (autoInfo != null && (!MathUtil.floatEquals(autoInfo.leftIntensity, 0) || !MathUtil.floatEquals(autoInfo.rightIntensity, 0))) {
                    autoUsed = true;
                    plumpAuto = true;
                }
                RoundButtInfo.Effect manualInfo = info.roundButtInfo.getLastManualLiftEffect();
                if (manualInfo != null && manualInfo.hasEffect()) {
                    manualUsed = true;
                    hipManual = true;
                }
                // Manual plump counts as used whenever a manual plump effect exists, with no
                // intensity check, while manual lift also needs hasEffect().
                if (info.roundButtInfo.getLastManualPlumpEffect() != null) {
                    manualUsed = true;
                    plumpManual = true;
                }
            }
            if (info.roundNeckInfo != null) {
                RoundNeckInfo.AutoNeck neckInfo = info.roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                if (neckInfo != null) {
                    // Neck slots are checked in order and only the first nonzero one is logged.
                    if (!MathUtil.floatEquals(neckInfo.intensity[0], 0)) {
                        autoUsed = true;
                        neckAuto = true;
                    } else if (!MathUtil.floatEquals(neckInfo.intensity[1], 0)) {
                        autoUsed = true;
                        shoulderAuto = true;
                    } else if (!MathUtil.floatEquals(neckInfo.intensity[2], 0)) {
                        autoUsed = true;
                        broadAuto = true;
                    }
                }
            }
            if (info.roundArmsInfo != null) {
                RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                if (armsInfo != null) {
                    // The overall arms item needs all five values nonzero; each limb item is
                    // logged on its own.
                    if (!MathUtil.floatEquals(armsInfo.allIntensity, 0) && !MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)
                            && !MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0) && !MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)
                            && !MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)) {
                        armsAuto = true;
                        autoUsed = true;
                    }
                    if (!MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)) {
                        forearmLeftAuto = true;
                        autoUsed = true;
                    }
                    if (!MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0)) {
                        upperLeftAuto = true;
                        autoUsed = true;
                    }
                    if (!MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)) {
                        forearmRightAuto = true;
                        autoUsed = true;
                    }
                    if (!MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)) {
                        autoUsed = true;
                        upperRightAuto = true;
                    }
                }
            }


        }


        if (autoUsed) {
            AnalyticsHelper.logBodyAutoSaved();
        }
        if (slimAuto) AnalyticsHelper.logBodyAutoItemSaved("slim");
        if (waist1Auto) AnalyticsHelper.logBodyAutoItemSaved("waist1");
        if (waist2Auto) AnalyticsHelper.logBodyAutoItemSaved("waist2");
        if (waist3Auto) AnalyticsHelper.logBodyAutoItemSaved("waist3");
        if (boobAuto) AnalyticsHelper.logBodyAutoItemSaved("boob");
        if (bellyAuto) AnalyticsHelper.logBodyAutoItemSaved("belly");
        if (longerAuto) AnalyticsHelper.logBodyAutoItemSaved("logger");
        if (legsAuto) AnalyticsHelper.logBodyAutoItemSaved("legs");
        if (straightAuto) AnalyticsHelper.logBodyAutoItemSaved("straight");
        if (hipAuto) AnalyticsHelper.logBodyAutoItemSaved("hip");
        if (plumpAuto) AnalyticsHelper.logBodyAutoItemSaved("plump");
        if (neckAuto) AnalyticsHelper.logBodyAutoItemSaved("nect");
        if (shoulderAuto) AnalyticsHelper.logBodyAutoItemSaved("shoulder");
        if (broadAuto) AnalyticsHelper.logBodyAutoItemSaved("broad");
        if (armsAuto) AnalyticsHelper.logBodyAutoItemSaved("arms");
        if (upperLeftAuto) AnalyticsHelper.logBodyAutoItemSaved("upperL");
        if (forearmLeftAuto) AnalyticsHelper.logBodyAutoItemSaved("forearmL");
        if (upperRightAuto) AnalyticsHelper.logBodyAutoItemSaved("upperR");
        if (forearmRightAuto) AnalyticsHelper.logBodyAutoItemSaved("forearmR");


        if (manualUsed) {
            AnalyticsHelper.logBodyManualSaved();
        }
        if (slimManual) {
            AnalyticsHelper.logBodyManualItemSaved("slim");
        }
        if (boobManual) {
            AnalyticsHelper.logBodyManualItemSaved("boob");
        }
        if (bellyManual) {
            AnalyticsHelper.logBodyManualItemSaved("belly");
        }
        if (hipManual) {
            AnalyticsHelper.logBodyManualItemSaved("hip");
        }
        if (plumpManual) {
            AnalyticsHelper.logBodyManualItemSaved("plump");
        }
        if (longerManual) {
            AnalyticsHelper.logBodyManualItemSaved("longer");
        }
        if (legsManual) {
            AnalyticsHelper.logBodyManualItemSaved("legs");
        }
        if (straightManual) {
            AnalyticsHelper.logBodyManualItemSaved("straight");
        }
    }

    // marks every pro menu with its usage and reports whether any pro menu is in use
    private boolean hasProUsed() {
        // Scans the main menus first: a pro bean's usedPro becomes true when any round has a
        // nonzero value in its slot, and non-pro beans are cleared. If any auto pro item is in use
        // it returns true before the manual scan, leaving the manual beans' usedPro as they were;
        // otherwise it scans the manual menus the same way and returns that result.
        if (mainMenus == null) {
            return false;
        }
        List<RoundBodyAllInfo> roundBodyAllInfos = collectBodyRounds();
        boolean autoUsed = false;
        for (MenuBean bean : mainMenus) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;
            for (RoundBodyAllInfo info : roundBodyAllInfos) {
                if (info == null) {
                    continue;
                }
                switch (bean.id) {
                    case 600:
                        if (info.roundBellyInfo != null) {
                            RoundBellyInfo.AutoBellyInfo autoBellyInfo = info.roundBellyInfo.findBellyInfo(EditStatus.selectedBody);
                            if (autoBellyInfo != null && !MathUtil.floatEquals(autoBellyInfo.intensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                // This break leaves only the switch, skipping the reset below it;
                                // the check after the switch then stops the scan over further
                                // rounds.
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 800:
                        if (info.roundBoobInfo != null) {
                            RoundBoobInfo.AutoBoob autoBoob = info.roundBoobInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoBoob != null && !MathUtil.floatEquals(autoBoob.intensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 1000:
                        if (info.roundStretchInfo != null) {
                            RoundStretchInfo.AutoStretch autoStretch = info.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoStretch != null && !MathUtil.floatEquals(autoStretch.intensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 1002:
                        if (info.roundLegsInfo != null) {
                            RoundLegsInfo.AutoSlim autoSlim = info.roundLegsInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoSlim != null && !MathUtil.floatEquals(autoSlim.autoIntensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 1004:
                        if (info.roundStretchInfo != null) {
                            RoundStretchInfo.AutoStretch roundStretchInfo = info.roundStretchInfo.findAutoInfo(EditStatus.selectedBody);
                            if (roundStretchInfo != null && !MathUtil.floatEquals(roundStretchInfo.intensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 1203:
                    case 1200:
                    case 1201:
                    case 1202:
                        if (info.roundSlimInfo != null) {
                            RoundSlimInfo.AutoSlim autoInfo = info.roundSlimInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoInfo != null && !MathUtil.floatEquals(autoInfo.getAutoIntensity()[slimIndex(bean.id)], 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;

                    case 2020:
                    case 2021:
                    case 2022:
                        if (info.roundNeckInfo != null) {
                            RoundNeckInfo.AutoNeck autoInfo = info.roundNeckInfo.findAutoInfo(EditStatus.selectedBody);
                            if (autoInfo != null && !MathUtil.floatEquals(autoInfo.intensity[neckIndex(bean.id)], 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 3100:

                        if (info.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.allIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)
                                    && !MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)
                            ) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }

                        bean.usedPro = false;
                        break;
                    case 3101:

                        if (info.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.leftForearmIntensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }

                        bean.usedPro = false;
                        break;
                    case 3102:

                        if (info.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.leftUpperarmIntensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }

                        bean.usedPro = false;
                        break;
                    case 3103:

                        if (info.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.rightForearmIntensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }

                        bean.usedPro = false;
                        break;
                    case 3104:

                        if (info.roundArmsInfo != null) {
                            RoundArmsInfo.AutoArmsInfo armsInfo = info.roundArmsInfo.findArmsInfo(EditStatus.selectedBody);
                            if (armsInfo != null && !MathUtil.floatEquals(armsInfo.rightUpperarmIntensity, 0)) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }

                        bean.usedPro = false;
                        break;


                    case 2013:
                        if (info.roundButtInfo != null) {
                            RoundButtInfo.Effect autoEffectLift = info.roundButtInfo.findAutoLiftInfo(EditStatus.selectedBody);
                            if (autoEffectLift != null && (!MathUtil.floatEquals(autoEffectLift.leftIntensity, 0) || !MathUtil.floatEquals(autoEffectLift.rightIntensity, 0))) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                    case 2014:
                        if (info.roundButtInfo != null) {
                            RoundButtInfo.Effect autoEffect = info.roundButtInfo.findAutoPlumpInfo(EditStatus.selectedBody);
                            if (autoEffect != null && (!MathUtil.floatEquals(autoEffect.leftIntensity, 0) || !MathUtil.floatEquals(autoEffect.rightIntensity, 0))) {
                                bean.usedPro = true;
                                autoUsed = true;
                                break;
                            }
                        }
                        bean.usedPro = false;
                        break;
                }
                // Stop at the first round that uses this menu.
                if (bean.usedPro) {
                    break;
                }
            }
        }
        if (autoUsed) {
            return true;
        }
        boolean manualUsed = false;
        for (MenuBean bean : manualMenus) {
            if (!bean.pro) {
                bean.usedPro = false;
                continue;
            }
            bean.usedPro = false;
            for (RoundBodyAllInfo info : roundBodyAllInfos) {
                // Outside a switch, the break in each match leaves the loop over rounds directly.
                if (bean.id == 1204) {
                    if (info.roundSlimInfo != null) {
                        RoundSlimInfo.ManualSlim manualInfo = info.roundSlimInfo.findLastManualInfo();
                        if (manualInfo != null && !MathUtil.floatEquals(manualInfo.intensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 801) {
                    if (info.roundBoobInfo != null) {
                        RoundBoobInfo.ManualBoob manualInfo = info.roundBoobInfo.getManualInfo();
                        if (manualInfo != null && !MathUtil.floatEquals(manualInfo.intensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 601) {
                    if (info.roundBellyInfo != null) {
                        RoundBellyInfo.ManualBellyInfo manualInfo = info.roundBellyInfo.findLastManualInfo();
                        if (manualInfo != null && !MathUtil.floatEquals(manualInfo.intensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 2073) {
                    if (info.roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = info.roundButtInfo.getLastManualPlumpEffect();
                        if (manualEffect != null && !MathUtil.floatEquals(manualEffect.leftIntensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 2072) {
                    if (info.roundButtInfo != null) {
                        RoundButtInfo.Effect manualEffect = info.roundButtInfo.getLastManualLiftEffect();
                        if (manualEffect != null && !MathUtil.floatEquals(manualEffect.leftIntensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 1001) {
                    if (info.roundStretchInfo != null) {
                        RoundStretchInfo.ManualStretch manual = info.roundStretchInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.intensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 1003) {
                    if (info.roundLegsInfo != null) {
                        RoundLegsInfo.ManualSlim manual = info.roundLegsInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.intensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
                if (bean.id == 1005) {
                    if (info.roundStraightInfo != null) {
                        RoundStraightInfo.ManualStraight manual = info.roundStraightInfo.findLastManualInfo();
                        if (manual != null && !MathUtil.floatEquals(manual.manualIntensity, 0)) {
                            bean.usedPro = true;
                            manualUsed = true;
                            break;
                        }
                    }
                    bean.usedPro = false;
                }
            }
        }
        return manualUsed;
    }

    /**
     * Gathers the combined info of every body round in the pool, skipping null rounds and rounds
     * without info.
     */
    private List<RoundBodyAllInfo> collectBodyRounds() {
        List<RoundBodyAllInfo> roundBodyAllInfos = new ArrayList<>();
        for (EditRound<RoundBodyAllInfo> round : RoundPool.getInstance().getBodyAllRoundList()) {
            if (round != null && round.editInfo != null) {
                roundBodyAllInfos.add(round.editInfo);
            }
        }
        return roundBodyAllInfos;
    }

}

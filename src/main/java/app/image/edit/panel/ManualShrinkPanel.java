/*
 * Runs the face and neck shrink tool of the image editor in two modes. In auto mode a horizontal
 * menu picks shrink, neck length or neck side, and the single size seek bar writes that value into
 * a per-face AutoShrink entry. In manual mode all three seek bars are shown with a draggable
 * ShrinkControlView, and their values go into ManualShrink entries stamped with the control's
 * center and radius. Every entry lives in an EditRound kept in the shared RoundPool under the edit
 * id. Each change pushes a copied snapshot onto stepStack, which undo and redo replay. Pro usage
 * and save analytics are recomputed by scanning every shrink round in the pool.
 */
package app.image.edit.panel;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.transition.TransitionManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.enums.Tutorials;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundShrinkInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.ShrinkControlView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import app.billing.EventReporter;
import app.billing.VipManager;
import app.edit.panel.RoundEditBase;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MenuAdapter3;
import app.ui.adapter.SelectableAdapter;
import app.ui.binding.ShrinkPanelBinding2;
import app.util.TapGuard;
import app.view.BubbleTextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel whose rounds carry RoundShrinkInfo and whose detection works on faces. onViewCreated must
 * run before onShow, because every view field is bound there.
 */
@SuppressLint("NonConstantResourceId")
public class ManualShrinkPanel extends RoundEditBase<RoundShrinkInfo> {

    public ShrinkPanelBinding2 binding;

    public SmartRecyclerView recyclerView;
    public List<MenuBean> menus;
    /**
     * Current menu; null counts as auto mode for isAutoMenu, and onHide sets it to null so the
     * next onShow picks the default menu again.
     */
    public MenuBean selectedMenu;
    /**
     * Never added to the adapter list; it becomes selected only through updatePanelMode,
     * updateMode or selectManualIfNoFace.
     */
    public MenuBean manualMenu;
    /**
     * Last menu picked from the list, restored as the selection when updatePanelMode returns to
     * auto mode.
     */
    public MenuBean lastMenu;
    public MenuAdapter3 menuAdapter;
    public ConstraintLayout topLayout;
    public ConstraintLayout panelLayout;
    public AdjustBubbleSeekBar sizeSeekBar;
    public AdjustBubbleSeekBar offsetVSeekBar;
    public AdjustBubbleSeekBar offsetHSeekBar;
    public ImageView toggleIcon;

    public ShrinkControlView shrinkControl;
    /**
     * Null from onHide until the end of onShow; while null, recordPendingManual does nothing.
     */
    public RoundShrinkInfo.ManualShrink pendingManual;  //手动模式下待记录的信息

    /**
     * Written only by enterAutoMode and enterManualMode and not reset by onHide, so onShow reopens
     * in the mode last used.
     */
    public int panelMode = 0; // 0: auto mode, 1: manual mode

    /**
     * Also returned by isPreviewing.
     */
    public boolean proUsed;  //当前是否使用了pro功能

    public ManualShrinkPanel(ImageEditActivity activity) {
        super(activity, DetectData.InfoType.FACE);
    }

    @Override
    public void onViewCreated() {
        // Binding comes first because the three init calls below read the bound views.
        binding = ShrinkPanelBinding2.bind(contentView);

        recyclerView = binding.rvShrinkMenus;
        sizeSeekBar = binding.sbShrink;
        offsetVSeekBar = binding.sbNeckUpdown;
        offsetHSeekBar = binding.sbNeckLeftright;
        topLayout = binding.panelView;
        panelLayout = binding.clSeekbarArea;
        // The activity's face toggle view, which onHide deselects and hides.
        toggleIcon = activity.faceView;

        initSeekBars();
        initMenus();
        initShrinkControl();
    }

    @Override
    public int getLayoutId() {
        return R.id.stub_shrink_panel;
    }

    @Override
    public int getFuncType() {
        return FuncType.SHRINK;
    }

    /**
     * Menu selection listener
     */
    public final SelectableAdapter.SelectionListener<MenuBean> menuListener = new SelectableAdapter.SelectionListener<MenuBean>() {
        // Records the tapped menu as lastMenu and applies it, with the seek bar restore and
        // default identify view only when isNew is true; returning true lets the adapter go on
        // with the selection.
        @Override
        public boolean onBeforeSelect(int position, MenuBean bean, boolean isNew) {
            lastMenu = bean;
            applyMenu(bean, isNew);
            return true;
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }
    };

    /**
     * Builds three list menus plus the separate manual menu. The side menu uses the literal id
     * 1403, which applySeekBarValue, applyMenuProgress, checkProUsed and reportEffectUsage compare
     * against directly.
     */
    public final void initMenus() {
        menus = new ArrayList<>(3);
        MenuBean shrinkMenu = new MenuBean(MenuConst.MENU_SHRINK_AUTO, getString(R.string.menu_shrink), R.drawable.xt_selector_shrink_menu, false, "shrink");
        menus.add(shrinkMenu);
        MenuBean neckUpdownMenu = new MenuBean(MenuConst.MENU_NECK_LENGTH, getString(R.string.menu_neck), R.drawable.xt_selector_neck_menu, true, "neck");
        menus.add(neckUpdownMenu);
        MenuBean neckLRMenu = new MenuBean(1403, getString(R.string.shrink_side), R.drawable.xt_selector_shrink_neck_side, true, "side");
        menus.add(neckLRMenu);

        manualMenu = new MenuBean(MenuConst.MENU_SHRINK_MANUAL, getString(R.string.menu_shrink_manual), R.drawable.xt_selector_shrink_menu, true, "shrink_manual");

        menuAdapter = new MenuAdapter3();
        menuAdapter.setFullWidthWhenFew(false);
        menuAdapter.setItemMargin(22);
        menuAdapter.setProCheckEnabled(true);
        menuAdapter.setData(menus);
        menuAdapter.setListener(menuListener);

        // Horizontal menu list
        recyclerView.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        // Change animations are turned off so that notifyDataSetChanged in updateProState redraws
        // items in place without a cross-fade.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(menuAdapter);
    }

    /**
     * All three bars share one listener; applySeekBarValue tells them apart by comparing
     * references.
     */
    public final void initSeekBars() {
        sizeSeekBar.setSeekBarListener(seekBarListener);
        offsetVSeekBar.setSeekBarListener(seekBarListener);
        offsetHSeekBar.setSeekBarListener(seekBarListener);
        // 瘦脸
        sizeSeekBar.setEndIconResource(R.drawable.retract_icon_small);
        sizeSeekBar.setStartIconResource(R.drawable.retract_icon_big);
        // 瘦脖子
        offsetVSeekBar.setEndIconResource(R.drawable.retract_icon_up);
        offsetVSeekBar.setStartIconResource(R.drawable.retract_icon_down);
        // 瘦脖子左右
        offsetHSeekBar.setEndIconResource(R.drawable.retract_icon_right);
        offsetHSeekBar.setStartIconResource(R.drawable.retract_icon_left);
    }

    /**
     * Creates the overlay only once, so calls after the first leave the existing control and its
     * listener alone. It fills the container, follows the activity's zoom transform and starts
     * hidden.
     */
    public final void initShrinkControl() {
        if (shrinkControl == null) {
            shrinkControl = new ShrinkControlView(activity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            shrinkControl.setTransformHelper(activity.getZoomController());
            shrinkControl.setShrinkControlListener(shrinkListener);
            setControlVisible(false);
            getContainer().addView(shrinkControl, lp);
        }
    }

    /**
     * Puts the shrink round id back on the filter, drops the pending manual entry, recycles the
     * control and clears both menu fields, so the next onShow starts from selectDefaultMenu.
     */
    @Override
    public void onHide() {
        super.onHide();
        applyShaderRound();
        toggleIcon.setSelected(false);
        toggleIcon.setVisibility(View.INVISIBLE);
        pendingManual = null;

        shrinkControl.recycle();

        setControlVisible(false);
        busy = false;
        selectedMenu = null;
        lastMenu = null;
    }

    @Override
    public Tutorials getTutorial() {
        return Tutorials.MANUAL_SHRINK;
    }

    /**
     * Builds an identify view only when face data exists and reports zero faces. In every other
     * case it returns null, including when no data is stored for the round.
     */
    @Override
    public IdentifyControlView createDefaultIdentifyView() {
        if (!isNoFaceDetected()) return null;
        IdentifyControlView item = super.createDefaultIdentifyView();
        // The guide is posted 500 ms later, after the menu list has had time to lay out its
        // children.
        topLayout.postDelayed(() -> showIdentifyGuide(item), 500L);
        return item;
    }

    private void showIdentifyGuide(IdentifyControlView item) {
        highlightIdentify(item, recyclerView.getChildAt(3));
    }

    /**
     * Order matters: the panel mode and seek bars come first, then detection and the default menu.
     * The shader round and the baseline step follow, so the first undo returns to the state on
     * entry. The mode, pro state and a fresh pendingManual are set last.
     */
    @Override
    public void onShow() {
        super.onShow();

        updatePanelMode();
        showNeckSeekBars();
        prepareEffect();

        detectDefault();

        selectDefaultMenu();

        applyShaderRound();

        // Pushes a copy of the round as it was on entering; with no round yet, the step holds
        // null.
        pushStep();  // 进入panel的时候加入一步改变

        resetControlCenter();

        updateMode();

        updateProState(true);

        // 用于接收新添加的 manual info
        pendingManual = new RoundShrinkInfo.ManualShrink();
    }

    @Override
    public void onReset() {
        resetMenu();
    }

    @Override
    public void onDataChanged() {
        if (isViewInflated()) {
            refreshProState();
        }
    }

    /**
     * Clears the list selection with position -1, then derives the mode from whatever selectedMenu
     * holds.
     */
    public final void resetMenu() {
        menuAdapter.callSelectPosition(-1);
        updateMode();
    }

    public final void prepareEffect() {}

    /**
     * Returns early before initMenus has run. Mode 0 shows the menu list and re-selects lastMenu;
     * mode 1 shows the slider area and applies manualMenu. Because selectedMenu is set to
     * manualMenu before applyMenu runs, applyMenu sees no mode change and posts no further switch.
     */
    public final void updatePanelMode() {
        if (panelLayout == null || recyclerView == null || menuAdapter == null) {
            return;
        }
        if (panelMode == 0) {
            // 自动模式，显示菜单列表
            panelLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            selectedMenu = lastMenu;
            sizeSeekBar.hideStartIcon();
            sizeSeekBar.hideEndIcon();
            menuAdapter.selectItem(selectedMenu);
        } else {
            // 手动模式，显示滑杆区域
            panelLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            selectedMenu = manualMenu;
            applyMenu(selectedMenu, true);
        }
    }

    /**
     * The detected flag is ignored; it shows face boxes and falls back to the manual menu when the
     * count is zero.
     */
    @Override
    public void onDetectResult(boolean detected) {
        showDetectedFaces(true);
        selectManualIfNoFace();
    }

    /**
     * 显示识别到的人脸框
     */
    public final void showDetectedFaces(boolean showIdentify) {
        // Index 0 of the face array holds the face count.
        float[] faces = DetectData.faceData.get(getCurrentRoundId());
        // Person masks are drawn only for two or more faces; with one face or none, the mask is
        // cleared.
        boolean multiFace = faces != null && faces[0] > 1.0F;
        if ((faces == null || faces[0] == 0.0F) && showIdentify) {
            createDefaultIdentifyView();
        }
        if (!multiFace) {
            clearPersonMask();
        } else {
            showPersonMask(faces, EditStatus.selectedFace);
        }
    }

    /**
     * Each rect tap clears busy and the highlight. A new non-negative index becomes the global
     * selected face, reloads the seek bars from that face's entry and pushes a step, so undo can
     * switch the face back.
     */
    @Override
    public void onRectSelected(int selectedFace) {
        busy = false;
        clearHighlight();
        if (isAutoMode()) {
            applyDetectedRect(selectedFace);
        }
        // A negative index or a tap on the face already selected pushes no step.
        if (selectedFace >= 0 && EditStatus.selectedFace != selectedFace) {
            EditStatus.selectedFace = selectedFace;
            activity.getPersonMarkView().setSelectRect(selectedFace);
            updateSeekBars();
            pushStep();
        }
    }

    /**
     * 是否没有识别到人脸
     */
    public final boolean isNoFaceDetected() {
        // True only for an explicit zero count; missing data for the round yields false.
        float[] point = DetectData.faceData.get(getCurrentRoundId());
        return point != null && point[0] == 0;
    }

    public final void showSwitchFaceTip() {
        // The tip shows a 1-based face number, so selectedFace 0 displays as 1.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTip(text);
        if (isAutoMode()) {
            this.applyDetectedRect(EditStatus.selectedFace);
        }
    }

    public void enterAutoMode() {
        panelMode = 0;
        updatePanelMode();
    }

    public void enterManualMode() {
        panelMode = 1;
        updatePanelMode();
    }

    public final void showNeckSeekBars() {
        offsetVSeekBar.setVisibility(View.VISIBLE);
        offsetHSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * 是否是自动模式
     */
    public final boolean isAutoMode() {
        return isAutoMenu(selectedMenu);
    }

    /**
     * 是否是自动模式的菜单
     */
    public final boolean isAutoMenu(MenuBean bean) {
        // Null counts as auto, so no selection behaves as auto mode.
        return bean == null || bean.id != MenuConst.MENU_SHRINK_MANUAL;
    }

    /**
     * 初始化默认的菜单
     */
    public final void selectDefaultMenu() {
        // Selects position 0 only when nothing is selected yet, which is always the case after
        // onHide.
        if (selectedMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    /**
     * 没有识别到人脸时选中手动菜单
     */
    public final void selectManualIfNoFace() {
        if (isNoFaceDetected()) {
            if (menuAdapter != null) {
                applyMenu(manualMenu, true);
            }
        }
    }

    // 滑杆值的变化回调
    public final AdjustBubbleSeekBar.ProgressListener seekBarListener = new AdjustBubbleSeekBar.ProgressListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean user) {
            // Only user drags write values. applyMenuProgress calls setProgress while restoring,
            // and that must not change stored info. A change within 41 ms of the last accepted one
            // (TapGuard.skipSync(41L) true) is dropped; onStopTracking applies the final value.
            if (user && !TapGuard.skipSync(41L)) {
                applySeekBarValue(seekBar);
            }
        }

        // In manual mode, if the control moved and the last manual entry has adjustments, a new
        // entry is appended at the control's current position and a step is pushed before this
        // drag changes anything.
        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            activity.setAdjusting(true);
            setControlVisible(false);

            if (!isAutoMode() && hasManualAdjust()) {
                addManualInfo();
                pushStep();
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Applied again on release because onProgressChanged may drop intermediate values
            // through TapGuard. This makes the final position land before the step is pushed.
            applySeekBarValue(seekBar);
            activity.setAdjusting(false);
            // The control baseline is saved before pushing, so the next isChanged check is
            // measured from this release.
            saveControlState();
            pushStep();
            refreshProState();
            // The control reappears only in manual mode.
            setControlVisible(!isAutoMode());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            return BubbleTextFormatter.formatProgress(this, seekBar, progress);
        }
    };

    /**
     * SeekBar 拖动到某个值
     */
    public final void applySeekBarValue(AdjustBubbleSeekBar seekBar) {
        // Does nothing with no selection. In auto mode the field is chosen by the selected menu,
        // whatever bar moved. In manual mode it is chosen by which bar moved, and the entry's
        // center and radius are refreshed from the control each time.
        if (selectedMenu == null) {
            return;
        }

        float value = seekBar.getProgress();

        // auto info
        if (isAutoMode()) {
            RoundShrinkInfo.AutoShrink autoInfo = getAutoShrink(true);
            if (selectedMenu.id == MenuConst.MENU_SHRINK_AUTO) {
                // Progress maps to a fraction: 40 is stored as 0.4.
                autoInfo.size = value / 100f;
            } else if (selectedMenu.id == MenuConst.MENU_NECK_LENGTH) {
                autoInfo.offsetV = value / 100f;
            } else if (selectedMenu.id == 1403) {
                autoInfo.offsetH = value / 100f;
            }
        }

        // manual info
        if (!isAutoMode()) {
            RoundShrinkInfo.ManualShrink manualInfo = getManualShrink(true);
            manualInfo.center = shrinkControl.getIdentityCenter();
            manualInfo.radius = shrinkControl.getIdentityRadius();
            if (seekBar == sizeSeekBar) {
                manualInfo.size = value / 100f;
            } else if (seekBar == offsetVSeekBar) {
                manualInfo.offsetV = value / 100f;
            } else if (seekBar == offsetHSeekBar) {
                manualInfo.offsetH = value / 100f;
            }
        }

        requestRender();
    }


    public final boolean hasManualAdjust() {
        // Checks the control first, so an unmoved control returns false without looking up or
        // creating an entry.
        boolean change = shrinkControl.isChanged();
        if (!change) {
            return false;
        }

        // 是否有调整
        RoundShrinkInfo.ManualShrink manualInfo = getManualShrink(false);
        return manualInfo != null && manualInfo.adjusted();
    }

    public final boolean hasManualEdits() {
        // Scans the manual entries of every shrink round in the pool, not just the current one.
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.ManualShrink> manualInfos = new ArrayList<>();
        for (EditRound<RoundShrinkInfo> editRound : shrinkEditList) {
            manualInfos.addAll(editRound.editInfo.manualInfos);
        }
        for (RoundShrinkInfo.ManualShrink manualInfo : manualInfos) {
            if (manualInfo.adjusted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * control item  拖动蒙版的时候回调
     */
    public final ShrinkControlView.ShrinkControlListener shrinkListener = new ShrinkControlView.ShrinkControlListener() {
        // Starting a control drag zeroes all three bars for the area being placed.
        @Override
        public void onDragStart() {
            sizeSeekBar.setProgress(0);
            offsetVSeekBar.setProgress(0);
            offsetHSeekBar.setProgress(0);
        }

        @Override
        public void onDragEnd() {
            recordPendingManual();
        }
    };

    private void switchModeAnimated() {
        // The transition is started before updateMode, so the visibility changes it makes are
        // animated.
        beginTransition();

        updateMode();
    }

    public final void applyShaderRound() {
        imageEditor.getShrinkFilter().queueSetRoundId(getEditId());
    }

    /**
     * Copies the current round so later edits cannot change the snapshot. A missing round still
     * pushes a step holding null, and applyStep treats that as deleting the round. The selected
     * face is stored so that replaying the step restores it.
     */
    public final void pushStep() {
        EditRound<RoundShrinkInfo> current = RoundPool.getInstance().findShrinkRound(getEditId());
        if (current != null) {
            current = current.instanceCopy();
        }

        FuncStep<RoundShrinkInfo> step = new FuncStep<>(FuncType.SHRINK, current, EditStatus.selectedFace);
        stepStack.push(step);

        updateUndoRedoState();
    }

    public final void updateUndoRedoState() {
        activity.updateUndoRedo(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * Steps of other edit types are ignored, but a null step goes on. While the panel is hidden,
     * the step's round is added straight to the pool. When visible, the stack moves forward, then
     * the UI, seek bars and control location are reloaded and the control baseline is saved.
     */
    @Override
    public void onStepApplied(EditStep step) {
        if (step != null && step.editType != FuncType.SHRINK) {
            return;
        }
        if (!isViewVisible()) {
            redoOutsidePanel((RoundStep<RoundShrinkInfo>) step);
            refreshProState();
            return;
        }

        applyStep(stepStack.next());  // 更新编辑的效果, ui

        updateUndoRedoState();

        refreshProState();

        updateSeekBars();

        // 恢复到之前的操作步骤
        setControlLocation(getManualShrink(false));

        saveControlState();
    }

    public final void beginTransition() {
        TransitionManager.beginDelayedTransition(topLayout);
    }

    /**
     * The undo counterpart of onStepApplied. While hidden it acts only when the old step is a
     * shrink step, passing the old and new steps as the current and previous ones.
     */
    @Override
    public void onStepReplaced(EditStep oldStep, EditStep newStep) {
        if (!isViewVisible()) {
            if (oldStep != null && oldStep.editType == FuncType.SHRINK) {
                undoOutsidePanel((RoundStep<RoundShrinkInfo>) oldStep, (RoundStep<RoundShrinkInfo>) newStep);
                refreshProState();
            }
            return;
        }

        // stepStack.prev() steps the stack back, and the step it returns is applied.
        applyStep(stepStack.prev());

        updateUndoRedoState();

        refreshProState();

        updateSeekBars();

        // 恢复到之前的操作步骤
        setControlLocation(getManualShrink(false));

        saveControlState();
    }

    /**
     * 删除步骤里面的所有记录
     */
    @Override
    public void onEditStart() {
        // Each edit session starts with an empty history.
        stepStack.clear();

        refreshProState();
    }

    /**
     * Sends analytics for the saved shrink edits across all rounds.
     */
    @Override
    public void onAfterSave() {
        if (!isViewInflated()) {
            return;
        }

        boolean hasManual = hasManualEdits();

        // 数据统计
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();

        List<RoundShrinkInfo.AutoShrink> shrinkInfoList = new ArrayList<>();
        // Sent once when any shrink round exists at all.
        if (!shrinkEditList.isEmpty()) {
            EventReporter.reportShrinkSaved();
        }
        for (EditRound<RoundShrinkInfo> editRound : shrinkEditList) {
            shrinkInfoList.addAll(editRound.editInfo.autoInfos);
        }

        boolean useShrink = false;
        boolean useNeckUpDown = false;
        boolean useNeckLeftRight = false;

        for (RoundShrinkInfo.AutoShrink autoShrink : shrinkInfoList) {
            // The neck flags are checked only for entries without a shrink edit. An entry with
            // both shrink and neck length edited sets only useShrink.
            if (autoShrink.editShrink()) {
                useShrink = true;
            } else {
                if (autoShrink.editNeckV()) {
                    useNeckUpDown = true;
                }

                if (autoShrink.editNeckH()) {
                    useNeckLeftRight = true;
                }
            }
        }

        if (hasManual) {
            EventReporter.reportManualShrinkSaved();
        }

        if (useShrink) {
            EventReporter.reportAutoShrinkSaved();
        }
        if (useNeckUpDown) {
            EventReporter.reportNeckVerticalSaved();
        }
        if (useNeckLeftRight) {
            EventReporter.reportNeckSideSaved();
        }
    }

    /**
     * 内购情况
     */
    public final boolean checkProUsed() {
        // Returns false before initMenus has run. For each menu it sets usedPro and ORs the
        // results, so one pro menu in use anywhere in the pool makes the whole result true.
        if (menus == null) {
            return false;
        }
        boolean result = false;
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.AutoShrink> shrinkInfoList = new ArrayList<>();
        List<RoundShrinkInfo.ManualShrink> manualInfoList = new ArrayList<>();
        for (EditRound<RoundShrinkInfo> editRound : shrinkEditList) {
            shrinkInfoList.addAll(editRound.editInfo.autoInfos);
        }
        for (EditRound<RoundShrinkInfo> editRound : shrinkEditList) {
            manualInfoList.addAll(editRound.editInfo.manualInfos);
        }

        for (MenuBean menu : menus) {
            // Menus without the pro mark are cleared and skipped.
            if (!menu.proBean()) {
                menu.usedPro = false;
                continue;
            }
            boolean used = false;
            for (RoundShrinkInfo.AutoShrink autoShrink : shrinkInfoList) {
                if (menu.id == 1400 && autoShrink.editShrink()) {
                    used = true;
                    break;
                }
                if (menu.id == 1401 && autoShrink.editNeckV()) {
                    used = true;
                    break;
                }
                if (menu.id == 1403 && autoShrink.editNeckH()) {
                    used = true;
                    break;
                }
            }

            for (RoundShrinkInfo.ManualShrink manualShrink : manualInfoList) {
                if (menu.id == 1402 && manualShrink.adjusted()) {
                    used = true;
                    break;
                }
            }
            // Written on each pro menu so the adapter can redraw its badge.
            menu.usedPro = used;
            result = result || used;
        }
        return result;
    }

    /**
     * 新建一个编辑 round 并加入池中
     */
    @Override
    public EditRound<RoundShrinkInfo> createRound(int id) {
        // Ties the new info to the round's id and registers the round in the pool before returning
        // it.
        EditRound<RoundShrinkInfo> editRound = new EditRound<>(id);
        editRound.editInfo = new RoundShrinkInfo(editRound.id);
        RoundPool.getInstance().addShrinkRound(editRound);
        return editRound;
    }

    @Override
    public void onRoundLoaded(RoundStep step) {
        if (step.round != null) {
            RoundPool.getInstance().addShrinkRound(step.round.instanceCopy());
        }
        updateProState(false);
    }

    @Override
    public void onSelectRound(int id) {
        RoundPool.getInstance().deleteShrinkRound(id);
    }

    public final void updateMode() {
        // Uses -1 when nothing is selected, which falls to auto mode.
        int menuId = selectedMenu != null ? selectedMenu.id : -1;
        if (menuId == MenuConst.MENU_SHRINK_MANUAL) {
            enterManualMode();
        } else {
            enterAutoMode();
        }

        updateSeekBars();
    }

    /**
     * 更新当前是否使用了pro功能
     */
    public final void updateProState(boolean needNotify) {
        // Pro counts as used only when a pro menu has edits and VipManager reports the feature
        // closed. The adapter is refreshed only while the panel is visible.
        proUsed = checkProUsed() && !VipManager.getInstance().isFeatureOpen();
        activity.updateProState(25, proUsed);
        if (menuAdapter != null && isViewVisible()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 同上
     */
    public final void refreshProState() {
        updateProState(false);
    }


    public final void resetControlCenter() {
        if (shrinkControl != null) {
            shrinkControl.setupCenter();
        }
    }

    /**
     * 返回当前人脸的自动瘦脸信息
     * 如果不存在且 needNew 为true，新建一个 RoundShrinkInfo.AutoShrink
     */
    public final RoundShrinkInfo.AutoShrink getAutoShrink(boolean needNew) {
        // Entries are kept per face and found by the global selected face. needNew is passed on to
        // getCurrentRound as well, so reading with false never creates a round or an entry.
        EditRound<RoundShrinkInfo> round = getCurrentRound(needNew);
        if (round == null) {
            return null;
        }
        RoundShrinkInfo.AutoShrink autoInfo = round.editInfo.findPersonInfo(EditStatus.selectedFace);
        if (autoInfo == null && needNew) {
            autoInfo = new RoundShrinkInfo.AutoShrink();
            autoInfo.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(autoInfo);
        }
        return autoInfo;
    }

    /**
     * 当没有新建时 返回的是之前已经编辑了的数据
     * 如果createNew = ture
     * 会把当前的形状信息添加到之前的信息里面
     */
    public final RoundShrinkInfo.ManualShrink getManualShrink(boolean createNew) {
        // Returns the round's last manual entry. With createNew, a missing entry is created at the
        // control's current center and radius.
        EditRound<RoundShrinkInfo> round = getCurrentRound(createNew);
        if (round == null) {
            return null;
        }
        RoundShrinkInfo.ManualShrink manualInfo = round.editInfo.findLastManualInfo();
        if (manualInfo == null && createNew) {
            manualInfo = new RoundShrinkInfo.ManualShrink();
            manualInfo.center = shrinkControl.getIdentityCenter();
            manualInfo.radius = shrinkControl.getIdentityRadius();
            round.editInfo.addManualInfo(manualInfo);
        }
        return manualInfo;
    }

    /**
     * Always appends, even when the last entry is unadjusted, and asks getCurrentRound to create
     * the round if needed.
     */
    public final void addManualInfo() {
        EditRound<RoundShrinkInfo> editRound = getCurrentRound(true);
        RoundShrinkInfo.ManualShrink manualInfo = new RoundShrinkInfo.ManualShrink();
        manualInfo.radius = shrinkControl.getIdentityRadius();
        manualInfo.center = shrinkControl.getIdentityCenter();
        editRound.editInfo.addManualInfo(manualInfo);
    }

    /**
     * @param menu 选中的变型菜单
     */
    public final void applyMenu(MenuBean menu, boolean withEffect) {
        // The seek bars are restored before selectedMenu changes; their setProgress calls arrive
        // with user false and store nothing.
        if (withEffect) {
            applyMenuProgress(menu); // 会setProgress改回调
        }

        boolean update = false;
        // A switch is detected when the new menu's auto or manual kind differs from the current
        // selection's. Going to auto first saves the control position into pendingManual.
        if ((isAutoMode() && !isAutoMenu(menu)) || (!isAutoMode() && isAutoMenu(menu))) {
            if (isAutoMenu(menu)) {
                recordPendingManual();
            }
            update = true;
        }

        selectedMenu = menu;

        if (update) {
            // Posted so the animated mode switch runs after this call returns, once selectedMenu
            // already holds the new menu.
            offsetVSeekBar.post(this::switchModeAnimated);
        }

        // 进入自动模式， 默认显示一个control
        if (isAutoMode() && withEffect) {
            createDefaultIdentifyView();
        }

        // getManualShrink(true) creates an entry if none exists, so manual mode always leaves at
        // least one. When the last entry is adjusted and faces were found, the control is
        // re-centred and entries are appended around a pushed step, giving the next edit a fresh
        // entry.
        if (!isAutoMode() && getManualShrink(true).adjusted() && !isNoFaceDetected()) {
            resetControlCenter();
            addManualInfo();
            pushStep();
            applyMenuProgress(selectedMenu);
            addManualInfo();
            saveControlState();
        }

        checkFaceState();

        // The control shows only for the manual menu id, so any auto menu hides it.
        setControlVisible(menu.id == MenuConst.MENU_SHRINK_MANUAL);
    }

    public final void checkFaceState() {
        if (isViewVisible() && selectedMenu != null) {
            isAutoMode();
        }
        float[] faces = DetectData.faceData.get(getCurrentRoundId());
        if (faces != null) {
            float count = faces[0];
            int faceState = count > 1.0F ? 1 : count == 1.0F ? 0 : -1;
        }
    }


    // 显示/隐藏 control
    public final void setControlVisible(boolean visible) {
        // Null-safe before initShrinkControl. INVISIBLE keeps the overlay's layout.
        if (shrinkControl != null) {
            shrinkControl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 记录 control 当前的状态
     */
    public final void saveControlState() {
        // Saves the control's current state as the baseline for later change checks.
        shrinkControl.saveInitialState();
    }

    /**
     * 每次切换菜单的时候，更新信息
     */
    public final void applyMenuProgress(MenuBean bean) {
        // A null menu hides the size bar and leaves the values alone. Icons show only for the
        // manual menu.
        if (bean == null) {
            sizeSeekBar.setVisibility(View.INVISIBLE);
            return;
        }

        sizeSeekBar.setVisibility(View.VISIBLE);
        RoundShrinkInfo.AutoShrink autoInfo = getAutoShrink(false);
        RoundShrinkInfo.ManualShrink manualInfo = getManualShrink(false);

        if (isAutoMenu(bean)) {
            sizeSeekBar.hideStartIcon();
            sizeSeekBar.hideEndIcon();
        } else {
            sizeSeekBar.showStartIcon();
            sizeSeekBar.showEndIcon();
        }

        // A menu whose entry is missing shows zero: one bar for auto menus, all three for manual.
        if (autoInfo == null && isAutoMenu(bean)) {
            sizeSeekBar.setProgress(0);
        } else if (manualInfo == null && !isAutoMenu(bean)) {
            sizeSeekBar.setProgress(0);
            offsetVSeekBar.setProgress(0);
            offsetHSeekBar.setProgress(0);
        } else {
            // Stored fractions are scaled by each bar's max: offsetV 0.25 with a max of 100 gives
            // progress 25. The manual menu id matches none of the auto branches, so it reaches the
            // manual branch.
            if (bean.id == MenuConst.MENU_SHRINK_AUTO && (autoInfo != null)) {
                sizeSeekBar.setProgress((int) (autoInfo.size * sizeSeekBar.getMax()));
            } else if (bean.id == MenuConst.MENU_NECK_LENGTH && (autoInfo != null)) {
                sizeSeekBar.setProgress((int) (autoInfo.offsetV * sizeSeekBar.getMax()));
            } else if (bean.id == 1403 && (autoInfo != null)) {
                sizeSeekBar.setProgress((int) (autoInfo.offsetH * sizeSeekBar.getMax()));
            } else if (manualInfo != null) {
                sizeSeekBar.setProgress((int) (manualInfo.size * sizeSeekBar.getMax()));
                offsetVSeekBar.setProgress((int) (manualInfo.offsetV * offsetVSeekBar.getMax()));
                offsetHSeekBar.setProgress((int) (manualInfo.offsetH * offsetHSeekBar.getMax()));
            }
        }
    }

    @Override
    public void onEditChanged() {
        // Runs only once the control exists.
        if (shrinkControl != null) {
            shrinkControl.syncCenterFromMapped();
        }
    }

    /**
     * 按当前菜单刷新滑杆
     */
    public final void updateSeekBars() {
        applyMenuProgress(selectedMenu);
    }

    public final void setControlLocation(RoundShrinkInfo.ManualShrink manualInfo) {
        shrinkControl.setLocation(manualInfo);
    }

    public final void recordPendingManual() {
        if (pendingManual != null) {
            pendingManual.center = shrinkControl.getIdentityCenter();
            pendingManual.radius = shrinkControl.getIdentityRadius();
        }
    }

    /**
     * 更新新的数据
     */
    public final void syncRound(EditRound<RoundShrinkInfo> round) {
        // The pool round with the same id must exist, because its lists are replaced from the
        // step's round.
        EditRound<RoundShrinkInfo> current = RoundPool.getInstance().findShrinkRound(round.id);
        current.editInfo.updatePersonInfos(round.editInfo.getAutoInfos());
        current.editInfo.updateManualInfos(round.editInfo.getManualInfos());
    }

    /**
     * 处理新的步骤状态
     */
    public final void applyStep(FuncStep<RoundShrinkInfo> step) {
        // The face is switched first so the render and tip use the step's face. A null step or
        // round deletes the current edit round. A missing current round gets a copy of the step's
        // round, and a round with the same id is synced in place. A different id is left as it is,
        // and only a render is requested.
        switchFaceForStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteShrinkRound(getEditId());
            clearCurrentRound();
        } else {
            EditRound<RoundShrinkInfo> current = getCurrentRound(false);
            if (current == null) {
                addRoundCopy(step.round);
            } else if (current.id == step.round.id) {
                syncRound(step.round);
            }
        }
        requestRender();
    }

    /**
     * 更新当前的编辑的人脸信息
     */
    public final void switchFaceForStep(FuncStep<RoundShrinkInfo> step) {
        // A null step falls back to face 0. Nothing happens when the face is unchanged.
        int targetIndex = step != null ? step.person : 0;
        if (targetIndex == EditStatus.selectedFace) {
            return;
        }
        // While hidden, only the global index changes; the mark view and tip are left for when the
        // panel is visible.
        if (!isViewVisible()) {
            EditStatus.selectedFace = targetIndex;
            return;
        }

        EditStatus.selectedFace = targetIndex;
        activity.getPersonMarkView().setSelectRect(EditStatus.selectedFace);
        showSwitchFaceTip();
    }

    /**
     * 根据上一个步骤记录，切换对应的照片
     */
    public final void undoOutsidePanel(RoundStep<RoundShrinkInfo> currStep, RoundStep prevStep) {
        // Reruns detection on the previous step's image, or clears the pre-pass texture when there
        // is none. A null current step clears every shrink round, while a step without a round
        // deletes none.
        if (prevStep == null || prevStep.roundImage == null) {
            imageEditor.getPrePass().clearTexture();
        } else {
            startIdentify(prevStep.roundImage.path);
        }
        if (currStep == null) {
            RoundPool.getInstance().clearShrinkRound();
        } else {
            if (currStep.round != null) {
                RoundPool.getInstance().deleteShrinkRound(currStep.round.id);
            }
        }
    }

    /**
     * 面板未显示时恢复步骤
     */
    public final void redoOutsidePanel(RoundStep<RoundShrinkInfo> step) {
        // Adds a copy of the step's round, so the step itself stays unchanged in history, then
        // reruns detection on its image.
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addShrinkRound(step.round.instanceCopy());
        }
        if (step.roundImage != null) {
            startIdentify(step.roundImage.path);
        }
    }

    /**
     * 把 round 的副本加入池中
     */
    public final void addRoundCopy(EditRound<RoundShrinkInfo> round) {
        // The copy becomes the active editRound only while the panel is visible.
        EditRound<RoundShrinkInfo> copyRound = round.instanceCopy();
        RoundPool.getInstance().addShrinkRound(copyRound);
        if (isViewVisible()) {
            editRound = copyRound;
        }
    }

    /**
     * touch事件
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (imageEditor == null) {
            return;
        }
        // While a finger is down the filter gets round id -1 and the control hides. On release the
        // edit id is restored and the control returns only in manual mode. Other actions change
        // nothing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getShrinkFilter().queueRoundId(-1);
            setControlVisible(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getShrinkFilter().queueSetRoundId(getEditId());
            setControlVisible(!isAutoMode());
        }
    }

    @Override
    public boolean canHandleBack() {
        // Once the view is inflated, the panel always claims back presses.
        if (!isViewInflated()) {
            return super.canHandleBack();
        }
        return true;
    }

    @Override
    public void initEditView() {
        if (imageEditor != null) {
            // Queues round id -1 on the shrink filter when an editor exists.
            imageEditor.getShrinkFilter().queueRoundId(-1);
        }
    }

    @Override
    public boolean isPreviewing() {
        // Reports previewing exactly when unpaid pro edits are present.
        return proUsed;
    }

    @Override
    public void onCancel() {}

    /**
     * 导出处理的统计
     */
    @Override
    public void onEditFinish() {
        // Clears history before reporting so that refreshProState reads the final pool.
        stepStack.clear();

        refreshProState();


        reportEffectUsage();
    }

    public final void reportEffectUsage() {
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.AutoShrink> shrinkInfoList = new ArrayList<>();
        hasManualEdits();
        for (EditRound<RoundShrinkInfo> editRound : shrinkEditList) {
            shrinkInfoList.addAll(editRound.editInfo.autoInfos);
        }

        List<Integer> ids = new ArrayList<>(3);

        for (RoundShrinkInfo.AutoShrink autoShrink : shrinkInfoList) {
            // Only faces 0 to 2 are counted. The ids list keeps each menu id at most once, however
            // many entries edit it.
            if (autoShrink.targetIndex > 2) continue;
            if (!ids.contains(MenuConst.MENU_SHRINK_AUTO) && autoShrink.editShrink()) {
                ids.add(MenuConst.MENU_SHRINK_AUTO);
                String.format("model_%s_done", "shrink");
            }
            if (!ids.contains(MenuConst.MENU_NECK_LENGTH) && autoShrink.editNeckV()) {
                ids.add(MenuConst.MENU_NECK_LENGTH);
                String.format("model_%s_done", "neck");
            }
            if (!ids.contains(1403) && autoShrink.editNeckH()) {
                ids.add(1403);
                String.format("model_%s_done", "side");
            }
            boolean edited = activity.isPanelEditing();
        }

        ids.isEmpty();
    }

}

/*
 * Runs the face and neck shrink editing panel: it turns menu picks, seek-bar drags and drags on an
 * on-image control into shrink values stored in rounds held by the shared RoundPool. Three
 * automatic menus work on the selected face's AutoShrink entry, and a separate manual menu works
 * on ManualShrink entries placed by the ShrinkControlView. Each finished drag, face change and
 * panel entry pushes a FuncStep with a copy of the current round onto projectorLayoutManager, and
 * onUndo and onRedo walk that stack and merge or replace the pool round. When the panel is hidden,
 * undo and redo instead act on RoundStep objects and round images. Save, done and pro state are
 * worked out by scanning every shrink round in the pool, not only the one being edited.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.transition.TransitionManager;

import butterknife.BindView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.c0.EditAnalytics;
import app.billing.EventReporter;
import app.billing.VipManager;
import com.weltetec.xt.d0.f.b0.ImageEditor;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundShrinkInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.r.MenuAdapter4;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.ShrinkControlView;
import com.weltetec.xt.w.PanelType;
import com.weltetec.xt.y.PanelEvent;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one round at a time through BaseEditPanel; menuMode, currentMenu and leaving together
 * decide whether the menu list or the manual seek area is visible.
 */
@SuppressLint("NonConstantResourceId")
public class EditShrinkPanel extends BaseEditPanel<RoundShrinkInfo> {
    /**
     * Set only by updateShrinkFlag: true when some pro menu has effects in the pool and the user
     * is not pro; isProUsed returns it.
     */
    private boolean shrinkActive;

    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.cl_seekbar_area)
    ConstraintLayout clSeekbarArea;
    @BindView(R.id.cl_adjust_other)
    ConstraintLayout mLlShrinkPanel;
    @BindView(R.id.sb_adjust)
    AdjustBubbleSeekBar sbAdjust;
    @BindView(R.id.sb_neck_updown)
    AdjustBubbleSeekBar sbNeckUpdown;
    @BindView(R.id.sb_neck_leftright)
    AdjustBubbleSeekBar sbNeckLeftright;

    /**
     * Taken from the activity in onInit; onHide deselects it and makes it invisible.
     */
    ImageView multiFaceView;

    private MenuAdapter4 menuAdapter;
    private List<MenuBean> menuList;
    /**
     * Null counts as automatic mode in isAutoMode, so a fresh panel behaves as automatic until a
     * menu is picked.
     */
    private MenuBean currentMenu;           //当前选择的model菜单
    private ShrinkControlView controlView;

    /**
     * Holder created in onShow and set to null in onHide; syncManualShrink writes the control's
     * center and radius into it only while it is non-null.
     */
    private RoundShrinkInfo.ManualShrink manualShrink;
    /**
     * Kept outside menuList, so it never appears in the recycler; it becomes currentMenu only
     * through switchMenuMode in mode 1 or selectFaceMenu.
     */
    private MenuBean manualMenu;// 手动菜单
    /**
     * 0 shows the automatic menu list, 1 shows the manual seek-bar area; switchMenuMode reads it.
     */
    private int menuMode = 0;   // 一级菜单 or 二级菜单
    /**
     * Last item picked from the recycler; switchMenuMode restores it as currentMenu when going
     * back to mode 0.
     */
    private MenuBean leaving;

    public EditShrinkPanel(ImageEditActivity activity) {
        // Registers the panel with the FACE panel type of the BODY group.
        super(activity, PanelType.BODY.FACE);
    }

    // 那一组raund中是否有使用pro了
    private boolean hasProMenuUsed() {
        // Marks each menu's usedPro flag and returns true if any pro menu has an effect in any
        // round. With no menu list yet, nothing is marked.
        if (menuList == null) {
            return false;
        }

        // Entries from every round in the pool are pooled together, so an effect left in an
        // earlier round still counts.
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();

        List<RoundShrinkInfo.AutoShrink> totalAutoShrinks = new ArrayList<>();
        List<RoundShrinkInfo.ManualShrink> totalManualShrinks = new ArrayList<>();

        for (EditRound<RoundShrinkInfo> round : shrinkEditList) {
            totalAutoShrinks.addAll(round.editInfo.autoInfos);
        }

        for (EditRound<RoundShrinkInfo> round : shrinkEditList) {
            totalManualShrinks.addAll(round.editInfo.manualInfos);
        }

        boolean result = false;
        // Free menus are always cleared. A pro menu is flagged when any pooled entry edits its
        // value; for example, menu 1401 is flagged as soon as any face in any round has a changed
        // vertical neck offset.
        for (MenuBean menuBean : menuList) {
            boolean localUse = false;   // 本地默认没用过
            if (!menuBean.pro) {        // 免费菜单不算pro使用
                menuBean.usedPro = false;
                continue;
            }

            for (RoundShrinkInfo.AutoShrink autoShrink : totalAutoShrinks) {
                if (menuBean.id == 1400 && autoShrink.editShrink()) {
                    localUse = true;
                    break;
                } else if (menuBean.id == 1401 && autoShrink.editNeckV()) {
                    localUse = true;
                    break;
                } else if (menuBean.id == 1403 && autoShrink.editNeckH()) {
                    localUse = true;
                    break;
                }
            }

            for (RoundShrinkInfo.ManualShrink manualShrink : totalManualShrinks) {
                if (menuBean.id == 1402 && manualShrink.adjusted()) {
                    localUse = true;
                    break;
                }
            }

            menuBean.usedPro = localUse;
            // OR keeps the result true once any one menu matched, while the loop still goes on to
            // set the flag of each remaining menu.
            result |= localUse;
        }
        return result;
    }

    @Override
    protected void onInit() {
        // Seek bars and menus are set up before the control view, because createControlView calls
        // setControlVisible, which checks for a null controlView.
        multiFaceView = activity.multiFaceIv;

        initSeekBars();
        initMenus();
        createControlView();
    }

    public void switchToAutoMenu() {
        // Mode 0 brings back the menu list and the last automatic item.
        menuMode = 0;
        switchMenuMode();
    }

    public void switchToManualMenu() {
        // Mode 1 shows the manual seek area and selects manualMenu.
        menuMode = 1;
        switchMenuMode();
    }

    @Override
    protected void onReset() {
        // Clears the adapter selection; with no current menu the panel then falls back to
        // automatic mode.
        resetMenuSelection();
    }

    @Override
    public void onProChanged() {
        // Outside the panel the pro flag is left as it is; it is refreshed only while the panel is
        // entered.
        if (isEntered()) {
            refreshShrinkState();
        }
    }

    @Override
    public void onRedo(EditStep step) {
        // Steps of another edit type are ignored; a null step is still handled below.
        if (step != null && step.editType != getEditType()) {
            return;
        }
        // While hidden, the RoundStep is replayed into the pool and its image is loaded, without
        // touching the panel's own step stack.
        if (!isShowing()) {
            applyRoundStep((RoundStep<RoundShrinkInfo>) step);
            refreshShrinkState();
            return;
        }
        // While showing, redo moves forward in the panel's own FuncStep stack and applies that
        // step to the current round.
        FuncStep<RoundShrinkInfo> nextStep = projectorLayoutManager.next();
        applyUndoStep(nextStep);

        updateUndoRedoState();
        refreshShrinkState();

        // The UI is refreshed after the data is restored: seek bars from the current menu, the
        // control from the last manual entry, then the control's own state.
        refreshSeekBars();
        setControlLocation(getManualShrink(false));
        refreshControlState();
    }

    @Override
    public void onSave() {
        // Nothing is reported unless the panel was entered.
        if (!isEntered()) {
            return;
        }

        boolean manualEdit = hasAnyManualAdjust();

        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.AutoShrink> totalAutoShrinks = new ArrayList<>();

        // The general save event is sent once when the pool holds at least one shrink round, even
        // one without effects.
        if (!shrinkEditList.isEmpty()) {
            EditAnalytics.shrinkSave();
        }
        for (EditRound<RoundShrinkInfo> round : shrinkEditList) {
            totalAutoShrinks.addAll(round.editInfo.autoInfos);
        }

        boolean shrinked = false;
        boolean neck = false;
        boolean side = false;

        // An entry that changes the face shrink counts only as shrink; the continue skips its neck
        // checks, so neck and side flags come only from entries without a face shrink.
        for (RoundShrinkInfo.AutoShrink editShrink : totalAutoShrinks) {
            if (editShrink.editShrink()) {
                shrinked = true;
                continue;
            }
            if (editShrink.editNeckV()) {
                neck = true;
            }
            if (editShrink.editNeckH()) {
                side = true;
            }
        }

        if (manualEdit) {
            EditAnalytics.shrinkManualSave();
        }

        if (shrinked) {
            EditAnalytics.shrinkFaceSave();
        }
        if (neck) {
            EditAnalytics.shrinkNeckSave();
        }
        if (side) {
            EditAnalytics.shrinkSideSave();
        }

        // Only face shrink or vertical neck edits mark the pro feature; a side-only edit does not.
        if (neck || shrinked) {
            EventReporter.report("savewith_shrink", "2.0.0");
            markProFeature(25);
        }
    }

    @Override
    protected void onShow() {
        // Order matters: the menu mode and neck bars are set before the default menu is chosen,
        // and the baseline step is pushed after the face and menu are in place.
        super.onShow();
        switchMenuMode();
        // 显示脖子的上下调整条
        showNeckSeekBars();
        reserveHook();
        initFaceSelection();
        selectDefaultMenu();
        updateFaceSelection();
        // 把当前的step备份一下
        pushFuncStep();
        // 清空手动调整的状态
        clearControlState();
        updateMenuMode();
        updateShrinkFlag(true);
        // A fresh holder for syncManualShrink on each entry.
        manualShrink = new RoundShrinkInfo.ManualShrink();
        EventReporter.report("shrink_enter", "2.0.0");
    }

    @Override
    public void onLayoutUpdate() {
        // The control view exists only after onInit, hence the check.
        if (controlView != null) {
            controlView.updateLayout();
        }
    }

    @Override
    public void onRelease() {

    }

    @Override
    public boolean isBackIntercepted() {
        // While entered, back is always taken by the panel instead of the default handling.
        if (isEntered()) {
            return true;
        }
        return super.isBackIntercepted();
    }

    @Override
    public void onUndo(EditStep lastStep, EditStep currentStep) {
        // While hidden, undo only acts when the step being undone belongs to this panel: it
        // reloads the image of the step now current and drops the undone step's round.
        if (!isShowing()) {
            if (lastStep != null && lastStep.editType == getEditType()) {
                restoreRoundImage((RoundStep<RoundShrinkInfo>) lastStep, (RoundStep) currentStep);
                refreshShrinkState();
            }
            return;
        }
        // While showing, undo moves back in the panel's FuncStep stack; the rest mirrors onRedo.
        FuncStep<RoundShrinkInfo> prevStep = projectorLayoutManager.prev();

        applyUndoStep(prevStep);

        updateUndoRedoState();
        refreshShrinkState();

        refreshSeekBars();
        setControlLocation(getManualShrink(false));
        refreshControlState();
    }

    @Override
    protected void clearRoundDisplay() {
        // An edit round id of -1 tells the shrink filter that no round is being edited.
        ImageEditor mImageEditor = this.imageEditor;
        if (mImageEditor != null) {
            mImageEditor.getShrinkFilter().setEditRoundId(-1);
        }
    }

    @Override
    protected void onShowEnd(boolean addRound) {
        // The entered feature follows the current menu; applyFaceProgress(true) may show the
        // identify view, and selectFaceMenu may switch to manual when face data reads 0.
        onFeatureEnter(isAutoMenuSelected() ? PanelEvent.SHRINK : PanelEvent.MANUAL_SHRINK);
        applyFaceProgress(true);
        selectFaceMenu();
    }

    @Override
    public int getEditType() {
        // Used both to filter steps in onRedo and onUndo and to tag each FuncStep this panel
        // pushes.
        return 8;
    }

    @Override
    protected void onCancel() {
        // Leaving the panel drops its step history; the pool rounds stay as they are.
        projectorLayoutManager.clear();
        refreshShrinkState();
        EventReporter.report("shrink_back", "1.4.0");
    }

    @Override
    protected void onDone() {
        // Same history clearing as cancel, followed by usage reports.
        projectorLayoutManager.clear();
        refreshShrinkState();
        reportShrinkDone();
    }

    @Override
    public PanelEvent getFeature() {
        return PanelEvent.MANUAL_SHRINK;
    }

    @Override
    protected int getStubId() {
        return R.id.stub_shrink_panel;
    }

    @Override
    protected void onFaceSelected(int faceIndex) {
        // Face rects are shown only in automatic mode, since the manual control does not follow a
        // face.
        popularAdapter = false;
        resetFaceSelection();
        if (isAutoMenuSelected()) {
            showFaceRect(faceIndex);
        }
        // Negative indexes and a tap on the already selected face change nothing; otherwise the
        // seek bars are reloaded for the new face and a step records the switch so undo can return
        // to the old face.
        if (faceIndex >= 0) {
            if (EditStatus.selectedFace != faceIndex) {
                EditStatus.selectedFace = faceIndex;
                activity.getFaceRectView().setSelectRect(faceIndex);
                refreshSeekBars();

                pushFuncStep();
            }
        }
    }

    @Override
    protected EditRound<RoundShrinkInfo> createRound(int id) {
        // Each new round is registered in the pool at once, so pool-wide scans see it before any
        // value is set.
        EditRound<RoundShrinkInfo> round = new EditRound<>(id);
        round.editInfo = new RoundShrinkInfo(round.id);

        RoundPool.getInstance().addShrinkRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteShrinkRound(roundId);
    }

    @Override
    public boolean isProUsed() {
        // Reflects the last updateShrinkFlag call; it is not recomputed here.
        return shrinkActive;
    }

    @Override
    public void onImageTouch(MotionEvent event) {
        // Press stops the filter from showing the edited round and hides the control; release
        // shows the round again and shows the control only in manual mode.
        if (imageEditor == null) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getShrinkFilter().setShowRoundId(-1);
            setControlVisible(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getShrinkFilter().setShowRoundId(getEditRoundId());
            setControlVisible(!isAutoMenuSelected());
        }
    }

    @Override
    protected IdentifyControlView showIdentifyView() {
        // Shows the identify view only when face data exists and its first value is 0; otherwise
        // returns null. The guide is posted 500 ms later and anchored to the fourth child of the
        // menu list.
        float[] progressData = PanelType.faceInfoMap.get(getFaceInfoKey());
        boolean locked = progressData != null && progressData[0] == 0;
        if (!locked) {
            return null;
        }
        IdentifyControlView view = super.showIdentifyView();
        mLlShrinkPanel.postDelayed(() -> showIdentifyGuide(view, menusRv.getChildAt(3)), 500);
        return view;
    }

    @Override
    protected void onHide() {
        // Per-entry state is dropped here, so the next onShow starts with no current menu and
        // selectDefaultMenu picks again.
        super.onHide();
        updateFaceSelection();
        multiFaceView.setSelected(false);
        multiFaceView.setVisibility(View.INVISIBLE);
        manualShrink = null;
        controlView.reset();
        setControlVisible(false);
        popularAdapter = false;
        currentMenu = null;
        leaving = null;
    }

    // 清空手动调整区域的ui
    private void clearControlState() {
        // Does nothing before the control view is created.
        if (controlView != null) {
            controlView.clear();
        }
    }

    private void resetMenuSelection() {
        // Clearing the adapter selection alone would not switch the UI; updateMenuMode applies the
        // mode.
        menuAdapter.setSelectedItem(null);
        updateMenuMode();
    }

    // 同步手动调整的状态
    private void syncManualShrink() {
        // Copies the control's current geometry so the panel-level holder matches what is on
        // screen.
        if (manualShrink != null) {
            manualShrink.center = controlView.getIdentityCenter();
            manualShrink.radius = controlView.getIdentityRadius();
        }
    }

    // 显示脖子的上下左右
    private void showNeckSeekBars() {
        // Both neck bars are shown on every entry; switchMenuMode decides whether their area is
        // visible.
        sbNeckUpdown.setVisibility(View.VISIBLE);
        sbNeckLeftright.setVisibility(View.VISIBLE);
    }

    // 提示用户 切换面部
    private void showFaceSwitchHint() {
        // selectedFace is zero-based, so face index 1 is shown as face 2 in the tip.
        String text = String.format(getString(R.string.switch_face), EditStatus.selectedFace + 1);
        activity.showTopTip(true, text);
        if (isAutoMenuSelected()) {
            showFaceRect(EditStatus.selectedFace);
        }
    }

    // 根据步骤切换选中的脸
    private void applyFaceStep(FuncStep<RoundShrinkInfo> step) {
        // A null step means face 0. While hidden, only the shared selection changes, with no rect
        // or tip.
        int targetFaceIndex = step != null ? step.person : 0;
        if (targetFaceIndex == EditStatus.selectedFace) {
            return;
        }
        if (!isShowing()) {
            EditStatus.selectedFace = targetFaceIndex;
            return;
        }
        EditStatus.selectedFace = targetFaceIndex;
        activity.getFaceRectView().setSelectRect(EditStatus.selectedFace);
        showFaceSwitchHint();
    }

    // 加载图片路径，清空图片
    private void restoreRoundImage(RoundStep<RoundShrinkInfo> step, RoundStep<RoundShrinkInfo> targetStep) {
        // The image comes from the step that becomes current; without one the image filter is
        // cleared. The undone step's round is then removed, and a null undone step clears every
        // shrink round.
        if (targetStep != null && targetStep.roundImage != null) {
            RoundStep.RoundImage roundImage = targetStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getImageFilter().clearImage();
        }

        if (step == null) {
            RoundPool.getInstance().clearShrinkRound();
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().deleteShrinkRound(step.round.id);
        }
    }

    // 刷新pro使用状态
    private void refreshShrinkState() {
        // Recomputes the pro flag and redraws the menu list.
        updateShrinkFlag(false);
    }

    /**
     * 按当前菜单刷新seekbar的状态和进度
     */
    private void refreshSeekBars() {
        // Reads values for the current menu and the selected face, without creating a round.
        updateSeekBarProgress(currentMenu);
    }


    private void setControlLocation(RoundShrinkInfo.ManualShrink shrink) {
        controlView.setLocation(shrink);
    }

    // 根据检测到的人脸数显示人脸框
    private void applyFaceProgress(boolean triggerAction) {
        // With a first value above 1, face rects are drawn around the selected face. Null or 0
        // counts as unlocked and, when asked, shows the identify view. Exactly 1 does neither, so
        // rects are hidden.
        float[] progressData = PanelType.faceInfoMap.get(getFaceInfoKey());
        boolean locked = progressData != null && progressData[0] > 1;
        boolean unlocked = progressData == null || progressData[0] == 0;

        if (unlocked && triggerAction) {
            showIdentifyView();
        }

        if (!locked) {
            hideFaceRects();
        } else {
            showFaceRects(progressData, EditStatus.selectedFace);
        }
    }

    private void updateFaceSelection() {
        // Tells the filter to show the round now being edited.
        imageEditor.getShrinkFilter().setShowRoundId(getEditRoundId());
    }

    private void mergeRoundInfo(EditRound<RoundShrinkInfo> targetRound) {
        // The pool round must exist; applyUndoStep calls this only when the current edit round has
        // the same id as the step's round.
        EditRound<RoundShrinkInfo> round = RoundPool.getInstance().findShrinkRound(targetRound.id);
        round.editInfo.updatePersonInfos(targetRound.editInfo.getAutoInfos());
        round.editInfo.updateManualInfos(targetRound.editInfo.getManualInfos());
    }

    private void setControlVisible(boolean visible) {
        if (controlView != null) {
            // INVISIBLE keeps the view in the layout so its size stays valid for later layout
            // updates.
            controlView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateMenuMode() {
        // Only menu 1402 selects manual mode; a null menu or any other id selects automatic mode,
        // and the seek bars are then reloaded.
        int id = currentMenu != null ? currentMenu.id : -1;

        if (id == 1402) {
            switchToManualMenu();
        } else {
            switchToAutoMenu();
        }
        refreshSeekBars();
    }

    private void updateShrinkFlag(boolean clear) {
        // Being pro hides pro usage entirely; otherwise any pro effect in the pool turns the flag
        // on.
        shrinkActive = hasProMenuUsed() && !VipManager.getInstance().isPro();
        activity.updateProFeature(25, shrinkActive);
        // The adapter is refreshed only while showing, so items re-read the usedPro flags just
        // set.
        if (menuAdapter != null && isShowing()) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void syncFaceProgress() {
        if (isShowing() && currentMenu != null) {
            boolean autoModeSelected = isAutoMenuSelected();
        }

        float[] progressData = PanelType.faceInfoMap.get(getFaceInfoKey());
        if (progressData != null) {
            float faceCount = progressData[0];
            // faceState maps several faces to 1, one face to 0 and none to -1.
            int faceState = faceCount > 1 ? 1 : faceCount == 1 ? 0 : -1;
        }
    }

    private void refreshControlState() {
        // Lets the control refresh its display after its data or location changed.
        controlView.updateState();
    }

    // 切换一级菜单和手动调整菜单
    private void switchMenuMode() {
        // Skipped until the views are bound and the adapter exists.
        if (clSeekbarArea != null && menusRv != null && menuAdapter != null) {
            if (menuMode == 0) {
                clSeekbarArea.setVisibility(View.INVISIBLE);
                menusRv.setVisibility(View.VISIBLE);
                // Going back to mode 0 restores the last recycler pick and reselects it in the
                // adapter.
                currentMenu = leaving;
                sbAdjust.hideStartIcon();
                sbAdjust.hideEndIcon();
                menuAdapter.selectItem(currentMenu);
            } else {
                clSeekbarArea.setVisibility(View.VISIBLE);
                menusRv.setVisibility(View.INVISIBLE);
                // Mode 1 always works on manualMenu, selected as a change so the seek bars reload.
                currentMenu = manualMenu;
                onMenuSelected(currentMenu, true);
            }
        }
    }

    /*================ SmartRv ================*/
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuClickListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {

        @Override
        public boolean onSelect(int position, MenuBean item, boolean isChange) {
            // Stored before onMenuSelected so a later return from manual mode restores this item;
            // returning true lets the adapter accept the pick.
            leaving = item;
            onMenuSelected(item, isChange);
            return true;
        }
    };

    /**
     * A null menu hides the main bar. Stored fractions are scaled by the bar maximum: size 0.35
     * with a maximum of 100 gives progress 35.
     */
    private void updateSeekBarProgress(MenuBean menu) {
        if (menu == null) {
            sbAdjust.setVisibility(View.INVISIBLE);
            return;
        }
        sbAdjust.setVisibility(View.VISIBLE);

        RoundShrinkInfo.AutoShrink autoShrink = getAutoShrink(false);
        RoundShrinkInfo.ManualShrink manualShrink = getManualShrink(false);
        // Start and end icons appear only for the manual menu.
        if (isAutoMode(menu)) {
            sbAdjust.hideStartIcon();
            sbAdjust.hideEndIcon();
        } else {
            sbAdjust.showStartIcon();
            sbAdjust.showEndIcon();
        }

        // With no entry for the selected face or round, the bars show 0 instead of a stale value.
        if (autoShrink == null && isAutoMode(menu)) {
            sbAdjust.setProgress(0);
            return;
        }
        if (manualShrink == null && !isAutoMode(menu)) {
            sbAdjust.setProgress(0);
            sbNeckUpdown.setProgress(0);
            sbNeckLeftright.setProgress(0);
            return;
        }
        // The three automatic ids each read one field; the manual menu falls to the last branch,
        // which fills all three bars.
        if (menu.id == 1400 && autoShrink != null) {                   //系统模式 瘦脸
            sbAdjust.setProgress((int) (autoShrink.size * sbAdjust.getMax()));
        } else if (menu.id == 1401 && autoShrink != null) {              //系统模式 脖子
            sbAdjust.setProgress((int) (autoShrink.offsetV * sbAdjust.getMax()));
        } else if (menu.id == 1403 && autoShrink != null) {              //系统模式 侧颈
            sbAdjust.setProgress((int) (autoShrink.offsetH * sbAdjust.getMax()));
        } else if (manualShrink != null) {                                      //手动模式
            sbAdjust.setProgress((int) (manualShrink.size * sbAdjust.getMax()));
            sbNeckUpdown.setProgress((int) (manualShrink.offsetV * sbNeckUpdown.getMax()));
            sbNeckLeftright.setProgress((int) (manualShrink.offsetH * sbNeckLeftright.getMax()));
        }
    }

    private void onMenuSelected(MenuBean menu, boolean isChange) {
        // Seek values are reloaded only on a real change, so picking the same item again keeps the
        // bars as they are.
        if (isChange) {
            updateSeekBarProgress(menu);
        }

        // Compares the old currentMenu with the new menu before it is assigned; true when exactly
        // one of the two is automatic.
        boolean modeChanged = isAutoMenuSelected() && !isAutoMode(menu) || !isAutoMenuSelected() && isAutoMode(menu);
        if (modeChanged) {
            if (isAutoMode(menu)) {
                // Leaving manual for an automatic menu saves the control geometry first.
                syncManualShrink();
            }
        }

        boolean needSwitchMode = modeChanged;
        currentMenu = menu;

        if (needSwitchMode) {
            // Posted so the mode switch and its transition run after this call has finished and
            // currentMenu is final.
            sbNeckUpdown.post(() -> {
                beginPanelTransition();
                updateMenuMode();
            });
        }

        // The identify view is only offered when an automatic menu is newly chosen.
        if (isAutoMenuSelected() && isChange) {
            showIdentifyView();
        }

        if (!isAutoMenuSelected()) {
            EventReporter.report("shrink_manual", "2.6.0");
            // getManualShrink(true) may create the round and a first entry. If the last entry
            // already has an effect and face data is not 0, new entries are started at the
            // control's location and a step is recorded.
            if (getManualShrink(true).adjusted() && !isFaceLocked()) {
                clearControlState();
                addManualShrink();
                pushFuncStep();
                updateSeekBarProgress(this.currentMenu);
                addManualShrink();
                refreshControlState();
            }
        }

        syncFaceProgress();
        if (isChange) {
            onFeatureChanged(isAutoMenuSelected() ? PanelEvent.SHRINK : PanelEvent.MANUAL_SHRINK);
        }
        // Report names are built from the menu's inner name, with an extra event when opened from
        // a model.
        EventReporter.report("shrink_" + menu.innerName, "1.4.0");
        if (activity.fromModel) {
            EventReporter.report("model_" + menu.innerName, "1.4.0");
        }

        // The control is shown only for the manual menu, id 1402.
        setControlVisible(menu.id == 1402);
    }

    /**
     * 手动调整了数据
     */
    private boolean hasManualAdjust() {
        // True only when the control was moved and the last manual entry already has an effect.
        if (controlView.isLocationChanged()) {
            RoundShrinkInfo.ManualShrink manualShrink = getManualShrink(false);
            if (manualShrink != null && manualShrink.adjusted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有任何手动调整的效果
     */
    private boolean hasAnyManualAdjust() {
        // Scans every round in the pool and stops at the first manual entry with an effect.
        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.ManualShrink> totalManualShrinks = new ArrayList<>();

        for (EditRound<RoundShrinkInfo> round : shrinkEditList) {
            totalManualShrinks.addAll(round.editInfo.manualInfos);
        }

        boolean manualEdit = false;
        for (RoundShrinkInfo.ManualShrink manualShrink : totalManualShrinks) {
            if (manualShrink.adjusted()) {
                manualEdit = true;
                break;
            }
        }
        return manualEdit;
    }

    /**
     * 添加手动调整的数据
     */
    private void addManualShrink() {
        // getEditRound(true) creates the round if needed; the new entry is added last, so
        // findLastManualInfo returns it from then on.
        EditRound<RoundShrinkInfo> round = getEditRound(true);
        RoundShrinkInfo.ManualShrink manualShrink = new RoundShrinkInfo.ManualShrink();
        manualShrink.radius = controlView.getIdentityRadius();
        manualShrink.center = controlView.getIdentityCenter();
        round.editInfo.addManualInfo(manualShrink);
    }

    private boolean isFaceLocked() {
        // True only when face data exists and its first value is 0.
        float[] progressArr = PanelType.faceInfoMap.get(getFaceInfoKey());
        return progressArr != null && progressArr[0] == 0;
    }

    // 开始隐藏和现实的过渡动画
    private void beginPanelTransition() {
        // Animates the visibility changes in the panel's next layout pass.
        TransitionManager.beginDelayedTransition(mLlShrinkPanel);
    }

    /**
     * 上报使用数据
     */
    private void reportShrinkDone() {
        // Each automatic feature is reported once across all faces and rounds, and only for face
        // indexes 0 to 2. For example, face 0 with face shrink and neck edits sends both events,
        // and the model tag ends up as the neck one, since it is set last.
        EventReporter.report("shrink_done", "1.4.0");

        List<EditRound<RoundShrinkInfo>> shrinkEditList = RoundPool.getInstance().getShrinkEditList();
        List<RoundShrinkInfo.AutoShrink> totalAutoShrinks = new ArrayList<>();

        // check manual edit
        boolean manualEdit = hasAnyManualAdjust();

        for (EditRound<RoundShrinkInfo> round : shrinkEditList) {
            totalAutoShrinks.addAll(round.editInfo.autoInfos);
        }

        // 只统计前3个脸
        List<Integer> reportedIds = new ArrayList<>(3);
        for (RoundShrinkInfo.AutoShrink autoShrink : totalAutoShrinks) {
            if (autoShrink.targetIndex > 2) {
                continue;
            }

            String modelDoneTag = null;
            if (!reportedIds.contains(1400) && autoShrink.editShrink()) {
                reportedIds.add(1400);
                modelDoneTag = String.format("model_%s_done", "shrink");
                EventReporter.report(String.format("shrink_%s_done", "shrink"), "2.0.0");
            }
            if (!reportedIds.contains(1401) && autoShrink.editNeckV()) {
                reportedIds.add(1401);
                EventReporter.report(String.format("shrink_%s_done", "neck"), "2.0.0");
                modelDoneTag = String.format("model_%s_done", "neck");
            }
            if (!reportedIds.contains(1403) && autoShrink.editNeckH()) {
                reportedIds.add(1403);
                EventReporter.report(String.format("shrink_%s_done", "side"), "2.0.0");
                modelDoneTag = String.format("model_%s_done", "side");
            }

            if (activity.fromModel && modelDoneTag != null) {
                EventReporter.report(modelDoneTag, "2.0.0");
            }
        }

        if (manualEdit) {
            EventReporter.report("shrink_manual_done", "2.6.0");
        }

        // Sent when at least one automatic feature was found in those first three faces.
        if (!reportedIds.isEmpty()) {
            EventReporter.report("shrink_donewithedit", "2.0.0");
        }
    }

    private RoundShrinkInfo.AutoShrink getAutoShrink(boolean create) {
        // Looks up the entry for the selected face; with create it makes the round and entry if
        // missing, otherwise it may return null.
        EditRound<RoundShrinkInfo> round = getEditRound(create);
        if (round == null) {
            return null;
        }
        RoundShrinkInfo.AutoShrink autoShrink = round.editInfo.findPersonInfo(EditStatus.selectedFace);
        if (autoShrink == null && create) {
            autoShrink = new RoundShrinkInfo.AutoShrink();
            autoShrink.targetIndex = EditStatus.selectedFace;
            round.editInfo.addPersonInfo(autoShrink);
        }
        return autoShrink;
    }

    private RoundShrinkInfo.ManualShrink getManualShrink(boolean create) {
        // Returns the newest manual entry; a created one starts at the control's current center
        // and radius.
        EditRound<RoundShrinkInfo> round = getEditRound(create);
        if (round == null) {
            return null;
        }
        RoundShrinkInfo.ManualShrink manualShrink = round.editInfo.findLastManualInfo();
        if (manualShrink == null && create) {
            manualShrink = new RoundShrinkInfo.ManualShrink();
            manualShrink.center = controlView.getIdentityCenter();
            manualShrink.radius = controlView.getIdentityRadius();
            round.editInfo.addManualInfo(manualShrink);
        }
        return manualShrink;
    }

// ############################# 初始化相关 ######################################

    private void createControlView() {
        // Built once, hidden, and added full size to the control layout so it covers the image
        // area.
        if (controlView == null) {
            controlView = new ShrinkControlView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            controlView.setTransformHelper(activity.getTransformHelper());
            controlView.setShrinkControlListener(controlListener);
            setControlVisible(false);
            getControlLayout().addView(controlView, params);
        }
    }

    private void initMenus() {
        // Only the three automatic menus go into the list; the manual menu is built apart.
        menuList = new ArrayList<>(3);
        MenuBean bean = new MenuBean(1400, getString(R.string.menu_shrink), R.drawable.xt_selector_shrink_menu, false, "shrink");
        menuList.add(bean);

        bean = new MenuBean(1401, getString(R.string.menu_neck), R.drawable.xt_selector_neck_menu, true, "neck");
        menuList.add(bean);

        bean = new MenuBean(1403, getString(R.string.shrink_side), R.drawable.xt_selector_shrink_neck_side, true, "side");
        menuList.add(bean);

        manualMenu = new MenuBean(1402, getString(R.string.menu_shrink_manual), R.drawable.selector_shrink_manual_menu, true, "shrink_manual");

        menuAdapter = new MenuAdapter4();
        menuAdapter.setAutoScroll(false);
        // 44 dp items with pro marks shown, so usedPro changes become visible.
        menuAdapter.setItemWidth(ScreenUtils.dpToPx(44.0F));
        menuAdapter.setTextSize(22);
        menuAdapter.setShowPro(true);
        menuAdapter.setData(menuList);
        menuAdapter.setSelectListener(menuClickListener);

        menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
        // Turning off change animations makes notifyDataSetChanged rebind items without a
        // crossfade.
        RecyclerView.ItemAnimator animator = menusRv.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        menusRv.setAdapter(menuAdapter);
    }

    private void initSeekBars() {
        // One listener serves all three bars; recordSeekBarEdit tells them apart by identity.
        sbAdjust.setSeekBarListener(seekBarListener);
        sbNeckUpdown.setSeekBarListener(seekBarListener);
        sbNeckLeftright.setSeekBarListener(seekBarListener);

        sbAdjust.setStartIcon(R.drawable.retract_icon_small);
        sbAdjust.setEndIcon(R.drawable.retract_icon_big);

        sbNeckUpdown.setStartIcon(R.drawable.retract_icon_up);
        sbNeckUpdown.setEndIcon(R.drawable.retract_icon_down);

        sbNeckLeftright.setStartIcon(R.drawable.retract_icon_right);
        sbNeckLeftright.setEndIcon(R.drawable.retract_icon_left);
    }

    private void reserveHook() {

    }

    private void selectDefaultMenu() {
        // Picks the first menu only when none is selected, so a menu kept from before is not
        // replaced.
        if (currentMenu == null) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void selectFaceMenu() {
        // When face data reads 0, the panel goes straight to the manual menu.
        float[] progressArr = PanelType.faceInfoMap.get(getFaceInfoKey());
        boolean selectBtn = progressArr != null && progressArr[0] == 0;
        if (selectBtn) {
            if (menuAdapter != null) {
                onMenuSelected(manualMenu, true);
            }
        }
    }

    private boolean isAutoMenuSelected() {
        return isAutoMode(currentMenu);
    }

    /**
     * Null counts as automatic; only id 1402 is manual.
     */
    private boolean isAutoMode(MenuBean menuBean) {
        return menuBean == null || menuBean.id != 1402;
    }

    private final ShrinkControlView.ShrinkControlListener controlListener = new ShrinkControlView.ShrinkControlListener() {
        @Override
        public void onReset() {
            // Zeros every bar when the control resets.
            sbAdjust.setProgress(0);
            sbNeckUpdown.setProgress(0);
            sbNeckLeftright.setProgress(0);
        }

        @Override
        public void onLocationChanged() {
            // Keeps the holder in step with every move of the control.
            syncManualShrink();
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write data. setProgress calls from refreshSeekBars do not write back
            // into the round. Writes closer together than 41 ms are skipped.
            if (fromUser && !ClickThrottle.isThrottled(41L)) {
                recordSeekBarEdit(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Marks the activity as adjusting and hides the control during the drag.
            activity.setAdjusting(true);
            setControlVisible(false);

            if (!isAutoMenuSelected()) {
                // In manual mode, a moved control with an existing effect starts a new entry at
                // the new spot and records a step, so the earlier entry stays where it was.
                if (hasManualAdjust()) {
                    addManualShrink();
                    pushFuncStep();
                }
            }
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // The last write skips the throttle, so the final value is always stored before the
            // step is pushed.
            recordSeekBarEdit(seekBar);

            activity.setAdjusting(false);
            refreshControlState();
            pushFuncStep();                 // 记录步骤，做撤销和重做

            refreshShrinkState();
            setControlVisible(!isAutoMenuSelected());
        }
    };

    // seekbar 事件发生后，及时记录数据
    private void recordSeekBarEdit(AdjustBubbleSeekBar seekBar) {
        // With no menu selected, the drag is ignored.
        if (currentMenu == null) {
            return;
        }
        // Progress maps to a 0 to 1 fraction by dividing by 100: progress 40 stores 0.4.
        float progress = seekBar.getProgress();

        // 系统模式
        if (isAutoMenuSelected()) {
            // 获取当前round 不存在就新建
            RoundShrinkInfo.AutoShrink autoShrink = getAutoShrink(true);
            // The automatic field is chosen by menu id, with the entry created for the selected
            // face if needed.
            if (currentMenu.id == 1400) {
                autoShrink.size = progress / 100f;
            } else if (currentMenu.id == 1401) {
                autoShrink.offsetV = progress / 100f;
            } else if (currentMenu.id == 1403) {
                autoShrink.offsetH = progress / 100f;
            }
        }
        // 手动模式
        if (!isAutoMenuSelected()) {
            RoundShrinkInfo.ManualShrink manualShrink = getManualShrink(true);
            // Each manual write also stores the control's current geometry, so the entry follows
            // where the control now sits.
            manualShrink.center = controlView.getIdentityCenter();
            manualShrink.radius = controlView.getIdentityRadius();
            if (seekBar == sbAdjust) {
                manualShrink.size = progress / 100f;
            } else if (seekBar == sbNeckUpdown) {
                manualShrink.offsetV = progress / 100f;
            } else if (seekBar == sbNeckLeftright) {
                manualShrink.offsetH = progress / 100f;
            }
        }

        // Redraws so the new value shows while dragging.
        requestRender();
    }

    /**
     * 用于撤销和重做功能
     */
    private void pushFuncStep() {
        // The step keeps the result of instanceCopy rather than the pool round itself; with no
        // round yet it keeps null, and undoing to it deletes the round.
        EditRound<RoundShrinkInfo> round = RoundPool.getInstance().findShrinkRound(this.getEditRoundId());
        EditRound<RoundShrinkInfo> roundCopy = round != null ? round.instanceCopy() : null;
        FuncStep<RoundShrinkInfo> step = new FuncStep<>(getEditType(), roundCopy, EditStatus.selectedFace);
        projectorLayoutManager.push(step);
        updateUndoRedoState();
    }

    private void addRoundCopy(EditRound<RoundShrinkInfo> targetRound) {
        // The copy becomes the edit round only while showing; otherwise it is just added to the
        // pool.
        EditRound<RoundShrinkInfo> roundCopy = targetRound.instanceCopy();
        RoundPool.getInstance().addShrinkRound(roundCopy);
        if (isShowing()) {
            currentRound = roundCopy;
        }
    }

    private void applyUndoStep(FuncStep<RoundShrinkInfo> step) {
        // The face is switched first. A step without a round deletes the current one; with no
        // current round the step's round is added; a matching id is merged; a different id leaves
        // the pool unchanged.
        applyFaceStep(step);
        if (step == null || step.round == null) {
            RoundPool.getInstance().deleteShrinkRound(this.getEditRoundId());
            resetEditRound();
        } else {
            EditRound<RoundShrinkInfo> round = this.getEditRound(false);
            if (round == null) {
                addRoundCopy(step.round);
            } else if (round.id == step.round.id) {
                mergeRoundInfo(step.round);
            }
        }
        requestRender();
    }

    private void applyRoundStep(RoundStep<RoundShrinkInfo> roundStep) {
        // Null steps are ignored; the round copy and the image are restored independently.
        if (roundStep == null) {
            return;
        }
        if (roundStep.round != null) {
            RoundPool.getInstance().addShrinkRound(roundStep.round.instanceCopy());
        }
        if (roundStep.roundImage != null) {
            RoundStep.RoundImage roundImage = roundStep.roundImage;
            loadRoundImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    private void updateUndoRedoState() {
        // The activity's undo and redo buttons follow the panel's own step stack.
        activity.updateUndoRedo(projectorLayoutManager.hasPrev(), projectorLayoutManager.hasNext());
    }

    @Override
    public void onRoundRestore(RoundStep roundStep) {
        // A copy of the step's round is added to the pool and the pro flag is recomputed without a
        // full UI refresh.
        if (roundStep.round != null) {
            RoundPool.getInstance().addShrinkRound(roundStep.round.instanceCopy());
        }
        updateShrinkFlag(false);
    }

}

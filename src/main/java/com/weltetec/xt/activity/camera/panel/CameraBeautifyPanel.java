/*
 * Runs the camera beautify panel, which has a row of tabs for beauty, body and face retouch, a row
 * of menus for the current tab, and two seek bars that edit intensities in one BeautyInfo, one
 * BodyInfo and one FaceRetouchInfo. Choosing a tab fills the menu row. Choosing a menu records it
 * as that tab's edit mode and shows the seek bar that fits it. Each seek bar change writes into
 * the matching info object, and syncEditInfoToCache then hands all three to the camera filters on
 * the render thread. The infos are restored from and saved to the activity's CameraEditInfo.
 * Face-detection callbacks drive a tip view, and save and shoot events send per-menu analytics.
 */
package com.weltetec.xt.activity.camera.panel;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import common.resource.download.feature.ProFeatureManager;
import common.resource.download.feature.FeatureType;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.manager.FilterHelper;
import com.weltetec.xt.manager.MenuDataHolder;
import com.weltetec.xt.manager.resource.EffectResourceManager;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.FaceMenuBean;
import com.weltetec.xt.bean.MenuBean;
import app.billing.VipManager;
import app.billing.EventReporter;
import app.util.ThreadUtils;
import app.util.LanguageUtils;
import com.weltetec.xt.util.ArgumentChecker;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.util.RecyclerScrollHelper;
import app.util.ClickThrottle;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.model.camera.BeautyInfo;
import com.weltetec.xt.model.camera.BodyInfo;
import com.weltetec.xt.model.camera.CameraEditInfo;
import com.weltetec.xt.model.camera.FaceRetouchInfo;
import app.ui.adapter.TabListAdapter;
import app.ui.adapter.MenuListAdapter;
import com.weltetec.xt.adapter.BaseMenuAdapter;
import com.weltetec.xt.config.ActionGuard;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.feature.PanelType;
import com.weltetec.xt.feature.face.FaceReshapeType;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Most branches key on the selected tab id. Face-retouch categories are matched by
 * isFaceRetouchMenu as well as by tab id 24, so most checks test both.
 */
@SuppressLint("NonConstantResourceId")
public class CameraBeautifyPanel extends BaseFilterPanel {
    @BindView(R.id.tabRv)
    SmartRecyclerView tabRv;
    @BindView(R.id.menus_rv)
    SmartRecyclerView menusRv;
    @BindView(R.id.split_view)
    View splitView;

    /**
     * The primary bar handles one-direction adjustments and the secondary bar, built with its
     * third constructor flag set, handles two-direction ones. refreshSeekBarProgress makes at most
     * one of them visible at a time.
     */
    private AdjustBubbleSeekBar primarySeekBar;
    private AdjustBubbleSeekBar secondarySeekBar;

    // tabs menus
    private TabListAdapter tabAdapter;
    private MenuListAdapter menuAdapter;
    /**
     * Top-level tab entries come from MenuDataHolder. Each entry has subMenuBeans, and the
     * sub-entries of tab 24 carry their own nested subMenuBeans.
     */
    private List<MenuBean> menuList;
    /**
     * This can be a top-level tab or, after a face-retouch entry is expanded in onSelect, that
     * entry itself, so face category ids also show up here.
     */
    private MenuBean selectedTab;
    private MenuBean selectedMenu;
    /**
     * Holds the last menu chosen in each tab, written by saveEditMode. When ensureEditInfos
     * creates an info, it takes its editMode id from these.
     */
    private MenuBean beautyMenu, bodyMenu, faceMenu;

    // adjusted infos
    private BeautyInfo beautyInfo;
    private BodyInfo bodyInfo;
    private FaceRetouchInfo faceRetouchInfo;
    /**
     * The tab id used by reset, default checks and restoreTabSelection. It is copied from and to
     * CameraEditInfo, and it can hold a face category id as well as 7, 1 or 24.
     */
    private int beautyTabId;

    /**
     * -1 means no orientation has been seen since onShow, so the next onOrientationChanged only
     * lifts the focal-length label once.
     */
    private int lastRotation = -1;
    /**
     * Raised on every detect callback. A posted UI update applies only if its captured value still
     * equals this, so only the newest one in a burst counts.
     */
    private int seekRequestCounter = 0;
    /**
     * The last face-detection state shown to the user. The tip is changed only when a callback
     * reports a different value.
     */
    private boolean faceDetected = false;
    public TextView toastView;

    public CameraBeautifyPanel(CameraActivity activity) {
        super(activity, "beautify");
    }

    /**
     * All four filters report detection results to the same handler. onHide clears the listeners
     * by passing null, so each show registers them again.
     */
    private void registerEditListeners() {
        cameraController.getBeautyFilter().setDetectListener(v -> onIdentifyChanged(v));
        cameraController.getFaceRetouchFilter().setDetectListener(v -> onIdentifyChanged(v));
        cameraController.getBodyFilter().setDetectListener(v -> onIdentifyChanged(v));
        cameraController.getHeadRetouchFilter().setDetectListener(v -> onIdentifyChanged(v));
    }

    /**
     * Creates any missing info, taking its editMode from the last chosen menu of its tab, or -1
     * when there is none. The lazy getters below leave editMode untouched, so this is the path to
     * use before a drag.
     */
    private void ensureEditInfos() {
        if (beautyInfo == null) {
            beautyInfo = new BeautyInfo();
            beautyInfo.editMode = beautyEditModeId();
        }
        if (bodyInfo == null) {
            bodyInfo = new BodyInfo();
            bodyInfo.editMode = bodyEditModeId();
        }
        if (faceRetouchInfo == null) {
            faceRetouchInfo = new FaceRetouchInfo();
            faceRetouchInfo.editMode = faceEditModeId();
            faceRetouchInfo.updateRecentMode(selectedTab, faceMenu);
        }
    }

    ///////////////  initialization 初始化  ///////////////////////////////
    private void initAdapters() {
        // Change animations are turned off so that the frequent notifyItemChanged calls for
        // progress and edit dots redraw rows without a cross-fade.
        tabAdapter = new TabListAdapter();
        tabAdapter.setTabSelectListener(tabSelectListener);
        // The layout manager and adapter are attached only when the RecyclerView and its item
        // animator are present.
        if (tabRv != null && tabRv.getItemAnimator() != null) {
            ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
            tabRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            tabRv.setAdapter(tabAdapter);
        }

        menuAdapter = new MenuListAdapter();
        menuAdapter.setShowText(true);
        menuAdapter.setShowEditDot(true);
        menuAdapter.setMenuSelectListener(menuSelectListener);
        menuAdapter.setTransparentStyle(true);
        if (menusRv != null && menusRv.getItemAnimator() != null) {
            ((SimpleItemAnimator) menusRv.getItemAnimator()).setSupportsChangeAnimations(false);
            menusRv.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL));
            menusRv.setAdapter(menuAdapter);
        }

        // This needs tabAdapter to exist already, because setMenuData returns early while it is
        // null.
        setupMenuData();
    }

    /**
     * Builds both bars once and adds them to activity.rootView. Layout fields e and h are set to
     * PARENT_ID, and l and i are set to contrastIv's id. The margins are 15 dp and 63 dp, swapped
     * when LanguageUtils.isRtl(). Both bars start hidden at progress 0 and share seekBarListener,
     * so the listener works from the bar passed to it.
     */
    private void createSeekBars() {
        if (activity == null) {
            return;
        }

        if (primarySeekBar == null) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.e = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.l = activity.contrastIv.getId();
            layoutParams.h = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.i = activity.contrastIv.getId();
            if (LanguageUtils.isRtl()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(63);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15);
                layoutParams.rightMargin = ScreenUtils.dpToPx(63);
            }
            primarySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            primarySeekBar.setSeekBarElevation(2.0F);
            primarySeekBar.setGapSize(ScreenUtils.dpToPx(7));
            activity.rootView.addView(primarySeekBar, layoutParams);
            primarySeekBar.setProgress(0);
            showPrimarySeekBar(false);
            primarySeekBar.setSeekBarListener(seekBarListener);
        }

        if (secondarySeekBar == null) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.e = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.l = activity.contrastIv.getId();
            layoutParams.h = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.i = activity.contrastIv.getId();
            if (LanguageUtils.isRtl()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(63);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15);
                layoutParams.rightMargin = ScreenUtils.dpToPx(63);
            }
            // Differs from the primary bar in the third constructor flag, its track drawable and
            // its progress text colour.
            secondarySeekBar = new AdjustBubbleSeekBar(activity, null, true, true);
            secondarySeekBar.setSeekBarElevation(2.0F);
            secondarySeekBar.setGapSize(ScreenUtils.dpToPx(7));
            secondarySeekBar.setTrackDrawable(R.drawable.xt_seekbar_cam_adjust);
            secondarySeekBar.setProgressTextColor("#FFBE83");
            activity.rootView.addView(secondarySeekBar, layoutParams);
            secondarySeekBar.setProgress(0);
            showSecondarySeekBar(false);
            secondarySeekBar.setSeekBarListener(seekBarListener);
        }
    }

    ///////////////  utility  奇怪的工具  ///////////////////////////////
    private boolean isBodySlimMenu(int menuId) {
        // Used only to decide whether to show the one-time body slim tip in showBodySlimTip.
        return menuId == 1203 || menuId == 1200 || menuId == 1201 || menuId == 1202;
    }

    /**
     * On the beauty tab, every menu except 414 is one-direction. On the body tab, only 2020 and
     * 2022 are. For a face category, the FaceMenuBean's isOneDir flag decides. Any other tab gives
     * false, and having no tab or no menu selected gives true. The result picks the seek bar and
     * the intensity mapping used by getCurrentIntensity and applyIntensity.
     */
    private boolean isOneDirectionAdjust() {
        if (selectedMenu != null && selectedTab != null) {
            if (selectedTab.id == 7) {
                return selectedMenu.id != 414;
            } else if (selectedTab.id == 1) {
                return selectedMenu.id == 2020 || selectedMenu.id == 2022;
            } else if (isFaceRetouchMenu(selectedTab.id)) {
                ArgumentChecker.checkArgument(selectedMenu instanceof FaceMenuBean);
                // The cast runs only for FaceMenuBean instances. Any other bean type does not read
                // isOneDir.
                if (selectedMenu instanceof FaceMenuBean) {
                    return ((FaceMenuBean) selectedMenu).isOneDir;
                }
            }
            return false;
        }
        return true;

    }

    /**
     * The argument is a tab id, as beautyTabId is passed by every caller. An unknown id returns
     * false, which makes callers enable reset: beautyTabId 9 gives isMenuDefault false and then
     * setResetEnabled(true).
     */
    private boolean isMenuDefault(int menuId) {
        // tab ids: 7 beauty, 1 body, 24 face retouch
        switch (menuId) {
            case 7:
                return getBeautyInfo().isDefault();

            case 1:
                return getBodyInfo().isDefault();

            case 24:
                return getFaceRetouchInfo().isDefault();

            default:
                if (isFaceRetouchMenu(menuId)) {
                    return getFaceRetouchInfo().isDefault();
                } else {
                    return false;
                }
        }
    }

    ///////////////  menu operation 菜单操作  ///////////////////////////////
    private boolean isFaceRetouchMenu(int menuId) {
        // Menu ids are compared with FaceReshapeType ordinals, so a face category id is the enum
        // constant's position. Reordering the enum changes which ids match.
        return menuId == FaceReshapeType.RESHAPE_TYPE_SHAPE.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_FACE.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_NOSE.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_LIPS.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_EYES.ordinal()
                || menuId == FaceReshapeType.RESHAPE_TYPE_EYEBROWS.ordinal();

    }

    private boolean isFaceShapeMenu(int subMenuId) {
        // Matches the face-shape sub-menus by ordinal in the same way. It is only consulted for
        // the one-time face shape tip.
        return subMenuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_NATURAL.ordinal()
                || subMenuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_OVAL.ordinal()
                || subMenuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_RECTANGLE.ordinal()
                || subMenuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_ROUND.ordinal()
                || subMenuId == FaceReshapeType.RESHAPE_TYPE_SHAPE_JAWLINE.ordinal();
    }

    private void syncEditInfoToCache() {
        if (cameraController == null) {
            return;
        }
        // The activity is notified first. The enabled flags are then computed on the calling
        // thread, so the render-thread task uses values from the time of this call.
        activity.onBeautyParamsChanged();
        boolean beautyAdjusted = beautyInfo != null && beautyInfo.isAdjusted();
        boolean fcAdjusted = faceRetouchInfo != null && faceRetouchInfo.isAdjust();
        boolean bodyAdjusted = bodyInfo != null && bodyInfo.isBodyAdjust();
        boolean slimAdjusted = bodyInfo != null && bodyInfo.isShrinkAdjust();
        // Face info goes to the two face filters through a separate copyInstance() call each.
        // Beauty and body info go over as the panel's own references.
        cameraController.runOnRenderThread(() -> {
            cameraController.getBeautyFilter().setEnabled(beautyAdjusted);
            cameraController.getBeautyFilter().setBeautyInfo(beautyInfo);

            cameraController.getFaceRetouchFilter().setEnabled(fcAdjusted);
            cameraController.getFaceRetouchFilter().setFaceRetouchInfo(faceRetouchInfo.copyInstance());

            cameraController.getHeadRetouchFilter().setEnabled(fcAdjusted);
            cameraController.getHeadRetouchFilter().setFaceRetouchInfo(faceRetouchInfo.copyInstance());

            // The body filter stays on when either the body or the shrink adjustment is set.
            cameraController.getBodyFilter().setEnabled(bodyAdjusted || slimAdjusted);
            cameraController.getBodyFilter().setBodyInfo(bodyInfo);
        });
    }

    // event callbacks 事件回调
    private final TabListAdapter.TabSelectListener tabSelectListener = (position, tabBean) -> selectTab(position);

    /**
     * Has three outcomes. A missing downloadable resource starts or joins a download and rejects
     * the tap with false. A face-retouch entry with sub-menus expands in place, becomes
     * selectedTab and auto-selects its first child, again returning false. Any other menu is
     * selected through selectSubMenu and returns true.
     */
    private final BaseMenuAdapter.MenuSelectListener<MenuBean> menuSelectListener = new BaseMenuAdapter.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int position, final MenuBean bean, boolean refreshToCenter) {
            // A null feature type means the menu needs no downloaded resource and goes straight to
            // selection.
            FeatureType featureType = EffectResourceManager.getFeatureType(bean.id);
            if (featureType != null && !ProFeatureManager.getInstance().isDownloaded(featureType)) {
                // resource not ready yet: download it first
                ProFeatureManager.DownloadCallback featureListener = new ProFeatureManager.DownloadCallback() {
                    @Override
                    public void onFailed() {
                        // Download callbacks are moved to the UI thread and dropped once the panel
                        // is invalid, so adapter calls never hit a torn-down panel.
                        ThreadUtils.runOnUiThread(() -> {
                            if (isPanelInvalid()) {
                                return;
                            }
                            menuAdapter.notifyItemChanged(position);
                            ToastUtils.show(activity.getString(R.string.net_error));
                        });
                    }

                    @Override
                    public void onProgress(float progress) {
                        ThreadUtils.runOnUiThread(() -> {
                            if (isPanelInvalid()) {
                                return;
                            }
                            menuAdapter.notifyItemChanged(position);
                        });
                    }

                    @Override
                    public void onSuccess() {
                        ThreadUtils.runOnUiThread(() -> {
                            if (isPanelInvalid()) {
                                return;
                            }
                            menuAdapter.notifyDataSetChanged();
                        });
                    }
                };
                // An in-progress download gets this callback added to it rather than a second
                // download for the same feature.
                if (ProFeatureManager.getInstance().isDownloading(featureType)) {
                    ProFeatureManager.getInstance().addCallback(featureType, featureListener);
                } else {
                    ProFeatureManager.getInstance().download(featureType, featureListener);
                }
                // Posted so the row redraw runs after the current selection call has returned to
                // the adapter.
                panelView.post(() -> {
                    menuAdapter.notifyItemChanged(position);
                });
                return false;
            }

            if (bean != null && bean.subMenuBeans != null && bean.subMenuBeans.size() != 0 && isFaceRetouchMenu(bean.id)) {
                // reset selected menu to null
                selectedMenu = null;
                selectedTab = bean;

                // adjust scroll-x
                boolean isStartMenu = menuAdapter.expandMenu(position, bean);
                // The first expanded child sits one row after getExpandPosition(). That row is
                // passed to selectSubMenu, and the scroll-to-left target is the expand position
                // itself.
                int scrollPosition = menuAdapter.getExpandPosition() + 1;
                if (isStartMenu) {
                    menusRv.scrollToLeft(scrollPosition - 1);
                } else {
                    RecyclerScrollHelper.scrollToCenter(menusRv, position, true);
                }
                // Both bars are hidden here. selectSubMenu re-shows the one that matches the first
                // child, if there is one.
                showPrimarySeekBar(false);
                showSecondarySeekBar(false);

                // Widths are recomputed because expanding changed the number of rows in the list.
                menuAdapter.calcItemWidth(activity, ScreenUtils.getScreenWidth());
                menuAdapter.notifyExpandChanged();

                MenuBean menuBean = menuAdapter.getFirstExpandedMenu();
                if (menuBean != null) {
                    selectSubMenu(scrollPosition, menuBean, true);
                }
                return false;
            }
            selectSubMenu(position, bean, refreshToCenter);
            return true;
        }
    };

    /**
     * Progress is normalised by the bar's max, so 30 of 100 becomes 0.3. Updates during a drag are
     * skipped while ClickThrottle is throttled, but onStopTrackingTouch always applies the final
     * progress and refreshes the edit dots, so the end value is never lost.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar bar, int progrssss, boolean fromUser) {

            if (!ClickThrottle.isThrottled()) {
                applyIntensity(progrssss / (float) bar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(AdjustBubbleSeekBar seekBar) {
            // Makes sure all three infos exist before the first progress callback writes into
            // them.
            ensureEditInfos();
        }

        @Override
        public void onStopTrackingTouch(AdjustBubbleSeekBar seekBar) {
            applyIntensity(seekBar.getProgress() / (float) seekBar.getMax());
            refreshEditedFlags();
        }
    };


    /**
     * A linear search that returns the first entry with the id. It returns null for a null or
     * empty list and when nothing matches.
     */
    private MenuBean findMenuById(List<MenuBean> menus, int menuId) {
        if (menus == null || menus.isEmpty()) {
            return null;
        }
        for (MenuBean menu : menus) {
            if (menu.id == menuId) {
                return menu;
            }
        }
        return null;
    }

    /**
     * Same search as findMenuById but returns the position, or -1 for a null or empty list and
     * when nothing matches.
     */
    private int indexOfMenu(List<MenuBean> menus, int menuId) {
        if (menus == null || menus.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menus.size(); i++) {
            if (menus.get(i).id == menuId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * These getters create a bare info on demand without setting editMode, unlike ensureEditInfos.
     * Every read path can therefore call them without a null check.
     */
    private BeautyInfo getBeautyInfo() {
        if (beautyInfo == null) {
            beautyInfo = new BeautyInfo();
        }
        return beautyInfo;
    }

    private BodyInfo getBodyInfo() {
        if (bodyInfo == null) {
            bodyInfo = new BodyInfo();
        }
        return bodyInfo;
    }

    private FaceRetouchInfo getFaceRetouchInfo() {
        if (faceRetouchInfo == null) {
            faceRetouchInfo = new FaceRetouchInfo();
        }
        return faceRetouchInfo;
    }

    /**
     * Gives -1 when no menu has been chosen in the tab yet, and selectEditingMenu treats -1 as "no
     * remembered menu".
     */
    private int beautyEditModeId() {
        return beautyMenu != null ? beautyMenu.id : -1;
    }

    private int bodyEditModeId() {
        return bodyMenu != null ? bodyMenu.id : -1;
    }

    private int faceEditModeId() {
        return faceMenu != null ? faceMenu.id : -1;
    }

    ///////////////  panel events  面板相关事件  ///////////////////////////////
    private void loadEditInfo() {
        // Restores state only when the activity's CameraEditInfo has all three infos. Otherwise
        // every info is reset to default. An existing info is not replaced: only valid intensities
        // are copied into it, so references held elsewhere stay current.
        if (activity == null) {
            return;
        }
        // The menus are loaded here as well, so that the lookup of tab 24 for clearing pro data
        // has entries even before setMenuData has run.
        if (menuList == null || menuList.isEmpty()) {
            menuList = new ArrayList<>(3);
            MenuDataHolder.loadMenus(menuList);
        }
        CameraEditInfo cameraEditInfo = activity.getCameraEditInfo();
        if (cameraEditInfo != null && cameraEditInfo.beautyInfo != null && cameraEditInfo.bodyInfo != null && cameraEditInfo.faceRetouchInfo != null) {
            if (beautyInfo == null) {
                beautyInfo = cameraEditInfo.beautyInfo.instanceCopy();
            } else {
                beautyInfo.copyPresetValidIntensities(cameraEditInfo.beautyInfo);
            }
            if (bodyInfo == null) {
                bodyInfo = cameraEditInfo.bodyInfo.instanceCopy();
            } else {
                bodyInfo.copyValidIntensities(cameraEditInfo.bodyInfo);
            }
            if (faceRetouchInfo == null) {
                faceRetouchInfo = cameraEditInfo.faceRetouchInfo.copyInstance();
            } else {
                faceRetouchInfo.copyValidIntensities(cameraEditInfo.faceRetouchInfo);
            }

            beautyTabId = cameraEditInfo.beautyTabId;

            // Without VIP, pro values are cleared from beauty and body. Face pro data is cleared
            // against the sub-menus of tab 24, and only when that tab is present.
            if (!VipManager.getInstance().isVip()) {
                beautyInfo.clearProData();
                bodyInfo.clearProData();
                MenuBean headEntry = findMenuById(menuList, 24);
                if (headEntry != null && headEntry.subMenuBeans != null) {
                    faceRetouchInfo.clearProData(headEntry.subMenuBeans);
                }
            }

            // Progress and tab selection are restored before the sync, so the UI and the filters
            // agree. The change callback, reset button and edit dots follow once the state is
            // final.
            refreshSeekBarProgress();
            restoreTabSelection();
            syncEditInfoToCache();

            onEditChanged();
            setResetEnabled(!isMenuDefault(beautyTabId));
            refreshEditedFlags();
        } else {
            // Setting beautyTabId to 24 before the reset makes the next restoreTabSelection open
            // the face tab when the feature intent asks for it.
            if (activity.featureIntent != null && activity.featureIntent.menuId == 24) {
                beautyTabId = 24;
            }
            resetEdits(true);
        }
    }

    /**
     * Redraws every menu row after the pro state changes, but only once the panel has been
     * initialised and the adapter exists.
     */
    @Override
    public void refreshProState() {
        if (!isInitialized()) {
            return;
        }
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSave() {
        reportEditStats("_save");
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Both values are reset so that the onOrientationChanged call below counts as the first
        // rotation of this show and lifts the focal-length label exactly once.
        seekRequestCounter = 0;
        lastRotation = -1;
        if (activity != null) {
            onUiModeChanged(activity.getUiMode());
            onOrientationChanged(activity.getOrientation());
        }

        restoreTabSelection();
        setResetEnabled(!isMenuDefault(beautyTabId));
        refreshEditedFlags();

        // track event
        EventReporter.report("cam_beautify", "4.2.0");
        EventReporter.report("cam_beautify_menu_pop", "4.2.0");
        int cameraMode = activity.getModeManager().getCameraMode();
        if (cameraMode == 0) {
            EventReporter.report("cam_photo_beautify", "4.2.0");
            EventReporter.report("cam_photo_beautify_menu_pop", "4.2.0");
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_beautify", "4.2.0");
            EventReporter.report("cam_video_beautify_menu_pop", "4.2.0");
        }

        // A face counts as present when faceInfo exists and its first element is positive.
        // Otherwise the identify-failure tip is shown straight away.
        faceDetected = PanelType.detectInfo.faceInfo != null && PanelType.detectInfo.faceInfo[0] > 0;
        if (!faceDetected) {
            showTipView(true, getString(R.string.cam_identify_fail));
        }

        // Detection listeners are attached last, and only when a camera controller exists. onHide
        // removes them again.
        if (cameraController == null) {
            return;
        }
        registerEditListeners();
    }

    @Override
    public void onShoot() {
        reportEditStats("_shoot");
    }

    /**
     * Uses the lazy getter, so an info that was never created counts as default.
     */
    public boolean isBeautyNonDefault() {
        return !getBeautyInfo().isDefault();
    }

    /**
     * Stores the panel's own info objects rather than copies, together with the selected tab's id,
     * or -1 when no tab is selected.
     */
    @Override
    public void saveEditInfo(CameraEditInfo cameraEditInfo) {
        cameraEditInfo.beautyInfo = getBeautyInfo();
        cameraEditInfo.bodyInfo = getBodyInfo();
        cameraEditInfo.faceRetouchInfo = getFaceRetouchInfo();
        cameraEditInfo.beautyTabId = selectedTab != null ? selectedTab.id : -1;
    }

    public boolean isFaceRetouchNonDefault() {
        return !getFaceRetouchInfo().isDefault();
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        // Photo mode is uiMode 0. An active ActionGuard forces the photo styling in any mode. The
        // first colour string is used for photo styling and the second otherwise.
        boolean isPhotoMode = uiMode == 0;
        if (ActionGuard.isActive()) {
            isPhotoMode = true;
        }
        if (tabAdapter != null) {
            tabAdapter.setTransparentStyle(isPhotoMode);
        }
        if (menuAdapter != null) {
            menuAdapter.setTransparentStyle(isPhotoMode);
        }
        if (splitView != null) {
            if (isPhotoMode) {
                splitView.setBackgroundColor(Color.parseColor("#33F0EEE9"));
            } else {
                splitView.setBackgroundColor(Color.parseColor("#CCF0EEE9"));
            }
        }
    }

    /**
     * Reports only the body flag. isAdjusted below covers the shrink flag instead.
     */
    @Override
    public boolean isBodyAdjusted() {
        return bodyInfo != null && bodyInfo.isBodyAdjust();
    }

    @Override
    public boolean isAdjusted() {
        // The body part of this check uses isShrinkAdjust, not isBodyAdjust. The body flag is
        // exposed separately through isBodyAdjusted.
        boolean beautyAdjusted = beautyInfo != null && beautyInfo.isAdjusted();
        boolean fcAdjusted = faceRetouchInfo != null && faceRetouchInfo.isAdjust();
        boolean bodyAdjusted = bodyInfo != null && bodyInfo.isShrinkAdjust();
        return beautyAdjusted || fcAdjusted || bodyAdjusted;
    }

    @Override
    protected boolean supportsReset() {
        return true;
    }

    @Override
    protected boolean supportsContrast() {
        return super.supportsContrast();
    }

    @Override
    protected void onReset() {
        // Only the info that owns the current tab has its intensities reset. resetEdits(false)
        // then applies trySetToDefault to that same info and refreshes the UI.
        if (beautyTabId == 7) {
            getBeautyInfo().resetIntensities();
        } else if (beautyTabId == 24 || isFaceRetouchMenu(beautyTabId)) {
            getFaceRetouchInfo().resetIntensities();
        } else if (beautyTabId == 1) {
            getBodyInfo().resetIntensities();
        }
        resetEdits(false);
    }

    /**
     * For each of tabs 7, 1 and 24 that exists in menuList, sends an event per adjusted item and
     * then one tab-level event, even when nothing in that tab changed. cameraMode 0 adds a
     * photo-prefixed copy of each event and 1 a video-prefixed copy. With suffix "_save" and an
     * adjusted beauty item whose innerName is X, the events are "cam_beauty_X_save" and then
     * "cam_beauty_save".
     */
    private void reportEditStats(String reporter) {
        if (reporter == null) {
            return;
        }
        int cameraMode = activity.getModeManager().getCameraMode();
        // beauty
        boolean beautyEdited = false;
        MenuBean beautyExtEntry = findMenuById(menuList, 7);
        if (beautyExtEntry != null && beautyExtEntry.subMenuBeans != null) {
            for (MenuBean beautyChild : beautyExtEntry.subMenuBeans) {
                if (beautyInfo.isAdjusted(beautyChild.id)) {
                    beautyEdited = true;
                    EventReporter.report("cam_beauty_" + beautyChild.innerName + reporter, "4.2.0");
                    if (cameraMode == 0) {
                        EventReporter.report("cam_photo_beauty_" + beautyChild.innerName + reporter, "4.2.0");
                    } else if (cameraMode == 1) {
                        EventReporter.report("cam_video_beauty_" + beautyChild.innerName + reporter, "4.2.0");
                    }
                }
            }
            EventReporter.report("cam_beauty" + reporter, "4.2.0");
            if (cameraMode == 0) {
                EventReporter.report("cam_photo_beauty" + reporter, "4.2.0");
            } else if (cameraMode == 1) {
                EventReporter.report("cam_video_beauty" + reporter, "4.2.0");
            }
        }

        // body shape
        boolean bodyEdited = false;
        MenuBean bodyExtEntry = findMenuById(menuList, 1);
        if (bodyExtEntry != null && bodyExtEntry.subMenuBeans != null) {
            for (MenuBean beautyChild : bodyExtEntry.subMenuBeans) {
                if (bodyInfo.isAdjust(beautyChild.id)) {
                    bodyEdited = true;
                    EventReporter.report("cam_body_" + beautyChild.innerName + reporter, "4.2.0");
                    if (cameraMode == 0) {
                        EventReporter.report("cam_photo_body_" + beautyChild.innerName + reporter, "4.2.0");
                    } else if (cameraMode == 1) {
                        EventReporter.report("cam_video_body_" + beautyChild.innerName + reporter, "4.2.0");
                    }
                }
            }
            EventReporter.report("cam_body" + reporter, "4.2.0");
            if (cameraMode == 0) {
                EventReporter.report("cam_photo_body" + reporter, "4.2.0");
            } else if (cameraMode == 1) {
                EventReporter.report("cam_video_body" + reporter, "4.2.0");
            }
        }

        // face retouch
        boolean fcEdited = false;
        MenuBean fcExtEntry = findMenuById(menuList, 24);
        if (fcExtEntry != null && fcExtEntry.subMenuBeans != null) {
            // Face events have three levels: one per adjusted item named by category and item, one
            // per category that had any adjusted item, and one for the whole tab.
            for (MenuBean category : fcExtEntry.subMenuBeans) {
                boolean categoryModified = false;
                if (category.subMenuBeans == null) {
                    continue;
                }
                for (MenuBean beautyChild : category.subMenuBeans) {
                    boolean adjusted = faceRetouchInfo.isAdjust(beautyChild.id);
                    if (adjusted) {
                        fcEdited = true;
                        categoryModified = true;
                    }
                    // report
                    if (adjusted) {
                        EventReporter.report("cam_face_" + category.innerName + "_" + beautyChild.innerName + reporter, "4.2.0");
                        if (cameraMode == 0) {
                            EventReporter.report("cam_photo_face_" + category.innerName + "_" + beautyChild.innerName + reporter, "4.2.0");
                        } else if (cameraMode == 1) {
                            EventReporter.report("cam_video_face_" + category.innerName + "_" + beautyChild.innerName + reporter, "4.2.0");
                        }
                    }
                }
                if (categoryModified) {
                    EventReporter.report("cam_face_" + category.innerName + reporter, "4.2.0");
                    if (cameraMode == 0) {
                        EventReporter.report("cam_photo_face_" + category.innerName + reporter, "4.2.0");
                    } else if (cameraMode == 1) {
                        EventReporter.report("cam_video_face_" + category.innerName + reporter, "4.2.0");
                    }
                }
            }
            EventReporter.report("cam_face" + reporter, "4.2.0");
            if (cameraMode == 0) {
                EventReporter.report("cam_photo_face" + reporter, "4.2.0");
            } else if (cameraMode == 1) {
                EventReporter.report("cam_video_face" + reporter, "4.2.0");
            }
        }

        // The overall event shares its name with the beauty tab event, so when the beauty tab
        // exists and something was edited, "cam_beauty" plus the suffix is sent twice.
        if (beautyEdited || bodyEdited || fcEdited) {
            EventReporter.report("cam_beauty" + reporter, "4.2.0");
        }
    }

    @Override
    public void onOrientationChanged(int o) {
        // Acts only while this panel is the activity's current panel. A changed rotation lowers
        // and then lifts the label again. Both calls are posted in order, so the net margin stays
        // the same and contrastIv's visibility is applied afresh.
        if (activity != null && activity.currentPanel != null && activity.currentPanel == this) {
            if (lastRotation == -1) {
                lastRotation = o;
                updateFocalLengthMargin(true);
            } else if (lastRotation != o) {
                lastRotation = o;
                updateFocalLengthMargin(false);
                updateFocalLengthMargin(true);
            }
        }
    }

    @Override
    public void onContrastTouch(MotionEvent motionEvent) {
        if (cameraController == null) {
            return;
        }

        // While the finger is down all four filters hide their effect, and lifting it shows them
        // again. Only DOWN and UP change anything.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            cameraController.getBeautyFilter().setShowEffect(false);
            cameraController.getBodyFilter().setShowEffect(false);
            cameraController.getFaceRetouchFilter().setShowEffect(false);
            cameraController.getHeadRetouchFilter().setShowEffect(false);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            cameraController.getBeautyFilter().setShowEffect(true);
            cameraController.getBodyFilter().setShowEffect(true);
            cameraController.getFaceRetouchFilter().setShowEffect(true);
            cameraController.getHeadRetouchFilter().setShowEffect(true);
        }
    }

    @Override
    public void loadData() {
        loadEditInfo();
    }

    @Override
    protected void onHide() {
        // Undoes what onShow set up: hides the bars, lowers the focal-length label, detaches the
        // detection listeners and hides the tip.
        showPrimarySeekBar(false);
        showSecondarySeekBar(false);

        EventReporter.report("cam_beautify_menu_close", "4.2.0");
        int cameraMode = activity.getModeManager().getCameraMode();
        if (cameraMode == 0) {
            EventReporter.report("cam_photo_beautify_menu_close", "4.2.0");
        } else if (cameraMode == 1) {
            EventReporter.report("cam_video_beautify_menu_close", "4.2.0");
        }

        updateFocalLengthMargin(false);

        cameraController.getBeautyFilter().setDetectListener(null);
        cameraController.getFaceRetouchFilter().setDetectListener(null);
        cameraController.getBodyFilter().setDetectListener(null);
        cameraController.getHeadRetouchFilter().setDetectListener(null);
        showTipView(false, "");
    }

    /**
     * Posted to the label's queue so its layout params can be read. A true call made while the
     * panel is showing moves the label up by 36.67 dp, and a false call moves it down by the same
     * amount. Calls must come in pairs to keep the margin balanced. contrastIv is visible only in
     * the lifted state.
     */
    private void updateFocalLengthMargin(boolean forceInvoke) {
        activity.focalLengthTv.post(() -> {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) activity.focalLengthTv.getLayoutParams();
            if (forceInvoke && isShowing()) {
                params.topMargin -= ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(params);
            } else if (!forceInvoke) {
                params.topMargin += ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(params);
            }
            activity.contrastIv.setVisibility((forceInvoke && isShowing()) ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_beauty_camera;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initView() {
        // The seek bars are created before the adapters fill the menus, so any selection made
        // during setup already has bars to update.
        super.initView();
        createSeekBars();
        initAdapters();
    }

    ///////////////  beauty operation 美颜操作  ///////////////////////////////
    public void setupMenuData() {
        setMenuData(false);
    }

    /**
     * Does nothing before the tab adapter exists. forceUpdate always reloads from MenuDataHolder,
     * and otherwise the menus are loaded only when the list is null or empty.
     */
    public void setMenuData(boolean forceUpdate) {
        if (tabAdapter == null) {
            return;
        }

        if (forceUpdate) {
            menuList = new ArrayList<>(3);
            MenuDataHolder.loadMenus(menuList);
        } else if (menuList == null || menuList.isEmpty()) {
            menuList = new ArrayList<>(3);
            MenuDataHolder.loadMenus(menuList);
        }
        tabAdapter.setData(menuList);
    }

    /**
     * Given a tab, fills the menu list only if it is empty and then restores the tab's remembered
     * menu. Given null, falls back to the first tab, filling the tab row from menuList first when
     * it has no items.
     */
    private void selectMenuForTab(MenuBean tab) {
        if (tab != null) {
            if (menuAdapter != null && menuAdapter.getItemCount() == 0) {
                menuAdapter.setMenus(tab.subMenuBeans, true);
            }
            selectEditingMenu(tab.id);
        } else {
            if (tabAdapter == null) {
                return;
            }
            if (tabAdapter.getItemCount() > 0) {
                // select the first tab by default
                selectTab(0);
            } else {
                // tabs not set yet: fill them from the menu list
                List<MenuBean> menus = menuList;
                if (menus != null && menus.size() > 0) {
                    tabAdapter.setData(menuList);
                    selectTab(0);
                }
            }
        }
    }

    /**
     * Beauty and body reselect their remembered editMode by id. A face category reselects the most
     * recent mode recorded for it, if that menu is still listed. Otherwise the first menu is
     * selected, except on tab 24, which has no default menu.
     */
    private void selectEditingMenu(int tabId) {
        if (tabId == -1 || menuAdapter == null) {
            return;
        }

        if (tabId == 7) {
            if (getBeautyInfo().editMode != -1) {
                menuAdapter.selectById(getBeautyInfo().editMode);
                return;
            }
        } else if (tabId == 1) {
            if (getBodyInfo().editMode != -1) {
                menuAdapter.selectById(getBodyInfo().editMode);
                return;
            }
        } else if (isFaceRetouchMenu(tabId)) {
            FaceRetouchInfo fcInfo = getFaceRetouchInfo();
            int fcId = fcInfo.findRecentMode(tabId);
            int fcPatch = menuAdapter.findPositionById(fcId);
            if (fcPatch != -1) {
                menuAdapter.callSelectPosition(fcPatch);
                return;
            }
        }
        if (tabId != 24) {
            menuAdapter.callSelectPosition(0);
        }
    }

    private void resetEdits(boolean total) {
        // The face editMode is saved before the reset and written back after it, so the chosen
        // face menu survives the defaulting.
        int slimMemento = getFaceRetouchInfo().editMode;
        // A total reset defaults all three infos. Otherwise only the info that owns beautyTabId is
        // defaulted, and an unknown tab id defaults nothing before the sync.
        if (total) {
            getBeautyInfo().trySetToDefault();
            getFaceRetouchInfo().trySetToDefault();
            getBodyInfo().trySetToDefault();
        } else {
            if (beautyTabId == 7) {
                getBeautyInfo().trySetToDefault();
            } else if (beautyTabId == 24 || isFaceRetouchMenu(beautyTabId)) {
                getFaceRetouchInfo().trySetToDefault();
            } else if (beautyTabId == 1) {
                getBodyInfo().trySetToDefault();
            }
        }
        syncEditInfoToCache();

        getFaceRetouchInfo().editMode = slimMemento;
        refreshSeekBarProgress();

        onEditChanged();
        // The reset button is disabled unconditionally, because the edited info is now at its
        // default.
        setResetEnabled(false);
        refreshEditedFlags();
    }

    /**
     * Gives the same result as indexOfMenu(menuList, tabId).
     */
    public int indexOfTab(int tabId) {
        if (menuList == null || menuList.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menuList.size(); i++) {
            if (menuList.get(i).id == tabId) {
                return i;
            }
        }
        return -1;
    }

    public void restoreTabSelection() {
        if (tabAdapter == null) {
            return;
        }
        // A face category id stored as the tab makes the tab row reload and reopen tab 24. If tab
        // 24 is absent, the -1 index is ignored by selectTab.
        if (isFaceRetouchMenu(beautyTabId)) {
            if (menuList != null) {
                tabAdapter.setData(menuList);
                selectTab(indexOfMenu(menuList, 24));
                return;
            }
        }
        // An unknown or -1 tab id falls back to the first tab.
        int index = indexOfTab(beautyTabId);
        selectTab(index == -1 ? 0 : index);
    }

    private void selectTab(int position) {
        if (tabAdapter == null) {
            return;
        }

        // A negative position and a missing item are both ignored, which leaves the previous
        // selection in place.
        if (position >= 0) {
            MenuBean tab = tabAdapter.getItem(position);
            if (tab == null) {
                return;
            }

            tabAdapter.setSelectedPosition(position);
            tabRv.smoothScrollToMiddle(position);
            selectedTab = tab;
            beautyTabId = tab.id;

            // select default menu
            setResetEnabled(!isMenuDefault(beautyTabId));
            // The menu row is refilled before selectMenuForTab runs. That method's own fill
            // therefore only happens when the tab has no sub-menus.
            menuAdapter.setMenus(tab.subMenuBeans, true);
            menuAdapter.calcItemWidth(activity, ScreenUtils.getScreenWidth());
            // Tab 24 has no menu selected automatically. Clearing selectedMenu makes
            // refreshSeekBarProgress hide both bars until the user picks a category.
            if (selectedTab != null && selectedTab.id != 24) {
                selectMenuForTab(selectedTab);
            } else {
                selectedMenu = null;
                refreshSeekBarProgress();
                menusRv.scrollToPosition(0);
            }
        }
    }

    /**
     * Recomputes the hasEdit dot of every menu from the info objects and notifies only the rows
     * whose flag changed. For tab 24, each listed entry is marked when any of its nested items is
     * adjusted. Nothing happens while the panel is hidden.
     */
    private void refreshEditedFlags() {
        if (!isShowing()) {
            return;
        }
        if (menuList == null) {
            return;
        }
        BeautyInfo beautyInfo = getBeautyInfo();
        BodyInfo bodyInfo = getBodyInfo();
        FaceRetouchInfo fcInfo = getFaceRetouchInfo();
        for (MenuBean tab : menuList) {
            if (tab.subMenuBeans == null) {
                continue;
            }
            for (MenuBean menu : tab.subMenuBeans) {
                final boolean hasEdit = menu.hasEdit;
                menu.hasEdit = false;
                if (tab.id == 7) {
                    if (beautyInfo != null && beautyInfo.isAdjusted(menu.id)) {
                        menu.hasEdit = true;
                    }
                } else if (tab.id == 1) {
                    if (bodyInfo != null && bodyInfo.isAdjust(menu.id)) {
                        menu.hasEdit = true;
                    }
                } else if (tab.id == 24) {
                    if (menu.subMenuBeans == null) {
                        continue;
                    }
                    for (MenuBean category : menu.subMenuBeans) {
                        boolean hasUserAdjusted = category.hasEdit;
                        category.hasEdit = fcInfo != null && fcInfo.isAdjust(category.id);
                        if (category.hasEdit) {
                            menu.hasEdit = true;
                        }
                        if (hasUserAdjusted != category.hasEdit) {
                            menuAdapter.notifyItemChanged(menuAdapter.indexOf(category));
                        }
                    }
                }
                if (hasEdit != menu.hasEdit) {
                    menuAdapter.notifyItemChanged(menuAdapter.indexOf(menu));
                }
            }
        }
    }

    /**
     * update identify text tip 根据人脸识别状态调整状态
     */
    private void onIdentifyChanged(boolean identifyRes) {
        // Detection callbacks can arrive in quick bursts. If false and then true are reported, the
        // counter becomes 1 and then 2, the first runnable sees 2 not equal to 1 and skips, and
        // only the second runnable updates the tip.
        int curRequestCounter = ++seekRequestCounter;
        ThreadUtils.runOnUiThread(() -> {

            if (faceDetected != identifyRes && curRequestCounter == seekRequestCounter && isShowing()) {
                faceDetected = identifyRes;
                showTipView(!identifyRes, getString(R.string.cam_identify_fail));
            }
        });
    }

    public void showTipView(boolean visible, String text) {
        // Uses a 25 dp bottom margin by default.
        showTipView(visible, ScreenUtils.dpToPx(25), text);
    }

    /**
     * Shows a centered tip text on the window's decor view.
     */
    public void showTipView(boolean visible, int bottomMargin, String tipText) {
        // The tip view is created once and added centred on the window's decor view, which is cast
        // to FrameLayout. A call with a different bottom margin removes the view and recurses once
        // to rebuild it, because the rebuilt view's margin then matches.
        if (isActivityInvalid()) {
            return;
        }

        if (toastView == null) {
            toastView = new TextView(activity);
            toastView.setTextColor(Color.parseColor("#FF6B6B6B"));
            toastView.setTextSize(14);
            int padding = ScreenUtils.dpToPx(10);
            toastView.setPadding(padding, padding, padding, padding);
            toastView.setGravity(Gravity.CENTER);
            toastView.setBackgroundResource(R.drawable.bg_toast_light);

            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.bottomMargin = bottomMargin;
            decorView.addView(toastView, params);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toastView.getLayoutParams();
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
            if (layoutParams.bottomMargin != bottomMargin) {
                decorView.removeView(toastView);
                toastView = null;
                showTipView(visible, bottomMargin, tipText);
                return;
            }
        }
        // The tip is shown only when it is requested and the text is non-empty. The text is
        // replaced only in that case, so hiding keeps the last text.
        boolean reallyVisible = visible;
        reallyVisible &= !TextUtils.isEmpty(tipText);
        if (reallyVisible) {
            toastView.setText(tipText);
        }
        toastView.setVisibility(reallyVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isProUsedWithoutVip() {
        // Once one tab reports pro usage, the || skips the pro checks of the tabs after it. The
        // menu rows are redrawn whenever menus exist, and the result is true only for users
        // without VIP.
        List<MenuBean> menus = menuList;
        boolean proData = false;
        if (menus != null && menus.size() > 0) {
            BeautyInfo beautyInfo = getBeautyInfo();
            BodyInfo bodyInfo = getBodyInfo();
            FaceRetouchInfo fcInfo = getFaceRetouchInfo();
            MenuBean tabUsed = findMenuById(menuList, 7);
            if (tabUsed != null && beautyInfo.checkUsedPro(tabUsed.subMenuBeans)) {
                proData = true;
            }
            tabUsed = findMenuById(menuList, 1);
            if (tabUsed != null && (proData || bodyInfo.checkUsedPro(tabUsed.subMenuBeans))) {
                proData = true;
            }
            tabUsed = findMenuById(menuList, 24);
            if (tabUsed != null && (proData || fcInfo.checkUsedPro(tabUsed.subMenuBeans))) {
                proData = true;
            }
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
        return proData && !VipManager.getInstance().isVip();
    }

    /**
     * Checks only the beauty and body tabs through FilterHelper. A missing tab or sub-menu list
     * leaves the result true.
     */
    public boolean isProDataUsable() {
        MenuBean beautyEntry = findMenuById(menuList, 7);
        boolean proUsable = true;
        if (beautyEntry == null || beautyEntry.subMenuBeans == null) {
            // ignore
        } else {
            boolean ret = FilterHelper.isBeautyProUsable(beautyInfo);
            proUsable = proUsable && ret;
        }

        beautyEntry = findMenuById(menuList, 1);
        if (beautyEntry == null || beautyEntry.subMenuBeans == null) {
            // ignore
        } else {
            boolean ret = FilterHelper.isBodyProUsable(bodyInfo);
            proUsable = proUsable && ret;
        }

        return proUsable;
    }

    ///////////////  seek-bar 拖动条  ///////////////////////////////
    private void showSecondarySeekBar(boolean show) {
        // A bar is shown only when it is requested and the panel is showing. INVISIBLE keeps its
        // layout space, unlike GONE.
        if (secondarySeekBar != null) {
            secondarySeekBar.setVisibility(show && isShowing() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showPrimarySeekBar(boolean show) {
        if (primarySeekBar != null) {
            primarySeekBar.setVisibility(show && isShowing() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showFaceShapeTip(MenuBean child) {
        // Shown at most once, as tracked by the EditStatus flag, and only for face-shape
        // sub-menus.
        if (EditStatus.showedCamFaceShapeSelectTip || child == null) {
            return;
        }
        if (isFaceShapeMenu(child.id)) {
            EditStatus.setShowedCamFaceShapeSelectTip();
            showTip(getString(R.string.face_shape_select_tip));
        }
    }

    private void showBodySlimTip(MenuBean child) {
        // Works the same way as the face shape tip with its own EditStatus flag, and uses the same
        // tip string.
        if (EditStatus.showedCamBodySlimSelectTip || child == null || activity == null) {
            return;
        }
        if (isBodySlimMenu(child.id)) {
            EditStatus.setShowedCamBodySlimSelectTip();
            showTip(getString(R.string.face_shape_select_tip));
        }
    }

    private void refreshSeekBarProgress() {
        if (selectedMenu == null || selectedTab == null) {
            showPrimarySeekBar(false);
            showSecondarySeekBar(false);
            return;
        }

        // Progress is round(intensity × max). For a two-direction face menu with a stored value of
        // 0.25 and a bar max of 100, getCurrentIntensity gives -0.5 and the bar shows -50.
        boolean oneDir = isOneDirectionAdjust();
        showPrimarySeekBar(oneDir);
        showSecondarySeekBar(!oneDir);

        AdjustBubbleSeekBar targetSeekBar = oneDir ? primarySeekBar : secondarySeekBar;
        targetSeekBar.setProgress(Math.round(getCurrentIntensity() * targetSeekBar.getMax()));
    }

    private float getCurrentIntensity() {
        if (selectedTab == null || selectedMenu == null) {
            return 0f;
        }
        if (selectedTab.id == 7) {
            return getBeautyInfo().getIntensity();
        } else if (selectedTab.id == 1) {
            return getBodyInfo().getIntensity();
        } else if (isFaceRetouchMenu(selectedTab.id)) {
            // 1400: shrink head menu
            if (selectedMenu.id == 1400) {
                return getFaceRetouchInfo().shrinkHeadSize;
            } else {
                if (isOneDirectionAdjust()) {
                    return getFaceRetouchInfo().getCurLeftIntensity();
                } else {
                    // Maps the stored range 0..1, with 0.5 as neutral, to -1..1 for the
                    // two-direction bar: 0.75 becomes 0.5 and 0.5 becomes 0.
                    return (getFaceRetouchInfo().getCurLeftIntensity() - 0.5f) * 2f;
                }
            }
        } else {
            return 0f;
        }
    }

    /**
     * Writes the normalised bar value into the info that owns the selected tab, then updates the
     * reset button and notifies listeners. The sync to the filters runs on every unthrottled drag
     * step, even when no tab or menu is selected.
     */
    private void applyIntensity(float intensity) {
        if (selectedTab != null && selectedMenu != null) {
            if (selectedTab.id == 7) {
                getBeautyInfo().updateIntensity(intensity);
            } else if (selectedTab.id == 1) {
                getBodyInfo().updateIntensity(intensity);
            } else if (isFaceRetouchMenu(selectedTab.id)) {
                if (selectedMenu.id == 1400) {
                    getFaceRetouchInfo().setShrinkHeadSize(intensity);
                } else {
                    if (!isOneDirectionAdjust()) {
                        // The inverse of getCurrentIntensity's mapping: a bar value of -0.5 is
                        // stored as 0.25, so reading it back gives the same bar position.
                        intensity = intensity * 0.5f + 0.5f;
                    }
                    getFaceRetouchInfo().updateIntensity(intensity);
                }
            }
        }
        setResetEnabled(!isMenuDefault(beautyTabId));
        onEditChanged();
        syncEditInfoToCache();
    }

    /**
     * Remembers the chosen menu per tab. For face categories, updateRecentMode also records it
     * under the category, and selectEditingMenu later reads it back through findRecentMode.
     */
    private void saveEditMode() {
        if (selectedTab == null) {
            return;
        }
        if (selectedTab.id == 7) {
            beautyMenu = selectedMenu;
            getBeautyInfo().editMode = beautyMenu != null ? beautyMenu.id : -1;
        } else if (selectedTab.id == 1) {
            bodyMenu = selectedMenu;
            getBodyInfo().editMode = bodyMenu != null ? bodyMenu.id : -1;
        } else if (isFaceRetouchMenu(selectedTab.id)) {
            faceMenu = selectedMenu;
            getFaceRetouchInfo().editMode = faceMenu != null ? faceMenu.id : -1;
            getFaceRetouchInfo().updateRecentMode(selectedTab, faceMenu);
        }
    }

    private void selectSubMenu(int position, MenuBean child, boolean smartShowMenu) {
        // select child menu and scroll to target -> middle
        if (smartShowMenu) {
            showBodySlimTip(child);
            showFaceShapeTip(child);
            menusRv.smartShow(position);
        } else {
            menusRv.post(() -> {
                if (isActivityInvalid()) {
                    return;
                }
                menusRv.smoothScrollToMiddle(position);
            });
        }
        // selectedMenu must be set before saveEditMode and refreshSeekBarProgress, because both
        // read it.
        selectedMenu = child;
        saveEditMode();
        refreshSeekBarProgress();
    }

}

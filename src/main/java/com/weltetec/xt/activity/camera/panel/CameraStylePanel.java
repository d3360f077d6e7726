/*
 * Drives the camera's style picker: it loads effect groups on a background thread, fills a group
 * tab strip and a horizontal effect list, and applies the chosen effect with its flavor and
 * adjuster intensities to the live preview. Selection enters through adapter clicks, swipes, the
 * none button or a saved panel id, and always ends in applyEffect, which updates the seek bar,
 * sub-tabs, flavor picker, group tab and the adjust controller in one fixed order. The list can
 * show all effects, only favorites or only last edits, tracked by two flags. Intensities are saved
 * to the last-edit store on hide and reloaded on each show.
 */
package com.weltetec.xt.activity.camera.panel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.bean.LastEffectEditBean;
import com.weltetec.xt.manager.EditAnalytics;
import app.billing.EventReporter;
import com.weltetec.xt.manager.FavoriteStore;
import com.weltetec.xt.manager.LastEditStore;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.effect.EffectListManager;
import com.weltetec.xt.render.camera.effect.AdjustPanelController;
import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import app.util.ClickThrottle;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.adapter.FlavorAdapter;
import com.weltetec.xt.adapter.GroupTabAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.control.ActionGuard;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.FlavorView;
import com.weltetec.xt.view.TipToast;
import com.weltetec.xt.data.PanelType;
import com.weltetec.xt.edit.adjust.LayerAdjusterFactory;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Style panel for the camera screen; besides its bound views it adds a flavor picker, a seek bar
 * and a row of three sub-tab icons directly into the activity's root layout.
 */
@SuppressLint("NonConstantResourceId")
public class CameraStylePanel extends BaseFilterPanel {
    @BindView(R.id.rv_groups)
    SmartRecyclerView rvGroups;
    @BindView(R.id.rv_style)
    SmartRecyclerView rvStyle;
    @BindView(R.id.iv_none)
    ImageView ivNone;

    private GroupTabAdapter<EffectGroup> groupAdapter;
    private EffectAdapter styleAdapter;

    private List<EffectGroup> effectGroups;

    /**
     * Every bean of every group, flattened in group order; used as the full list for the adapter
     * and for swipe navigation.
     */
    private List<EffectBean> allBeans;
    private List<EffectBean> favoriteBeans;
    private List<EffectBean> lastEditBeans;
    /**
     * Selected effect, or null when "none" is selected; most UI state (tabs, seek bar, flavor
     * list, none icon) is derived from it.
     */
    private EffectBean currentBean;
    private FlavorView flavorView;
    private FlavorAdapter flavorAdapter;

    /**
     * Id of the flavor whose layers are currently applied; set from the first flavor on selection
     * and replaced when the user picks another flavor or a last edit is restored.
     */
    private String currentFlavorId;

    /**
     * Active sub-tab for the seek bar: 0 drives morph or strength adjusters, 1 the adjusters in
     * the types 1/4/5/10 set, 2 those in the types 2/3/6/8/9 set.
     */
    private int tabIndex;
    private ImageView makeupTabIv;
    private ImageView filterTabIv;
    private ImageView stickerTabIv;
    private AdjustBubbleSeekBar adjustSeekBar;

    /**
     * dataLoaded means groups and bean lists were built once; loadingData blocks a second
     * concurrent load while one is running.
     */
    private boolean dataLoaded;
    private boolean loadingData;
    /**
     * When true, the click listener accepts a selection even while the panel is hidden; set by
     * resetStyle and cleared by the next selection attempt.
     */
    private boolean pendingInit;
    /**
     * Adapter position of the last applied effect; -1 stands for no selection and is what
     * restoreSelection passes on first init.
     */
    private int selectedPosition = -1;
    private TipToast tipToast;
    /**
     * Once true, getPanelEffectId returns an empty id, so a saved effect id from the launch intent
     * is applied only one time.
     */
    private boolean scrollToSavedPending = false;
    /**
     * showingFavorites and showingLastEdit select which list the style adapter shows; at most one
     * is set, and both false means the full list.
     */
    private boolean showingFavorites;
    private boolean showingLastEdit;
    private boolean hasLastEdit;
    /**
     * Records that the focal-length label was shifted up, so the shift is applied and undone
     * exactly once per show/hide cycle.
     */
    private boolean focalRaised;

    public CameraStylePanel(CameraActivity activity) {
        super(activity, "style");
    }

    @Override
    public void refresh() {
        // Only rebinds rows; the list contents themselves are not reloaded here.
        if (isInitialized()) {
            if (styleAdapter != null) {
                styleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the current effect has at least one simple adjuster with non-zero intensity.
     */
    public boolean isStyleActive() {
        return hasActiveAdjuster(currentBean);
    }

    @Override
    public void onSave() {
        // Usage events are sent before the save events, and save events only when an adjuster is
        // actually active.
        trackStyleUsage("_save");
        if (currentBean != null && hasActiveAdjuster(currentBean)) {
            EditAnalytics.styleSave(currentBean.groupName, currentBean.name.en);
            EditAnalytics.camStyleGroupSave(currentBean.groupName);

            EditAnalytics.camStyleNameSave(currentBean.name.en);

            if (!TextUtils.isEmpty(currentBean.groupName)) {
                EditAnalytics.styleGroupSave(currentBean.groupName);
            }
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Re-applies camera mode and ratio on each show because they may have changed while the
        // panel was hidden.
        if (activity != null) {
            onCameraModeChanged(activity.getCameraMode());
            onRatioChanged(activity.getRatioMode());

        }
        // Re-reads last edits on every show since onHide stores a new one; the list is copied so
        // the adapter's last-edit tab sees the refreshed beans.
        if (effectGroups != null) {
            List<EffectBean> lastEditBeans = EffectListManager.getLastEdits(effectGroups, LastEditStore.CacheKey.CAM_STYLE_EFFECT, true, true);
            hasLastEdit = !lastEditBeans.isEmpty();
            EffectListManager.replaceBeans(effectGroups, lastEditBeans);
            this.lastEditBeans = new ArrayList<>();
            this.lastEditBeans.addAll(lastEditBeans);
            if (groupAdapter != null) {
                groupAdapter.setShowLastEdit(hasLastEdit);
            }
        }

        // These steps depend on currentBean: a missing face/body tip, a valid sub-tab, tab
        // visibility, the flavor list and the effect state all follow the current selection.
        checkLandmarkDetected();
        ensureTabSelected();
        updateTabVisibility();
        updateFlavorList();
        updateEffectState(!isNoneSelected());
        EventReporter.report("cam_style", "4.2.0");
        EventReporter.report("cam_style_menu_pop", "4.2.0");

        // Mode 0 is the photo camera mode (see onCameraModeChanged) and mode 1 the video mode;
        // other values send no mode-specific event.
        int v2 = activity.getModePanel().getMode();
        if (v2 == 0) {
            EventReporter.report("cam_photo_style", "4.2.0");
            EventReporter.report("cam_photo_style_menu_pop", "4.2.0");
        } else if (v2 == 1) {
            EventReporter.report("cam_video_style", "4.2.0");
            EventReporter.report("cam_video_style_menu_pop", "4.2.0");
        }

        if (editPanelManager == null) {
            return;
        }

        // Detection callbacks are routed through ThreadUtils.runUi before showing a tip, since
        // they are not assumed to arrive on the UI thread; onHide removes this listener.
        editPanelManager.getAdjustController().setDetectListener(new AdjustPanelController.AdjustPanelListener() {
            @Override
            public void onFaceNotFound() {
                ThreadUtils.runUi(() -> {
                    showTip(getString(R.string.cam_identify_fail));
                });
            }

            @Override
            public void onBodyNotFound() {
                ThreadUtils.runUi(() -> {
                    showTip(getString(R.string.cam_identify_body_fail));
                });
            }
        });
    }

    @Override
    public void onShoot() {
        trackStyleUsage("_shoot");
    }

    @Override
    public void onCameraModeChanged(int newMode) {
        // Mode 0 switches the adapters and the none icon to their photo-mode look; any other mode
        // uses the alternate drawable.
        final boolean photoModeImageChange = newMode == 0;
        if (groupAdapter != null) {
            groupAdapter.setPhotoMode(photoModeImageChange);
        }
        if (styleAdapter != null) {
            styleAdapter.setPhotoMode(photoModeImageChange);
        }
        if (ivNone != null) {
            ivNone.setImageResource(photoModeImageChange ? R.drawable.cam_tab_btn_none2 : R.drawable.xt_selector_filter_none);
        }
    }

    @Override
    public boolean needBodyDetect() {
        // Landmark types 3 and 5 need body detection, matching the body branch of
        // checkLandmarkDetected; false when nothing is selected or there is no panel manager.
        if (currentBean != null && editPanelManager != null) {
            //1：无  2：人脸  3：人体
            int usedPointType = currentBean.usedLandmarkType();
            return usedPointType == 3 || usedPointType == 5;
        }
        return false;
    }

    @Override
    public boolean needFaceDetect() {
        // Landmark types 2 and 6 need face detection, matching the face branch of
        // checkLandmarkDetected.
        if (currentBean != null && editPanelManager != null) {
            //1：无  2：人脸  3：人体
            int usedPointType = currentBean.usedLandmarkType();
            return usedPointType == 2 || usedPointType == 6;
        }
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isProLocked() {
        // Locked only for a pro effect that currently has a non-zero intensity and a user who is
        // not VIP, so a pro effect dialed to zero is not locked.
        if (currentBean != null && currentBean.isProEffect()) {
            if (hasActiveAdjuster(currentBean)) {
                return !VipManager.getInstance().isVip();
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_style;
    }

    @Override
    protected boolean isFullPanel() {
        return false;
    }

    @Override
    protected void onReset() {
        loadAndShow();
    }

    @OnClick
    public void callSelectNone() {
        // With nothing selected there is nothing to clear; only the pending-init flag is consumed.
        if (currentBean == null) {
            pendingInit = false;
            return;
        }
        // Position -1 and fromUser false make applyEffect run its full update path even though the
        // bean is null.
        applyEffect(-1, null, false);
        if (styleAdapter != null) {
            styleAdapter.selectItem(null);
        }
    }

    public void showNetError() {
        if (isShowing()) {
            ToastUtils.showLong(getString(R.string.net_error));
        }
    }

    @Override
    public void onRatioChanged(int ratioMode) {
        // The flavor view and camera surface must exist before the layout can be recomputed.
        if (activity.cameraSv == null || flavorView == null) {
            return;
        }
        layoutFlavorView(ratioMode);
        updateFocalLayout(true);
    }

    @Override
    public void onPreviewTouch(MotionEvent ev) {
        if (editPanelManager == null) {
            return;
        }

        // While a finger is down on the preview the adjust controller is disabled and it is
        // re-enabled on release; nothing changes while ActionGuard is locked.
        if (!ActionGuard.isLocked()) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                editPanelManager.getAdjustController().setEnabled(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                editPanelManager.getAdjustController().setEnabled(true);
            }
        }
    }

    @Override
    public void resetStyle() {
        // The seek bar is built if missing, and pendingInit lets the following clearSelection go
        // through even if the panel is hidden.
        initAdjustSeekBar();
        pendingInit = true;
        loadAndShow();
    }

    @Override
    public void onSwipe(int plusMinus) {
        // Swipes within the 300 throttle window are dropped; a value of 3 moves to the next effect
        // and any other value moves back.
        if (ClickThrottle.isFastClick(300)) {
            return;
        }
        boolean toToNext = 3 == plusMinus;
        selectNeighbor(toToNext);
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Saving happens first, while currentBean and its adjusters still hold the values the user
        // left.
        saveLastEdit();
        updateTabVisibility();
        setFlavorVisible(false);
        updateFocalLayout(false);
        EventReporter.report("cam_style_menu_close", "4.2.0");
        int mode = activity.getModePanel().getMode();
        if (mode == 0) {
            EventReporter.report("cam_photo_style_menu_close", "4.2.0");
        } else if (mode == 1) {
            EventReporter.report("cam_video_style_menu_close", "4.2.0");
        }

        if (currentBean != null) {
            EditAnalytics.camStyleGroupClose(currentBean.groupName);
            EditAnalytics.camStyleNameClose(currentBean.name.en);
        }
        // Clears the detection listener registered in onShow so tips stop once the panel is
        // closed.
        if (editPanelManager != null) {
            editPanelManager.getAdjustController().setDetectListener(null);
        }
    }

    @Override
    protected void onInit() {
        initRecyclerViews();
        // When no saved effect id is pending, the none icon is marked and the adapter is asked to
        // select selectedPosition, which is -1 on first init.
        loadEffectData(success -> {
            if (!scrollToSavedEffect()) {
                ivNone.setSelected(true);
                restoreSelection();
            }
        });
        initAdjustSeekBar();
    }

    @Override
    protected void onComplete() {
        super.onComplete();
        // hasActiveAdjuster returns false for a null bean, so currentBean is non-null inside this
        // branch.
        if (hasActiveAdjuster(currentBean)) {
            if (!TextUtils.isEmpty(currentBean.groupName)) {
                EditAnalytics.styleGroupComplete(currentBean.groupName);
            }
        }
    }

    private String getPanelEffectId() {
        Map<String, Object> map = getPanelMap();
        // Returns the "effectBeanId" entry only once data and both adapters are ready and no saved
        // scroll has been started; otherwise an empty string.
        if (!scrollToSavedPending && effectGroups != null && groupAdapter != null && styleAdapter != null && map != null) {
            return (String) map.get("effectBeanId");
        }
        return "";
    }

    private void initAdapters() {
        groupAdapter = new GroupTabAdapter<EffectGroup>() {
            @Override
            protected String getItemText(EffectGroup group) {
                return group.getDisplayNameByLanguage();
            }
        };
        // Groups start in photo-mode style; onCameraModeChanged updates it when the panel is
        // shown.
        groupAdapter.setItemSpace(ScreenUtils.dpToPx(2.0F));
        groupAdapter.setSelectListener(groupSelectListener);
        groupAdapter.setPhotoMode(true);
        styleAdapter = new EffectAdapter();
        // The style list hides its own none item because the panel has a separate none button.
        styleAdapter.setShowNone(false);
        styleAdapter.setClickListener(styleClickListener);
        styleAdapter.setItemListener(styleItemListener);

        flavorAdapter = new FlavorAdapter();
        flavorAdapter.setSelectListener(flavorSelectListener);
    }

    private void loadEffectData(androidx.core.util.Consumer<Boolean> callback) {
        // A second call while loading is ignored, including its callback.
        if (loadingData) {
            return;
        }
        loadingData = true;
        ThreadUtils.runBackground(() -> {
            // The heavy loading runs only the first time; later calls skip it and just rebind
            // adapters on the UI thread.
            if (!dataLoaded) {
                effectGroups = EffectListManager.loadGroups(true, true, 2);
                favoriteBeans = EffectListManager.getFavorites(effectGroups, FavoriteStore.FavoriteType.CAM_STYLE, true, true);

                lastEditBeans = EffectListManager.getLastEdits(effectGroups, LastEditStore.CacheKey.CAM_STYLE_EFFECT, true, true);
                hasLastEdit = !lastEditBeans.isEmpty();

                // Favorites are handed to replaceBeans before last edits, and both before allBeans
                // is built, so the flattened list is taken from the groups after both passes.
                EffectListManager.replaceBeans(effectGroups, favoriteBeans);
                EffectListManager.replaceBeans(effectGroups, lastEditBeans);
                allBeans = new ArrayList<>();
                for (EffectGroup group : effectGroups) {
                    if (group.effectBeans != null) {
                        try {
                            // An index error while appending one group is logged and that group is
                            // skipped; the rest still load.
                            allBeans.addAll(allBeans.size(), group.effectBeans);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // If the panel was destroyed meanwhile, nothing is posted to the UI thread.
            if (isDestroyed()) {
                return;
            }

            ThreadUtils.runUi(() -> {
                // Reset on the UI thread so a new load cannot start until the results are bound.
                loadingData = false;
                if (isReleased()) {
                    return;
                }
                if (styleAdapter != null) {
                    styleAdapter.setGroups(effectGroups);
                    styleAdapter.setData(allBeans);
                }
                if (groupAdapter != null) {
                    groupAdapter.setData(effectGroups);
                    groupAdapter.setShowLastEdit(hasLastEdit);
                    // Picks the default group tab, which fires groupSelectListener and sets the
                    // list mode.
                    groupAdapter.selectDefault();
                }
                dataLoaded = true;
                // The callback always receives true; loadAndShow relies on it to clear the
                // selection after the first load.
                if (callback != null) {
                    callback.accept(true);
                }
            });
        });
    }

    private void initFlavorView() {
        // Built at most once; later calls keep the existing view.
        if (flavorView != null || activity == null) {
            return;
        }
        flavorView = new FlavorView(activity);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToBottom = activity.proBar.getId();
        lp.bottomToTop = activity.panelBar.getId();
        lp.setMarginEnd(ScreenUtils.dpToPx(18.0F));
        lp.topMargin = ScreenUtils.dpToPx(5.0F);
        lp.bottomMargin = ScreenUtils.dpToPx(5.0F);
        // Inserted at index 1 when the root already has children, so it is drawn above the first
        // child and below the rest.
        int insertIndex = activity.rootView.getChildCount() > 0 ? 1 : 0;
        activity.rootView.addView(flavorView, insertIndex, lp);
        flavorView.setAdapter(flavorAdapter);
        flavorView.setListener(new FlavorView.FlavorViewListener() {
            @Override
            public void onExpand() {
                // Expanding and collapsing both send events and re-run the layout, since the
                // expanded state changes the constraints chosen in layoutFlavorView.
                if (currentBean != null) {
                    EventReporter.report("cam_style_" + currentBean.id + "_more", " 4.2.0");
                    int v = activity.getModePanel().getMode();
                    if (v == 0) {
                        EventReporter.report("cam_photo_style_" + currentBean.id + "_more", " 4.2.0");
                    } else if (v == 1) {
                        EventReporter.report("cam_video_style_" + currentBean.id + "_more", " 4.2.0");
                    }
                    layoutFlavorView(activity.getRatioMode());
                }
            }

            @Override
            public void onCollapse() {
                if (currentBean != null) {
                    EventReporter.report("cam_style_" + currentBean.id + "_close", " 4.2.0");
                    int v = activity.getModePanel().getMode();
                    if (v == 0) {
                        EventReporter.report("cam_photo_style_" + currentBean.id + "_close", " 4.2.0");
                    } else if (v == 1) {
                        EventReporter.report("cam_video_style_" + currentBean.id + "_close", " 4.2.0");
                    }
                    layoutFlavorView(activity.getRatioMode());
                }            }
        });
    }

    private void initRecyclerViews() {
        initAdapters();
        // Change animations are turned off so notifyItemChanged rebinds a row without the default
        // cross-fade.
        if (rvGroups != null && rvGroups.getItemAnimator() != null) {
            ((SimpleItemAnimator) rvGroups.getItemAnimator()).setSupportsChangeAnimations(false);
            rvGroups.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
            rvGroups.setSpeed(0.5f);
            rvGroups.setAdapter(groupAdapter);
        }
        if (rvStyle != null && rvStyle.getItemAnimator() != null) {
            ((SimpleItemAnimator) rvStyle.getItemAnimator()).setSupportsChangeAnimations(false);
            rvStyle.setLayoutManager(new SmoothLinearLayoutManager(activity, 0));
            rvStyle.setAdapter(styleAdapter);
            rvStyle.setSpeed(0.5f);
            // The scroll listener keeps the group tab in step with what the user drags into view.
            rvStyle.addOnScrollListener(groupScrollListener);
        }
        initFlavorView();
    }

    private void initAdjustSeekBar() {
        // Creates the seek bar and tab row only once and only when an activity is present.
        if (activity == null || adjustSeekBar != null) {
            return;
        }

        adjustSeekBar = new AdjustBubbleSeekBar(activity,null,false,true);
        adjustSeekBar.setSeekBarElevation(2f);
        adjustSeekBar.setGapSize(ScreenUtils.dpToPx(7.0f));
        // Width 0 with start and end constraints stretches the bar from the parent start to the
        // contrast button.
        ConstraintLayout.LayoutParams seekLp = new ConstraintLayout.LayoutParams(0, ScreenUtils.dpToPx(30.0F));
        seekLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        seekLp.bottomToBottom = activity.contrastIv.getId();
        seekLp.endToStart = activity.contrastIv.getId();
        seekLp.topToTop = activity.contrastIv.getId();
        seekLp.leftMargin = ScreenUtils.dpToPx(15.0F);
        seekLp.rightMargin = ScreenUtils.dpToPx(15.0F);
        activity.rootView.addView(adjustSeekBar, seekLp);

        // Three icons in a row above the contrast button; their order on screen is filter,
        // sticker, makeup, while their tab indices are 1, 2 and 0.
        LinearLayout tabsLayout = new LinearLayout(activity);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
        ConstraintLayout.LayoutParams tabsLp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(30.0F));
        tabsLp.bottomToTop = activity.contrastIv.getId();
        tabsLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        tabsLp.setMarginStart(ScreenUtils.dpToPx(18.0F));
        activity.rootView.addView(tabsLayout, tabsLp);

        filterTabIv = new ImageView(activity);
        stickerTabIv = new ImageView(activity);
        makeupTabIv = new ImageView(activity);

        tabsLayout.addView(filterTabIv, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));
        tabsLayout.addView(stickerTabIv, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));
        tabsLayout.addView(makeupTabIv, new FrameLayout.LayoutParams(ScreenUtils.dpToPx(34.0F), ScreenUtils.dpToPx(30.0F)));

        filterTabIv.setImageResource(R.drawable.xt_selector_cam_tab_option_filter);
        stickerTabIv.setImageResource(R.drawable.xt_selector_cam_tab_option_sticker);
        makeupTabIv.setImageResource(R.drawable.xt_selector_cam_tab_option_makeup);

        filterTabIv.setOnClickListener(tabClickListener);
        stickerTabIv.setOnClickListener(tabClickListener);
        makeupTabIv.setOnClickListener(tabClickListener);

        // Starts at 100 before the listener is attached, so this initial value applies no
        // intensity.
        adjustSeekBar.setProgress(100);
        adjustSeekBar.setSeekBarListener(seekBarListener);
        updateTabVisibility();
    }

    private final android.view.View.OnClickListener tabClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the clicked icon to its tab index and moves the seek bar to that tab's stored
            // intensity.
            if (v == filterTabIv) {
                tabIndex = 1;
            } else if (v == stickerTabIv) {
                tabIndex = 2;
            } else if (v == makeupTabIv) {
                tabIndex = 0;
            }
            updateSeekBarProgress();
        }
    };

    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar seekBar, int progress, boolean fromUser) {
            // Progress updates are skipped while ClickThrottle reports busy; onStopTouch still
            // applies the final value, so the last position is not lost.
            if (ClickThrottle.isBusy()) {
                return;
            }
            // Normalizes to 0..1; for example progress 60 with a max of 100 gives 0.6.
            applyIntensity((float) progress / seekBar.getMax());
        }

        @Override
        public void onStartTouch(AdjustBubbleSeekBar seekBar) {
        }

        @Override
        public void onStopTouch(AdjustBubbleSeekBar seekBar) {
            applyIntensity((float) seekBar.getProgress() / seekBar.getMax());
        }

        @Override
        public String getProgressText(AdjustBubbleSeekBar seekBar, float progress) {
            String progressText;
            // Positive values get a plus sign: 50 becomes "+50", 0 stays "0", -20 stays "-20",
            // then a label for the active tab is put in front.
            if (progress > 0) {
                progressText = String.format(Locale.getDefault(), "+%d", (int) progress);
            } else {
                progressText = String.format(Locale.getDefault(), "%d", (int) progress);
            }
            if (tabIndex == 0) {
                // Tab 0 covers both morph and strength adjusters, so its label depends on whether
                // the current effect has a strength adjuster.
                if (hasStrengthAdjuster()) {
                    progressText = activity.getString(R.string.text_title_effect_param_strength) + ": " + progressText;
                } else {
                    progressText = activity.getString(R.string.text_title_effect_param_makeup) + ": " + progressText;
                }
            } else if (tabIndex == 1) {
                progressText = activity.getString(R.string.text_title_effect_param_filter) + ": " + progressText;
            } else if (tabIndex == 2) {
                progressText = activity.getString(R.string.text_title_effect_param_sticker) + ": " + progressText;
            }
            return progressText;
        }
    };

    /**
     * Adjuster types 1, 4, 5 and 10 belong to tab 1 in applyIntensity, readIntensities and
     * computeTabFlags.
     */
    private boolean isLutAdjuster(LayerAdjuster adjuster) {
        final int type = adjuster.type;
        return type == 1 || type == 4 || type == 5 || type == 10;
    }

    /**
     * Adjuster types 2, 3, 6, 8 and 9 belong to tab 2.
     */
    private boolean isMaterialAdjuster(LayerAdjuster adjuster) {
        final int type = adjuster.type;
        return type == 2 || type == 3 || type == 6 || type == 8 || type == 9;
    }

    /**
     * Returns the first adjuster with the given type, or null; later adjusters of the same type
     * are never reached.
     */
    public LayerAdjuster findAdjusterByType(List<LayerAdjuster> adjusters, int type) {
        for (LayerAdjuster adjuster : adjusters) {
            if (adjuster.type == type) {
                return adjuster;
            }
        }
        return null;
    }

    /**
     * Returns the layers of the flavor whose id equals currentFlavorId, or null when there is no
     * bean, no flavor id or no match.
     */
    public List<EffectLayer> findLayersOfFlavor(EffectBean bean) {
        if (bean != null && currentFlavorId != null) {
            for (EffectFlavor flavor : bean.flavors) {
                if (currentFlavorId.equals(flavor.id)) {
                    return flavor.layers;
                }
            }
        }
        return null;
    }

    /**
     * Type 11 belongs to tab 0 alongside strength adjusters.
     */
    private boolean isMorphAdjuster(LayerAdjuster adjuster) {
        return adjuster.type == 11;
    }

    /**
     * Strength adjusters are recognized by class, not by type number, so they are checked after
     * the type-based groups.
     */
    private boolean isStrengthAdjuster(LayerAdjuster adjuster) {
        return adjuster instanceof AdjustLayerAdjuster;
    }

    private boolean hasStrengthAdjuster() {
        if (currentBean == null) {
            return false;
        }
        for (LayerAdjuster adjuster : currentBean.adjusters) {
            if (isStrengthAdjuster(adjuster)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNoneSelected() {
        return currentBean == null;
    }

    /**
     * The tab receives the raw position while the scroll is clamped to 0, so a -1 position scrolls
     * to the start.
     */
    private void scrollToGroup(int position) {
        groupAdapter.changeSelectPosition(position);
        rvGroups.smoothScrollToMiddle(Math.max(position, 0));
    }

    /**
     * Tab 0 is the last-edit tab when last edits exist; a null group otherwise means the favorites
     * tab; any real group shows the full list. The adapter data is only swapped when the mode
     * actually changes.
     */
    private final MenuAdapter5.MenuSelectListener<EffectGroup> groupSelectListener = (position, group, fromUser) -> {
        onGroupSelected(position, group, fromUser);

        if (hasLastEdit && position == 0) {
            if (!showingLastEdit) {
                showingLastEdit = true;
                showingFavorites = false;
                styleAdapter.setLastEditData(lastEditBeans);
                refreshAdapters();
            }
            return true;
        }

        boolean favoritesGroup = group == null;
        if (favoritesGroup && !showingFavorites) {
            showingFavorites = true;
            showingLastEdit = false;
            styleAdapter.setFavoriteData(favoriteBeans);
            refreshAdapters();
        } else if (!favoritesGroup && (showingFavorites || showingLastEdit)) {
            showingFavorites = false;
            showingLastEdit = false;
            styleAdapter.setData(allBeans);
            refreshAdapters();
        }
        return true;
    };

    private final MenuAdapter5.MenuSelectListener<EffectFlavor> flavorSelectListener = (position, flavor, fromUser) -> {
        selectFlavor(flavor);
        return true;
    };

    /**
     * Keeps tabIndex if its tab is enabled, else picks the first enabled tab; with flags {false,
     * true, true} and tabIndex 0 it becomes 1, and with no tab enabled it stays unchanged.
     */
    private void ensureTabSelected() {
        final boolean[] tabEnable = computeTabFlags();
        if (tabIndex >= 0 && tabEnable[tabIndex]) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (tabEnable[i]) {
                tabIndex = i;
                break;
            }
        }
    }

    private void checkLandmarkDetected() {
        //提示是否没有识别到 人脸 or 身体
        int usenLandmarkType = currentBean == null ? 1 : currentBean.usedLandmarkType();

        if (usenLandmarkType == 2 || usenLandmarkType == 6) {
            float[] faceInfo = PanelType.faceData.faceInfo;
            // A missing info array or a zero first entry counts as a failed detection.
            boolean isDetectFailed = faceInfo == null || faceInfo[0] == 0;
            if (isDetectFailed) {
                showTip(getString(R.string.cam_identify_fail));
            }
        } else if (usenLandmarkType == 3 || usenLandmarkType == 5) {
            float[] bodyInfo = PanelType.bodyData.bodyInfo;
            boolean isDetectFailed = bodyInfo == null || bodyInfo[0] == 0;
            if (isDetectFailed) {
                showTip(getString(R.string.cam_identify_body_fail));
            }
        }
    }

    private void selectFlavor(EffectFlavor flavor) {
        if (currentBean == null || flavor == null) {
            return;
        }
        // Reports the flavor by the part after the first underscore of its id: "a_b_c" reports
        // "b", while an id without underscores is reported whole.
        if (!TextUtils.isEmpty(flavor.id)) {
            String flavorName = flavor.id;
            if (!TextUtils.isEmpty(flavorName)) {
                String[] splits = flavor.id.split("_");
                if (splits.length > 1) {
                    flavorName = splits[1];
                }
            }
            EventReporter.report("cam_style_" + currentBean.id + "_" + flavorName, "4.2.0");
            int v = activity.getModePanel().getMode();
            if (v == 0) {
                EventReporter.report("cam_photo_style_" + currentBean.id + "_" + flavorName, "4.2.0");
            } else if (v == 1) {
                EventReporter.report("cam_video_style_" + currentBean.id + "_" + flavorName, "4.2.0");
            }
        }
        // Only the flavor id changes here; the controller receives it through syncAdjustToPanel.
        currentFlavorId = flavor.id;
        syncAdjustToPanel();
    }

    private final EffectAdapter.EffectAdapterListener styleItemListener = new StylePanelItemListener(this);


    /**
     * Re-marks the selection in the freshly swapped list and brings the flavor picker and none
     * icon in line with currentBean.
     */
    private void refreshAdapters() {
        styleAdapter.setSelectedItem(currentBean);
        updateFlavorList();
        updateNoneState();
    }

    private void updateFlavorList() {
        if (currentBean == null || currentBean.flavors == null || currentBean.flavors.isEmpty()) {
            flavorAdapter.setData(null);
            flavorAdapter.setSelectedItem(null);
        } else {
            List<EffectFlavor> flavors = currentBean.flavors;
            flavorAdapter.setData(flavors);
            EffectFlavor matched = currentBean.getFlavorById(currentFlavorId);
            flavorAdapter.setSelectedItem(matched);
        }
        // The flavor picker appears only when there are at least two flavors; one flavor or none
        // hides it.
        setFlavorVisible(flavorAdapter.getItemCount() > 1);
    }

    private void applyIntensity(float value) {
        // Without a matching flavor nothing is changed or rendered.
        List<EffectLayer> layers = findLayersOfFlavor(currentBean);
        if (layers == null) {
            return;
        }
        // Each layer of the active flavor is matched to the first adjuster of its type; that
        // adjuster changes only if it belongs to the active tab, while strength adjusters take the
        // value on any tab.
        for (EffectLayer layer : layers) {
            LayerAdjuster adjuster = findAdjusterByType(currentBean.adjusters, layer.type);
            if (adjuster == null) {
                continue;
            }
            if (tabIndex == 1 && isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = value;
            } else if (tabIndex == 2 && isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = value;
            } else if (tabIndex == 0 && isMorphAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = value;
            } else if (isStrengthAdjuster(adjuster)) {
                ((AdjustLayerAdjuster) adjuster).setStrength(value);
            }
        }
        // Render first, then refresh the effect state and push the new adjusters to the
        // controller.
        requestRender();
        updateEffectState(!isNoneSelected());
        syncAdjustToPanel();
    }

    private final EffectAdapter.EffectClickListener styleClickListener = new EffectAdapter.EffectClickListener() {
        @Override
        public boolean onEffectSelected(int position, EffectBean bean, boolean selected) {
            // Returning false tells the adapter the selection was refused.
            if (isDestroyed()) {
                return false;
            }
            // A hidden panel ignores clicks unless resetStyle set pendingInit.
            if (!isShowing() && !pendingInit) {
                return false;
            }
            pendingInit = false;
            if (selected && bean != null && !TextUtils.isEmpty(bean.groupName)) {
                EditAnalytics.styleGroupClick(bean.groupName);
            }
            // Invalid effects show a toast and are refused before anything is applied.
            if (bean != null && bean.invalid) {
                ToastUtils.show(getString(R.string.effect_inapplicable));
                return false;
            }
            return applyEffect(position, bean, selected);
        }

        @Override
        public void onFavoriteClick(int position, EffectBean itemData) {
            toggleFavorite(position, itemData);
        }
    };

    /**
     * Shows the inapplicable toast and returns true when the bean at that index is invalid; the
     * index must be within the list.
     */
    private boolean checkInvalid(int index, List<EffectBean> list) {
        if (list.get(index).invalid) {
            ToastUtils.show(getString(R.string.effect_inapplicable));
            return true;
        }
        return false;
    }

    /**
     * Counts only SimpleLayerAdjuster instances; strength adjusters do not make an effect active
     * here.
     */
    private boolean hasActiveAdjuster(EffectBean bean) {
        boolean visible = false;
        if (bean != null) {
            for (LayerAdjuster ua : currentBean.adjusters) {
                if (ua instanceof SimpleLayerAdjuster) {
                    // GeometryUtil.isNotEqual is used against 0 so any non-zero intensity, above
                    // or below, counts as active.
                    if (GeometryUtil.isNotEqual(((SimpleLayerAdjuster) ua).intensity, 0.0f)) {
                        visible = true;
                    }
                }
            }
        }
        return visible;
    }

    private void syncAdjustToPanel() {
        if (editPanelManager != null) {
            // Passes a null adjuster list when nothing is selected, and the controller is enabled
            // only while an effect is chosen.
            editPanelManager.getAdjustController().setEffect(currentBean, currentFlavorId, currentBean == null ? null : currentBean.adjusters);
            editPanelManager.getAdjustController().setEnabled(currentBean != null);
        }
    }

    private void selectNeighbor(boolean toNext) {
        if (allBeans == null) return;
        // With no selection, navigation always starts from the full list.
        if (currentBean == null) {
            showingFavorites = false;
            showingLastEdit = false;
            styleAdapter.setData(allBeans);
        }
        // If the current effect is no longer in the favorites or last-edit list being shown, the
        // view falls back to the full list before moving.
        if (currentBean != null && showingFavorites && !favoriteBeans.contains(currentBean)) {
            showingFavorites = false;
            styleAdapter.setData(allBeans);
        }
        if (currentBean != null && showingLastEdit && !lastEditBeans.contains(currentBean)) {
            showingLastEdit = false;
            styleAdapter.setData(allBeans);
        }
        // Within favorites: an invalid neighbor stops the move with a toast; a single favorite
        // stays put; otherwise the adapter moves, and when it reports no next or previous item the
        // selection wraps to the first or last favorite.
        if (showingFavorites && currentBean != null && currentBean.collected && favoriteBeans.contains(currentBean)) {
            int currentIndex = favoriteBeans.indexOf(currentBean);
            if (toNext) {
                if (currentIndex >= 0 && currentIndex < favoriteBeans.size() - 1 && checkInvalid(currentIndex + 1, favoriteBeans))
                    return;
                if (favoriteBeans.size() == 1 || styleAdapter.selectNext(currentBean)) return;
                styleAdapter.selectPosition(0);
            } else {
                if (currentIndex > 0 && currentIndex <= favoriteBeans.size() - 1 && checkInvalid(currentIndex - 1, favoriteBeans))
                    return;
                if (favoriteBeans.size() == 1 || styleAdapter.selectPrevious(currentBean)) return;
                styleAdapter.selectPosition(favoriteBeans.size() - 1);
            }
            return;
        }
        // Same wrap-around rules as favorites, applied to the last-edit list.
        if (showingLastEdit && currentBean != null && currentBean.lastEdit && lastEditBeans.contains(currentBean)) {
            int currentIndex = lastEditBeans.indexOf(currentBean);
            if (toNext) {
                if (currentIndex >= 0 && currentIndex < lastEditBeans.size() - 1 && checkInvalid(currentIndex + 1, lastEditBeans)) {
                    return;
                }
                if (lastEditBeans.size() == 1 || styleAdapter.selectNext(currentBean)) {
                    return;
                }
                styleAdapter.selectPosition(0);
            } else {
                if (currentIndex > 0 && currentIndex <= lastEditBeans.size() - 1 && checkInvalid(currentIndex - 1, lastEditBeans)) {
                    return;
                }
                if (lastEditBeans.size() == 1 || styleAdapter.selectPrevious(currentBean)) {
                    return;
                }
                styleAdapter.selectPosition(lastEditBeans.size() - 1);
            }
            return;
        }
        // In the full list there is no wrap-around: moving past either end selects none.
        if (toNext) {
            if (!styleAdapter.selectNext(currentBean)) {
                callSelectNone();
            }
        } else {
            if (!styleAdapter.selectPrevious(currentBean)) {
                callSelectNone();
            }
        }
    }


    private boolean applyEffect(int position, EffectBean bean, boolean fromUser) {
        pendingInit = false;
        // Re-tapping the selected effect does nothing and returns false; a programmatic call with
        // the same bean still re-runs the updates.
        if (bean == currentBean && fromUser) {
            return false;
        }
        if (rvStyle != null) {
            rvStyle.smoothScrollToMiddle(position);
        }
        if (bean != null) {
            // Only the first flavor is taken on selection, so a previous flavor choice for this
            // bean is not kept unless a last edit restores it.
            EffectFlavor flavor = bean.getFirstFlavor(false);
            if (flavor != null) {
                currentFlavorId = flavor.id;
                List<EffectLayer> effectLayers = flavor.layers;
                // Adjusters are rebuilt from the flavor's layers when the bean has none or when
                // isAdjusterZero reports true.
                if (effectLayers != null && bean.adjusters.isEmpty()) {
                    replaceAdjusters(bean, LayerAdjusterFactory.createAdjusters(flavor, effectLayers));
                } else if (effectLayers != null && bean.isAdjusterZero()) {
                    replaceAdjusters(bean, LayerAdjusterFactory.createAdjusters(flavor, effectLayers));
                }
            }
        }
        // currentBean must be set before the steps below, which all read it rather than the
        // parameter.
        currentBean = bean;
        selectedPosition = position;
        // Runs before the seek bar and tabs are refreshed so they show the restored intensities.
        restoreLastEdit(bean);
        updateEffectState(!isNoneSelected());
        showNameTip();
        // A valid tab is chosen before the seek bar reads that tab's intensity.
        ensureTabSelected();
        updateSeekBarProgress();
        selectGroupForBean(bean);
        updateFlavorList();
        updateNoneState();
        requestRender();
        syncAdjustToPanel();
        activity.onEffectChanged();
        checkLandmarkDetected();

        if (currentBean != null) {
            EditAnalytics.camStyleNameClick(currentBean.name.en);
        }
        return true;
    }

    /**
     * The bean's list is emptied first; a null list leaves it empty, otherwise it is refilled with
     * instanceCopy() of each given adjuster.
     */
    public void replaceAdjusters(EffectBean bean, List<LayerAdjuster> adjusters) {
        bean.adjusters.clear();
        if (adjusters == null) {
            return;
        }
        for (LayerAdjuster adjuster : adjusters) {
            bean.adjusters.add(adjuster.instanceCopy());
        }
    }

    private final RecyclerView.OnScrollListener groupScrollListener = new RecyclerView.OnScrollListener() {
        // Only scrolls started by a finger drag update the group tab; smooth scrolls made by code
        // do not.
        private boolean dragging = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                dragging = true;
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dragging = false;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Skipped for favorites and last-edit lists, whose items do not map onto the group
            // tabs.
            if (!dragging || showingFavorites || showingLastEdit || allBeans == null) {
                return;
            }
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm == null) {
                return;
            }
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
            int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
            EffectGroup group;
            // The group comes from the first visible item at the start, from the last visible item
            // near the end (with 40 beans, when the last visible position is 39), otherwise from
            // the middle: first 10 and last 16 give item 13.
            if (firstVisibleItemPosition == 0) {
                group = styleAdapter.getGroupAt(firstVisibleItemPosition);
            } else if (lastVisibleItemPosition > allBeans.size() - 2) {
                group = styleAdapter.getGroupAt(lastVisibleItemPosition);
            } else {
                int itemPos = (firstVisibleItemPosition + lastVisibleItemPosition) / 2;
                group = styleAdapter.getGroupAt(itemPos);
            }
            scrollToGroupItem(group);
        }
    };

    private void onGroupSelected(int position, EffectGroup group, boolean fromUser) {
        // A user tap on a real group scrolls the effect list so that group's first effect is at
        // the left.
        if (fromUser && group != null) {
            int index = styleAdapter.indexOfGroup(group.name);
            rvStyle.scrollToLeft(index);
        }

        scrollToGroup(position);

        if (fromUser) {
            trackNewPack(group);
        }
        if (group == null) {
            // A null group is logged as "lastedit" when it is tab 0 with last edits present, else
            // as "favor".
            EventReporter.trackTab("effect_" + (hasLastEdit && position == 0 ? "lastedit" : "favor"), "3.4.0");
        } else {
            EditAnalytics.camStyleGroupTabClick(group.name);
        }
    }

    /**
     * Marks a new pack as seen and returns true so the caller can redraw the tab badges.
     */
    private boolean trackNewPack(EffectGroup group) {
        if (group != null && group.newPack) {
            NewPackHelper.markShown(group.type, group.name);
            return true;
        }
        return false;
    }

    private boolean scrollToSavedEffect() {
        final String effectBeanId = getPanelEffectId();
        if (TextUtils.isEmpty(effectBeanId)) {
            return false;
        }
        // Set before posting so getPanelEffectId returns empty from now on and the saved id is not
        // applied twice.
        scrollToSavedPending = true;
        // Posted to run after pending layout, so the list can scroll to and select the saved
        // effect id.
        rvGroups.post(() -> {
            if (isReleased()) {
                return;
            }
            rvStyle.smoothScrollToMiddle(styleAdapter.indexOfId(effectBeanId));
            styleAdapter.selectById(effectBeanId);
        });
        return true;
    }

    private void restoreSelection() {
        if (styleAdapter == null || rvStyle == null) {
            return;
        }
        // With -1 this asks the adapter for position -1, the no-selection case.
        styleAdapter.selectPosition(selectedPosition);
    }

    private void selectGroupForBean(EffectBean bean) {
        // In favorites or last-edit mode the group tabs are left alone.
        if (showingFavorites || showingLastEdit) return;
        EffectGroup group = EffectListManager.findGroup(effectGroups, bean);
        scrollToGroupItem(group);
        if (trackNewPack(group)) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    private void scrollToGroupItem(EffectGroup group) {
        if (group == null) return;
        int groupIndex = effectGroups.indexOf(group);
        // Adds the adapter's head count to turn a group index into a tab position: group 2 with 2
        // head tabs gives tab 4.
        groupIndex += groupAdapter.getHeadCount();
        scrollToGroup(groupIndex);
    }

    /**
     * Events are sent only when the effect has an active adjuster; the mode-specific events follow
     * the same pattern.
     */
    private void trackStyleUsage(String action) {
        if (action == null) {
            return;
        }

        boolean satisfyCondition = hasActiveAdjuster(currentBean);

        // The flavor part is the text after the first underscore: flavor "a_b" for bean "a" and
        // action "_save" sends "cam_style_a_b_save" when the bean has several flavors, and
        // "cam_style_a_save" when it has one.
        String flavorName = currentFlavorId;
        if (!TextUtils.isEmpty(flavorName)) {
            String[] splits = currentFlavorId.split("_");
            if (splits.length > 1) {
                flavorName = splits[1];
            }
        }

        if (satisfyCondition) {
            EventReporter.report("cam_style" + action, "4.2.0");
            if (!TextUtils.isEmpty(flavorName)) {
                if (currentBean.flavors.size() > 1) {
                    EventReporter.report("cam_style_" + currentBean.id + "_" + flavorName + action, "4.2.0");
                } else {
                    EventReporter.report("cam_style_" + currentBean.id + action, "4.2.0");
                }
            }
        }

        int v = activity.getModePanel().getMode();
        if (v == 0) {
            if (satisfyCondition) {
                EventReporter.report("cam_photo_style" + action, "4.2.0");
                if (!TextUtils.isEmpty(flavorName)) {
                    if (currentBean.flavors.size() > 1) {
                        EventReporter.report("cam_photo_style_" + currentBean.id + "_" + flavorName + action, "4.2.0");
                    } else {
                        EventReporter.report("cam_photo_style_" + currentBean.id + action, "4.2.0");
                    }
                }
            }
        } else if (v == 1) {
            if (satisfyCondition) {
                EventReporter.report("cam_video_style" + action, "4.2.0");

                if (!TextUtils.isEmpty(flavorName)) {
                    if (currentBean.flavors.size() > 1) {
                        EventReporter.report("cam_video_style_" + currentBean.id + "_" + flavorName + action, "4.2.0");
                    } else {
                        EventReporter.report("cam_video_style_" + currentBean.id + action, "4.2.0");
                    }
                }
            }
        }
    }

    private void restoreLastEdit(EffectBean bean) {
        // Applies only to a last-edit bean that carries stored values, and only while the
        // last-edit list is shown.
        if (bean == null || !bean.lastEdit || bean.lastEditBean == null) {
            return;
        }
        if (!showingLastEdit) {
            return;
        }
        LastEffectEditBean editBean = bean.lastEditBean;
        // The stored flavor is used only if the bean still has it; otherwise the first flavor
        // chosen by applyEffect stays.
        if (bean.flavorExist(editBean.flavorId)) {
            currentFlavorId = editBean.flavorId;
        }
        // Each adjuster receives the stored intensity for its category; several adjusters of one
        // category all get the same value.
        for (LayerAdjuster adjuster : bean.adjusters) {
            if (isMorphAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = editBean.morphIntensity;
            } else if (isLutAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = editBean.lutIntensity;
            } else if (isMaterialAdjuster(adjuster)) {
                ((SimpleLayerAdjuster) adjuster).intensity = editBean.materialIntensity;
            } else if (isStrengthAdjuster(adjuster)) {
                ((AdjustLayerAdjuster) adjuster).setStrength(editBean.strengthIntensity);
            }
        }
    }

    /**
     * Stores the bean id, flavor and one intensity per category; when several adjusters share a
     * category the last one in the list wins. Nothing is saved with no selection.
     */
    private void saveLastEdit() {
        if (currentBean != null) {
            LastEffectEditBean lastEditBean = new LastEffectEditBean();
            lastEditBean.setName(currentBean.id);
            lastEditBean.flavorId = currentFlavorId;
            for (LayerAdjuster adjuster : currentBean.adjusters) {
                if (isMorphAdjuster(adjuster)) {
                    lastEditBean.morphIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isLutAdjuster(adjuster)) {
                    lastEditBean.lutIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isMaterialAdjuster(adjuster)) {
                    lastEditBean.materialIntensity = ((SimpleLayerAdjuster) adjuster).intensity;
                } else if (isStrengthAdjuster(adjuster)) {
                    lastEditBean.strengthIntensity = ((AdjustLayerAdjuster) adjuster).getStrength();
                }
            }
            // Saved under the same key that onShow and loadEffectData read through getLastEdits.
            LastEditStore.save(LastEditStore.CacheKey.CAM_STYLE_EFFECT.name(), lastEditBean, LastEffectEditBean.class);
        }
    }

    private void clearSelection() {
        // clearSelection is skipped once the panel is destroyed.
        if (isDestroyed()) {
            return;
        }
        callSelectNone();
        // Forces the effect state off even when callSelectNone returned early because nothing was
        // selected.
        updateEffectState(false);
    }

    private void showNameTip() {
        if (!isShowing()) {
            return;
        }
        // Shows "none" text when nothing is selected; the toast is built once and reused for later
        // names.
        String nameText = currentBean == null ? getString(R.string.none) : currentBean.getNameByLanguage();
        if (tipToast == null) {
            tipToast = new TipToast(activity);
            tipToast.setTextColor("#ffbe83");
            tipToast.setTextSize(18);
            tipToast.setBold(true);
            tipToast.setPadding(20, 12);
            tipToast.setMaxWidth(ScreenUtils.dpToPx(150.0F));
            tipToast.setBackgroundRes(R.drawable.bg_tip_toast);
            tipToast.setCenter(true);
        }
        tipToast.show(nameText, 1000);
    }

    private void updateFocalLayout(boolean effect) {
        // Posted so the label's layout params exist; the 36.67 dp shift is applied once when shown
        // with an effect and reversed once on hide, guarded by focalRaised.
        activity.focalLengthTv.post(() -> {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) activity.focalLengthTv.getLayoutParams();
            if (effect && isShowing() && !focalRaised) {
                lp.topMargin -= ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(lp);
                focalRaised = true;
            } else if (!effect && focalRaised) {
                lp.topMargin += ScreenUtils.dpToPx(36.67f);
                activity.focalLengthTv.setLayoutParams(lp);
                focalRaised = false;
            }
            // The contrast button is visible only while the panel is showing with an effect.
            activity.contrastIv.setVisibility((!effect || !isShowing()) ? View.GONE : View.VISIBLE);
        });
    }

    private void updateNoneState() {
        if (ivNone == null) {
            return;
        }
        ivNone.setSelected(currentBean == null);
    }

    private void loadAndShow() {
        // Before the first load, the selection is cleared after data arrives; afterwards it is
        // cleared at once.
        if (!dataLoaded) {
            loadEffectData(success -> {
                if (success) {
                    clearSelection();
                }
            });
        } else {
            clearSelection();
        }
    }

    private Map<String, Object> getPanelMap() {
        Map<String, Object> panelMap = null;
        if (activity.featureIntent != null && activity.featureIntent.panelMap != null) {
            panelMap = activity.featureIntent.panelMap;
        }
        return panelMap;
    }

    private void toggleFavorite(int position, EffectBean bean) {
        ClickThrottle.record();
        // Pairs a bean with its counterpart: for a hot-package bean the first three characters are
        // dropped ("ho_x" becomes "x"), otherwise "ho_" is prepended ("x" becomes "ho_x").
        String searchId = bean.isHotPackageBean() ? bean.id.substring(3) : "ho_" + bean.id;
        EffectBean counterpartBean = findBeanById(searchId);
        // Unfavoriting removes both the bean and its counterpart from the store and the list;
        // favoriting stores only the tapped bean but marks the counterpart as collected too.
        if (bean.collected) {
            if (counterpartBean != null) {
                FavoriteStore.remove(FavoriteStore.FavoriteType.CAM_STYLE, counterpartBean.id);
                counterpartBean.collected = false;
            }
            FavoriteStore.remove(FavoriteStore.FavoriteType.CAM_STYLE, bean.id);
            bean.collected = false;

            favoriteBeans.remove(counterpartBean);
            favoriteBeans.remove(bean);
            // The favorites tab reloads its whole list; the full list only redraws the two
            // affected rows.
            if (showingFavorites) {
                styleAdapter.setFavoriteData(favoriteBeans);
            } else {
                styleAdapter.notifyItemChanged(styleAdapter.indexOf(counterpartBean));
                styleAdapter.notifyItemChanged(position);
            }
            EventReporter.trackFavor("effect_" + bean.groupName + "_" + bean.id + "_unfavor", "3.4.0");
            ToastUtils.show(getString(R.string.removed_from_favourite));
        } else {
            // At most 10 favorites; the check runs before any state changes.
            if (favoriteBeans.size() >= 10) {
                ToastUtils.show(getString(R.string.collect_up));
                return;
            }
            EventReporter.trackFavor("effect_" + bean.groupName + "_" + bean.id + "_favor", "3.4.0");
            FavoriteStore.add(FavoriteStore.FavoriteType.CAM_STYLE, bean.id);
            bean.collected = true;
            if (counterpartBean != null) {
                counterpartBean.collected = true;
            }

            // New favorites are added at the front, so the favorites tab lists them newest first.
            favoriteBeans.add(0, bean);
            if (showingFavorites) {
                styleAdapter.setFavoriteData(favoriteBeans);
            } else {
                styleAdapter.notifyItemChanged(styleAdapter.indexOf(counterpartBean));
                styleAdapter.notifyItemChanged(position);
            }
            ToastUtils.show(getString(R.string.collect_to_favourite));
        }
    }

    private EffectBean findBeanById(String id) {
        EffectBean found = null;
        // Scans every group without stopping at the first group that matches, so when several
        // beans share the id the last one found is returned; null if none match.
        for (EffectGroup group : effectGroups) {
            for (EffectBean bean : group.effectBeans) {
                if (id.equals(bean.id)) {
                    found = bean;
                    break;
                }
            }
        }
        return found;
    }

    private void setFlavorVisible(boolean visible) {
        if (flavorView != null) {
            // The picker can be visible only while the panel is showing, and each time it is shown
            // it starts collapsed.
            flavorView.setVisibility(isShowing() && visible ? View.VISIBLE : View.GONE);
            if (visible) {
                flavorView.setExpanded(false);
            }
        }
    }

    private void layoutFlavorView(int ratioMode) {
        if (flavorView == null || activity == null) {
            return;
        }
        int m = ScreenUtils.dpToPx(5.0F);
        // Ratio mode 3 anchors the picker to the parent top, skipping the space below a square of
        // root width centered above the panel bar; root height 2000, panel 500 and width 1080 give
        // (2000 - 500 - 1080) * 0.5 = 210 px plus the 5 dp margin.
        if (ratioMode == 3) {
            // Posted so the root and panel sizes are measured before the margin is computed.
            activity.focalLengthTv.post(() -> {
                int rootW = activity.rootView.getWidth();
                int rootH = activity.rootView.getHeight();
                ViewGroup.LayoutParams panelLp = activity.panelBar.getLayoutParams();
                int topMargin = Math.max(0, (int) ((rootH - panelLp.height - rootW) * 0.5f));
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flavorView.getLayoutParams();
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.topMargin = topMargin + m;
                // Collapsed, the picker's bottom is tied to the focal-length label; expanded, it
                // has no bottom constraint and can grow downward.
                if (!flavorView.isExpanded()) {
                    lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    lp.bottomToBottom = activity.focalLengthTv.getId();
                    lp.bottomMargin = m;
                } else {
                    lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    lp.bottomMargin = 0;
                }
                flavorView.setLayoutParams(lp);
            });
        } else {
            // Other ratio modes hang the picker below the pro bar; collapsed it sits between the
            // pro bar and the panel bar, expanded it drops its bottom anchor and moves to a 60 dp
            // top margin.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flavorView.getLayoutParams();
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topToBottom = activity.proBar.getId();
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = m;
            if (!flavorView.isExpanded()) {
                lp.bottomToTop = activity.panelBar.getId();
                lp.bottomMargin = m;
            } else {
                lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomMargin = 0;
                lp.topMargin = ScreenUtils.dpToPx(60.0F);
            }
            flavorView.setLayoutParams(lp);
        }
    }

    /**
     * Index 0 is on for morph or strength adjusters, 1 for the types 1/4/5/10 set, 2 for the types
     * 2/3/6/8/9 set; with no selection all three are false.
     */
    private boolean[] computeTabFlags() {
        if (currentBean == null) {
            return new boolean[3];
        }
        boolean materialEnable = false;
        boolean lutEnable = false;
        boolean morphEnable = false;
        boolean strengthEnable = false;
        for (LayerAdjuster adjuster : currentBean.adjusters) {
            if (isMorphAdjuster(adjuster)) {
                morphEnable = true;
            } else if (isLutAdjuster(adjuster)) {
                lutEnable = true;
            } else if (isMaterialAdjuster(adjuster)) {
                materialEnable = true;
            } else if (isStrengthAdjuster(adjuster)) {
                strengthEnable = true;
            }
        }
        boolean makeupEnable = morphEnable || strengthEnable;
        return new boolean[]{makeupEnable, lutEnable, materialEnable};
    }

    private void updateTabVisibility() {
        if (adjustSeekBar != null) {
            // The seek bar stays in the layout (INVISIBLE rather than GONE) when hidden.
            adjustSeekBar.setVisibility(isShowing() && currentBean != null ? View.VISIBLE : View.INVISIBLE);
        }
        final boolean[] tabEnable = computeTabFlags();
        // Tab icons appear only when at least two tabs are enabled; with one enabled tab all icons
        // are hidden and the seek bar drives that tab alone.
        int count = 0;
        for (boolean enable : tabEnable) {
            if (enable) {
                count++;
            }
        }
        if (filterTabIv != null) {
            filterTabIv.setVisibility(isShowing() && tabEnable[1] && count > 1 ? View.VISIBLE : View.GONE);
            filterTabIv.setSelected(tabIndex == 1);
        }
        if (stickerTabIv != null) {
            stickerTabIv.setVisibility(isShowing() && tabEnable[2] && count > 1 ? View.VISIBLE : View.GONE);
            stickerTabIv.setSelected(tabIndex == 2);
        }
        if (makeupTabIv != null) {
            makeupTabIv.setVisibility(isShowing() && tabEnable[0] && count > 1 ? View.VISIBLE : View.GONE);
            makeupTabIv.setSelected(tabIndex == 0);
        }
    }

    private void updateSeekBarProgress() {
        int progress;
        // Nothing is moved when no effect is selected or the active tab is disabled; tab
        // visibility is refreshed in every case.
        if (currentBean != null) {
            final boolean[] tabEnable = computeTabFlags();
            final float[] progressList = readIntensities(currentBean.adjusters);
            if (tabIndex >= 0 && tabEnable[tabIndex]) {
                // Intensity times the bar's max gives the position: 0.75 with a max of 100 gives
                // 75, and updateProgress is called with false.
                progress = (int) (progressList[tabIndex] * adjustSeekBar.getMax());
                adjustSeekBar.updateProgress(progress, false);
            }
        }
        updateTabVisibility();
    }

    /**
     * Fills one slot per tab; slot 0 takes both morph and strength values, so when several
     * adjusters map to one slot the last in list order wins, and slots with no adjuster stay 0.
     */
    private float[] readIntensities(List<LayerAdjuster> adjusters) {
        float[] progressList = new float[3];
        for (LayerAdjuster adjuster : adjusters) {
            if (isMorphAdjuster(adjuster)) {
                progressList[0] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isLutAdjuster(adjuster)) {
                progressList[1] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isMaterialAdjuster(adjuster)) {
                progressList[2] = ((SimpleLayerAdjuster) adjuster).intensity;
            } else if (isStrengthAdjuster(adjuster)) {
                progressList[0] = ((AdjustLayerAdjuster) adjuster).getStrength();
            }
        }
        return progressList;
    }

}

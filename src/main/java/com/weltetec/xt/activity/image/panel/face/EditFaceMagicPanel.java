/*
 * Drives the face-magic editing panel. Preset groups load on a background thread and fill a
 * horizontal preset list and a group tab strip, which follow each other as either one scrolls or
 * is tapped. A tapped preset may first wait for the segmentation feature, then goes through
 * handleBeanState, which downloads missing assets or calls applyBean to write the preset into the
 * current round's RoundFaceMagicInfo and request a render. Each applied preset and each finished
 * seek-bar drag pushes a FuncStep holding a copy of the current round, and undo and redo rebuild
 * the pooled round from those steps. A cache keyed by preset name keeps the four intensities
 * (beautify, retouch, makeup, filter) across preset switches while the panel is shown.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;

import common.image.model.kit.FeatureType;
import common.image.model.kit.ProFeatureManager;

import com.airbnb.lottie.LottieAnimationView;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.image.panel.BaseEditPanel;
import app.ui.adapter.FaceMagicAdapter;
import com.weltetec.xt.adapter.IconTextAdapter;
import app.ui.adapter.MenuAdapter5;
import com.weltetec.xt.adapter.SingleSelectAdapter;
import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicGroup;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.config.FeatureConfig;
import com.weltetec.xt.detect.PanelType;
import com.weltetec.xt.detect.data.face.FaceResult;
import com.weltetec.xt.detect.data.face.FaceTransform;
import com.weltetec.xt.detect.data.face.MaskResult;
import com.weltetec.xt.detect.data.face.SegmentResult;
import com.weltetec.xt.detect.helper.DetectHelper;
import com.weltetec.xt.dialog.LoadingDialog3;
import com.weltetec.xt.manager.EditAnalytics;
import com.weltetec.xt.manager.NewPackHelper;
import app.billing.VipManager;
import com.weltetec.xt.manager.resource.FaceMagicManager;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.FuncStep;
import com.weltetec.xt.model.image.RoundFaceMagicInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.opengl.tool.pixel.PixelReader;
import com.weltetec.xt.render.image.editor.ColorPickTool;
import com.weltetec.xt.tutorial.TutorialType;
import com.weltetec.xt.util.ArgumentChecker;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.util.download.DownloadState;
import app.toast.ToastUtils;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.SmartLinearLayoutManager;
import com.weltetec.xt.view.TipToast;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-round edit state is a RoundFaceMagicInfo kept in RoundPool. The constructor passes
 * PanelType.BODY.FACE to the base panel. The value 50 is returned by getEditType, tagged on every
 * FuncStep pushed here, and checked by onStepNext and onStepPrev.
 */
@SuppressLint("NonConstantResourceId")
public class EditFaceMagicPanel extends BaseEditPanel<RoundFaceMagicInfo> {

    // combine
    private List<FaceMagicGroup> faceMagicGroups;
    /**
     * The preset list. Its scroll listener selects the tab of the group in view, and tab taps
     * scroll this list, so the two stay linked in both directions.
     */
    @BindView(R.id.rv_filter)
    SmartRecyclerView rvFilter;
    /**
     * Holds selectedBean and selectedGroup, which getCurrentBean and getCurrentGroup read;
     * selectedBean is only set through setAdapterBean.
     */
    FaceMagicAdapter filterAdapter;
    @BindView(R.id.tab_rv)
    RecyclerView tabRv;
    /**
     * Gets the same faceMagicGroups list as the preset adapter, so a group's index in that list is
     * the tab position that scrollTabTo uses.
     */
    private SingleSelectAdapter<FaceMagicGroup> tabAdapter;

    // menus
    private SmartRecyclerView menuRv;
    /**
     * Built in code by setupViews. It lists the sub-menus that updateMenus derives from the
     * applied preset, and picking one sets currentMenu, which decides which intensity the seek bar
     * edits.
     */
    private IconTextAdapter<MenuBean> menuAdapter;
    /**
     * Progress maps linearly onto a 0..1 intensity through getMax, both when reading
     * (updateIntensitySeekBar) and when writing (onIntensityChanged).
     */
    private AdjustBubbleSeekBar intensitySeekBar;

    // others
    private int tabIndex = -1;
    /**
     * Set in onShow and consumed once by playPendingAnimation after the first full applyBean has
     * rendered.
     */
    private boolean pendingAnimation = false;
    private LottieAnimationView lottieView;

    private SmartLinearLayoutManager filterLayoutManager;
    private SmartLinearLayoutManager tabLayoutManager;

    // log
    private boolean intensityLogged; // 强度修改
    /**
     * This flag, intensityLogged above and the three below each let their analytics event fire at
     * most once per showing; onShow resets all five.
     */
    private boolean makeupLogged; // 美妆
    private boolean beautifyLogged; // 美颜
    private boolean retouchLogged; // 修型
    private boolean filterLogged; // 滤镜

    /**
     * The preset last tapped. onIntensityChanged ignores drags while it is null, and onHide resets
     * it.
     */
    private FaceMagicBean currentBean;
    /**
     * The selected sub-menu. Its id (4600 to 4603) picks the intensity field in
     * updateIntensitySeekBar and onIntensityChanged, and pushFuncStep stores it as resTabId.
     */
    private MenuBean currentMenu;
    /**
     * Written by cacheIntensity and read by applyBean. A later write for the same preset name
     * replaces the earlier entry, and onHide clears the whole map.
     */
    private final HashMap<String, RoundFaceMagicInfo> intensityCache = new HashMap<>();

    public EditFaceMagicPanel(ImageEditActivity activity) {
        super(activity, PanelType.BODY.FACE);
    }

    /**
     * Builds every view after the base panel's own initialisation has run.
     */
    @Override
    protected void onInit() {
        super.onInit();
        initViews();
    }

    /**
     * Wires the preset list and tab strip, then creates the sub-menu list and seek bar in code and
     * adds them to the activity's root view. The null checks stop a second call from adding
     * duplicate views.
     */
    private void setupViews() {
        filterLayoutManager = new SmartLinearLayoutManager(activity);
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFilter.setLayoutManager(filterLayoutManager);
        filterAdapter = new FaceMagicAdapter();
        filterAdapter.setShowGroupTitle(true);
        filterAdapter.setItemMargin(0);
        filterAdapter.setOnBeanSelectListener(beanSelectListener);
        rvFilter.setAdapter(filterAdapter);
        // Runs on every scroll. If the first and last visible items share a group, that group's
        // tab is selected; otherwise the middle item's group is chosen. For example, with items 8
        // to 14 visible across two groups, the tab follows item (8 + 14) / 2 = 11.
        rvFilter.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) lm;
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    FaceMagicGroup firstGroup = filterAdapter.getGroupAt(first);
                    FaceMagicGroup lastGroup = filterAdapter.getGroupAt(last);
                    if (firstGroup != lastGroup) {
                        // Integer division truncates: first 3 and last 6 give 4.
                        int middle = (first + last) / 2;
                        FaceMagicGroup middleGroup = filterAdapter.getGroupAt(middle);
                        selectGroupTab(middleGroup);
                    } else {
                        selectGroupTab(firstGroup);
                    }
                }
            }
        });

        tabLayoutManager = new SmartLinearLayoutManager(activity);
        tabLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabRv.setLayoutManager(tabLayoutManager);
        tabAdapter = new SingleSelectAdapter<FaceMagicGroup>() {
            @Override
            protected String getDisplayText(FaceMagicGroup faceMagicGroup) {
                return faceMagicGroup.getDisplayNameByLanguage();
            }
        };
        ((SimpleItemAnimator) tabRv.getItemAnimator()).setSupportsChangeAnimations(false);
        tabAdapter.setSelectListener(groupSelectListener);
        tabAdapter.setScrollToCenter(true);
        tabRv.setAdapter(tabAdapter);

        // The same for the preset list, which updateApplyState rebinds in full with
        // notifyDataSetChanged.
        SimpleItemAnimator itemAnimator = (DefaultItemAnimator) rvFilter.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }

        // Created once. The id rv_res_tab is set here because the seek bar's layout params below
        // refer to that id.
        if (menuRv == null) {
            menuRv = new SmartRecyclerView(activity);
            menuRv.setId(R.id.rv_res_tab);
            menuRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL));
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.t = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.v = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.k = activity.bottomBar.getId();
            // The 110dp and 70dp margins match the start and end padding set on the adapter below.
            layoutParams.setMarginStart(ScreenUtils.dpToPx(110f));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(70f));
            layoutParams.bottomMargin = ScreenUtils.dpToPx(10f);
            activity.rootView.addView(menuRv, layoutParams);

            menuAdapter = new IconTextAdapter<MenuBean>() {
                @Override
                protected int getMenuIcon(MenuBean p) {
                    return p.iconId;
                }

                @Override
                protected String getMenuName(MenuBean p) {
                    return p.name;
                }
            };
            menuAdapter.setScrollToCenter(true);
            menuAdapter.setItemPadding(ScreenUtils.dpToPx(11f));
            menuAdapter.setIconSize(ScreenUtils.dpToPx(38f));
            menuAdapter.setShowName(true);
            menuAdapter.setStartPadding(ScreenUtils.dpToPx(110f));
            menuAdapter.setEndPadding(ScreenUtils.dpToPx(70f));
            menuAdapter.setSelectListener(menuSelectListener);
            menuRv.setAdapter(menuAdapter);
            // Stays hidden until updateMenuVisibility finds an applied preset other than the none
            // preset.
            menuRv.setVisibility(View.GONE);
        }

        // Created once, and it refers to rv_res_tab, so the sub-menu list must already have been
        // added to the root view with that id.
        if (intensitySeekBar == null) {
            intensitySeekBar = new AdjustBubbleSeekBar(activity, null, false, true);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ScreenUtils.dpToPx(24f));
            layoutParams.t = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.v = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.k = R.id.rv_res_tab;
            layoutParams.setMarginStart(ScreenUtils.dpToPx(95f));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(50f));
            layoutParams.z = ScreenUtils.dpToPx(17f);
            layoutParams.bottomMargin = ScreenUtils.dpToPx(5f);
            activity.rootView.addView(intensitySeekBar, layoutParams);
            intensitySeekBar.setSeekBarListener(seekBarListener);
            intensitySeekBar.setShowPrefixText(true);
            intensitySeekBar.setNotifyInterval(150);
            // Starts hidden like the sub-menu list, and the same visibility logic controls both.
            intensitySeekBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        setupViews();
    }

    /**
     * Chooses an action from the asset download state. ING does nothing. SUCCESS applies the
     * preset, records an undo step and refreshes the pro state. FAIL starts a new download and
     * rebinds the row. A null bean or any other state does nothing.
     */
    final void handleBeanState(FaceMagicBean bean) {
        if (bean != null && bean.getAssetsDownloadState() == DownloadState.ING) {
            // downloading, do nothing
        } else if (bean != null && bean.getAssetsDownloadState() == DownloadState.SUCCESS) {
            applyBean(bean);
            pushFuncStep();
            updateApplyState();
        } else if (bean != null && bean.getAssetsDownloadState() == DownloadState.FAIL) {
            // The download result is posted to the UI thread and dropped if the panel has gone
            // inactive in the meantime.
            FaceMagicManager.getInstance().download(bean, beanDownloadState -> {
                ThreadUtils.runUi(() -> {
                    if (!isInactive()) {
                        onBeanDownloadState(beanDownloadState, bean);
                    }
                });
            });
            int position = this.filterAdapter.indexOf(bean);
            this.filterAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Entry point for a tap on a preset. lockClick(500L) blocks further taps briefly. A preset
     * without a skin-tone part, or any preset once the segmentation feature is ready, goes
     * straight to handleBeanState and a seek-bar refresh. Otherwise a SegmentCallback joins a load
     * already in progress, or a new load is started.
     */
    private final FaceMagicAdapter.OnBeanSelectListener beanSelectListener = faceMagicBean -> {
        if (isInactive() || null == faceMagicBean) {
            return;
        }
        // Set before the download-state check, so a drag is accepted even while assets are still
        // downloading.
        currentBean = faceMagicBean;
        lockClick(500L);
        // handle skintone
        if (faceMagicBean.skinToneBean == null || ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)) {
            handleBeanState(faceMagicBean);
            updateIntensitySeekBar();
        } else {
            SegmentCallback callback = new SegmentCallback(this, faceMagicBean);
            if (ProFeatureManager.getInstance().isLoading(FeatureType.SEGMENT)) {
                // 查询中，排队等待
                ProFeatureManager.getInstance().addCallback(FeatureType.SEGMENT, callback);
            } else {
                ProFeatureManager.getInstance().load(FeatureType.SEGMENT, callback);
            }
        }
    };

    /**
     * Records the current round as an undo step. The sub-menu id goes into resTabId first, so the
     * recorded round carries it and selectMenuTab can reselect that tab after undo or redo. When
     * no pooled round exists, the step holds a null round, which restoreFuncStep treats as a
     * deletion.
     */
    private void pushFuncStep() {
        RoundFaceMagicInfo info = getCurrentInfo(false);
        if (info != null && currentMenu != null) {
            info.resTabId = currentMenu.id;
        }
        EditRound<RoundFaceMagicInfo> round = RoundPool.getInstance().findFaceMagicRound(getCurrentRoundId());
        EditRound<RoundFaceMagicInfo> copy = round != null ? round.instanceCopy() : null;
        // Tagged with 50, the value getEditType returns, with a trailing 0 as shown.
        FuncStep<RoundFaceMagicInfo> step = new FuncStep<>(50, copy, 0);
        stepStack.push(step);
        updateUndoRedo();
    }

    /**
     * Adds a copy of the step's round to the pool and, only while the panel is showing, makes it
     * curRound. This brings back a round that an earlier undo deleted.
     */
    private void copyRound(EditRound<RoundFaceMagicInfo> round) {
        EditRound<RoundFaceMagicInfo> newRound = round.instanceCopy();

        RoundPool.getInstance().addFaceMagicRound(newRound);
        if (isShowing()) {
            curRound = newRound;
        }
    }

    /**
     * Applies an undo or redo step. A null step, or a step without a round, deletes the current
     * round. Otherwise a missing pooled round is recreated from the step, and a pooled round with
     * the same id is overwritten in place through syncRoundInfo. A pooled round with a different
     * id is left as it is. A render is requested in every case.
     */
    private void restoreFuncStep(FuncStep<RoundFaceMagicInfo> step) {
        if (step == null || step.round == null) {
            // remove
            RoundPool.getInstance().deleteFaceMagicRound(getCurrentRoundId());
            clearCurrentRound();
        } else {
            // check round exist?
            EditRound<RoundFaceMagicInfo> round = findCurrentRound(false);
            if (round == null) {
                copyRound(step.round);
            } else {
                if (round.id == step.round.id) {
                    syncRoundInfo(step.round);
                }
            }
        }
        requestRender();
    }

    /**
     * Used for round-level steps while the panel is hidden. It re-adds a copy of the step's round
     * and switches to the step's saved image when one exists.
     */
    private void restoreRoundStep(RoundStep<RoundFaceMagicInfo> step) {
        if (step == null) {
            return;
        }
        if (step.round != null) {
            RoundPool.getInstance().addFaceMagicRound(step.round.instanceCopy());
        }
        RoundStep.RoundImage roundImage = step.roundImage;
        if (roundImage != null) {
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        }
    }

    /**
     * Scans every face-magic round in the pool, not only the current one, and returns true at the
     * first applied preset whose pro field is 1.
     */
    private boolean containsProBean() {
        List<FaceMagicBean> list = getAppliedBeans();
        for (int i = 0; i < list.size(); i++) {
            FaceMagicBean bean = list.get(i);
            if (bean.pro == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backing list for the sub-menu adapter, rebuilt by updateMenus. findMenuIndex searches it, so
     * its order is the adapter's position order.
     */
    private final List<MenuBean> menuBeans = new ArrayList<>();

    /**
     * Builds the sub-menus from the parts the preset contains, always in the order 4600, 4601,
     * 4602, 4603 and skipping absent parts. For example, a preset with only cosmeticInfo and
     * filterBean gives [4602, 4603] at positions 0 and 1. A null preset leaves the previous menus
     * in place.
     */
    private void updateMenus(FaceMagicBean recipeBean) {
        if (recipeBean == null) {
            return;
        }
        menuBeans.clear();
        if (recipeBean.faceBeauty != null || recipeBean.skinToneBean != null) {
            menuBeans.add(new MenuBean(
                    4600, getString(R.string.menu_cosmetic_beautify), R.drawable.selector_face_magic_beautify
            ));
        }
        if (recipeBean.faceReshape != null || recipeBean.faceStereo != null) {
            menuBeans.add(new MenuBean(
                    4601, getString(R.string.menu_cosmetic_retouch), R.drawable.selector_face_magic_retouch
            ));
        }
        if (recipeBean.cosmeticInfo != null) {
            menuBeans.add(new MenuBean(
                    4602, getString(R.string.menu_makeup), R.drawable.selector_face_magic_makeup
            ));
        }
        if (recipeBean.filterBean != null) {
            menuBeans.add(new MenuBean(
                    4603, getString(R.string.menu_filter), R.drawable.selector_face_magic_filter
            ));
        }
        menuAdapter.setData(menuBeans);
        // Position 0 is selected each time the list is rebuilt, whichever parts are present.
        menuAdapter.select(0, true);
        // update menu tab visibility
        updateMenuVisibility();
    }

    /**
     * With the feature flag off, both views stay hidden. Otherwise the seek bar shows only when
     * the current round holds a preset other than the none preset. The sub-menu list shows only
     * when there is more than one entry to choose from, so a single-part preset keeps its
     * intensity editable with no tabs shown.
     */
    private void updateMenuVisibility() {
        if (!FeatureConfig.isFaceMagicMenuEnabled()) {
            menuRv.setVisibility(View.GONE);
            intensitySeekBar.setVisibility(View.GONE);
            return;
        }
        RoundFaceMagicInfo roundFaceMagicInfo = getCurrentInfo(false);
        if (roundFaceMagicInfo != null && roundFaceMagicInfo.faceMagicBean != null && !roundFaceMagicInfo.faceMagicBean.isNoneBean()) {
            intensitySeekBar.setVisibility(View.VISIBLE);
            if (menuAdapter.getItemCount() > 1) {
                menuRv.setVisibility(View.VISIBLE);
            } else {
                menuRv.setVisibility(View.GONE);
            }
        } else {
            menuRv.setVisibility(View.GONE);
            intensitySeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a downloaded preset. When its name differs from the adapter's selection, the old and
     * new rows are rebound, the group tab follows, a new-pack badge is marked read, and the list
     * scrolls the item toward the centre. While suppressUpdate is set, only this list syncing
     * happens. Otherwise the round info, created if needed, takes the preset and its default
     * intensities, cached values override them, and a loading dialog covers the render.
     */
    private void applyBean(FaceMagicBean bean) {
        if (null == bean || filterAdapter == null || bean.getAssetsDownloadState() != DownloadState.SUCCESS || null == imageEditor) {
            return;
        }
        FaceMagicBean currentBean = this.getCurrentBean();
        // Compares by name rather than by identity, because the adapter holds the instance
        // returned by instanceCopy.
        if (currentBean == null || !bean.name.equals(currentBean.name)) {
            refreshBeanItem(currentBean);
            this.setAdapterBean(bean);
            refreshBeanItem(bean);
            FaceMagicGroup groupByBean = FaceMagicManager.getInstance().findGroup(faceMagicGroups, bean);
            if (groupByBean != null && this.getCurrentGroup() != groupByBean) {
                this.selectGroup(groupByBean, true);
            }
            if (groupByBean != null && groupByBean.newPack) {
                NewPackHelper.markRead(NewPackHelper.NewPackType.FILTER, groupByBean.name);
                tabAdapter.notifyDataSetChanged();
            }
            // The item's left edge goes to half the screen width minus 25dp. For example, on a
            // 1080px-wide screen at 3x density, 540 - 75 = 465px from the left.
            filterLayoutManager.scrollToPositionWithOffset(
                    filterAdapter.indexOf(bean), ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(25f)
            );
        }
        // Set in onShow and cleared in refreshSelection's no-preset branch. While it is set,
        // selecting a preset moves the list but writes nothing into the round.
        if (this.suppressUpdate) {
            return;
        }
        if (this.showNameToast) {
            showNameToast(bean.getDisplayNameByLanguage());
        }
        RoundFaceMagicInfo roundFaceMagicInfo = getCurrentInfo(true);
        if (roundFaceMagicInfo == null) {
            return;
        }
        // The preset's defaults are written first and the cached values for the same name second,
        // so intensities the user set earlier for this preset win.
        roundFaceMagicInfo.update(bean);
        roundFaceMagicInfo.beautifyIntensity = bean.beautifyIntensity;
        roundFaceMagicInfo.retouchIntensity = bean.retouchIntensity;
        roundFaceMagicInfo.makeupIntensity = bean.makeupIntensity;
        roundFaceMagicInfo.filterIntensity = bean.filterIntensity;
        FaceMagicBean faceMagicBean = roundFaceMagicInfo.faceMagicBean;
        String name = faceMagicBean != null ? faceMagicBean.name : "";
        RoundFaceMagicInfo cacheInfo = intensityCache.get(name);
        if (cacheInfo != null) {
            roundFaceMagicInfo.beautifyIntensity = cacheInfo.beautifyIntensity;
            roundFaceMagicInfo.retouchIntensity = cacheInfo.retouchIntensity;
            roundFaceMagicInfo.makeupIntensity = cacheInfo.makeupIntensity;
            roundFaceMagicInfo.filterIntensity = cacheInfo.filterIntensity;
        }
        // The dialog closes from a task queued on the GL thread and posted back to the UI thread,
        // so it stays up until the GL work queued before that task has run. The pending animation
        // plays at the same point, unless the activity is finishing or destroyed.
        showLoadingDialog(true);
        requestRender();
        imageEditor.runOnGLThread(() -> ThreadUtils.runUi(() -> {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                showLoadingDialog(false);
                playPendingAnimation();
            }
        }));
        // The menus are rebuilt last, from the preset just applied.
        updateMenus(bean);
    }

    /**
     * Stores the result of instanceCopy, or null, as the adapter's selection. applyBean later
     * compares against it by name.
     */
    private void setAdapterBean(FaceMagicBean bean) {
        if (this.filterAdapter != null) {
            this.filterAdapter.selectedBean = bean == null ? null : bean.instanceCopy();
        }
    }

    /**
     * Blocks touches on the root view, replaces any earlier animation view, and plays the enhance
     * animation once over the transform view. Touches are unblocked in onAnimationEnd unless the
     * panel has been released. The view stays attached until onHide or the next call removes it.
     */
    private void playEnhanceAnimation() {
        activity.rootView.setIntercept(true);
        if (lottieView != null) {
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
        lottieView = new LottieAnimationView(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        lottieView.setAnimation("lottie/enhance/data.json");
        lottieView.setImageAssetsFolder("lottie/enhance/images");
        // A repeat count of 0 plays the animation once, so onAnimationEnd is reached and touches
        // are unblocked.
        lottieView.setRepeatCount(0);
        activity.transformView.addView(lottieView, layoutParams);
        lottieView.playAnimation();
        lottieView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                if (isReleased()) {
                    return;
                }
                activity.rootView.setIntercept(false);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }
        });
    }

    /**
     * Undo while the panel is hidden. It restores the image from the other step, or resets the
     * texture when that step has none. It then drops this step's round from the pool, or clears
     * every face-magic round when the step is null.
     */
    private void restoreRoundSteps(RoundStep<RoundFaceMagicInfo> step, RoundStep otherStep) {
        if (otherStep != null && otherStep.roundImage != null) {
            RoundStep.RoundImage roundImage = otherStep.roundImage;
            updateImage(roundImage.path, roundImage.width, roundImage.height);
        } else {
            imageEditor.getImageTexture().reset();
        }

        if (step == null) {
            RoundPool.getInstance().clearFaceMagicRound();
            return;
        }

        if (step.round != null) {
            RoundPool.getInstance().deleteFaceMagicRound(step.round.id);
        }
    }

    /**
     * Points the filter at the current round. onTouchImage switches this to -1 while a finger is
     * down and back to the current round on release.
     */
    private void clearFaceSelection() {
        imageEditor.getFaceMagicFilter().setRoundId(getCurrentRoundId());
    }

    /**
     * Copies the preset and five fields from a step's round into the pooled round with the same
     * id. The lookup result is used without a null check, so a pooled round with that id must
     * exist; restoreFuncStep calls this only after finding one.
     */
    private void syncRoundInfo(EditRound<RoundFaceMagicInfo> round) {
        EditRound<RoundFaceMagicInfo> currentRoundInfo = RoundPool.getInstance().findFaceMagicRound(round.id);
        currentRoundInfo.editInfo.update(round.editInfo.faceMagicBean);
        currentRoundInfo.editInfo.beautifyIntensity = round.editInfo.beautifyIntensity;
        currentRoundInfo.editInfo.retouchIntensity = round.editInfo.retouchIntensity;
        currentRoundInfo.editInfo.makeupIntensity = round.editInfo.makeupIntensity;
        currentRoundInfo.editInfo.filterIntensity = round.editInfo.filterIntensity;
        currentRoundInfo.editInfo.resTabId = round.editInfo.resTabId;
    }

    /**
     * Used by onStepNext and onStepPrev to recognise this panel's steps, and it matches the tag in
     * pushFuncStep.
     */
    @Override
    public int getEditType() {
        return 50;
    }

    @Override
    protected int getPanelStubId() {
        return R.id.stub_magic_panel;
    }

    @Override
    public TutorialType getTutorialType() {
        return null;
    }

    /**
     * Registers each new round in RoundPool, with a fresh RoundFaceMagicInfo that carries the
     * round's id.
     */
    @Override
    protected EditRound<RoundFaceMagicInfo> createRound(int tag) {
        EditRound<RoundFaceMagicInfo> round = new EditRound<>(tag);
        round.editInfo = new RoundFaceMagicInfo(round.id);
        RoundPool.getInstance().addFaceMagicRound(round);
        return round;
    }

    @Override
    protected void deleteRound(int roundId) {
        RoundPool.getInstance().deleteFaceMagicRound(roundId);
    }

    /**
     * Handles a download result. The bean is found in the adapter data by name. Nothing happens if
     * the bean or state is null, the bean is not listed, the panel is hidden, or editing is
     * finishing. On success with all assets ready, the filter part is marked with the same state,
     * and the apply, seek-bar, step and pro-state sequence of a tap runs. On failure the row is
     * rebound and a network error toast is shown.
     */
    public void onBeanDownloadState(DownloadState beanDownloadState, FaceMagicBean bean) {
        int position = -1;
        if (filterAdapter != null && filterAdapter.data != null) {
            position = indexOfBean(filterAdapter.data, bean);
        }
        if (null == bean || null == beanDownloadState || position == -1 || !isShowing() || activity.isFinishingEdit()) {
            return;
        }
        if (beanDownloadState == DownloadState.SUCCESS) {
            if (!FaceMagicManager.getInstance().isAssetsReady(bean)) {
                return;
            }
            if (null != bean.filterBean) {
                bean.filterBean.downloadState = beanDownloadState;
            }
            applyBean(bean);
            updateIntensitySeekBar(); // apply完改变强度
            pushFuncStep();
            updateApplyState();
        } else if (beanDownloadState == DownloadState.FAIL) {
            refreshBeanItem(bean);
            ToastUtils.show(getString(R.string.net_error));
        }
    }

    /**
     * A change to the identify area reruns detection inside the new rectangle.
     */
    @Override
    protected void onIdentifyChanged(PanelType.BODY panelType, IdentifyControlView identifyControlView) {
        detectFaces(identifyControlView.getIdentifyRect());
    }

    /**
     * Runs detection in the texture callback. A detector id of -1 stops there and hides the
     * loading UI. Otherwise it also runs segment detection, saves the texture, and reads 4 bytes
     * per pixel (1000x800 gives 3,200,000 bytes). If landmarks exist for this image, the face,
     * segment and mask results go to the face-magic filter with the inverted transform. The
     * loading UI is hidden and onFaceDetected runs on the UI thread, unless the panel has gone
     * inactive.
     */
    protected void detectFaces(Rect rect) {
        if (null != imageEditor && imageEditor.isInitialized()) {
            showDetectLoading(getString(R.string.image_face_identifying), "facedetect_pop_cancel");
            imageEditor.getColorPickTool().requestTexture(new ColorPickTool.BitmapCallback() {
                @Override
                protected void onTexture(final int oriTextureId, final int width, final int height) {
                    final int id = activity.getFaceDetector().detect(getImageIndex(), oriTextureId, PanelType.BODY.FACE, rect);
                    if (id == -1) {
                        Log.e(getClass().getSimpleName(), "detect error, id= " + id);
                        ThreadUtils.runUi(() -> {
                            if (isInactive()) {
                                return;
                            }
                            hideDetectLoading();
                        });
                        return;
                    }
                    activity.getFaceDetector().detect(getImageIndex(), oriTextureId, PanelType.BODY.SEGMENT, rect);
                    activity.getFaceDetector().saveTexture(getImageIndex(), oriTextureId);

                    ByteBuffer pixelBuffer = PixelReader.readPixels(oriTextureId, 0, 0, width, height);
                    byte[] rgbData = new byte[width * height * 4];
                    pixelBuffer.get(rgbData);
                    float[] matrixParams = PanelType.faceLandmarks.get(getImageIndex());
                    if (matrixParams != null) {
                        float[] clone = matrixParams.clone();
                        FaceRectUtils.scale(clone, 1, 1);
                        FaceTransform matrix = FaceTransform.fromArray(clone);
                        FaceResult faceResult = DetectHelper.detectFace(oriTextureId, width, height, matrix);
                        SegmentResult segmentResult = DetectHelper.detectSegment(rgbData, width, height, matrix);
                        FaceTransform invertedMatrix = FaceTransform.invert(matrix);
                        // The mask is computed only when the segmentation feature is ready;
                        // otherwise MaskResult.empty() is passed on.
                        MaskResult maskResult = ProFeatureManager.getInstance().isReady(FeatureType.SEGMENT)
                                ? DetectHelper.detectMask(rgbData, width, height, matrix) : MaskResult.empty();
                        // Requires the face count from the transform to equal the segment face
                        // count before any results reach the filter.
                        ArgumentChecker.check(matrix.faceCount == segmentResult.faceCount, "人脸分割识别结果异常");
                        imageEditor.getFaceMagicFilter().setDetectResult(invertedMatrix, maskResult, faceResult, segmentResult);
                    }
                    ThreadUtils.runUi(() -> {
                        if (isInactive()) {
                            return;
                        }
                        hideDetectLoading();
                        onFaceDetected(false);
                    });
                }
            });
        }
    }

    /**
     * Redo. Steps of another edit type are ignored, though a null step passes this check. While
     * the panel is hidden, the step is treated as a round step. While it is shown, the next
     * FuncStep is restored and the dependent state is refreshed in a fixed order.
     */
    @Override
    public void onStepNext(EditStep step) {
        if (step != null && step.editType != 50) {
            return;
        }

        if (!isShowing()) {
            // round step
            restoreRoundStep((RoundStep<RoundFaceMagicInfo>) step);
            updateApplyState();
            return;
        }

        restoreFuncStep(stepStack.next());
        // Caching before refreshSelection means applyBean reads back the restored intensities
        // rather than older cached values for the same preset.
        cacheIntensity();
        updateUndoRedo();
        refreshSelection();
        updateApplyState();
        updateMenuVisibility();
        selectMenuTab();
    }

    /**
     * Undo. The edit-type check applies only while the panel is hidden. While it is shown, the
     * previous FuncStep is restored whatever step was passed, followed by the same refresh
     * sequence as redo.
     */
    @Override
    public void onStepPrev(EditStep step, EditStep otherStep) {
        if (!isShowing()) {
            // round step
            boolean canReturn = step != null && step.editType == 50;
            if (canReturn) {
                restoreRoundSteps((RoundStep<RoundFaceMagicInfo>) step, (RoundStep) otherStep);
                updateApplyState();
            }
            return;
        }

        restoreFuncStep(stepStack.prev());
        cacheIntensity();
        updateUndoRedo();
        refreshSelection();
        updateApplyState();
        updateMenuVisibility();
        selectMenuTab();
    }

    /**
     * Reapplies the round's preset. When the round has none, the first listed preset is applied,
     * and while suppressUpdate is set this only selects it in the list. The flag is then cleared,
     * so later applies write into the round.
     */
    private void refreshSelection() {
        RoundFaceMagicInfo roundInfo = getCurrentInfo(false);
        if (roundInfo != null && roundInfo.faceMagicBean != null) {
            applyBean(roundInfo.faceMagicBean);
        } else {
            if (this.filterAdapter != null && this.filterAdapter.data != null && !this.filterAdapter.data.isEmpty()) {
                applyBean(this.filterAdapter.data.get(0));
            }
            suppressUpdate = false;
        }
        updateApplyState();
    }

    /**
     * Reads the flag that updateApplyState last computed.
     */
    @Override
    public boolean needShowPro() {
        return needsFaceRefresh && !VipManager.getInstance().isPro();
    }

    /**
     * True when any round holds a pro preset and the user is not pro; recomputed by
     * updateApplyState.
     */
    private boolean needsFaceRefresh;
    private boolean suppressUpdate;
    /**
     * Set in onShow and cleared in onHide; applyBean shows the preset's name only while it is set.
     */
    private boolean showNameToast;
    private TipToast toastView;

    /**
     * Recomputes the pro flag over all rounds, passes it to the activity with 53, and rebinds the
     * whole preset list while the panel is showing.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void updateApplyState() {
        needsFaceRefresh = containsProBean() && !VipManager.getInstance().isPro();
        activity.updateProState(53, needsFaceRefresh);
        if (filterAdapter != null && isShowing()) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects the tab and scrolls so its centre sits at half the screen width minus 55dp. If the
     * tab's view is not laid out, its half width counts as 0. Index -1 with no view scrolls to the
     * start. For example, a 1080px screen at 3x with a 200px tab gives 540 - 165 - 100 = 275.
     */
    private void scrollTabTo(int toIndex) {
        tabAdapter.changeSelectPosition(toIndex);
        View targetView = tabLayoutManager.findViewByPosition(toIndex);
        if (targetView == null && toIndex == -1) {
            tabLayoutManager.scrollToPosition(0);
        } else {
            float targetCenterOffset = targetView == null ? 0 : targetView.getWidth() / 2.0f;
            tabLayoutManager.scrollToPositionWithOffset(toIndex, (int) (ScreenUtils.getScreenWidth() / 2 - ScreenUtils.dpToPx(55f) - targetCenterOffset));
        }
    }

    /**
     * Tab taps go to onGroupSelected with forceRequestBeansData false and isClickTab from the
     * adapter; the listener always returns true.
     */
    private final MenuAdapter5.MenuSelectListener<FaceMagicGroup> groupSelectListener = new MenuAdapter5.MenuSelectListener<FaceMagicGroup>() {
        @Override
        public boolean onSelect(int i, FaceMagicGroup faceMagicGroup, boolean b) {
            onGroupSelected(i, faceMagicGroup, false, b);
            return true;
        }
    };

    /**
     * Makes the tapped sub-menu current, labels the seek bar with its name, and loads that part's
     * intensity into the bar.
     */
    private final MenuAdapter5.MenuSelectListener<MenuBean> menuSelectListener = new MenuAdapter5.MenuSelectListener<MenuBean>() {
        @Override
        public boolean onSelect(int i, MenuBean menu, boolean b) {
            currentMenu = menu;
            intensitySeekBar.setPrefix(menu.name);
            updateIntensitySeekBar();
            return true;
        }
    };

    /**
     * Moves only the tab strip. The caller is the preset list's scroll listener, so scrolling the
     * list here would feed back into it.
     */
    private void selectGroupTab(FaceMagicGroup group) {
        scrollToGroup(group, true);
    }

    /**
     * After undo or redo, reselects the sub-menu saved in resTabId through the adapter's click
     * path. If the round has no info or the id is not in the current menus, only the seek bar is
     * refreshed for the existing currentMenu.
     */
    private void selectMenuTab() {
        RoundFaceMagicInfo roundFaceMagicInfo = getCurrentInfo(false);
        if (roundFaceMagicInfo != null) {
            int menuPosition = findMenuIndex(roundFaceMagicInfo.resTabId);
            if (menuPosition != -1) {
                menuAdapter.clickItem(menuPosition);
                return;
            }
        }
        updateIntensitySeekBar();
    }

    /**
     * Shows the current part's intensity as progress, truncated. For example, 0.755 with a max of
     * 100 gives 75. An unknown menu id gives 0. For the none preset, or a round without a preset,
     * the bar keeps its old value.
     */
    private void updateIntensitySeekBar() {
        if (null == currentMenu) return;
        RoundFaceMagicInfo roundFaceMagicInfo = getCurrentInfo(false);
        if (roundFaceMagicInfo != null && roundFaceMagicInfo.faceMagicBean != null) {
            if (roundFaceMagicInfo.faceMagicBean.isNoneBean()) {
                return;
            }
            float intensity = 0;
            if (currentMenu != null && currentMenu.id == 4600) {
                intensity = roundFaceMagicInfo.beautifyIntensity;
            } else if (currentMenu != null && currentMenu.id == 4601) {
                intensity = roundFaceMagicInfo.retouchIntensity;
            } else if (currentMenu != null && currentMenu.id == 4602) {
                intensity = roundFaceMagicInfo.makeupIntensity;
            } else if (currentMenu != null && currentMenu.id == 4603) {
                intensity = roundFaceMagicInfo.filterIntensity;
            }
            int progress = (int) (intensity * intensitySeekBar.getMax());
            intensitySeekBar.setProgress(progress);
        }
    }

    /**
     * Only user-driven changes are applied while dragging. A full drag ends in one undo step, one
     * pro-state refresh and one cache write.
     */
    private final AdjustBubbleSeekBar.SeekBarListener seekBarListener = new AdjustBubbleSeekBar.SeekBarListener() {
        @Override
        public void onProgressChanged(AdjustBubbleSeekBar adjustBubbleSeekBar, int progress, boolean fromUser) {
            if (fromUser) {
                onIntensityChanged(progress);
            }
        }

        @Override
        public void onStartTracking(AdjustBubbleSeekBar adjustBubbleSeekBar) {
            activity.setTouchLocked(true);
            // Creates the round and its info if missing. onIntensityChanged looks them up without
            // creating, so otherwise the drag would be dropped.
            getCurrentInfo(true);
        }

        @Override
        public void onStopTracking(AdjustBubbleSeekBar adjustBubbleSeekBar) {
            activity.setTouchLocked(false);
            // The final progress is applied again before the step is recorded, so the step holds
            // the value the bar stopped at.
            onIntensityChanged(adjustBubbleSeekBar.getProgress());
            pushFuncStep();
            updateApplyState();
            cacheIntensity();
        }
    };

    /**
     * Converts progress to intensity (30 of 100 gives 0.3) and writes it into the field chosen by
     * the current sub-menu id. The first adjustment of each part in a showing is logged once. A
     * render is requested even when no id matches.
     */
    private void onIntensityChanged(int progress) {
        if (null == currentBean) return;
        RoundFaceMagicInfo roundFaceMagicInfo = getCurrentInfo(false);
        if (null == roundFaceMagicInfo) {
            return;
        }
        if (!intensityLogged) {
            intensityLogged = true;
            EditAnalytics.faceMagicIntensityAdjust();
        }
        float intensity = (float) progress / intensitySeekBar.getMax();
        if (currentMenu != null && currentMenu.id == 4600) {
            if (!beautifyLogged) {
                beautifyLogged = true;
                EditAnalytics.faceMagicBeautifyAdjust();
            }
            roundFaceMagicInfo.beautifyIntensity = intensity;
        } else if (currentMenu != null && currentMenu.id == 4601) {
            if (!retouchLogged) {
                retouchLogged = true;
                EditAnalytics.faceMagicRetouchAdjust();
            }
            roundFaceMagicInfo.retouchIntensity = intensity;
        } else if (currentMenu != null && currentMenu.id == 4602) {
            if (!makeupLogged) {
                makeupLogged = true;
                EditAnalytics.faceMagicMakeupAdjust();
            }
            roundFaceMagicInfo.makeupIntensity = intensity;
        } else if (currentMenu != null && currentMenu.id == 4603) {
            if (!filterLogged) {
                filterLogged = true;
                EditAnalytics.faceMagicFilterAdjust();
            }
            roundFaceMagicInfo.filterIntensity = intensity;
        }
        requestRender();
    }

    /**
     * Matches by name, skipping null entries. Returns -1 for a null bean or no match. Listed
     * presets must have non-null names.
     */
    private int indexOfBean(List<FaceMagicBean> beans, FaceMagicBean bean) {
        if (null == bean) {
            return -1;
        }
        for (int i = 0; i < beans.size(); i++) {
            FaceMagicBean magicBean = beans.get(i);
            if (magicBean != null && magicBean.name.equals(bean.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Built lazily on first use. The top margin is 35% of the screen height, so a 2400px screen
     * gives 840px. An empty name shows nothing.
     */
    public void showNameToast(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (toastView == null) {
            toastView = new TipToast(activity);
            float padding = ScreenUtils.getScreenHeight() * 0.35f;
            toastView.setTextColor("#D98333");
            toastView.setTextSize(18);
            toastView.setBold(true);
            toastView.setPaddingDp(17, 9);
            toastView.setMarginTop((int) padding);
            toastView.setBgResource(R.drawable.xt_shape_bg_ccffffff_10dp);
            toastView.setAutoHide(true);
        }
        toastView.show(name, 1000);
    }

    /**
     * Saves the result of instanceCopy on the current round info under its preset's name, for
     * applyBean to restore when that preset is applied again.
     */
    private void cacheIntensity() {
        RoundFaceMagicInfo info = getCurrentInfo(false);
        if (info != null && info.faceMagicBean != null) {
            String name = info.faceMagicBean.name;
            RoundFaceMagicInfo saved = info.instanceCopy();
            intensityCache.put(name, saved);
        }
    }

    /**
     * Enables undo and redo in the activity from the panel's step history.
     */
    private void updateUndoRedo() {
        activity.updateUndoRedoState(stepStack.hasPrev(), stepStack.hasNext());
    }

    /**
     * A null group only moves the tab highlight to the given position. A new-pack click is
     * recorded only for real tab taps. Then the tab, selectedGroup and list are updated, so the
     * group's first preset lands at the list's left edge.
     */
    private void onGroupSelected(int position, FaceMagicGroup group, boolean forceRequestBeansData, boolean isClickTab) {
        if (group == null) {
            scrollTabTo(position);
            return;
        }
        if (group.newPack && isClickTab) {
            NewPackHelper.onClickPack(group.type, group.name);
        }
        scrollToGroup(group, forceRequestBeansData);
        filterAdapter.selectedGroup = group;
        int itemPosition = getGroupItemPosition(group);
        filterLayoutManager.scrollToPositionWithOffset(itemPosition, 0);
    }

    /**
     * The same as onGroupSelected without the new-pack handling. applyBean uses it when a preset
     * from another group is chosen.
     */
    private void selectGroup(FaceMagicGroup group, boolean request) {
        scrollToGroup(group, request);
        filterAdapter.selectedGroup = group;
        int offset = getGroupItemOffset(group);
        filterLayoutManager.scrollToPositionWithOffset(offset, 0);
    }

    /**
     * Plays the animation only once per showing, because the flag is cleared before playing.
     */
    private void playPendingAnimation() {
        if (!pendingAnimation) {
            return;
        }
        pendingAnimation = false;
        playEnhanceAnimation();
    }

    /**
     * Creates the current round first if none exists, so the returned info always carries a real
     * round id.
     */
    private RoundFaceMagicInfo createRoundInfo() {
        EditRound<RoundFaceMagicInfo> round = findCurrentRound(true);
        return new RoundFaceMagicInfo(round.id);
    }

    /**
     * Finds the group by name in faceMagicGroups and moves the tab strip there. A group that is
     * not found gives -1, which scrollTabTo handles by scrolling to the start.
     */
    private void scrollToGroup(FaceMagicGroup group, boolean request) {
        for (int i = 0; i < faceMagicGroups.size(); i++) {
            FaceMagicGroup magicGroup = faceMagicGroups.get(i);
            if (magicGroup.name.equals(group.name)) {
                scrollTabTo(i);
                return;
            }
        }
        scrollTabTo(-1);
    }

    /**
     * Returns the position of resTabId in the current sub-menus, or -1 when it is absent or the
     * list is empty.
     */
    private int findMenuIndex(int resTabId) {
        if (menuBeans.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < menuBeans.size(); i++) {
            MenuBean menu = menuBeans.get(i);
            if (menu.id == resTabId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Logs the A or B event for the tab style and, when a real named preset is selected, the A or
     * B with-effect event. It is called from onClickDone.
     */
    private void reportEnterStats() {
        if (tabIndex == 0) {
            EditAnalytics.faceMagicClickA();
        } else if (tabIndex == 1) {
            EditAnalytics.faceMagicClickB();
        }

        FaceMagicBean currBean = getCurrentBean();
        if (currBean != null && currBean.type != FaceMagicBean.TYPE_NONE && !TextUtils.isEmpty(currBean.name)) {
            if (tabIndex == 0) {
                EditAnalytics.faceMagicClickWithEffectA();
            } else if (tabIndex == 1) {
                EditAnalytics.faceMagicClickWithEffectB();
            }
        }
    }

    /**
     * Logs the style's save event, then, if any round holds a preset, the with-effect events and
     * one item event per named preset. It is called from onPause.
     */
    private void reportExitStats() {
        if (tabIndex == 0) {
            EditAnalytics.faceMagicSaveA();
        } else if (tabIndex == 1) {
            EditAnalytics.faceMagicSaveB();
        }

        List<FaceMagicBean> appliedBeans = getAppliedBeans();
        if (appliedBeans.size() > 0) {
            EditAnalytics.faceMagicSaveWithEffect();
            if (tabIndex == 0) {
                EditAnalytics.faceMagicSaveWithEffectA();
            } else if (tabIndex == 1) {
                EditAnalytics.faceMagicSaveWithEffectB();
            }

            for (FaceMagicBean bean : appliedBeans) {
                if (bean != null && !TextUtils.isEmpty(bean.name)) {
                    EditAnalytics.faceMagicSaveItem(bean.name);
                }
            }

            // Set at the first round whose preset has any of its four stored intensities equal, by
            // GeometryUtil.isEqual, to that preset's default.
            boolean adjustIntensity = false;
            List<EditRound<RoundFaceMagicInfo>> magicRoundList = RoundPool.getInstance().getFaceMagicRoundList();
            for (EditRound<RoundFaceMagicInfo> round : magicRoundList) {
                if (round != null && round.editInfo != null && round.editInfo.faceMagicBean != null) {
                    RoundFaceMagicInfo magicInfo = round.editInfo;
                    FaceMagicBean magicBean = magicInfo.faceMagicBean;
                    if (GeometryUtil.isEqual(magicInfo.makeupIntensity, magicBean.makeupIntensity)
                            || GeometryUtil.isEqual(magicInfo.beautifyIntensity, magicBean.beautifyIntensity)
                            || GeometryUtil.isEqual(magicInfo.retouchIntensity, magicBean.retouchIntensity)
                            || GeometryUtil.isEqual(magicInfo.filterIntensity, magicBean.filterIntensity)
                    ) {
                        adjustIntensity = true;
                        break;
                    }

                }
            }

            if (adjustIntensity) {
                EditAnalytics.faceMagicSaveAdjusted();
            }
        }
    }

    /**
     * Passes -1 as the highlighted face.
     */
    @Override
    protected void resetSelectedFace() {
        if (imageEditor != null) {
            imageEditor.getFaceMagicFilter().setHighlightFace(-1);
        }
    }

    /**
     * Shows the no-face tip when there is no rectangle for this image or its first value is 0.
     */
    @Override
    protected void onFaceDetected(boolean back) {
        super.onFaceDetected(back);
        float[] rect = PanelType.faceRects.get(getImageIndex());
        if (rect == null || rect[0] == 0f) {
            showNoFaceTip();
        }
    }

    /**
     * Done and cancel both drop the panel's whole step history.
     */
    @Override
    protected void clearOnDone() {
        stepStack.clear();
    }

    @Override
    protected void clearOnCancel() {
        stepStack.clear();
    }

    @Override
    protected void onClickDone() {
        super.onClickDone();
        reportEnterStats();
    }

    @Override
    public void onPause() {
        super.onPause();
        reportExitStats();
    }

    /**
     * Resets the log flags and sets suppressUpdate before loadGroups, whose UI callback runs
     * refreshSelection. The step pushed here is the baseline that undo returns to. The name toast
     * and pending animation are enabled for the presets applied after that.
     */
    @Override
    protected void onShow() {
        super.onShow();
        // log
        intensityLogged = false;
        makeupLogged = false;
        beautifyLogged = false;
        retouchLogged = false;
        filterLogged = false;
        suppressUpdate = true;

        loadGroups();
        clearFaceSelection();
        pushFuncStep();
        detectFaces(null);
        showNameToast = true;
        pendingAnimation = true;
        EditAnalytics.faceMagicOpen();
    }

    /**
     * Resets the selection and sub-menu, hides the extra views and clears the intensity cache.
     * Without an editor it stops there. Otherwise it refreshes the filter round and pro state,
     * releases the filter on the GL thread, disables toast and animation, and removes any
     * animation view.
     */
    @Override
    protected void onHide() {
        super.onHide();
        currentBean = null;
        currentMenu = null;
        if (menuRv != null) {
            menuRv.setVisibility(View.GONE);
        }
        if (intensitySeekBar != null) {
            intensitySeekBar.setVisibility(View.GONE);
        }
        intensityCache.clear();
        if (imageEditor == null) {
            return;
        }
        clearFaceSelection();
        updateApplyState();
        imageEditor.runOnGLThread(() -> imageEditor.getFaceMagicFilter().release());
        showNameToast = false;
        pendingAnimation = false;
        if (lottieView != null) {
            lottieView.clearAnimation();
            activity.transformView.removeView(lottieView);
            lottieView = null;
        }
    }

    /**
     * While a finger is down the filter gets round id -1, and on release it goes back to the
     * current round.
     */
    @Override
    public void onTouchImage(MotionEvent e) {
        super.onTouchImage(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            imageEditor.getFaceMagicFilter().setRoundId(-1);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            imageEditor.getFaceMagicFilter().setRoundId(getCurrentRoundId());
        }
    }

    /**
     * Loads groups on a background thread, then on the UI thread gives the same list to both
     * adapters, resets the tab selection, runs refreshSelection and logs the tab style. All of
     * this is skipped if the panel has been released.
     */
    private void loadGroups() {
        ThreadUtils.runBackground(() -> {
            faceMagicGroups = FaceMagicManager.getInstance().loadGroups();
            ThreadUtils.runUi(() -> {
                if (isReleased()) {
                    return;
                }
                filterAdapter.setData(faceMagicGroups);
                tabAdapter.setData(faceMagicGroups);
                tabAdapter.resetSelection();
                refreshSelection();
                tabIndex = FaceMagicManager.getInstance().getTabStyle();
                if (tabIndex == 0) {
                    EditAnalytics.faceMagicShowA();
                } else if (tabIndex == 1) {
                    EditAnalytics.faceMagicShowB();
                }
            });
        });
    }

    private FaceMagicBean getCurrentBean() {
        return filterAdapter == null ? null : filterAdapter.selectedBean;
    }

    private FaceMagicGroup getCurrentGroup() {
        return filterAdapter == null ? null : filterAdapter.selectedGroup;
    }

    /**
     * Collects the preset of every pooled round that has one, including the none preset, in pool
     * order.
     */
    private List<FaceMagicBean> getAppliedBeans() {
        List<FaceMagicBean> beans = new ArrayList<>();
        List<EditRound<RoundFaceMagicInfo>> magicRoundList = RoundPool.getInstance().getFaceMagicRoundList();
        for (EditRound<RoundFaceMagicInfo> round : magicRoundList) {
            if (round != null && round.editInfo != null && round.editInfo.faceMagicBean != null) {
                beans.add(round.editInfo.faceMagicBean);
            }
        }
        return beans;
    }

    /**
     * Returns the current round's info. With create true, both the round and its info are made
     * when missing; with create false it may return null.
     */
    private RoundFaceMagicInfo getCurrentInfo(boolean create) {
        EditRound<RoundFaceMagicInfo> roundEditRound = findCurrentRound(create);
        if (null == roundEditRound) {
            return null;
        }
        RoundFaceMagicInfo faceMagicInfo = roundEditRound.editInfo;
        if (null == faceMagicInfo && create) {
            faceMagicInfo = createRoundInfo();
            roundEditRound.editInfo = faceMagicInfo;
        }
        return faceMagicInfo;
    }

    /**
     * Rebinds only a preset found in the list; a negative index is ignored.
     */
    private void refreshBeanItem(FaceMagicBean bean) {
        int position = filterAdapter.indexOf(bean);
        if (position >= 0) {
            filterAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Builds the dialog only when it is needed and drops it on close, so the next call to show
     * creates a new dialog.
     */
    @Override
    protected void showLoadingDialog(boolean showLoading) {
        if (showLoading && loadingDialog == null) {
            loadingDialog = new LoadingDialog3(activity, getString(R.string.Loading), false);
        }
        if (showLoading) {
            loadingDialog.display();
        } else {
            if (loadingDialog != null) {
                loadingDialog.close();
                loadingDialog = null;
            }
        }
    }

    /**
     * Sums the preset counts of the groups before the named one. For example, groups of sizes 5, 8
     * and 3 put the third group at offset 13. An unknown group gives the total of all groups.
     */
    public int getGroupItemOffset(FaceMagicGroup group) {
        int offset = 0;
        for (FaceMagicGroup item : faceMagicGroups) {
            if (item.name.equals(group.name)) {
                break;
            }
            offset += item.magics.size();
        }
        return offset;
    }

    /**
     * Computed the same way as getGroupItemOffset; onGroupSelected uses this one.
     */
    public int getGroupItemPosition(FaceMagicGroup group) {
        int index = 0;
        for (FaceMagicGroup item : faceMagicGroups) {
            if (item.name.equals(group.name)) {
                break;
            }
            index += item.magics.size();
        }
        return index;
    }
}

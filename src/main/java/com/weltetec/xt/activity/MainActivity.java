/*
 * Drives the home screen: it binds the header, banner and tool views, builds a four-column grid of
 * tool buttons from local menu entries merged with loaded config, and sends every entry point
 * (buttons, banners, tools, recommend banner, popups) to the album, camera or editor screens. On
 * create it checks startup popups on a background thread in a fixed order (bulletin, project
 * recovery, new feature, update feature, then an offer only when started with the fromLaunch
 * extra), stops at the first that shows, and passes the result to StatusBarHelper. Album and
 * snapshot openings go through MainActivityPermissionsDispatcher, which gets results forwarded
 * from onRequestPermissionsResult. Pro badges are refreshed whenever the window regains focus and
 * on each VipChangeEvent received between onStart and onStop.
 */
package com.weltetec.xt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Optional;

import app.resource.pack.ResourcePackManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.AppState;
import com.weltetec.xt.helper.ChannelHelper;
import com.weltetec.xt.helper.AuxiliaryConfigHelper;
import com.weltetec.xt.helper.OfferHelper;
import com.weltetec.xt.helper.PermissionHelper;
import com.weltetec.xt.helper.ProjectRecoveryHelper;
import com.weltetec.xt.helper.ResumeHelper;
import com.weltetec.xt.helper.StatusBarHelper;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.activity.video.VideoEditActivity;
import com.weltetec.xt.bean.AuxiliaryMenuBean;
import com.weltetec.xt.bean.BannerConfig;
import com.weltetec.xt.bean.BulletinBean;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FeatureRecommendBean;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.NewFeature;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.bean.UpdateFeature;
import com.weltetec.xt.bean.VideoEditMedia;
import app.billing.VipManager;
import app.billing.EventReporter;
import com.weltetec.xt.manager.RecommendManager;
import com.weltetec.xt.manager.feature.BulletinManager;
import com.weltetec.xt.manager.feature.NewFeatureManager;
import com.weltetec.xt.dialog.OfferDialog;
import com.weltetec.xt.dialog.BulletinDialog;
import com.weltetec.xt.dialog.RecommendUpdateDialog;
import com.weltetec.xt.dialog.NewFeatureDialog;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;
import app.util.ThreadUtils;
import app.util.LanguageUtils;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.util.LocaleHelper;
import app.image.ImageLoader;
import com.weltetec.xt.render.util.ImageRectUtil;
import com.weltetec.xt.store.OfferStore;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.view.AuxiliaryView;
import com.weltetec.xt.view.MainDisplayView;
import com.weltetec.xt.view.XConstraintLayout;
import com.prilaren.album.bean.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class MainActivity extends BaseActivity {
    @BindView(R.id.topBar)
    ConstraintLayout topBar;
    @BindView(R.id.displayView)
    MainDisplayView displayView;
    @BindView(R.id.tv_debug)
    TextView debugTv;
    @BindView(R.id.iv_pro)
    ImageView proIv;
    @BindView(R.id.rootLayout)
    XConstraintLayout rootLayout;
    @BindView(R.id.auxiliaryMenu)
    ConstraintLayout auxiliaryMenu;
    @BindView(R.id.iv_more_feature)
    ImageView moreIv;
    @BindView(R.id.iv_recommend_bg)
    ImageView recommendBgIv;
    @BindView(R.id.iv_recommend)
    ImageView recommendIv;
    /**
     * Menu entries in config order; entries loaded later overwrite earlier ones by index or are
     * appended, and disabled or null entries stay here but get no view.
     */
    private final List<AuxiliaryMenuBean> menuBeans = new ArrayList<>();
    // 辅助工具
    private final List<AuxiliaryView> auxiliaryViews = new ArrayList<>();

    /**
     * Read from the fromLaunch intent extra in onCreate; only when true can showStartupPopups
     * reach the offer popup.
     */
    boolean launchedFromLaunch;
    // 是否是任务栈的根activity
    private boolean isRootTask;

    /**
     * Each known menu id picks the album media type and the EditIntent code: 44 and 45 open images
     * with code 0 (45 also turns off projectEnable), 46 opens all media with 1, 47 video with 2,
     * 50 video with 3, 52 all media with 4. Any other id falls back to clickAlbum, which reports
     * its own events, so valid is cleared to skip the per-tool report.
     */
    private void handleAuxiliaryClick(AuxiliaryMenuBean bean) {
        // Nothing opens until the default resource pack is ready; the toast is the only feedback.
        if (!ResourcePackManager.INS.isPackReady(ResourcePackManager.INS.getDefaultPack())) {
            ToastUtils.show("其他功能，做的时候再添加资源包！");
            return;
        }
        boolean valid = true;

        switch (bean.menuId) {
            case 44: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 44);
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.IMAGE, null, intent, new EditIntent(0));
                break;
            }
            case 45: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 45);
                intent.projectEnable = false;
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.IMAGE, null, intent, new EditIntent(0));
                break;
            }
            case 46: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 46);
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.ALL, null, intent, new EditIntent(1));
                break;
            }
            case 47: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 47);
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.VIDEO, null, intent, new EditIntent(2));
                break;
            }
            case 50: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 50);
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.VIDEO, null, intent, new EditIntent(3));
                break;
            }
            case 52: {
                FeatureIntent intent = FeatureIntent.auxiliaryToolIntent(bean.name, 52);
                MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.ALL, null, intent, new EditIntent(4));
                break;
            }
            default: { // 相册
                valid = false;
                clickAlbum();
                break;
            }
        }
        // 埋点
        if (valid) {
            // Event name is built from the menu entry name, e.g. name "X" reports
            // "X_homepage_click".
            EventReporter.report(bean.name + "_homepage_click", "3.0.0");
        }
    }

    /**
     * Creates one view per enabled entry, with a generated id because layoutAuxiliaryViews chains
     * views to each other by id. Views are appended to the existing list, and the menu container
     * is shown only when at least one view was created.
     */
    private void addAuxiliaryViews() {
        for (int i = 0; i < menuBeans.size(); i++) {
            AuxiliaryMenuBean bean = menuBeans.get(i);
            if (bean != null && bean.enable) {
                AuxiliaryView view = new AuxiliaryView(this);
                view.setId(View.generateViewId());
                view.setClipChildren(false);
                view.setMenuBean(bean);
                view.setListener(this::handleAuxiliaryClick);
                auxiliaryViews.add(view);
                auxiliaryMenu.addView(view);
            }
        }
        // 显示或隐藏
        if (!menuBeans.isEmpty() && !auxiliaryViews.isEmpty()) {
            auxiliaryMenu.setVisibility(View.VISIBLE);
        } else {
            auxiliaryMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Runs off the main thread; each show method posts its dialog with runOnUiThread. The || chain
     * short-circuits, so a later check runs only when every earlier one returned false, which
     * keeps startup to at most one dialog from this chain (the bulletin dialog can still open the
     * new feature dialog from its own callback).
     */
    private void showStartupPopups() {
        ThreadUtils.runBackground(() -> {
            boolean isPopup = showBulletinPopup()
                    || showRecoverPopup()
                    || showNewFeaturePopup()
                    || showUpdateFeaturePopup()
                    || (launchedFromLaunch && showOfferPopup());
            StatusBarHelper.onStartupChecked(this, launchedFromLaunch, isPopup);
        });
    }

    /**
     * Lays the views out in rows of column = 4 with width 0 so neighbours share the row width, and
     * points anchor fields at neighbour ids. Trace for count = 6: views 0 to 3 form the first row,
     * view 0 gets t = 0 with the left margin and view 3 gets v = 0 with the right margin; view 4
     * starts a new row with j set to view 0's id; view 5 is last and not in the final column, so
     * its u points at view 2 (i - column + 1).
     */
    private void layoutAuxiliaryViews() {
        int count = auxiliaryViews.size();
        int top = ScreenUtils.dpToPx(27.42f);
        int start = ScreenUtils.dpToPx(22f);
        int column = 4;
        for (int i = 0; i < count; i++) {
            // top is reassigned to 18 dp for the first row and keeps that value for later rows.
            if (i < column) {
                top = ScreenUtils.dpToPx(18f);
            }
            AuxiliaryView view = auxiliaryViews.get(i);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Every view is first anchored to the more-features icon; views past the first row
            // replace this with the view one row above.
            params.j = moreIv.getId();
            params.setMargins(0, top, 0, 0);
            // 处理行列
            int col = i % column;
            if (col == 0) {
                params.t = 0;
                params.leftMargin = start;
            } else {
                params.s = auxiliaryViews.get(i - 1).getId();
            }
            // With fewer views than columns, the last view closes the row instead; e.g. count = 3
            // gives view 2 v = 0 and the right margin.
            if (col == column - 1 || (count < column && i == count - 1)) {
                params.v = 0;
                params.rightMargin = start;
            } else if (i + 1 < count) {
                params.u = auxiliaryViews.get(i + 1).getId();
            }
            if (i >= column) {
                params.j = auxiliaryViews.get(i - column).getId();
                if (i == count - 1 && col != column - 1) {
                    params.u = auxiliaryViews.get(i - column + 1).getId();
                }
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Banner type is checked before menu id, so a type 1, 2 or 3 banner never reaches the menu id
     * branches. Type 1 opens the pro page, type 3 resets the offer strategy state to 0 and opens
     * RelightStrategyActivity, type 2 opens the camera; otherwise menu id 46 uses EditIntent code
     * 1, 47 uses 2, and anything else 0, each with the banner's own media type.
     */
    private void setupBannerPager() {
        displayView.setPagerListener(new MainDisplayView.PagerListener() {
            @Override
            public void onPageShow(int position, BannerConfig.BannerBean bean) {
                EventReporter.report(bean.name + "_home_pop", "3.0.0");
            }

            @Override
            public void onBannerClick(BannerConfig.BannerBean bean) {
                if (bean.bannerType == 1) {
                    ProParams params = ProParams.newInstance(2,
                            new String[]{"purchase_home_enter"},
                            new String[]{"purchase_home_unlock"}, null);
                    ProActivity.launchPro(MainActivity.this, params);
                } else if (bean.bannerType == 3) {
                    OfferStore.setStrategyState(0);
                    EventReporter.report(bean.name + "_home_click", "3.0.0");
                    RelightStrategyActivity.start(MainActivity.this);
                } else if (bean.bannerType == 2) { // 相机
                    FeatureIntent intent = FeatureIntent.bannerIntent(bean.name, bean.menuId, bean.panelMap);
                    openCamera(intent);
                } else if (bean.menuId == 46) {
                    FeatureIntent intent = FeatureIntent.bannerIntent(bean.name, 46, bean.panelMap);
                    MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(MainActivity.this, bean.mediaType, null, intent, new EditIntent(1));
                    EventReporter.report(bean.name + "_home_click", "3.0.0");
                } else if (bean.menuId == 47) {
                    FeatureIntent intent = FeatureIntent.bannerIntent(bean.name, 47, bean.panelMap);
                    MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(MainActivity.this, bean.mediaType, null, intent, new EditIntent(2));
                    EventReporter.report(bean.name + "_home_click", "3.0.0");
                } else { // 编辑页
                    FeatureIntent intent = FeatureIntent.bannerIntent(bean.name, bean.menuId, bean.panelMap);
                    MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(MainActivity.this, bean.mediaType, null, intent, new EditIntent(0));
                    EventReporter.report(bean.name + "_home_click", "3.0.0");
                }
            }
        });
    }

    /**
     * Loaded entries are merged into menuBeans by position: with 3 local entries and 5 loaded
     * ones, entries 0 to 2 copy the loaded data and entries 3 and 4 are appended. Views are built
     * and laid out in the callback even when nothing was loaded, so the local entries still show.
     */
    private void loadAuxiliaryConfig() {
        AuxiliaryConfigHelper.loadConfig(this, menuBeans, auxiliaryConfig -> {
            if (auxiliaryConfig != null && auxiliaryConfig.auxiliaryBeans != null && !auxiliaryConfig.auxiliaryBeans.isEmpty()) {
                List<AuxiliaryMenuBean> beans = auxiliaryConfig.auxiliaryBeans;
                int size = menuBeans.size();
                // 遍历网络数据
                for (int i = 0; i < beans.size(); i++) {
                    AuxiliaryMenuBean aux = beans.get(i);
                    if (size > i) {
                        AuxiliaryMenuBean auxiliaryMenuBean = menuBeans.get(i);
                        auxiliaryMenuBean.copyFromNet(aux);
                    } else {
                        menuBeans.add(aux);
                    }
                }
            }
            addAuxiliaryViews();
            layoutAuxiliaryViews();
        });
    }

    /**
     * Skipped on the first launch (launchCount 1 or lower). Returns true as soon as the dialog is
     * posted, before it is shown; closing the dialog then tries the new feature popup.
     */
    private boolean showBulletinPopup() {
        if (AppState.launchCount <= 1) return false;
        final BulletinBean bulletin = BulletinManager.getBulletin();
        if (bulletin != null && !isFinishingOrDestroyed()) {
            runOnUiThread(() -> {
                BulletinDialog dialog = new BulletinDialog(this);
                dialog.setBulletin(bulletin);
                dialog.setCallback(() -> showNewFeaturePopup());
                dialog.show();
            });
            return true;
        }
        return false;
    }

    /**
     * The recovery dialog's choice is routed through the permission check before a snapshot is
     * opened.
     */
    final boolean showRecoverPopup() {
        return ProjectRecoveryHelper.showRecoverDialog(this,
                snapshot -> MainActivityPermissionsDispatcher.openProjectSnapshotWithPermissionCheck(this, snapshot));
    }

    /**
     * Same first-launch rule as the bulletin; the report name depends on whether the dialog marks
     * the feature as pro.
     */
    final boolean showNewFeaturePopup() {
        if (AppState.launchCount <= 1) return false;
        final NewFeature newFeature = NewFeatureManager.getNewFeature();
        if (newFeature != null && !isFinishingOrDestroyed()) {
            runOnUiThread(() -> {
                NewFeatureDialog dialog = new NewFeatureDialog(this);
                dialog.setFeature(newFeature, false);
                dialog.setConfirmText(getString(R.string.new_feature_try));
                dialog.setCallback(new NewFeatureTryCallback(this, newFeature, dialog));
                dialog.show();
                if (dialog.isProFeature()) {
                    EventReporter.report(newFeature.name + "_purchase_pop", "2.9.0");
                } else {
                    EventReporter.report(newFeature.name + "_update_pop", "2.9.0");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Pro users never see it. The offer needs at least 3 launches, is shown at most twice, and the
     * second time only after 5 more launches than the one stored for the first. Example: first
     * shown at launch 4, then launch 8 gives 8 - 4 = 4 and is skipped, launch 9 gives 5 and shows.
     */
    final boolean showOfferPopup() {
        if (VipManager.getInstance().isPro()) { // 已经是pro状态
            return false;
        }
        final int offerCount = OfferStore.getLaunchCount();
        final byte[] offerLogs = OfferStore.getOfferRecords();
        if (offerCount < 3
                || (offerLogs != null && offerLogs.length >= 2)
                // 触发一次过后，启动次数需比上次触发时多至少5次
                || (offerLogs != null && offerLogs.length == 1 && offerCount - offerLogs[0] < 5)) {
            return false;
        }
        if (!isFinishingOrDestroyed()) {
            // The record is written before the dialog is posted, so it counts even if the dialog
            // never appears.
            OfferStore.recordOfferShown();
            final int offerId = OfferHelper.getOfferId();
            final String offerEvent = OfferHelper.getOfferEvent(offerId);
            runOnUiThread(() -> {
                final OfferDialog dialog = new OfferDialog(this);
                dialog.setOfferId(offerId);
                dialog.setCallback(new OfferPurchaseCallback(this, offerEvent));
                dialog.show();
            });
            EventReporter.trackTagged(offerEvent, "offer_purchase_pop", "3.0.0");
            return true;
        }
        return false;
    }

    /**
     * Uses the same dialog class as the new feature popup but in update mode, with the update
     * confirm text and callback.
     */
    final boolean showUpdateFeaturePopup() {
        if (AppState.launchCount <= 1) return false;
        final UpdateFeature newFeature = NewFeatureManager.getUpdateFeature();
        if (newFeature != null && !isFinishingOrDestroyed()) {
            runOnUiThread(() -> {
                NewFeatureDialog dialog = new NewFeatureDialog(this);
                dialog.setFeature(newFeature, true);
                dialog.setConfirmText(getString(R.string.new_feature_update));
                dialog.setCallback(new UpdateFeatureCallback(this, newFeature));
                dialog.show();
            });
            EventReporter.report(newFeature.name + "_old_update_pop", "3.0.0");
            return true;
        }
        return false;
    }

    /**
     * Without the placeholder drawable no image is loaded at all. Background and icon load
     * separately and only when their URL is non-empty, skipping Glide's memory cache; the callback
     * may arrive after the activity has closed, which the first check guards against.
     */
    private void loadRecommendBanner() {
        final Drawable placeholder = AppCompatResources.getDrawable(this, AuxiliaryConfigHelper.getRecommendPlaceholderRes());
        if (placeholder == null) {
            return;
        }
        RecommendManager.loadRecommend(recommendFeature -> {
            if (isFinishingOrDestroyed() || recommendFeature == null || recommendBgIv == null) {
                return;
            }
            String bgIcon = RecommendManager.getResourceUrl(recommendFeature.bgIcon);
            String icon = RecommendManager.getResourceUrl(recommendFeature.icon);
            if (!TextUtils.isEmpty(bgIcon)) {
                Glide.with(this).load(bgIcon)
                        .skipMemoryCache(true)
                        .apply(new RequestOptions().placeholder(AuxiliaryConfigHelper.getRecommendBgPlaceholderRes()))
                        .into(recommendBgIv);
            }
            if (!TextUtils.isEmpty(icon)) {
                Glide.with(this).load(icon)
                        .placeholder(placeholder)
                        .skipMemoryCache(true)
                        .into(recommendIv);
            }
        });
    }

    /**
     * Touch interception is turned on until the recovery check answers, so the screen takes no
     * other taps meanwhile; a null intent opens the camera with no preset feature.
     */
    private void openCamera(FeatureIntent intent) {
        rootLayout.setIntercept(true);
        ProjectRecoveryHelper.checkBeforeCamera(confirm -> {
            if (isFinishingOrDestroyed()) {
                return;
            }
            rootLayout.setIntercept(false);
            CameraActivity.start(this, intent);
        });
    }

    /**
     * Feature type 1, 2 or 3 maps to image, video or all media; any other type returns without
     * opening anything.
     */
    private void openRecommendFeature(FeatureRecommendBean recommendFeature) {
        final FeatureIntent intent = FeatureIntent.recommendIntent(recommendFeature.name, recommendFeature.otherName, recommendFeature.featureId,
                recommendFeature.otherFeatureId, recommendFeature.panelMap);
        EditIntent editIntent = new EditIntent(0);
        MediaType mediaType;
        if (recommendFeature.featureType == 1) {
            mediaType = MediaType.IMAGE;
        } else if (recommendFeature.featureType == 2) {
            mediaType = MediaType.VIDEO;
        } else if (recommendFeature.featureType == 3) {
            mediaType = MediaType.ALL;
        } else {
            return;
        }
        MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, mediaType, null, intent, editIntent);
    }

    /**
     * Feature page 1 means the camera rather than the album. Otherwise the type maps to media as
     * in openRecommendFeature, unknown types return silently, and feature ids 46 and 47 select
     * EditIntent codes 1 and 2 instead of 0.
     */
    final void openNewFeature(NewFeature newFeature, boolean isUpdate) {
        // 首页入口
        if (newFeature.featurePage == 1) {
            openCamera(null);
            return;
        }
        FeatureIntent intent = FeatureIntent.updateIntent(newFeature.name, newFeature.featureId, isUpdate);
        MediaType mediaType;
        if (newFeature.featureType == 1) {
            mediaType = MediaType.IMAGE;
        } else if (newFeature.featureType == 2) {
            mediaType = MediaType.VIDEO;
        } else if (newFeature.featureType == 3) {
            mediaType = MediaType.ALL;
        } else {
            return;
        }
        EditIntent editIntent = new EditIntent(0);
        if (newFeature.featureId == 46) {
            editIntent = new EditIntent(1);
        } else if (newFeature.featureId == 47) {
            editIntent = new EditIntent(2);
        }
        MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, mediaType, null, intent, editIntent);
    }

    /**
     * Uses isProActive to hide the header pro icon for pro users and pass the same flag to each
     * tool view and the banner.
     */
    private void refreshProState() {
        if (isFinishingOrDestroyed()) return;
        boolean isPro = VipManager.getInstance().isProActive();
        proIv.setVisibility(isPro ? View.GONE : View.VISIBLE);
        // 辅助工具也要添加pro标签
        for (int i = 0; i < auxiliaryViews.size(); i++) {
            AuxiliaryView view = auxiliaryViews.get(i);
            if (view != null) {
                view.refreshProBadge(isPro);
            }
        }
        // banner
        displayView.updateProState();
    }

    /**
     * The top bar margin is set to the status bar height so the immersive layout doesn't hide it.
     * Chinese, Taiwan, Japanese and Korean locales get 0.4 letter spacing on the album label,
     * others 0.
     */
    private void initView() {
        debugTv.setVisibility(View.GONE);
        // 由于沉浸式后需要在status高度增加一些margin避免遮挡，所以这里手动设置一下
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topBar.getLayoutParams();
        params.topMargin = ScreenUtils.getStatusBarHeight();
        topBar.setLayoutParams(params);
        // letterSpacing
        TextView albumTv = findViewById(R.id.tv_album);
        if (albumTv != null) {
            boolean isBigLetter = LanguageUtils.isChinese()
                    || LanguageUtils.isTaiwan()
                    || LanguageUtils.isJapanese()
                    || LanguageUtils.isKorean();
            float spacing = isBigLetter ? 0.4f : 0f;
            albumTv.setLetterSpacing(spacing);
        }
        // configs
        loadAuxiliaryConfig();
        setupBannerPager();
        // recommend
        loadRecommendBanner();
    }

    /**
     * Entry points in this class call it through openAlbumWithPermissionCheck rather than
     * directly.
     */
    void openAlbum(MediaType mediaType, MediaType extraMediaType, FeatureIntent intent, EditIntent editIntent) {
        AlbumActivity.start(this, mediaType, extraMediaType, intent, editIntent);
    }

    /**
     * Bit 0x10 is set on the media's flags before it is handed to the editor that matches its
     * type; a snapshot whose media is neither type opens nothing.
     */
    void openProjectSnapshot(ProjectSnapshot snapshot) {
        if (snapshot.editMedia instanceof VideoEditMedia) {
            VideoEditMedia videoEditMedia = (VideoEditMedia) snapshot.editMedia;
            videoEditMedia.flags |= 0x10;
            VideoEditActivity.start(this, videoEditMedia, snapshot.editLog);
        } else if (snapshot.editMedia instanceof ImageEditMedia) {
            ImageEditMedia imageEditMedia = (ImageEditMedia) snapshot.editMedia;
            imageEditMedia.flags |= 0x10;
            ImageEditActivity.start(this, imageEditMedia, snapshot.editLog);
        }
    }

    /**
     * Fetches the recommendation again on click instead of reusing the banner's copy. When its
     * minimum version is at most 75 it marks the click, hides the recommend background and opens
     * the feature; otherwise it shows the update dialog.
     */
    @Optional
    @OnClick({R.id.iv_recommend_bg, R.id.iv_recommend})
    void clickRecommend() {
        if (!ClickThrottle.isValidClick(1200L)) {
            return;
        }
        RecommendManager.loadRecommend(recommendFeature -> {
            if (recommendFeature == null || isFinishingOrDestroyed()) {
                return;
            }
            EventReporter.report(RecommendManager.getEventPrefix() + ChannelHelper.getChannelPrefix() + recommendFeature.name + "_clicktimes", "2.3.0");
            if (recommendFeature.minApkVersion <= 75) {
                RecommendManager.saveClicked(recommendFeature);
                // 设置暂时不显示推荐bg
                RecommendManager.setRecommendBgVisible(false);
                openRecommendFeature(recommendFeature);
                return;
            }
            // 版本不支持
            RecommendUpdateDialog dialog = new RecommendUpdateDialog(this);
            dialog.setRecommend(recommendFeature);
            dialog.setConfirmText(getString(R.string.new_feature_update));
            dialog.setCallback(new RecommendUpdateCallback(this, recommendFeature));
            dialog.show();
            EventReporter.report(ChannelHelper.getChannelPrefix() + recommendFeature.name + "_update_pop", "2.3.0");
        });
    }

    @Optional
    @OnClick({R.id.view_photo_bg, R.id.iv_photo, R.id.tv_photo})
    void clickPhoto() {
        if (!ClickThrottle.isValidClick(1200L)) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
            return;
        }
        MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.IMAGE, null, null, new EditIntent(0));
        EventReporter.report("editpage_photo_clicktimes", "2.9.0");
        EventReporter.report("editpage_new_photo_click", "3.0.0");
    }

    @Optional
    @OnClick({R.id.view_video_bg, R.id.iv_video, R.id.tv_video})
    void clickVideo() {
        if (!ClickThrottle.isValidClick(1200L)) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
            return;
        }
        MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.VIDEO, null, null, new EditIntent(0));
        EventReporter.report("editpage_video_clicktimes", "2.9.0");
        EventReporter.report("editpage_new_video_click", "3.0.0");
    }

    @Optional
    @OnClick({R.id.view_album_bg, R.id.iv_album, R.id.tv_album, R.id.tv_pop_status, R.id.iv_more_feature})
    void clickAlbum() {
        if (!ClickThrottle.isValidClick(1200L)) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
            return;
        }
        MainActivityPermissionsDispatcher.openAlbumWithPermissionCheck(this, MediaType.ALL, null, null, new EditIntent(0));
        EventReporter.report("homepage_album ", "1.4.0");
        EventReporter.report("editpage_all_clicktimes", "2.9.0");
        EventReporter.report("editpage_new_all_click", "3.0.0");
    }

    @Optional
    @OnClick({R.id.view_camera_bg, R.id.iv_camera, R.id.tv_camera})
    void clickCamera() {
        if (!ClickThrottle.isValidClick(1200L)) {
            return;
        }
        openCamera(null);
        EventReporter.report("homepage_cam_click", "3.2.0");
        EventReporter.report("homepage_cam_enter", "4.6.0");
    }

    @OnClick({R.id.tv_debug, R.id.tv_debug1})
    void clickDebug() {
    }

    @OnClick(R.id.iv_setting)
    void clickSetting() {
        if (!ClickThrottle.isValidClick(1000L)) {
            return;
        }
        startActivity(new Intent(this, XTSettingActivity.class));
        EventReporter.report("homepage_settings", "1.4.0");
    }

    @OnClick({R.id.iv_pro})
    void clickPro() {
        if (!ClickThrottle.isValidClick(1000L)) {
            return;
        }
        ProParams params = ProParams.newInstance(2,
                new String[]{"paypage_home_enter"},
                new String[]{"paypage_home_unlock"}, null);
        ProActivity.launchPro(this, params);
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initState(Bundle savedInstanceState) {
        super.initState(savedInstanceState);
        if (savedInstanceState != null) { // 被系统恢复时直接关闭
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!ClickThrottle.isValidClick(1000L)) {
            return;
        }
        super.onBackPressed();
        // Read after super.onBackPressed, so the flag reflects the task state once back handling
        // has run.
        isRootTask = isTaskRoot();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before showStartupPopups, since the background check reads
        // launchedFromLaunch.
        launchedFromLaunch = getIntent().getBooleanExtra("fromLaunch", false);

        showStartupPopups();

        initView();
        ImageLoader.init();
        ImageRectUtil.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRootTask) {
            LocaleHelper.onAppExit();
        }
    }

    /**
     * Called from the album click handlers when permission is already denied, and shows the same
     * tip as onPermissionNeverAsk.
     */
    public void onPermissionDenied() {
        PermissionHelper.showPermissionTip(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.showPermissionTip(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results so a pending album or snapshot opening can continue once permission is
        // granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查挂起任务
        ResumeHelper.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check keeps repeated onStart calls from registering twice; onStop
        // removes the subscription, so pro changes while stopped are picked up through
        // onWindowFocusChanged instead.
        if (!VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (VipEventBus.get().isRegistered(this)) {
            VipEventBus.get().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangeEvent event) {
        refreshProState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            refreshProState();
        }
    }
}

/*
 * Runs a two-page screen with a resource list on page 0 and a cache-cleaning list on page 1,
 * switched either by the two tab labels or by swiping the pager. Both lists come from
 * ResourceListFactory on worker threads, and the results are posted back to the main thread before
 * the adapters see them. Asset-pack downloads go through GPDeliveryManager one at a time:
 * downloadIdle gates new starts, downloadState records which pack is in flight, and the listener
 * callbacks hop to the main thread to redraw row 1 of the resource list. Selecting a resource
 * turns it into a FeatureIntent, which then passes a media or storage permission check before the
 * album opens.
 */
package com.weltetec.xt.activity.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.TutorialActivity;
import com.weltetec.xt.activity.XTSettingActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.prilaren.album.bean.MediaType;
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.billing.EventReporter;
import app.billing.ResourceListFactory;
import app.util.FileSizeUtils;
import app.util.ThreadUtils;
import app.util.NetworkMonitor;
import app.util.ScreenUtils;
import app.toast.ToastUtils;
import app.cache.XTCachePermissions;
import app.cache.ui.CacheItemInfo;
import app.cache.ui.CleanCacheAdapter;
import app.cache.ui.ResourceAdapter;
import app.cache.ui.ResourceItem;
import app.ui.binding.TabPagerBinding;
import app.dialog.ConfirmDialog;
import app.delivery.DeliveryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for both adapters, so clicks on cache rows (clear, manage, clean all) and
 * on resource rows (select, download, open) all arrive here.
 */
public class XTCacheActivity extends BaseActivity implements CleanCacheAdapter.CleanCacheListener, ResourceAdapter.ResourceListener {

    // View
    public TabPagerBinding binding;
    /**
     * Holds the pager pages in order: index 0 is itemRecycler and index 1 is tabRecycler, so pager
     * position 1 shows the cleaning list.
     */
    public List<View> pageViews = new ArrayList<>();
    public RecyclerView tabRecycler;
    /**
     * Shows the resource list built from ResourceListFactory.buildMenuItems; tabRecycler shows the
     * cache entries.
     */
    public RecyclerView itemRecycler;

    public CleanCacheAdapter tabAdapter;
    public ResourceAdapter itemAdapter;

    // 0: idle, 1: body pack, 2: tutorial pack, 3: quality pack
    public int downloadState = 0;
    /**
     * Holds the raw progress of the body pack only; onProgress and startBodyDownload pass it
     * through toRelativeProgress before display.
     */
    public float downloadProgress;
    /**
     * Set to false when a download starts and back to true on success, failure, or when the pack
     * is already present; while it is false, new download requests are refused.
     */
    public boolean downloadIdle = true;

    // 界面展示逻辑相关
    public int currentTab = 0;
    public PageViewAdapter pagerAdapter;
    /**
     * These two flags limit the tutorial-open and tutorial-play reports to one each per activity
     * instance.
     */
    public boolean tutorialTipShown = false;
    public boolean bodyTipShown = false;

    /**
     * Tells the screen which tab to open: the extra is 1 for the cleaning tab and 0 for the
     * resource tab, and onCreate reads it with a default of 1.
     */
    public static void start(Activity activity, boolean openClean) {
        Intent intent = new Intent(activity, XTCacheActivity.class);
        int requestCode = openClean ? 1 : 0;
        intent.putExtra("KEY_OPEN_TAB", requestCode);
        activity.startActivity(intent);
    }

    /**
     * Replaces the cache rows, then sends a true payload to every resource row so that each one
     * redraws in place instead of being rebound in full.
     */
    private void refreshItems(List<CacheItemInfo> tabItems) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        tabAdapter.setItems(tabItems);

        for (int i = 0; i < itemAdapter.getItemCount(); i++) {
            itemAdapter.notifyItemChanged(i, true);
        }
    }

    /**
     * Swaps in both freshly built lists together; nothing happens if the activity is already
     * closing.
     */
    private void updateLists(List<CacheItemInfo> tabItems, List<ResourceItem> itemItems) {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        tabAdapter.setItems(tabItems);
        itemAdapter.setItems(itemItems);
    }

    /**
     * Runs on a worker thread (see onCleanAll) and deletes what is under the app cache directory,
     * then reloads the list with the cache size forced to zero.
     */
    private void clearCache() {
        FileSizeUtils.clearDirectory(getCacheDir().getAbsolutePath(), false);
        reloadData(true);
    }

    /**
     * Removes two body pack names from delivery, then reloads the cache list; this runs on a
     * worker thread after the delete dialog is confirmed.
     */
    private void removeBodyPacks() {
        GPDeliveryManager.INS.removeAssetsPack("z_body_v7");
        GPDeliveryManager.INS.removeAssetsPack("z_body_v8");
        refreshList();
    }

    /**
     * Gets the ConfirmDialog result; only a true result starts the removal, and the removal runs
     * off the main thread.
     */
    private void onBodyDeleteConfirmed(boolean res) {
        if (res) {
            ThreadUtils.execute(this::removeBodyPacks);
            EventReporter.reportDeleteBody();
        }
    }

    private void removeTutorialPack() {
        GPDeliveryManager.INS.removeAssetsPack("z_tutorial");
        refreshList();
    }

    private void onTutorialDeleteConfirmed(boolean res) {
        if (res) {
            ThreadUtils.execute(this::removeTutorialPack);
        }
        EventReporter.reportDeleteTutorial();
    }

    private void removeQualityPack() {
        GPDeliveryManager.INS.removeAssetsPack("z_quality");
        refreshList();
    }

    private void onQualityClearConfirmed(boolean res) {
        if (res) {
            ThreadUtils.execute(this::removeQualityPack);
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Passed as the callback to PermissionHelper.onPermissionResult; it shows the
     * permission-denied dialog.
     */
    private void requestStoragePermission() {
        PermissionHelper.showPermissionDeniedDialog(this);
    }

    /**
     * Called on a worker thread from onCreate; it builds both lists there and hands them to
     * updateLists on the UI thread.
     */
    public final void loadCacheLists() {
        List<CacheItemInfo> tabItems = ResourceListFactory.buildCacheItems(this);
        List<ResourceItem> itemItems = ResourceListFactory.buildMenuItems(this);
        runOnUiThread(() -> updateLists(tabItems, itemItems));
    }

    public final void onTabClicked(View view) {
        // Maps the clean tab label to 1 and anything else to 0, which matches the pager index of
        // each page.
        int nowClickScreen = view == binding.cleanTabText ? 1 : 0;
        if (nowClickScreen == currentTab) { // 重复点击无效果
            return;
        }
        this.currentTab = nowClickScreen;
        if (view == binding.cleanTabText) {
            binding.cleanTabText.setSelected(true);
            binding.resourceTabText.setSelected(false);
            // Page 1 is tabRecycler, the cleaning list; its sizes are rebuilt in the background
            // each time the tab is entered.
            binding.viewPager.setCurrentItem(1, true);
            ThreadUtils.execute(() -> refreshList());
            if (!tutorialTipShown) {
                tutorialTipShown = true;
                EventReporter.reportTutorialOpen();
            }
        } else {
            binding.cleanTabText.setSelected(false);
            binding.resourceTabText.setSelected(true);
            binding.viewPager.setCurrentItem(0, true);
            if (!bodyTipShown) {
                bodyTipShown = true;
                EventReporter.reportTutorialPlay();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshList() {
        reloadData(false);
    }

    /**
     * refreshList and every pack-removal path end here with afterClean false; only clearCache
     * passes true.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void reloadData(boolean afterClean) {
        List<CacheItemInfo> newList = ResourceListFactory.buildCacheItems(this);
        // 清理完以后缓存数据显示为0
        if (afterClean) {
            // Index 1 of the cache list is treated as the general cache entry, so the list must
            // hold at least two items; its size is shown as 0 right after cleaning rather than
            // being measured again.
            newList.get(1).size = 0;
        }
        // 刷新界面
        runOnUiThread(() -> refreshItems(newList));
    }

    public void launchAlbumForEdit(MediaType defaultTab, MediaType buttonEnableState, FeatureIntent featureIntent, EditIntent editIntent) {
        AlbumActivity.openAlbum(this, defaultTab, buttonEnableState, featureIntent, editIntent);
    }

    public void launchAlbum(MediaType defaultTab, MediaType buttonEnableState, FeatureIntent featureIntent, EditIntent editIntent) {
        AlbumActivity.openAlbum(this, defaultTab, buttonEnableState, featureIntent, editIntent);
    }

    /**
     * Chooses between the media-permission path and the storage-permission path from
     * MediaPermissions.needsMediaPermissions; both then open the album with the given intents.
     */
    public void openResourceEditor(MediaType defaultTab, MediaType buttonEnableState, FeatureIntent featureIntent, EditIntent editIntent) {
        if (MediaPermissions.needsMediaPermissions()) {
            XTCachePermissions.checkMediaPermissionAndOpen(this, MediaType.ALL, null, featureIntent, editIntent);
        } else {
            XTCachePermissions.checkStoragePermissionAndOpen(this, MediaType.ALL, null, featureIntent, editIntent);
        }
    }

    public void updateDownloadProgress(float progress) {
        // Values at or below 0 are clamped to 0.01, so a download that has just started still
        // draws a 1% bar.
        if (progress <= 0) {
            progress = 0.01f;
        }
        // Converts downloadState into the adapter's pack index: state 2 gives 1, state 3 gives 2,
        // and states 0 and 1 give 0.
        int packType = 0;
        if (downloadState == 2) {
            packType = 1;
        } else if (downloadState == 3) {
            packType = 2;
        }

        // Row 1 gets an {packType, percent} payload; for example, state 3 with progress 0.456
        // sends {2, 45} because the cast truncates.
        itemAdapter.notifyItemChanged(1, new int[]{packType, (int) (progress * 100)});
    }

    /**
     * Scales the body progress by the body pack size and back, truncating the byte count to a
     * long: a size of 1000 and progress 0.4567 give 456 bytes and return 0.456.
     */
    public final float toRelativeProgress(float sumProgress) {
        long totalSize = GPDeliveryManager.INS.getBodyPackSize();
        long downloaded = (long) (GPDeliveryManager.INS.getBodyPackSize() * sumProgress);
        return downloaded / (float) totalSize;
    }

    /**
     * Each callback moves to the main thread, and each handler returns early once the activity is
     * finishing or destroyed, so a late callback cannot touch the adapters.
     */
    public final void registerDownloadListener(String packName) {
        GPDeliveryManager.INS.addDownloadCallback(packName, new DeliveryListener() {
            @Override
            public void onStart() {
                ThreadUtils.runOnMain(this::handleCancel);
            }

            @Override
            public void onSuccess() {
                ThreadUtils.runOnMain(this::handleSuccess);
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnMain(this::handleFailure);
            }

            @Override
            public void onProgress(float progress) {
                // In the body state, progress from another pack leaves downloadProgress unchanged,
                // so the bar keeps showing the last body value.
                if (downloadState == 1) {
                    if (GPDeliveryManager.INS.getBodyPackName().equals(packName)) {
                        downloadProgress = progress;
                    }
                    progress = toRelativeProgress(downloadProgress);
                }
                final float progress_ = progress;
                ThreadUtils.runOnMain(() -> handleProgress(progress_));
            }

            @Override
            public void onCancel() {
                ThreadUtils.runOnMain(this::handleCellularConfirm);
            }

            // Called from onStart; it marks the screen idle, redraws row 1, and shows the delivery
            // tip string.
            private void handleCancel() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                downloadIdle = true;
                itemAdapter.notifyItemChanged(1, true);
                ToastUtils.showText(getContext().getString(R.string.gp_delivery_cacel_tip));
            }

            private void handleSuccess() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // downloadIdle is cleared only when the checked pack reports ready; otherwise new
                // downloads stay blocked. Any state other than 1 checks the pack this listener
                // was registered for.
                if (downloadState == 1) {
                    if (GPDeliveryManager.INS.isBodyReady()) {
                        downloadIdle = true;
                        ToastUtils.showText(getContext().getString(R.string.gp_assets_download_success_video_tip));
                    }
                } else {
                    if (GPDeliveryManager.INS.isAssetsPackReady(packName)) {
                        downloadIdle = true;
                    }
                }
                itemAdapter.notifyItemChanged(1, true);
            }

            // After a failure, new downloads are allowed again and row 1 is redrawn so it drops
            // its progress display.
            private void handleFailure() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                downloadIdle = true;
                itemAdapter.notifyItemChanged(1, true);
                ToastUtils.showText(getContext().getString(R.string.gp_delivery_download_failed_tip));
            }

            private void handleProgress(float progress) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                updateDownloadProgress(progress);
            }

            // Called from onCancel; it asks the delivery manager to show its cellular-data
            // confirmation over this activity.
            private void handleCellularConfirm() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                GPDeliveryManager.INS.showCellularDataConfirmation(getActivity());
            }
        });
    }


    @Override
    public void onGroupClick(int index) {
        DownloadManageActivity.startResourceManage(this, index);
    }

    /**
     * Turns the selected bean into a FeatureIntent. The bean type picks the sub-feature code and
     * the extra key, and the media type is IMAGE or ALL depending on the branch.
     */
    @Override
    public void onItemSelected(ResourceItem model, Object bean) {
        if (bean instanceof FilterBean) {
            FilterBean filterBean = (FilterBean) bean;
            Map<String, Object> extra = new HashMap<>();
            extra.put("filterName", filterBean.name);
            FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", 5, extra);

            EditIntent editIntent = new EditIntent(0);
            openResourceEditor(MediaType.ALL, null, intent, editIntent);
        } else if (bean instanceof MakeupBean) {
            MakeupBean makeupBean = (MakeupBean) bean;
            Object ex = model.extra;
            // A makeup selection only proceeds when the row's extra is a CosmeticGroup; otherwise
            // the click is ignored.
            if (!(ex instanceof CosmeticGroup)) {
                return;
            }

            CosmeticGroup group = (CosmeticGroup) ex;
            // The group name is mapped to a menu id, which is sent together with the makeup id.
            int typeId = ResourceListFactory.makeupTypeId(group.name);
            Map<String, Object> extra = new HashMap<>();
            extra.put("cosmeticMenuId", typeId);
            extra.put("cosmeticMakeupId", makeupBean.id);
            FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", 48, extra);

            EditIntent editIntent = new EditIntent(0);

            openResourceEditor(MediaType.IMAGE, null, intent, editIntent);
        } else if (bean instanceof TemplateBean) {
            TemplateBean templateBean = (TemplateBean) bean;
            Map<String, Object> extra = new HashMap<>();
            extra.put("templateId", templateBean.templateId);
            FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", 72, extra);

            EditIntent editIntent = new EditIntent(0);
            openResourceEditor(MediaType.IMAGE, null, intent, editIntent);
        } else if (bean instanceof StickerBean) {
            StickerBean stickerBean = (StickerBean) bean;
            Map<String, Object> extra = new HashMap<>();

            int subFeature;
            // The sticker row index picks both the sub-feature and the extra key, for example
            // index 292 sends sub-feature 58 with stickerAbsName.
            if (model.index == 290) {
                subFeature = 20;
                extra.put("tattooName", stickerBean.name);
            } else if (model.index == 292) {
                subFeature = 58;
                extra.put("stickerAbsName", stickerBean.name);
            } else if (model.index == 293) {
                subFeature = 59;
                extra.put("stickerCleavageName", stickerBean.name);
            } else if (model.index == 294) {
                subFeature = 60;
                extra.put("stickerClavicleName", stickerBean.name);
            } else if (model.index == 295) {
                subFeature = 61;
                extra.put("stickerPectoralsName", stickerBean.name);
            } else {
                // Any sticker row index other than 290 or 292 to 295 throws here instead of
                // opening the editor.
                throw new IllegalStateException("should not reach here");
            }

            FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", subFeature, extra);

            EditIntent editIntent = new EditIntent(0);
            openResourceEditor(MediaType.IMAGE, null, intent, editIntent);
        } else if (bean instanceof EffectBean) {
            EffectBean effectBean = (EffectBean) bean;
            int subFeature;
            // Row index 297 sends sub-feature 68; every other effect row sends 17.
            if (model.index == 297) {
                subFeature = 68;
            } else {
                subFeature = 17;
            }

            Map<String, Object> extra = new HashMap<>();
            extra.put("effectBeanId", effectBean.id);

            FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", subFeature, extra);
            EditIntent editIntent = new EditIntent(0);

            openResourceEditor(MediaType.ALL, null, intent, editIntent);
        }

    }

    @Override
    public void onBackPressed() {
        // When another activity lies below this one in the task, back behaves normally; only a
        // task-root instance redirects to the settings screen.
        if (!isTaskRoot()) {
            super.onBackPressed();
            return;
        }

        Intent intent = new Intent(this, XTSettingActivity.class);
        startActivity(intent);
        // Replaces the exit animation with a slide to the right before the activity finishes.
        overridePendingTransition(0, R.anim.xt_slide_right_out);
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_xtcache;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding is attached to the first child of the content frame, which is the view that
        // BaseActivity inflated from getLayoutId.
        ViewGroup decor = (ViewGroup) findViewById(android.R.id.content);
        View contentView = decor.getChildAt(0);
        binding = TabPagerBinding.bind(contentView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) binding.tabBarLayout.getLayoutParams();
        // Pushes the tab bar below the status bar using the height reported by ScreenUtils.
        lp.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.tabBarLayout.setLayoutParams(lp);

        // recycles
        itemRecycler = new RecyclerView(getActivity());
        tabRecycler = new RecyclerView(getActivity());
        // The order added here fixes the pager positions: 0 is the resource list and 1 is the
        // cleaning list.
        pageViews.add(itemRecycler);
        pageViews.add(tabRecycler);

        // list: clean
        tabAdapter = new CleanCacheAdapter(this);
        tabAdapter.setListener(this);
        tabRecycler.setAdapter(tabAdapter);
        tabRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // list: items
        itemAdapter = new ResourceAdapter(this);
        itemAdapter.setListener(this);
        itemRecycler.setAdapter(itemAdapter);
        itemRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // view pager
        pagerAdapter = new PageViewAdapter(pageViews);
        binding.viewPager.setAdapter(pagerAdapter);
        // Keeps the tab labels and currentTab in step with swipes; reaching page 1 by swipe also
        // rebuilds the cache sizes, just as a tab click does.
        binding.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) { // item
                    if (currentTab != 0) { // 滑动滑到0，就把当前选项值改为0
                        currentTab = 0;
                        binding.cleanTabText.setSelected(false);
                        binding.resourceTabText.setSelected(true);
                    }
                } else if (position == 1) { // 清理缓存
                    if (currentTab != 1) { // 滑动滑到1，就把当前选项值改为1
                        currentTab = 1;
                        binding.cleanTabText.setSelected(true);
                        binding.resourceTabText.setSelected(false);

                        ThreadUtils.execute(() -> refreshList());
                    }
                }
            }
        });

        // The screen starts on the resource tab, so the performClick below only switches pages
        // when the clean tab is requested; a resource-tab click hits the repeat-click guard.
        currentTab = 0;
        binding.cleanTabText.setSelected(false);
        binding.resourceTabText.setSelected(true);
        binding.viewPager.setCurrentItem(0);

        binding.backIcon.setOnClickListener(this::onBackClicked);
        binding.cleanTabText.setOnClickListener(this::onTabClicked);
        binding.resourceTabText.setOnClickListener(this::onTabClicked);

        // Reads how far the body pack already got, so a download that was started earlier resumes
        // from its real progress.
        downloadProgress = GPDeliveryManager.INS.checkAssetsDownloadingProgress(GPDeliveryManager.INS.getBodyPackName());
        // The body pack is checked before the tutorial pack; the quality pack is never chosen
        // here. downloadIdle is not changed in this block.
        if (!GPDeliveryManager.INS.isBodyReady()) {
            downloadState = 1;
            if (!GPDeliveryManager.INS.isBodyReady()) {
                registerDownloadListener(GPDeliveryManager.INS.getBodyPackName());
            }
        } else if (!GPDeliveryManager.INS.isTutorialReady()) {
            downloadState = 2;
            registerDownloadListener(GPDeliveryManager.INS.getTutorialPackName());
        } else {
            downloadState = 0;
        }

        // A missing extra defaults to 1, so the cleaning tab opens unless start passed false.
        if (getIntent().getIntExtra("KEY_OPEN_TAB", 1) == 1) {
            binding.cleanTabText.performClick();
        } else {
            binding.resourceTabText.performClick();
        }

        ThreadUtils.execute(this::loadCacheLists);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets PermissionHelper handle the denied case with requestStoragePermission, then passes
        // the request code to XTCachePermissions so it can continue the album launch it began.
        PermissionHelper.onPermissionResult(this, permissions, grantResults, this::requestStoragePermission, null, null);
        XTCachePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void finish() {
        super.finish();

        // Every pack this screen may have listened to is released, whatever the current state.
        // super.finish runs first; after it, isFinishing is true and the listener handlers do
        // nothing.
        GPDeliveryManager.INS.removeDownloadCallback(GPDeliveryManager.INS.getAdvancePackName());
        GPDeliveryManager.INS.removeDownloadCallback(GPDeliveryManager.INS.getBodyPackName());
        GPDeliveryManager.INS.removeDownloadCallback(GPDeliveryManager.INS.getTutorialPackName());
        GPDeliveryManager.INS.removeDownloadCallback(GPDeliveryManager.INS.getQualityPackName());

        downloadIdle = false;
        downloadState = 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();

        // On return, for example from the manage screens, the adapter redraws download states and
        // the cache sizes are rebuilt off the main thread.
        itemAdapter.refreshDownloadState(itemRecycler);
        ThreadUtils.execute(() -> refreshList());
    }

    @Override
    public void onBodyClick() {
        FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", 56, null);
        EditIntent editIntent = new EditIntent(0);
        openResourceEditor(MediaType.ALL, null, intent, editIntent);
    }

    @Override
    public void onTutorialClick() {
        TutorialActivity.launch(this, null, -1);
    }

    @Override
    public void onQualityClick() {
        FeatureIntent intent = FeatureIntent.resourceUseIntent("ResourceUse", 46, null);
        EditIntent editIntent = new EditIntent(0);
        openResourceEditor(MediaType.IMAGE, null, intent, editIntent);
    }

    @Override
    public void onBodyDownload() {
        startBodyDownload();
    }

    @Override
    public void onTutorialDownload() {
        startPackDownload(GPDeliveryManager.INS.getTutorialPackName());
    }

    @Override
    public void onQualityDownload() {
        startPackDownload(GPDeliveryManager.INS.getQualityPackName());
    }

    @Override
    public void onManage(int lastAdvanceState) {
        ResourceCacheManageActivity.start(XTCacheActivity.this, lastAdvanceState);
        EventReporter.reportCacheManage();
    }

    /**
     * Types 529, 530 and 531 refer to the body, tutorial and quality packs; each one asks for
     * confirmation only when that pack is present, and other values do nothing.
     */
    @Override
    public void onClear(int resourceType) {
        if (resourceType == 529) {
            if (GPDeliveryManager.INS.isBodyReady()) {
                ConfirmDialog dialog = new ConfirmDialog(getContext())
                        .setTitle(getContext().getString(R.string.text_sure_to_delete))
                        .setMessage(getContext().getString(R.string.text_title_body_feature_prompt))
                        .setListener(this::onBodyDeleteConfirmed);
                dialog.show();
            }
        } else if (resourceType == 530) {
            if (GPDeliveryManager.INS.isTutorialReady()) {
                ConfirmDialog dialog = new ConfirmDialog(getContext())
                        .setTitle(getContext().getString(R.string.text_sure_to_delete))
                        .setMessage(getContext().getString(R.string.text_title_tutorial_feature_prompt))
                        .setListener(this::onTutorialDeleteConfirmed);
                dialog.show();
            }
        } else if (resourceType == 531) {
            if (GPDeliveryManager.INS.isQualityReady()) {
                ConfirmDialog dialog = new ConfirmDialog(getContext())
                        .setTitle(getContext().getString(R.string.text_quality_warning))
                        .setMessage(getContext().getString(R.string.text_title_quality_feature_prompt))
                        .setConfirmText(getContext().getString(R.string.text_quality_clear_up))
                        .setCancelText(getContext().getString(R.string.text_quality_cancel))
                        .setListener(this::onQualityClearConfirmed);
                dialog.show();
            }
        }
    }

    /**
     * Refuses to start when there is no network or when another download is running, and shows a
     * toast that names the busy pack when its state is 1 to 3.
     */
    public final void startPackDownload(String packName) {
        if (!NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.showText(getContext().getString(R.string.net_error));
            return;
        }
        if (!downloadIdle) {
            // 显示正在下载什么包
            if (downloadState == 1) {
                ToastUtils.showText(getContext().getString(R.string.text_body_download_processing));
            } else if (downloadState == 2) {
                ToastUtils.showText(getContext().getString(R.string.text_tutorial_download_processing));
            } else if (downloadState == 3) {
                ToastUtils.showText(getContext().getString(R.string.text_quality_download_processing));
            }
            return;
        }
        // Claims the download slot before any state is set; pack names other than tutorial or
        // quality leave downloadState as it was.
        downloadIdle = false;
        if (GPDeliveryManager.INS.getTutorialPackName().equals(packName)) {
            downloadState = 2;
        } else if (GPDeliveryManager.INS.getQualityPackName().equals(packName)) {
            downloadState = 3;
        }
        // Draws the progress the manager already reports for this pack before the new request
        // starts.
        updateDownloadProgress(GPDeliveryManager.INS.checkAssetsDownloadingProgress(packName));
        // An absent pack is requested and listened to. A pack that is already present releases the
        // slot at once and redraws row 1.
        if (!GPDeliveryManager.INS.isAssetsPackReady(packName)) {
            GPDeliveryManager.INS.downloadAssets(packName, null);
            registerDownloadListener(packName);
        } else {
            downloadIdle = true;
            downloadState = 0;
            itemAdapter.notifyItemChanged(1, true);
        }
    }

    /**
     * Follows the same pattern as startPackDownload, but a busy slot returns without any toast,
     * and progress is shown through toRelativeProgress.
     */
    public final void startBodyDownload() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            ToastUtils.showText(getContext().getString(R.string.net_error));
            return;
        }
        if (!downloadIdle) {
            return;
        }
        downloadIdle = false;
        downloadState = 1;
        downloadProgress = GPDeliveryManager.INS.checkAssetsDownloadingProgress(GPDeliveryManager.INS.getBodyPackName());
        updateDownloadProgress(toRelativeProgress(downloadProgress));

        if (!GPDeliveryManager.INS.isBodyReady()) {
            String advancePackName = "";
            if (!GPDeliveryManager.INS.isBodyReady()) {
                // Moves the body pack to the front of the delivery queue and starts listening to
                // it before any download is started.
                GPDeliveryManager.INS.replaceAddFirstDeliveryTask(GPDeliveryManager.INS.getBodyPackName());
                registerDownloadListener(GPDeliveryManager.INS.getBodyPackName());
                advancePackName = GPDeliveryManager.INS.getBodyPackName();
            }
            // When the manager is already fetching the body pack, it is only asked to check and
            // continue; otherwise a download of the body pack is requested.
            String downloadingAssetsName = GPDeliveryManager.INS.getDownloadingAssetName();
            if (GPDeliveryManager.INS.getBodyPackName().equals(downloadingAssetsName)) {
                GPDeliveryManager.INS.checkStartDownload();
            } else {
                GPDeliveryManager.INS.downloadAssets(advancePackName, null);
            }
        } else {
            // The body pack is already present, so the slot is released and row 1 is redrawn
            // without downloading.
            downloadIdle = true;
            downloadState = 0;
            itemAdapter.notifyItemChanged(1, true);
        }
    }

    @Override
    public void onCleanAll() { // 清理缓存
        // Deleting files runs on a worker thread; the report is sent right away without waiting
        // for the deletion to finish.
        ThreadUtils.execute(this::clearCache);
        EventReporter.reportCacheClean();
    }


    /**
     * Shows a fixed list of pre-built views as pager pages, keyed by the view object itself.
     */
    public static class PageViewAdapter extends PagerAdapter {
        public final List<View> views = new ArrayList<>();

        /**
         * Copies the given views into its own list, so later changes to pageViews do not reach the
         * pager.
         */
        public PageViewAdapter(List<View> views) {
            this.views.addAll(views);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Wraps the position with modulo; with two views, positions 0 and 1 map to themselves.
            int size = views.size();
            View view = views.get(position % size);
            // A view that is still attached is returned as it is, because adding a view that
            // already has a parent throws.
            if (view.getParent() != null) {
                return view;
            }
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view so that instantiateItem can attach it again later.
            container.removeView((View) object);
        }
    }
}

/*
 * Shows one kind of resource (filter, makeup, tattoo, body sticker, effect, AR sticker or template
 * groups), picked by the integer subtype in the launch intent. The user either returns a chosen
 * item to the caller or opens the album to edit with it. The static start methods put the extras,
 * and onCreate reads them, sets the title and list, then starts the load. loadResources runs on a
 * background thread, fills resourceItems or groupedItems, and posts a show method to the UI
 * thread. Clicks reach onItemClick, which finishes with a result in select mode or otherwise goes
 * through the permission check into the album.
 */
package com.weltetec.xt.activity.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.bean.cosmetic.CosmeticGroup;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectGroup;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.prilaren.album.bean.MediaType;

import app.cache.DownloadManagePermissions;
import app.cache.ui.ResourceConfigAdapter;
import app.cache.ui.ResourceItem;
import app.cache.ui.ResourceTabAdapter;
import app.ui.binding.TopBarListBinding;
import app.dialog.ConfirmDialog;
import app.billing.EventReporter;
import app.billing.ResourceListFactory;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as listener for both of its own adapters: the vertical resource list reports item clicks
 * here, and the horizontal tab strip, used only for subtype 291, reports tab changes here.
 */
@SuppressLint("NonConstantResourceId")
public class DownloadManageActivity extends BaseActivity implements ResourceConfigAdapter.ItemClickListener, ResourceTabAdapter.TabSelectListener {

    /*-------------- Launch contract --------------*/

    public static int selectResultCode = 1;
    /**
     * Static and mutable, so it is shared by every instance. It is the fallback for
     * KEY_RESOURCE_SUBTYPE_KIND, and loadResources compares subtypeKind with it, so an intent
     * without a kind always counts as matching.
     */
    public static int defaultSubtypeKind;

    /**
     * Opens the effect list (subtype 296) in select mode; the chosen item comes back to the
     * caller's onActivityResult under requestCode. subtypeKind later decides the last argument to
     * loadEffectGroups.
     */
    public static void startEffectPicker(Activity activity, int requestCode, int subtypeKind) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", 296);
        intent.putExtra("KEY_IS_SELECT_RES", true);
        intent.putExtra("KEY_RESOURCE_SUBTYPE_KIND", subtypeKind);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Select-mode launch for the filter list (subtype 289); the result carries a single map with
     * "filterName".
     */
    public static void startFilterPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", 289);
        intent.putExtra("KEY_IS_SELECT_RES", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Select-mode launch for the makeup list (subtype 288), whose result map holds the cosmetic
     * menu id and makeup id.
     */
    public static void startMakeupPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", 288);
        intent.putExtra("KEY_IS_SELECT_RES", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Always opens the tabbed sticker list (291). KEY_SELECT_SUBTYPE sets which tab opens first
     * and is the value onItemClick compares against before asking for confirmation. A type other
     * than the four checked, for example TATTOO, adds no extra, so onCreate falls back to 292.
     */
    public static void startStickerPicker(Activity activity, StickerConfigManager.STICKER_TYPE type, int requestCode) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", 291);
        if (type == StickerConfigManager.STICKER_TYPE.ABS) {
            intent.putExtra("KEY_SELECT_SUBTYPE", 292);
        } else if (type == StickerConfigManager.STICKER_TYPE.CLEAVAGE) {
            intent.putExtra("KEY_SELECT_SUBTYPE", 293);
        } else if (type == StickerConfigManager.STICKER_TYPE.CLAVICLE) {
            intent.putExtra("KEY_SELECT_SUBTYPE", 294);
        } else if (type == StickerConfigManager.STICKER_TYPE.PECTORALS) {
            intent.putExtra("KEY_SELECT_SUBTYPE", 295);
        }
        intent.putExtra("KEY_IS_SELECT_RES", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Select-mode launch for the tattoo list (subtype 290); tattoo items are shown without tabs,
     * so they never trigger the confirmation dialog.
     */
    public static void startTattooPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", 290);
        intent.putExtra("KEY_IS_SELECT_RES", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Browse mode: KEY_IS_SELECT_RES is absent, so isSelectMode is false, and plain startActivity
     * means no result is returned. Clicks then start editing instead.
     */
    public static void startResourceManage(Activity activity, int resourceSubtype) {
        Intent intent = new Intent(activity, DownloadManageActivity.class);
        intent.putExtra("KEY_RESOURCE_SUBTYPE", resourceSubtype);
        activity.startActivity(intent);
    }

    /*-------------- State --------------*/

    public TopBarListBinding binding;
    /**
     * True only when launched by one of the picker methods; it decides which half of onItemClick
     * runs.
     */
    public boolean isSelectMode;
    /**
     * Chooses both the title and the loader branch; values with no matching case leave the title
     * unchanged and the list empty.
     */
    public int resourceSubtype;
    /**
     * Tab to open first in the sticker list, and the reference for the switch-tab confirmation in
     * select mode.
     */
    public int selectSubtype;
    /**
     * Compared with defaultSubtypeKind only for subtype 296.
     */
    public int subtypeKind;
    /**
     * Backs the vertical list for every subtype; its contents are swapped wholesale by showItems
     * and onTabSelected.
     */
    public final ResourceConfigAdapter resourceAdapter = new ResourceConfigAdapter(this);
    /**
     * Flat list for every subtype except 291; filled on the background thread, then read on the UI
     * thread.
     */
    public final List<ResourceItem> resourceItems = new ArrayList<>();
    /**
     * Tab title to item list, used only for subtype 291. As a TreeMap it iterates its keys in
     * String order, not insertion order.
     */
    public final Map<String, List<ResourceItem>> groupedItems = new TreeMap<>();
    public ResourceTabAdapter tabAdapter = new ResourceTabAdapter();

    @Override
    public int getLayoutId() {
        return R.layout.activity_download_manage;
    }

    /*-------------- Lifecycle --------------*/

    @Override
    public void onBackPressed() {
        // When nothing sits below this activity in the task (for example, when it is launched on
        // its own), back opens XTCacheActivity with a slide-out animation instead of leaving the
        // app. Otherwise the normal back behaviour applies.
        if (isTaskRoot()) {
            XTCacheActivity.start(this, false);
            overridePendingTransition(0, R.anim.xt_slide_right_out);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds to the first child of the content frame, so it has to run after super.onCreate, by
        // which point the activity's content view must already be in place.
        binding = TopBarListBinding.bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        isSelectMode = getIntent().getBooleanExtra("KEY_IS_SELECT_RES", false);
        // Missing extras fall back to subtype 288 (the makeup list) and select subtype 292 (the
        // abs tab).
        resourceSubtype = getIntent().getIntExtra("KEY_RESOURCE_SUBTYPE", 288);
        selectSubtype = getIntent().getIntExtra("KEY_SELECT_SUBTYPE", 292);
        subtypeKind = getIntent().getIntExtra("KEY_RESOURCE_SUBTYPE_KIND", defaultSubtypeKind);

        // The four older kinds also report a show event; 296, 297 and 304 only set the title.
        if (resourceSubtype == 289) {
            binding.tvTitle.setText(R.string.text_title_filter_resource);
            EventReporter.reportFilterShow();
        } else if (resourceSubtype == 288) {
            binding.tvTitle.setText(R.string.text_title_makeup_resource);
            EventReporter.reportMakeupShow();
        } else if (resourceSubtype == 290) {
            binding.tvTitle.setText(R.string.text_title_tattoo_resource);
            EventReporter.reportTattooShow();
        } else if (resourceSubtype == 291) {
            binding.tvTitle.setText(R.string.text_title_figure_resource);
            EventReporter.reportFigureShow();
        } else if (resourceSubtype == 296) {
            binding.tvTitle.setText(R.string.text_title_effect_resource);
        } else if (resourceSubtype == 297) {
            binding.tvTitle.setText(R.string.text_title_ar_sticker_resource);
        } else if (resourceSubtype == 304) {
            binding.tvTitle.setText(R.string.text_title_template_resource);
        }

        // Pushes the content below the status bar by setting the top margin; the cast requires the
        // container's layout params to be FrameLayout params, or it throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) binding.rootContainer.getLayoutParams();
        lp.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.rootContainer.setLayoutParams(lp);
        binding.ivBack.setOnClickListener(this::onBackClick);

        resourceAdapter.setListener(this);
        binding.rvConfigList.setAdapter(resourceAdapter);
        binding.rvConfigList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Loading starts last so the adapter and its listener are attached before any posted show
        // method runs.
        loadResourcesAsync();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /*-------------- Resource loading --------------*/

    public final void loadResourcesAsync() {
        // Loading runs off the main thread; each branch of loadResources posts its own UI update
        // when done.
        ThreadUtils.runInBackground(this::loadResources);
    }

    private void loadResources() {
        // Both containers are cleared first, so a repeated load replaces items instead of
        // appending duplicates. They are written here on the background thread and read only by
        // the runnable posted afterwards.
        resourceItems.clear();
        groupedItems.clear();

        switch (resourceSubtype) {
            case 289: {
                List<FilterGroup> groups = FilterResources.loadFilterGroups(1);
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 289));
                runOnUiThread(this::showFilterList);
                break;
            }
            case 288: {
                List<CosmeticGroup> groups = CosmeticResources.loadImageCosmeticGroups();
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 288));
                runOnUiThread(this::showMakeupList);
                break;
            }
            // The four sticker lists are tagged 292 to 295, the same values onItemClick tests
            // item.index against to tell which body part a clicked sticker belongs to.
            case 291: {
                List<StickerGroup> groups1 = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.ABS);
                List<StickerGroup> groups2 = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.CLEAVAGE);
                List<StickerGroup> groups3 = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.CLAVICLE);
                List<StickerGroup> groups4 = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.PECTORALS);
                // Each list is stored under its localized tab title; showTabbedItems and
                // onTabSelected look lists up by these same strings.
                groupedItems.put(getString(R.string.text_title_abs), ResourceListFactory.buildGroupItems(groups1, 292));
                groupedItems.put(getString(R.string.text_title_cleavage), ResourceListFactory.buildGroupItems(groups2, 293));
                groupedItems.put(getString(R.string.text_title_clavicle), ResourceListFactory.buildGroupItems(groups3, 294));
                groupedItems.put(getString(R.string.text_title_pectoral), ResourceListFactory.buildGroupItems(groups4, 295));
                runOnUiThread(this::showGroupedList);
                break;
            }
            case 290: {
                // Tattoo stickers come from the same manager as the body stickers but form a flat
                // list tagged 290.
                List<StickerGroup> groups = StickerConfigManager.loadGroups(StickerConfigManager.STICKER_TYPE.TATTOO);
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 290));
                runOnUiThread(this::showTattooList);
                break;
            }
            case 296: {
                // The last argument is true when subtypeKind equals defaultSubtypeKind, which
                // includes every launch without KEY_RESOURCE_SUBTYPE_KIND.
                List<EffectGroup> groups = EffectConfigUtils.loadEffectGroups(false, false, 1, subtypeKind == defaultSubtypeKind);
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 296));
                runOnUiThread(this::showEffectList);
                break;
            }
            case 297: {
                // Same loader as subtype 296 but with the last argument fixed to false; items are
                // tagged 297, which onItemClick maps to menu id 68.
                List<EffectGroup> groups = EffectConfigUtils.loadEffectGroups(false, false, 1, false);
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 297));
                runOnUiThread(this::showArStickerList);
                break;
            }
            case 304: {
                List<TemplateGroup> groups = TemplateManager.loadTemplateGroups();
                resourceItems.addAll(ResourceListFactory.buildGroupItems(groups, 304));
                runOnUiThread(this::showTemplateList);
                break;
            }
        }
    }

    public final void showItems(List<ResourceItem> items) {
        // The load may finish after the user has left; returning here avoids touching views of a
        // finishing or destroyed activity.
        if (isDestroyed() || isFinishing()) return;
        // Flat lists never use the tab strip, so it is hidden.
        binding.rvGroupTab.setVisibility(View.GONE);
        resourceAdapter.setItems(items);
    }

    /**
     * One wrapper per subtype, so each branch of loadResources can post a method reference; all of
     * them show the same resourceItems.
     */
    private void showFilterList() { showItems(resourceItems); }
    private void showMakeupList() { showItems(resourceItems); }
    private void showTattooList() { showItems(resourceItems); }
    private void showTemplateList() { showItems(resourceItems); }
    private void showEffectList() { showItems(resourceItems); }

    private void showArStickerList() { showItems(resourceItems); }

    /**
     * Sets up the tab strip and then selects the starting tab. Example: startStickerPicker with
     * CLEAVAGE gives selectSubtype 293, so the cleavage title is chosen, indexOfTab finds its
     * position, and onTabSelected shows those items and highlights that tab.
     */
    public final void showTabbedItems(Map<String, List<ResourceItem>> groups) {
        if (isDestroyed() || isFinishing()) return;
        // Fills the list with the abs items before the tab strip exists; the onTabSelected call at
        // the end then replaces them with the starting tab's items.
        resourceAdapter.setItems(groups.get(getString(R.string.text_title_abs)));
        binding.rvGroupTab.setVisibility(View.VISIBLE);
        binding.rvGroupTab.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        binding.rvGroupTab.setAdapter(tabAdapter);
        // The listener is attached before the tabs are filled in.
        tabAdapter.setListener(this);
        tabAdapter.setTabsFromMap(groups);

        String tab;
        if (selectSubtype == 292) {
            tab = getString(R.string.text_title_abs);
        } else if (selectSubtype == 293) {
            tab = getString(R.string.text_title_cleavage);
        } else if (selectSubtype == 294) {
            tab = getString(R.string.text_title_clavicle);
        } else if (selectSubtype == 295) {
            tab = getString(R.string.text_title_pectoral);
        } else {
            tab = getString(R.string.text_title_abs);
        }
        // Called directly rather than through a tap, so the list and the highlighted tab are set
        // together.
        onTabSelected(tab, tabAdapter.indexOfTab(tab));
    }

    private void showGroupedList() { showTabbedItems(groupedItems); }

    /*-------------- Item & tab click --------------*/

    @Override
    public void onItemClick(ResourceItem item, Object data) {
        // In select mode the result is always an ArrayList holding exactly one HashMap under
        // KEY_RESOURCE_CHOOSE. Its keys depend on the bean type; a data type not listed still
        // returns RESULT_OK but without that extra.
        if (isSelectMode) {
            Intent intent = new Intent();
            if (data instanceof FilterBean) {
                FilterBean filterBean = (FilterBean) data;
                ArrayList<Map<String, Object>> resList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                resList.add(map);
                map.put("filterName", filterBean.name);
                intent.putExtra("KEY_RESOURCE_CHOOSE", resList);
            } else if (data instanceof MakeupBean) {
                MakeupBean makeupBean = (MakeupBean) data;
                // Makeup rows must carry their CosmeticGroup in item.extra, otherwise this cast
                // throws; the group name is turned into the menu id.
                int typeId = ResourceListFactory.makeupTypeId(((CosmeticGroup) item.extra).name);
                ArrayList<Map<String, Object>> resList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                resList.add(map);
                map.put("cosmeticMenuId", typeId);
                map.put("cosmeticMakeupId", makeupBean.id);
                intent.putExtra("KEY_RESOURCE_CHOOSE", resList);
            } else if (data instanceof StickerBean) {
                StickerBean stickerBean = (StickerBean) data;
                ArrayList<Map<String, Object>> resList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                resList.add(map);
                // item.index tells tattoo (290) from the four body-sticker lists (292 to 295);
                // targetMenuId 58 to 61 matches the menu ids used in the browse branch. Any other
                // index throws.
                if (item.index == 290) {
                    map.put("tattooName", stickerBean.name);
                } else if (item.index == 292) {
                    map.put("targetMenuId", 58);
                    map.put("stickerAbsName", stickerBean.name);
                } else if (item.index == 293) {
                    map.put("targetMenuId", 59);
                    map.put("stickerCleavageName", stickerBean.name);
                } else if (item.index == 294) {
                    map.put("targetMenuId", 60);
                    map.put("stickerClavicleName", stickerBean.name);
                } else if (item.index == 295) {
                    map.put("targetMenuId", 61);
                    map.put("stickerPectoralsName", stickerBean.name);
                } else {
                    throw new IllegalStateException("should not reach here");
                }
                intent.putExtra("KEY_RESOURCE_CHOOSE", resList);
            } else if (data instanceof EffectBean) {
                EffectBean effectBean = (EffectBean) data;
                ArrayList<Map<String, Object>> resList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                resList.add(map);
                map.put("effectBeanId", effectBean.id);
                intent.putExtra("KEY_RESOURCE_CHOOSE", resList);
            } else if (data instanceof TemplateBean) {
                TemplateBean templateBean = (TemplateBean) data;
                ArrayList<Map<String, Object>> resList = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                resList.add(map);
                map.put("templateId", templateBean.templateId);
                intent.putExtra("KEY_RESOURCE_CHOOSE", resList);
            }

            // Asks for confirmation only when a sticker is picked from a tab other than the one
            // the caller asked for. Example: launched for ABS (292) and picked from the clavicle
            // tab (294) shows the dialog. Tattoo picks skip it because the tab strip is hidden.
            if (data instanceof StickerBean && binding.rvGroupTab.getVisibility() == View.VISIBLE && selectSubtype != item.index) {
                new ConfirmDialog(getContext())
                        .setTitle(getContext().getString(R.string.text_sure_to_use))
                        .setMessage(getContext().getString(R.string.text_may_cause_editing_lost))
                        .setConfirmText(getString(R.string.detect_change_yes))
                        .setCancelText(getString(R.string.Cancel))
                        .setListener(confirmed -> finishWithResult(intent, confirmed))
                        .show();
            } else {
                // Same tab, or any other data type: the result is returned at once.
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // Browse mode builds a FeatureIntent with a menu id and the same keys as the result
            // maps, then opens the album through the permission check. Filter and effect allow
            // every media type; the others allow images only.
            if (data instanceof FilterBean) {
                FilterBean filterBean = (FilterBean) data;
                Map<String, Object> params = new HashMap<>();
                params.put("filterName", filterBean.name);
                FeatureIntent featureIntent = FeatureIntent.resourceUseIntent("ResourceUse", 5, params, resourceSubtype);
                EditIntent editIntent = new EditIntent(0);
                launchMediaEditor(MediaType.ALL, null, featureIntent, editIntent);
            } else if (data instanceof MakeupBean) {
                MakeupBean makeupBean = (MakeupBean) data;
                int typeId = ResourceListFactory.makeupTypeId(((CosmeticGroup) item.extra).name);
                Map<String, Object> params = new HashMap<>();
                params.put("cosmeticMenuId", typeId);
                params.put("cosmeticMakeupId", makeupBean.id);
                FeatureIntent featureIntent = FeatureIntent.resourceUseIntent("ResourceUse", 48, params, resourceSubtype);
                EditIntent editIntent = new EditIntent(0);
                launchMediaEditor(MediaType.IMAGE, null, featureIntent, editIntent);
            } else if (data instanceof StickerBean) {
                StickerBean stickerBean = (StickerBean) data;
                int globalMenuId;
                Map<String, Object> params = new HashMap<>();
                if (item.index == 290) {
                    globalMenuId = 20;
                    params.put("tattooName", stickerBean.name);
                } else if (item.index == 292) {
                    params.put("stickerAbsName", stickerBean.name);
                    globalMenuId = 58;
                } else if (item.index == 293) {
                    params.put("stickerCleavageName", stickerBean.name);
                    globalMenuId = 59;
                } else if (item.index == 294) {
                    params.put("stickerClavicleName", stickerBean.name);
                    globalMenuId = 60;
                } else if (item.index == 295) {
                    params.put("stickerPectoralsName", stickerBean.name);
                    globalMenuId = 61;
                } else {
                    throw new IllegalStateException("should not reach here");
                }
                FeatureIntent featureIntent = FeatureIntent.resourceUseIntent("ResourceUse", globalMenuId, params, resourceSubtype);
                EditIntent editIntent = new EditIntent(0);
                launchMediaEditor(MediaType.IMAGE, null, featureIntent, editIntent);
            } else if (data instanceof EffectBean) {
                EffectBean effectBean = (EffectBean) data;
                int globalMenuId;
                // Items from the 297 list use menu id 68; every other effect item uses 17.
                if (item.index == 297) {
                    globalMenuId = 68;
                } else {
                    globalMenuId = 17;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("effectBeanId", effectBean.id);
                FeatureIntent featureIntent = FeatureIntent.resourceUseIntent("ResourceUse", globalMenuId, params, resourceSubtype);
                EditIntent editIntent = new EditIntent(0);
                launchMediaEditor(MediaType.ALL, null, featureIntent, editIntent);
            } else if (data instanceof TemplateBean) {
                TemplateBean templateBean = (TemplateBean) data;
                Map<String, Object> params = new HashMap<>();
                params.put("templateId", templateBean.templateId);
                FeatureIntent featureIntent = FeatureIntent.resourceUseIntent("ResourceUse", 72, params, resourceSubtype);
                EditIntent editIntent = new EditIntent(0);
                launchMediaEditor(MediaType.IMAGE, null, featureIntent, editIntent);
            }
        }
    }

    @Override
    public void onTabSelected(String tab, int position) {
        // Swaps the list to that tab's items; an unknown title gives the adapter null from
        // groupedItems.get.
        resourceAdapter.setItems(groupedItems.get(tab));
        tabAdapter.changeSelectPosition(position);
    }

    /*-------------- Result helper --------------*/

    private void finishWithResult(Intent intent, boolean confirmed) {
        // Cancelling only closes the dialog; the activity stays open so the user can pick again.
        if (confirmed) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /*-------------- Permission & album launcher --------------*/

    public void launchAlbumForEdit(MediaType type, MediaType filterType, FeatureIntent featureIntent, EditIntent intent) {
        // Opens the album directly, with no permission check, unlike launchMediaEditor.
        AlbumActivity.openAlbum(this, type, filterType, featureIntent, intent);
    }

    public void launchAlbum(MediaType type, MediaType filterType, FeatureIntent featureIntent, EditIntent intent) {
        // Same call as launchAlbumForEdit: straight to the album, no permission check.
        AlbumActivity.openAlbum(this, type, filterType, featureIntent, intent);
    }

    /** Opens the album through the permission check with the requested media type. */
    public void launchMediaEditor(MediaType type, MediaType filterType, FeatureIntent featureIntent, EditIntent intent) {
        // Chooses between the media-permission path and the storage-permission path; both receive
        // the same arguments.
        if (MediaPermissions.needsMediaPermissions()) {
            DownloadManagePermissions.checkMediaPermissionAndOpen(this, type, filterType, featureIntent, intent);
        } else {
            DownloadManagePermissions.checkStoragePermissionAndOpen(this, type, filterType, featureIntent, intent);
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial is handed to requestStoragePermission, which shows the denied dialog.
        PermissionHelper.onPermissionResult(this, permissions, grantResults,
                this::requestStoragePermission, null, null);
        // The request code goes to the helper that made the check...AndOpen request in
        // launchMediaEditor, so it can match the result to that request.
        DownloadManagePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void requestStoragePermission() {
        // Shows PermissionHelper's denied dialog; it is passed as the callback in
        // onRequestPermissionsResult.
        PermissionHelper.showPermissionDeniedDialog(this);
    }
}

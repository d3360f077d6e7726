/*
 * Shows the downloaded resources of one kind (filters, makeup, stickers, effects or templates),
 * picked by an integer subtype passed in the launching Intent, and lets the user delete them.
 * onCreate wires three grid lists and their controls, then loadCacheAsync scans the resources on a
 * background thread. Each downloaded item is sorted into an old, mid or recent bucket by its
 * last-use time. The buckets are handed back on the UI thread through onItemsLoaded, and
 * refreshUi, updateSelectionState and updateListVisibility redraw sizes, checkboxes and list
 * heights from them. Deleting removes the files of the selected items, then reloads everything the
 * same way.
 */
package com.weltetec.xt.activity.cache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.BaseActivity;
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
import com.weltetec.xt.manager.config.StickerConfigManager.STICKER_TYPE;
import com.weltetec.xt.util.download.DownloadState;

import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.billing.EventReporter;
import app.billing.ResourceListFactory;
import app.billing.ResourceUseManager;
import app.util.FileSizeFormat;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import app.cache.ui.ManageCacheAdapter;
import app.common.core.databinding.ResourceCacheManageBinding;
import app.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源缓存管理界面(滤镜、美妆、贴纸等)
 */
@SuppressLint("NonConstantResourceId")
public class ResourceCacheManageActivity extends BaseActivity implements ManageCacheAdapter.SelectionListener {
    public ResourceCacheManageBinding binding;

    /**
     * The three bucket lists stay null until the first background load finishes;
     * updateSelectionState and updateListVisibility return early while any of them is null.
     */
    public List<Object> oldCacheItems;
    public List<Object> midCacheItems;
    public List<Object> recentCacheItems;
    /**
     * One adapter per bucket; the activity is the selection listener of each, so a tap on any item
     * comes back through onSelectionChanged.
     */
    public final ManageCacheAdapter oldAdapter = new ManageCacheAdapter();
    public final ManageCacheAdapter midAdapter = new ManageCacheAdapter();
    public final ManageCacheAdapter recentAdapter = new ManageCacheAdapter();
    /**
     * Expansion flags, one per group, read by updateListVisibility; refreshUi resets them after
     * each load so only one group starts open.
     */
    public boolean oldGroupExpanded;
    public boolean midGroupExpanded;
    public boolean recentGroupExpanded;

    public int cacheSubtype;
    /**
     * Passed to every adapter and to the sticker delete call; it stays null when the subtype
     * matches none of the known values.
     */
    public STICKER_TYPE stickerType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_resource_cache_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds to the first child of the content frame, which is the view inflated for the
        // activity's layout, so the binding refers to the views already on screen.
        binding = ResourceCacheManageBinding.bind(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        // Without the extra, the subtype defaults to 544, which takes the filter branch below and
        // in loadCacheItems.
        cacheSubtype = getIntent().getIntExtra("KEY_CACHE_SUBTYPE", 544);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) binding.titleBar.getLayoutParams();
        // Pushes the title bar down by the status-bar height so it is drawn below the status bar.
        layoutParams.topMargin = ScreenUtils.getStatusBarHeightFallback();
        binding.titleBar.setLayoutParams(layoutParams);

        if (cacheSubtype == 544) {
            binding.titleText.setText(R.string.text_title_filter_resource);
            stickerType = STICKER_TYPE.TATTOO;
        } else if (cacheSubtype == 545) {
            binding.titleText.setText(R.string.text_title_makeup_resource);
            stickerType = STICKER_TYPE.TATTOO;
        } else if (cacheSubtype == 546) {
            binding.titleText.setText(R.string.text_title_tattoo_resource);
            stickerType = STICKER_TYPE.TATTOO;
        } else if (cacheSubtype == 547) {
            binding.titleText.setText(R.string.text_title_abs_resource);
            stickerType = STICKER_TYPE.ABS;
        } else if (cacheSubtype == 548) {
            binding.titleText.setText(R.string.text_title_cleavage_resource);
            stickerType = STICKER_TYPE.CLEAVAGE;
        } else if (cacheSubtype == 549) {
            binding.titleText.setText(R.string.text_title_clavicle_resource);
            stickerType = STICKER_TYPE.CLAVICLE;
        } else if (cacheSubtype == 550) {
            binding.titleText.setText(R.string.text_title_pectorals_resource);
            stickerType = STICKER_TYPE.PECTORALS;
        } else if (cacheSubtype == 551) {
            binding.titleText.setText(R.string.text_title_effect_resource);
            stickerType = STICKER_TYPE.TATTOO;
        } else if (cacheSubtype == 552) {
            binding.titleText.setText(R.string.text_title_template_resource);
            stickerType = STICKER_TYPE.TATTOO;
        } else {
            stickerType = null;
        }

        oldAdapter.setStickerType(stickerType);
        midAdapter.setStickerType(stickerType);
        recentAdapter.setStickerType(stickerType);

        // The span count of 4 must match the divisor of 4 in calcListHeight; otherwise the
        // computed list heights would no longer fit the rows.
        binding.oldList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        binding.midList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        binding.recentList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        binding.oldList.setAdapter(oldAdapter);
        binding.midList.setAdapter(midAdapter);
        binding.recentList.setAdapter(recentAdapter);
        oldAdapter.setListener(this);
        midAdapter.setListener(this);
        recentAdapter.setListener(this);

        binding.oldExpandButton.setOnClickListener(this::onGroupExpandClick);
        binding.midExpandButton.setOnClickListener(this::onGroupExpandClick);
        binding.recentExpandButton.setOnClickListener(this::onGroupExpandClick);
        binding.oldGroupCheck.setOnClickListener(this::onGroupSelectClick);
        binding.midGroupCheck.setOnClickListener(this::onGroupSelectClick);
        binding.recentGroupCheck.setOnClickListener(this::onGroupSelectClick);
        binding.oldGroupLabel.setOnClickListener(this::onGroupSelectClick);
        binding.midGroupLabel.setOnClickListener(this::onGroupSelectClick);
        binding.recentGroupLabel.setOnClickListener(this::onGroupSelectClick);
        binding.selectAllText.setOnClickListener(this::onGroupSelectClick);
        binding.selectAllCheck.setOnClickListener(this::onGroupSelectClick);
        binding.deleteSelectedButton.setOnClickListener(this::onDeleteSelectedClick);
        binding.deleteAllButton.setOnClickListener(this::onDeleteAllClick);
        binding.backButton.setOnClickListener(this::onBackClick);

        // Loading starts only after the adapters and listeners are set, because the result is
        // applied straight to them on the UI thread.
        loadCacheAsync();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onDeleteAllClick(View view) {
        confirmDelete();
    }

    private void onDeleteSelectedClick(View view) {
        confirmDelete();
    }

    /**
     * Runs on the UI thread when a background load ends, either the first load or the reload after
     * a delete.
     */
    private void onItemsLoaded(List<Object> oldItems, List<Object> midItems, List<Object> recentItems) {
        // The load can end after the user has left the screen; in that case the result is dropped
        // and no views are touched.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        oldCacheItems = oldItems;
        midCacheItems = midItems;
        recentCacheItems = recentItems;
        refreshUi();
    }

    /**
     * Rows are the ceiling of size / 4, and each row takes 124 dp. For example, 9 items give 2
     * full rows plus 1 partial row, so the height is 3 × dpToPx(124). An empty list gives 0.
     */
    public final int calcListHeight(List<Object> items) {
        return (items.size() / 4 + (items.size() % 4 == 0 ? 0 : 1)) * ScreenUtils.dpToPx(124.0f);
    }

    /**
     * Space left for one open list: the content area height minus 56 dp for each visible group
     * header and a further 12 dp. For example, with two headers visible it subtracts dpToPx(56 × 2
     * + 12) = dpToPx(124).
     */
    public final int calcMaxListHeight() {
        int headerCount = 0;
        if (binding.oldHeader.getVisibility() == View.VISIBLE) {
            headerCount++;
        }
        if (binding.midHeader.getVisibility() == View.VISIBLE) {
            headerCount++;
        }
        if (binding.recentHeader.getVisibility() == View.VISIBLE) {
            headerCount++;
        }
        // getHeight is 0 until the content area has been laid out, which is why refreshUi defers
        // updateListVisibility with post instead of calling it directly.
        int totalHeights = binding.contentArea.getHeight();
        // 56是 row 高度
        return totalHeights - ScreenUtils.dpToPx(56 * headerCount + 12);
    }

    /**
     * Must only be called after all three bucket lists are set, because it calls size() and
     * isEmpty() on them without a null check.
     */
    public final void refreshUi() {
        oldAdapter.setItems(oldCacheItems);
        midAdapter.setItems(midCacheItems);
        recentAdapter.setItems(recentCacheItems);

        // Group sizes are estimates, not measured file sizes: the item count times a fixed
        // per-item size for the subtype. For example, 5 items give 5 ×
        // estimatedResourceSize(cacheSubtype) bytes.
        long cacheSize = ResourceListFactory.estimatedResourceSize(cacheSubtype);
        binding.oldSizeText.setText(FileSizeFormat.formatFileSizeWithContext(this, oldCacheItems.size() * cacheSize));
        binding.midSizeText.setText(FileSizeFormat.formatFileSizeWithContext(this, midCacheItems.size() * cacheSize));
        binding.recentSizeText.setText(FileSizeFormat.formatFileSizeWithContext(this, recentCacheItems.size() * cacheSize));

        // An empty group hides its whole header; calcMaxListHeight counts only the headers left
        // visible.
        binding.oldHeader.setVisibility(oldCacheItems.isEmpty() ? View.GONE : View.VISIBLE);
        binding.midHeader.setVisibility(midCacheItems.isEmpty() ? View.GONE : View.VISIBLE);
        binding.recentHeader.setVisibility(recentCacheItems.isEmpty() ? View.GONE : View.VISIBLE);
        updateSelectionState();

        // Only the first non-empty group, checked in the order old, mid, recent, is opened. When
        // all three are empty the flags keep their previous values, and the hidden headers leave
        // nothing to show.
        if (!oldCacheItems.isEmpty()) {
            oldGroupExpanded = true;
            midGroupExpanded = false;
            recentGroupExpanded = false;
        } else if (!midCacheItems.isEmpty()) {
            oldGroupExpanded = false;
            midGroupExpanded = true;
            recentGroupExpanded = false;
        } else if (!recentCacheItems.isEmpty()) {
            oldGroupExpanded = false;
            midGroupExpanded = false;
            recentGroupExpanded = true;
        }
        // Posting runs updateListVisibility as a later UI-thread message, so calcMaxListHeight
        // reads the content height after the header visibility changes above.
        binding.getRoot().post(this::updateListVisibility);
    }

    /**
     * The cutoffs are strict: an item whose last use is less than 30 days before now goes to
     * recent, and less than 180 days to mid. Anything else goes to old, including an item last
     * used exactly 30 days ago, which lands in mid. For example, a gap of 40 days (3456000000 ms)
     * fails the first test and passes the second, so it goes to mid.
     */
    public static void bucketByAge(Object item, List<Object> oldItems, List<Object> midItems, List<Object> recentItems, long now) {
        // 30 days
        if (now - ResourceUseManager.lastUseTime(item) < 2592000000L) {
            recentItems.add(item);
        // 180 days
        } else if (now - ResourceUseManager.lastUseTime(item) < 15552000000L) {
            midItems.add(item);
        } else {
            oldItems.add(item);
        }
    }

    /**
     * Collects the selected items of all three groups into one list. If nothing is selected, no
     * dialog is shown.
     */
    public final void confirmDelete() {
        List<Object> items = new ArrayList<>();
        items.addAll(oldAdapter.getSelectedItems());
        items.addAll(midAdapter.getSelectedItems());
        items.addAll(recentAdapter.getSelectedItems());
        if (items.isEmpty()) {
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
        confirmDialog
                .setTitle(getContext().getString(R.string.text_sure_to_delete))
                .setMessage(getContext().getString(R.string.text_sure_to_delete_content))
                .setListener(confirm -> deleteItems(items, confirm))
                .show();
    }

    /**
     * Does nothing unless the dialog was confirmed. A confirmed delete picks a delete routine by
     * the runtime type of each item and skips types that match no branch.
     */
    private void deleteItems(List items, boolean confirm) {
        if (!confirm) {
            return;
        }
        for (Object item : items) {
            if (item instanceof FilterBean) {
                FilterResources.clearDownload((FilterBean) item);
            } else if (item instanceof MakeupBean) {
                CosmeticResources.deleteBeanResources((MakeupBean) item);
            } else if (item instanceof StickerBean) {
                StickerConfigManager.deleteMaterial(stickerType, (StickerBean) item);
            } else if (item instanceof EffectBean) {
                EffectConfigUtils.deleteEffectFiles((EffectBean) item);
            } else if (item instanceof TemplateBean) {
                TemplateManager.deleteTemplateFiles(((TemplateBean) item));
            }
        }

        // Rather than editing the lists in place, it rescans everything; the new lists replace the
        // old ones in onItemsLoaded, and refreshUi redraws and re-expands the groups.
        loadCacheAsync();
        EventReporter.reportCacheCleared();
    }

    @Override
    public void onSelectionChanged() {
        updateSelectionState();
    }

    /**
     * A group's checkbox and its label do the same thing: if every item in the group is selected,
     * the group is cleared, otherwise it is fully selected.
     */
    public final void onGroupSelectClick(View view) {
        if (view == binding.oldGroupCheck || view == binding.oldGroupLabel) {
            oldAdapter.selectAll(!oldAdapter.isAllSelected());
        } else if (view == binding.midGroupCheck || view == binding.midGroupLabel) {
            midAdapter.selectAll(!midAdapter.isAllSelected());
        } else if (view == binding.recentGroupCheck || view == binding.recentGroupLabel) {
            recentAdapter.selectAll(!recentAdapter.isAllSelected());
        } else if (view == binding.selectAllText || view == binding.selectAllCheck) {
            // The global toggle reads its own checkbox state before any change and applies the
            // same inverted value to all three adapters, so the groups end up in agreement.
            // updateSelectionState then refreshes that checkbox.
            oldAdapter.selectAll(!binding.selectAllCheck.isSelected());
            midAdapter.selectAll(!binding.selectAllCheck.isSelected());
            recentAdapter.selectAll(!binding.selectAllCheck.isSelected());
        }
        updateSelectionState();
    }

    /**
     * Flips only the tapped group's flag, so several groups can be open at once. Unlike refreshUi,
     * this path calls updateListVisibility directly, because the layout is already measured by
     * then.
     */
    public final void onGroupExpandClick(View view) {
        if (view == binding.oldExpandButton) {
            oldGroupExpanded = !oldGroupExpanded;
        } else if (view == binding.midExpandButton) {
            midGroupExpanded = !midGroupExpanded;
        } else if (view == binding.recentExpandButton) {
            recentGroupExpanded = !recentGroupExpanded;
        }
        updateListVisibility();
    }

    public final void loadCacheAsync() {
        // loadCacheItems runs off the UI thread because it reads resource lists and download
        // states. Its result always comes back through runOnUiThread.
        ThreadUtils.runInBackground(this::loadCacheItems);
    }

    /**
     * Builds new bucket lists on each call instead of reusing the fields, so the UI thread never
     * sees lists that are still being filled. Only items whose download state is SUCCESS are
     * bucketed.
     */
    private void loadCacheItems() {
        List<Object> oldItems = new ArrayList<>();
        List<Object> midItems = new ArrayList<>();
        List<Object> recentItems = new ArrayList<>();
        long now = System.currentTimeMillis();
        switch (cacheSubtype) {
            case 544:
                List<FilterGroup> filterGroups = FilterResources.loadFilterGroups(1);
                for (FilterGroup group : filterGroups) {
                    for (FilterBean filter : group.filters) {
                        // For filters and stickers the state is refreshed first and then read from
                        // the bean's field; the makeup, effect and template branches use the state
                        // returned by the call itself.
                        FilterResources.refreshDownloadState(filter);
                        if (filter.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(filter, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 545:
                List<CosmeticGroup> imageCosmeticGroups = CosmeticResources.loadImageCosmeticGroups();
                for (CosmeticGroup group : imageCosmeticGroups) {
                    for (MakeupBean makeup : group.makeupBeans) {
                        if (CosmeticResources.getBeanDownloadState(makeup) == DownloadState.SUCCESS) {
                            bucketByAge(makeup, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 546:
                List<StickerGroup> tattooGroups = StickerConfigManager.loadGroups(STICKER_TYPE.TATTOO);
                for (StickerGroup group : tattooGroups) {
                    for (StickerBean sticker : group.stickers) {
                        StickerConfigManager.refreshDownloadState(stickerType, sticker);
                        if (sticker.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(sticker, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 547:
                List<StickerGroup> absGroups = StickerConfigManager.loadGroups(STICKER_TYPE.ABS);
                for (StickerGroup group : absGroups) {
                    for (StickerBean sticker : group.stickers) {
                        StickerConfigManager.refreshDownloadState(stickerType, sticker);
                        if (sticker.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(sticker, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 548:
                List<StickerGroup> cleavageGroups = StickerConfigManager.loadGroups(STICKER_TYPE.CLEAVAGE);
                for (StickerGroup group : cleavageGroups) {
                    for (StickerBean sticker : group.stickers) {
                        StickerConfigManager.refreshDownloadState(stickerType, sticker);
                        if (sticker.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(sticker, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 549:
                List<StickerGroup> clavicleGroups = StickerConfigManager.loadGroups(STICKER_TYPE.CLAVICLE);
                for (StickerGroup group : clavicleGroups) {
                    for (StickerBean sticker : group.stickers) {
                        StickerConfigManager.refreshDownloadState(stickerType, sticker);
                        if (sticker.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(sticker, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 550:
                List<StickerGroup> pectoralsGroups = StickerConfigManager.loadGroups(STICKER_TYPE.PECTORALS);
                for (StickerGroup group : pectoralsGroups) {
                    for (StickerBean sticker : group.stickers) {
                        StickerConfigManager.refreshDownloadState(stickerType, sticker);
                        if (sticker.downloadState == DownloadState.SUCCESS) {
                            bucketByAge(sticker, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 551:
                // Effects come from two loads that differ only in the last argument; the results
                // are joined before scanning.
                List<EffectGroup> effectBuiltinGroups = EffectConfigUtils.loadEffectGroups(false, false, 1, true);
                List<EffectGroup> effectRemoteGroups = EffectConfigUtils.loadEffectGroups(false, false, 1, false);
                List<EffectGroup> effectGroups = new ArrayList<>();
                effectGroups.addAll(effectBuiltinGroups);
                effectGroups.addAll(effectRemoteGroups);
                for (EffectGroup group : effectGroups) {
                    // Groups named "Hot" are skipped entirely, and effects without materials are
                    // skipped before their download state is checked.
                    if ("Hot".equals(group.name)) {
                        continue;
                    }
                    for (EffectBean effect : group.effectBeans) {
                        if (!EffectConfigUtils.hasMaterials(effect)) {
                            continue;
                        }
                        if (EffectConfigUtils.getDownloadState(effect) == DownloadState.SUCCESS) {
                            bucketByAge(effect, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
            case 552:
                List<TemplateGroup> templateGroups = TemplateManager.loadTemplateGroups();
                for (TemplateGroup group : templateGroups) {
                    for (TemplateBean template : group.templates) {
                        if (TemplateManager.refreshDownloadState(template) == DownloadState.SUCCESS) {
                            bucketByAge(template, oldItems, midItems, recentItems, now);
                        }
                    }
                }
                break;
        }
        // Runs for every subtype, including one that matches no case, in which case all three
        // lists are empty.
        runOnUiThread(() -> onItemsLoaded(oldItems, midItems, recentItems));
    }

    /**
     * The early return keeps a click or a refresh before the first load from reading null lists.
     * When all buckets are empty, only the delete buttons and the global checkbox are cleared; the
     * per-group checkboxes are not updated.
     */
    public final void updateSelectionState() {
        if (oldCacheItems == null || midCacheItems == null || recentCacheItems == null) {
            return;
        }
        if (oldCacheItems.isEmpty() && midCacheItems.isEmpty() && recentCacheItems.isEmpty()) {
            binding.deleteAllButton.setSelected(false);
            binding.deleteSelectedButton.setSelected(false);
            binding.selectAllCheck.setSelected(false);
            return;
        }
        binding.oldGroupCheck.setSelected(oldAdapter.isAllSelected());
        binding.midGroupCheck.setSelected(midAdapter.isAllSelected());
        binding.recentGroupCheck.setSelected(recentAdapter.isAllSelected());
        // Both delete buttons show the selected look when any item in any group is selected.
        boolean selected = oldAdapter.hasSelection() || midAdapter.hasSelection() || recentAdapter.hasSelection();
        // "Everything selected" compares list sizes with selection counts group by group. An empty
        // group with no selection counts as matching, so one fully selected group plus two empty
        // ones still counts as all selected.
        boolean selectedAll = oldCacheItems.size() == oldAdapter.getSelectedItems().size()
                && midCacheItems.size() == midAdapter.getSelectedItems().size()
                && recentCacheItems.size() == recentAdapter.getSelectedItems().size();
        binding.deleteAllButton.setSelected(selected);
        binding.deleteSelectedButton.setSelected(selected);
        binding.selectAllCheck.setSelected(selectedAll);
        if (selectedAll) {
            binding.selectAllText.setText(R.string.text_unselect_all);
        } else {
            binding.selectAllText.setText(R.string.text_select_all);
        }
    }

    /**
     * Returns early until the first load has set the lists, then shows or hides each list and sets
     * its arrow to match its flag.
     */
    public final void updateListVisibility() {
        if (oldCacheItems == null || midCacheItems == null || recentCacheItems == null) {
            return;
        }
        if (oldGroupExpanded) {
            // The height is computed only when a list goes from hidden to shown, as the smaller of
            // its rows' height and the space left under the visible headers. A list that is
            // already visible keeps the height it had.
            if (binding.oldList.getVisibility() != View.VISIBLE) {
                binding.oldList.setVisibility(View.VISIBLE);
                binding.oldList.getLayoutParams().height = Math.min(calcListHeight(oldCacheItems), calcMaxListHeight());
                binding.oldList.setLayoutParams(binding.oldList.getLayoutParams());
            }
            binding.oldArrow.setSelected(true);
        } else {
            binding.oldList.setVisibility(View.GONE);
            binding.oldArrow.setSelected(false);
        }

        if (midGroupExpanded) {
            if (binding.midList.getVisibility() != View.VISIBLE) {
                binding.midList.setVisibility(View.VISIBLE);
                binding.midList.getLayoutParams().height = Math.min(calcListHeight(midCacheItems), calcMaxListHeight());
                binding.midList.setLayoutParams(binding.midList.getLayoutParams());
            }
            binding.midArrow.setSelected(true);
        } else {
            binding.midList.setVisibility(View.GONE);
            binding.midArrow.setSelected(false);
        }

        if (recentGroupExpanded) {
            if (binding.recentList.getVisibility() != View.VISIBLE) {
                binding.recentList.setVisibility(View.VISIBLE);
                binding.recentList.getLayoutParams().height = Math.min(calcListHeight(recentCacheItems), calcMaxListHeight());
                binding.recentList.setLayoutParams(binding.recentList.getLayoutParams());
            }
            binding.recentArrow.setSelected(true);
        } else {
            binding.recentList.setVisibility(View.GONE);
            binding.recentArrow.setSelected(false);
        }
    }

    /**
     * 打开资源缓存管理界面
     *
     * @param from          发起Activity
     * @param cacheSubtype  资源子类型
     */
    public static void start(Activity from, int cacheSubtype) {
        Intent intent = new Intent(from, ResourceCacheManageActivity.class);
        intent.putExtra("KEY_CACHE_SUBTYPE", cacheSubtype);
        from.startActivity(intent);
    }

}

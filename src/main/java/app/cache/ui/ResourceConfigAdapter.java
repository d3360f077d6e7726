/*
 * Shows one card per ResourceItem in a RecyclerView. Each card holds a horizontal child list of
 * sticker, filter, effect, makeup or template beans, chosen by the item's index, plus one button
 * that either downloads every failed bean or hands the group's first bean to the listener. A full
 * bind runs bindData2, which picks or reuses the child adapter and then calls updateDownloadState;
 * a bind with any payload only reruns updateDownloadState. Download callbacks pass through
 * ThreadUtils.runOnUiThread, check that the holder still shows the same card and that the activity
 * is alive, then update the bean, its row and the card's progress bar. While any bean reports ING,
 * updateDownloadState reschedules itself every 100 ms.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.adapter.StickerAdapter;
import com.weltetec.xt.adapter.TemplateAdapter;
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
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.CenterLayoutManager;

import app.billing.EventReporter;
import app.billing.ResourceListFactory;
import app.billing.ResourceUseManager;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.StickerClickHelper;
import app.ui.binding.DownloadUseBinding;
import app.util.FileSizeFormat;
import app.util.ThreadUtils;
import app.util.Throttle;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer adapter for the cards. Holders index straight into items with the position RecyclerView
 * gives them, so items must not change between a notify and the binds it causes.
 */
public class ResourceConfigAdapter extends RecyclerView.Adapter<ResourceConfigAdapter.ConfigCardHolder> {

    /**
     * The list object itself never changes; setItems replaces its contents in place.
     */
    public final List<ResourceItem> items = new ArrayList<>();
    /**
     * Receives "use" requests: a tapped downloaded bean, or the first bean of a group from the
     * button. Every call site checks it for null, so leaving it unset silently drops those taps.
     */
    public ItemClickListener listener;

    /**
     * Used for string lookups and size formatting. It also backs the isFinishing/isDestroyed
     * checks that stop late download results from touching the views of a screen that is going
     * away.
     */
    public Activity activity;

    public ResourceConfigAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigCardHolder holder, int position, @NonNull List<Object> payloads) {
        // Any non-empty payload skips the full rebind. This includes the true passed by
        // notifyItemChanged(position, true) in the holders. Only the button, size text and polling
        // are recomputed, and the child adapter and title are left as they are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        ResourceItem item = items.get(position);
        holder.updateDownloadState(item, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigCardHolder holder, final int position) {
        // A full bind replaces the holder's group and position and may swap its child adapter.
        ResourceItem item = items.get(position);
        holder.bindData2(item, position);
    }

    @NonNull
    @Override
    public ConfigCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resource_config_card, parent, false);
        return new ConfigCardHolder(view);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<ResourceItem> _data) {
        // Clearing before the null check means a null argument leaves an empty list rather than
        // stale cards. No diff is computed, so every card is rebound.
        items.clear();
        if (_data != null) {
            items.addAll(_data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One card's holder. It is also the listener for its sticker, filter and makeup child
     * adapters; effects and templates use the effectListener and templateListener fields instead.
     * group and position are written by bindData2 and read back by every asynchronous result
     * handler to decide whether a result still belongs to this card.
     */
    public class ConfigCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, StickerAdapter.StickerSelectListener, SelectableAdapter.SelectionListener<MakeupBean>, FilterAdapter.FilterItemListener, MakeupAdapter.DownloadListener {
        public DownloadUseBinding binding;
        /**
         * The item last bound here; refreshItem compares against it by reference, so polls that
         * outlive a rebind are dropped.
         */
        public ResourceItem group;
        /**
         * Position captured at bind time. The result handlers require getAdapterPosition() to
         * still equal it before they touch any view.
         */
        public int position;
        /**
         * Kept across binds, so a recycled holder reuses the adapter when the new item needs the
         * same type. It is a raw type because its concrete class depends on the bound item's
         * index.
         */
        public RecyclerView.Adapter childAdapter;

        /**
         * The single outstanding 100 ms poll for this holder. It is kept so the next schedule can
         * remove it first and polls never pile up.
         */
        private Runnable pendingPoll;

        /**
         * Returns null for a null or empty list. The "use" path then hands the listener a null
         * bean instead of throwing.
         */
        private Object firstOf(List<?> beans) {
            return beans == null || beans.isEmpty() ? null : beans.get(0);
        }

        public ConfigCardHolder(@NonNull View view) {
            super(view);
            this.binding = DownloadUseBinding.bind(view);
            // Set once per holder; bindData2 later swaps only the adapter on this list.
            this.binding.configList.setLayoutManager(new CenterLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        }

        @SuppressLint({"DefaultLocale", "NotifyDataSetChanged"})
        @Override
        public void onClick(View v) {
            // When Throttle.isRecentlyTriggered() returns true, the tap does nothing at all: no
            // download starts and no event is reported.
            if (Throttle.isRecentlyTriggered()) {
                return;
            }

            if (v == binding.downloadUseText) {
                // The selected flag is the mode switch written by updateDownloadState. It is true
                // while any bean is not SUCCESS, which means download all. It is false once every
                // bean is SUCCESS, which means use.
                if (binding.downloadUseText.isSelected()) {
                    // Download All
                    switch (group.index) {
                        // Every case below follows one pattern. Only beans in FAIL are started,
                        // each start bumps both counters, and the bean's row is redrawn at once.
                        case 290:
                        case 292:
                        case 293:
                        case 294:
                        case 295: {
                            // One-element arrays are used because the progress lambdas need
                            // mutable counters, and Java captures only effectively final locals.
                            // Both arrays move together here; every batch handler later decrements
                            // the one passed from countM. So countM ends as the remaining count
                            // and countN as the number started, for every resource type.
                            int[] countN = new int[]{0};
                            int[] countM = new int[]{0};
                            // Indexes 290 and 292 to 295 all keep a StickerGroup in extra;
                            // toStickerType picks the type passed to the download.
                            for (StickerBean bean : ((StickerGroup) group.extra).stickers) {
                                // Null beans and beans not in FAIL, whether finished or still
                                // running, are skipped. Repeated presses therefore only restart
                                // failures.
                                if (bean == null || bean.downloadState != DownloadState.FAIL) {
                                    continue;
                                }
                                countM[0]++;
                                countN[0]++;
                                // The arrays go in as (countM, countN), which onStickerProgress
                                // receives under the names countN and countM. applyStickerState
                                // decrements its first parameter, which is this countM.
                                StickerConfigManager.downloadMaterial(bean, toStickerType(group.index),
                                        (path, done, size, state) -> onStickerProgress(countM, bean, countN, path, done, size, state));

                                // The row is found by the bean object in StickerAdapter's own
                                // items list; the batch handler later finds it by sticker name
                                // instead.
                                int indexing = ((StickerAdapter) childAdapter).items.indexOf(bean);
                                childAdapter.notifyItemChanged(indexing);
                            }
                            // A countN of zero means no bean was in FAIL, so no callback will ever
                            // refresh this card. The state is recomputed here instead, which can
                            // also schedule a poll for beans still running.
                            if (countN[0] == 0) {
                                updateDownloadState(group, position);
                            }
                        }
                        break;
                        // Index 289 keeps a FilterGroup in extra; the same pattern applies, with
                        // rows found through FilterAdapter.indexOfBean.
                        case 289: {
                            int[] countN = new int[]{0};
                            int[] countM = new int[]{0};
                            for (FilterBean bean : ((FilterGroup) group.extra).filters) {
                                if (bean == null || bean.downloadState != DownloadState.FAIL) {
                                    continue;
                                }
                                countM[0]++;
                                countN[0]++;
                                FilterResources.download(bean,
                                        (path, done, size, state) -> onFilterProgress(countM, bean, countN, path, done, size, state));

                                int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                                childAdapter.notifyItemChanged(indexing);
                            }
                            if (countN[0] == 0) {
                                updateDownloadState(group, position);
                            }
                        }
                        break;
                        // Indexes 296 and 297 keep an EffectGroup in extra. FAIL is asked of
                        // EffectConfigUtils, not read from a field on the bean.
                        case 296:
                        case 297: {
                            int[] countN = new int[]{0};
                            int[] countM = new int[]{0};
                            for (EffectBean bean : ((EffectGroup) group.extra).effectBeans) {
                                if (bean == null || EffectConfigUtils.getDownloadState(bean) != DownloadState.FAIL) {
                                    continue;
                                }
                                countM[0]++;
                                countN[0]++;
                                EffectConfigUtils.downloadEffect(bean,
                                        (path, done, size, state) -> onEffectProgress(countM, bean, countN, path, done, size, state));

                                int indexing = ((EffectAdapter) childAdapter).indexOfItem(bean);
                                childAdapter.notifyItemChanged(indexing);
                            }
                            if (countN[0] == 0) {
                                updateDownloadState(group, position);
                            }
                        }
                        break;
                        // Index 288 keeps a CosmeticGroup in extra, whose beans are checked
                        // through CosmeticResources.getBeanDownloadState.
                        case 288: {
                            int[] countN = new int[]{0};
                            int[] countM = new int[]{0};
                            for (MakeupBean bean : ((CosmeticGroup) group.extra).makeupBeans) {
                                if (CosmeticResources.getBeanDownloadState(bean) != DownloadState.FAIL) {
                                    continue;
                                }
                                countM[0]++;
                                countN[0]++;
                                CosmeticResources.downloadBeanResources(bean,
                                        (path, done, size, state) -> onMakeupProgress(countM, bean, countN, path, done, size, state));

                                int indexing = ((MakeupAdapter) childAdapter).indexOfItem(bean);
                                childAdapter.notifyItemChanged(indexing);
                            }
                            if (countN[0] == 0) {
                                updateDownloadState(group, position);
                            }
                        }
                        break;
                        // Index 304 keeps a TemplateGroup in extra.
                        case 304: {
                            int[] countN = new int[]{0};
                            int[] countM = new int[]{0};
                            for (TemplateBean bean : ((TemplateGroup) group.extra).templates) {
                                if (bean == null || bean.downloadState != DownloadState.FAIL) {
                                    continue;
                                }
                                countM[0]++;
                                countN[0]++;
                                TemplateManager.downloadTemplateFiles(bean,
                                        (path, done, size, state) -> onTemplateProgress(countM, bean, countN, path, done, size, state));
                                // Only the template case marks the bean ING itself right after
                                // starting. The redrawn row then shows it as running, and a tap on
                                // it hits the ING early return in templateListener.
                                bean.downloadState = DownloadState.ING;

                                int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(bean);
                                childAdapter.notifyItemChanged(indexing);
                            }
                            if (countN[0] == 0) {
                                updateDownloadState(group, position);
                            }
                        }
                        break;
                    }

                    // event report
                    switch (group.index) {
                        case 288:
                            EventReporter.reportMakeupDownloadAll();
                            break;
                        case 289:
                            EventReporter.reportFilterDownloadAll();
                            break;
                        case 290:
                            EventReporter.reportStickerDownloadAll();
                            break;
                        default:
                            EventReporter.reportDownloadAll();
                    }
                } else {
                    // Use One
                    Object first = null;
                    // Nothing is downloaded on this path; the group's first bean is handed to the
                    // listener along with the group.
                    switch (group.index) {
                        case 290:
                        case 292:
                        case 293:
                        case 294:
                        case 295:
                            first = firstOf(((StickerGroup) group.extra).stickers);
                            break;
                        case 289:
                            first = firstOf(((FilterGroup) group.extra).filters);
                            break;
                        case 296:
                        case 297:
                            first = firstOf(((EffectGroup) group.extra).effectBeans);
                            break;
                        case 288:
                            first = firstOf(((CosmeticGroup) group.extra).makeupBeans);
                            break;
                        // Templates leave first as null, so the listener gets the group with a
                        // null bean.
                        case 304:
                            break;
                    }

                    if (listener != null) {
                        listener.onItemClick(group, first);
                    }

                    // event report
                    switch (group.index) {
                        case 288:
                            EventReporter.reportMakeupUse();
                            break;
                        case 289:
                            EventReporter.reportFilterUse();
                            break;
                        case 290:
                            EventReporter.reportStickerUse();
                            break;
                        default:
                            EventReporter.reportUse();
                    }
                }
            }
        }

        /**
         * Maps a group index to the sticker type used for downloads and state refresh. 292 to 295
         * each map to their own type; anything else, including 290, becomes TATTOO.
         */
        public final StickerConfigManager.STICKER_TYPE toStickerType(int index) {
            switch (index) {
                case 292:
                    return StickerConfigManager.STICKER_TYPE.ABS;
                case 293:
                    return StickerConfigManager.STICKER_TYPE.CLEAVAGE;
                case 294:
                    return StickerConfigManager.STICKER_TYPE.CLAVICLE;
                case 295:
                    return StickerConfigManager.STICKER_TYPE.PECTORALS;
                default:
                    return StickerConfigManager.STICKER_TYPE.TATTOO;
            }
        }

        @Override
        public void onStickerSelected(StickerBean bean) {
            // A tap on a running sticker is ignored, so it is not started twice. SUCCESS goes to
            // the listener. FAIL starts a single download whose result arrives through
            // onStickerDownload without touching any batch counters. A null bean or any other
            // state does nothing.
            if (bean != null && bean.downloadState == DownloadState.ING) {
                return;
            }

            if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
                if (listener != null) {
                    listener.onItemClick(group, bean);
                }
            } else {
                if (bean != null && bean.downloadState == DownloadState.FAIL) {
                    StickerConfigManager.downloadMaterial(bean, toStickerType(group.index),
                            (path, done, size, state) -> onStickerDownload(bean, path, done, size, state));

                    // The row is redrawn right after starting; the final state arrives later
                    // through applyStickerResult.
                    int indexing = ((StickerAdapter) childAdapter).items.indexOf(bean);
                    childAdapter.notifyItemChanged(indexing);
                }
            }
        }

        /**
         * Full bind. It stores the item and position, shows the name and the formatted length,
         * then picks the child adapter by index. An adapter of the right type is refilled; one of
         * another type is replaced, so a recycled holder moving from stickers to filters gets a
         * new FilterAdapter. The button state comes last because updateDownloadState may call
         * notifyDataSetChanged on childAdapter.
         */
        @SuppressLint({"DefaultLocale", "NotifyDataSetChanged"})
        public void bindData2(ResourceItem resourceItem, int position) {
            // bind data
            this.group = resourceItem;
            this.position = position;
            // title
            binding.configTitleText.setText(resourceItem.name);
            // size
            binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(binding.getRoot().getContext(), resourceItem.length));
            // items
            Object extra = resourceItem.extra;
            // Sticker, filter and template adapters take the one group wrapped in a one-element
            // list; effects take the bean list directly and makeup takes the group itself.
            switch (resourceItem.index) {
                case 290:
                case 292:
                case 293:
                case 294:
                case 295:
                    StickerGroup stickerGroup = (StickerGroup) extra;
                    // The empty branch keeps the existing adapter; only a missing or mismatched
                    // one is replaced.
                    if (childAdapter instanceof StickerAdapter) {
                    } else {
                        childAdapter = new StickerAdapter();
                    }
                    StickerAdapter stickerAdapter = ((StickerAdapter) childAdapter);
                    stickerAdapter.setGroups(toStickerType(resourceItem.index), Collections.singletonList(stickerGroup));
                    // Selection, reselection and long-press callbacks come back into this holder.
                    stickerAdapter.setSelectListener(this);
                    this.binding.configList.setAdapter(stickerAdapter);
                    break;
                case 289:
                    FilterGroup filterGroup = (FilterGroup) extra;
                    if (childAdapter instanceof FilterAdapter) {
                    } else {
                        childAdapter = new FilterAdapter();
                    }
                    FilterAdapter filterAdapter = ((FilterAdapter) childAdapter);
                    filterAdapter.setData(Collections.singletonList(filterGroup));
                    filterAdapter.setListener(this);
                    this.binding.configList.setAdapter(filterAdapter);
                    break;
                case 296:
                case 297:
                    EffectGroup effectGroup = (EffectGroup) extra;
                    if (childAdapter instanceof EffectAdapter) {
                    } else {
                        childAdapter = new EffectAdapter();
                    }
                    EffectAdapter effectAdapter = ((EffectAdapter) childAdapter);
                    // Segments and clicks are switched off on the adapter; any selection it still
                    // reports goes to effectListener.canSelect.
                    effectAdapter.setSegmentEnabled(false);
                    effectAdapter.setClickEnabled(false);
                    effectAdapter.setData(effectGroup.effectBeans);
                    effectAdapter.setSelectionListener(effectListener);
                    this.binding.configList.setAdapter(effectAdapter);
                    break;
                case 288:
                    CosmeticGroup cosmeticGroup = (CosmeticGroup) extra;
                    if (childAdapter instanceof MakeupAdapter) {
                    } else {
                        childAdapter = new MakeupAdapter();
                    }
                    MakeupAdapter makeupAdapter = ((MakeupAdapter) childAdapter);
                    // Auto-select is off. The holder is both the selection and the download
                    // listener, and receives onBeforeSelect, onDownloaded and onDownloadFailed.
                    makeupAdapter.setAutoSelect(false);
                    makeupAdapter.setCosmeticGroup(cosmeticGroup);
                    makeupAdapter.setListener(this);
                    makeupAdapter.setDownloadListener(this);
                    this.binding.configList.setAdapter(makeupAdapter);
                    break;
                case 304:
                    TemplateGroup templateGroup = (TemplateGroup) extra;
                    if (childAdapter instanceof TemplateAdapter) {
                    } else {
                        childAdapter = new TemplateAdapter();
                    }
                    TemplateAdapter templateAdapter = ((TemplateAdapter) childAdapter);
                    templateAdapter.setData(Collections.singletonList(templateGroup));
                    // Templates report to templateListener rather than to the holder.
                    templateAdapter.setListener(templateListener);
                    this.binding.configList.setAdapter(templateAdapter);
                    break;
            }

            // state
            updateDownloadState(resourceItem, position);
            // click
            this.binding.downloadUseText.setOnClickListener(this);
        }

        /**
         * Recounts the group's beans and puts the button into one of three modes. SUCCESS beans
         * are not counted, ING beans go to downloadedCount and every other state goes to
         * pendingCount. Sticker and filter beans are refreshed through their managers before their
         * field is read; templates use the state TemplateManager returns, and effects and makeup
         * are asked of their utilities, so the counts reflect the managers' view rather than only
         * the in-memory fields.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateDownloadState(ResourceItem resourceItem, int position) {
            Object extra = resourceItem.extra;
            int downloadedCount = 0;
            int pendingCount = 0;

            switch (resourceItem.index) {
                case 290:
                case 292:
                case 293:
                case 294:
                case 295:
                    StickerGroup stickerResourceGroup = (StickerGroup) extra;
                    for (StickerBean stickerBean : stickerResourceGroup.stickers) {
                        StickerConfigManager.refreshDownloadState(toStickerType(group.index), stickerBean);
                        if (stickerBean.downloadState == DownloadState.SUCCESS) {
                            // nothing
                        } else if (stickerBean.downloadState == DownloadState.ING) {
                            downloadedCount++;
                        } else {
                            pendingCount++;
                        }
                    }
                    break;
                case 289:
                    FilterGroup filterGroup = (FilterGroup) extra;
                    for (FilterBean filterBean : filterGroup.filters) {
                        FilterResources.refreshDownloadState(filterBean);
                        if (filterBean.downloadState == DownloadState.SUCCESS) {
                            // nothing
                        } else if (filterBean.downloadState == DownloadState.ING) {
                            downloadedCount++;
                        } else {
                            pendingCount++;
                        }
                    }
                    break;
                case 296:
                case 297:
                    EffectGroup effectGroup = (EffectGroup) extra;
                    for (EffectBean effectBean : effectGroup.effectBeans) {
                        DownloadState downloadState = EffectConfigUtils.getDownloadState(effectBean);
                        if (downloadState == DownloadState.SUCCESS) {
                            // nothing
                        } else if (downloadState == DownloadState.ING) {
                            downloadedCount++;
                        } else {
                            pendingCount++;
                        }
                    }
                    break;
                case 288:
                    CosmeticGroup cosmeticGroup = (CosmeticGroup) extra;
                    for (MakeupBean makeupBean : cosmeticGroup.makeupBeans) {
                        DownloadState state = CosmeticResources.getBeanDownloadState(makeupBean);
                        if (state == DownloadState.SUCCESS) {
                            // nothing
                        } else if (state == DownloadState.ING) {
                            downloadedCount++;
                        } else {
                            pendingCount++;
                        }
                    }
                    break;
                case 304:
                    TemplateGroup templateGroup = (TemplateGroup) extra;
                    for (TemplateBean templateBean : templateGroup.templates) {
                        DownloadState state = TemplateManager.refreshDownloadState(templateBean);
                        if (state == DownloadState.SUCCESS) {
                            // nothing
                        } else if (state == DownloadState.ING) {
                            downloadedCount++;
                        } else {
                            pendingCount++;
                        }
                    }
                    break;
            }

            // Everything is SUCCESS, which also holds for an empty group. The button shows "use"
            // and is unselected so onClick takes the use path. The progress background fills the
            // width and the size is hidden. The whole child list is redrawn so every row shows its
            // finished look.
            if (downloadedCount == 0 && pendingCount == 0) {
                binding.downloadUseText.setText(R.string.text_use);
                binding.downloadUseText.setSelected(false);
                binding.useBackground.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Width is set on the existing LayoutParams, then reassigned with setLayoutParams
                // so the view requests a new layout.
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.memorySizeText.setVisibility(View.GONE);
                binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(activity, 0L));
                childAdapter.notifyDataSetChanged();
            } else if (downloadedCount != 0) {
                if (TextUtils.equals(binding.downloadUseText.getText(), activity.getString(R.string.text_use))) {
                    binding.downloadUseText.setText(R.string.text_download);
                }
                binding.downloadUseText.setSelected(true);
                binding.memorySizeText.setVisibility(View.VISIBLE);
                binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(activity, (downloadedCount + pendingCount) * ResourceListFactory.estimatedResourceSize(resourceItem.index)));
                // poll again while downloads are still running
                itemView.removeCallbacks(pendingPoll);
                pendingPoll = () -> refreshItem(resourceItem, position);
                itemView.postDelayed(pendingPoll, 100L);
            } else {
                binding.downloadUseText.setText(R.string.text_download);
                binding.downloadUseText.setSelected(true);
                binding.useBackground.setVisibility(View.INVISIBLE);
                binding.memorySizeText.setVisibility(View.VISIBLE);
                binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(activity, (downloadedCount + pendingCount) * ResourceListFactory.estimatedResourceSize(resourceItem.index)));
            }
        }

        private void refreshItem(ResourceItem resourceItem, int position) {
            // A poll can fire after the holder was rebound to another item or moved. The reference
            // and position comparison drops it then, so it never redraws another card.
            if (resourceItem != group || position != this.position) {
                return;
            }
            updateDownloadState(resourceItem, position);
        }

        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }

        @Override
        public void onStickerReselected(StickerBean bean) {
            // Reselection goes to StickerClickHelper with this holder, not through
            // onStickerSelected.
            StickerClickHelper.onStickerSelected(this, bean);
        }

        @Override
        public void onStickerLongPressed(int groupIndex, StickerBean bean) {
            // nothing
        }

        @Override
        public void onFilterSelected(FilterBean bean) {
            // Same three-way split as onStickerSelected: ING is ignored, SUCCESS goes to the
            // listener and FAIL starts a single download.
            if (bean != null && bean.downloadState == DownloadState.ING) {
                return;
            }

            if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
                if (listener != null) {
                    listener.onItemClick(group, bean);
                }
            } else {
                // The position is copied before the download, so the result is matched against the
                // card that started it and not against whatever this.position holds when the
                // callback arrives.
                final int finalPosition = this.position;
                if (bean != null && bean.downloadState == DownloadState.FAIL) {
                    FilterResources.download(bean,
                            (path, done, size, state) -> onFilterDownload(finalPosition, bean, path, done, size, state));

                    int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                    childAdapter.notifyItemChanged(indexing);
                }
            }
        }

        @Override
        public void onFilterAction(int action, FilterBean filterBean) {
            // nothing
        }

        private void onFilterDownload(final int downloadingPosition, FilterBean bean, String path, long done, long size, DownloadState state) {
            // Every report, including ING progress, is handed on. States other than SUCCESS and
            // FAIL fall through both branches of applyFilterResult.
            ThreadUtils.runOnUiThread(() -> applyFilterResult(downloadingPosition, bean, state));
        }

        private void applyFilterResult(final int downloadingPosition, FilterBean bean, DownloadState state) {
            // The result is dropped when the state is null, when the holder now sits at a
            // different adapter position from the one that started the download, when the child
            // adapter is no longer a FilterAdapter, or when the activity is finishing or
            // destroyed.
            if (null != state && getAdapterPosition() == downloadingPosition) {
                if (!(childAdapter instanceof FilterAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    // SUCCESS counts only once FilterResources.isDownloaded agrees; otherwise the
                    // bean keeps its state and nothing is redrawn.
                    if (!FilterResources.isDownloaded(bean)) {
                        return;
                    }
                    ResourceUseManager.markUsed(bean);
                    bean.downloadState = state;

                    int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                    childAdapter.notifyItemChanged(indexing);

                    // Payload true makes the outer adapter rerun only updateDownloadState, which
                    // may switch the button to "use".
                    notifyItemChanged(downloadingPosition, true);
                } else if (state == DownloadState.FAIL) {
                    bean.downloadState = state;

                    int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                    childAdapter.notifyItemChanged(indexing);

                    // On failure only the row changes; the button is left as it is until the next
                    // bind or poll recomputes it.
                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
            }
        }

        @Override
        public void onDownloadFailed() {
            // Both makeup download callbacks rebind the card at its stored position with a
            // payload, which recounts its states.
            notifyItemChanged(position, true);
        }

        @Override
        public void onDownloaded(MakeupBean makeup) {
            notifyItemChanged(position, true);
        }

        @Override
        public boolean onBeforeSelect(int position, MakeupBean item, boolean byClick) {
            // Forwards only user clicks to the listener, and returns false to MakeupAdapter in
            // every case.
            if (byClick) {
                if (listener != null) {
                    listener.onItemClick(group, item);
                }
            }
            return false;
        }

        private void onMakeupProgress(final int[] countM, MakeupBean makeupBean, final int[] countN, String path, long done, long size, DownloadState state) {
            // ING progress is filtered out before the UI-thread hop, so only finished states reach
            // applyMakeupState.
            if (state == DownloadState.ING) {
                return;
            }
            ThreadUtils.runOnUiThread(() -> applyMakeupState(countM, makeupBean, countN, state));
        }

        /**
         * Result handler for one makeup download in a download-all batch, with countM as the
         * remaining count and countN as the number started. Each SUCCESS or FAIL decrements
         * countM. With 4 started and 3 finished, countM is 1, so f = (4 - 1) / 4 = 0.75, the
         * background is sized to 75% of the button width, and the label reads 75%. countN is at
         * least 1 whenever a callback exists.
         */
        private void applyMakeupState(final int[] countM, MakeupBean makeupBean, final int[] countN, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof MakeupAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    countM[0]--;
                    ResourceUseManager.markUsed(makeupBean);

                    int indexing = ((MakeupAdapter) childAdapter).indexOfItem(makeupBean);
                    childAdapter.notifyItemChanged(indexing);
                    // progress updating
                    float f = ((float) (countN[0] - countM[0])) / countN[0];
                    binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * f);
                    binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                    // "%.0f" rounds to a whole percent: 2 of 3 gives 66.67, which shows as 67%.
                    binding.downloadUseText.setText(String.format("%.0f%%", f * 100));
                } else if (state == DownloadState.FAIL) {
                    countM[0]--;
                    int indexing = ((MakeupAdapter) childAdapter).indexOfItem(makeupBean);
                    childAdapter.notifyItemChanged(indexing);

                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
                // When the last result arrives, this card gets a full rebind without a payload;
                // the other batch handlers rebind with payload true.
                if (countM[0] == 0) {
                    notifyItemChanged(position);
                }
            }
        }

        private void onTemplateProgress(final int[] countN, TemplateBean templateBean, final int[] countM, String path, long done, long size, DownloadState state) {
            ThreadUtils.runOnUiThread(() -> applyTemplateState(countN, templateBean, countM, state));
        }

        /**
         * Template batch handler. Here the first parameter, countN, is the remaining count and
         * countM is the number started, matching the order the arrays were passed in from onClick.
         */
        private void applyTemplateState(final int[] countN, TemplateBean templateBean, final int[] countM, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof TemplateAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    countN[0]--;
                    // A SUCCESS that TemplateManager does not yet see as ready is still counted as
                    // finished, but the bean, row and progress are left untouched and the method
                    // returns before the zero check.
                    if (!TemplateManager.isTemplateReady(templateBean)) {
                        return;
                    }
                    ResourceUseManager.markUsed(templateBean);
                    templateBean.downloadState = state;
                    int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(templateBean);
                    childAdapter.notifyItemChanged(indexing);
                    // progress updating
                    float f = ((float) (countM[0] - countN[0])) / countM[0];
                    binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * f);
                    binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                    binding.downloadUseText.setText(String.format("%.0f%%", f * 100));
                } else if (state == DownloadState.FAIL) {
                    countN[0]--;
                    templateBean.downloadState = state;

                    int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(templateBean);
                    childAdapter.notifyItemChanged(indexing);
                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
                // Payload true: only updateDownloadState reruns for the card.
                if (countN[0] == 0) {
                    notifyItemChanged(position, true);
                }
            }
        }

        private void onEffectProgress(final int[] countM, EffectBean bean, final int[] countN, String path, long done, long size, DownloadState state) {
            ThreadUtils.runOnUiThread(() -> applyEffectState(countM, bean, countN, state));
        }

        /**
         * Effect batch handler, with countM as remaining and countN as started. markUsed runs on
         * every SUCCESS, but the row and progress update only when EffectConfigUtils also reports
         * SUCCESS for the bean.
         */
        private void applyEffectState(final int[] countM, EffectBean bean, final int[] countN, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof EffectAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    countM[0]--;
                    ResourceUseManager.markUsed(bean);
                    if (EffectConfigUtils.getDownloadState(bean) != DownloadState.SUCCESS) {
                        return;
                    }

                    int indexing = ((EffectAdapter) childAdapter).indexOfItem(bean);
                    childAdapter.notifyItemChanged(indexing);
                    // progress updating
                    float f = ((float) (countN[0] - countM[0])) / countN[0];
                    binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * f);
                    binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                    binding.downloadUseText.setText(String.format("%.0f%%", f * 100));
                } else if (state == DownloadState.FAIL) {
                    countM[0]--;
                    int indexing = ((EffectAdapter) childAdapter).indexOfItem(bean);
                    childAdapter.notifyItemChanged(indexing);

                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
                if (countM[0] == 0) {
                    notifyItemChanged(position, true);
                }
            }
        }

        private void onStickerProgress(final int[] countN, StickerBean bean, final int[] countM, String path, long done, long size, DownloadState state) {
            ThreadUtils.runOnUiThread(() -> applyStickerState(countN, bean, countM, state));
        }

        /**
         * Sticker batch handler, with countN as remaining and countM as started, as passed in from
         * onClick. Rows are found by sticker name through indexOfStickerName rather than by the
         * bean object.
         */
        private void applyStickerState(final int[] countN, StickerBean bean, final int[] countM, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof StickerAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    countN[0]--;
                    ResourceUseManager.markUsed(bean);
                    bean.downloadState = state;

                    int indexing = ((StickerAdapter) childAdapter).indexOfStickerName(bean.name);
                    childAdapter.notifyItemChanged(indexing);
                    // progress updating
                    float f = ((float) (countM[0] - countN[0])) / countM[0];
                    binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * f);
                    binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                    binding.downloadUseText.setText(String.format("%.0f%%", f * 100));
                } else if (state == DownloadState.FAIL) {
                    countN[0]--;
                    bean.downloadState = state;

                    int indexing = ((StickerAdapter) childAdapter).indexOfStickerName(bean.name);
                    childAdapter.notifyItemChanged(indexing);

                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
                if (countN[0] == 0) {
                    notifyItemChanged(position, true);
                }
            }
        }

        private void onFilterProgress(final int[] countM, FilterBean bean, final int[] countN, String path, long done, long size, DownloadState state) {
            ThreadUtils.runOnUiThread(() -> applyFilterState(countM, bean, countN, state));
        }

        /**
         * Filter batch handler, with countM as remaining and countN as started. SUCCESS updates
         * anything only after FilterResources.isDownloaded confirms it. In both outcomes the state
         * is refreshed through FilterResources and then overwritten with the callback's state.
         */
        private void applyFilterState(final int[] countM, FilterBean bean, final int[] countN, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof FilterAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (state == DownloadState.SUCCESS) {
                    countM[0]--;
                    if (!FilterResources.isDownloaded(bean)) {
                        return;
                    }
                    ResourceUseManager.markUsed(bean);
                    FilterResources.refreshDownloadState(bean);
                    bean.downloadState = state;

                    int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                    childAdapter.notifyItemChanged(indexing);
                    // progress updating
                    float f = ((float) (countN[0] - countM[0])) / countN[0];
                    binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * f);
                    binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                    binding.downloadUseText.setText(String.format("%.0f%%", f * 100));
                } else if (state == DownloadState.FAIL) {
                    countM[0]--;
                    FilterResources.refreshDownloadState(bean);
                    bean.downloadState = state;

                    int indexing = ((FilterAdapter) childAdapter).indexOfBean(bean);
                    childAdapter.notifyItemChanged(indexing);

                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
                if (countM[0] == 0) {
                    notifyItemChanged(position, true);
                }
            }
        }

        /**
         * Result path for a single sticker tapped in onStickerSelected. It keeps no counters, and
         * it rebinds the card with a payload after each success.
         */
        private void onStickerDownload(StickerBean bean, String path, long done, long size, DownloadState state) {
            ThreadUtils.runOnUiThread(() -> applyStickerResult(bean, state));
        }

        private void applyStickerResult(StickerBean bean, DownloadState state) {
            if (null != state && getAdapterPosition() == position) {
                if (!(childAdapter instanceof StickerAdapter)) {
                    return;
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (state == DownloadState.SUCCESS) {
                    ResourceUseManager.markUsed(bean);
                    bean.downloadState = state;

                    int indexing = ((StickerAdapter) childAdapter).indexOfStickerName(bean.name);
                    childAdapter.notifyItemChanged(indexing);

                    // update downloading text
                    notifyItemChanged(position, true);
                } else if (state == DownloadState.FAIL) {
                    bean.downloadState = state;

                    int indexing = ((StickerAdapter) childAdapter).indexOfStickerName(bean.name);
                    childAdapter.notifyItemChanged(indexing);

                    ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                }
            }
        }

        /**
         * Effect selections marked as from the user are forwarded to the listener, and canSelect
         * answers false in every case; long presses do nothing.
         */
        public final EffectAdapter.SelectionListener effectListener = new EffectAdapter.SelectionListener() {
            @Override
            public void onLongPress(int position, EffectBean item) {
                // nothing
            }

            @Override
            public boolean canSelect(int position, EffectBean bean, boolean fromUser) {
                if (fromUser) {
                    if (listener != null) {
                        listener.onItemClick(group, bean);
                    }
                }
                return false;
            }
        };

        /**
         * Template taps follow the sticker pattern: ING is ignored, SUCCESS is forwarded and FAIL
         * is downloaded. The bean is set to ING right after the start, so further taps return
         * early until a result changes it.
         */
        public final TemplateAdapter.TemplateListener templateListener = new TemplateAdapter.TemplateListener() {
            @Override
            public void onTemplateSelected(TemplateBean item) {
                if (item != null && item.downloadState == DownloadState.ING) {
                    return;
                }

                if (item != null && item.downloadState == DownloadState.SUCCESS) {
                    if (listener != null) {
                        listener.onItemClick(group, item);
                    }
                } else {
                    if (item != null && item.downloadState == DownloadState.FAIL) {
                        TemplateManager.downloadTemplateFiles(item,
                                (path, done, size, state) -> onDownloadProgress(item, path, done, size, state));
                        item.downloadState = DownloadState.ING;

                        int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(item);
                        // Unlike the other row redraws, this one passes payload true to the child
                        // adapter.
                        childAdapter.notifyItemChanged(indexing, true);
                    }
                }
            }

            @Override
            public void onItemClick(int position, TemplateBean templateBean) {
                // nothing
            }

            private void onDownloadProgress(TemplateBean templateBean, String path, long done, long size, DownloadState state) {
                // Progress reports are dropped before the hop; only finished states go on.
                if (state == DownloadState.ING) {
                    return;
                }
                ThreadUtils.runOnUiThread(() -> applyDownloadResult(state, templateBean));
            }

            private void applyDownloadResult(DownloadState state, TemplateBean item) {
                // Same guards as the holder's handlers; position is the holder's field, read when
                // the result arrives rather than when the tap happened.
                if (null != state && getAdapterPosition() == position) {
                    if (!(childAdapter instanceof TemplateAdapter)) {
                        return;
                    }
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (state == DownloadState.SUCCESS) {
                        // SUCCESS counts only when TemplateManager sees the template as ready;
                        // otherwise the bean keeps the state it had and nothing is redrawn.
                        if (!TemplateManager.isTemplateReady(item)) {
                            return;
                        }

                        item.downloadState = state;
                        int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(item);
                        childAdapter.notifyItemChanged(indexing);

                        // update downloading text
                        notifyItemChanged(position, true);
                    } else if (state == DownloadState.FAIL) {
                        item.downloadState = state;

                        int indexing = ((TemplateAdapter) childAdapter).indexOfTemplateBean(item);
                        childAdapter.notifyItemChanged(indexing);
                        ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
                    }
                }
            }
        };
    }

    /**
     * Callback for "use" actions. bean is the tapped bean or the group's first bean, and is null
     * for the template button or an empty group.
     */
    public interface ItemClickListener {
        void onItemClick(ResourceItem resourceItem, Object bean);
    }

}

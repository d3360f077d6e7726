/*
 * Builds a resource download screen as one RecyclerView with four row layouts: a top banner, a
 * feature card for three deliverable features, group titles, and config cards that each show one
 * group of filters, effects, cosmetics, templates or stickers in a nested horizontal list. Rows
 * come in through setItems and are bound by ResourceHolder subclasses, which send user actions to
 * one shared ResourceListener. Config cards count failed and in-progress items per group to choose
 * between a "use" and a "download" button, and can start batch downloads. Download callbacks are
 * posted to the main thread. They update the card's progress bar and then trigger a payload rebind
 * of the card, which recounts the group.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.prilaren.gp_delivery.GPDeliveryManager;

import app.billing.EventReporter;
import app.billing.ResourceListFactory;
import app.billing.ResourceUseManager;
import app.billing.TutorialManager;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.config.TemplateManager;
import app.image.ImageLoader;
import app.core.AppHelper;
import app.ui.adapter.ListenerHelper;
import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.SelectableAdapter;
import app.ui.adapter.StickerClickHelper;
import app.ui.binding.BannerBinding;
import app.ui.binding.DownloadUseBinding;
import app.ui.binding.FeatureCardBinding;
import app.ui.binding.GroupHeaderBinding;
import app.util.FileSizeFormat;
import app.util.ThreadUtils;
import app.util.Throttle;
import app.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Row items supply their own view type through ResourceItem.kind. Partial rebinds use payloads:
 * Boolean or int[] for the feature card, and any non-empty payload for config cards.
 */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ResourceHolder> {
    /**
     * The adapter's backing rows. It is public and final, so callers may read it, but replacing
     * its contents should go through setItems so the list gets notified.
     */
    public final List<ResourceItem> items = new ArrayList<>();
    /**
     * Used for string lookups, size formatting and the finishing/destroyed checks in download
     * callbacks, so it must be the activity that hosts the list.
     */
    public Activity activity;
    /**
     * May be null; every call site checks for null before calling it.
     */
    public ResourceListener listener;

    public ResourceAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(ResourceHolder holder, int position) {
        // Full bind. Every holder type rebuilds its views from the item, so a recycled holder
        // never keeps another row's content, except the feature card's stored progress fields.
        holder.bind(items.get(position), position);
    }

    /**
     * Payload bind. Only the first payload is inspected, so if several notifications were merged,
     * the later payloads are ignored.
     */
    @Override
    public void onBindViewHolder(ResourceHolder holder, int position, List<Object> payloads) {
        // With no payload, RecyclerView expects a full bind, so this delegates to the two-argument
        // overload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        ResourceItem item = items.get(position);
        if (holder instanceof FeatureCardHolder) {
            // A Boolean payload passes -1 for both index and progress, so updateProgress keeps its
            // stored values and only re-reads each feature's ready state.
            if (payloads.get(0) instanceof Boolean) {
                ((FeatureCardHolder) holder).updateProgress(item, position, -1, -1);

            } else if (payloads.get(0) instanceof int[]) {
                // An int[] payload holds {feature index, progress scaled by 100}. For example {2,
                // 50} calls updateProgress with index 2 and 0.5f.
                int[] payload = (int[]) payloads.get(0);
                ((FeatureCardHolder) holder).updateProgress(item, position, payload[0], payload[1] / 100.0f);
            }

        } else if (holder instanceof ConfigCardHolder) {
            ((ConfigCardHolder) holder).updateDownloadSummary(item);
        }
    }

    @Override
    public ResourceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types map to layouts: 0 banner, 1 feature card, 2 group title. Any other kind
        // value falls through to a config card.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resource_top_banner, parent, false);
            return new TopBannerHolder(itemView);

        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resource_feature_card, parent, false);
            return new FeatureCardHolder(itemView);

        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resource_group_title, parent, false);
            return new GroupTitleHolder(itemView);

        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_resource_config_card, parent, false);
            return new ConfigCardHolder(itemView);
        }
    }

    /**
     * Updates the summary of config cards that currently have a view holder, without a full
     * rebind. Rows without a holder get their summary recomputed in ConfigCardHolder.bind the next
     * time they are shown. A null list view makes this a no-op.
     */
    public void refreshDownloadState(RecyclerView listView) {
        if (listView == null) {
            return;
        }

        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            // Returns null for positions with no laid-out holder. The instanceof test then skips
            // them together with non-config rows.
            RecyclerView.ViewHolder holder = listView.findViewHolderForAdapterPosition(i);
            if (holder instanceof ConfigCardHolder) {
                ((ConfigCardHolder) holder).updateDownloadSummary(items.get(i));
            }
        }
    }

    public void setListener(ResourceListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).kind;
    }

    /**
     * Replaces all rows and redraws everything. A null list leaves the adapter empty rather than
     * failing.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<ResourceItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Base holder so onBindViewHolder can bind every row type through one call.
     */
    public static abstract class ResourceHolder extends RecyclerView.ViewHolder {
        public ResourceHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called on each full bind. The position argument is the adapter position at bind time,
         * and some holders store it for later comparison.
         */
        public abstract void bind(ResourceItem item, int position);
    }

    /**
     * The feature card has three features at fixed progress indices 0, 1 and 2. Its buttons either
     * open a ready feature or ask the listener to download it.
     */
    public class FeatureCardHolder extends ResourceHolder implements View.OnClickListener {
        public ResourceItem item;
        public FeatureCardBinding binding;

        /**
         * Which feature's bar currently has a stored progress, or -1 for none. It survives rebinds
         * of this holder so a bar does not jump back to 0.
         */
        public int progressIndex = -1;
        /**
         * Stored progress fraction for progressIndex, with -1 as "none". It is clamped to 0 when
         * drawn.
         */
        public float pendingProgress = -1f;

        public FeatureCardHolder(View itemView) {
            super(itemView);
            binding = FeatureCardBinding.bind(itemView);
        }

        /**
         * Each button is throttled on its own path, so rapid taps on the same or another button
         * within the throttle window are dropped.
         */
        @Override
        public void onClick(View v) {
            FeatureCardBinding b = binding;
            if (v == b.bodyButton) {
                if (Throttle.isRecentlyTriggered()) {
                    return;
                }
                // The ready state is read at tap time from the delivery manager, not from the
                // bound item. The same button therefore switches from download to open once the
                // feature arrives.
                if (GPDeliveryManager.INS.isBodyReady()) {
                    if (listener != null) {
                        listener.onBodyClick();
                    }
                } else {
                    if (listener != null) {
                        listener.onBodyDownload();
                    }
                }
            } else if (v == b.tutorialButton) {
                if (Throttle.isRecentlyTriggered()) {
                    return;
                }
                if (GPDeliveryManager.INS.isTutorialReady()) {
                    if (listener != null) {
                        listener.onTutorialClick();
                    }
                } else {
                    if (listener != null) {
                        listener.onTutorialDownload();
                    }
                }
            } else if (v == b.qualityButton) {
                if (Throttle.isRecentlyTriggered()) {
                    return;
                }
                if (GPDeliveryManager.INS.isQualityReady()) {
                    if (listener != null) {
                        listener.onQualityClick();
                    }
                } else {
                    if (listener != null) {
                        listener.onQualityDownload();
                    }
                }
            }
        }

        /**
         * All texts and images are fixed resources. The item is kept only for later progress
         * updates.
         */
        @Override
        public void bind(ResourceItem item, int position) {
            this.item = item;

            binding.featureTitle.setText(R.string.text_title_feature);
            binding.featureImage.setImageResource(R.drawable.download_banner2);
            binding.bodyTitle.setText(R.string.text_title_body_enhancer);
            binding.tutorialImage.setImageResource(R.drawable.download_banner_tutorial);
            binding.tutorialTitle.setText(R.string.text_title_tutorial);
            binding.qualityImage.setImageResource(R.drawable.download_banner_quality);
            binding.qualityTitle.setText(R.string.text_title_quality);

            // Passes the stored fields back in, so the bars show the last progress this holder
            // saw.
            updateProgress(item, position, progressIndex, pendingProgress);

            // Click listeners are set on every bind. That is harmless because the same holder
            // instance is always the listener.
            binding.bodyButton.setOnClickListener(this);
            binding.tutorialButton.setOnClickListener(this);
            binding.qualityButton.setOnClickListener(this);
        }

        /**
         * Toggles each feature between its ready and download views and sets its bar. The bar only
         * gets pendingProgress when the progressIndex argument names that feature; all other
         * not-ready bars are set to 0.
         */
        public void updateProgress(ResourceItem item, int position, int progressIndex, float progress) {
            // A negative index leaves the stored progress unchanged. For example, a Boolean
            // payload passes -1 and keeps the earlier {index, progress} pair.
            if (progressIndex >= 0) {
                this.progressIndex = progressIndex;
                this.pendingProgress = progress;
            }

            GPDeliveryManager manager = GPDeliveryManager.INS;

            // Once a feature is ready, any progress stored for it is cleared. A later bind then
            // does not reapply an old fraction to a download bar that is no longer shown.
            if (manager.isBodyReady()) {
                binding.bodyReadyView.setVisibility(View.VISIBLE);
                binding.bodyDownloadView.setVisibility(View.GONE);
                if (this.progressIndex == 0) {
                    this.progressIndex = -1;
                    this.pendingProgress = -1f;
                }
            } else {
                binding.bodyReadyView.setVisibility(View.GONE);
                binding.bodyDownloadView.setVisibility(View.VISIBLE);
                if (progressIndex == 0) {
                    // The -1 "none" sentinel must not reach the bar, so it is clamped to 0.
                    binding.bodyProgress.setProgress(Math.max(pendingProgress, 0));
                } else {
                    binding.bodyProgress.setProgress(0);
                }
            }
            // Same pattern for the feature at progress index 1.
            if (manager.isTutorialReady()) {
                binding.tutorialReadyView.setVisibility(View.VISIBLE);
                binding.tutorialDownloadView.setVisibility(View.GONE);
                if (this.progressIndex == 1) {
                    this.progressIndex = -1;
                    this.pendingProgress = -1f;
                }
            } else {
                binding.tutorialReadyView.setVisibility(View.GONE);
                binding.tutorialDownloadView.setVisibility(View.VISIBLE);
                if (progressIndex == 1) {
                    binding.tutorialProgress.setProgress(Math.max(pendingProgress, 0));
                } else {
                    binding.tutorialProgress.setProgress(0);
                }
            }
            // Same pattern for the feature at progress index 2.
            if (manager.isQualityReady()) {
                binding.qualityReadyView.setVisibility(View.VISIBLE);
                binding.qualityDownloadView.setVisibility(View.GONE);
                if (this.progressIndex == 2) {
                    this.progressIndex = -1;
                    this.pendingProgress = -1f;
                }
            } else {
                binding.qualityReadyView.setVisibility(View.GONE);
                binding.qualityDownloadView.setVisibility(View.VISIBLE);
                if (progressIndex == 2) {
                    binding.qualityProgress.setProgress(Math.max(pendingProgress, 0));
                } else {
                    binding.qualityProgress.setProgress(0);
                }
            }
        }
    }

    /**
     * Group title row. Its "view all" tap reports the group's index to the listener.
     */
    public class GroupTitleHolder extends ResourceHolder implements View.OnClickListener {
        public ResourceItem item;
        public GroupHeaderBinding binding;

        public GroupTitleHolder(View itemView) {
            super(itemView);
            binding = GroupHeaderBinding.bind(itemView);
        }

        /**
         * item is set in bind before the click listener is attached, so item.index is available
         * here.
         */
        @Override
        public void onClick(View v) {
            if (Throttle.isRecentlyTriggered()) {
                return;
            }
            if (listener != null) {
                listener.onGroupClick(item.index);
            }
        }

        @Override
        public void bind(ResourceItem item, int position) {
            this.item = item;
            binding.tvGroupTitle.setText(item.name);
            binding.tvViewAll.setOnClickListener(this);
        }
    }

    /**
     * Static, so it has no access to the outer listener or activity. It only loads the banner
     * image.
     */
    public static class TopBannerHolder extends ResourceHolder {
        public BannerBinding binding;

        public TopBannerHolder(View itemView) {
            super(itemView);
            binding = BannerBinding.bind(itemView);
        }

        @Override
        public void bind(ResourceItem item, int position) {
            // A locally resolved banner file is preferred. When no file exists at that path, the
            // image is loaded from the URL AppHelper builds instead.
            String path = TutorialManager.resolveBannerPath("download_top_banner_date.png");
            if (new File(path).exists()) {
                ImageLoader.ofUrl(path).into(binding.ivBanner);
            } else {
                path = AppHelper.getInstance().getUrl(true, "ui/banner/download_top_banner_date.png");
                ImageLoader.ofUrl(path).into(binding.ivBanner);
            }
        }
    }

    /**
     * Config card for one resource group. It implements the selection and download callbacks of
     * every nested adapter type, so one holder can host whichever adapter the group's index needs.
     */
    public class ConfigCardHolder extends ResourceHolder implements View.OnClickListener, StickerAdapter.StickerSelectListener, SelectableAdapter.SelectionListener<MakeupBean>, FilterAdapter.FilterItemListener, MakeupAdapter.DownloadListener, TemplateAdapter.TemplateListener {
        public ResourceItem item;
        public DownloadUseBinding binding;
        /**
         * The nested list adapter. It is reused across binds when the new item needs the same
         * adapter class, and replaced when a recycled holder shows a different kind of group.
         */
        public RecyclerView.Adapter adapter;
        /**
         * Adapter position at bind time. Download callbacks compare it with getAdapterPosition()
         * to drop results once this holder shows another row.
         */
        public int position;
        /**
         * failedCount, downloadingCount and totalCount are recomputed from zero by each
         * updateDownloadSummary call.
         */
        public int failedCount;
        public int downloadingCount;
        public int totalCount;

        /**
         * Selection listener for the effect adapter. User selections go to the outer listener.
         */
        public final EffectAdapter.SelectionListener effectSelectListener = new EffectAdapter.SelectionListener() {
            @Override
            public boolean canSelect(int position, EffectBean bean, boolean fromUser) {
                if (fromUser && listener != null) {
                    listener.onItemSelected(item, bean);
                }
                // Returning false means the nested adapter never marks an effect as selected
                // itself. The card only reports the choice.
                return false;
            }

            @Override
            public void onLongPress(int position, EffectBean bean) {
            }
        };

        /**
         * Any finished effect download, success or failure, rebinds this card with a payload so
         * updateDownloadSummary recounts the group.
         */
        public final EffectAdapter.DownloadListener effectDownloadCallback = new EffectAdapter.DownloadListener() {
            @Override
            public void onDownloadSuccess() {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }

            @Override
            public void onDownloadFail() {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }
        };

        /**
         * The horizontal layout manager is created once per holder. Adapters swap in and out on
         * bind, but the layout manager stays.
         */
        public ConfigCardHolder(View itemView) {
            super(itemView);
            binding = DownloadUseBinding.bind(itemView);
            binding.configList.setLayoutManager(new CenterLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }

        /**
         * Picks and fills the nested adapter from item.index, then recomputes the download
         * summary. An index no case handles keeps the previous nested adapter untouched, and its
         * summary counts zero items, which shows the "use" state.
         */
        @Override
        public void bind(ResourceItem item, int position) {
            this.item = item;
            this.position = position;
            binding.configTitleText.setText(item.name);

            // Each case casts item.extra to the group type for that index. A mismatched extra
            // would throw ClassCastException here.
            switch (item.index) {
                case 288: { // cosmetic group
                    CosmeticGroup group = (CosmeticGroup) item.extra;
                    // Creates a new adapter only when the current one is a different class, which
                    // keeps nested scroll state when one card of the same kind is rebound.
                    if (!(adapter instanceof MakeupAdapter)) {
                        adapter = new MakeupAdapter();
                    }
                    MakeupAdapter makeupAdapter = (MakeupAdapter) adapter;
                    makeupAdapter.setShowNone(false);
                    makeupAdapter.setCosmeticGroup(group);
                    makeupAdapter.setListener(this);
                    makeupAdapter.setDownloadListener(this);
                    binding.configList.setAdapter(makeupAdapter);
                }
                break;

                case 289: { // filter group
                    FilterGroup group = (FilterGroup) item.extra;
                    if (!(adapter instanceof FilterAdapter)) {
                        adapter = new FilterAdapter();
                    }
                    FilterAdapter filterAdapter = (FilterAdapter) adapter;
                    // The filter and template adapters take a list of groups, so the single group
                    // is wrapped in a one-element list.
                    filterAdapter.setData(Collections.singletonList(group));
                    filterAdapter.setListener(this);
                    binding.configList.setAdapter(filterAdapter);
                }
                break;

                // All five sticker indices share one adapter class. getStickerType tells them
                // apart when setting data and downloading.
                case 290: // sticker groups
                case 292:
                case 293:
                case 294:
                case 295: {
                    StickerGroup group = (StickerGroup) item.extra;
                    if (!(adapter instanceof StickerAdapter)) {
                        adapter = new StickerAdapter();
                    }
                    StickerAdapter stickerAdapter = (StickerAdapter) adapter;
                    stickerAdapter.setGroups(getStickerType(item.index), Collections.singletonList(group));
                    stickerAdapter.setSelectListener(this);
                    binding.configList.setAdapter(stickerAdapter);
                }
                break;

                case 296: // effect groups
                case 297: {
                    EffectGroup group = (EffectGroup) item.extra;
                    if (!(adapter instanceof EffectAdapter)) {
                        adapter = new EffectAdapter();
                    }
                    EffectAdapter effectAdapter = (EffectAdapter) adapter;
                    // The effect adapter is shown read-only: market and click actions are
                    // disabled, and selection reaches the card only through effectSelectListener.
                    effectAdapter.setMarketEnabled(false);
                    effectAdapter.setData(group.effectBeans);
                    effectAdapter.setClickEnabled(false);
                    effectAdapter.setSelectionListener(effectSelectListener);
                    effectAdapter.setDownloadListener(effectDownloadCallback);
                    binding.configList.setAdapter(effectAdapter);
                }
                break;

                case 304: { // template group
                    TemplateGroup group = (TemplateGroup) item.extra;
                    if (!(adapter instanceof TemplateAdapter)) {
                        adapter = new TemplateAdapter();
                    }
                    TemplateAdapter templateAdapter = (TemplateAdapter) adapter;
                    templateAdapter.setData(Collections.singletonList(group));
                    templateAdapter.setListener(this);
                    binding.configList.setAdapter(templateAdapter);
                }
                break;
            }

            // The summary runs after the nested adapter is set, so its notifyDataSetChanged
            // reaches the adapter that belongs to this item.
            updateDownloadSummary(item);
            binding.downloadUseText.setOnClickListener(this);
        }

        /**
         * A failed cosmetic download reported by the nested adapter rebinds this card with a
         * payload to recount the group.
         */
        @Override
        public void onDownloadFailed() {
            notifyItemChanged(position, true);
        }

        /**
         * No-op; template taps are handled in onTemplateSelected.
         */
        @Override
        public void onItemClick(int position, TemplateBean template) {
        }

        /**
         * Acts on the template's current state. While it is downloading, taps are ignored. Once
         * downloaded, the template is reported to the listener. After a failure, the download is
         * retried. A null template matches no branch and does nothing.
         */
        @Override
        public void onTemplateSelected(TemplateBean template) {
            if (template != null && template.downloadState == DownloadState.ING) {
                return;
            }
            if (template != null && template.downloadState == DownloadState.SUCCESS) {
                if (listener != null) {
                    listener.onItemSelected(item, template);
                }
            } else if (template != null && template.downloadState == DownloadState.FAIL) {
                // The callback carries the template bean, so the result can be matched to its cell
                // even if the nested list has changed order.
                TemplateManager.downloadTemplateFiles(template, (fileName, downloadBytes, contentLength, state) -> onTemplateDownload(template, fileName, downloadBytes, contentLength, state));
                // The state is marked as downloading right away, so the retried cell redraws as in
                // progress and further taps hit the early return above.
                template.downloadState = DownloadState.ING;
                // Looks up the cell by template id rather than by the tap position; it shadows the
                // holder's position field.
                int position = ((TemplateAdapter) adapter).indexOfTemplateId(template.templateId);
                adapter.notifyItemChanged(position, true);
            }
        }

        /**
         * Makeup selections work like effects: user taps are reported, and returning false keeps
         * the nested adapter from selecting the item itself.
         */
        @Override
        public boolean onBeforeSelect(int position, MakeupBean makeup, boolean fromUser) {
            if (fromUser && listener != null) {
                listener.onItemSelected(item, makeup);
            }
            return false;
        }

        /**
         * Recounts the group's failed and in-progress items, refreshes the nested list and
         * switches the button between "use" and "download". Filter, template and sticker beans
         * have their state refreshed before reading. Effect and makeup states are queried without
         * changing the bean.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateDownloadSummary(ResourceItem item) {
            // The counters are reset here because the holder is reused across rows and across
            // repeated calls.
            failedCount = 0;
            downloadingCount = 0;
            totalCount = 0;

            switch (item.index) {
                case 289: { // filter group
                    FilterGroup group = (FilterGroup) item.extra;
                    // For example, 5 filters with 2 FAIL and 1 ING give totalCount 5, failedCount
                    // 2 and downloadingCount 1, which leads to the "download" state below.
                    for (FilterBean bean : group.filters) {
                        FilterResources.refreshDownloadState(bean);
                        DownloadState state = bean.downloadState;
                        if (state == DownloadState.ING) {
                            downloadingCount += 1;
                        } else if (state == DownloadState.FAIL) {
                            failedCount += 1;
                        }
                        totalCount += 1;
                    }
                }
                break;
                case 296: // effect groups
                case 297: {
                    EffectGroup group = (EffectGroup) item.extra;
                    for (EffectBean effectBean : group.effectBeans) {
                        DownloadState state = EffectConfigUtils.getDownloadState(effectBean);
                        if (state == DownloadState.ING) {
                            downloadingCount += 1;
                        } else if (state == DownloadState.FAIL) {
                            failedCount += 1;
                        }
                        totalCount += 1;
                    }
                }
                break;

                case 288: { // cosmetic group
                    CosmeticGroup group = (CosmeticGroup) item.extra;
                    for (MakeupBean makeupBean : group.makeupBeans) {
                        DownloadState state = CosmeticResources.getBeanDownloadState(makeupBean);
                        if (state == DownloadState.ING) {
                            downloadingCount += 1;
                        } else if (state == DownloadState.FAIL) {
                            failedCount += 1;
                        }
                        totalCount += 1;
                    }
                }
                break;

                case 304: { // template group
                    TemplateGroup group = (TemplateGroup) item.extra;
                    for (TemplateBean templateBean : group.templates) {
                        TemplateManager.refreshDownloadState(templateBean);
                        DownloadState state = templateBean.downloadState;
                        if (state == DownloadState.ING) {
                            downloadingCount += 1;
                        } else if (state == DownloadState.FAIL) {
                            failedCount += 1;
                        }
                        totalCount += 1;
                    }
                }
                break;

                case 290: // sticker groups
                case 292:
                case 293:
                case 294:
                case 295: {
                    StickerGroup group = (StickerGroup) item.extra;
                    for (StickerBean stickerBean : group.stickers) {
                        StickerConfigManager.refreshDownloadState(getStickerType(item.index), stickerBean);
                        DownloadState state = stickerBean.downloadState;
                        if (state == DownloadState.ING) {
                            downloadingCount += 1;
                        } else if (state == DownloadState.FAIL) {
                            failedCount += 1;
                        }
                        totalCount += 1;
                    }
                }
                break;
            }

            // A full refresh of the nested list, so every cell redraws from the states just
            // refreshed.
            if (adapter instanceof MakeupAdapter) {
                ((MakeupAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof FilterAdapter) {
                ((FilterAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof StickerAdapter) {
                ((StickerAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof EffectAdapter) {
                ((EffectAdapter) adapter).notifyDataSetChanged();
            } else if (adapter instanceof TemplateAdapter) {
                ((TemplateAdapter) adapter).notifyDataSetChanged();
            }

            // The "use" state applies only when nothing has failed and nothing is in progress.
            // Items that are neither count as ready.
            if ((failedCount == 0) && (downloadingCount == 0)) {
                binding.downloadUseText.setText(R.string.text_use);
                binding.downloadUseText.setSelected(false);
                // A width of -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the fill background
                // covers the whole button. setLayoutParams is needed for the changed width to take
                // effect.
                binding.useBackground.getLayoutParams().width = -1;
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.memorySizeText.setVisibility(View.GONE);
                binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(activity, 0));
            } else {
                // The selected flag is what onClick reads to tell a download tap from a use tap.
                binding.downloadUseText.setText(R.string.text_download);
                binding.downloadUseText.setSelected(true);
                binding.useBackground.setVisibility(View.INVISIBLE);
                binding.memorySizeText.setVisibility(View.VISIBLE);
                // The shown size is the count of items still to fetch times a per-group estimate.
                // For example, 2 failed + 1 in progress with an estimate of 300 gives a formatted
                // 900.
                binding.memorySizeText.setText(FileSizeFormat.formatFileSizeWithContext(activity, (failedCount + downloadingCount) * ResourceListFactory.estimatedResourceSize(item.index)));
            }
        }

        /**
         * The button has three states. Selected means "download" and starts a batch download. Not
         * selected with the "use" text reports the group's first item. Not selected with any other
         * text, such as a percentage during a batch, does nothing.
         */
        @Override
        @SuppressLint("DefaultLocale")
        public void onClick(View v) {
            // The throttle is checked before the view test, so any throttled click on this holder
            // is dropped.
            if (Throttle.isRecentlyTriggered()) {
                return;
            }

            TextView btn = binding.downloadUseText;
            if (v == btn) {
                // isSelected is set only by updateDownloadSummary and the batch code, so the
                // button's selected state decides the branch, not its text.
                if (btn.isSelected()) {
                    ResourceItem item = this.item;

                    // Every case retries only items whose state is FAIL. Items already downloading
                    // are counted in the summary but are not started again.
                    switch (item.index) {
                        case 289: { // filter group
                            FilterGroup group = (FilterGroup) item.extra;

                            int count = 0;
                            // The one-element arrays are shared by all callbacks of this batch.
                            // counter holds the number started, and progress is counted down as
                            // each item finishes. Both are passed into each callback, in the order
                            // (remaining, total).
                            int[] counter = {0};
                            int[] progress = {0};
                            for (FilterBean bean : group.filters) {
                                // Null beans in the group are skipped.
                                if (bean != null && (bean.downloadState == DownloadState.FAIL)) {
                                    counter[0] += 1;
                                    progress[0] += 1;

                                    // The lambda captures this bean and the shared arrays, so each
                                    // completion can update its own cell and the common countdown.
                                    FilterResources.download(bean, (fileName, downloadBytes, contentLength, state) -> onFilterBatchDownload(progress, bean, counter, fileName, downloadBytes, contentLength, state));

                                    int adapterPosition = ((FilterAdapter) adapter).indexOfBean(bean);
                                    adapter.notifyItemChanged(adapterPosition);
                                }
                            }
                            // The total is read after the loop, once every failed item has been
                            // started.
                            count = counter[0];

                            // Once a batch starts, the fill is reset to width 0 and the label to
                            // "0%". Unselecting the button sends the next tap to the use branch,
                            // where the label check stops it.
                            if (count != 0) {
                                binding.useBackground.setVisibility(View.VISIBLE);
                                binding.useBackground.getLayoutParams().width = 0;
                                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                                binding.downloadUseText.setSelected(false);
                                binding.downloadUseText.setText(String.format("%.0f%%", 0.0f));
                            }

                            // If nothing was retried, for example because every non-ready item is
                            // still downloading, the summary is recomputed instead of showing a
                            // batch at 0%.
                            if (count == 0) {
                                updateDownloadSummary(item);
                            }
                        }
                        break;

                        case 296: // effect groups
                        case 297: {
                            EffectGroup group = (EffectGroup) item.extra;
                            int count = 0;
                            int[] counter = {0};
                            int[] progress = {0};
                            for (EffectBean bean : group.effectBeans) {
                                // Effect state is queried through EffectConfigUtils rather than
                                // read from a field, in both the filter and the download check.
                                if (bean != null && EffectConfigUtils.getDownloadState(bean) == DownloadState.FAIL) {
                                    counter[0] += 1;
                                    progress[0] += 1;

                                    EffectConfigUtils.downloadEffect(bean, (fileName, downloadBytes, contentLength, state) -> onEffectBatchDownload(progress, bean, counter, fileName, downloadBytes, contentLength, state));

                                    int adapterPosition = ((EffectAdapter) adapter).indexOfItem(bean);
                                    adapter.notifyItemChanged(adapterPosition);
                                }
                            }
                            count = counter[0];

                            if (count != 0) {
                                binding.useBackground.setVisibility(View.VISIBLE);
                                binding.useBackground.getLayoutParams().width = 0;
                                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                                binding.downloadUseText.setSelected(false);
                                binding.downloadUseText.setText(String.format("%.0f%%", 0.0f));
                            }

                            if (count == 0) {
                                updateDownloadSummary(item);
                            }
                        }
                        break;

                        case 288: { // cosmetic group
                            CosmeticGroup group = (CosmeticGroup) item.extra;

                            int count = 0;
                            int[] counter = {0};
                            int[] progress = {0};
                            for (MakeupBean bean : group.makeupBeans) {
                                // The makeup loop has no null check on the bean, unlike the other
                                // groups.
                                if (CosmeticResources.getBeanDownloadState(bean) == DownloadState.FAIL) {
                                    counter[0] += 1;
                                    progress[0] += 1;

                                    CosmeticResources.downloadBeanResources(bean, (fileName, downloadBytes, contentLength, state) -> onMakeupBatchDownload(progress, bean, counter, fileName, downloadBytes, contentLength, state));

                                    int adapterPosition = ((MakeupAdapter) adapter).indexOfItem(bean);
                                    adapter.notifyItemChanged(adapterPosition);
                                }
                            }
                            count = counter[0];

                            if (count != 0) {
                                binding.useBackground.setVisibility(View.VISIBLE);
                                binding.useBackground.getLayoutParams().width = 0;
                                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                                binding.downloadUseText.setSelected(false);
                                binding.downloadUseText.setText(String.format("%.0f%%", 0.0f));
                            }

                            if (count == 0) {
                                updateDownloadSummary(item);
                            }
                        }
                        break;

                        case 304: { // template group
                            TemplateGroup group = (TemplateGroup) item.extra;

                            int count = 0;
                            int[] counter = {0};
                            int[] progress = {0};
                            for (TemplateBean bean : group.templates) {
                                if (bean != null && (bean.downloadState == DownloadState.FAIL)) {
                                    counter[0] += 1;
                                    progress[0] += 1;

                                    // Templates are the only batch that marks the bean as
                                    // downloading here, after the download call, so the cell
                                    // redraws as in progress.
                                    TemplateManager.downloadTemplateFiles(bean, (fileName, downloadBytes, contentLength, state) -> onTemplateBatchDownload(progress, bean, counter, fileName, downloadBytes, contentLength, state));
                                    bean.downloadState = DownloadState.ING;

                                    int adapterPosition = ((TemplateAdapter) adapter).indexOfTemplateBean(bean);
                                    adapter.notifyItemChanged(adapterPosition);
                                }
                            }
                            count = counter[0];

                            if (count != 0) {
                                binding.useBackground.setVisibility(View.VISIBLE);
                                binding.useBackground.getLayoutParams().width = 0;
                                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                                binding.downloadUseText.setSelected(false);
                                binding.downloadUseText.setText(String.format("%.0f%%", 0.0f));
                            }

                            if (count == 0) {
                                updateDownloadSummary(item);
                            }
                        }
                        break;

                        case 290: // sticker groups
                        case 292:
                        case 293:
                        case 294:
                        case 295: {
                            StickerGroup group = (StickerGroup) item.extra;
                            int count = 0;
                            int[] counter = {0};
                            int[] progress = {0};
                            for (StickerBean bean : group.stickers) {
                                if (bean != null && (bean.downloadState == DownloadState.FAIL)) {
                                    counter[0] += 1;
                                    progress[0] += 1;

                                    StickerConfigManager.downloadMaterial(bean, getStickerType(item.index), (fileName, downloadBytes, contentLength, state) -> onStickerBatchDownload(progress, bean, counter, fileName, downloadBytes, contentLength, state));

                                    // Sticker cells are looked up with indexOf on the adapter's
                                    // items list here, but by name in the download callbacks.
                                    int adapterPosition = ((StickerAdapter) adapter).items.indexOf(bean);
                                    adapter.notifyItemChanged(adapterPosition);
                                }
                            }
                            count = counter[0];

                            if (count != 0) {
                                binding.useBackground.setVisibility(View.VISIBLE);
                                binding.useBackground.getLayoutParams().width = 0;
                                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                                binding.downloadUseText.setSelected(false);
                                binding.downloadUseText.setText(String.format("%.0f%%", 0.0f));
                            }

                            if (count == 0) {
                                updateDownloadSummary(item);
                            }
                        }
                        break;
                    }

                    // The download click is reported even when no item needed retrying.
                    EventReporter.reportDownloadClick();

                } else {
                    // This branch is reached both in the "use" state and during a batch. Only the
                    // exact "use" label lets the tap through, so percentage labels are ignored.
                    String key = activity.getString(R.string.text_use);
                    if (!TextUtils.equals(key, btn.getText())) {
                        return;
                    }

                    // extra stays null for an index no case handles, and the listener then
                    // receives null.
                    Object extra = null;
                    ResourceItem item = this.item;
                    switch (item.index) {
                        case 289: { // filter group
                            List<FilterBean> list = ((FilterGroup) item.extra).filters;
                            // Each case picks the first element of its group list. list.get(0)
                            // throws IndexOutOfBoundsException on an empty group.
                            extra = list.get(0);
                        }
                        break;
                        case 296: // effect groups
                        case 297: {
                            List<EffectBean> list = ((EffectGroup) item.extra).effectBeans;
                            extra = list.get(0);
                        }
                        break;
                        case 288: { // cosmetic group
                            List<MakeupBean> list = ((CosmeticGroup) item.extra).makeupBeans;
                            extra = list.get(0);
                        }
                        break;
                        case 304: { // template group
                            List<TemplateBean> list = ((TemplateGroup) item.extra).templates;
                            extra = list.get(0);
                        }
                        break;

                        case 290: // sticker groups
                        case 292:
                        case 293:
                        case 294:
                        case 295: {
                            List<StickerBean> list = ((StickerGroup) item.extra).stickers;
                            extra = list.get(0);
                        }
                        break;
                    }
                    // The resource item is passed along, so the listener can tell which group the
                    // picked bean came from.
                    if (listener != null) {
                        listener.onItemSelected(item, extra);
                    }

                    EventReporter.reportUseClick();
                }
            }
        }

        /**
         * Download callbacks may arrive off the main thread, so the work is posted to it before
         * any view is touched.
         */
        private void onFilterBatchDownload(int[] holder, FilterBean bean, int[] holder2, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyFilterBatchDownload(state, holder, bean, holder2);
            });
        }

        /**
         * Handles one result of a filter batch. holder is the shared remaining count and holder2
         * the total started. When remaining reaches 0, the card is rebound so the summary replaces
         * the percentage.
         */
        private void applyFilterBatchDownload(DownloadState state, int[] holder, FilterBean bean, int[] holder2) {
            if (state == null) {
                return;
            }
            // Results are dropped once this holder shows another row or another adapter type, so a
            // stale download cannot draw on the wrong card.
            if (getAdapterPosition() != position || !(adapter instanceof FilterAdapter)) {
                return;
            }
            // The views belong to the hosting activity, so nothing is updated once it is finishing
            // or destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                // The remaining count is decremented before the files are checked. If the check
                // below fails, the method returns before the cell update and the completion check.
                holder[0] -= 1;
                ResourceUseManager.markUsed(bean);
                if (!FilterResources.isDownloaded(bean)) {
                    return;
                }

                FilterResources.refreshDownloadState(bean);
                bean.downloadState = state;
                int idx = ((FilterAdapter) adapter).indexOfBean(bean);
                adapter.notifyItemChanged(idx);

                // The fraction done is (total − remaining) / total. For example, with 4 started
                // and 3 remaining it is 0.25, which fills a quarter of the button and shows "25%".
                float progress = (float) (holder2[0] - holder[0]) / holder2[0];
                binding.useBackground.setVisibility(View.VISIBLE);
                // The fill width is derived from the button's measured width, so it is 0 if the
                // button has not been laid out.
                binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * progress);
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.downloadUseText.setSelected(false);
                binding.downloadUseText.setText(String.format("%.0f%%", (progress * 100)));

            } else if (state == DownloadState.FAIL) {
                // A failure also counts toward completion, so a batch where every item fails still
                // ends and triggers the final rebind.
                holder[0] -= 1;
                FilterResources.refreshDownloadState(bean);
                bean.downloadState = state;
                int idx = ((FilterAdapter) adapter).indexOfBean(bean);
                adapter.notifyItemChanged(idx);

                // A network error toast is shown for each failed item, so a batch of several
                // failures shows several toasts.
                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }

            // Any other state leaves the count unchanged, but this check still runs.
            if (holder[0] == 0) {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }
        }

        /**
         * No-op; filter taps are handled in onFilterSelected.
         */
        @Override
        public void onFilterAction(int position, FilterBean bean) {
        }

        /**
         * Single-filter retry callback. position is the card position captured when the retry
         * started, compared later to detect recycling.
         */
        private void onFilterDownload(int position, FilterBean bean, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyFilterDownload(state, position, bean);
            });
        }

        /**
         * Like the batch handler, but it has no shared counter. Success rebinds the whole card
         * right away, so the summary recounts.
         */
        private void applyFilterDownload(DownloadState state, int position, FilterBean bean) {
            if (state == null || !(adapter instanceof FilterAdapter)) {
                return;
            }
            if (getAdapterPosition() != position) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                // Success counts only if the filter's files are actually present. Otherwise the
                // result is ignored and the bean keeps its previous state.
                if (!FilterResources.isDownloaded(bean)) {
                    return;
                }
                ResourceUseManager.markUsed(bean);
                bean.downloadState = state;
                int idx = ((FilterAdapter) adapter).indexOfBean(bean);
                adapter.notifyItemChanged(idx);
                // A payload rebind of the outer row runs updateDownloadSummary, which updates the
                // button and the size label.
                ResourceAdapter.this.notifyItemChanged(position, true);

            } else if (state == DownloadState.FAIL) {
                bean.downloadState = state;
                int idx = ((FilterAdapter) adapter).indexOfBean(bean);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }
        }

        /**
         * Filters follow the same state rules as templates. Downloading is ignored, downloaded is
         * reported, failed is retried, and a null bean does nothing.
         */
        @Override
        public void onFilterSelected(FilterBean bean) {
            if (bean != null && bean.downloadState == DownloadState.ING) {
                return;
            }
            if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
                if (listener != null) {
                    listener.onItemSelected(item, bean);
                }
            } else {
                // The card position is copied at tap time, so the callback compares against the
                // row this retry started from, not against a later value of the field.
                int curIndex = position;
                if (bean != null && bean.downloadState == DownloadState.FAIL) {
                    FilterResources.download(bean, (fileName, downloadBytes, contentLength, state) -> onFilterDownload(curIndex, bean, fileName, downloadBytes, contentLength, state));

                    int adapterPosition = ((FilterAdapter) adapter).indexOfBean(bean);
                    adapter.notifyItemChanged(adapterPosition);
                }
            }
        }

        /**
         * A finished cosmetic download reported by the nested adapter rebinds this card with a
         * payload to recount the group.
         */
        @Override
        public void onDownloaded(MakeupBean makeup) {
            ResourceAdapter.this.notifyItemChanged(position, true);
        }

        /**
         * Unlike the other batch callbacks, in-progress reports are filtered out before posting,
         * so only final states reach the main thread.
         */
        private void onMakeupBatchDownload(int[] holder, MakeupBean bean, int[] holder2, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            if (state == DownloadState.ING) {
                return;
            }
            ThreadUtils.runOnMainThread(() -> {
                applyMakeupDownload(state, holder, bean, holder2);
            });
        }


        /**
         * Same countdown as the filter batch. Makeup bean state is not written here; the nested
         * adapter rereads it when the cell is notified.
         */
        private void applyMakeupDownload(DownloadState state, int[] holder, MakeupBean bean, int[] holder2) {
            if (state == null) {
                return;
            }
            if (getAdapterPosition() != position || !(adapter instanceof MakeupAdapter)) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                holder[0] -= 1;
                ResourceUseManager.markUsed(bean);
                int idx = ((MakeupAdapter) adapter).indexOfItem(bean);
                adapter.notifyItemChanged(idx);

                float progress = (float) (holder2[0] - holder[0]) / holder2[0];
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * progress);
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.downloadUseText.setSelected(false);
                binding.downloadUseText.setText(String.format("%.0f%%", (progress * 100)));

            } else if (state == DownloadState.FAIL) {
                holder[0] -= 1;
                int idx = ((MakeupAdapter) adapter).indexOfItem(bean);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }

            if (holder[0] == 0) {
                // When the batch ends, the card is notified without a payload, so it goes through
                // a full bind rather than the summary-only path.
                ResourceAdapter.this.notifyItemChanged(position);
            }
        }

        /**
         * Posts sticker batch results to the main thread.
         */
        private void onStickerBatchDownload(int[] holder, StickerBean bean, int[] holder2, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyStickerBatchDownload(state, holder, bean, holder2);
            });
        }

        /**
         * Sticker batch handler. On success or failure it writes the new state onto the bean
         * itself, so the summary and the nested cell read it directly.
         */
        private void applyStickerBatchDownload(DownloadState state, int[] holder, StickerBean bean, int[] holder2) {
            if (state == null) {
                return;
            }
            if (getAdapterPosition() != position || !(adapter instanceof StickerAdapter)) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                holder[0] -= 1;
                ResourceUseManager.markUsed(bean);
                bean.downloadState = state;
                // Cells are found by sticker name. Two stickers with the same name would map to
                // the same index.
                int idx = ((StickerAdapter) adapter).indexOfStickerName(bean.name);
                adapter.notifyItemChanged(idx);

                float progress = (float) (holder2[0] - holder[0]) / holder2[0];
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * progress);
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.downloadUseText.setSelected(false);
                binding.downloadUseText.setText(String.format("%.0f%%", (progress * 100)));

            } else if (state == DownloadState.FAIL) {
                holder[0] -= 1;
                bean.downloadState = state;
                int idx = ((StickerAdapter) adapter).indexOfStickerName(bean.name);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }

            if (holder[0] == 0) {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }
        }

        /**
         * Posts effect batch results to the main thread.
         */
        private void onEffectBatchDownload(int[] holder, EffectBean bean, int[] holder2, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyEffectBatchDownload(state, holder, bean, holder2);
            });
        }

        /**
         * Effect batch handler. Success counts down first and then redraws only if the effect's
         * state already reads SUCCESS.
         */
        private void applyEffectBatchDownload(DownloadState state, int[] holder, EffectBean bean, int[] holder2) {
            if (state == null) {
                return;
            }
            if (getAdapterPosition() != position || !(adapter instanceof EffectAdapter)) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                holder[0] -= 1;
                ResourceUseManager.markUsed(bean);
                // If the effect is not yet reported as downloaded, the method returns after the
                // countdown, skipping the cell update, the progress fill and the completion check.
                if (EffectConfigUtils.getDownloadState(bean) != DownloadState.SUCCESS) {
                    return;
                }
                int idx = ((EffectAdapter) adapter).indexOfItem(bean);
                adapter.notifyItemChanged(idx);

                float progress = (float) (holder2[0] - holder[0]) / holder2[0];
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * progress);
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.downloadUseText.setSelected(false);
                binding.downloadUseText.setText(String.format("%.0f%%", (progress * 100)));

            } else if (state == DownloadState.FAIL) {
                holder[0] -= 1;
                int idx = ((EffectAdapter) adapter).indexOfItem(bean);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }

            if (holder[0] == 0) {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }
        }

        /**
         * Posts template batch results to the main thread.
         */
        private void onTemplateBatchDownload(int[] holder, TemplateBean bean, int[] holder2, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyTemplateBatchDownload(state, holder, bean, holder2);
            });
        }

        /**
         * Template batch handler. The template's state is refreshed and then set explicitly for
         * both success and failure.
         */
        private void applyTemplateBatchDownload(DownloadState state, int[] holder, TemplateBean bean, int[] holder2) {
            if (state == null) {
                return;
            }
            if (getAdapterPosition() != position || !(adapter instanceof TemplateAdapter)) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                holder[0] -= 1;
                ResourceUseManager.markUsed(bean);
                // If the template's files are not ready, the method returns after the countdown,
                // skipping the rest, including the completion check.
                if (!TemplateManager.isTemplateReady(bean)) {
                    return;
                }

                TemplateManager.refreshDownloadState(bean);
                bean.downloadState = state;
                int idx = ((TemplateAdapter) adapter).indexOfTemplateBean(bean);
                adapter.notifyItemChanged(idx);

                float progress = (float) (holder2[0] - holder[0]) / holder2[0];
                binding.useBackground.setVisibility(View.VISIBLE);
                binding.useBackground.getLayoutParams().width = (int) (binding.downloadUseButton.getWidth() * progress);
                binding.useBackground.setLayoutParams(binding.useBackground.getLayoutParams());
                binding.downloadUseText.setSelected(false);
                binding.downloadUseText.setText(String.format("%.0f%%", (progress * 100)));

            } else if (state == DownloadState.FAIL) {
                holder[0] -= 1;
                TemplateManager.refreshDownloadState(bean);
                bean.downloadState = state;
                int idx = ((TemplateAdapter) adapter).indexOfTemplateBean(bean);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }

            if (holder[0] == 0) {
                ResourceAdapter.this.notifyItemChanged(position, true);
            }
        }

        /**
         * Stickers follow the same state rules as filters and templates. Only a FAIL sticker
         * starts a download, with its sticker type taken from the card's index.
         */
        @Override
        public void onStickerSelected(StickerBean bean) {
            if (bean != null && bean.downloadState == DownloadState.ING) {
                return;
            }
            if (bean != null && bean.downloadState == DownloadState.SUCCESS) {
                if (listener != null) {
                    listener.onItemSelected(item, bean);
                }
            } else {
                // The retry callback captures only the bean. The stale-row check in
                // applyStickerDownload compares against the position field as it is when the
                // result arrives.
                if (bean != null && bean.downloadState == DownloadState.FAIL) {
                    StickerConfigManager.downloadMaterial(bean, getStickerType(item.index), (fileName, downloadBytes, contentLength, state) -> onStickerDownload(bean, fileName, downloadBytes, contentLength, state));

                    // The cell is redrawn right after starting, so it can show the download the
                    // manager started.
                    int adapterPosition = ((StickerAdapter) adapter).items.indexOf(bean);
                    adapter.notifyItemChanged(adapterPosition);
                }
            }
        }

        /**
         * Single-sticker retry callback, posted to the main thread.
         */
        private void onStickerDownload(StickerBean bean, String materialName, long downloadedBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyStickerDownload(state, bean);
            });
        }

        /**
         * On success, marks the sticker used, redraws its cell and rebinds the card so the summary
         * recounts. On failure, redraws the cell and shows a network error.
         */
        private void applyStickerDownload(DownloadState state, StickerBean bean) {
            if (state == null || !(adapter instanceof StickerAdapter)) {
                return;
            }
            if (getAdapterPosition() != position) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                ResourceUseManager.markUsed(bean);
                bean.downloadState = state;
                int idx = ((StickerAdapter) adapter).indexOfStickerName(bean.name);
                adapter.notifyItemChanged(idx);
                // Success rebinds the card at once because there is no batch counter to wait for.
                ResourceAdapter.this.notifyItemChanged(position, true);

            } else if (state == DownloadState.FAIL) {
                bean.downloadState = state;
                int idx = ((StickerAdapter) adapter).indexOfStickerName(bean.name);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }
        }

        /**
         * Single-template retry callback, posted to the main thread.
         */
        private void onTemplateDownload(TemplateBean bean, String fileName, long downloadBytes, long contentLength, DownloadState state) {
            ThreadUtils.runOnMainThread(() -> {
                applyTemplateDownload(state, bean);
            });
        }

        /**
         * Same flow as the single-sticker handler. Cells are found by template id.
         */
        private void applyTemplateDownload(DownloadState state, TemplateBean bean) {
            if (state == null || !(adapter instanceof TemplateAdapter)) {
                return;
            }
            if (getAdapterPosition() != position) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            if (state == DownloadState.SUCCESS) {
                ResourceUseManager.markUsed(bean);
                bean.downloadState = state;
                int idx = ((TemplateAdapter) adapter).indexOfTemplateId(bean.templateId);
                adapter.notifyItemChanged(idx);
                ResourceAdapter.this.notifyItemChanged(position, true);

            } else if (state == DownloadState.FAIL) {
                bean.downloadState = state;
                int idx = ((TemplateAdapter) adapter).indexOfTemplateId(bean.templateId);
                adapter.notifyItemChanged(idx);

                ToastUtils.showTextNow(itemView.getContext().getString(R.string.net_error));
            }
        }

        /**
         * No-op; long presses on stickers have no action in this card.
         */
        @Override
        public void onStickerLongPressed(int position, StickerBean bean) {

        }

        /**
         * Delegates a repeated tap on the current sticker to StickerClickHelper with this holder
         * as the context.
         */
        @Override
        public void onStickerReselected(StickerBean bean) {
            StickerClickHelper.onStickerSelected(this, bean);
        }

        /**
         * Passes this holder to ListenerHelper.ignoreListener when a disabled item is tapped.
         */
        @Override
        public void onDisabledClick() {
            ListenerHelper.ignoreListener(this);
        }

        /**
         * Maps a card index to the sticker type used for loading and downloading. Index 290, and
         * any index not listed, falls back to TATTOO.
         */
        public final StickerConfigManager.STICKER_TYPE getStickerType(int index) {
            switch (index) {
                case 292:
                    return StickerConfigManager.STICKER_TYPE.ABS;
                case 294:
                    return StickerConfigManager.STICKER_TYPE.CLAVICLE;
                case 295:
                    return StickerConfigManager.STICKER_TYPE.PECTORALS;
                case 293:
                    return StickerConfigManager.STICKER_TYPE.CLEAVAGE;
            }
            return StickerConfigManager.STICKER_TYPE.TATTOO;
        }
    }


    /**
     * Callbacks from every row type, implemented by the host screen. All calls come from click
     * handling or main-thread callbacks.
     */
    public interface ResourceListener {
        /**
         * Receives the ResourceItem.index of the tapped group title.
         */
        void onGroupClick(int type);

        void onBodyDownload();

        void onTutorialDownload();

        void onQualityDownload();

        void onBodyClick();

        void onTutorialClick();

        void onQualityClick();

        /**
         * object is the chosen bean (filter, effect, makeup, template or sticker), or null when a
         * use tap hits an index with no case.
         */
        void onItemSelected(ResourceItem resourceItem, Object object);
    }
}

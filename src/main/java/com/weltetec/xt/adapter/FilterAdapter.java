/*
 * Shows a flat list of filter items built from groups of filters, with an optional market header
 * in slot 0, and can swap that list for a collection list or a search result list. setData,
 * showCollection and showSearchResults fill beans. The position helpers (view type, group start
 * and end, group lookup) index into beans and subtract one for the header when
 * marketHeaderEnabled. A null entry in beans stands either for the header or for an empty-result
 * placeholder, and non-null entries bind to a filter or pattern holder depending on the mode
 * flags. Item clicks only report to the FilterItemListener; the highlighted row changes only when
 * setSelectedBean or selectBean is called, and it is matched by bean name.
 */
package com.weltetec.xt.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.FilterGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;

import app.ui.adapter.ClickableViewHolder;
import app.ui.binding.ContainerBindingLayout;
import app.billing.ResourceUseManager;
import app.billing.VipManager;
import app.config.FilterResources;
import app.prefs.CameraStatusStore;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterAdapter extends RecyclerView.Adapter {
    /**
     * When true, the constructor swaps in the edit-image layouts for the FILTER and NONE types,
     * and getItemViewType does not return PATTERN.
     */
    public final boolean editImageMode;
    /**
     * Only takes effect with editImageMode false and a pro preset reported by CameraStatusStore;
     * then every non-null bean gets the PATTERN view type.
     */
    public final boolean patternMode;
    /**
     * Groups from the last setData. getGroupAt, isGroupStart and isGroupEnd walk their filters
     * lists in this order, which matches the order in which setData flattened them into beans.
     */
    public List<FilterGroup> groups = new ArrayList<>();
    /**
     * List the RecyclerView shows. A null at index 0 is the market header; a single null after an
     * empty collection or search is the empty placeholder.
     */
    public List<FilterBean> beans = new ArrayList<>();
    public FilterItemListener listener;
    /**
     * Names of beans bound by a FilterViewHolder; the shown methods only add to it.
     */
    public Set<String> loadedNames = new HashSet<>();
    public boolean showingCollection;
    /**
     * Currently highlighted bean. Holders compare it to their bean by name, not by reference.
     */
    public FilterBean selectedBean;
    public FilterGroup selectedGroup;
    /**
     * When true, setData reserves index 0 for a null header entry, and every position helper
     * subtracts one before walking groups.
     */
    public boolean marketHeaderEnabled;
    /**
     * Read inverted when binding the placeholder: true leaves its collect text unselected.
     */
    public boolean collectSelectedState = false;
    // Indexed by FilterType ordinal
    public List<Integer> layoutIds = Arrays.asList(
            R.layout.item_filter,
            R.layout.item_collection,
            R.layout.item_edit_resource_market,
            R.layout.rv_item_camera_pattern
    );
    /**
     * Set by showSearchResults. Like showingCollection, it turns off group-start and group-end
     * detection and makes a leading null render as the placeholder instead of the header.
     */
    public boolean showingSearch;

    /**
     * No header, and the default filter and collection layouts.
     */
    public FilterAdapter() {
        editImageMode = false;
        patternMode = false;
    }

    public FilterAdapter(boolean marketHeaderEnabled, boolean editImageMode, boolean isPatternMode) {
        this.marketHeaderEnabled = marketHeaderEnabled;
        this.editImageMode = editImageMode;
        patternMode = isPatternMode;

        // Only the first two layouts differ in edit mode; the market and pattern layouts are the
        // same in both modes.
        if (editImageMode) {
            layoutIds = Arrays.asList(
                    R.layout.item_edit_image_filter,
                    R.layout.item_edit_collection,
                    R.layout.item_edit_resource_market,
                    R.layout.rv_item_camera_pattern
            );
        }
    }

    /**
     * Chooses the dark or light background of the market header when it is bound.
     */
    public boolean marketDark = false;

    /**
     * Index 0 is where setData puts the header, so only that row is rebound.
     */
    public void setMarketDark(boolean marketDark) {
        this.marketDark = marketDark;
        notifyItemChanged(0);
    }

    /**
     * Hands the first bean whose name matches to listener.onFilterSelected without touching
     * selectedBean itself. An empty name, or a name with no match, clears the highlight through
     * setSelectedBean(null). An empty list returns before either happens.
     */
    public void selectByName(String filterName) {
        if (beans == null || beans.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(filterName)) {
            setSelectedBean(null);
            return;
        }
        for (int i = 0; i < beans.size(); i++) {
            FilterBean bean = beans.get(i);
            // The null check skips header and placeholder entries.
            if (bean != null && filterName.equals(bean.name)) {
                if (this.listener != null) {
                    this.listener.onFilterSelected(bean);
                }
                return;
            }
        }
        setSelectedBean(null);
    }

    /**
     * Redraws only the rows whose highlight changes. Example: old selection at index 3 and new
     * bean at index 5 notify rows 3 and 5. Passing the already selected reference again notifies
     * only row 3.
     */
    public void setSelectedBean(FilterBean bean) {
        int oldIndex = indexOfBeanInList(selectedBean);
        // For the same reference, newIndex becomes -1, so the old row is rebound alone.
        int newIndex = selectedBean != bean ? indexOfBeanInList(bean) : -1;
        selectedBean = bean;

        // Also true when a different object with the same name sits at the same index, or when
        // neither bean is in the list; no row is notified then.
        if (oldIndex == newIndex) {
            // 选中的没变
            return;
        }
        if (oldIndex != -1) {
            notifyItemChanged(oldIndex);
        }
        if (newIndex != -1) {
            notifyItemChanged(newIndex);
        }
    }

    /**
     * Returns the first position whose bean has the same name; beans with equal names count as the
     * same filter, and null entries are skipped.
     */
    public int indexOfBean(FilterBean bean) {
        if (bean == null) {
            return -1;
        }
        for (int i = 0; i < beans.size(); i++) {
            FilterBean localBean = beans.get(i);
            if (localBean != null && localBean.name.equals(bean.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same name search as indexOfBean, but starting from a plain name.
     */
    public int indexOfName(String filterName) {
        if (filterName == null) {
            return -1;
        }
        for (int i = 0; i < beans.size(); i++) {
            FilterBean bean = beans.get(i);
            if (bean != null && bean.name.equals(filterName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as indexOfBean, plus a -1 result when beans itself is null; setSelectedBean uses
     * this one.
     */
    public final int indexOfBeanInList(FilterBean bean) {
        if (beans == null || bean == null) {
            return -1;
        }

        for (int i = 0; i < beans.size(); i++) {
            FilterBean filterBean = beans.get(i);
            if (filterBean != null && filterBean.name.equals(bean.name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps an adapter position to its group by subtracting each group's filter count in turn.
     * Example with the header and group sizes [3, 4]: position 5 becomes 4, and 4 is not below 3,
     * so 4 - 3 = 1 falls inside the second group. Position 0 with the header becomes -1 and
     * returns null. A position past all groups also returns null.
     */
    public FilterGroup getGroupAt(int position) {
        if (marketHeaderEnabled) {
            --position;
        }
        for (FilterGroup group : groups) {
            if (group.filters == null) {
                continue;
            }
            // Groups whose filters list is null are skipped and use up no positions.
            if (position < group.filters.size() && position >= 0) {
                return group;
            } else if (position < 0) {
                return null;
            }
            position -= group.filters.size();
        }
        return null;
    }

    /**
     * True when the position is the first item of any group. Example without the header and sizes
     * [3, 4]: position 3 is not 0 on the first pass, 3 - 3 = 0 on the second pass, so the result
     * is true.
     */
    public boolean isGroupStart(int position) {
        if (marketHeaderEnabled) {
            --position;
        }
        // Collection and search lists are not grouped, so no item there counts as a group start.
        if (showingCollection || showingSearch) {
            return false;
        }

        for (FilterGroup group : groups) {
            if (position == 0) {
                return true;
            } else if (position < 0) {
                return false;
            }
            // A group with null filters uses up no positions, but the zero check above still runs
            // for it.
            if (group.filters != null) {
                position -= group.filters.size();
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // The count includes any null header or placeholder entry.
        return beans.size();
    }

    @Override
    public int getItemViewType(int position) {
        FilterBean bean = beans.get(position);
        if (bean == null && position == 0 && marketHeaderEnabled && !showingCollection && !showingSearch) {
            return FilterType.MARKET.ordinal();
        } else if (bean == null) {
            return FilterType.NONE.ordinal();
        }
        // CameraStatusStore is read on each call, so a preset change shows up after the list is
        // rebound.
        if (!editImageMode && patternMode && CameraStatusStore.isProPreset()) {
            return FilterType.PATTERN.ordinal();
        }
        return FilterType.FILTER.ordinal();
    }

    /**
     * True when the position is the last item of a group. Example without the header and sizes [3,
     * 4]: position 6 is not 2, 6 - 3 = 3 equals 4 - 1, so the result is true.
     */
    public boolean isGroupEnd(int position) {
        if (marketHeaderEnabled) {
            --position;
        }
        if (showingCollection || showingSearch) {
            return false;
        }

        for (FilterGroup group : groups) {
            if (group.filters == null) {
                continue;
            }
            if (position == group.filters.size() - 1) {
                return true;
            } else if (position < 0) {
                return false;
            }
            position -= group.filters.size();
        }
        return false;
    }

    public boolean isMarketHeaderShown() {
        return marketHeaderEnabled;
    }

    /**
     * Replaces the list with the given beans and drops group structure. An empty input leaves a
     * single null, which getItemViewType turns into the NONE placeholder.
     */
    public void showCollection(List<FilterBean> collections) {
        this.showingCollection = true;
        this.showingSearch = false;
        this.beans.clear();
        this.beans.addAll(collections);
        if (collections.isEmpty()) {
            this.beans.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * Same as showCollection but flags search mode, with the same one-null placeholder for an
     * empty result.
     */
    public void showSearchResults(List<FilterBean> beans) {
        this.showingCollection = false;
        this.showingSearch = true;
        this.beans.clear();
        this.beans.addAll(beans);
        if (beans.isEmpty()) {
            this.beans.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * The placeholder's position is not tracked, so every row is rebound.
     */
    public void setCollectSelectedState(boolean collectSelected) {
        this.collectSelectedState = collectSelected;
        notifyDataSetChanged();
    }

    /**
     * Returns early on the same reference; otherwise setSelectedBean redraws the old and new rows.
     */
    public void selectBean(FilterBean bean) {
        if (this.selectedBean == bean) {
            return;
        }
        setSelectedBean(bean);
    }

    public void setListener(FilterItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Chooses the bind work by holder class, not by view type; PatternViewHolder and
        // FilterViewHolder receive the same bean.
        if (holder instanceof FilterViewHolder) {
            ((FilterViewHolder) holder).setClickListeners(position, beans.get(position));
        } else if (holder instanceof NoneViewHolder) {
            ((NoneViewHolder) holder).collectText.setSelected(!collectSelectedState);
        } else if (holder instanceof MarketViewHolder) {
            ((MarketViewHolder) holder).setMarketBackground(marketDark);
        } else if (holder instanceof PatternViewHolder) {
            ((PatternViewHolder) holder).setClickListeners(position, beans.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // layoutIds is indexed by the view type, which is a FilterType ordinal, so the list order
        // has to follow the enum order.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutIds.get(viewType), parent, false);
        if (viewType == FilterType.MARKET.ordinal()) {
            return new MarketViewHolder(itemView, this);
        } else if (viewType == FilterType.NONE.ordinal()) {
            // The placeholder is stretched to the full screen width.
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            itemView.setLayoutParams(params);
            return new NoneViewHolder(itemView);
        } else if (viewType == FilterType.PATTERN.ordinal()) {
            return new PatternViewHolder(itemView, this);
        }
        return new FilterViewHolder(itemView, this);
    }

    /**
     * A null argument is ignored, and the current list stays. Otherwise it leaves collection and
     * search mode, puts a null header first when enabled, and then appends each group's filters in
     * order. Groups with a null filters list add nothing.
     */
    public void setData(List<FilterGroup> groups) {
        if (groups == null) {
            return;
        }
        this.showingCollection = false;
        this.showingSearch = false;

        this.groups = groups;
        this.beans.clear();
        if (marketHeaderEnabled) {
            this.beans.add(null);
        }
        for (FilterGroup group : groups) {
            if (group.filters != null) {
                this.beans.addAll(group.filters);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Ordinals serve as view types and as indexes into layoutIds, so adding or reordering
     * constants has to be matched there.
     */
    public enum FilterType {
        FILTER,
        NONE,
        MARKET,
        PATTERN,
    }

    /**
     * onFilterAction comes from long clicks. onFilterSelected comes from clicks on a new bean,
     * from selectByName, and, with null, from the market header.
     */
    public interface FilterItemListener {
        void onFilterAction(int position, FilterBean bean);

        void onFilterSelected(FilterBean bean);
    }

    /**
     * Header item. It carries no bean and reports a click as onFilterSelected(null).
     */
    public static class MarketViewHolder extends ClickableViewHolder<FilterBean> {
        public FilterAdapter adapter;
        public ContainerBindingLayout binding;

        public MarketViewHolder(@NonNull View itemView, FilterAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.binding = ContainerBindingLayout.bind(itemView);

            // The params come from inflating with the RecyclerView as parent, so they are
            // RecyclerView.LayoutParams and carry margins.
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // In right-to-left locales the 15 dp outer margin moves to the right side.
            if (LanguageUtils.isRtlLocale()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(3.0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15.0f);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15.0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(3.0f);
            }
            itemView.setLayoutParams(layoutParams);

            itemView.setOnClickListener(v -> {
                if (adapter != null && adapter.listener != null) {
                    adapter.listener.onFilterSelected(null);
                }
            });
        }

        /**
         * The dark and light colours fill the header background view.
         */
        public void setMarketBackground(boolean marketDark) {
            if (marketDark) {
                binding.viewBg.setBackgroundColor(Color.parseColor("#2a2a2a"));
            } else {
                binding.viewBg.setBackgroundColor(Color.parseColor("#e3dcd5"));
            }
        }
    }

    /**
     * Binds a regular filter thumbnail: cover image, download state, colour strip, badges and
     * selection mask.
     */
    public class FilterViewHolder extends ClickableViewHolder<FilterBean> {
        public FilterAdapter adapter;
        public ImageView coverImage;
        public ImageView downloadIcon;
        public ImageView downloadingIcon;
        public ImageView coverLoadingImage;
        public ImageView defaultImage;
        public TextView nameText;
        public ImageView proIcon;
        public View maskView;
        public ImageView adjustIcon;
        public View botColorView;
        public ImageView collectedIcon;
        /**
         * Position of the latest bind. The Glide callbacks compare against it so that a late
         * result for a recycled holder does not change the default image of its new item.
         */
        public int boundPosition;
        public RoundConstraintLayout rootView;
        /**
         * On attach, the cover loading icon is checked 200 ms later and spun only if it is visible
         * by then; on detach, its animation is cleared.
         */
        public View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Runnable runnable = () -> {
                    View loadingIcon = v.findViewById(R.id.iv_cover_loading);
                    if (loadingIcon != null && loadingIcon.isShown()) {
                        startRotation(loadingIcon);
                    }
                };
                ThreadUtils.postDelayed(runnable, 200L);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                View loadingIcon = v.findViewById(R.id.iv_cover_loading);
                if (loadingIcon != null) {
                    loadingIcon.clearAnimation();
                }
            }
        };

        public FilterViewHolder(@NonNull View itemView, FilterAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            nameText = itemView.findViewById(R.id.tv_name);
            coverImage = itemView.findViewById(R.id.iv_cover);
            downloadIcon = itemView.findViewById(R.id.iv_download);
            downloadingIcon = itemView.findViewById(R.id.iv_downloading);
            coverLoadingImage = itemView.findViewById(R.id.iv_cover_loading);
            proIcon = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustIcon = itemView.findViewById(R.id.iv_adjust);
            botColorView = itemView.findViewById(R.id.tv_bot_color);
            collectedIcon = itemView.findViewById(R.id.iv_collected);
            rootView = itemView.findViewById(R.id.rootView);
            defaultImage = itemView.findViewById(R.id.ivDefault);
        }

        @Override
        public void setClickListeners(int position, FilterBean bean) {
            super.setClickListeners(position, bean);
            boundPosition = position;
            // Download state is refreshed before it is read further down.
            FilterResources.refreshDownloadState(bean);
            String coverPath = FilterResources.getCoverPath(bean);

            if (!adapter.loadedNames.contains(bean.name)) {
                adapter.loadedNames.add(bean.name);
            }
            // The fallback image stays hidden unless the cover load fails.
            defaultImage.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext()).load(coverPath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (boundPosition == position) {
                                defaultImage.setVisibility(View.VISIBLE);
                            }
                            // Returning false lets Glide go on with its normal handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (boundPosition == position) {
                                defaultImage.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(coverImage);

            // SUCCESS hides both icons; ING shows the spinning icon; any other state shows the
            // download icon.
            if (bean.downloadState == DownloadState.SUCCESS) {
                downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            } else if (bean.downloadState == DownloadState.ING) {
                startRotation(downloadingIcon);
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
                downloadIcon.setVisibility(View.VISIBLE);
            }

            // The string has to be in a format Color.parseColor accepts, such as "#RRGGBB". The
            // same colour tints the bottom strip and the 40% selection mask.
            if (!TextUtils.isEmpty(bean.colorStr)) {
                int color = Color.parseColor(bean.colorStr);
                botColorView.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
                maskView.setAlpha(0.4f);
            }

            nameText.setText(bean.getDisplayNameByLanguage());
            collectedIcon.setVisibility(bean.collected ? View.VISIBLE : View.GONE);
            // The pro badge shows only for pro beans while VipManager reports the feature as not
            // open.
            proIcon.setVisibility(bean.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);

            // The adjust icon and the mask appear only on the selected bean.
            boolean selected = adapter.selectedBean != null && bean.name.equals(adapter.selectedBean.name);
            adjustIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
            maskView.setVisibility(selected ? View.VISIBLE : View.GONE);
            updateLayout(position);
        }

        /**
         * Sets side margins from the item's place in the list, then gives the rounded root a 10 dp
         * radius on both sides.
         */
        public void updateLayout(int position) {
            // position > 1 keeps the first group's start from getting the gap. Example with the
            // header: position 1 is a group start but gets zero margins. Without the header,
            // position 0 takes the position-zero branch.
            boolean isGroupStart = isGroupStart(position) && position > 1;
            isGroupEnd(position);
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (isGroupStart) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.rightMargin = ScreenUtils.dpToPx(9.0f);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(9.0f);
                }
            } else if (position == 0) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(0.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(9.0f);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(9.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(0.0f);
                }
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(0.0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(0.0f);
            }
            itemView.setLayoutParams(layoutParams);

            int radius = ScreenUtils.dpToPx(10.0f);
            rootView.setLR(radius);
            rootView.setRR(radius);
            rootView.invalidate();
        }

        @Override
        public void onItemClick(int position, FilterBean bean) {
            if (adapter.listener != null) {
                if (adapter.selectedBean == null || !bean.name.equals(adapter.selectedBean.name)) {
                    adapter.listener.onFilterSelected(bean);

                    ResourceUseManager.markUsed(bean);
                }
            }
        }

        @Override
        public void onItemLongClick(int position, FilterBean bean) {
            if (adapter.listener != null) {
                adapter.listener.onFilterAction(position, bean);
            }
        }

        /**
         * Clears any running animation first, then spins the view about its centre at 1000 ms per
         * turn, repeated 1000 times after the first turn, so about 1001 s in total.
         */
        public final void startRotation(View view) {
            view.clearAnimation();
            Animation rotate = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            view.startAnimation(rotate);
        }
    }

    /**
     * Binds the pattern layout. The cover and download handling is the same as in
     * FilterViewHolder, but it has no colour strip or loading-icon listener, and selection shows a
     * separate overlay view.
     */
    public class PatternViewHolder extends ClickableViewHolder<FilterBean> {
        public FilterAdapter adapter;
        public ImageView defaultImage;
        public ImageView coverImage;
        public ConstraintLayout downloadLayout;
        public ImageView downloadIcon;
        public ImageView downloadingIcon;
        public View selectedView;
        public TextView titleText;
        public ImageView collectedIcon;
        public ImageView proIcon;
        public int boundPosition;

        public PatternViewHolder(@NonNull View itemView, FilterAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            defaultImage = itemView.findViewById(R.id.ivDefault);
            coverImage = itemView.findViewById(R.id.ivCover);
            downloadLayout = itemView.findViewById(R.id.clDownload);
            downloadIcon = itemView.findViewById(R.id.ivDownload);
            downloadingIcon = itemView.findViewById(R.id.ivDownloading);
            selectedView = itemView.findViewById(R.id.selectedView);
            titleText = itemView.findViewById(R.id.ivTitle);
            collectedIcon = itemView.findViewById(R.id.ivCollected);
            proIcon = itemView.findViewById(R.id.ivPro);
        }

        @Override
        public void setClickListeners(int position, FilterBean bean) {
            super.setClickListeners(position, bean);
            boundPosition = position;
            FilterResources.refreshDownloadState(bean);
            String coverPath = FilterResources.getCoverPath(bean);

            defaultImage.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext()).load(coverPath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (boundPosition == position) {
                                defaultImage.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (boundPosition == position) {
                                defaultImage.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(coverImage);

            if (bean.downloadState == DownloadState.SUCCESS) {
                downloadingIcon.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
            } else if (bean.downloadState == DownloadState.ING) {
                startRotation(downloadingIcon);
                downloadingIcon.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadingIcon.setVisibility(View.GONE);
                downloadingIcon.clearAnimation();
                downloadIcon.setVisibility(View.VISIBLE);
            }

            titleText.setText(bean.getDisplayNameByLanguage());
            collectedIcon.setVisibility(bean.collected ? View.VISIBLE : View.GONE);
            proIcon.setVisibility(bean.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);

            // The selection is matched by name, like the filter holder.
            boolean selected = adapter.selectedBean != null && bean.name.equals(adapter.selectedBean.name);
            selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
            updateMargins(position);
        }

        @Override
        public void onItemClick(int position, FilterBean bean) {
            if (adapter.listener != null) {
                if (adapter.selectedBean == null || !bean.name.equals(adapter.selectedBean.name)) {
                    adapter.listener.onFilterSelected(bean);
                }
            }
        }

        @Override
        public void onItemLongClick(int position, FilterBean bean) {
            if (adapter.listener != null) {
                adapter.listener.onFilterAction(position, bean);
            }
        }

        /**
         * Same spin as FilterViewHolder.startRotation: centre pivot, 1000 ms per turn, 1000
         * repeats.
         */
        public final void startRotation(View view) {
            view.clearAnimation();
            Animation rotate = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setRepeatCount(1000);
            view.startAnimation(rotate);
        }

        /**
         * Group starts and position 0 get 18 dp on the leading side and 8 dp on the other; all
         * other items get 8 dp on both. Unlike updateLayout, this has no position > 1 condition.
         */
        public void updateMargins(int position) {
            boolean isGroupStart = isGroupStart(position);

            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (isGroupStart) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(8.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(18.0f);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(18.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(8.0f);
                }
            } else if (position == 0) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(8.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(18.0f);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(18.0f);
                    layoutParams.rightMargin = ScreenUtils.dpToPx(8.0f);
                }
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(8.0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(8.0f);
            }
        }

    }

    /**
     * Placeholder for an empty collection or search. Only its collect text's selected state
     * changes on bind.
     */
    public class NoneViewHolder extends RecyclerView.ViewHolder {
        public TextView collectText;

        public NoneViewHolder(@NonNull View itemView) {
            super(itemView);
            collectText = itemView.findViewById(R.id.tv_collect);
        }
    }
}

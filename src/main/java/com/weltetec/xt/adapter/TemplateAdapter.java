/*
 * Shows template thumbnails in a RecyclerView, flattening the items of every TemplateGroup into
 * the single `templates` list that positions index into. Null entries in that list stand for
 * either the market header at index 0 or an empty-result placeholder, and getItemViewType turns
 * them into view types whose ordinals also index `layoutIds` for inflation. setData,
 * setFilteredTemplates and setSearchTemplates each rebuild the list and the filter/search flags,
 * while the group helpers map a list position back onto `groups` by subtracting group sizes.
 * Selection is kept in `selectedTemplate`, matched by templateId, and clicks are reported through
 * TemplateListener.
 */
package com.weltetec.xt.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.TemplateBean;
import com.weltetec.xt.bean.TemplateGroup;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;

import app.config.TemplateManager;
import app.billing.VipManager;
import app.billing.ResourceUseManager;
import app.util.LanguageUtils;
import app.util.ScreenUtils;
import app.ui.adapter.ClickableViewHolder;
import app.ui.binding.ContainerBindingLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NotifyDataSetChanged")
public class TemplateAdapter extends RecyclerView.Adapter<ClickableViewHolder<TemplateBean>> {

    /**
     * Rows show the selection mark by templateId equality, not object identity. Change it through
     * setSelectedTemplate so that the affected rows are redrawn.
     */
    public TemplateBean selectedTemplate;

    /**
     * When true, setData puts a null at index 0 for the market row, and every group helper first
     * subtracts 1 from the position to skip it.
     */
    public boolean hasMarketHeader;

    public TemplateListener listener;

    /**
     * Set only by setData, so it describes the unfiltered list. Filtered or searched lists are not
     * mirrored here.
     */
    public List<TemplateGroup> groups = new ArrayList<>();
    /**
     * Set and cleared together with isSearched by the three list setters. At most one of the two
     * is true at a time.
     */
    public boolean isFiltered;
    public boolean isSearched;
    public List<TemplateBean> templates = new ArrayList<>();

    /**
     * Read on bind: the placeholder's text is marked selected when this is false.
     */
    public boolean isNoneSelected = false;

    /**
     * Indexed by TemplateType ordinal (FILTER 0, NONE 1, MARKET 2), so the order here must match
     * the enum order.
     */
    public final List<Integer> layoutIds = Arrays.asList(
        R.layout.item_template,
        R.layout.item_collection,
        R.layout.item_edit_template_market
    );

    public boolean isMarketDark = false;

    public TemplateAdapter() {
    }

    /**
     * Computes the old index before reassigning the field. Passing the same reference makes
     * newIndex -1, so only the old row is redrawn. Two different objects with the same templateId
     * give equal indices and return without any refresh. Example: nothing selected, new template
     * at index 3 → oldIndex -1, newIndex 3, only row 3 is notified.
     */
    public void setSelectedTemplate(TemplateBean templateBean) {
        int oldIndex = indexOfTemplate(selectedTemplate);
        int newIndex = selectedTemplate != templateBean ? indexOfTemplate(templateBean) : -1;
        selectedTemplate = templateBean;
        if (oldIndex == newIndex) {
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
     * Linear search that returns the first row whose templateId matches. Null rows are skipped,
     * and a null list or argument yields -1.
     */
    public final int indexOfTemplate(TemplateBean selectedTemplate) {
        if (templates == null || selectedTemplate == null) {
            return -1;
        }
        for (int i = 0; i < templates.size(); i++) {
            TemplateBean templateBean = templates.get(i);
            if (templateBean != null && templateBean.templateId == selectedTemplate.templateId) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfTemplateBean(TemplateBean templateBean) {
        if (templateBean == null) {
            return -1;
        }
        for (int i = 0; i < templates.size(); i++) {
            TemplateBean bean = templates.get(i);
            if (bean != null && bean.templateId == templateBean.templateId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The Integer is unboxed for the == comparison with each templateId. A null id returns -1
     * before any unboxing can happen.
     */
    public int indexOfTemplateId(Integer initSelectId) {
        if (initSelectId == null) {
            return -1;
        }
        for (int i = 0; i < templates.size(); i++) {
            TemplateBean bean = templates.get(i);
            if (bean != null && bean.templateId == initSelectId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the groups and subtracts each group's size until the index falls inside one. Example
     * with header and group sizes 3 and 2: position 4 → 3 → not in the first group, becomes 0 →
     * second group. The header row itself becomes -1 and yields null, as does any position past
     * the last group. Groups with null templates are skipped.
     */
    public TemplateGroup getGroupAt(int listIndex) {
        if (hasMarketHeader) {
            listIndex--;
        }
        for (TemplateGroup group : groups) {
            if (group.templates == null) {
                continue;
            }
            if (listIndex < group.templates.size() && listIndex >= 0) {
                return group;
            }
            if (listIndex < 0) {
                return null;
            }
            listIndex -= group.templates.size();
        }
        return null;
    }

    /**
     * Checks for zero before each group is subtracted, so an index landing exactly on a group
     * start returns true. Example without header, sizes 3 and 2: position 3 → after the first
     * group 0 → true. Always false while the list is filtered or searched, because `groups` then
     * no longer matches `templates`.
     */
    public boolean isGroupFirst(int listIndex) {
        if (hasMarketHeader) {
            listIndex--;
        }
        if (isFiltered || isSearched) {
            return false;
        }
        for (TemplateGroup group : groups) {
            if (listIndex == 0) {
                return true;
            } else if (listIndex < 0) {
                return false;
            }
            if (group.templates != null) {
                listIndex -= group.templates.size();
            }
        }
        return false;
    }

    /**
     * Same walk as isGroupFirst, but it matches the last index inside the current group. Example
     * without header, sizes 3 and 2: position 2 equals 3 - 1 → true.
     */
    public boolean isGroupLast(int listIndex) {
        if (hasMarketHeader) {
            listIndex--;
        }
        if (isFiltered || isSearched) {
            return false;
        }
        for (TemplateGroup group : groups) {
            if (group.templates == null) {
                continue;
            }
            if (listIndex == group.templates.size() - 1) {
                return true;
            } else if (listIndex < 0) {
                return false;
            }
            listIndex -= group.templates.size();
        }
        return false;
    }

    public boolean getHasMarketHeader() {
        return hasMarketHeader;
    }

    /**
     * Only null rows get special types. A null at position 0 becomes the market row only while the
     * header is enabled and no filter or search is active. Every other null is the placeholder,
     * and every real template is FILTER.
     */
    @Override
    public int getItemViewType(int position) {
        TemplateBean bean = templates.get(position);
        if (bean == null && position == 0 && hasMarketHeader && !isFiltered && !isSearched) {
            return TemplateType.MARKET.ordinal();
        }
        if (bean == null) {
            return TemplateType.NONE.ordinal();
        }
        return TemplateType.FILTER.ordinal();
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public ClickableViewHolder<TemplateBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is used directly as an index into layoutIds.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);
        if (viewType == TemplateType.MARKET.ordinal()) {
            return new MarketViewHolder(view, this);
        } else if (viewType == TemplateType.NONE.ordinal()) {
            // The placeholder is widened to the full screen width. Inflating with the parent and
            // attachToRoot false gives it layout params to edit.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = ScreenUtils.getScreenWidth();
            view.setLayoutParams(lp);
            return new CollectHolder(view);
        }
        return new TemplateViewHolder(view, this);
    }

    /**
     * Replaces the list with a copy of the given items. When showVipFilterForFree is false, it
     * keeps only single-image templates, and every entry must then be non-null because the
     * predicate dereferences it.
     */
    public void setFilteredTemplates(List<TemplateBean> templates, boolean showVipFilterForFree) {
        this.isFiltered = true;
        this.isSearched = false;
        this.templates.clear();
        this.templates.addAll(templates);
        if (!showVipFilterForFree) {
            this.templates.removeIf(bean -> !bean.isSingleImageTemplate());
        }
        // A null entry is shown as the empty placeholder item
        if (this.templates.isEmpty()) {
            this.templates.add(null);
        }
        notifyDataSetChanged();
    }

    public void setSearchTemplates(List<TemplateBean> result) {
        this.isFiltered = false;
        this.isSearched = true;
        this.templates.clear();
        this.templates.addAll(result);
        // Tests the incoming result rather than this.templates, which is equivalent because
        // nothing is removed here.
        if (result.isEmpty()) {
            this.templates.add(null);
        }
        notifyDataSetChanged();
    }

    /**
     * A null id clears the selection directly. A matching id does not set the selection itself: it
     * only hands the first matching bean to the listener. No match, or an empty list, changes
     * nothing.
     */
    public void selectTemplateById(Integer templateId) {
        if (this.templates == null || this.templates.size() == 0) {
            return;
        }
        if (templateId == null) {
            setSelectedTemplate(null);
        } else {
            for (int i = 0; i < templates.size(); i++) {
                TemplateBean bean = templates.get(i);
                if (bean == null) {
                    continue;
                }
                if (templateId.equals(bean.templateId)) {
                    if (listener != null) {
                        listener.onTemplateSelected(bean);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Skips the update for the same reference. An equal-id but different object still goes through
     * setSelectedTemplate.
     */
    public void selectTemplate(TemplateBean bean) {
        if (selectedTemplate == bean) {
            return;
        }
        setSelectedTemplate(bean);
    }

    public enum TemplateType {
        FILTER, NONE, MARKET;
    }

    public void setListener(TemplateListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument is ignored and leaves the current list, flags and groups untouched. The
     * given list reference is stored as `groups`, and its items are copied into `templates`.
     */
    public void setData(List<TemplateGroup> dataList) {
        if (dataList == null) {
            return;
        }
        this.isFiltered = false;
        this.isSearched = false;
        this.groups = dataList;
        this.templates.clear();
        // The leading null entry stands for the market header
        if (hasMarketHeader) {
            this.templates.add(null);
        }
        for (TemplateGroup group : dataList) {
            if (group.templates != null) {
                templates.addAll(group.templates);
            }
        }
        notifyDataSetChanged();
    }

    public TemplateAdapter(boolean hasMarketHeader) {
        this.hasMarketHeader = hasMarketHeader;
    }

    /**
     * Holds the placeholder row shown for null entries that are not the market header.
     */
    public static class CollectHolder extends ClickableViewHolder<TemplateBean> {
        public TextView collectText;

        public CollectHolder(View itemView) {
            super(itemView);
            collectText = itemView.findViewById(R.id.tv_collect);
        }

    }

    /**
     * Non-static so that updateMargins can call the adapter's isGroupFirst and isGroupLast for
     * this holder's position.
     */
    public class TemplateViewHolder extends ClickableViewHolder<TemplateBean> {
        public final TemplateAdapter adapter;

        public final ImageView coverView;
        public final ImageView downloadView;
        public final ImageView downloadingView;
        public final ImageView proView;
        public final ImageView collectedView;
        public final ImageView defaultView;
        public final View selectView;

        public final RoundConstraintLayout rootView;

        public TemplateViewHolder(View itemView, TemplateAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            coverView = itemView.findViewById(R.id.iv_cover);
            downloadView = itemView.findViewById(R.id.iv_download);
            downloadingView = itemView.findViewById(R.id.iv_downloading);
            proView = itemView.findViewById(R.id.iv_pro);
            collectedView = itemView.findViewById(R.id.iv_collected);
            rootView = itemView.findViewById(R.id.rootView);
            defaultView = itemView.findViewById(R.id.ivDefault);
            selectView = itemView.findViewById(com.weltetec.moledetect.R.id.view_select);
        }

        /**
         * Records the most recent position bound to this recycled holder. Glide callbacks compare
         * it with the position they captured, so a late result does not toggle the placeholder
         * image of a newer item.
         */
        public int boundPosition;

        @Override
        public void setClickListeners(int position, TemplateBean item) {
            super.setClickListeners(position, item);

            boundPosition = position;

            // Refreshes the item's download state before updateDownloadState reads
            // item.downloadState further down.
            TemplateManager.refreshDownloadState(item);

            // Loads the cached local thumbnail when the file exists and otherwise falls back to
            // the remote cover address.
            File file = TemplateManager.getThumbCoverFile(item);
            Object url = file;
            if (!file.exists()) {
                url = TemplateManager.getThumbCoverUrl(item);
            }

            // Hides the fallback image until the load finishes. Both listener callbacks return
            // false so that Glide still performs its own handling of the result.
            defaultView.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext()).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (boundPosition == position) {
                        defaultView.setVisibility(View.VISIBLE);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (boundPosition == position) {
                        defaultView.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            }).into(coverView);

            updateDownloadState(position, item);

            collectedView.setVisibility(item.collected ? View.VISIBLE : View.GONE);
            // The PRO badge appears only for pro templates while the VIP feature is not open.
            proView.setVisibility(
                (item.proBean() && !VipManager.getInstance().isFeatureOpen())
                    ? View.VISIBLE : View.GONE);
            boolean isSelected = adapter.selectedTemplate != null && item.templateId == adapter.selectedTemplate.templateId;
            selectView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            updateMargins(position);
        }

        /**
         * The leading gap is applied only to a group's first item beyond position 1. Example with
         * header and group sizes 3 and 2: position 4 starts the second group and gets 9dp on the
         * left (right in RTL). Position 0 gets the gap on its outer side, and all other items get
         * zero margins.
         */
        public void updateMargins(int position) {
            boolean groupFirst = isGroupFirst(position) && position > 1;
            isGroupLast(position);

            int spacing = ScreenUtils.dpToPx(9.0f);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // The gap goes on the right in right-to-left locales and on the left otherwise.
            // Position 0 zeroes its other side, and all remaining items zero both sides.
            if (groupFirst) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.rightMargin = spacing;
                } else {
                    layoutParams.leftMargin = spacing;
                }
            } else if (position == 0) {
                if (LanguageUtils.isRtlLocale()) {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(0f);
                    layoutParams.rightMargin = spacing;
                } else {
                    layoutParams.leftMargin = spacing;
                    layoutParams.rightMargin = ScreenUtils.dpToPx(0f);
                }
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(0f);
                layoutParams.rightMargin = ScreenUtils.dpToPx(0f);
            }
            itemView.setLayoutParams(layoutParams);

            // The same 10dp value is passed to setLR and setRR, followed by invalidate so that the
            // root redraws with it.
            int bottomPadding = ScreenUtils.dpToPx(10.0f);
            rootView.setLR(bottomPadding);
            rootView.setRR(bottomPadding);
            rootView.invalidate();
        }

        @Override
        public void onItemClick(int position, TemplateBean item) {
            // Re-clicking the selected template does nothing. Otherwise the listener is told
            // first, and the item is then marked as used.
            if (adapter.listener != null) {
                // template is not the same
                if (adapter.selectedTemplate == null || item.templateId != adapter.selectedTemplate.templateId) {
                    adapter.listener.onTemplateSelected(item);
                    ResourceUseManager.markUsed(item);
                }
            }
        }

        @Override
        public void onItemLongClick(int position, TemplateBean item) {
            // A long click is forwarded to the listener's onItemClick with the position and item.
            TemplateListener listener = adapter.listener;
            if (listener != null) {
                listener.onItemClick(position, item);
            }
        }

        /**
         * Clears any running animation first so that a rebind does not stack spins. Each
         * one-second turn around the view's centre repeats 1000 more times.
         */
        public final void startRotateAnimation(View view) {
            view.clearAnimation();
            Animation rotateAnimation = new RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(1000);
            view.startAnimation(rotateAnimation);
        }

        /**
         * SUCCESS hides both icons. ING shows the spinning indicator. Any other state shows the
         * download icon and stops the spinner.
         */
        public void updateDownloadState(int position, TemplateBean item) {
            if (item.downloadState == DownloadState.SUCCESS) {
                downloadView.setVisibility(View.GONE);
                downloadingView.setVisibility(View.GONE);
                downloadingView.clearAnimation();
            } else if (item.downloadState == DownloadState.ING) {
                startRotateAnimation(downloadingView);
                downloadView.setVisibility(View.GONE);
                downloadingView.setVisibility(View.VISIBLE);
            } else {
                downloadView.setVisibility(View.VISIBLE);
                downloadingView.clearAnimation();
                downloadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the market header row. Its margins are set once at creation: 15dp on the leading side
     * and 3dp on the trailing side, mirrored for RTL locales.
     */
    public static class MarketViewHolder extends ClickableViewHolder<TemplateBean> {

        public final ContainerBindingLayout binding;

        public final TemplateAdapter adapter;

        public MarketViewHolder(View itemView, TemplateAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            binding = ContainerBindingLayout.bind(itemView);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (LanguageUtils.isRtlLocale()) {
                layoutParams.leftMargin = ScreenUtils.dpToPx(3);
                layoutParams.rightMargin = ScreenUtils.dpToPx(15);
            } else {
                layoutParams.leftMargin = ScreenUtils.dpToPx(15);
                layoutParams.rightMargin = ScreenUtils.dpToPx(3);
            }
            itemView.setLayoutParams(layoutParams);

            // Tapping the header reports a null selection to the listener.
            itemView.setOnClickListener(v -> {
                if (adapter != null && adapter.listener != null) {
                    adapter.listener.onTemplateSelected(null);
                }
            });
        }

        /**
         * Chooses one of two fixed background colours for the header, based on the flag.
         */
        public void setDarkBackground(boolean isDark) {
            if (isDark) {
                binding.viewBg.setBackgroundColor(Color.parseColor("#2a2a2a"));
            } else {
                binding.viewBg.setBackgroundColor(Color.parseColor("#e3dcd5"));
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<TemplateBean> holder, int position, @NonNull List<Object> payloads) {
        // A bind with no payload does a full rebind. Any payload only refreshes the download
        // indicators, without reloading the cover image.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (holder instanceof TemplateViewHolder) {
            TemplateViewHolder templateViewHolder = (TemplateViewHolder) holder;
            templateViewHolder.updateDownloadState(position, templates.get(position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<TemplateBean> holder, int position) {
        // Only template rows receive the item and click listeners. The placeholder and header rows
        // are refreshed from adapter flags instead.
        if (holder instanceof TemplateViewHolder) {
            holder.setClickListeners(position, templates.get(position));
        } else if (holder instanceof CollectHolder) {
            ((CollectHolder) holder).collectText.setSelected(!isNoneSelected);
        } else if (holder instanceof MarketViewHolder) {
            ((MarketViewHolder) holder).setDarkBackground(isMarketDark);
        }
    }

    /**
     * onTemplateSelected receives null when the market header is tapped, and onItemClick receives
     * long clicks on template rows.
     */
    public interface TemplateListener {
        void onTemplateSelected(TemplateBean templateBean);
        void onItemClick(int position, TemplateBean templateBean);
    }
}

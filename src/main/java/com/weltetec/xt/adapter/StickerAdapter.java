/*
 * Shows stickers in a horizontal RecyclerView as one flat list, `items`, built from grouped data,
 * from a plain sticker list or from search results. Null entries in `items` stand for non-sticker
 * cells: a leading market entry when `hasMarket` is set, or a single empty-state cell when a list
 * or search result is empty. Group-aware helpers translate adapter positions back into groups, and
 * `StickerViewHolder` uses them to pick margins and background colours. Selection is held in
 * `selectedSticker`, and rows are located by sticker name. Taps, reselections and long presses are
 * passed to a `StickerSelectListener`.
 */
package com.weltetec.xt.adapter;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerGroup;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.RoundConstraintLayout;

import app.billing.ResourceUseManager;
import app.billing.VipManager;
import app.ui.adapter.ClickableViewHolder;
import app.util.LanguageUtils;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class StickerAdapter extends RecyclerView.Adapter {

    /**
     * Source groups from the last `setGroups` call; the position helpers walk this list, so its
     * order must match the order of `items`.
     */
    public List<StickerGroup> groups = new ArrayList<>();
    /**
     * Flat list backing the adapter; a null entry is a market or empty-state placeholder, never a
     * sticker.
     */
    public List<StickerBean> items = new ArrayList<>();

    /**
     * Collects the name of every sticker bound so far; being a set, a sticker seen twice is stored
     * once, and nothing here removes entries.
     */
    public Set<String> selectedNames = new HashSet<>();

    public boolean hasMarket = false;// 是否需要商店入口

    /**
     * Set by `setStickerList` and cleared by the other two setters; with `searchListMode` also
     * false, the adapter is in grouped mode and the group start and end helpers apply.
     */
    public boolean stickerListMode;
    public boolean searchListMode;
    /**
     * Assigned only in `setGroups`; binding passes it to `StickerConfigManager` to refresh
     * download state and find cover images.
     */
    public StickerConfigManager.STICKER_TYPE stickerType;

    /**
     * Currently highlighted sticker, or null; change it through `setSelectedSticker` so the
     * affected rows get redrawn.
     */
    public StickerBean selectedSticker;
    public StickerGroup currentGroup;

    /**
     * 0: 贴纸
     * 1: 收藏
     * 2: 商店
     * */
    public final List<Integer> layoutIds = Arrays.asList(
        R.layout.item_edit_image_filter,// sticker
        R.layout.item_edit_collection,
        R.layout.item_edit_resource_market
    );

    /**
     * Receives selection events; when it is null, clicks and name-based selection do nothing.
     */
    public StickerSelectListener listener;

    public interface StickerSelectListener {
        void onStickerSelected(StickerBean sticker);
        void onStickerReselected(StickerBean sticker);
        void onStickerLongPressed(int index, StickerBean sticker);
    }

    // 按名字选中贴纸，找不到时清空选中
    public void selectStickerByName(String name) {
        // With no items loaded, returns early and leaves any previous selection untouched rather
        // than clearing it.
        if (items == null || items.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            setSelectedSticker(null);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            StickerBean sticker = items.get(i);
            // A match is reported to the listener only; this method does not assign
            // `selectedSticker` on a match.
            if (sticker == null || !name.equals(sticker.name)) {
                continue;
            }
            if (listener != null) {
                listener.onStickerSelected(sticker);
            }
            return;
        }
        // No item carries this name, so the highlight is removed.
        setSelectedSticker(null);
    }

    public void setSelectedSticker(StickerBean selectedSticker) {
        // Rows are found by sticker name, so the old row is computed before the field is
        // overwritten.
        int old = indexOfSticker(this.selectedSticker);
        int cur;
        // Passing the same reference again yields cur = -1, so only the old row is refreshed; e.g.
        // old = 4 and the same sticker gives one notify for row 4.
        if (this.selectedSticker != selectedSticker) {
            cur = indexOfSticker(selectedSticker);
        } else {
            cur = -1;
        }
        this.selectedSticker = selectedSticker;

        // Both -1 means nothing is visible to redraw; equal non-negative values cannot occur
        // because a different sticker with the same name maps to the same row.
        if (old == cur) {
            return;
        }

        if (old != -1) {
            notifyItemChanged(old);
        }
        if (cur != -1) {
            notifyItemChanged(cur);
        }
    }

    public final int indexOfSticker(StickerBean target) {
        if (items == null || target == null) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            StickerBean sticker = items.get(i);
            if (sticker == null) {
                continue;
            }
            // Compares by name, so a different object with the same name counts as found.
            if (sticker.name.equals(target.name)) {
                return i;
            }
        }

        return -1;
    }

    // 在items列表里找到这个name的index
    public int indexOfStickerName(String name) {
        if (name == null) {
            return -1;
        }

        // Same name search as `indexOfSticker`, but takes the name directly and does not guard
        // against a null `items`.
        for (int i = 0; i < items.size(); i++) {
            StickerBean sticker = items.get(i);
            if (sticker == null) {
                continue;
            }
            if (sticker.name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    public StickerGroup getGroupAt(int index) {
        // Skips the market placeholder so the index counts stickers only; position 0 with a market
        // becomes -1 and yields null.
        if (hasMarket) {
            index -= 1;
        }
        for (StickerGroup group : groups) {
            if (group.stickers == null) {
                continue;
            }
            // Subtracts group sizes until the index falls inside one; e.g. with a market and
            // groups of 3 and 4, position 5 becomes 4, then 1, which lands in the second group.
            if (index < group.stickers.size() && index >= 0) {
                return group;
            } else {
                if (index < 0) {
                    break;
                }
                index -= group.stickers.size();
            }
        }
        return null;
    }

    /**
     * True when the position is the first sticker of a group; e.g. with a market and groups of 3
     * and 4, position 4 becomes index 3, then 0 at the second group.
     */
    public boolean isGroupStart(int index) {
        if (hasMarket) {
            index -= 1;
        }

        if (stickerListMode || searchListMode) {
            return false;
        }

        for (StickerGroup group : groups) {
            // A group with null stickers subtracts nothing, so it shares its start with the next
            // group.
            if (index == 0) {
                return true;
            } else if (index < 0) {
                break;
            }

            if (group.stickers != null) {
                index -= group.stickers.size();
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type indexes `layoutIds` by ordinal: 0 is a sticker, 1 the empty-state cell and
        // 2 the market entry.
        StickerBean bean = items.get(position);

        // A null at position 0 in grouped mode is the market placeholder added by `setGroups`; a
        // null in list or search mode is the empty-state cell.
        if (bean == null && position == 0 && !stickerListMode && !searchListMode) {
            return StickerType.MARKET.ordinal();
        } else if (bean == null) {
            return StickerType.NONE.ordinal();
        }

        return StickerType.STICKER.ordinal();
    }

    /**
     * True for the last sticker of a group; e.g. with a market and groups of 3 and 4, position 3
     * becomes index 2, which equals 3 - 1.
     */
    public boolean isGroupEnd(int index) {
        if (hasMarket) {
            index -= 1;
        }

        if (stickerListMode || searchListMode) {
            return false;
        }

        for (StickerGroup group : groups) {
            if (group.stickers == null) {
                continue;
            }
            if (index == group.stickers.size() - 1) {
                return true;
            } else if (index < 0) {
                break;
            } else {
                index -= group.stickers.size();
            }
        }
        return false;
    }

    public boolean hasMarket() {
        return hasMarket;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setStickerList(List<StickerBean> stickers) {
        // Copies the list rather than keeping it; an empty list adds one null so the empty-state
        // cell is shown.
        stickerListMode = true;
        searchListMode = false;
        items.clear();
        items.addAll(stickers);
        if (stickers.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setGroups(StickerConfigManager.STICKER_TYPE type, List<StickerGroup> groups) {
        stickerListMode = false;
        searchListMode = false;
        stickerType = type;
        // Keeps the caller's list itself, so `getGroupAt` and the group start and end helpers read
        // whatever that list holds later, while `items` is only rebuilt here.
        this.groups = groups;
        items.clear();
        // The market placeholder must come first, since `getItemViewType` only treats a null at
        // position 0 as the market entry.
        if (hasMarket) {
            items.add(null);
        }
        for (StickerGroup group : groups) {
            if (group.stickers != null) {
                items.addAll(group.stickers);
            }
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSearchResults(List<StickerBean> stickers) {
        stickerListMode = false;
        searchListMode = true;
        items.clear();
        items.addAll(stickers);
        if (stickers.isEmpty()) {
            items.add(null);
        }
        notifyDataSetChanged();
    }

    public void setSelectListener(StickerSelectListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<StickerGroup> stickerGroupsData) {
        // Uses the type currently reported by `StickerConfigManager`.
        setGroups(StickerConfigManager.getCurrentType(), stickerGroupsData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public StickerAdapter() { }
    public StickerAdapter(boolean hasMarket) {
        this.hasMarket = hasMarket;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // `viewType` is an enum ordinal used directly as an index into `layoutIds`, so the enum
        // order and the list order must stay aligned.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutIds.get(viewType), parent, false);
        if (viewType == StickerType.MARKET.ordinal()) {
            return new MarketViewHolder(itemView, this);
        } else if (viewType == StickerType.NONE.ordinal()) {
            ViewGroup.LayoutParams p = itemView.getLayoutParams();
            // Stretches the empty-state cell to the full screen width so it fills the horizontal
            // list.
            p.width = ScreenUtils.getScreenWidth();
            itemView.setLayoutParams(p);
            return new NoneViewHolder(itemView);
        }

        return new StickerViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Market holders are not bound here; their click handler is set once in their constructor.
        if (holder instanceof StickerViewHolder) {
            StickerViewHolder h = (StickerViewHolder) holder;
            h.setClickListeners(position, items.get(position));
        } else if (holder instanceof NoneViewHolder) {
            NoneViewHolder h = (NoneViewHolder) holder;
            h.bindData(position);
        }
    }

    public static StickerConfigManager.STICKER_TYPE getStickerType(StickerAdapter adapter) {
        return adapter.stickerType;
    }

    public class StickerViewHolder extends ClickableViewHolder<StickerBean> {
        public final RoundConstraintLayout rootView;
        public final StickerAdapter adapter;

        public final ImageView coverView;
        public final TextView nameView;
        public final ImageView downloadView;
        public final ImageView proView;
        public final ImageView downloadingView;
        public final ImageView adjustView;
        public final ImageView collectedView;

        public final View maskView;
        public final View botColorView;

        public final ImageView defaultView;
        /**
         * Position of the last bind, checked by the asynchronous image callbacks.
         */
        public int position;

        public StickerViewHolder(@NonNull View itemView, StickerAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            nameView = itemView.findViewById(R.id.tv_name);
            coverView = itemView.findViewById(R.id.iv_cover);
            downloadView = itemView.findViewById(R.id.iv_download);
            downloadingView = itemView.findViewById(R.id.iv_downloading);
            proView = itemView.findViewById(R.id.iv_pro);
            maskView = itemView.findViewById(R.id.view_mask);
            adjustView = itemView.findViewById(R.id.iv_adjust);
            collectedView = itemView.findViewById(R.id.iv_collected);
            botColorView = itemView.findViewById(R.id.tv_bot_color);
            rootView = itemView.findViewById(R.id.rootView);
            defaultView = itemView.findViewById(R.id.ivDefault);
            adjustView.setImageResource(R.drawable.edit_tab_btn_edit);
        }

        @Override
        public void setClickListeners(final int position, final StickerBean item) {
            super.setClickListeners(position, item);
            // Stored before the image load starts so that callbacks arriving after this holder has
            // been recycled can see the position has changed.
            this.position = position;

            StickerGroup g = getGroupAt(position);

            {
                // Updates the item's download state before it is read further down to choose the
                // status icons.
                StickerConfigManager.refreshDownloadState(getStickerType(StickerAdapter.this), item);

                String previewUrl = StickerConfigManager.getCoverLocation(getStickerType(StickerAdapter.this), item);

                adapter.selectedNames.add(item.name);
                // Hidden while loading; `onLoadFailed` shows it as a fallback, and both callbacks
                // act only if the holder is still bound to this position.
                defaultView.setVisibility(View.INVISIBLE);
                Glide.with(itemView.getContext())
                        .load(previewUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (StickerViewHolder.this.position == position) {
                                    defaultView.setVisibility(View.VISIBLE);
                                }
                                // Returning false lets Glide go on with its normal handling, such
                                // as showing an error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (StickerViewHolder.this.position == position) {
                                    defaultView.setVisibility(View.INVISIBLE);
                                }
                                return false;
                            }
                        })
                        .into(coverView);
            }

            // 状态
            {
                // Exactly one status is shown: nothing when downloaded, a spinning icon while
                // downloading, otherwise a download button.
                if (item.downloadState == DownloadState.SUCCESS) {
                    downloadingView.setVisibility(View.GONE);
                    downloadView.setVisibility(View.GONE);
                    downloadingView.clearAnimation();
                } else if (item.downloadState == DownloadState.ING){
                    startRotateAnimation(downloadingView);
                    downloadingView.setVisibility(View.VISIBLE);
                    downloadView.setVisibility(View.GONE);
                } else {
                    downloadingView. setVisibility(View.GONE);
                    downloadingView.clearAnimation();
                    downloadView.setVisibility(View.VISIBLE);
                }
            }

            // 底色
            if (g != null && !TextUtils.isEmpty(item.colorStr)) {
                int color = Color.parseColor(item.colorStr);
                botColorView.setBackgroundColor(color);
                maskView.setBackgroundColor(color);
                maskView.setAlpha(0.4f);
            }

            collectedView.setVisibility(item.collected ? View.VISIBLE : View.GONE);
            nameView.setText(item.getDisplayNameByLanguage());

            // pro
            boolean showProIcon = item.proBean() && !VipManager.getInstance().isFeatureOpen();
            proView.setVisibility(showProIcon ? View.VISIBLE : View.GONE);

            // Uses `StickerBean` equality here, while `setSelectedSticker` finds rows by name.
            boolean isSelectedSticker = Objects.equals(item, StickerAdapter.this.selectedSticker);
            adjustView.setVisibility(isSelectedSticker ? View.VISIBLE : View.GONE);
            maskView.setVisibility(isSelectedSticker ? View.VISIBLE : View.GONE);

            updateMargins(position);
        }

        public void updateMargins(int position) {
            // The `position > 1` check keeps the group-start margin off the first positions, which
            // position 0 handles separately below.
            boolean groupStart = isGroupStart(position) && position > 1;
            boolean groupEnd = isGroupEnd(position);

            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            if (groupStart) {
                // In right-to-left locales the leading side is on the right, so the 9dp gap goes
                // to the right margin.
                if (LanguageUtils.isRtlLocale()) {
                    params.rightMargin = ScreenUtils.dpToPx(9f);
                } else {
                    params.leftMargin = ScreenUtils.dpToPx(9f);
                }
            } else {

                if (position == 0) {
                    if (LanguageUtils.isRtlLocale()) {
                        params.leftMargin = ScreenUtils.dpToPx(0f);
                        params.rightMargin = ScreenUtils.dpToPx(9f);
                    } else {
                        params.leftMargin = ScreenUtils.dpToPx(9f);
                        params.rightMargin = ScreenUtils.dpToPx(0f);
                    }
                } else {
                    params.leftMargin = ScreenUtils.dpToPx(0f);
                    params.rightMargin = ScreenUtils.dpToPx(0f);
                }

            }
            itemView.setLayoutParams(params);

            // Rounds the left and right corners by 10dp on every bind.
            int itemRadius = ScreenUtils.dpToPx(10f);
            float radius = itemRadius;
            rootView.setLR(radius);
            rootView.setRR(radius);
            rootView.invalidate();
        }

        @Override
        public void onItemClick(int position, StickerBean item) {
            // Tapping a new sticker reports a selection and marks it as used; tapping the selected
            // one reports a reselection instead.
            if (adapter.listener != null && !Objects.equals(item, adapter.selectedSticker)) {
                adapter.listener.onStickerSelected(item);
                ResourceUseManager.markUsed(item);
            } else if (adapter.listener != null && Objects.equals(item, adapter.selectedSticker)) {
                adapter.listener.onStickerReselected(item);
            }
        }

        @Override
        public void onItemLongClick(int position, StickerBean item) {
            if (adapter.listener != null) {
                adapter.listener.onStickerLongPressed(position, item);
            }
        }

        //----------------------------------------------------------------------
        public final void startRotateAnimation(View view) {
            // Cleared first so that rebinding restarts the spin rather than stacking animations.
            view.clearAnimation();
            // Spins a full turn around the view's centre every second, repeated 1000 times.
            RotateAnimation rotateAnim = new RotateAnimation(
                    0.0f,
                    360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            rotateAnim.setDuration(1000);
            rotateAnim.setRepeatCount(1000);
            view.startAnimation(rotateAnim);
        }
    }

    public static class NoneViewHolder extends RecyclerView.ViewHolder {
        public TextView collectView;

        public NoneViewHolder(@NonNull View itemView) {
            super(itemView);
            collectView = itemView.findViewById(R.id.tv_collect);
        }

        public void bindData(int position) {
            collectView.setSelected(true);
        }
    }

    public static class MarketViewHolder extends ClickableViewHolder<StickerBean> {
        public StickerAdapter adapter;

        public MarketViewHolder(View itemView, StickerAdapter adapter) {
            super(itemView);
            this.adapter = adapter;

            // Uses 15dp on the outer side and 3dp on the inner side, swapped in right-to-left
            // locales.
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            if (LanguageUtils.isRtlLocale()) {
                params.leftMargin = ScreenUtils.dpToPx(3f);
                params.rightMargin = ScreenUtils.dpToPx(15f);
            } else {
                params.leftMargin = ScreenUtils.dpToPx(15f);
                params.rightMargin = ScreenUtils.dpToPx(3f);
            }
            itemView.setLayoutParams(params);
            itemView.setOnClickListener(v->{
                if (adapter != null && adapter.listener != null) {
                    // The market entry reports a null sticker, which listeners receive as the
                    // market tap.
                    adapter.listener.onStickerSelected(null);
                }
            });
        }
    }

    /**
     * Declaration order sets the ordinals used as view types and as indexes into `layoutIds`;
     * reordering it changes which layout each cell inflates.
     */
    public enum StickerType {
        STICKER,
        NONE,
        MARKET,
    }

}

/*
 * Binds each item of a list to a BottomTabView tab, giving it a title, a text tint for the light
 * or dark theme, a new-tag badge, and a width and margins chosen by the layout flags. Selection by
 * click or by code goes through selectPosition or callSelectItem. Both first clear the item's
 * stored new tag, then ask the listener's onBeforeSelect, and mark the item selected only if it
 * returns true. The layout flags are read at bind time, so changing them shows only when rows are
 * bound again; of the setters, only setLightTheme rebinds by itself.
 */
package app.ui.adapter;

import androidx.appcompat.content.res.AppCompatResources;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.BottomTabView;

import app.config.NewTagManager;
import app.util.ScreenUtils;

import java.util.List;

public abstract class BottomTabAdapter<T> extends SelectableAdapter<T> {
    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Pixels on each side of every tab without a badge, so two such neighbours sit 2 × itemMargin
     * apart.
     */
    public int itemMargin = ScreenUtils.dpToPx(11);
    public boolean lightTheme;
    public boolean fillWidth = true;
    public boolean autoWidth = false;
    public boolean leadingInset = false;
    public int leadingMargin = 0;
    public boolean compact;
    /**
     * Namespace under which item ids are looked up in NewTagManager; both isFavorite and
     * clearFavorite use it.
     */
    public String storeKey = "menu";

    public void setItemMarginDp(int margin) {
        this.itemMargin = ScreenUtils.dpToPx(margin);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        notifyDataSetChanged();
    }

    public void setFillWidth(boolean fillWidth) {
        this.fillWidth = fillWidth;
    }

    /**
     * True only for a MenuBean whose id, as a decimal string, has a new tag under storeKey; every
     * other type gives false. The result drives both the badge and the zero margins in
     * updateLayout.
     */
    public final boolean isFavorite(T itemData) {
        if (itemData instanceof MenuBean) {
            MenuBean data = (MenuBean) itemData;
            String key = String.valueOf(data.id);
            return NewTagManager.isNewTag(storeKey, key);
        }

        return false;
    }

    public abstract String getTitle(T item);

    @Override
    public int indexOfItem(T item) {
        if (items == null || item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) { return i; }
        }
        return -1;
    }

    public void callSelectPosition(int position) {
        selectPosition(position, false);
    }

    @Override
    public void changeSelectPosition(int index) {
        // Out-of-range indices are ignored silently; this path skips both the listener and the tag
        // clearing.
        if (items != null && index >= 0 && index < items.size()) {
            T item = items.get(index);
            setSelectedItem(item);
        }
    }

    public void callSelectItem(T item) {
        int index = indexOfItem(item);
        if (item == null || index < 0) {
            return;
        }
        // The tag is cleared before the listener is asked, so it is gone even when onBeforeSelect
        // vetoes the selection.
        clearFavorite(index, item);

        boolean allow = true;
        if (listener != null) {
            allow = listener.onBeforeSelect(index, item, false);
        }
        if (allow) {
            setSelectedItem(item);
        }
    }

    public void selectPosition(int index, boolean byClick) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        // Same order as callSelectItem: clear the tag, ask the listener with byClick, then select
        // only on true.
        clearFavorite(index, items.get(index));

        boolean allow = true;
        if (this.listener != null) {
            allow = this.listener.onBeforeSelect(index, items.get(index), byClick);
        }
        if (allow) {
            setSelectedItem(items.get(index));
        }
    }

    public final void clearFavorite(int index, T item) {
        if (item instanceof MenuBean) {
            MenuBean menuBean = (MenuBean) item;
            // A negative index returns before the store is touched, because notifyItemChanged
            // needs a real row.
            if (index < 0) {
                return;
            }
            String key = String.valueOf(menuBean.id);
            if (NewTagManager.isNewTag(storeKey, key)) {
                NewTagManager.clearNewTag(storeKey, key);
                // Rebinds only this row, so its badge disappears and its margins switch back to
                // the non-badged ones.
                notifyItemChanged(index);
            }
        }
    }

    @Override
    public void setData(List<T> data) {
        super.setData(data);
    }

    @NonNull
    @Override
    public ClickableViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored; every row gets a fresh BottomTabView.
        BottomTabView tabView = new BottomTabView(parent.getContext());
        return new BottomTabViewHolder(tabView);
    }

    public void selectFirst() {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Selects directly, without the listener and without clearing the first item's tag.
        setSelectedItem(items.get(0));
    }

    public void setFirstItemInset(boolean firstItemInset) {
        this.leadingInset = firstItemInset;
    }

    public void setLeadingMarginDp(int margin) {
        this.leadingMargin = ScreenUtils.dpToPx(margin);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setAutoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
    }

    public class BottomTabViewHolder extends ClickableViewHolder<T> {
        public BottomTabView tabView;

        public BottomTabViewHolder(BottomTabView view) {
            super(view);
            this.tabView = view;
        }

        @Override
        public void onItemClick(int position, T item) {
            selectPosition(position, true);
        }

        /**
         * Width is derived from the screen. With fillWidth, a 1080 px screen and 4 items give 1080
         * / 6 = 180 px per tab. If dpToPx(44) is 132, the first tab gets a start margin of 48 and
         * the last an end margin of 48. Without fillWidth, each tab is 1080 / 4 = 270 px with no
         * margins.
         */
        public final void applyFillLayout(int position) {
            boolean isFirst = position == 0;
            boolean isLast = position == getItemCount() - 1;
            int width;
            if (fillWidth) {
                float calcWidth = ScreenUtils.getScreenWidth() * 1.0f / (getItemCount() + 2);
                // Below 44 dp per tab it returns early and leaves the holder's previous layout
                // params as they were.
                if (calcWidth < ScreenUtils.dpToPx(44)) {
                    return;
                }
                width = (int) calcWidth;
            } else {
                width = (int) (ScreenUtils.getScreenWidth() * 1.0f / getItemCount());
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Holders are recycled, so margins left from a first or last position must be reset
            // before the edge margins are applied.
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            if (fillWidth) {
                if (isFirst) {
                    layoutParams.setMarginStart(width - ScreenUtils.dpToPx(44));
                }
                if (isLast) {
                    layoutParams.setMarginEnd(width - ScreenUtils.dpToPx(44));
                }
            }
            layoutParams.width = width;
            itemView.setLayoutParams(layoutParams);
            tabView.setViewWidth(width);
        }

        public void updateLayout(int position, T data) {
            // Only a compact strip of at most 4 tabs uses the screen-derived widths; otherwise
            // each tab gets the fixed itemWidth and margins.
            boolean compactLayout = compact && getItemCount() <= 4;
            if (compactLayout) {
                applyFillLayout(position);
                return;
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.width = itemWidth;
            // Badged tabs get zero margins. With leadingInset, the first tab gets leadingMargin
            // instead, minus itemMargin when badged and floored at 0. For example, leadingMargin
            // 60 and itemMargin 33 give a start margin of 27.
            if (leadingInset && position == 0) {
                if (isFavorite(data)) {
                    layoutParams.setMarginStart(Math.max(0, leadingMargin - itemMargin));
                } else {
                    layoutParams.setMarginStart(leadingMargin);
                }
            } else if (isFavorite(data)) {
                layoutParams.setMarginStart(0);
            } else {
                layoutParams.setMarginStart(itemMargin);
            }
            if (isFavorite(data)) {
                layoutParams.setMarginEnd(0);
            } else {
                layoutParams.setMarginEnd(itemMargin);
            }
            itemView.setLayoutParams(layoutParams);
            tabView.setViewWidth(itemWidth);
        }

        @Override
        public void setClickListeners(int position, T item) {
            super.setClickListeners(position, item);
            if (item == null) {
                return;
            }
            // Acts as the bind step: the base class is called first, then text, tint, badge,
            // layout and finally the selection state are applied.
            int tintResId = lightTheme ? R.color.xt_selector_cam_new_menu_text_light : R.color.xt_selector_cam_new_menu_text_dark;
            ColorStateList tint = AppCompatResources.getColorStateList(itemView.getContext(), tintResId);
            tabView.setTextColor(tint);
            tabView.setText(getTitle(item));
            // Reset on every bind because a recycled view may still show the badge of its previous
            // item.
            tabView.setNewTagVisible(false);
            if (isFavorite(item)) {
                tabView.setNewTagVisible(true);
            }
            updateLayout(position, item);

            // Overrides the width from updateLayout with the measured text width but keeps its
            // margins. For example, text of 90 px with dpToPx(1) = 3 is raised to the 96 px
            // minimum. That gives 96 + 120 + 3 = 219 px with a badge, or 99 px without.
            if (BottomTabAdapter.this.autoWidth) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // The tab is measured in its selected state so the width fits that state; the real
                // state is restored at the end of the bind.
                tabView.setSelected(true);
                tabView.measureTab(widthSpec, heightSpec);
                int width = tabView.getTextMeasuredWidth();
                width = Math.max(ScreenUtils.dpToPx(32), width);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                int dividerWidth = ScreenUtils.dpToPx(1);
                if (isFavorite(item)) {
                    layoutParams.width = width + ScreenUtils.dpToPx(20) * 2 + dividerWidth;
                } else {
                    layoutParams.width = width + dividerWidth;
                }
                itemView.setLayoutParams(layoutParams);
            }

            // Must come last, since the autoWidth step forced the tab into the selected state.
            tabView.setSelected(isSelected(item));
        }
    }
}

/*
 * Shows a tab strip in a RecyclerView. Up to three tabs with no data (last edit, collection, shop)
 * come first, then one tab per data item. getItemCount adds getExtraItemCount to the item count,
 * and onBindViewHolder maps each adapter position back to an item index, passing null for the
 * leading buttons. TabViewHolder.bind draws a null slot as an icon from getPositionIconRes and a
 * data slot as its getItemName text, sized from the measured text. Both clicks and selectItem ask
 * the listener's onBeforeSelect before changeSelectPosition; selectItem adds the extra count
 * first, because it takes a data index.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BaseGroup;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.view.ResTabView;

import app.util.ScreenUtils;

import java.util.List;

public abstract class BaseTabAdapter<T> extends SelectableAdapter<T> {

    /**
     * This field is not read by bind, which declares its own local itemWidth.
     */
    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Margin applied to both the start and end of each tab by setItemWidth.
     */
    public int itemMargin = ScreenUtils.dpToPx(2.5f);
    public int textColor = Color.parseColor("#595959");
    /**
     * Any value above zero is passed to setTextScale; zero or below resets the scale to 1.
     */
    public float widthRatio = -1f;
    public boolean transparentIcons = false;
    public boolean hasCollectionButton = true;
    public boolean hasHeader;
    public boolean edgeBackground;
    public int edgeBgColor;
    public int firstBgResId;
    public int lastBgResId;
    public boolean hasShopButton = false;

    @NonNull
    @Override
    public BaseTabAdapter<T>.TabViewHolder onCreateViewHolder(@NonNull  ViewGroup parent, int viewType) {
        ResTabView tabView = new ResTabView(parent.getContext());
        return new TabViewHolder(tabView);
    }

    public abstract String getItemName(T item);

    /**
     * Binds one tab; holders are recycled, so bind first resets the badge, background and
     * selection views before setting them again.
     */
    public class TabViewHolder extends ClickableViewHolder<T> {

        public ResTabView tabView;

        public TabViewHolder(ResTabView tabView) {
            super(tabView);
            this.tabView = tabView;
        }

        @Override
        public void onItemClick(int position, T data) {
            // With no listener the tab is selected straight away, and this includes the icon-only
            // tabs with null data.
            if (listener == null || listener.onBeforeSelect(position, data, true)) {
                changeSelectPosition(position);
            }
        }

        /**
         * Reuses the view's current params or creates WRAP_CONTENT by MATCH_PARENT ones, then
         * overwrites the width and both margins on every bind.
         */
        public void setItemWidth(View itemView, int width) {
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            lp.width = width;
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);

            itemView.setLayoutParams(lp);
        }

        @Override
        public void bind(int position, T data) {
            super.bind(position, data);
            if (widthRatio > 0) {
                tabView.setTextScale(widthRatio);
            } else {
                tabView.setTextScale(1f);
            }
            tabView.newView.setVisibility(View.GONE);
            if (data instanceof BaseGroup) {
                BaseGroup group= (BaseGroup) data;
                // NewPackManager lists the new packs already opened; only the others get the badge.
                if (group.newPack && !NewPackManager.containsPack(group.type, group.name)) {
                    tabView.newView.setVisibility(View.VISIBLE);
                }
            }

            if (data == null) { // extra buttons (last edit / collection / shop) carry no data
                tabView.setTabText("", transparentIcons);

                // Null data only occurs in the leading extra slots, so the position alone decides
                // which button icon to draw.
                int iconRes = getPositionIconRes(position);
                tabView.setIcon(iconRes);
            } else {
                String name = getItemName(data);
                tabView.setTabText(name, transparentIcons);
                tabView.setIcon(-1);
            }

            boolean selected = isPositionSelected(position);
            tabView.setSelected(selected);
            // Cleared to 0 first so that a recycled holder does not keep the edge styling of its
            // previous position.
            tabView.setBgViewResId(0);
            tabView.setBgViewBgColor(0);
            if (edgeBackground) {
                // With edgeBackground set, position 0 gets firstBgResId, the last position gets
                // lastBgResId, and every position in between gets edgeBgColor.
                if (position == 0 || position == getItemCount() - 1) {
                    if (position == 0) {
                        tabView.setBgViewResId(firstBgResId);
                    } else {
                        tabView.setBgViewResId(lastBgResId);
                    }
                } else {
                    tabView.setBgViewBgColor(edgeBgColor);
                }
            }
            // 46dp is the width of icon-only tabs, and of data tabs whose name is null.
            final int itemWidth = ScreenUtils.dpToPx(46);
            tabView.selectedView.setVisibility(View.GONE);
            if (data != null) {
                tabView.selectedView.setVisibility(isPositionSelected(position) ? View.VISIBLE : View.GONE);
                String name = getItemName(data);
                Paint textPaint = tabView.textView.getPaint();
                // The width is the measured text plus 20dp; at a density of 2, a name measuring
                // 60px gives 40 + 60 = 100px.
                int width = name == null ? itemWidth : (int) (ScreenUtils.dpToPx(20) + textPaint.measureText(name));
                ViewGroup.LayoutParams layoutParams = tabView.selectedView.getLayoutParams();
                layoutParams.width = width;
                tabView.selectedView.setLayoutParams(layoutParams);
                // The new badge needs room beside the text, so the item grows by 12dp (24px at
                // density 2), while the selected underline keeps the text width.
                if (tabView.newView.getVisibility() == View.VISIBLE) { // 新上架座位偏移对象
                    width += ScreenUtils.dpToPx(12);
                }
                setItemWidth(tabView, width);
            } else {
                setItemWidth(tabView, itemWidth);
            }
        }



    }

    /**
     * Counts the leading data-less slots; for example header and shop enabled with collection
     * disabled gives 2.
     */
    public int getExtraItemCount() {
        int count = 0;
        if (hasHeader) count++;
        if (hasCollectionButton) count++;
        if (hasShopButton) count++;
        return count;
    }

    /**
     * Resolves the icon from the enabled flags in the fixed order header, collection, shop. With
     * no header and no collection, position 0 is the shop. With a header and no collection,
     * position 1 is the shop.
     */
    public final int getPositionIconRes(int position) {
        if (position == 0) {
            return hasHeader ? getLastEditIconRes() : hasCollectionButton ? getCollectionIconRes() : getShopIconRes();
        } else if (position == 1) {
            return hasHeader ? (hasCollectionButton ? getCollectionIconRes() : getShopIconRes()) : getShopIconRes();
        } else {
            return getShopIconRes();
        }
    }

    public final int getCollectionIconRes() {
        return transparentIcons ? R.drawable.xt_selector_collection_transparent : R.drawable.xt_selector_collection;
    }

    public final int getShopIconRes() {
        return R.drawable.makeup_tab_btn_shop;
    }

    public final int getLastEditIconRes() {
        return transparentIcons ? R.drawable.xt_selector_last_edit_transparent : R.drawable.xt_selector_last_edit;
    }

    public void setEdgeBgColor(int edgeBgColor) {
        this.edgeBgColor = edgeBgColor;
    }

    public void setFirstBgRes(int firstBgResId) {
        this.firstBgResId = firstBgResId;
    }

    public void setCollectionEnabled(boolean enabled) {
        hasCollectionButton = enabled;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public void setLastBgRes(int lastBgResId) {
        this.lastBgResId = lastBgResId;
    }

    /**
     * This is the only setter here that rebinds every row; after the others the caller has to
     * refresh the adapter.
     */
    public void setTransparentIcons(boolean transparentIcons) {
        this.transparentIcons = transparentIcons;
        notifyDataSetChanged();
    }

    public void setEdgeBackground(boolean edgeBackground) {
        this.edgeBackground = edgeBackground;
    }

    public boolean hasShopButton() {return hasShopButton;}

    public void setShopButtonEnabled(boolean enabled) {hasShopButton = enabled;}

    /**
     * Takes a data index, and passes false as the callback flag to onBeforeSelect.
     */
    public void callSelectPosition(int position) {
        selectItem(position, false);
    }

    @Override
    public int getItemCount() {
        // Null items gives 0 even when extra buttons are enabled, so nothing is shown until data
        // is set.
        return items == null ? 0 : items.size() + getExtraItemCount();
    }

    @Override
    public void onBindViewHolder(@NonNull  ClickableViewHolder<T> holder, int position) {
        // The extra count is subtracted to find the item. With 2 extra slots, position 1 binds
        // null and position 2 binds items.get(0).
        holder.bind(position, (position - getExtraItemCount()) >= 0 ? items.get(position - getExtraItemCount()) : null);
    }

    @Override
    public void setData(List<T> data) {
        super.setData(data);
    }

    public void selectItem(int position, boolean callback) {
        // Bounds are checked against the data list, not the adapter count.
        if (items == null || position < 0 || position >= items.size()) return;
        // Converts a data index to an adapter position; with header and collection enabled, index
        // 0 becomes position 2.
        int adapterPosition = position + getExtraItemCount();
        if (listener == null || listener.onBeforeSelect(adapterPosition, items.get(position), callback)) {
            changeSelectPosition(adapterPosition);
        }
    }

}

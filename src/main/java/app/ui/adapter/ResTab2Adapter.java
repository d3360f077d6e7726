/*
 * Shows a strip of ResTabView2 tabs whose title and icon come from the subclass, with the text
 * optionally hidden. On each bind, layoutItem picks the sizing. A scrollable strip goes through
 * layoutAdaptive; a compact strip of at most 4 tabs splits the screen equally; anything else uses
 * the fixed itemWidth with itemMargin on each side. selectPosition asks the listener's
 * onBeforeSelect and calls changeSelectPosition only on true.
 */
package app.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.view.ResTabView2;

import app.util.ScreenUtils;

public abstract class ResTab2Adapter<T> extends SelectableAdapter<T> {
    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Pixels on each side of a tab; setItemMargin takes pixels too, with no dp conversion.
     */
    public int itemMargin = ScreenUtils.dpToPx(11);
    public int leftPadding;
    public int rightPadding;
    public boolean compact;
    public boolean hideText;
    public boolean scrollable;

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setHideText(boolean hideText) {
        this.hideText = hideText;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public void selectPosition(int index) {
        selectPosition(index, false);
    }

    /**
     * Out-of-range indices and a missing list return without calling the listener.
     */
    public void selectPosition(int index, boolean byClick) {
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        boolean allow = true;
        if (this.listener != null) {
            allow = this.listener.onBeforeSelect(index, items.get(index), byClick);
        }
        if (allow) {
            changeSelectPosition(index);
        }
    }

    @NonNull
    @Override
    public ClickableViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ResTabView2 tabView = new ResTabView2(parent.getContext());
        return new ResTab2ViewHolder(tabView);
    }

    public abstract String getTitle(T item);

    public abstract int getIcon(T item);

    public class ResTab2ViewHolder extends ClickableViewHolder<T> {
        public ResTabView2 tabView;

        public ResTab2ViewHolder(ResTabView2 view) {
            super(view);
            this.tabView = view;
        }

        @Override
        public void onItemClick(int position, T item) {
            selectPosition(position, true);
        }

        /**
         * Compares the full strip width with the screen. With itemWidth 150, itemMargin 30, 5 tabs
         * and paddings of 40 + 40, the total is (150 + 60) × 5 + 80 = 1130. On a 1080 px screen
         * that does not fit, and with more than 4 tabs no layout is applied.
         */
        public void layoutAdaptive() {
            int itemMargin = ResTab2Adapter.this.itemMargin * 2;
            int itemAreaWidth = (ResTab2Adapter.this.itemWidth + itemMargin) * getItemCount();
            int hPadding = ResTab2Adapter.this.leftPadding + ResTab2Adapter.this.rightPadding;
            int totalWidth = itemAreaWidth + hPadding;
            int screenWidth = ScreenUtils.getScreenWidth();
            if (screenWidth >= totalWidth) {
                layoutFixedMargin();
            } else {
                // In this branch the holder keeps whatever layout params it already had, possibly
                // from an earlier bind.
                if (getItemCount() > 4) {
                    // do nothing, let it overflow
                } else {
                    // layout each item with same width to fit screen
                    layoutEqualWidth();
                }
            }
        }

        public void layoutFixedMargin() {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.setMarginStart(ResTab2Adapter.this.itemMargin);
            layoutParams.setMarginEnd(ResTab2Adapter.this.itemMargin);
            layoutParams.width = ResTab2Adapter.this.itemWidth;
            itemView.setLayoutParams(layoutParams);
        }

        /**
         * The space inside the paddings is split by integer division, so the remainder is dropped.
         * For example, (1080 − 40 − 40) / 4 = 250 px per tab, with margins zeroed so the tabs fill
         * the row exactly.
         */
        public void layoutEqualWidth() {
            int screenWidth = ScreenUtils.getScreenWidth();
            int totalWidth = screenWidth - ResTab2Adapter.this.leftPadding - ResTab2Adapter.this.rightPadding;
            int width = totalWidth / getItemCount();
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width = width;
            layoutParams.setMarginStart(0);
            layoutParams.setMarginEnd(0);
            itemView.setLayoutParams(layoutParams);
        }

        public void layoutItem() {
            // scrollable takes precedence over compact.
            if (ResTab2Adapter.this.scrollable) {
                layoutAdaptive();
                return;
            }
            boolean compactLayout = ResTab2Adapter.this.compact && getItemCount() <= 4;
            if (compactLayout) {
                layoutEqualWidth();
            } else {
                layoutFixedMargin();
            }
        }

        @Override
        public void setClickListeners(int position, T item) {
            super.setClickListeners(position, item);
            if (item == null) {
                return;
            }

            tabView.setText(getTitle(item));
            tabView.setIcon(getIcon(item));
            // Selection is read by position here, whereas selectPosition changes it by index
            // through changeSelectPosition.
            tabView.setSelected(isPositionSelected(position));
            tabView.setHideText(ResTab2Adapter.this.hideText);

            layoutItem();
        }
    }
}

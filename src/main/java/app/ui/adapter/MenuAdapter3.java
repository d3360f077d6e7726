/*
 * Drives a menu list of MenuBean rows on top of SelectableAdapter, which holds items, the selected
 * item and listener. Selection reaches setSelectedItem either directly or, for user clicks and
 * most programmatic helpers, after markItemUsed drops the item's new tag and listener's
 * onBeforeSelect approves. Each bind rebuilds a MenuView's look from the bean, the new-tag store,
 * the VIP state and the asset download state, then sets the row's margins from the layout fields.
 * Those public fields are read at bind or create time, so changing them affects a row only when it
 * is next bound or created.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.MenuView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.menu.config.MenuConfig;
import app.config.NewTagManager;
import app.billing.VipManager;
import app.util.ClickThrottle;
import app.util.ScreenUtils;

import java.util.List;

/**
 * Menu adapter over MenuBean rows. Every select helper except selectItemById and selectItemAt
 * first clears the item's new tag and then asks listener, whose false return vetoes
 * the selection.
 */
public class MenuAdapter3 extends SelectableAdapter<MenuBean> {
    /**
     * Width given to every row in applyMargins; stays WRAP_CONTENT unless setItemWidth or
     * setVisibleCount sets a pixel value.
     */
    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * itemStyle, largeText and hasBadge only reach the MenuView constructor in onCreateViewHolder,
     * so changing them after views exist does not restyle those views.
     */
    public boolean itemStyle = true;
    /**
     * When true, a pro item shows the pro badge while the VIP feature is closed, unless its new
     * tag is showing.
     */
    public boolean proCheckEnabled = false;
    public boolean editModeEnabled = false;
    /**
     * Enables the download indicator for items whose id MenuConfig maps to an asset type.
     */
    public boolean assetsCheckEnabled = false;
    public boolean hasBadge;
    public boolean highlightSelected = false;
    public boolean keepSelection = false;
    /**
     * Stored in pixels: 12dp is converted once when the adapter is built and applied to both sides
     * of each row.
     */
    public int itemMargin = ScreenUtils.dpToPx(12);
    public boolean clickEnabled = true;
    public boolean largeText = false;
    /**
     * Read only when a view is created: true resets the MenuView's top icon margins.
     */
    public boolean useCompactView;

    public OnItemBoundListener itemBoundListener;
    public boolean fullWidthWhenFew;
    public boolean startMarginFirst = false;
    public int firstItemMargin = 0;

    /**
     * Namespace for NewTagManager keys; each item's key is its id as a string, so menus with
     * different keys track new tags separately.
     */
    public String usageKey = "menu";

    public void setItemBoundListener(OnItemBoundListener itemBoundListener) {
        this.itemBoundListener = itemBoundListener;
    }

    public interface OnItemBoundListener {
        void onItemBound(int position, MenuBean item, MenuView view);
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    /**
     * With notifyImmediately false, the list and selected position are replaced in place and
     * nothing is notified, so the caller must notify before the rows reflect the new data.
     */
    public void setDataList(List<MenuBean> data, boolean notifyImmediately) {
        if (notifyImmediately) {
            super.setData(data);
        } else {
            super.items = data;
            super.selectedPosition = RecyclerView.NO_POSITION;
        }
    }

    public void setFirstItemMargin(int dp) {
        // The dp value is converted to px and used only for row 0, and only when startMarginFirst
        // is true.
        this.firstItemMargin = ScreenUtils.dpToPx(dp);
    }

    public void setFullWidthWhenFew(boolean fullWidthWhenFew) {
        this.fullWidthWhenFew = fullWidthWhenFew;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    @Deprecated
    public void setLargeText(boolean largeText) {
        this.largeText = largeText;
    }

    /**
     * 传入的值是dp
     */
    public void setItemMargin(int itemMargin) {
        // Stored in px, the unit applyMargins writes into the layout params.
        this.itemMargin = ScreenUtils.dpToPx(itemMargin);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Items share the screen width without margins, so that n of them show across the list.
     */
    public void setVisibleCount(int n) {
        itemMargin = 0;
        // Integer division: a 1080px screen with n = 4 gives 270px rows, while n = 0 throws
        // ArithmeticException.
        setItemWidth(ScreenUtils.getScreenWidth() / n);
    }

    public void setUsageKey(String usageKey) {
        this.usageKey = usageKey;
    }

    /**
     * Selects directly, without clearing the new tag or consulting listener.
     * selectById is the variant that goes through both.
     */
    public MenuBean selectItemById(int id) {
        if (items == null) {
            return null;
        }
        MenuBean item = null;
        // The first match wins when ids repeat; if nothing matches, null is returned and the
        // selection is left as it is.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                item = items.get(i);
                break;
            }
        }
        if (item == null) {
            return null;
        }
        setSelectedItem(item);
        return item;
    }

    /**
     * Out-of-range positions or a null list return null and leave the selection as it is; like
     * selectItemById, this skips the new tag and listener.
     */
    public MenuBean selectItemAt(int position) {
        if (items == null) {
            return null;
        }
        if (position < 0 || position >= items.size()) {
            return null;
        }
        MenuBean item = items.get(position);
        setSelectedItem(item);
        return item;
    }

    public void setAssetsCheckEnabled(boolean assetsCheckEnabled) {
        this.assetsCheckEnabled = assetsCheckEnabled;
    }

    public void setEditModeEnabled(boolean editModeEnabled) {
        this.editModeEnabled = editModeEnabled;
    }

    public void setProCheckEnabled(boolean proCheckEnabled) {
        this.proCheckEnabled = proCheckEnabled;
    }

    /**
     * A null list or an out-of-range position hands null to setSelectedItem without asking
     * listener; a valid position takes the usual tag-clearing and listener path with byUser false.
     */
    public void callSelectPosition(int position) {
        if (items == null) {
            setSelectedItem(null);
            return;
        }
        if (position < 0 || position >= items.size()) {
            setSelectedItem(null);
            return;
        }
        MenuBean item = items.get(position);
        this.markItemUsed(position, item);
        if (listener == null || listener.onBeforeSelect(position, item, false)) {
            setSelectedItem(item);
        }
    }

    public void selectNext() {
        if (items == null) {
            return;
        }
        int pos = indexOfItem(selectedItem);
        if (pos < 0 || pos == items.size() - 1) {
            return;
        }
        // A divider next in line is skipped unless it is the last row: with [A, B, divider, C] and
        // B selected, pos goes 1 to 2 to 3 and C is selected, while a divider at the end gets
        // selected itself.
        if (getItem(pos + 1) instanceof DivideMenuBean && pos + 1 < items.size() - 1) {
            pos++;
        }
        pos++;
        callSelectPosition(pos);
    }

    public void selectPrevious() {
        int pos = indexOfItem(selectedItem);
        if (pos <= 0) {
            return;
        }
        // Mirror of selectNext: a divider is stepped over only when it is not at index 0, so
        // [divider, A] with A selected picks the divider.
        if (getItem(pos - 1) instanceof DivideMenuBean && pos - 1 > 0) {
            pos--;
        }
        pos--;
        callSelectPosition(pos);
    }

    public void selectItem(MenuBean item) {
        int index = indexOfItem(item);
        // A null item or one not in the list is ignored.
        if (item != null && index >= 0) {
            this.markItemUsed(index, item);
            if (listener == null || listener.onBeforeSelect(index, item, false)) {
                setSelectedItem(item);
            }
        }
    }

    /**
     * Returns true whenever the id is found, even if listener vetoes; false only for a null list
     * or an unknown id.
     */
    public boolean selectById(int id) {
        if (items == null) {
            return false;
        }
        MenuBean item = null;
        int position = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                item = items.get(i);
                position = i;
                break;
            }
        }
        if (item == null) {
            return false;
        }
        this.markItemUsed(position, item);
        if (listener == null || listener.onBeforeSelect(position, item, false)) {
            setSelectedItem(item);
        }
        return true;
    }

    /**
     * notifyItemChanged runs only when a tag was actually cleared, so the row rebinds without its
     * new badge; a null item or negative position does nothing.
     */
    public final void markItemUsed(int position, MenuBean item) {
        if (item != null && position >= 0) {
            String newTagKey = String.valueOf(item.id);
            if (NewTagManager.isNewTag(usageKey, newTagKey)) {
                NewTagManager.clearNewTag(usageKey, newTagKey);
                notifyItemChanged(position);
            }
        }
    }

    /**
     * 如果id在列表当中找到了，则返回在列表当中的位置
     * 如果id在列表当中没有找到，则返回-1
     */
    public int indexOfId(int id) {
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getPosition(MenuBean menuBean) {
        return indexOfItem(menuBean);
    }

    /**
     * Same search as indexOfId, but returns position and item together, or null when the id is
     * absent or the list is null or empty.
     */
    public Pair<Integer, MenuBean> findPositionAndItem(int id) {
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == id) {
                    return new Pair<>(i, items.get(i));
                }
            }
        }
        return null;
    }

    /**
     * Measures each item with a scratch MenuView to spread the spare part of visibleWidth as
     * itemMargin, then rebinds all rows.
     */
    public void adjustMarginToFit(Context context, int visibleWidth) {
        if (items == null) {
            return;
        }
        // Assumed horizontal padding per item, 10dp on each side, counted in width but not in
        // contentWidth.
        int hPadding = ScreenUtils.dpToPx(10) * 2;

        MenuView menuView = new MenuView(context, true);
        // The badge is shown so that the measured width includes room for it.
        menuView.setProVisible(true);

        // index of the first item that no longer fits, 0 when all items fit
        float fitCount = 0;
        int contentWidth = 0;
        int width = 0;
        for (int i = 0; i < items.size(); i++) {
            menuView.setText(items.get(i).name);
            menuView.setDrawable(items.get(i).iconId);
            // Both specs are 0, meaning UNSPECIFIED, so each item is measured at its natural size.
            menuView.measure(0, 0);
            contentWidth += menuView.getMeasuredWidth();
            width += menuView.getMeasuredWidth() + hPadding;
            if (width >= visibleWidth) {
                fitCount = i;
                break;
            }
        }
        // An empty list leaves contentWidth at 0 and returns before any division.
        if (contentWidth <= 0) {
            return;
        }
        float effectiveCount = fitCount - 0.3f;
        // With 1000px visible, 600px of measured content and the overflow found at index 4,
        // effectiveCount is 3.7 and each side margin becomes 400 / 3.7 * 0.5 = 54px. When every item
        // fits, effectiveCount is -0.3 and the spare width is spread over items.size() instead. A first
        // item that alone reaches visibleWidth also leaves fitCount at 0 and takes that branch.
        itemMargin = (int) ((visibleWidth - contentWidth) / (effectiveCount < 0 ? items.size() : effectiveCount) * 0.5f);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MenuView itemView = new MenuView(parent.getContext(), itemStyle, largeText, hasBadge);
        if (useCompactView) {
            itemView.resetTopIconMargins();
        }
        return new MenuViewHolder(itemView);
    }

    /**
     * Binds one MenuView and handles its clicks; subclasses override bind, applyMargins and
     * onItemClick.
     */
    public class MenuViewHolder extends ClickableViewHolder<MenuBean> {

        public MenuView menuView;

        public MenuViewHolder(MenuView itemView) {
            super(itemView);
            this.menuView = itemView;
        }

        @Override
        public void bind(int position, MenuBean item) {
            super.bind(position, item);
            // The normal icon is set first and replaced by getUnableRes when the item is disabled;
            // disabled text is drawn at 0.3 alpha.
            menuView.setDrawable(item.iconId);
            if (item instanceof EnableMenuBean) {
                EnableMenuBean enableMenuBean = (EnableMenuBean) item;
                menuView.setEnabled(enableMenuBean.isEnable());
                if (!enableMenuBean.isEnable()) {
                    menuView.setDrawable(enableMenuBean.getUnableRes());
                }
                float alpha = enableMenuBean.isEnable() ? 1f : 0.3f;
                menuView.setTextAlpha(alpha);
            } else {
                // Other beans reset enabled state and alpha because holders are reused across
                // items.
                menuView.setEnabled(true);
                menuView.setTextAlpha(1f);
            }
            menuView.setText(item.name);
            menuView.setSelected(isSelected(item));
            menuView.setEditDotVisible(editModeEnabled && item.hasEdit);

            String newTagKey = String.valueOf(item.id);
            boolean showNew = NewTagManager.isNewTag(usageKey, newTagKey);
            menuView.setNewTagVisible(showNew);
            // The pro badge needs a pro item, proCheckEnabled and a closed VIP feature, and gives
            // way to the new tag when both apply.
            menuView.setProVisible(item.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen() && !showNew);

            AssetsType assetsType = MenuConfig.assetsTypeOf(item.id);
            if (assetsType != null && assetsCheckEnabled) {
                boolean downloaded = AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                boolean showDownload = !downloaded;
                // The second argument is true only while a not-yet-downloaded asset is
                // downloading.
                boolean selected = !downloaded && AssetsDeliveryManager.getInstance().isDownloading(assetsType);
                menuView.setDownloadIcon(showDownload, selected);
            } else {
                menuView.setDownloadIcon(false, false);
            }

            applyMargins(position, item);
            // Called last, so the listener can override anything bind set.
            if (itemBoundListener != null) {
                itemBoundListener.onItemBound(position, item, menuView);
            }
        }

        public void applyMargins(int position, MenuBean item) {
            // With five or fewer rows, each row takes an equal share of the screen width with no
            // margins: 4 rows on 1080px are 270px each.
            if ((fullWidthWhenFew) && getItemCount() <= 5) {
                applyFullWidth(position, item);
                return;
            }

            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            // A view that has not been laid out has no params, so fresh WRAP_CONTENT ones are
            // created.
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // firstItemMargin replaces only the start margin of row 0.
            if (startMarginFirst && position == 0) {
                lp.setMarginStart(firstItemMargin);
            } else {
                lp.setMarginStart(itemMargin);
            }
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }

        public void applyFullWidth(int position, MenuBean item) {
            int width = (int) (1f * ScreenUtils.getScreenWidth() / MenuAdapter3.this.getItemCount());
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = width;
            menuView.setLayoutParams(lp);
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            // Clicks inside the 100 interval checked by ClickThrottle are dropped before any other
            // check.
            if (!ClickThrottle.isIntervalElapsed(100)) {
                return;
            }
            // A click on the selected row, or any click while clickEnabled is false, does nothing;
            // otherwise the tag is cleared and listener is asked with byUser true.
            if (clickEnabled && !isSelected(item)) {
                MenuAdapter3.this.markItemUsed(position, item);
                if (listener == null || listener.onBeforeSelect(position, item, true)) {
                    setSelectedItem(item);
                }
            }
        }
    }

    public void setStartMarginFirst(boolean marginFirst) {
        this.startMarginFirst = marginFirst;
    }
}

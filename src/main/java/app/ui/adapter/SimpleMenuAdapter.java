/*
 * Binds MenuBean entries to SimpleMenuView rows, each showing its icon, name, selection, edit dot,
 * new tag, pro badge and asset download state. New tags are stored through NewTagManager under
 * recordKey plus the menu id, and are cleared whenever an item is selected by click, index or
 * object. Each selection path asks the listener's onBeforeSelect, when a listener is set, before
 * calling setSelectedItem. Row widths come either from fixed margins or, for five items or fewer
 * with equalWidthWhenFew set, from an equal share of the screen width.
 */
package app.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.SimpleMenuView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.VipManager;
import app.config.NewTagManager;
import app.menu.config.MenuConfig;
import app.util.ClickThrottle;
import app.util.ScreenUtils;

import java.util.List;

public class SimpleMenuAdapter extends SelectableAdapter<MenuBean> {

    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    //true:显示icon ; false: 只显示name
    public boolean showIcon = true;
    public boolean showProBadge = false;
    public boolean editMode = false;
    public boolean assetsCheckEnabled = false;
    public boolean disabledFlag = false;
    public boolean hideSelected = false;
    public int itemMargin = ScreenUtils.dpToPx(12);
    public boolean clickable = true;
    /**
     * Namespace for the NewTagManager lookups, so adapters with different keys track new tags
     * separately.
     */
    public String recordKey = "menu";
    public boolean showName = false;
    public boolean showLabel;
    public boolean useFirstMargin = false;
    public int firstMargin = 0;
    public boolean equalWidthWhenFew;
    public boolean useSimpleStyle;
    /**
     * Called at the end of every bind, so it can override anything the adapter set on the view.
     */
    public OnMenuBindListener itemBindListener;

    public void callSelectPosition(int position) {
        // An out-of-range index, including any index while items is null, clears the selection
        // instead of doing nothing.
        if (items == null || position < 0 || position >= items.size()) {
            setSelectedItem(null);
            return;
        }
        final MenuBean data = items.get(position);
        clearNewMark(position, data);
        if (listener == null || listener.onBeforeSelect(position, data, false)) {
            setSelectedItem(data);
        }
    }

    public void selectMenu(MenuBean data) {
        int position = indexOfItem(data);
        // Null data, or data not found by indexOfItem, is ignored and leaves both the new tag and
        // the selection unchanged.
        if (data == null || position < 0) return;
        clearNewMark(position, data);
        if (listener == null || listener.onBeforeSelect(position, data, false)) {
            setSelectedItem(data);
        }
    }

    public final void clearNewMark(int position, MenuBean data) {
        if (data != null && position >= 0) {
            final String id = String.valueOf(data.id);
            // Only a row whose tag was actually set gets notifyItemChanged, so selecting an item
            // that is already seen causes no rebind.
            if (NewTagManager.isNewTag(recordKey, id)) {
                NewTagManager.clearNewTag(recordKey, id);
                notifyItemChanged(position);
            }
        }
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // showIcon, showName and showLabel are read only here, so changing them later affects only
        // views created afterwards.
        final SimpleMenuView menuView = new SimpleMenuView(parent.getContext(), showIcon, showName, showLabel);
        if (useSimpleStyle) {
            menuView.resetTopIconMargins();
        }
        return new MenuViewHolder(menuView);
    }

    public class MenuViewHolder extends ClickableViewHolder<MenuBean> {

        public SimpleMenuView menuView;

        public MenuViewHolder(SimpleMenuView menuView) {
            super(menuView);
            this.menuView = menuView;
        }

        @Override
        public void bind(int position, MenuBean data) {
            super.bind(position, data);
            // A disabled EnableMenuBean shows its unable drawable and 30% text alpha. The check
            // that follows skips iconId, so that drawable is not overwritten.
            if (data instanceof EnableMenuBean) {
                menuView.setEnabled(((EnableMenuBean) data).isEnable());
                if (!((EnableMenuBean) data).isEnable()) {
                    menuView.setDrawable(((EnableMenuBean) data).getUnableRes());
                }
                menuView.setTextAlpha(((EnableMenuBean) data).isEnable() ? 1 : 0.3f);
            } else {
                menuView.setEnabled(true);
                menuView.setTextAlpha(1);
            }
            menuView.setText(data.name);
            if (!(data instanceof EnableMenuBean) || ((EnableMenuBean) data).isEnable()) {
                menuView.setDrawable(data.iconId);
            }
            menuView.setSelected(isSelected(data));
            menuView.setEditDotVisible(editMode && data.hasEdit);
            final String id = String.valueOf(data.id);
            final boolean isNew = NewTagManager.isNewTag(recordKey, id);
            menuView.setNewTagVisible(isNew);
            // The pro badge needs a pro bean, showProBadge, and the feature not being open in
            // VipManager.
            boolean showPro = data.proBean() && showProBadge && !VipManager.getInstance().isFeatureOpen();
            // 如果同时显示New和Pro标签，优先显示New
            if (showPro && isNew) showPro = false;
            menuView.setProVisible(showPro);

            // Defaults count the item as downloaded, so menus with no asset type, or with
            // assetsCheckEnabled off, never show a download state.
            boolean assetsDownloaded = true;
            boolean assetsDownloading = false;
            final AssetsType assetsType = MenuConfig.assetsTypeOf(data.id);
            if (assetsType != null && assetsCheckEnabled) {
                assetsDownloaded = AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                assetsDownloading = !assetsDownloaded && AssetsDeliveryManager.getInstance().isDownloading(assetsType);
            }
            menuView.setDownloading(!assetsDownloaded, assetsDownloading);

            applyLayoutParams(position, data);
            if (itemBindListener != null) {
                itemBindListener.onBind(position, data, menuView);
            }
        }

        public void setEqualWidth(int position, MenuBean data) {
            // Shares the full screen width, not the RecyclerView width; 4 items on a 1080px screen
            // give 270px each, with no margins.
            final float width = 1f * ScreenUtils.getScreenWidth() / getItemCount();
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = (int) width;
            menuView.setLayoutParams(lp);
        }

        public void applyLayoutParams(int position, MenuBean data) {
            // Equal widths apply only with equalWidthWhenFew set and five items or fewer; six
            // items fall back to itemWidth and the margins.
            if (!equalWidthWhenFew || getItemCount() > 5) {
                ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
                if (lp == null) {
                    lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // With useFirstMargin set, firstMargin replaces only the start margin of position
                // 0.
                if (useFirstMargin && position == 0) {
                    lp.setMarginStart(firstMargin);
                } else {
                    lp.setMarginStart(itemMargin);
                }
                lp.setMarginEnd(itemMargin);
                lp.width = itemWidth;
                menuView.setLayoutParams(lp);
            } else {
                setEqualWidth(position, data);
            }
        }

        @Override
        public void onItemClick(int position, MenuBean data) {
            // Clicks within 100 ms of the previous one are dropped, as are clicks on an item that
            // is already selected or while clickable is false.
            if (!ClickThrottle.isIntervalElapsed(100)) return;
            if (!clickable || isSelected(data)) return;
            clearNewMark(position, data);
            if (listener == null || listener.onBeforeSelect(position, data, true)) {
                setSelectedItem(data);
            }
        }
    }

    public void setItemMargin(int itemMargin) {
        // Takes dp and converts it, whereas assigning the field directly expects pixels.
        this.itemMargin = ScreenUtils.dpToPx(itemMargin);
    }

    public void setRecordKey(String recordKey) {
        this.recordKey = recordKey;
    }

    /**
     * Returns the first item with a matching id and also selects it, without consulting the
     * listener; an unknown id returns null and leaves the selection unchanged.
     */
    public MenuBean findMenuById(int id) {
        if (items == null) {
            return null;
        }
        MenuBean targetMB = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                targetMB = items.get(i);
                break;
            }
        }
        if (targetMB == null) {
            return null;
        }
        setSelectedItem(targetMB);
        return targetMB;
    }

    public void setItems(List<MenuBean> items, boolean notify) {
        if (notify) {
            super.setData(items);
        } else {
            // Without notify the list and selectedPosition are swapped silently, so the caller
            // must refresh the RecyclerView.
            this.items = items;
            this.selectedPosition = -1;
        }
    }

    public void setEditMode(boolean editMode) {this.editMode = editMode;}

    public void setProEnabled(boolean enabled) {this.showProBadge = enabled;}

    public interface OnMenuBindListener {
        void onBind(int position, MenuBean menu, SimpleMenuView menuView);
    }
}

/*
 * Extends MenuAdapter3 with a combined list: the base items, plus extraItems inserted right after
 * dividerIndex. getItemAt maps an adapter position to a bean, and indexOfItem maps a bean back to
 * its position. A ThemeMenuBean's style picks the view type: 1 inflates a divider and anything
 * else builds a MenuView. Binding a menu cell adds the markers (left dot and arrow for markedItem,
 * right dot for the last extra item), light or dark text colour and icon, the pro badge and, when
 * downloadMode is 0, a download icon for the item's delivered asset type. setDataList clears both
 * the extras and the marked item.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.ThemeMenuBean;
import com.weltetec.xt.view.MenuView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.menu.config.MenuConfig;
import app.billing.VipManager;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter2 extends MenuAdapter3 {

    /**
     * Index in items after which the extras are inserted; it is read only while extraItems is
     * non-empty.
     */
    public int dividerIndex = -1;
    public final List<MenuBean> extraItems = new ArrayList<>();
    public MenuBean markedItem;
    // 0: show the download state of delivered assets, 1: hide it
    public int downloadMode = 0;
    public boolean lightTheme;

    /**
     * A new list goes through the base setData. Otherwise the list reference is swapped and
     * selectedPosition reset, with no notify call here.
     */
    @Override
    public void setDataList(List<MenuBean> dataList, boolean isNewList) {
        extraItems.clear();
        markedItem = null;
        if (isNewList) {
            super.setData(dataList);
        } else {
            items = dataList;
            selectedPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    public int getPosition(MenuBean menuBean) {
        return indexOfItem(menuBean);
    }

    /**
     * With dividerIndex 2 and 3 extras, items index 4 maps to 7, items index 2 stays 2, and extra
     * index 1 maps to 4. items is searched first, so a bean in both lists gets its items position.
     * Matching uses equals.
     */
    public int indexOfItem(MenuBean menuBean) {
        if (items == null) {
            return -1;
        }
        if (extraItems.size() == 0) {
            return items.indexOf(menuBean);
        }
        if (items.contains(menuBean)) {
            final int position = items.indexOf(menuBean);
            if (position > dividerIndex) {
                return position + extraItems.size();
            }
            return position;
        } else if (extraItems.contains(menuBean)) {
            return dividerIndex + extraItems.indexOf(menuBean) + 1;
        }
        return -1;
    }

    /**
     * Inverse of indexOfItem. With dividerIndex 2 and 3 extras, positions 0 to 2 are items 0 to 2,
     * positions 3 to 5 are extras 0 to 2, and position 7 is items 4. An index out of range throws
     * from the list.
     */
    public final MenuBean getItemAt(int position) {
        if (items == null) {
            return null;
        }
        if (extraItems.size() == 0) {
            return items.get(position);
        } else {
            int extraSize = extraItems.size();
            int lastEdgePosition = dividerIndex + extraSize;
            if (position <= dividerIndex) {
                return items.get(position);
            } else if (position <= lastEdgePosition) {
                return extraItems.get(position - dividerIndex - 1);
            } else {
                return items.get(position - extraSize);
            }
        }
    }

    public void disableDownloadMode() {
        downloadMode = 1;
    }

    /**
     * @param lightTheme 是否主题，true为显示白色主题，false为显示黑色主题
     *                   该属性关注且强依赖于ThemeMenuBean
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        // Extras are counted even while items is null. In that case getItemAt returns null and the
        // menu cell's bind returns early.
        return extraItems.size() + (items == null ? 0 : items.size());
    }

    @Override
    public int getItemViewType(int position) {
        MenuBean menuBean = getItemAt(position);
        if (menuBean instanceof ThemeMenuBean) {
            return ((ThemeMenuBean) menuBean).style;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<MenuBean> holder, int position) {
        holder.bind(position, getItemAt(position));
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 comes from a ThemeMenuBean whose style is 1.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(view);
        } else {
            MenuView menuView = new MenuView(parent.getContext(), itemStyle);
            return new MenuItemViewHolder(menuView);
        }
    }

    public class MenuItemViewHolder extends MenuAdapter3.MenuViewHolder {

        public MenuItemViewHolder(MenuView itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean menuBean) {
            if (menuBean == null) {
                return;
            }
            super.bind(position, menuBean);
            // extraIndex is -1 for beans that are not extras.
            int extraIndex = extraItems.indexOf(menuBean);
            // Holders are reused, so all markers are cleared before the ones for this bean are
            // set.
            menuView.setLeftDotVisible(false);
            menuView.setRightDotVisible(false);
            menuView.setArrowVisible(false);
            if (menuBean == markedItem) {
                menuView.setLeftDotVisible(true);
                menuView.setArrowVisible(true);
            } else {
                // Only the last extra item gets the right dot, and only when it is not
                // markedItem.
                if (extraItems.size() != 0 && extraIndex == extraItems.size() - 1) {
                    menuView.setRightDotVisible(true);
                }
            }

            menuView.setText(menuBean.name);
            int iconId = menuBean.iconId;
            if (menuBean instanceof ThemeMenuBean) {
                ThemeMenuBean themeMenuBean = (ThemeMenuBean) menuBean;
                ColorStateList csl = AppCompatResources.getColorStateList(menuView.getContext(),
                        lightTheme ? R.color.xt_selector_cam_new_menu_text_light : R.color.xt_selector_cam_new_menu_text_dark);
                menuView.setTextColor(csl);
                // In the light theme, lightIconId is used, and -1 falls back to the normal iconId.
                iconId = lightTheme ? themeMenuBean.lightIconId : menuBean.iconId;
                if (iconId == -1) {
                    iconId = menuBean.iconId;
                }
            }
            menuView.setDrawable(iconId);
            menuView.setSelected(isSelected(menuBean));
            menuView.setProVisible(menuBean.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());
            // The download icon is cleared first so a reused cell keeps no stale icon;
            // downloadMode 1 leaves it cleared.
            menuView.setDownloadIcon(false, false);
            if (downloadMode == 0) {
                AssetsType assetsType = MenuConfig.assetsTypeOf(menuBean.id);
                if (assetsType != null) {
                    // The first flag is "not yet downloaded" and the second is "downloading now".
                    menuView.setDownloadIcon(!AssetsDeliveryManager.getInstance().isDownloaded(assetsType), AssetsDeliveryManager.getInstance().isDownloading(assetsType));
                }
            }
            // margin
            applyMargins(position, menuBean);
            if (itemBoundListener != null) {
                itemBoundListener.onItemBound(position, menuBean, menuView);
            }
        }

        @Override
        public void setClickListeners(int position, MenuBean menuBean) {
            super.setClickListeners(position, menuBean);
        }
    }

    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {
        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * A divider only needs to be visible; it sets no click listeners.
         */
        @Override
        public void bind(int absoluteAdapterPosition, MenuBean item) {
            itemView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Lets the menu list mix DivideMenuBean dividers with ordinary MenuBean entries. Dividers inflate
 * the divider layout and bind nothing, while each other item gets a MenuView showing its name,
 * icon, selection, edit dot and pro badge. A click on an entry passes the clickEnabled gate and
 * the listener's onBeforeSelect before changeSelectPosition runs.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.MenuView;

import app.billing.VipManager;
import com.weltetec.xt.activity.BaseActivity;
import app.util.ScreenUtils;

public class MenuAdapter6 extends MenuAdapter3 {

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(view);
        } else {
            MenuView menuView = new MenuView(parent.getContext(), true);
            return new MenuViewHolder(menuView);
        }
    }

    /**
     * Adds nothing to the base holder, so a divider row shows only the inflated layout.
     */
    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(View view) {
            super(view);
        }
    }

    public class MenuViewHolder extends ClickableViewHolder<MenuBean> {

        public MenuView menuView;

        public MenuViewHolder(MenuView tabViewView) {
            super(tabViewView);
            this.menuView = tabViewView;
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            super.setClickListeners(position, item);
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            // Selection is compared by position against selectedPosition, not by item.
            menuView.setSelected(selectedPosition == position);
            menuView.setEditDotVisible(editModeEnabled && item.hasEdit);
            // The pro badge needs all three: a pro item, proCheckEnabled, and VipManager reporting
            // no VIP.
            menuView.setProVisible(item.proBean() && proCheckEnabled && !VipManager.getInstance().isVip());

            updateLayoutParams(position, item);
        }

        public void updateLayoutParams(int position, MenuBean menuBean) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            boolean isFirst = position == 0;

            // The first row gets new params so that margins from a recycled holder cannot carry
            // over. It uses left or right chosen by isRtl, not start/end, and sets no end margin.
            if (isFirst) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // edge spacing before the first item
                if (BaseActivity.isRtl()) {
                    layoutParams.rightMargin = ScreenUtils.dpToPx(17);
                } else {
                    layoutParams.leftMargin = ScreenUtils.dpToPx(17);
                }
            } else {
                // Every other row gets itemMargin on both sides, so neighbours sit 2 × itemMargin
                // apart.
                layoutParams.setMarginStart(itemMargin);
                layoutParams.setMarginEnd(itemMargin);
            }

            layoutParams.width = itemWidth;

            menuView.setLayoutParams(layoutParams);
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            // With clicks disabled the listener is not even asked.
            if (!clickEnabled) {
                return;
            }

            boolean allow = true;
            if (listener != null) {
                allow = listener.onBeforeSelect(position, item, true);
            }
            if (allow)  {
                changeSelectPosition(position);
            }
        }
    }
}

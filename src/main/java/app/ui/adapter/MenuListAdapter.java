/*
 * Builds a menu list from two row kinds: divider beans get an inflated divider layout, and all
 * other beans get a MenuView showing name, icon and a pro badge. Widths come either from an equal
 * share of the screen width or from the inherited itemWidth and itemMargin. Taps are forwarded to
 * the listener only while clickEnabled is set, and the adapter never changes selection itself.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.MenuView;

import app.billing.VipManager;
import app.util.ScreenUtils;

public class MenuListAdapter extends MenuAdapter3 {

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder branches on 1 for dividers; every other bean type gets 2.
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        }
        return 2;
    }

    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(itemView);
        }
        MenuView menuView = new MenuView(parent.getContext(), true);
        return new MenuViewHolder(menuView);
    }

    /**
     * Binding is left to the base class, so a divider row shows no bean data.
     */
    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class MenuViewHolder extends ClickableViewHolder<MenuBean> {
        public MenuView menuView;

        public MenuViewHolder(MenuView itemView) {
            super(itemView);
            menuView = itemView;
        }

        @Override
        public void setClickListeners(int position, MenuBean t) {
            super.setClickListeners(position, t);
            menuView.setText(t.name);
            menuView.setDrawable(t.iconId);
            // Rows are always bound unselected, so this adapter never shows a selected state.
            menuView.setSelected(false);
            // The badge appears only for pro beans while proCheckEnabled is set and the VIP
            // feature is not open.
            menuView.setProVisible(t.proBean() && proCheckEnabled && !(VipManager.getInstance().isFeatureOpen()));
            applyDefaultLayout(position, t);
        }
        public void applyEqualWidth(int position, MenuBean t) {
            // Example: a 1080 px screen with 4 items gives 270 px each, with zero margins, so the
            // rows fill the screen width. The count includes divider rows.
            int width = (int) (1f * ScreenUtils.getScreenWidth() / getItemCount());
            ViewGroup.LayoutParams layoutParams = menuView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams;
            if (layoutParams == null) {
                marginLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // The cast expects the view's existing params to be RecyclerView.LayoutParams.
                marginLayoutParams = (RecyclerView.LayoutParams) layoutParams;
            }
            marginLayoutParams.setMarginStart(0);
            marginLayoutParams.setMarginEnd(0);
            marginLayoutParams.width = width;
            menuView.setLayoutParams(marginLayoutParams);
        }

        public void applyDefaultLayout(int position, MenuBean t) {
            // The equal-width layout applies only with the flag set and at most 5 items; otherwise
            // the fixed width and margins are used.
            if (fullWidthWhenFew && getItemCount() <= 5) {
                applyEqualWidth(position, t);
                return;
            }

            ViewGroup.LayoutParams layoutParams = menuView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams;
            if (layoutParams == null) {
                marginLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                marginLayoutParams = (RecyclerView.LayoutParams) layoutParams;
            }
            marginLayoutParams.setMarginStart(itemMargin);
            marginLayoutParams.setMarginEnd(itemMargin);
            marginLayoutParams.width = itemWidth;
            menuView.setLayoutParams(marginLayoutParams);
        }

        @Override
        public void onItemClick(int position, MenuBean menuBean) {
            if (!clickEnabled) {
                return;
            }
            if (listener != null) {
                // The return value is ignored, so the click only notifies the listener and never
                // selects.
                listener.onBeforeSelect(position, menuBean, true);
            }
        }
    }
}

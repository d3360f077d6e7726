/*
 * Extends the menu adapter with three row kinds chosen per item: divider beans get a divider row,
 * attachable menus get a paired row holding two menu views, and any other item gets a single
 * MenuView built in code. getItemViewType and onCreateViewHolder share the codes 1, 0 and 2, so a
 * change to one must be matched in the other. Binding a paired row fills both halves, highlights
 * the half named by item.state, and sizes the row to an equal share of the screen width. It also
 * wires clicks that set item.state before asking the listener whether to commit the selection.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.MenuView;

import app.billing.VipManager;
import app.util.ScreenUtils;

public class AttachableMenuAdapter extends MenuAdapter3 {

    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes must match getItemViewType: 1 is a divider, 0 a paired attachable row, and
        // anything else a single MenuView created without inflating a layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(view);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachable_menu, parent, false);
            return new AttachableMenuViewHolder(view);
        } else {
            MenuView menuView = new MenuView(parent.getContext(), true);
            return new MenuViewHolder(menuView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            return 1;
        } else if (items.get(position) instanceof AttachableMenu) {
            return 0;
        } else {
            return 2;
        }
    }

    public class AttachableMenuViewHolder extends ClickableViewHolder<MenuBean> {

        public final MenuView firstMenu;
        public final MenuView secondMenu;
        public final ImageView dividerView;

        public AttachableMenuViewHolder(View itemView) {
            super(itemView);
            firstMenu = findView(R.id.view_first_menu);
            secondMenu = findView(R.id.view_second_menu);
            dividerView = findView(R.id.iv_divider);
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            // This holder is only created for view type 0, which getItemViewType returns only for
            // AttachableMenu items, so the cast holds while the two methods stay in step.
            bindMenu(position, (AttachableMenu) item);
        }

        public void bindMenu(int position, AttachableMenu item) {
            firstMenu.setText(item.name);
            firstMenu.setDrawable(item.iconId);
            // The pro badge can appear only on the first half, and only when the item is pro, the
            // adapter's pro check is on and the VIP feature is not open.
            firstMenu.setProVisible(item.pro && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());
            secondMenu.setProVisible(false);
            secondMenu.setText(item.secondName);
            secondMenu.setDrawable(item.secondIcon);
            // Visibility and selection are set on every bind because holders are recycled and may
            // still carry another row's state.
            firstMenu.setVisibility(View.VISIBLE);
            secondMenu.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            // item.state decides which half is highlighted only while the whole item is selected;
            // STATE_FIRST lights the first half and any other state lights the second.
            if (isSelected(item)) {
                if (item.state == AttachableMenu.STATE_FIRST) {
                    firstMenu.setSelected(true);
                    secondMenu.setSelected(false);
                } else {
                    firstMenu.setSelected(false);
                    secondMenu.setSelected(true);
                }
            } else {
                firstMenu.setSelected(false);
                secondMenu.setSelected(false);
            }
            secondMenu.setEnabled(item.secondClickable);
            firstMenu.setEditDotVisible(false);
            secondMenu.setEditDotVisible(false);
            applyItemWidth(position, item);
            bindClickListeners(position, item);
        }

        /**
         * Width is the screen width over the adapter's item count, minus 10 dp, with divider and
         * single rows included in the count. For example, a 1080 px screen with 4 items at a
         * density where 10 dp is 30 px gives 270 - 30 = 240 px. Missing layout params are replaced
         * with wrap-content ones first.
         */
        public void applyItemWidth(int position, AttachableMenu item) {
            RecyclerView.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int itemWidth = (int) ((1.0f * ScreenUtils.getScreenWidth()) / getItemCount()) - ScreenUtils.dpToPx(10);
            lp.width = itemWidth;
            itemView.setLayoutParams(lp);
        }

        public void bindClickListeners(int position, AttachableMenu item) {
            if (!clickEnabled) {
                return;
            }
            firstMenu.setOnClickListener(v -> onFirstMenuClick(item, position, v));
            secondMenu.setOnClickListener(v -> onSecondMenuClick(item, position, v));
        }

        /**
         * The new state is written before onBeforeSelect so the listener sees which half is being
         * chosen. A true result commits the item through the adapter's setSelectedItem. With no
         * listener, the selection is always committed.
         */
        private void onFirstMenuClick(AttachableMenu item, int position, View v) {
            // Restore the previous state when the listener rejects the selection
            int state = item.state;
            item.state = AttachableMenu.STATE_FIRST;
            boolean intercept = true;
            if (listener != null) {
                intercept = listener.onBeforeSelect(position, item, true);
            }
            if (intercept) {
                AttachableMenuAdapter.this.setSelectedItem(item);
            } else {
                item.state = state;
            }
        }

        /**
         * Same flow as the first-half handler, but it writes STATE_SECOND and restores the old
         * state on rejection.
         */
        private void onSecondMenuClick(AttachableMenu item, int position, View v) {
            int state = item.state;
            item.state = AttachableMenu.STATE_SECOND;
            boolean intercept = true;
            if (listener != null) {
                intercept = listener.onBeforeSelect(position, item, true);
            }
            if (intercept) {
                AttachableMenuAdapter.this.setSelectedItem(item);
            } else {
                item.state = state;
            }
        }

    }

}

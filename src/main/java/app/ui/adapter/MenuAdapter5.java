/*
 * Adds three row kinds to MenuAdapter3: dividers, plain MenuView entries, and AttachableMenu rows.
 * An attachable row has a first and a second half, both bound from one item. The second half and
 * its divider appear only while the item is selected and has showSecond set. A click on either
 * half stores that half in the item's state and then asks the listener's onBeforeSelect. A refusal
 * restores the previous state; otherwise the item becomes the selected item. Sizes, margins, edit
 * mode, pro checks and click enabling come from inherited fields.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.view.MenuView;

import app.billing.VipManager;

public class MenuAdapter5 extends MenuAdapter3 {

    /**
     * Extra gate for the pro badge on the second half only; the first half ignores it.
     */
    public boolean secondProEnabled;

    public void setSecondProEnabled(boolean secondProEnabled) {
        this.secondProEnabled = secondProEnabled;
    }

    /**
     * Divider is tested before AttachableMenu, and any other MenuBean becomes a plain menu row
     * (type 2).
     */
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

    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerViewHolder(inflate);
        } else if (viewType == 0) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachable_menu, parent, false);
            return new AttachableMenuViewHolder(inflate);
        } else {
            // Plain rows are built in code rather than inflated, with the inherited largeText
            // passed to the view and a fixed 14 text size.
            MenuView menuView = new MenuView(parent.getContext(), true, largeText);
            menuView.setTextSize(14);
            return new MenuViewHolder(menuView);
        }
    }

    public class AttachableMenuViewHolder extends ClickableViewHolder<MenuBean> {

        public final MenuView firstMenu;
        public final MenuView secondMenu;
        public final ImageView dividerIcon;

        public AttachableMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            firstMenu = itemView.findViewById(R.id.view_first_menu);
            secondMenu = itemView.findViewById(R.id.view_second_menu);
            dividerIcon = itemView.findViewById(R.id.iv_divider);
        }

        @Override
        public void bind(int position, MenuBean item) {
            bindMenu(position, (AttachableMenu) item);
        }

        public void bindMenu(int position, AttachableMenu menu) {
            // Disabled items get the disabled drawable on both halves here. The enabled icons are
            // set further down only when the item is enabled, so exactly one drawable is applied
            // per bind.
            if (!menu.isEnable()) {
                firstMenu.setDrawable(menu.getUnableRes());
                secondMenu.setDrawable(menu.getUnableRes());
            }

            // A disabled item's text is drawn at 30 percent opacity.
            firstMenu.setTextAlpha(menu.isEnable() ? 1 : 0.3f);
            secondMenu.setTextAlpha(menu.isEnable() ? 1 : 0.3f);

            firstMenu.setHideIcon(largeText);
            secondMenu.setHideIcon(largeText);

            firstMenu.setTextSize(14);
            secondMenu.setTextSize(14);

            firstMenu.setEditDotVisible(editModeEnabled && menu.hasEdit);
            secondMenu.setEditDotVisible(editModeEnabled && menu.hasEdit);

            firstMenu.setShowText(true);
            firstMenu.setText(menu.name);

            secondMenu.setShowText(true);
            secondMenu.setText(menu.secondName);

            if (menu.isEnable()) {
                firstMenu.setDrawable(menu.iconId);
            }
            // The first half shows the pro badge when the item is pro, pro checks are on and the
            // VIP feature is closed. The second half also needs secondProEnabled.
            firstMenu.setProVisible(menu.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());

            if (menu.isEnable()) {
                secondMenu.setDrawable(menu.secondIcon);
            }
            secondMenu.setProVisible(secondProEnabled && menu.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());

            // The expanded layout is used only for the selected item. Its highlighted half follows
            // item.state: STATE_FIRST highlights the first half, and any other value highlights
            // the second.
            if (isSelected(menu)) {
                if (menu.showSecond) {
                    dividerIcon.setVisibility(View.VISIBLE);
                    secondMenu.setVisibility(View.VISIBLE);
                } else {
                    dividerIcon.setVisibility(View.GONE);
                    secondMenu.setVisibility(View.GONE);
                }

                if (menu.state == AttachableMenu.STATE_FIRST) {
                    firstMenu.setSelected(true);
                    secondMenu.setSelected(false);
                } else {
                    firstMenu.setSelected(false);
                    secondMenu.setSelected(true);
                }
            } else {
                dividerIcon.setVisibility(View.GONE);
                secondMenu.setVisibility(View.GONE);
                firstMenu.setSelected(false);
                secondMenu.setSelected(false);
            }

            updateItemLayout();

            bindClickListeners(position, menu);
        }

        /**
         * Applies the inherited width and equal start and end margins, creating wrap-content
         * params if the view has none yet.
         */
        public void updateItemLayout() {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }

            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            layoutParams.width = itemWidth;

            itemView.setLayoutParams(layoutParams);
        }

        /**
         * With clicks disabled, no listeners are attached in this bind.
         */
        public void bindClickListeners(int position, AttachableMenu item) {
            if (!clickEnabled) {
                return;
            }
            firstMenu.setOnClickListener(v -> onFirstMenuClick(item, position, v));
            secondMenu.setOnClickListener(v -> onSecondMenuClick(item, position, v));
        }

        /**
         * The state is changed before onBeforeSelect so the listener sees which half was chosen. A
         * false answer restores the old state and leaves the selection unchanged.
         */
        private void onFirstMenuClick(AttachableMenu item, int position, View v) {
            if (!item.isEnable()) {
                if (listener != null) {
                    listener.onDisabledClick();
                }
                return;
            }

            int oldState = item.state;
            item.state = AttachableMenu.STATE_FIRST;

            if (listener != null && !listener.onBeforeSelect(position, item, true)) {
                item.state = oldState;
                return;
            }

            setSelectedItem(item);
        }

        /**
         * Same flow as the first half, with STATE_SECOND.
         */
        private void onSecondMenuClick(AttachableMenu item, int position, View v) {
            if (!item.isEnable()) {
                if (listener != null) {
                    listener.onDisabledClick();
                }
                return;
            }

            int oldState = item.state;
            item.state = AttachableMenu.STATE_SECOND;

            if (listener != null && !listener.onBeforeSelect(position, item, true)) {
                item.state = oldState;
                return;
            }

            setSelectedItem(item);
        }
    }

    /**
     * Divider rows carry no data and bind nothing of their own.
     */
    public static class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}

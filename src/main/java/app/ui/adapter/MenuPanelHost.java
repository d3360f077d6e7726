/*
 * Drives a RecyclerView menu panel with four row kinds chosen by item type: dividers, two-button
 * attachable items, and two PanelMenuView rows that differ in text colour and click handling.
 * Selection goes through the inherited listener's onBeforeSelect and then setSelectedItem. For
 * attachable items, the tapped button's state is written into the bean before the listener is
 * asked and rolled back if the listener refuses. Row widths come from the adapter's itemWidth and
 * itemMargin. Attachable rows, and short lists when fullWidthWhenFew is set, instead split the
 * screen width evenly across getItemCount().
 */
package app.ui.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.AttachableMenu;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.NotClickableMenu;
import com.weltetec.xt.view.OptionalMenuView;
import com.weltetec.xt.view.PanelMenuView;

import app.billing.VipManager;
import app.util.ScreenUtils;

public class MenuPanelHost extends MenuAdapter3 {
    /**
     * View-type codes. NORMAL marks AttachableMenu rows, SEPARATE2 marks NotClickableMenu rows and
     * SEPARATE covers every other non-divider item.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;
    private static final int VIEW_TYPE_SEPARATE = 2;
    private static final int VIEW_TYPE_SEPARATE2 = 3;

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            return VIEW_TYPE_DIVIDER;
        }
        if (items.get(position) instanceof AttachableMenu) {
            return VIEW_TYPE_NORMAL;
        }
        if (items.get(position) instanceof NotClickableMenu) {
            return VIEW_TYPE_SEPARATE2;
        }
        return VIEW_TYPE_SEPARATE;
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DIVIDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            return new DividerHolder(view);
        } else if (viewType == VIEW_TYPE_NORMAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_optional_menu, parent, false);
            return new OptionalMenuViewHolder(view);
        } else if (viewType == VIEW_TYPE_SEPARATE2) {
            // Both PanelMenuView branches build the same view; only the holder class, and with it
            // the binding and click behaviour, differs.
            PanelMenuView menuView = new PanelMenuView(parent.getContext(), true);
            return new PanelMenuViewHolder(menuView);
        } else {
            PanelMenuView menuView = new PanelMenuView(parent.getContext(), true);
            return new PanelViewHolder(menuView);
        }
    }

    /**
     * Dividers need no binding, so this holder adds nothing to its base.
     */
    public static class DividerHolder extends ClickableViewHolder<MenuBean> {

        public DividerHolder(View itemView) {
            super(itemView);
        }
    }

    public class OptionalMenuViewHolder extends ClickableViewHolder<MenuBean> {

        public OptionalMenuView optionalMenuView;

        public OptionalMenuViewHolder(View itemView) {
            super(itemView);
            optionalMenuView = itemView.findViewById(R.id.view_optional_menu);
        }

        /**
         * A selected item shows firstName or secondName by state, with both corner icons. An
         * unselected item shows its plain name and iconId, and neither half is marked selected.
         */
        public void bindAttachable(final int position, final AttachableMenu item) {
            {
                // select text
                optionalMenuView.setText(isSelected(item) && item.state == AttachableMenu.STATE_SECOND ? item.secondName : item.name);
                boolean selected = isSelected(item);
                if (selected) {
                    optionalMenuView.setText(item.state == AttachableMenu.STATE_SECOND ? item.secondName : item.firstName);
                    optionalMenuView.setTopLeftDrawable(item.firstIcon);
                    optionalMenuView.setTopRightDrawable(item.secondIcon);
                } else {
                    optionalMenuView.setText(item.name);
                    optionalMenuView.setTopLeftDrawable(item.iconId);
                }
                optionalMenuView.setSelected(selected);
                optionalMenuView.setLeftSelected(selected && item.state == AttachableMenu.STATE_FIRST);
                optionalMenuView.setRightSelected(selected && item.state == AttachableMenu.STATE_SECOND);

                applyLayout(position, item);
            }

            bindButtons(position, item);
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            AttachableMenu menu = (AttachableMenu) item;
            bindAttachable(position, menu);
        }

        public void applyLayout(int position, MenuBean item) {
            // Worked example: a 1080px screen with 4 items gives each row 270px with zero margins.
            // The count includes dividers and every other row in the list.
            int itemWidth = (int) (ScreenUtils.getScreenWidth() * 1f / getItemCount());
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = itemWidth;
            itemView.setLayoutParams(lp);
        }

        /**
         * Returns before attaching the two button listeners when clicks are disabled.
         */
        public void bindButtons(int position, AttachableMenu attach) {
            if (!clickEnabled) return;

            optionalMenuView.leftIcon.setOnClickListener((view) -> {
                onFirstButtonClick(attach, position, view);
            });
            optionalMenuView.rightIcon.setOnClickListener((view) -> {
                onSecondButtonClick(attach, position, view);
            });
        }

        private void onFirstButtonClick(AttachableMenu attach, int position, View v) {
            // The new state is set before asking the listener so onBeforeSelect sees the choice
            // being made. On refusal the old state is put back and nothing is selected.
            int state = attach.state;
            attach.state = AttachableMenu.STATE_FIRST;
            if (listener != null && !listener.onBeforeSelect(position, attach, true)) {
                attach.state = state;
                return;
            }
            setSelectedItem(attach);
        }

        /**
         * Same as onFirstButtonClick, but for STATE_SECOND.
         */
        private void onSecondButtonClick(AttachableMenu attach, int position, View v) {
            int state = attach.state;
            attach.state = AttachableMenu.STATE_SECOND;
            if (listener != null && !listener.onBeforeSelect(position, attach, true)) {
                attach.state = state;
                return;
            }
            setSelectedItem(attach);
        }
    }

    /**
     * Binds ordinary panel items and selects them on tap, subject to the listener.
     */
    public class PanelViewHolder extends ClickableViewHolder<MenuBean> {

        public PanelMenuView menuView;

        public PanelViewHolder(PanelMenuView menuView) {
            super(menuView);
            this.menuView = menuView;
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            super.setClickListeners(position, item);

            PanelMenuView menuView = this.menuView;
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            // The dot shows for items marked usedPro when the VIP feature is closed, or when
            // highlightSelected is set even though it is open.
            menuView.setProDotVisible(item.usedPro && (!VipManager.getInstance().isFeatureOpen() || highlightSelected));
            menuView.setProIconVisible(item.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());

            applyLayout(position, item);
        }

        /**
         * Splits the screen evenly by item count with zero margins. For example, 5 items on a
         * 1080px screen get 216px each.
         */
        public void setItemWidth(int position, MenuBean item) {
            int itemWidth = (int) (ScreenUtils.getScreenWidth() * 1f / getItemCount());
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }

        public void applyLayout(int position, MenuBean item) {
            // The even split applies only when fullWidthWhenFew is set and there are at most 5
            // items. Otherwise the adapter's itemWidth and itemMargin apply.
            if (fullWidthWhenFew && getItemCount() <= 5) {
                setItemWidth(position, item);
                return;
            } else {
                ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
                if (lp == null) {
                    lp = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                lp.setMarginStart(itemMargin);
                lp.setMarginEnd(itemMargin);
                lp.width = itemWidth;
                menuView.setLayoutParams(lp);
            }
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            // Taps are ignored while clicks are off or the item is already selected. With no
            // listener the item is selected directly; otherwise it is selected only if
            // onBeforeSelect returns true.
            if (!clickEnabled || isSelected(item)) return;
            if (listener == null || listener.onBeforeSelect(position, item, true)) {
                setSelectedItem(item);
            }
        }
    }

    /**
     * Used for NotClickableMenu items. It binds like PanelViewHolder but also applies the selector
     * text colour, and it handles taps differently.
     */
    public class PanelMenuViewHolder extends ClickableViewHolder<MenuBean> {

        public PanelMenuView menuView;

        public PanelMenuViewHolder(PanelMenuView menuView) {
            super(menuView);
            this.menuView = menuView;
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            super.setClickListeners(position, item);

            PanelMenuView menuView = this.menuView;
            menuView.setText(item.name);
            // The colour state list is read on every bind, so text colour follows the view's
            // selected state.
            ColorStateList colorStateList = AppCompatResources.getColorStateList(itemView.getContext(), R.color.xt_selector_menu_text_color);
            menuView.setTextColor(colorStateList);
            menuView.setDrawable(item.iconId);
            menuView.setSelected(isSelected(item));
            menuView.setProDotVisible(item.usedPro && (!VipManager.getInstance().isFeatureOpen() || highlightSelected));
            menuView.setProIconVisible(item.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen());

            applyLayout(position, item);
        }

        public void setItemWidth(int position, MenuBean item) {
            int itemWidth = (int) (ScreenUtils.getScreenWidth() * 1f / getItemCount());
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            lp.setMarginStart(0);
            lp.setMarginEnd(0);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }

        public void applyLayout(int position, MenuBean item) {
            // Same width rule as PanelViewHolder.applyLayout.
            if (fullWidthWhenFew && getItemCount() <= 5) {
                setItemWidth(position, item);
                return;
            } else {
                ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
                if (lp == null) {
                    lp = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                lp.setMarginStart(itemMargin);
                lp.setMarginEnd(itemMargin);
                lp.width = itemWidth;
                menuView.setLayoutParams(lp);
            }
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            // After the same guards as PanelViewHolder, this only reports the click to the
            // listener; it does not call setSelectedItem itself.
            if (!clickEnabled || isSelected(item)) return;
            listener.onBeforeSelect(position, item, true);
        }
    }
}

/*
 * Drives a RecyclerView of menu rows of three kinds: dividers, pencil/eraser rows and plain
 * MenuView rows. getItemViewType returns a layout id, and onCreateViewHolder uses that same id to
 * pick the holder and inflate its layout. Taps on plain rows and programmatic selection both run
 * through handleMenuClick, which filters out disabled items, clears the item's new-tag badge, asks
 * the inherited listener through onBeforeSelect and then marks the item selected. Pencil/eraser
 * rows report to clickListener instead, and their two inner icons switch the bean's state between
 * STATE_FIRST and STATE_SECOND. Each bind reads shared adapter flags and the VIP, download and
 * new-tag managers to decide which badges and icons show.
 */
package app.ui.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.bean.DivideMenuBean;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.MultiStateMenuBean;
import com.weltetec.xt.bean.PencilEraserMenuBean2;
import com.weltetec.xt.view.MenuView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.VipManager;
import app.config.NewTagManager;
import app.menu.config.MenuConfig;
import app.util.ScreenUtils;
import app.toast.ToastUtils;

import java.util.List;

public class FilterPanelHost extends MenuAdapter3 {
    /**
     * Read on every DividerViewHolder bind. False hides dividers with INVISIBLE, so they keep
     * their space. A change shows only after the rows are bound again.
     */
    public boolean visible = true;

    /**
     * Acts only when NewTagManager reports the item as new under usageKey. It then clears the tag
     * and redraws just that row. A null bean or a negative position does nothing.
     */
    private void clearBadge(int position, MenuBean menuBean) {
        if (menuBean != null && position >= 0 && NewTagManager.isNewTag(this.usageKey, String.valueOf(menuBean.id))) {
            NewTagManager.clearNewTag(this.usageKey, String.valueOf(menuBean.id));
            notifyItemChanged(position);
        }
    }

    /**
     * Runs the same path as a tap, but with clickEvent false so onBeforeSelect can tell code from
     * user. A null bean, or one whose index comes back negative, is ignored.
     */
    public void selectBean(MenuBean bean) {
        int position = indexOfItem(bean);
        if (bean != null && position >= 0) {
            handleMenuClick(position, bean, false);
        }
    }

    /**
     * Pencil/eraser items are marked selected and redrawn, then go straight to clickListener with
     * clickEvent false and skip onBeforeSelect. Other items go through selectBean, which selects
     * them. Positions outside the list return without change.
     */
    public void selectItem(int position) {
        List<MenuBean> items = getItems();
        if (position < 0 || position >= items.size()) return;
        MenuBean bean = items.get(position);
        if (bean instanceof PencilEraserMenuBean2) {
            // Unlike a tap in onIconClick, the selection is set first and the listener's boolean
            // result is not used, so the listener cannot veto it.
            setSelectedItem(bean);
            notifyItem(position);
            PencilEraserMenuBean2 pencilBean = (PencilEraserMenuBean2) bean;
            if (clickListener != null) {
                clickListener.onItemClick(position, pencilBean, false);
            }
        } else {
            selectBean(bean);
        }
    }

    /**
     * The argument is passed to indexOfId, not used as an index. The resulting index goes to
     * selectItem, which ignores anything outside the list.
     */
    public void selectPosition(int position) {
        if (this.items == null) return;
        int pos = indexOfId(position);
        selectItem(pos);
    }

    public class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            DividerViewHolder holder = this;
            // INVISIBLE rather than GONE keeps the divider's width, so rows do not shift when
            // visible changes.
            holder.itemView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * When its row is selected and showSecond is set, the main icon gives way to an inner layout
     * holding the pencil and eraser icons. The row, the pencil and the eraser each get their own
     * tap handler.
     */
    public class PencilEraserViewHolder extends ClickableViewHolder<MenuBean> {
        public final ImageView extraIcon;
        public final ImageView pencilIcon;
        public final ImageView eraserIcon;
        public final TextView textView;
        public final LinearLayout innerLayout;
        public final ImageView proIcon;
        public final ImageView editDotIcon;
        public final ImageView downloadIcon;

        public PencilEraserViewHolder(View itemView) {
            super(itemView);

            extraIcon = itemView.findViewById(R.id.extra_icon_iv);
            pencilIcon = itemView.findViewById(R.id.inner_pencil_iv);
            eraserIcon = itemView.findViewById(R.id.inner_eraser_iv);
            textView = itemView.findViewById(R.id.tv_text);
            innerLayout = itemView.findViewById(R.id.inner_view);
            proIcon = itemView.findViewById(R.id.iv_pro);
            editDotIcon = itemView.findViewById(R.id.iv_edit_dot);
            downloadIcon = itemView.findViewById(R.id.iv_download_icon);
        }

        /**
         * selected was captured when the row was bound, so a tap on a row that was already
         * selected at bind time is ignored. The badge is cleared before clickListener is asked, so
         * it goes even if the listener refuses.
         */
        private void onIconClick(boolean selected, int position, MenuBean item, PencilEraserMenuBean2 pencilBean, View v) {
            if (selected) return;

            FilterPanelHost.this.clearBadge(position, item);

            boolean allow = true;
            if (clickListener != null) {
                allow = clickListener.onItemClick(position, pencilBean, true);
            }
            if (allow) {
                FilterPanelHost.this.setSelectedItem(item);
            }
        }

        /**
         * Writes STATE_FIRST into the bean and redraws before telling clickListener, so the
         * listener sees the new state. The return value does not affect anything here.
         */
        private void onPencilClick(PencilEraserMenuBean2 pencilBean, int position, View v) {
            pencilBean.state = PencilEraserMenuBean2.STATE_FIRST;
            notifyItemChanged(position);
            if (clickListener != null) {
                clickListener.onItemClick(position, pencilBean, true);
            }
        }

        /**
         * Does nothing while secondClickable is false; otherwise it mirrors onPencilClick with
         * STATE_SECOND.
         */
        private void onEraserClick(PencilEraserMenuBean2 pencilBean, int position, View v) {
            if (!pencilBean.secondClickable) return;
            pencilBean.state = PencilEraserMenuBean2.STATE_SECOND;
            notifyItemChanged(position);
            if (clickListener != null) {
                clickListener.onItemClick(position, pencilBean, true);
            }
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            PencilEraserMenuBean2 menuBean = (PencilEraserMenuBean2) item;
            // Names longer than 9 characters get a fixed 10sp size, because setTextSize(float)
            // uses sp units. Shorter names get the screen-scaled size from updateTextSize.
            if (item.name.length() > 9) {
                textView.setTextSize(10f);
            } else {
                updateTextSize();
            }
            textView.setText(item.name);
            // -1 means no resource. The view then keeps its current image, which on a recycled
            // holder may belong to an earlier item.
            if (item.iconId != -1) {
                extraIcon.setImageResource(item.iconId);
            }
            if (menuBean.getPencilResId() != -1) {
                pencilIcon.setImageResource(menuBean.getPencilResId());
            }
            if (menuBean.getEraserResId() != -1) {
                eraserIcon.setImageResource(menuBean.getEraserResId());
            }

            boolean selected = FilterPanelHost.this.isSelected(item);
            // The PRO badge needs all three conditions: the item is pro, pro checks are on, and
            // the VIP feature is not open.
            proIcon.setVisibility(item.proBean() && FilterPanelHost.this.proCheckEnabled && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            editDotIcon.setVisibility(FilterPanelHost.this.editModeEnabled && item.hasEdit ? View.VISIBLE : View.INVISIBLE);
            // These two lines swap each other. A selected row with showSecond shows the
            // pencil/eraser layout and hides the main icon; every other case shows the main icon.
            innerLayout.setVisibility(selected && menuBean.showSecond ? View.VISIBLE : View.INVISIBLE);
            extraIcon.setVisibility(selected && menuBean.showSecond ? View.INVISIBLE : View.VISIBLE);
            extraIcon.setSelected(selected && !menuBean.showSecond);
            editDotIcon.setSelected(selected);
            textView.setSelected(selected);
            // Greys out the eraser; onEraserClick also checks the same flag.
            eraserIcon.setEnabled(menuBean.secondClickable);

            AssetsType assetsType = MenuConfig.assetsTypeOf(item.id);
            // With a known asset type and asset checks on, the icon shows while the asset is not
            // downloaded and spins only while a download is running. Otherwise it is hidden and
            // its animation cleared, so no spinner carries over on a recycled holder.
            if (assetsType != null && FilterPanelHost.this.assetsCheckEnabled) {
                boolean notDownload = !AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                boolean isDownloading = notDownload && AssetsDeliveryManager.getInstance().isDownloading(assetsType);
                downloadIcon.setVisibility(notDownload ? View.VISIBLE : View.GONE);
                if (isDownloading) {
                    downloadIcon.setSelected(true);
                    startRotation(downloadIcon);
                } else {
                    downloadIcon.setSelected(false);
                    downloadIcon.clearAnimation();
                }
            } else {
                downloadIcon.setVisibility(View.GONE);
                downloadIcon.setSelected(false);
                downloadIcon.clearAnimation();
            }

            ConstraintLayout.LayoutParams proLp = (ConstraintLayout.LayoutParams) proIcon.getLayoutParams();
            // Selected rows push the badge 15dp in from the end. Unselected rows use a negative
            // 8dp margin, which lets the badge sit past the constraint edge.
            proLp.setMarginEnd(selected ? ScreenUtils.dpToPx(15f) : -ScreenUtils.dpToPx(8f));
            proIcon.setLayoutParams(proLp);

            pencilIcon.setSelected(menuBean.state == PencilEraserMenuBean2.STATE_FIRST);
            eraserIcon.setSelected(menuBean.state == PencilEraserMenuBean2.STATE_SECOND);

            // A holder that has not been attached yet may have no params, so new wrap-width,
            // match-height params are made.
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Only the first row gets firstItemMargin at its start, and only when startMarginFirst
            // is set. Every other start margin and every end margin use pencilItemMargin.
            if (FilterPanelHost.this.startMarginFirst && position == 0) {
                lp.setMarginStart(FilterPanelHost.this.firstItemMargin);
            } else {
                lp.setMarginStart(FilterPanelHost.this.pencilItemMargin);
            }
            lp.setMarginEnd(FilterPanelHost.this.pencilItemMargin);
            itemView.setLayoutParams(lp);
            // position and selected are captured now, so the handlers act on bind-time values
            // until the row is bound again.
            itemView.setOnClickListener((view) -> {
                PencilEraserViewHolder.this.onIconClick(selected, position, item, menuBean, view);
            });
            pencilIcon.setOnClickListener((view) -> {
                PencilEraserViewHolder.this.onPencilClick(menuBean, position, view);
            });
            eraserIcon.setOnClickListener((view) -> {
                PencilEraserViewHolder.this.onEraserClick(menuBean, position, view);
            });
        }

        public final void updateTextSize() {
            // Worked example: with a ratio of 2.0 and largeText false, the size is spToPx(12) ×
            // 2.0 / 2.4545455, about 0.815 of the 12sp size. Ratios of 2.4545455 or more keep the
            // full size.
            float screenRatio = ScreenUtils.getScreenRatio();
            float smallSize = ScreenUtils.spToPx(12f);
            float normalSize = largeText ? ScreenUtils.spToPx(14f) : smallSize;
            // scale the text down on screens with a smaller aspect ratio
            float realSize = screenRatio < 2.4545455f ? normalSize * (screenRatio / 2.4545455f) : normalSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
        }

        /**
         * Starts a new spin only if the view has no animation or its animation has not started.
         * Repeated binds during a download therefore do not restart the rotation.
         */
        public final void startRotation(View v) {
            if (v.getAnimation() == null || !v.getAnimation().hasStarted()) {
                v.clearAnimation();
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                // Each turn lasts 1000 ms around the view's centre, and the count of 1000 repeats
                // comes on top of the first run.
                rotateAnimation.setRepeatCount(1000);
                v.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * Binds plain items into a MenuView and sends taps through handleMenuClick with clickEvent
     * true.
     */
    public class MenuViewHolder extends MenuAdapter3.MenuViewHolder {

        public MenuViewHolder(MenuView menuView) {
            super(menuView);
        }

        private void onMenuClick(int position, MenuBean item, View v) {
            onItemClick(position, item);
        }

        @Override
        public void setClickListeners(int position, MenuBean item) {
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            // Text alpha is reset before the type checks, because only the EnableMenuBean branch
            // lowers it and holders are reused.
            menuView.setTextAlpha(1);
            if (item instanceof MultiStateMenuBean) {
                MultiStateMenuBean multiStateMenuBean = (MultiStateMenuBean) item;
                // Any state except STATE_INACTIVE draws as selected, and STATE_CHANGED is also
                // dimmed to 0.6. Selection here comes from the bean, not from isSelected.
                menuView.setSelected(multiStateMenuBean.state != MultiStateMenuBean.STATE_INACTIVE);
                menuView.setAlpha(multiStateMenuBean.state == MultiStateMenuBean.STATE_CHANGED ? 0.6f : 1f);
                menuView.setEditDotVisible(FilterPanelHost.this.editModeEnabled && item.hasEdit);
            } else if (item instanceof EnableMenuBean) {
                EnableMenuBean enableMenuBean = (EnableMenuBean) item;
                menuView.setSelected(FilterPanelHost.this.isSelected(item));
                // A disabled item swaps in its unable drawable, dims the text to 0.3 and hides the
                // edit dot. It still shows its adapter selection.
                if (!enableMenuBean.isEnable()) {
                    menuView.setDrawable(enableMenuBean.getUnableRes());
                }
                menuView.setTextAlpha(enableMenuBean.isEnable() ? 1 : 0.3f);
                menuView.setEditDotVisible(FilterPanelHost.this.editModeEnabled && item.hasEdit && enableMenuBean.isEnable());
            } else {
                menuView.setEditDotVisible(FilterPanelHost.this.editModeEnabled && item.hasEdit);
                menuView.setSelected(FilterPanelHost.this.isSelected(item));
                menuView.setAlpha(1f);
            }
            AssetsType assetsType = MenuConfig.assetsTypeOf(item.id);
            if (assetsType != null && FilterPanelHost.this.assetsCheckEnabled) {
                boolean isDownload = AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                menuView.setDownloadIcon(!isDownload, !isDownload && AssetsDeliveryManager.getInstance().isDownloading(assetsType));
            } else {
                menuView.setDownloadIcon(false, false);
            }
            itemView.setOnClickListener((view) -> {
                MenuViewHolder.this.onMenuClick(position, item, view);
            });
            boolean isNewTag = NewTagManager.isNewTag(FilterPanelHost.this.usageKey, String.valueOf(item.id));
            menuView.setNewTagVisible(isNewTag);
            // The PRO badge is hidden whenever the new tag shows, so the two never appear
            // together.
            menuView.setProVisible(item.proBean() && FilterPanelHost.this.proCheckEnabled && !VipManager.getInstance().isFeatureOpen() && !isNewTag);
            MenuViewHolder.this.applyMargins(position, item);
        }

        @Override
        public void applyMargins(int position, MenuBean item) {
            // Each side gets itemMargin and the width is forced to the adapter's itemWidth on
            // every bind. A fresh params object is made only when the view has none.
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = FilterPanelHost.this.itemWidth;
            menuView.setLayoutParams(lp);
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            handleMenuClick(position, item, true);
        }
    }

    /**
     * Shared by taps and selectBean. The steps run in order: guard, disabled tip, badge clear,
     * listener veto, select.
     */
    public final void handleMenuClick(int position, MenuBean item, boolean clickEvent) {
        // && binds tighter than ||, so this returns if clicks are off, or if the item is already
        // selected, is a MultiStateMenuBean and has multiState false. A selected multi-state item
        // with multiState true passes, so a tap can reach the listener again.
        if (!clickEnabled || isSelected(item) && item instanceof MultiStateMenuBean && !((MultiStateMenuBean) item).multiState) {
            return;
        }
        if (item instanceof EnableMenuBean && !((EnableMenuBean) item).isEnable()) {
            // A disabled EnableMenuBean shows its tip text as a toast and stops before the badge
            // or listener are touched.
            ToastUtils.showText(App.appContext.getString(((EnableMenuBean) item).getTipRes()));
            return;
        }
        // The badge is cleared before the listener runs, so it is gone even when onBeforeSelect
        // returns false.
        clearBadge(position, item);

        boolean allow = true;
        if (listener != null) {
            allow = listener.onBeforeSelect(position, item, clickEvent);
        }
        if (allow) {
            FilterPanelHost.this.setSelectedItem(item);
        }
    }

    /**
     * Used only by pencil/eraser rows. It is separate from the inherited listener that
     * handleMenuClick consults.
     */
    public MenuClickListener clickListener;
    public int pencilItemMargin = 0;

    public void setListener(MenuClickListener listener) {
        clickListener = listener;
    }

    public void setPencilItemMargin(int pencilItemMargin) {
        this.pencilItemMargin = pencilItemMargin;
    }

    /**
     * The returned layout id doubles as the view type; 0 stands for the plain MenuView row, which
     * has no layout file.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof DivideMenuBean) {
            return ((DivideMenuBean) items.get(position)).style == DivideMenuBean.STYLE_CIRCLE ? R.layout.item_divider_circle : R.layout.item_divider;
        }
        if (items.get(position) instanceof PencilEraserMenuBean2) {
            return R.layout.item_pencil_eraser;
        }
        return 0;
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both divider layouts share one holder, since only the inflated layout differs.
        if (viewType == R.layout.item_divider || viewType == R.layout.item_divider_circle) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DividerViewHolder(view);
        } else if (viewType == R.layout.item_pencil_eraser) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new PencilEraserViewHolder(view);
        } else {
            // Any other type, including 0, gets a MenuView built in code with the adapter's
            // itemStyle.
            MenuView menuView = new MenuView(parent.getContext(), this.itemStyle);
            return new MenuViewHolder(menuView);
        }
    }

    /**
     * Returns whether the tap may go on; only onIconClick uses the result, to decide on
     * setSelectedItem.
     */
    public interface MenuClickListener {
        boolean onItemClick(int position, PencilEraserMenuBean2 item, boolean clickEvent);
    }
}

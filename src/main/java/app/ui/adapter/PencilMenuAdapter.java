/*
 * Extends the menu adapter with three row kinds, chosen by getItemViewType: dividers, combined
 * pencil/eraser rows and ordinary menu rows. Ordinary rows select through handleItemSelect, which
 * rejects clicks when clicking is disabled, repeat taps on a selected single-state item, and
 * disabled EnableMenuBean items with a toast; it then clears the new tag and consults listener.
 * Pencil/eraser rows report to pencilListener instead, and which tool is active is kept on the
 * bean's selectPencil flag rather than in the adapter. contentVisible hides dividers without
 * removing them.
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
import com.weltetec.xt.bean.PencilEraserMenuBean;
import com.weltetec.xt.view.MenuView;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.menu.config.MenuConfig;
import app.config.NewTagManager;
import app.billing.VipManager;
import app.util.ScreenUtils;
import app.toast.ToastUtils;

import java.util.List;

public class PencilMenuAdapter extends MenuAdapter3 {

    /**
     * Same steps as markItemUsed: clears the item's new tag under usageKey, and rebinds that row
     * only when a tag was present.
     */
    private void markItemUsedAndNotify(int position, MenuBean item) {
        if (item == null || position < 0) {
            return;
        }

        String newTagKey = String.valueOf(item.id);
        if (NewTagManager.isNewTag(usageKey, newTagKey)) {
            NewTagManager.clearNewTag(usageKey, newTagKey);
            notifyItemChanged(position);
        }
    }

    /**
     * Programmatic selection through handleItemSelect with byUser false; null or unknown items are
     * ignored.
     */
    public void selectItemNoPencil(MenuBean item) {
        int index = indexOfItem(item);
        if (item != null && index >= 0) {
            handleItemSelect(index, item, false);
        }
    }

    /**
     * Only the upper bound is checked, so position must be non-negative. The item is selected
     * before any listener is asked. For a pencil row, pencilListener's return value is ignored, so
     * it cannot veto. Other items then also go through selectItemNoPencil.
     */
    public void selectPencilAt(int position) {
        List<MenuBean> items = getItems();
        if (position >= items.size()) {
            return;
        }
        MenuBean item = items.get(position);
        setSelectedItem(item);
        notifyItem(position);
        if (item instanceof PencilEraserMenuBean) {
            PencilEraserMenuBean pencilEraserMenuBean = (PencilEraserMenuBean) item;
            // Switches the row to pencil mode whenever it is selected this way.
            pencilEraserMenuBean.setSelectPencil(true);
            if (pencilListener != null) {
                pencilListener.onPencilSelected(position, pencilEraserMenuBean, false);
            }
        } else {
            selectItemNoPencil(item);
        }
    }

    public final void handleItemSelect(int position, MenuBean item, boolean byUser) {
        if (!clickEnabled) {
            return;
        }
        // A MultiStateMenuBean whose multiState is false ignores taps once it is selected; a
        // multi-state one passes on, so each tap can reach listener again.
        if (isSelected(item) && item instanceof MultiStateMenuBean && !((MultiStateMenuBean) item).multiState) {
            return;
        }
        if (item instanceof EnableMenuBean) {
            EnableMenuBean enableBean = (EnableMenuBean) item;
            if (!enableBean.isEnable()) {
                // Disabled items never get selected; the toast text comes from the bean's
                // getTipRes.
                ToastUtils.showText(App.appContext.getString(enableBean.getTipRes()));
                return;
            }
        }
        // The new tag is cleared before the listener runs, so it goes away even if the listener
        // vetoes.
        this.markItemUsedAndNotify(position, item);
        boolean toSelect = true;
        if (listener != null) {
            toSelect = listener.onBeforeSelect(position, item, byUser);
        }
        if (toSelect) {
            setSelectedItem(item);
        }
    }

    public OnPencilSelectListener pencilListener;

    /**
     * The return value is honoured only when an unselected pencil row is tapped; selectPencilAt
     * and the pencil and eraser icon taps ignore it.
     */
    public interface OnPencilSelectListener {
        /**
         * @return true: item selected
         */
        boolean onPencilSelected(int position, PencilEraserMenuBean bean, boolean byUser);
    }

    public PencilMenuAdapter() {
    }

    public void setPencilListener(OnPencilSelectListener pencilListener) {
        this.pencilListener = pencilListener;
    }

    /**
     * Read only by divider rows; the setter rebinds every row so the change shows at once.
     */
    public boolean contentVisible = true;

    public void setContentVisible(boolean contentVisible) {
        this.contentVisible = contentVisible;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Layout resource ids double as view types, so onCreateViewHolder can inflate with the
        // type itself; a circle-style divider uses its own layout, and 0 marks an ordinary menu
        // row.
        if (items.get(position) instanceof DivideMenuBean) {
            return ((DivideMenuBean) items.get(position)).style == DivideMenuBean.STYLE_CIRCLE ? R.layout.item_divider_circle : R.layout.item_divider;
        } else if (items.get(position) instanceof PencilEraserMenuBean) {
            return R.layout.item_pencil_eraser;
        }
        return 0;
    }

    @NonNull
    @Override
    public ClickableViewHolder<MenuBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_divider || viewType == R.layout.item_divider_circle) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new DividerViewHolder(v);
        }
        if (viewType == R.layout.item_pencil_eraser) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new PencilEraserViewHolder(v);
        }
        // Ordinary rows get a MenuView built from itemStyle only.
        MenuView itemView = new MenuView(parent.getContext(), itemStyle);
        return new MenuItemViewHolder(itemView);
    }

    public class DividerViewHolder extends ClickableViewHolder<MenuBean> {

        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // INVISIBLE keeps the divider's space so the other rows do not shift.
            itemView.setVisibility(contentVisible ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Holder for ordinary rows that replaces the parent's bind, margins and click handling.
     */
    public class MenuItemViewHolder extends MenuViewHolder {

        public MenuItemViewHolder(MenuView itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position, MenuBean item) {
            // super.bind is not called, so every visual state is set here, and the click listener
            // below is attached on each bind with the current position and item.
            menuView.setText(item.name);
            menuView.setDrawable(item.iconId);
            menuView.setTextAlpha(1.0f);
            if (item instanceof MultiStateMenuBean) {
                MultiStateMenuBean multiStateMenuBean = (MultiStateMenuBean) item;
                // Multi-state items show as selected from their own state, not from the adapter
                // selection; STATE_CHANGED also dims the whole view to 0.6.
                menuView.setSelected(multiStateMenuBean.state != MultiStateMenuBean.STATE_INACTIVE);
                menuView.setAlpha(multiStateMenuBean.state == MultiStateMenuBean.STATE_CHANGED ? 0.6f : 1);
                menuView.setEditDotVisible(editModeEnabled && item.hasEdit);
            } else if (item instanceof EnableMenuBean) {
                EnableMenuBean enableMenuBean = (EnableMenuBean) item;
                menuView.setSelected(isSelected(item));
                if (!enableMenuBean.isEnable()) {
                    menuView.setDrawable(enableMenuBean.getUnableRes());
                }
                float alpha = enableMenuBean.isEnable() ? 1f : 0.3f;
                menuView.setTextAlpha(alpha);
                // Disabled items keep the disabled icon and 0.3 text alpha, and never show the
                // edit dot.
                menuView.setEditDotVisible(editModeEnabled && item.hasEdit && enableMenuBean.isEnable());
            } else {
                menuView.setEditDotVisible(editModeEnabled && item.hasEdit);
                menuView.setSelected(isSelected(item));
                menuView.setAlpha(1.0f);
            }
            AssetsType assetsType = MenuConfig.assetsTypeOf(item.id);
            if (assetsType != null && assetsCheckEnabled) {
                boolean downloaded = AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                boolean showDownload = !downloaded;
                boolean selected = !downloaded && AssetsDeliveryManager.getInstance().isDownloading(assetsType);
                menuView.setDownloadIcon(showDownload, selected);
            } else {
                menuView.setDownloadIcon(false, false);
            }

            // Routes clicks to onItemClick and from there to handleItemSelect with byUser true.
            itemView.setOnClickListener(v -> onClickView(position, item, v));
            String newTagKey = String.valueOf(item.id);
            boolean showNew = NewTagManager.isNewTag(usageKey, newTagKey);
            menuView.setNewTagVisible(showNew);
            // Same rule as the parent: a showing new tag hides the pro badge.
            menuView.setProVisible(item.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen() && !showNew);

            applyMargins(position, item);
        }

        private void onClickView(int position, MenuBean item, View v) {
            onItemClick(position, item);
        }

        @Override
        public void applyMargins(int position, MenuBean item) {
            // Unlike the parent, fullWidthWhenFew and startMarginFirst are not applied: every
            // ordinary row gets itemMargin on both sides and itemWidth.
            ViewGroup.MarginLayoutParams lp = (RecyclerView.LayoutParams) menuView.getLayoutParams();
            if (lp == null) {
                lp = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            lp.setMarginStart(itemMargin);
            lp.setMarginEnd(itemMargin);
            lp.width = itemWidth;
            menuView.setLayoutParams(lp);
        }

        @Override
        public void onItemClick(int position, MenuBean item) {
            handleItemSelect(position, item, true);
        }
    }

    /**
     * Side margin in px for pencil/eraser rows, separate from itemMargin; 0 by default.
     */
    public int itemSideMargin = 0;

    /**
     * Holder for the pencil/eraser row. Unselected, it shows extraIcon; selected, it shows
     * innerView with the pencil and eraser icons, one of them marked by the bean's selectPencil
     * flag.
     */
    public class PencilEraserViewHolder extends ClickableViewHolder<MenuBean> {

        public final ImageView extraIcon;
        public final ImageView pencilIcon;
        public final ImageView eraserIcon;
        public final TextView textView;
        public final LinearLayout innerView;
        public final ImageView proIcon;
        public final ImageView editDotIcon;
        public final ImageView downloadIcon;

        public PencilEraserViewHolder(@NonNull View itemView) {
            super(itemView);
            extraIcon = itemView.findViewById(R.id.extra_icon_iv);
            pencilIcon = itemView.findViewById(R.id.inner_pencil_iv);
            eraserIcon = itemView.findViewById(R.id.inner_eraser_iv);
            textView = itemView.findViewById(R.id.tv_text);
            innerView = itemView.findViewById(R.id.inner_view);
            proIcon = itemView.findViewById(R.id.iv_pro);
            editDotIcon = itemView.findViewById(R.id.iv_edit_dot);
            downloadIcon = itemView.findViewById(R.id.iv_download_icon);
        }

        @Override
        public void bind(int position, MenuBean item) {
            PencilEraserMenuBean menuBean = (PencilEraserMenuBean) item;
            // Names longer than 9 characters get a fixed 10sp size; shorter ones use
            // adaptTextSize.
            if (menuBean.name.length() > 9) {
                textView.setTextSize(10);
            } else {
                adaptTextSize();
            }
            textView.setText(menuBean.name);
            // -1 means no resource, which leaves whatever image the view already has.
            if (menuBean.iconId != -1) {
                extraIcon.setImageResource(menuBean.iconId);
            }
            if (menuBean.getPencilResId() != -1) {
                pencilIcon.setImageResource(menuBean.getPencilResId());
            }
            if (menuBean.getEraserResId() != -1) {
                eraserIcon.setImageResource(menuBean.getEraserResId());
            }
            boolean isSelected = isSelected(item);
            // Unlike ordinary rows, the new tag does not hide this pro badge.
            proIcon.setVisibility(item.proBean() && proCheckEnabled && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);
            editDotIcon.setVisibility(editModeEnabled && item.hasEdit ? View.VISIBLE : View.INVISIBLE);
            innerView.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            extraIcon.setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
            editDotIcon.setSelected(isSelected);
            textView.setSelected(isSelected);

            AssetsType assetsType = MenuConfig.assetsTypeOf(item.id);
            if (assetsType != null && assetsCheckEnabled) {
                boolean downloaded = AssetsDeliveryManager.getInstance().isDownloaded(assetsType);
                boolean showDownload = !downloaded;
                // A spinning, selected icon marks a download in progress; a finished download
                // hides the icon and stops the animation.
                boolean downloading = showDownload && AssetsDeliveryManager.getInstance().isDownloading(assetsType);
                downloadIcon.setVisibility(showDownload ? View.VISIBLE : View.GONE);
                if (downloading) {
                    downloadIcon.setSelected(true);
                    startRotateAnimation(downloadIcon);
                } else {
                    downloadIcon.setSelected(false);
                    downloadIcon.clearAnimation();
                }
            } else {
                downloadIcon.setVisibility(View.GONE);
                downloadIcon.setSelected(false);
                downloadIcon.clearAnimation();
            }

            ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) proIcon.getLayoutParams();
            // The pro badge moves 15dp in from the end when the row is selected, and overlaps by
            // 8dp otherwise.
            lp.setMarginEnd(isSelected ? ScreenUtils.dpToPx(15) : -ScreenUtils.dpToPx(8));
            proIcon.setLayoutParams(lp);

            pencilIcon.setSelected(menuBean.isSelectPencil());
            eraserIcon.setSelected(!menuBean.isSelectPencil());

            ViewGroup.MarginLayoutParams marginLayoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (marginLayoutParams == null) {
                // Defaults to full height when the view has no params yet.
                marginLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (startMarginFirst && position == 0) {
                marginLayoutParams.setMarginStart(firstItemMargin);
            } else {
                marginLayoutParams.setMarginStart(itemSideMargin);
            }
            marginLayoutParams.setMarginEnd(itemSideMargin);
            itemView.setLayoutParams(marginLayoutParams);

            // isSelected is the value captured at this bind, so a tap is judged by the state as
            // last drawn.
            itemView.setOnClickListener(v -> onPencilClick(isSelected, position, item, menuBean, v));

            pencilIcon.setOnClickListener(v -> onPencilIconClick(position, menuBean, v));

            eraserIcon.setOnClickListener(v -> onEraserIconClick(position, menuBean, v));
        }

        /**
         * Tapping an unselected row clears its new tag and asks pencilListener; on approval it
         * selects the row and switches to pencil mode. The generic listener is not consulted.
         */
        private void onPencilClick(boolean isSelected, int position, MenuBean item, PencilEraserMenuBean menuBean, View v) {
            if (isSelected) {
                return;
            }
            PencilMenuAdapter.this.markItemUsedAndNotify(position, item);
            boolean toSelect = true;
            if (pencilListener != null) {
                toSelect = pencilListener.onPencilSelected(position, menuBean, true);
            }
            if (toSelect) {
                PencilMenuAdapter.this.setSelectedItem(item);
                menuBean.setSelectPencil(true);
            }
        }

        private void onPencilIconClick(int position, PencilEraserMenuBean menuBean, View v) {
            applyPencilSelection(position, menuBean, true);
        }

        private void onEraserIconClick(int position, PencilEraserMenuBean menuBean, View v) {
            applyPencilSelection(position, menuBean, false);
        }

        /**
         * Changes only the tool flag and redraws the row; the adapter selection stays as it is,
         * and the listener's answer is ignored.
         */
        public final void applyPencilSelection(int position, PencilEraserMenuBean menuBean, boolean selectPencil) {
            menuBean.setSelectPencil(selectPencil);
            PencilMenuAdapter.this.notifyItemChanged(position);
            if (pencilListener != null) {
                pencilListener.onPencilSelected(position, menuBean, true);
            }
        }

        /**
         * Starts from 12sp, or 14sp with largeText, converted to px, and shrinks it on screens
         * whose ratio is below 2.4545455: at a ratio of 2.0, 36px (12sp at 3x density) becomes
         * about 29.3px.
         */
        public final void adaptTextSize() {
            float ratio = ScreenUtils.getScreenRatio();
            float textSizeInPx = ScreenUtils.spToPx(12f);
            if (largeText) {
                textSizeInPx = ScreenUtils.spToPx(14f);
            }
            if (ratio < 2.4545455f) {
                textSizeInPx *= ratio / 2.4545455f;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
        }

        public final void startRotateAnimation(View view) {
            // An animation that has already started is left alone, so rebinding does not restart
            // the spin.
            if (view.getAnimation() != null && view.getAnimation().hasStarted()) {
                return;
            }
            view.clearAnimation();
            // One turn about the view's centre every 1000 ms, repeated 1000 times.
            RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(1000);
            animation.setRepeatCount(1000);
            view.startAnimation(animation);
        }
    }

}

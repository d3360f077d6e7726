/*
 * Shows a row of cartoon-style cards whose selection state lives in the SelectableAdapter base
 * class; this subclass adds programmatic selection by bean or position, card styling and two
 * layout modes. Both selection paths, programmatic through selectPosition and by tap through
 * onItemClick, first ask the listener's onBeforeSelect, which can veto by returning false, before
 * calling changeSelectPosition. On each bind the holder loads the cover with Glide and paints the
 * name, pro badge, colours and selection overlays. layoutItem then chooses between equal-width
 * cells spread across the screen and cells with fixed margins.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.CartoonBean;

import app.config.CartoonConfig;
import app.billing.VipManager;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.ui.binding.CartoonItemBinding;

public class CartoonAdapter extends SelectableAdapter<CartoonBean> {

    /**
     * When true, and the list is short enough to fit, layoutItem spreads the cards evenly across
     * the screen width instead of using itemWidth and itemMargin.
     */
    public boolean centerAlign = false;

    /**
     * Card width used by the default layout; it starts as WRAP_CONTENT.
     */
    public int itemWidth;
    public int itemMargin;
    /**
     * Pixels kept before the first card and after the last one in the equal-width layout; set
     * through setEdgePadding, which takes dp.
     */
    public int edgePadding;

    public CartoonAdapter() {
        itemWidth = RecyclerView.LayoutParams.WRAP_CONTENT;
        itemMargin = ScreenUtils.dpToPx(11.0F);
        edgePadding = 0;
    }

    /**
     * Programmatic selection, so the listener gets fromUser as false.
     */
    public void callSelectPosition(int position) {
        selectPosition(position, false);
    }

    /**
     * Matches by id, not by reference. An id missing from the list leaves position at -1, which
     * selectPosition treats as out of range and turns into changeSelectPosition(-1); a null bean
     * or null list goes through setSelectedItem(null) instead.
     */
    public void selectBean(CartoonBean bean) {
        if (items != null && bean != null) {
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                CartoonBean item = items.get(i);
                if (bean.id == item.id) {
                    position = i;
                    break;
                }
            }
            callSelectPosition(position);
        } else {
            setSelectedItem(null);
        }
    }

    public void selectPosition(int position, boolean fromUser) {
        // Any position outside the list, including -1, is passed on as -1 rather than ignored, and
        // the listener is not asked.
        if (items == null || position < 0 || position >= items.size()) {
            changeSelectPosition(-1);
            return;
        }
        CartoonBean item = items.get(position);
        // With no listener the selection always goes through; otherwise onBeforeSelect decides,
        // and false keeps the current selection.
        if (listener == null || listener.onBeforeSelect(position, item, fromUser)) {
            changeSelectPosition(position);
        }
    }

    @NonNull
    @Override
    public ClickableViewHolder<CartoonBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CartoonItemBinding binding = CartoonItemBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false);
        return new CartoonViewHolder(binding);
    }

    public void setEdgePadding(int dp) {
        edgePadding = ScreenUtils.dpToPx(dp);
    }

    public void setCenterAlign(boolean centerAlign) {
        this.centerAlign = centerAlign;
    }

    public class CartoonViewHolder extends ClickableViewHolder<CartoonBean> {

        /**
         * Position of the latest bind; the Glide callbacks compare it with the index they captured
         * so that a late result for an earlier row is dropped, and layoutEqualWidth reads it to
         * find the outer cards.
         */
        public int position;
        public CartoonItemBinding binding;

        public CartoonViewHolder(@NonNull CartoonItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bind(int position, CartoonBean bean) {
            super.bind(position, bean);
            this.position = position;
            final int index = position;

            String coverUrl = CartoonConfig.getCartoonCoverUrl(bean);
            // Hidden before the load starts; only a failed load for this same position, on a bean
            // that is not the none bean, makes it visible.
            binding.ivDefault.setVisibility(View.INVISIBLE);
            Glide.with(itemView.getContext())
                    .load(coverUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (CartoonViewHolder.this.position == index) {
                                if (!bean.noneBean()) {
                                    binding.ivDefault.setVisibility(View.VISIBLE);
                                }
                            }
                            // Returning false leaves Glide's normal failure handling in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (CartoonViewHolder.this.position == index) {
                                binding.ivDefault.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    }).into(binding.ivCover);
            binding.tvName.setText(bean.getDisplayNameByLanguage());

            // The pro badge shows only for a pro bean while the VipManager feature is not open.
            binding.ivPro.setVisibility(bean.proBean() && !VipManager.getInstance().isFeatureOpen() ? View.VISIBLE : View.GONE);

            // With an empty colour string neither the bar nor the mask is repainted, so a recycled
            // card keeps the colours of the row it showed before.
            if (!TextUtils.isEmpty(bean.colorStr)) {
                int color = Color.parseColor(bean.colorStr);
                binding.tvBotColor.setBackgroundColor(color);
                binding.viewMask.setBackgroundColor(color);
                binding.viewMask.setAlpha(0.4f);
            }

            boolean selected = isPositionSelected(position);
            // The none bean swaps the cover for the none icon and never shows the adjust icon or
            // mask; this branch runs after the bean colour was applied, so its fixed bar colours
            // win.
            if (bean.noneBean()) {
                binding.ivCover.setVisibility(View.INVISIBLE);
                binding.ivNone.setVisibility(View.VISIBLE);
                binding.ivAdjust.setVisibility(View.INVISIBLE);
                binding.viewMask.setVisibility(View.INVISIBLE);

                binding.ivNone.setImageResource(selected ? R.drawable.cam_tab_btn_none_s : R.drawable.cam_tab_btn_none);
                if (selected) {
                    binding.tvBotColor.setBackgroundColor(Color.parseColor("#CE8E53"));
                } else {
                    binding.tvBotColor.setBackgroundColor(Color.parseColor("#CFC7BF"));
                }

            } else {
                binding.ivCover.setVisibility(View.VISIBLE);
                binding.ivNone.setVisibility(View.INVISIBLE);
                // Other cards show the adjust icon and the tinted mask only while selected;
                // INVISIBLE keeps their space in the layout.
                binding.ivAdjust.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                binding.viewMask.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            }

            layoutItem();
            binding.roundRoot.setR(ScreenUtils.dpToPx(10.0F));
            binding.roundRoot.invalidate();
        }

        /**
         * Reads the holder's position field, so it must run after bind has set it.
         */
        public final void layoutEqualWidth() {
            int width = ScreenUtils.getScreenWidth();
            int startMargin = 0 + edgePadding;
            int endMargin = 0 + edgePadding;
            // Example: a 1080px screen, edgePadding 30 and 5 items give (1080 - 60) / 5 = 204px
            // per card; only the first card gets the start padding and only the last gets the end
            // padding, so the row spans the full screen.
            int itemWidth = (int) ((width - startMargin - endMargin) * 1f / getItemCount());
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width = itemWidth;
            if (position == 0) {
                layoutParams.setMarginStart(0 + startMargin);
            } else {
                layoutParams.setMarginStart(0);
            }
            if (position == getItemCount() - 1) {
                layoutParams.setMarginEnd(0 + endMargin);
            } else {
                layoutParams.setMarginEnd(0);
            }
            itemView.setLayoutParams(layoutParams);
        }

        public final void layoutItem() {
            // Equal width is used only when centerAlign is on, there are at most 5 items, and the
            // screen is wider than 65dp per item plus both paddings; at density 3 with 4 items and
            // no padding that is 780px, so a 1080px screen qualifies.
            if (centerAlign && getItemCount() <= 5) {
                int w = edgePadding * 2 + ScreenUtils.dpToPx(65.0F) * getItemCount();
                if (ScreenUtils.getScreenWidth() > w) {
                    layoutEqualWidth();
                    return;
                }
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width = itemWidth;
            // Otherwise each card gets itemWidth and the same itemMargin on both sides.
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void onItemClick(int position, CartoonBean bean) {
            // 限制点击间隔
            if (!ClickThrottle.isIntervalElapsed(500L)) {
                return;
            }
            // Taps rejected by the 500ms throttle above never reach here; tapping the card that is
            // already selected returns without asking the listener.
            if (isPositionSelected(position)) {
                return;
            }
            // Taps reach the listener with fromUser true; a false reply from onBeforeSelect leaves
            // the selection unchanged.
            if (listener == null || listener.onBeforeSelect(position, bean, true)) {
                changeSelectPosition(position);
            }
        }
    }

}

/*
 * Shows a horizontal row of body-effect cards from a private copy of the list given to setData,
 * each with a remote cover image, a display name, a coloured bottom bar and selection overlays.
 * onCreateViewHolder inflates a card, and onBindViewHolder hands off to the holder's bindData,
 * which loads the cover with Glide, paints the card and styles it through bindSelectState. The
 * single selectedIndex is shared by every holder. A tap runs handleClick, which repaints the old
 * and new rows and then tells the listener. updateSelection lets outside code move the highlight
 * without calling the listener.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BodyMagicConfigBean;
import com.weltetec.xt.view.RoundConstraintLayout;

import app.config.BodyMagicManager;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class BodyMagicAdapter extends RecyclerView.Adapter<BodyMagicAdapter.BodyMagicViewHolder> {

    /**
     * Private copy made by setData; it stays null until setData receives a non-null list, and
     * getItemCount reports 0 while it is null.
     */
    public List<BodyMagicConfigBean> items;
    /**
     * Start and end margin in pixels given to every card, converted once from 5dp in the
     * constructor.
     */
    public int itemMargin;
    /**
     * Position of the highlighted card, or -1 when none is highlighted; both handleClick and
     * updateSelection write it.
     */
    public int selectedIndex;
    public OnBodyMagicSelectListener listener;

    public BodyMagicAdapter() {
        itemMargin = ScreenUtils.dpToPx(5.0F);
        selectedIndex = -1;
    }

    /**
     * Returns the first non-null item whose name equals the argument, or null for an empty name, a
     * null list or no match.
     */
    public BodyMagicConfigBean findBeanByName(String name) {
        if (TextUtils.isEmpty(name) || items == null) return null;
        for (int i = 0; i < items.size(); i++) {
            BodyMagicConfigBean item = items.get(i);
            if (item == null) continue;
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike findBeanByName, a miss returns 0 rather than -1, so an empty name, a null list, no
     * match and a match on the first item all give the same result.
     */
    public int indexOfName(String name) {
        if (TextUtils.isEmpty(name) || items == null) return 0;
        for (int i = 0; i < items.size(); i++) {
            BodyMagicConfigBean item = items.get(i);
            if (item == null) continue;
            if (item.name.equals(name)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull BodyMagicAdapter.BodyMagicViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public BodyMagicAdapter.BodyMagicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_body_magic, parent, false);
        return new BodyMagicViewHolder(inflate);
    }

    public void setListener(OnBodyMagicSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the highlight without calling the listener and without skipping the current index, so
     * passing the index that is already selected still rebinds that row; the old row is repainted
     * only when it was a real position.
     */
    public void updateSelection(int selectedIndex) {
        int oldIndex = this.selectedIndex;
        this.selectedIndex = selectedIndex;
        notifyItemChanged(selectedIndex);
        if (oldIndex >= 0) {
            notifyItemChanged(oldIndex);
        }
    }

    /**
     * A null list is ignored and the current data stays; otherwise the list is copied, so later
     * changes to the caller's list do not show until setData is called again.
     */
    public void setData(List<BodyMagicConfigBean> data) {
        if (data == null) {
            return;
        }
        items = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public class BodyMagicViewHolder extends RecyclerView.ViewHolder {

        /**
         * Position of the last bind, read by the Glide callbacks to drop results that arrive after
         * this recycled holder was rebound to another row.
         */
        public int boundPosition;
        public ImageView ivDefault;
        public TextView tvName;
        public ImageView ivCover;
        public ImageView ivPro;
        public View viewMask;
        public ImageView ivAdjust;
        public View tvBotColor;
        public RoundConstraintLayout rootView;
        public View noneView;
        public ImageView ivNone;

        public BodyMagicViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivPro = itemView.findViewById(R.id.iv_pro);
            viewMask = itemView.findViewById(R.id.view_mask);
            ivAdjust = itemView.findViewById(R.id.iv_adjust);
            tvBotColor = itemView.findViewById(R.id.tv_bot_color);
            rootView = itemView.findViewById(R.id.rootView);
            noneView = itemView.findViewById(R.id.noneView);
            ivNone = itemView.findViewById(R.id.iv_none);
            ivDefault = itemView.findViewById(R.id.ivDefault);
        }

        public void bindData(final int position) {
            // A null entry returns before any view or boundPosition is touched, so a recycled
            // holder keeps the content and click listener of the row it showed before.
            final BodyMagicConfigBean bodyMagicBean = items.get(position);
            if (bodyMagicBean == null) {
                return;
            }
            boundPosition = position;

            String coverUrl = BodyMagicManager.getInstance().getCoverUrl(bodyMagicBean);
            Glide.with(itemView.getContext())
                    .load(coverUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Only the request started for this same position may show the
                            // fallback image; a late failure for a row the holder no longer shows
                            // is ignored.
                            if (boundPosition == position) {
                                ivDefault.setVisibility(View.VISIBLE);
                            }
                            // Returning false lets Glide carry on with its normal handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (boundPosition == position) {
                                ivDefault.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    }).into(ivCover);
            tvName.setText(bodyMagicBean.getDisplayNameByLanguage());
            // Sets the bar from the bean's colour string; for a none-type bean, bindSelectState
            // runs afterwards and replaces it with one of two fixed colours, so this call must
            // stay before that one.
            tvBotColor.setBackgroundColor(Color.parseColor(bodyMagicBean.colorStr));

            // The pro badge is hidden for every card, whatever the bean.
            ivPro.setVisibility(View.GONE);

            bindSelectState(position, bodyMagicBean);

            // Margins are set again on every bind because a recycled view carries whatever layout
            // params it had.
            applyMargins();

            rootView.setR(ScreenUtils.dpToPx(10.0F));
            rootView.invalidate();

            // The lambda keeps the position and bean from this bind; the next bind of this holder
            // replaces the listener.
            itemView.setOnClickListener((v) -> {
                handleClick(position, bodyMagicBean, v);
            });
        }

        public void bindSelectState(int position, BodyMagicConfigBean bodyMagicBean) {
            // Hides the fallback image; only the Glide failure callback for this same position
            // makes it visible.
            ivDefault.setVisibility(View.INVISIBLE);
            boolean selected = position == selectedIndex;
            // A none-type card hides the cover and shows the none icon instead, never shows the
            // adjust icon or mask, and marks selection through the icon variant and a fixed bar
            // colour.
            if (bodyMagicBean.type == BodyMagicConfigBean.TYPE_NONE) {
                ivCover.setVisibility(View.INVISIBLE);
                noneView.setVisibility(View.VISIBLE);
                ivNone.setVisibility(View.VISIBLE);
                ivAdjust.setVisibility(View.GONE);
                viewMask.setVisibility(View.GONE);

                ivNone.setImageResource(selected ? R.drawable.cam_tab_btn_none_s : R.drawable.cam_tab_btn_none);

                if (selected) {
                    tvBotColor.setBackgroundColor(Color.parseColor("#CE8E53"));
                } else {
                    tvBotColor.setBackgroundColor(Color.parseColor("#CFC7BF"));
                }
            } else {
                ivCover.setVisibility(View.VISIBLE);
                noneView.setVisibility(View.INVISIBLE);
                ivNone.setVisibility(View.INVISIBLE);
                // For other cards the adjust icon and mask appear only on the selected card and
                // are GONE otherwise.
                ivAdjust.setVisibility(selected ? View.VISIBLE : View.GONE);
                viewMask.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }

        private void handleClick(final int position, BodyMagicConfigBean bodyMagicBean, View view) {
            // Tapping the highlighted card does nothing, so the listener is not called twice for
            // the same choice.
            if (selectedIndex == position) {
                return;
            }
            // The previous row is flagged before selectedIndex changes, but its rebind runs later
            // and reads the new index, so it draws unselected.
            if (selectedIndex != -1) {
                notifyItemChanged(selectedIndex);
            }
            selectedIndex = position;
            notifyItemChanged(selectedIndex);
            if (listener != null) {
                listener.onSelect(position, bodyMagicBean);
            }
        }

        public void applyMargins() {
            // Reuses the params from the inflated layout when present; a fresh wrap-content set is
            // made only when the view has none.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            itemView.setLayoutParams(layoutParams);
        }
    }

    public interface OnBodyMagicSelectListener {

        void onSelect(int position, BodyMagicConfigBean bodyMagicBean);

    }

}

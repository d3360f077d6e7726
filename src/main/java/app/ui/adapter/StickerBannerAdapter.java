/*
 * Horizontal strip of sticker banner cards built on SelectableAdapter. Selection goes through the
 * listener's onBeforeSelect, both for taps (flagged as by the user) and for selectByType, which
 * looks up the first banner with a matching stickerType. applyLayout sizes every card from
 * selectedType: the width equals it and the height is about 0.728 of it.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.StickerBanner;
import com.weltetec.xt.manager.config.StickerConfigManager;

import app.util.ScreenUtils;
import app.image.ImageLoader;

public class StickerBannerAdapter extends SelectableAdapter<StickerBanner> {

    /**
     * Used as the card width in pixels. The default -2 equals the value of
     * ViewGroup.LayoutParams.WRAP_CONTENT, and the derived height truncates to -1.
     */
    public int selectedType = -2;

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Null or empty items does nothing, and a negative type clears the selection. A match is only
     * handed to onBeforeSelect, with nothing done when there is no listener. When no banner
     * matches, the selection is cleared.
     */
    public void selectByType(int type, boolean selectedByUser) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (type < 0) {
            setSelectedItem(null);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            StickerBanner bean = items.get(i);
            if (bean == null) {
                continue;
            }
            if (bean.stickerType == type) {
                if (listener != null) {
                    listener.onBeforeSelect(i, bean, selectedByUser);
                }
                return;
            }
        }
        // unselect all
        setSelectedItem(null);
    }

    @NonNull
    @Override
    public ClickableViewHolder<StickerBanner> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_figure_menu, parent, false);
        return new StickerBannerViewHolder(itemView);
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    public class StickerBannerViewHolder extends ClickableViewHolder<StickerBanner> {

        public ImageView iconView;
        public TextView titleView;

        public StickerBannerViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon);
            titleView = itemView.findViewById(R.id.tv_type);
        }

        private void onItemClicked(int position, StickerBanner item, View v) {
            if (listener != null) {
                listener.onBeforeSelect(position, item, true);
            }
        }

        @Override
        public void bind(int adapterPosition, StickerBanner item) {
            ImageLoader.ofUrl(StickerConfigManager.getBannerPath(item)).into(iconView);
            titleView.setText(item.getTextByLanguage());
            applyLayout(adapterPosition, item);
            setClickListeners(adapterPosition, item);
        }

        /**
         * Only the first card gets a 20dp start margin. With selectedType 300, the card is 300
         * wide and (int) 218.37 = 218 high.
         */
        public void applyLayout(int position, StickerBanner item) {
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }
            layoutParams.setMarginStart(position == 0 ? ScreenUtils.dpToPx(20) : 0);
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(20));
            layoutParams.width = selectedType;
            layoutParams.height = (int) (selectedType * 0.72789115f);

            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void setClickListeners(int position, StickerBanner item) {
            // Only the icon takes taps, not the whole card.
            iconView.setOnClickListener(v -> onItemClicked(position, item, v));
        }
    }
}

/*
 * Shows makeup brush colors in a selectable list and turns a color string or a position into a
 * selection. Both entry points look up the bean in the inherited item list. They let the inherited
 * listener veto through onBeforeSelect with clickByUser false, then call setSelectedItem. A tap on
 * a row goes through the same color lookup. Each row is drawn either as a glitter thumbnail with a
 * stroke ring when selected, or as a plain color ring.
 */
package app.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MakeupBrushColorBean;
import com.weltetec.xt.view.RingCircleView2;

import app.config.MakeupBrushConfig;

public class BrushColorAdapter extends SelectableAdapter<MakeupBrushColorBean> {

    /**
     * Matches on the color string and stops at the first hit, so when two items share a color the
     * earlier one is chosen. Returns true once a match exists, even if the listener vetoes. False
     * means nothing matched; an empty color or a null list also clears the selection.
     */
    public boolean callSelectItem(String color) {
        if (TextUtils.isEmpty(color) || items == null) {
            super.setSelectedItem(null);
            return false;
        }
        MakeupBrushColorBean bean = null;
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (color.equals(items.get(i).color)) {
                bean = items.get(i);
                position = i;
                break;
            }
        }
        if (bean == null) {
            return false;
        }
        if (listener == null || listener.onBeforeSelect(position, bean, false)) {
            super.setSelectedItem(bean);
        }
        return true;
    }

    /**
     * Out-of-range positions, and any position while the list is null, clear the selection and
     * return false; an in-range position returns true even if the listener vetoes.
     */
    public boolean selectPosition(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            super.setSelectedItem(null);
            return false;
        }
        MakeupBrushColorBean bean = items.get(position);
        if (listener == null || listener.onBeforeSelect(position, bean, false)) {
            super.setSelectedItem(bean);
        }
        return true;
    }

    @Override
    public ClickableViewHolder<MakeupBrushColorBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_item_makeup_brush_color, parent, false);
        return new BrushColorViewHolder(view);
    }

    public class BrushColorViewHolder extends ClickableViewHolder<MakeupBrushColorBean> {

        public RingCircleView2 ringView;
        public ImageView coverImage;

        public BrushColorViewHolder(@NonNull View itemView) {
            super(itemView);
            ringView = itemView.findViewById(R.id.presetRingCircleView);
            coverImage = itemView.findViewById(R.id.ivCover);
        }

        @Override
        public void bind(int position, MakeupBrushColorBean item) {
            super.bind(position, item);
            ringView.setColor(item.color);
            // Thumbnail items hide the ring unless selected, so the cover image alone marks an
            // unselected glitter; plain colors always keep the ring visible and only switch its
            // mode.
            if (item.isThumbnail()) {
                coverImage.setVisibility(View.VISIBLE);
                String url = MakeupBrushConfig.getGlitterCoverUrl(item.thumbnail);
                Glide.with(itemView.getContext()).load(url).into(coverImage);
                if (isSelected(item)) {
                    ringView.setVisibility(View.VISIBLE);
                    ringView.setModeStroke();
                } else {
                    ringView.setVisibility(View.INVISIBLE);
                }
            } else {
                ringView.setVisibility(View.VISIBLE);
                coverImage.setVisibility(View.INVISIBLE);
                if (isSelected(item)) {
                    ringView.setModeRing();
                } else {
                    ringView.setModeNormal();
                }
            }
        }

        @Override
        public void onItemClick(int position, MakeupBrushColorBean item) {
            // Tapping the already selected item does nothing, so the listener is not consulted
            // again for it.
            if (isSelected(item)) {
                return;
            }
            callSelectItem(item.color);
        }
    }
}

/*
 * Shows HslColor entries as colored circles on top of SelectableAdapter, which holds the items,
 * the listener and the selected item. Selection comes from a tap or from selectPosition; both skip
 * an item that is already selected and let the listener veto the change through onBeforeSelect.
 */
package app.tone.hsl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.CircleView;
import com.weltetec.xt.view.RingCircleView;

import app.util.ScreenUtils;
import app.ui.adapter.ClickableViewHolder;
import app.ui.adapter.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;

public class HslColorAdapter extends SelectableAdapter<HslColor> {
    /**
     * Backing list handed to the base class, cleared and refilled on each setData call.
     */
    public final List<HslColor> itemsCopy = new ArrayList<>();

    /**
     * Ignores out-of-range positions and a null item list. It passes false as the last
     * onBeforeSelect argument, where a tap passes true; with no listener the item is selected
     * directly.
     */
    public void selectPosition(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return;
        }

        HslColor item = items.get(position);
        if (isSelected(item)) {
            return;
        }

        if (null == listener || listener.onBeforeSelect(position, item, false)) {
            this.setSelectedItem(item);
        }
    }

    /**
     * Matches by id rather than by reference, so an equal-id object from another list also works;
     * only the first match is redrawn.
     */
    public void refreshItem(HslColor item) {
        if (item == null || items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void setData(List<HslColor> items) {
        // The base class receives itemsCopy, not the caller's list. itemsCopy holds the entries as they
        // were at this call.
        itemsCopy.clear();
        itemsCopy.addAll(items);
        super.setData(itemsCopy);
    }

    @Override
    public ClickableViewHolder<HslColor> onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tone_hsl_color, parent, false);
        return new ColorViewHolder(itemView);
    }

    public class ColorViewHolder extends ClickableViewHolder<HslColor> {
        public final CircleView circleView;
        public final RingCircleView ringCircleView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            circleView = (CircleView) findView(R.id.circle_view);
            ringCircleView = (RingCircleView) findView(R.id.ring_circle_view);
        }

        @Override
        public void bind(int position, HslColor item) {
            super.bind(position, item);

            // The ring mode follows the adapter's selection while the inner circle follows the
            // item's own selected flag; both views take the item's color.
            if (isSelected(item)) {
                ringCircleView.setModeRing();
            } else {
                ringCircleView.setModeNormal();
            }

            circleView.setVisibility(item.getSelected() ? View.VISIBLE : View.INVISIBLE);

            int color = item.getColor();
            circleView.setColor(color);
            ringCircleView.setColor(color);

            // The cast expects the item to sit in a RecyclerView. The first item gets a 30.5 dp
            // start margin and the last an 18 dp end margin, others 4 dp on each side; a lone item
            // gets both 30.5 and 18.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.setMarginStart(ScreenUtils.dpToPx(position == 0 ? 30.5f : 4f));
            layoutParams.setMarginEnd(ScreenUtils.dpToPx(position == getItemCount() - 1 ? 18f : 4f));
            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void onItemClick(int position, HslColor item) {
            // already selected
            if (isSelected(item)) {
                return;
            }

            // Same veto rule as selectPosition, with true as the last argument.
            if (null == listener || listener.onBeforeSelect(position, item, true)) {
                HslColorAdapter.this.setSelectedItem(item);
            }
        }
    }
}

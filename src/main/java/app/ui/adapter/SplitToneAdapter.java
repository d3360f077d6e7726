/*
 * Selects one split-tone colour at a time from a row of circles. Programmatic calls go through
 * selectBean, selectById or selectPosition, and taps go through the holder's onItemClick; on every
 * path the listener can veto with onBeforeSelect before setSelectedItem in the base class runs.
 * Each bind draws the item's display colour into the circle and ring and switches the ring between
 * ring and normal modes by isSelected. layoutItem then sizes the cell, spreading up to six cells
 * across the screen or falling back to wrap-content cells with fixed margins.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.splitTone.SplitToneBean;
import com.weltetec.xt.view.CircleView;
import com.weltetec.xt.view.RingCircleView;

import app.util.ClickThrottle;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selectable row of colour circles. It keeps its own copy, itemsCopy, for lookups by id and position,
 * while the base class holds the list it was given.
 */
public class SplitToneAdapter extends SelectableAdapter<SplitToneBean> {
    public List<SplitToneBean> itemsCopy;

    /**
     * When true, and up to six items fit, layoutItem uses the equal-width layout.
     */
    public boolean fullWidth;
    /**
     * Pixels before the first cell and after the last one in the equal-width layout; 15dp by
     * default.
     */
    public int edgePadding;

    public SplitToneAdapter() {
        edgePadding = ScreenUtils.dpToPx(15.0F);
    }

    /**
     * The position comes from the base class's indexOfItem; a null bean or one not found leaves
     * the selection as it is, and the listener is asked with fromUser false.
     */
    public final void selectBean(SplitToneBean bean) {
        int position = indexOfItem(bean);
        if (position >= 0 && bean != null) {
            if (listener == null || listener.onBeforeSelect(position, bean, false)) {
                setSelectedItem(bean);
            }
        }
    }

    /**
     * Scans itemsCopy for the first non-null item with this id; when nothing matches, selectBean
     * receives null and nothing changes.
     */
    public void selectById(int id) {
        if (itemsCopy == null) {
            return;
        }
        SplitToneBean selectedItem = null;
        for (SplitToneBean item : itemsCopy) {
            if (item != null && item.id == id) {
                selectedItem = item;
                break;
            }
        }
        selectBean(selectedItem);
    }

    public void selectPosition(int position, boolean fromUser) {
        // An out-of-range position is ignored and keeps the current selection, and the listener is
        // not asked.
        if (position < 0 || itemsCopy == null || position >= itemsCopy.size()) {
            return;
        }
        SplitToneBean item = itemsCopy.get(position);
        if (listener == null || listener.onBeforeSelect(position, item, fromUser)) {
            setSelectedItem(item);
        }
    }

    @Override
    public ClickableViewHolder<SplitToneBean> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_split_tone, parent, false);
        return new SplitToneViewHolder(view);
    }

    @Override
    public void setData(List<SplitToneBean> items) {
        // A null list is ignored, and both lists stay as they were.
        if (items == null) {
            return;
        }
        // itemsCopy is a separate copy; the base class receives the caller's list itself.
        this.itemsCopy = new ArrayList<>(items);
        super.setData(items);
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public class SplitToneViewHolder extends ClickableViewHolder<SplitToneBean> {
        public final CircleView colorCircle;
        public final RingCircleView selectRing;

        public SplitToneViewHolder(@NonNull View itemView) {
            super(itemView);
            colorCircle = (CircleView) findView(R.id.circle_view);
            selectRing = (RingCircleView) findView(R.id.ring_circle_view);
        }

        @Override
        public void bind(int position, SplitToneBean item) {
            super.bind(position, item);
            // isSelected comes from the base class; ring mode marks the selected colour, and both
            // views get the same colour below.
            if (isSelected(item)) {
                selectRing.setModeRing();
            } else {
                selectRing.setModeNormal();
            }
            int color = item.displayColor;
            colorCircle.setColor(color);
            selectRing.setColor(color);

            layoutItem(position);
        }

        public final void layoutEqualWidth(int position) {
            int width = ScreenUtils.getScreenWidth();
            int startMargin = edgePadding;
            int endMargin = edgePadding;

            // Example: a 1080px screen with the default 15dp padding at density 3 (45px) and 6
            // items gives (1080 - 90) / 6 = 165px per cell, with padding only outside the first
            // and last cells.
            int itemWidth = (int) ((width - startMargin - endMargin) / (getItemCount() * 1.0f));
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.width = itemWidth;
            if (position == 0) {
                layoutParams.setMarginStart(startMargin);
            } else {
                layoutParams.setMarginStart(0);
            }
            if (position == getItemCount() - 1) {
                layoutParams.setMarginEnd(endMargin);
            } else {
                layoutParams.setMarginEnd(0);
            }
            itemView.setLayoutParams(layoutParams);
        }

        public final void layoutItem(int position) {
            int itemDiameter = ScreenUtils.dpToPx(30.0F);
            int itemMarginHor = ScreenUtils.dpToPx(5.0F);

            // The width six 30dp circles with 5dp spacing would need, plus both paddings; at
            // density 3 that is (90 + 15) * 6 + 90 = 720px, so a 1080px screen allows the
            // equal-width layout.
            int sixItemsWidth = (itemDiameter + itemMarginHor) * 6 + (edgePadding * 2);
            if (fullWidth && getItemCount() <= 6 && ScreenUtils.getScreenWidth() >= sixItemsWidth) {
                layoutEqualWidth(position);
            } else {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.width = RecyclerView.LayoutParams.WRAP_CONTENT;
                // These margins are 15 raw pixels, not converted from dp like the other sizes
                // here.
                layoutParams.setMarginStart(15);
                layoutParams.setMarginEnd(15);
                itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void onItemClick(int position, SplitToneBean item) {
            // 限制点击间隔
            if (!ClickThrottle.isIntervalElapsed(100L)) {
                return;
            }
            // Taps within 100ms, as judged by ClickThrottle, are dropped above; there is no
            // already-selected check, so tapping the current colour still asks the listener again.
            selectPosition(position, true);
        }
    }

}

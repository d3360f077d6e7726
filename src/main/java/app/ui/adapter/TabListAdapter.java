/*
 * Abstract tab strip with one TutorialTabView per item; subclasses supply each label. Width,
 * spacing, text scale and unselected colour are public fields read at bind time. Selection goes
 * through the listener's onBeforeSelect before setSelectedItem.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.view.TutorialTabView;

import app.util.ScreenUtils;

import java.util.List;

public abstract class TabListAdapter<T> extends SelectableAdapter<T> {

    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int itemSpacing = ScreenUtils.dpToPx(10.0f);
    public int unselectedColor = Color.parseColor("#928B85");
    /**
     * Any value of 0 or below means no scaling, and binding then uses a scale of 1.
     */
    public float selectedScale = -1f;

    public abstract String getLabel(T model);
    public int getItemOrder(T t) {
        return -1;
    }

    @Override
    public void setData(List<T> list) {
        super.setData(list);
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TutorialTabView tabView = new TutorialTabView(parent.getContext());
        return new TabViewHolder(tabView);
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    public void clickItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        // Unlike a tap, this selects only when a listener exists and approves, and it passes false
        // instead of true.
        if (listener != null && listener.onBeforeSelect(position, items.get(position), false)) {
            setSelectedItem(items.get(position));
        }
    }

    /**
     * Clears the selection and redraws only the previously selected row.
     */
    public void refreshPending() {
        if (selectedItem == null) {
            return;
        }
        int index = indexOfItem(selectedItem);
        selectedItem = null;
        notifyItemChanged(index);
    }

    public class TabViewHolder extends ClickableViewHolder<T> {
        public TutorialTabView tabView;

        public TabViewHolder(TutorialTabView itemView) {
            super(itemView);
            tabView = itemView;
        }

        @Override
        public void onItemClick(int position, T t) {
            if(isSelected(t)) {
                return;
            }
            if (listener == null || listener.onBeforeSelect(position, t, true)) {
                setSelectedItem(t);
            }
        }

        public void applyLayoutParams(int position, View itemView) {
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams;
            if (layoutParams == null) {
                marginLayoutParams = new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                marginLayoutParams = (RecyclerView.LayoutParams) layoutParams;
                marginLayoutParams.width = itemWidth;
            }

            // The first tab gets no start margin. With a spacing of 10, adjacent tabs end up 20
            // apart, while the first tab sits flush at the start.
            if (!isFirst(position)) {
                marginLayoutParams.setMarginStart(itemSpacing);
            }
            marginLayoutParams.setMarginEnd(itemSpacing);

            itemView.setLayoutParams(marginLayoutParams);
        }
        @Override
        public void setClickListeners(int position, T t) {
            super.setClickListeners(position, t);
            // The scale is applied to every tab, whether or not it is selected.
            if (selectedScale > 0) {
                tabView.setTextScale(selectedScale);
            } else {
                tabView.setTextScale(1f);
            }
            tabView.setText(getLabel(t));

            // The returned order is discarded, so overriding getItemOrder has no effect here.
            getItemOrder(t);
            tabView.setSelected(isSelected(t));

            // set layout params
            applyLayoutParams(position, tabView);
        }
    }
}

/*
 * Shows a strip of ResTabView tabs with one or two icon-only extra tabs ahead of the data items.
 * With showCollection, position 0 is the last-edit tab and 1 the collection tab; otherwise
 * position 0 is the collection tab. onBindViewHolder maps adapter positions to item indices and
 * passes null for the extras. The bind step then sizes each named tab from its measured text, and
 * clicks only report to the listener.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BaseGroup;
import com.weltetec.xt.manager.NewPackManager;
import com.weltetec.xt.view.ResTabView;

import app.util.ScreenUtils;

import java.util.List;

public abstract class ResTabAdapter<T> extends SelectableAdapter<T> {
    public boolean showCollection;
    public int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Applied on both sides of every tab by setItemWidth.
     */
    public int itemMargin = ScreenUtils.dpToPx(2.5f);
    public int textColor = Color.parseColor("#595959");
    /**
     * Zero or negative means the text is drawn at scale 1.
     */
    public float itemScale = -1f;
    public boolean transparent = false;

    public void setTransparent(boolean isTransparent) {
        this.transparent = isTransparent;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing, not even the extras; an empty list still shows the extras.
        if (items == null) {
            return 0;
        } else {
            return items.size() + getExtraCount();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<T> holder, int position) {
        T item = null;
        if (position != 0) {
            if (!showCollection || position != 1) {
                // Subtracts the number of extras. With showCollection, position 3 maps to index 1;
                // without it, to index 2.
                int index = position - (showCollection ? 2 : 1);
                item = items.get(index);
            }
        }
        holder.setClickListeners(position, item);
    }

    @Override
    public void setData(List<T> data) {
        super.setData(data);
    }

    public final int getCollectionIcon() {
        return transparent ? R.drawable.xt_selector_collection_transparent : R.drawable.xt_selector_collection;
    }

    public final int getLastEditIcon() {
        return transparent ? R.drawable.xt_selector_last_edit_transparent : R.drawable.xt_selector_last_edit;
    }

    public abstract String getName(T item);

    public int getExtraCount() {
        // Must match the offset used in onBindViewHolder, or positions and items fall out of step.
        return showCollection ? 2 : 1;
    }

    @NonNull
    @Override
    public ResTabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ResTabView tabView = new ResTabView(parent.getContext());
        return new ResTabViewHolder(tabView);
    }

    public void selectAfterExtras() {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The first data item sits at the adapter position equal to the number of extras.
        changeSelectPosition(getExtraCount());
    }

    public void setShowCollection(boolean show) {
        if (!showCollection && show) {
            // if select changes for adding collection item, increase select position
            if (selectedPosition != -1) {
                // getItemCount still counts the old extras here, because showCollection is set
                // only afterwards. Turning the flag off leaves selectedPosition unchanged.
                if (selectedPosition + 1 < getItemCount()) {
                    selectedPosition += 1;
                }
            }
        }

        this.showCollection = show;
        notifyDataSetChanged();
    }

    public void onSelectChanged(int index) { }

    public class ResTabViewHolder extends ClickableViewHolder<T> {
        public ResTabView tabView;

        public ResTabViewHolder(ResTabView view) {
            super(view);
            this.tabView = view;
        }

        @Override
        public void onItemClick(int position, T item) {
            // The return value is ignored and no selection is changed here; the listener decides
            // what happens.
            if (listener != null) {
                listener.onBeforeSelect(position, item, true);
            }
        }

        public void setItemWidth(View itemView, int width) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layoutParams.width = width;
            // Replaces any margins from a recycled holder with itemMargin on both sides.
            layoutParams.setMarginStart(itemMargin);
            layoutParams.setMarginEnd(itemMargin);
            itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void setClickListeners(int position, T item) {
            super.setClickListeners(position, item);
            if (itemScale > 0f) {
                tabView.setTextScale(itemScale);
            } else {
                tabView.setTextScale(1f);
            }
            // Hidden first because a recycled view may still show the badge of its previous group.
            tabView.newView.setVisibility(View.GONE);
            if (item instanceof BaseGroup) {
                BaseGroup group = (BaseGroup) item;
                // NewPackManager lists the new packs already opened; only the others get the badge.
                if (group.newPack && !NewPackManager.containsPack(group.type, group.name)) {
                    tabView.newView.setVisibility(View.VISIBLE);
                }
            }
            // A null item is one of the extras: empty text and an icon, with the last-edit icon
            // only at position 0 when the collection tab is shown.
            if (item == null) {
                tabView.setTabText("", transparent);
                boolean showLastEdit = position == 0 && showCollection;
                tabView.setIcon(showLastEdit ? getLastEditIcon() : getCollectionIcon());
            } else {
                String name = getName(item);
                tabView.setTabText(name, transparent);
                tabView.setIcon(-1);
            }
            tabView.setSelected(isPositionSelected(position));
            // Extras stay 46 dp wide. For example, a name of 100 px with dpToPx(1) = 3 gives a 190
            // px tab and a 178 px selected bar, and a visible badge widens the tab to 226 px.
            int itemWidth = ScreenUtils.dpToPx(46);
            tabView.selectedView.setVisibility(View.GONE);
            if (item != null) {
                boolean isSelected = isPositionSelected(position);
                tabView.selectedView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                String text = getName(item);
                Paint paint = tabView.textView.getPaint();
                if (text != null) {
                    itemWidth = (int) (paint.measureText(text) + ScreenUtils.dpToPx(30));
                }
                ViewGroup.LayoutParams layoutParams = tabView.selectedView.getLayoutParams();
                // Set before the badge allowance is added, so the selected bar does not stretch
                // under the badge.
                layoutParams.width = itemWidth - ScreenUtils.dpToPx(4);
                tabView.selectedView.setLayoutParams(layoutParams);
                if (tabView.newView.getVisibility() == View.VISIBLE) {
                    itemWidth += ScreenUtils.dpToPx(12);
                }

            }
            setItemWidth(tabView, itemWidth);
        }
    }
}

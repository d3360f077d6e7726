/*
 * Base adapter for lists that have a selection. It keeps two separate records: selectedPosition,
 * an index, and selectedItem, matched by object identity. changeSelectPosition updates only the
 * first, and setSelectedItem only the second. Binding is delegated to ClickableViewHolder.bind
 * with the position and its item.
 */
package app.ui.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SelectableAdapter<T> extends RecyclerView.Adapter<ClickableViewHolder<T>> {
    /**
     * -1 means no position is selected; setData resets to it.
     */
    public int selectedPosition = -1;
    public List<T> items;
    public T selectedItem;
    public SelectionListener<T> listener;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public List<T> getItems() {
        return items;
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    /**
     * A repeat of the current position is ignored. Otherwise the old and new rows are both
     * redrawn.
     */
    public void changeSelectPosition(int newSelectPosition) {
        if (newSelectPosition == this.selectedPosition) {
            return;
        }
        int old = this.selectedPosition;
        this.selectedPosition = newSelectPosition;
        notifyItemChanged(old);
        notifyItemChanged(this.selectedPosition);
    }

    /**
     * Uses reference identity rather than equals, so an equal but distinct object gives -1.
     */
    public int indexOfItem(T t) {
        if (items == null || t == null) {
            return -1;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == t) {
                return i;
            }
        }

        return -1;
    }

    public T getItem(int position) {
        if (items == null || position >= items.size() || position < 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ClickableViewHolder<T> holder, int position) {
        holder.bind(position, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isLast(int position) {
        return items != null && position == (items.size() - 1);
    }

    public boolean isFirst(int position) {
        return position == 0;
    }

    public boolean isSelected(T item) {
        return selectedItem == item;
    }

    public boolean isPositionSelected(int position) {
        return selectedPosition == position;
    }

    public int indexOfSelected() {
        return indexOfItem(selectedItem);
    }

    public void selectItem(T newSelected) {
        if (selectedItem == newSelected) {
            return;
        }

        setSelectedItem(newSelected);
    }

    /**
     * The old index is looked up before selectedItem is replaced. If the same item is passed
     * again, only its row is redrawn. An item not in the list clears the old highlight and redraws
     * nothing else.
     */
    public void setSelectedItem(T newSelected) {
        int oldPosition = indexOfItem(selectedItem);
        int newPosition = -1;
        if (selectedItem != newSelected) {
            newPosition = indexOfItem(newSelected);
        }
        selectedItem = newSelected;

        if (oldPosition != -1) {
            notifyItemChanged(oldPosition);
        }

        if (newPosition != -1) {
            notifyItemChanged(newPosition);
        }
    }

    public void notifyItem(int position) {
        notifyItemChanged(position);
    }

    public void setListener(SelectionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list by reference and resets selectedPosition; selectedItem is left as it
     * was.
     */
    public void setData(List<T> t) {
        items = t;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * MenuAdapter5 treats a false return from onBeforeSelect as a veto of the pending selection.
     */
    public interface SelectionListener<T> {
        boolean onBeforeSelect(int position, T item, boolean fromUser);

        default void onDisabledClick() {
        }
    }
}

/*
 * Base holder for the adapters: setClickListeners wires the whole row, so a tap calls onItemClick
 * and a long press calls onItemLongClick with the bound position and item. Both do nothing unless
 * a subclass overrides them.
 */
package app.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableViewHolder<T> extends RecyclerView.ViewHolder {

    public ClickableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the row: taps and long presses report this position and item.
     */
    public void bind(int position, T item) {
        setClickListeners(position, item);
    }

    public void onItemClick(int position, T item) {
    }

    public void onItemLongClick(int position, T item) {
    }

    public void setClickListeners(int position, T item) {
        itemView.setOnClickListener(v -> onItemClick(position, item));
        itemView.setOnLongClickListener(v -> {
            onItemLongClick(position, item);
            // Returning true consumes the long press, so no tap is reported after it.
            return true;
        });
    }

    public final <V extends View> V findView(int viewId) {
        return itemView.findViewById(viewId);
    }

}

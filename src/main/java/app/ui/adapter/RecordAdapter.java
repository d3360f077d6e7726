/*
 * Lists saved edit records as selectable cards and lets them be reordered by dragging in edit
 * mode. An ItemTouchHelper, attached through attachToRecyclerView, allows long-press drag only
 * while editMode is true and swaps list entries on each move. Outside edit mode, taps select
 * through the listener's onBeforeSelect and long presses go to onRecordLongPress. In edit mode
 * each card shows a delete icon whose tap calls onRecordChanged. setEditMode rebinds every row so
 * icons and masks match the mode.
 */
package app.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.record.BaseEditRecord;

import app.billing.EditRecordStore;
import app.image.ImageLoader;
import app.util.DateUtils;
import app.util.ScreenUtils;

import java.util.Collections;
import java.util.List;

public class RecordAdapter<T extends BaseEditRecord> extends SelectableAdapter<T> {

    public interface RecordSelectionListener<T> extends SelectionListener<T> {
        void onRecordLongPress(int position, T item, boolean byUser);

        void onRecordChanged(int position, T item, boolean byUser);
    }

    public final ItemTouchHelper touchHelper;
    /**
     * Shared by all holders, so the tap debounce spans different rows.
     */
    public long lastClickTime;
    public RecordSelectionListener<T> recordListener;
    public boolean editMode = false;

    public RecordAdapter() {
        super();
        this.touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Read at each gesture, so toggling editMode takes effect without reattaching the
                // helper.
                return editMode;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag is allowed only horizontally, and the swipe flags are 0.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.START | ItemTouchHelper.END, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The helper calls this each time the dragged row passes a neighbour, so a long
                // drag becomes a chain of adjacent swaps.
                swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Swaps leave the positions captured in click listeners out of date. A full
                // rebind, posted so it runs after the helper finishes with the view, refreshes
                // them once the drag ends.
                recyclerView.post(this::refresh);
            }

            private void refresh() {
                notifyDataSetChanged();
            }
        });
    }

    public void setEditMode(boolean edit) {
        this.editMode = edit;
        notifyDataSetChanged();
    }

    @Override
    public void setData(List<T> items) {
        // The caller's list is kept rather than copied, so changes the caller makes to it appear
        // on the next bind.
        this.items = items;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.touchHelper.attachToRecyclerView(recyclerView);
    }

    public void selectItem(int position) {
        T item = getItem(position);
        if (item == null) {
            return;
        }
        // Already-selected items and a missing listener end the call; programmatic selection
        // reports byUser as false.
        if (isSelected(item)) {
            return;
        }
        if (recordListener == null) {
            return;
        }
        boolean intercept = recordListener.onBeforeSelect(position, item, false);
        if (intercept) {
            setSelectedItem(item);
        }
    }

    public final void swapItems(int fromPosition, int toPosition) {
        // Collections.swap throws IndexOutOfBoundsException for a position outside the list.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void removeItem(int position) {
        if (position < 0) {
            return;
        }
        if (items == null) {
            return;
        }
        if (items.size() < position) {
            return;
        }
        // Only notifications are sent here, so count is the size after the caller has removed the
        // entry from the shared list. For example, removing position 2 with 5 items left refreshes
        // rows 2-4 and then 0-1. Every row rebinds, which updates its captured position and edge
        // spacing.
        int count = items.size();
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, count - position);
        if (position > 0) {
            notifyItemRangeChanged(0, position);
        }
    }

    @Override
    public ClickableViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    public void setListener(RecordSelectionListener<T> listener) {
        this.recordListener = listener;
    }

    public class RecordViewHolder extends ClickableViewHolder<T> {

        public ImageView coverView;
        public TextView nameView;
        public ImageView deleteView;
        public View maskView;
        public ImageView selectedView;

        public RecordViewHolder(View itemView) {
            super(itemView);
            coverView = findView(R.id.iv_cover);
            nameView = findView(R.id.tv_name);
            deleteView = findView(R.id.iv_delete);
            maskView = findView(R.id.view_mask);
            selectedView = findView(R.id.iv_selected);
        }

        @Override
        public void setClickListeners(int position, T item) {
            super.setClickListeners(position, item);
            ImageLoader.ofUrl(EditRecordStore.getCoverPath(item.cover)).into(coverView);
            // A fixed colour is used for the label background and the selected mask alike.
            nameView.setBackgroundColor(Color.parseColor("#EFAC6E"));
            // show date time
            nameView.setText(DateUtils.formatTimestamp(item.createTime, "MM/dd"));
            deleteView.setVisibility((editMode) ? View.VISIBLE : View.INVISIBLE);
            // The selection marker and mask stay hidden in edit mode, even for the selected
            // record.
            selectedView.setVisibility((!editMode && isSelected(item)) ? View.VISIBLE : View.INVISIBLE);
            if (!editMode && isSelected(item)) {
                maskView.setBackgroundColor(Color.parseColor("#EFAC6E"));
                maskView.setVisibility(View.VISIBLE);
            } else {
                maskView.setVisibility(View.INVISIBLE);
            }
            bindSelectClick(position, item);
            updateSpacing(position);
        }

        public void updateSpacing(int position) {
            // 10 dp before the first card and 5 dp after the last; inner cards have no margins.
            int left = (isFirst(position)) ? ScreenUtils.dpToPx(10) : 0;
            int right = (isLast(position)) ? ScreenUtils.dpToPx(5) : 0;
            RecyclerView.MarginLayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            lp.leftMargin = left;
            lp.rightMargin = right;
            itemView.setLayoutParams(lp);
        }

        public void bindSelectClick(int position, T item) {
            // The listener is always set, but an INVISIBLE view receives no touches, so it fires
            // only in edit mode.
            deleteView.setOnClickListener(v -> onSelectClick(position, item, v));
        }

        private void onSelectClick(int position, BaseEditRecord material, View v) {
            if (recordListener != null) {
                recordListener.onRecordChanged(position, (T) material, true);
            }
        }

        @Override
        public void onItemClick(int position, T item) {
            long ct = System.currentTimeMillis();
            if (editMode) {
                return;
            }
            // Ignore clicks arriving within 100 ms of the previous one
            if (ct - lastClickTime < 100) {
                return;
            }
            // lastClickTime moves only on accepted taps. For example, with taps at 0, 50 and 120
            // ms, the second is dropped and the third accepted.
            lastClickTime = ct;
            if (recordListener == null) {
                return;
            }
            boolean intercept = recordListener.onBeforeSelect(position, item, true);
            if (intercept) {
                setSelectedItem(item);
            }
        }

        @Override
        public void onItemLongClick(int position, T item) {
            // Long presses are not reported in edit mode, where a long press starts a drag
            // instead.
            if (editMode) {
                return;
            }
            if (recordListener == null) {
                return;
            }
            recordListener.onRecordLongPress(position, item, true);
        }

    }

}

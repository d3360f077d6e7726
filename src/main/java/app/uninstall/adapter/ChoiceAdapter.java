/*
 * Displays choice items in a RecyclerView and tracks the ones the user has picked in the selected
 * list. Tapping an item toggles its membership and icon state and reports the change to a
 * ChoiceListener. The item named "Others" is never added by a tap, so the listener must call
 * select() to mark it; after that, later taps on it report onSelected again instead of
 * deselecting. select() and deselect() rebind only the changed row through a payload, which routes
 * to refresh() rather than a full bind.
 */
package app.uninstall.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.uninstall.LayoutIds;
import app.uninstall.ViewIds;
import uninstall.util.ThrottleUtil;

import com.prilaren.uninstall.bean.ChoiceBean;

import java.util.ArrayList;
import java.util.List;

public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder> {

    /**
     * Copy of the list given to setData; it is null until then, which makes getItemCount return 0.
     */
    public List<ChoiceBean> choices;
    /**
     * Entries keep tap order; contains and remove rely on ChoiceBean.equals.
     */
    public final List<ChoiceBean> selected = new ArrayList<>();

    public ChoiceListener listener;

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.choiceItem, parent, false);
        return new ChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A non-empty payload comes from select or deselect and only refreshes the icon and title,
        // without registering the click listener again.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.refresh(position);
        }
    }

    @Override
    public int getItemCount() {
        return choices == null ? 0 : choices.size();
    }

    public void setData(List<ChoiceBean> choices) {
        // A null list is ignored, so the previous data and selection stay in place.
        if (choices == null) {
            return;
        }

        this.choices = new ArrayList<>(choices);
        // Clearing here means every new list starts with nothing selected.
        this.selected.clear();

        notifyDataSetChanged();
    }

    public void select(int pos, ChoiceBean choice) {
        // Guards against duplicates, because a tap on a non-Others item may already have added it.
        if (!selected.contains(choice)) {
            selected.add(choice);
        }

        // The true payload makes onBindViewHolder call refresh only.
        notifyItemChanged(pos, true);
    }

    public void deselect(int pos, ChoiceBean choice) {
        selected.remove(choice);

        notifyItemChanged(pos, true);
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView title;

        public ChoiceViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(ViewIds.icon);
            title = itemView.findViewById(ViewIds.title);
        }

        public void bindData(int pos) {
            ChoiceBean choice = choices.get(pos);
            if (choice == null) {
                return;
            }

            refresh(pos);

            itemView.setOnClickListener(v -> {
                if (!ThrottleUtil.isIntervalElapsed(300L)) {
                    return;
                }

                // The icon is changed directly here, so the row updates without a notify call; if
                // the listener then calls select or deselect, both are safe to repeat.
                boolean isChosen = isChosen(choice);
                if (isChosen) {
                    if ("Others".equals(choice.name)) {
                        if (listener != null) {
                            listener.onSelected(pos, choice);
                        }
                    } else {
                        icon.setSelected(false);
                        selected.remove(choice);
                        if (listener != null) {
                            listener.onDeselected(pos, choice);
                        }
                    }
                } else {
                    // "Others" is not selected here; the listener decides via select()
                    if (!"Others".equals(choice.name)) {
                        icon.setSelected(true);
                        selected.add(choice);
                    }
                    if (listener != null) {
                        listener.onSelected(pos, choice);
                    }
                }
            });
        }

        public final boolean isChosen(ChoiceBean choice) {
            return selected.contains(choice);
        }

        public void refresh(int pos) {
            ChoiceBean choice = choices.get(pos);
            if (choice == null) {
                return;
            }

            boolean isChosen = isChosen(choice);
            icon.setSelected(isChosen);

            title.setText(choice.getTitleByLanguage());

            // For Others, non-empty content replaces the localized title: content "abc" shows
            // "abc", while null or empty content keeps the title.
            if ("Others".equals(choice.name)) {
                if (!TextUtils.isEmpty(choice.content)) {
                    title.setText(choice.content);
                }
            }
        }
    }

    public interface ChoiceListener {
        void onSelected(int pos, ChoiceBean choice);
        void onDeselected(int pos, ChoiceBean choice);
    }
}

/*
 * Draws a row of text tabs for resource groups, taken either from a map's keys or from group
 * names. selectedPosition marks the one highlighted tab, with -1 meaning none, and both setters
 * reset it to -1. A click only reports the tab to TabSelectListener; the highlight moves only when
 * changeSelectPosition is called.
 */
package app.cache.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.BaseGroup;

import app.ui.binding.SelectableTextItemBinding;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceTabAdapter extends RecyclerView.Adapter<ResourceTabAdapter.ResourceTabViewHolder> {

    public final List<String> tabs = new ArrayList<>();

    public TabSelectListener listener;

    public int selectedPosition = -1;

    public int indexOfTab(String title) {
        // Returns -1 when no tab has that title, via List.indexOf; with duplicate titles the first
        // match wins.
        return this.tabs.indexOf(title);
    }

    public void changeSelectPosition(int selectPosition) {
        if (selectPosition == this.selectedPosition) {
            return;
        }
        // Both the old and the new position are redrawn, so one highlight clears and the other
        // appears; an unchanged position returns early above.
        int oldPosition = this.selectedPosition;
        this.selectedPosition = selectPosition;
        notifyItemChanged(oldPosition);
        notifyItemChanged(this.selectedPosition);
    }

    public boolean isSelected(int position) {
        return this.selectedPosition == position;
    }

    @Override
    public ResourceTabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_download_manage_res_tab, parent, false);
        return new ResourceTabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResourceTabViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public int getItemCount() {
        return this.tabs.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTabsFromMap(Map<String, List<ResourceItem>> data) {
        this.tabs.clear();
        if (data != null) {
            // Tab order follows the map's key iteration order, so a HashMap gives no fixed order.
            this.tabs.addAll(data.keySet());
        }
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setTabsFromGroups(List<? extends BaseGroup> datas) {
        this.tabs.clear();
        if (datas != null) {
            for (BaseGroup group : datas) {
                this.tabs.add(group.name);
            }
        }
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setListener(TabSelectListener listener) {
        this.listener = listener;
    }

    public interface TabSelectListener {
        void onTabSelected(String tab, int select);
    }

    public class ResourceTabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SelectableTextItemBinding binding;

        public int position;

        public ResourceTabViewHolder(View itemView) {
            super(itemView);
            binding = SelectableTextItemBinding.bind(itemView);

            itemView.setOnClickListener(this);
        }

        public void bindData(int position) {
            String tab = tabs.get(position);
            this.position = position;
            // Each tab is a quarter of the screen width, so four tabs together span the screen
            // width.
            binding.getRoot().getLayoutParams().width = ScreenUtils.getScreenWidth() / 4;
            binding.textView.setText(tab);
            binding.textView.setSelected(isSelected(position));

            // The selected tab shows its icon; the other tabs drop it from the layout with GONE.
            binding.selectedIcon.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Clicking the tab that is already selected does nothing. The listener gets the title
            // and position, but the selection itself is not changed here.
            if (listener != null && selectedPosition != position) {
                listener.onTabSelected(tabs.get(position), position);
            }
        }
    }
}

/*
 * Shows a row of text tabs in which the selected tab is bold and has its line shown, backed by a
 * private copy of the list given to setData. setSelectedIndex repaints only the old and new tabs
 * by sending a payload. The three-argument onBindViewHolder sees that payload and restyles the
 * selection instead of rebinding the text and click handler. A tap selects the tab first and then
 * calls onMenuSelected.
 */
package app.ui.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.bean.MenuBean;

import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuTabAdapter extends RecyclerView.Adapter<MenuTabAdapter.MenuTabViewHolder> {

    public List<MenuBean> menuBeans;
    /**
     * No constructor sets it, so it starts at 0 and the first tab is drawn selected until
     * setSelectedIndex says otherwise; -1 means none.
     */
    public int selectedIndex;
    public OnMenuTabClickListener onMenuClickListener;

    /**
     * 等宽 仅限 item 数量 <= 3有效
     */
    public boolean equalWidth = true;

    /**
     * Chooses between the light and the dark text colour selector in bindSelectState.
     */
    public boolean lightMode = false;

    @Nullable
    public MenuBean getItem(int position) {
        if (menuBeans == null) {
            return null;
        }
        if (position < 0 || position >= menuBeans.size()) {
            return null;
        }
        return menuBeans.get(position);
    }

    @NonNull
    @Override
    public MenuTabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_camera_tab, parent, false);
        // The width is fixed when a holder is created, so holders made earlier keep their old
        // width if the list size changes; example: a 1080px screen and 3 tabs give 360px each.
        if (equalWidth && menuBeans.size() <= 3) {
            float width = ScreenUtils.getScreenWidth() / (float) menuBeans.size();

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (layoutParams == null) {
                // Params are created only if the inflated view has none, with a 50dp height.
                layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(50.0F));
            }
            layoutParams.width = (int) width;
            view.setLayoutParams(layoutParams);
        }
        return new MenuTabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuTabViewHolder holder, int position) {
        holder.bindData(position);
    }

    @Override
    public void onBindViewHolder(@NonNull MenuTabViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind; any payload, such as the Boolean.TRUE from
        // setSelectedIndex, only restyles the selection state.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.bindSelectState(position);
        }
    }

    @Override
    public int getItemCount() {
        return menuBeans == null ? 0 : menuBeans.size();
    }

    public void setOnMenuClickListener(OnMenuTabClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
    }

    public void setLightMode(boolean lightMode) {
        this.lightMode = lightMode;
        // Rebinds every tab, since the text colours of each one depend on this flag.
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        int oldIndex = this.selectedIndex;
        // Selecting the current tab does nothing, so no rows are repainted.
        if (oldIndex == selectedIndex) {
            return;
        }
        if (oldIndex != -1) {
            notifyItemChanged(oldIndex, Boolean.TRUE);
        }
        this.selectedIndex = selectedIndex;
        // The payload sends both rebinds to bindSelectState, leaving the title text and click
        // handler untouched.
        notifyItemChanged(selectedIndex, Boolean.TRUE);
    }

    public void setData(List<MenuBean> menuBeans) {
        if (menuBeans == null) {
            return;
        }
        this.menuBeans = new ArrayList<>(menuBeans);
        notifyDataSetChanged();
    }

    public class MenuTabViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public View selectedLine;

        public MenuTabViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTab);
            selectedLine = itemView.findViewById(R.id.selectedLineView);
        }

        private void onItemClick(int position, MenuBean menuBean, View view) {
            // The selection is updated before the listener runs, so the listener already sees the
            // new selectedIndex.
            setSelectedIndex(position);
            if (onMenuClickListener != null) {
                onMenuClickListener.onMenuSelected(position, menuBean);
            }
        }

        public void bindSelectState(int position) {
            ColorStateList colorStateList = AppCompatResources.getColorStateList(itemView.getContext(), lightMode ? R.color.xt_selector_cam_mode_light : R.color.xt_selector_cam_model_dark);
            // The selector is applied again on every call so that a lightMode change reaches
            // recycled holders.
            titleView.setTextColor(colorStateList);
            if (position == selectedIndex) {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                titleView.setSelected(true);
                selectedLine.setVisibility(View.VISIBLE);
            } else {
                titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                titleView.setSelected(false);
                selectedLine.setVisibility(View.INVISIBLE);
            }
        }

        public void bindData(int position) {
            MenuBean menuBean = menuBeans.get(position);
            if (menuBean == null) {
                return;
            }
            titleView.setText(menuBean.name);
            bindSelectState(position);
            // The lambda keeps the position from this bind; a payload bind leaves the old listener
            // in place.
            itemView.setOnClickListener(v -> onItemClick(position, menuBean, v));
        }
    }

    public interface OnMenuTabClickListener {

        void onMenuSelected(int position, MenuBean menuBean);

    }
}

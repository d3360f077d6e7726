/*
 * Tone menu where a preset tone stays highlighted next to the normal selection, because both
 * presetItem and selectedItem count as selected. setSelectedItem first refreshes the previous
 * preset row when a new preset arrives, then refreshes the old and new selected rows.
 */
package app.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.model.camera.ToneInfo;

public class ToneMenuAdapter extends MenuAdapter2 {

    public MenuBean presetItem;

    @Override
    public void setSelectedItem(MenuBean menuBean) {
        // 特殊处理预设
        if (ToneInfo.isPresetTone(menuBean)) {
            if (presetItem != null) {
                int position = getPosition(presetItem);
                if (position != RecyclerView.NO_POSITION) {
                    notifyItemChanged(position);
                }
            }
            presetItem = menuBean;
        }

        int lastSelectedPosition = getPosition(selectedItem);
        int newPosition = RecyclerView.NO_POSITION;
        if (selectedItem != menuBean) {
            newPosition = getPosition(menuBean);
        }

        // The old row is refreshed unless it is still the highlighted preset, except when one
        // preset replaces another.
        if (lastSelectedPosition != RecyclerView.NO_POSITION && (presetItem != selectedItem || ToneInfo.isPresetTone(selectedItem) && ToneInfo.isPresetTone(menuBean))) {
            notifyItemChanged(lastSelectedPosition);
        }
        selectedItem = menuBean;

        if (newPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(newPosition);
        }
    }

    public MenuBean getPresetItem() {
        return presetItem;
    }

    @Override
    public boolean isSelected(MenuBean menuBean) {
        return selectedItem == menuBean || presetItem == menuBean;
    }

    /**
     * Sets the preset without refreshing any row.
     */
    public void setPresetItem(MenuBean presetItem) {
        this.presetItem = presetItem;
    }
}

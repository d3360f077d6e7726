/*
 * Forwards selection events from a selectable menu adapter to a crop panel, whose onOptionSelected
 * decides, with the item cast to MenuBean, whether a selection goes ahead.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class PanelMenuListener implements SelectableAdapter.SelectionListener {
    public final CropPanel panel;

    public PanelMenuListener(CropPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int selectedIndex, Object selectedItem, boolean forceSelect) {
        return panel.onOptionSelected(selectedIndex, (MenuBean) selectedItem, forceSelect);
    }

    @Override
    public void onDisabledClick() {
        // Disabled-item clicks are handed to the helper rather than to the panel.
        ListenerHelper.ignoreListener(this);
    }
}

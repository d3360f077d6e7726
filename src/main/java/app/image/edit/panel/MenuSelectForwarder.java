/*
 * Forwards list selection events to a CropPanel. Before an item is selected, the item is cast to
 * MenuBean and the panel's onModeSelected answer is returned. Clicks on disabled items go to
 * ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class MenuSelectForwarder implements SelectableAdapter.SelectionListener {

    public final CropPanel panel;

    public MenuSelectForwarder(CropPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object data, boolean triggeredByUser) {
        return panel.onModeSelected(position, (MenuBean) data, triggeredByUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

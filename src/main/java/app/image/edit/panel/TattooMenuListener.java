/*
 * Relays list selection events to an EditTattooPanel: the pre-select check is answered by the
 * panel's handleMenuSelection, and clicks on disabled items go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.activity.image.panel.EditTattooPanel;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class TattooMenuListener implements SelectableAdapter.SelectionListener {
    public final EditTattooPanel panel;

    public TattooMenuListener(EditTattooPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int id, Object bean, boolean force) {
        // The bean is cast to MenuBean, so any other bean type throws here.
        return this.panel.handleMenuSelection(id, (MenuBean) bean, force);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

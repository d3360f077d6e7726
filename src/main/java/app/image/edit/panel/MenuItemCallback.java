/*
 * Routes SelectableAdapter selection events to a RemovePanel, casting items to MenuBean and
 * returning the panel's answer.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class MenuItemCallback implements SelectableAdapter.SelectionListener {
    public final RemovePanel owner;
    public MenuItemCallback(RemovePanel owner) {
        this.owner = owner;
    }
    @Override
    public void onDisabledClick() {
        // Disabled clicks go only to ListenerHelper.ignoreListener, not to the panel.
        ListenerHelper.ignoreListener(this);
    }
    @Override
    public final boolean onBeforeSelect(int index, Object item, boolean fromUser) {
        return owner.onMenuSelected(index, (MenuBean) item, fromUser);
    }
}

/*
 * Passes menu selection events to a MakeupPanel. On a selection attempt, the item is cast to
 * MenuBean and handed to panel.selectMenuItem, and that call's boolean result goes back to the
 * adapter. A click on a disabled item is passed to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class ActivityMenuListener implements SelectableAdapter.SelectionListener {

    public final MakeupPanel panel;

    public ActivityMenuListener(MakeupPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }

    @Override
    public final boolean onBeforeSelect(int index, Object newSelect, boolean userClick) {
        return panel.selectMenuItem(index, (MenuBean) newSelect, userClick);
    }
}

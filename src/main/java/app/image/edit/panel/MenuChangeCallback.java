/*
 * Routes SelectableAdapter selection events to a SelectiveToneEditor, casting items to MenuBean
 * and returning the editor's answer.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class MenuChangeCallback implements SelectableAdapter.SelectionListener {
    public final SelectiveToneEditor owner;
    public MenuChangeCallback(SelectiveToneEditor owner) {
        this.owner = owner;
    }
    @Override
    public void onDisabledClick() {
        // Disabled clicks go only to ListenerHelper.ignoreListener, not to the editor.
        ListenerHelper.ignoreListener(this);
    }
    @Override
    public final boolean onBeforeSelect(int index, Object item, boolean fromUser) {
        return owner.selectMenu(index, (MenuBean) item, fromUser);
    }
}

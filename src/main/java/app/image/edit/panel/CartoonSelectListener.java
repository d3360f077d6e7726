/*
 * Bridges a SelectableAdapter to a CartoonEditPanel. Before an item is selected, the item is cast
 * to CartoonBean and the panel's selectCartoonExternal result decides the selection. Disabled
 * clicks go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.CartoonBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class CartoonSelectListener implements SelectableAdapter.SelectionListener {
    public final CartoonEditPanel panel;

    public CartoonSelectListener(CartoonEditPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean selected) {
        // The cast requires the adapter to hold only CartoonBean items, or a ClassCastException is
        // thrown.
        return panel.selectCartoonExternal(position, (CartoonBean) item, selected);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

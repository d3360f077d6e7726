/*
 * Forwards the adapter's before-select callback to the free stretch panel's menu click handler,
 * casting the item to MenuBean and returning that handler's result unchanged.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.SelectableAdapter;

public final class FreeStretchMenuSelectListener implements SelectableAdapter.SelectionListener {

    public final FreeStretchPanel panel;

    public FreeStretchMenuSelectListener(FreeStretchPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean isUncPanel) {
        return panel.onMenuClick(position, (MenuBean) item, isUncPanel);
    }
}

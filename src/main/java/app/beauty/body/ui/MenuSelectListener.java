/*
 * Adapts SelectableAdapter's selection listener for MenuBean items: each pre-selection check goes
 * to SmoothBodyPanel.onMenuItemSelected, and its boolean is handed back unchanged to the adapter.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.SelectableAdapter;

public final class MenuSelectListener implements SelectableAdapter.SelectionListener<MenuBean> {
    public final SmoothBodyPanel panel;

    public MenuSelectListener(SmoothBodyPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, MenuBean item, boolean isByUser) {
        return panel.onMenuItemSelected(position, item, isByUser);
    }
}

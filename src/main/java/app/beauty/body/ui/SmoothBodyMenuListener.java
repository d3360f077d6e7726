/*
 * Adapts menu selection callbacks to a ShrinkPanel: each click's item is cast to MenuBean and
 * handed on with its position and user flag, and the panel's result is returned.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.SelectableAdapter;

public final class SmoothBodyMenuListener implements SelectableAdapter.SelectionListener {
    public final ShrinkPanel panel;

    public SmoothBodyMenuListener(ShrinkPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onMenuItemClick(int position, Object item, boolean triggerUser) {
        return panel.handleMenuSelect(position, (MenuBean) item, triggerUser);
    }

    @Override
    public void onDisabledClick() {
        SelectableAdapter.SelectionListener.super.onDisabledClick();
    }
}

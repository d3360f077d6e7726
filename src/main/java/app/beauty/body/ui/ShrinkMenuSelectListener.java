/*
 * Routes the adapter's before-select callback to the stereo face panel's public menu selection
 * method, casting the item to MenuBean and passing its boolean result back.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.SelectableAdapter;

public final class ShrinkMenuSelectListener implements SelectableAdapter.SelectionListener {

    public final StereoFacePanel panel;

    public ShrinkMenuSelectListener(StereoFacePanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean isUncPanel) {
        return panel.selectMenuItemPublic(position, (MenuBean) item, isUncPanel);
    }
}

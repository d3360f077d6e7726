/*
 * Forwards the adapter's before-select callback to the face magic panel, casting the item to
 * FaceMagicGroup and returning the panel's boolean result unchanged.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.FaceMagicGroup;

import app.ui.adapter.SelectableAdapter;

public final class FaceGroupSelectListener implements SelectableAdapter.SelectionListener {

    public final FaceMagicPanel panel;

    public FaceGroupSelectListener(FaceMagicPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean isUncPanel) {
        return panel.selectGroupAndScroll(position, (FaceMagicGroup) item, isUncPanel);
    }
}

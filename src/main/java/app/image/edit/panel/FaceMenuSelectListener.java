/*
 * Relays selection events from a selectable adapter of MenuBean items to a FaceBeautyPanel. The
 * panel's selectMenuItemAt result is returned for each pending selection, and clicks on disabled
 * items go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FaceMenuSelectListener implements SelectableAdapter.SelectionListener<MenuBean> {
    public final FaceBeautyPanel panel;
    public FaceMenuSelectListener(FaceBeautyPanel panel) {
        this.panel = panel;
    }
    @Override
    public final boolean onBeforeSelect(int pos, MenuBean item, boolean byUser) {
        return panel.selectMenuItemAt(pos, item, byUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

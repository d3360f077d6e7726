/*
 * Adapts a selectable adapter's callbacks for the ratio panel's menu items.
 */
package app.camera.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class MenuListener implements SelectableAdapter.SelectionListener {
    public final CameraRatioPanel owner;

    public MenuListener(CameraRatioPanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean fromUser) {
        return owner.onRatioItemClick(position, (MenuBean) item, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

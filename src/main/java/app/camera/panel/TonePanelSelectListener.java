/*
 * Selection listener that forwards each menu pick, with its position and flag, to the owning
 * settings panel's onMenuItemClick and returns that result. Disabled clicks go to
 * ListenerHelper.ignoreListener.
 */
package app.camera.panel;

import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class TonePanelSelectListener implements SelectableAdapter.SelectionListener<MenuBean> {
    public final CameraSettingPanel owner;

    public TonePanelSelectListener(CameraSettingPanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, MenuBean selection, boolean usedPro) {
        return owner.onMenuItemClick(position, selection, usedPro);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

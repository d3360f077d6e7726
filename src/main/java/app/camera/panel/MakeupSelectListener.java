/*
 * Adapts a selectable adapter's callbacks for the beauty panel's makeup items.
 */
package app.camera.panel;

import com.weltetec.xt.bean.cosmetic.MakeupBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class MakeupSelectListener implements SelectableAdapter.SelectionListener {
    public final CameraBeautyPanel owner;

    public MakeupSelectListener(CameraBeautyPanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean fromUser) {
        return owner.selectMakeup(position, (MakeupBean) item, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

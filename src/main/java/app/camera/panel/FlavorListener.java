/*
 * Adapts a selectable adapter's callbacks for the style panel's effect flavors.
 */
package app.camera.panel;

import com.weltetec.xt.effect.bean.EffectFlavor;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FlavorListener implements SelectableAdapter.SelectionListener {
    public final CameraStylePanel owner;

    public FlavorListener(CameraStylePanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean fromUser) {
        return owner.onFlavorSelected(position, (EffectFlavor) item, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

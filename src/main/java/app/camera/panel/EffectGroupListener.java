/*
 * Adapts a selectable adapter's callbacks for the style panel's effect groups.
 */
package app.camera.panel;

import com.weltetec.xt.effect.bean.EffectGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class EffectGroupListener implements SelectableAdapter.SelectionListener {
    public final CameraStylePanel owner;

    public EffectGroupListener(CameraStylePanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean fromUser) {
        return owner.onGroupSelected(position, (EffectGroup) item, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

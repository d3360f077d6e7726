/*
 * Routes SelectableAdapter selection events to an EffectPanel, casting each item to EffectFlavor
 * and returning the panel's answer to the adapter.
 */
package app.image.edit.panel;

import com.weltetec.xt.effect.bean.EffectFlavor;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class EffectFlavorCallback implements SelectableAdapter.SelectionListener {
    public final EffectPanel owner;
    public EffectFlavorCallback(EffectPanel owner) {
        this.owner = owner;
    }
    @Override
    public void onDisabledClick() {
        // Disabled clicks go only to ListenerHelper.ignoreListener; the panel hears nothing.
        ListenerHelper.ignoreListener(this);
    }
    @Override
    public final boolean onBeforeSelect(int index, Object item, boolean fromUser) {
        return owner.onFlavorSelected(index, (EffectFlavor) item, fromUser);
    }
}

/*
 * Relays selection events from a selectable adapter of EffectGroup items to an EffectPanel. The
 * panel's onGroupSelected result is returned as the decision for each pending selection, and
 * clicks on disabled items go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.effect.bean.EffectGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class EffectMenuSelectListener implements SelectableAdapter.SelectionListener<EffectGroup> {
    public final EffectPanel panel;
    public EffectMenuSelectListener(EffectPanel panel) {
        this.panel = panel;
    }
    @Override
    public final boolean onBeforeSelect(int pos, EffectGroup group, boolean byUser) {
        return panel.onGroupSelected(pos, group, byUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

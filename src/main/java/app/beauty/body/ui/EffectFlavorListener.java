/*
 * Adapts SelectableAdapter's selection listener for EffectFlavor items: each pre-selection check
 * goes straight to EffectPanel.onFlavorClick, and its boolean is returned unchanged to the
 * adapter.
 */
package app.beauty.body.ui;

import com.weltetec.xt.effect.bean.EffectFlavor;

import app.ui.adapter.SelectableAdapter;

public final class EffectFlavorListener implements SelectableAdapter.SelectionListener<EffectFlavor> {
    public final EffectPanel panel;

    public EffectFlavorListener(EffectPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, EffectFlavor item, boolean isByUser) {
        return panel.onFlavorClick(position, item, isByUser);
    }
}

/*
 * Adapts SelectableAdapter's selection listener for EffectGroup items: each pre-selection check
 * goes to EffectPanel.onGroupClick, and its boolean is handed back unchanged to the adapter.
 */
package app.beauty.body.ui;

import com.weltetec.xt.effect.bean.EffectGroup;

import app.ui.adapter.SelectableAdapter;

public final class EffectGroupListener implements SelectableAdapter.SelectionListener<EffectGroup> {
    public final EffectPanel panel;

    public EffectGroupListener(EffectPanel panel) {
        this.panel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int position, EffectGroup item, boolean isByUser) {
        return panel.onGroupClick(position, item, isByUser);
    }
}

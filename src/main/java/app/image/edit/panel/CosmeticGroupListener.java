/*
 * Bridges a SelectableAdapter to a MakeupPanel. Each pending selection is cast to CosmeticGroup
 * and accepted or refused by the panel's selectGroupItem. Disabled clicks go to
 * ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.cosmetic.CosmeticGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class CosmeticGroupListener implements SelectableAdapter.SelectionListener {
    public final MakeupPanel panel;

    public CosmeticGroupListener(MakeupPanel makeupPanel) {
        this.panel = makeupPanel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean selected) {
        // The boolean returned by the panel is handed straight back to the adapter as its answer.
        return panel.selectGroupItem(position, (CosmeticGroup) item, selected);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

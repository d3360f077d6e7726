/*
 * Bridges a SelectableAdapter to a FaceMagicPanel. Each pending selection is cast to
 * FaceMagicGroup and accepted or refused by selectGroupInternal. Disabled clicks go to
 * ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.FaceMagicGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FaceMagicGroupListener implements SelectableAdapter.SelectionListener {
    public final FaceMagicPanel panel;

    public FaceMagicGroupListener(FaceMagicPanel faceMagicPanel) {
        this.panel = faceMagicPanel;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean selected) {
        // The cast requires the adapter's items to be FaceMagicGroup instances.
        return panel.selectGroupInternal(position, (FaceMagicGroup) item, selected);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

/*
 * Adapts a selectable adapter's callbacks for the filter panel's filter groups.
 */
package app.camera.panel;

import com.weltetec.xt.bean.FilterGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FilterGroupListener implements SelectableAdapter.SelectionListener {
    public final CameraFilterPanel owner;

    public FilterGroupListener(CameraFilterPanel owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onBeforeSelect(int position, Object item, boolean fromUser) {
        return owner.onGroupSelect(position, (FilterGroup) item, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

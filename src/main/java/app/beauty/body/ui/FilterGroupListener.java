/*
 * Forwards filter-group selection to a VideoFilterPanel: onBeforeSelect returns the panel's
 * onGroupChanged result, so the panel decides whether the group becomes selected, and clicks on
 * disabled items go to ListenerHelper.ignoreListener.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.FilterGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FilterGroupListener implements SelectableAdapter.SelectionListener<FilterGroup> {
    public final VideoFilterPanel filterPanel;

    public FilterGroupListener(VideoFilterPanel panel) {
        this.filterPanel = panel;
    }

    @Override
    public final boolean onBeforeSelect(int index, FilterGroup bean, boolean repeated) {
        return filterPanel.onGroupChanged(index, bean, repeated);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

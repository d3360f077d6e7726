/*
 * Forwards group-tab selection from the adapter to the filter panel, whose onGroupTabSelected
 * result decides whether the selection goes ahead, and hands itself to
 * ListenerHelper.ignoreListener when a disabled item is clicked.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.FilterGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class FilterGroupSelectListener implements SelectableAdapter.SelectionListener<FilterGroup> {
    private final FilterPanel panel;

    public FilterGroupSelectListener(FilterPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onBeforeSelect(int position, FilterGroup group, boolean fromUser) {
        return panel.onGroupTabSelected(position, group, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

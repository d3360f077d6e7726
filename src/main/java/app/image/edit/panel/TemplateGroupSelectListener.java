/*
 * Forwards template-group tab selection to the template panel, whose onGroupSelected result
 * decides whether the selection is accepted, and hands itself to ListenerHelper.ignoreListener
 * when a disabled item is clicked.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.TemplateGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class TemplateGroupSelectListener implements SelectableAdapter.SelectionListener<TemplateGroup> {
    private final TemplatePanel panel;

    public TemplateGroupSelectListener(TemplatePanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onBeforeSelect(int position, TemplateGroup group, boolean fromUser) {
        return panel.onGroupSelected(position, group, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

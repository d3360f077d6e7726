/*
 * Adapts SelectableAdapter's selection listener for MenuBean items for a ToneEditPanel. Each
 * pre-selection check is passed to onMenuSelectedAlt along with the SmartRecyclerView captured at
 * construction, and the panel's boolean is returned unchanged to the adapter.
 */
package app.beauty.body.ui;

import com.weltetec.xt.bean.MenuBean;
import com.prilaren.album.view.SmartRecyclerView;

import app.ui.adapter.SelectableAdapter;

public final class SmartMenuSelectListener implements SelectableAdapter.SelectionListener<MenuBean> {
    public final SmartRecyclerView recyclerView;

    public final ToneEditPanel panel;

    public SmartMenuSelectListener(ToneEditPanel view, SmartRecyclerView recyclerView) {
        this.panel = view;
        this.recyclerView = recyclerView;
    }

    @Override
    public final boolean onBeforeSelect(int position, MenuBean item, boolean isByUser) {
        return panel.onMenuSelectedAlt(recyclerView, position, item, isByUser);
    }
}

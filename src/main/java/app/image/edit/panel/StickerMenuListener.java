/*
 * Bridges the untyped SelectableAdapter.SelectionListener to EditStickerPanel's menu: each tag is
 * cast to MenuBean and passed to onMenuItemSelected, whose boolean becomes onBeforeSelect's
 * answer, and disabled clicks go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.activity.image.panel.EditStickerPanel;
import com.weltetec.xt.bean.MenuBean;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class StickerMenuListener implements SelectableAdapter.SelectionListener {
    public final EditStickerPanel panel;

    public StickerMenuListener(EditStickerPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onBeforeSelect(int position, Object tag, boolean fromUser) {
        // A tag that is not a MenuBean throws ClassCastException here.
        return this.panel.onMenuItemSelected(position, (MenuBean) tag, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

/*
 * Passes sticker group selection events to an EditStickerPanel. The item is cast to StickerGroup,
 * so a non-StickerGroup item makes the cast throw ClassCastException. The call is forwarded with
 * its index and click flag to onGroupSelected, whose boolean is returned. A click on a disabled
 * item goes to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.activity.image.panel.EditStickerPanel;
import com.weltetec.xt.bean.StickerGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class StickerMenuListener2 implements SelectableAdapter.SelectionListener {

    public final EditStickerPanel stickerPanel;

    public StickerMenuListener2(EditStickerPanel stickerPanel) {
        this.stickerPanel = stickerPanel;
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }

    @Override
    public final boolean onBeforeSelect(int index, Object oldSelect, boolean userClick) {
        return stickerPanel.onGroupSelected(index, (StickerGroup) oldSelect, userClick);
    }
}

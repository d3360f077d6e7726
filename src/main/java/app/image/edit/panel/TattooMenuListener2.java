/*
 * Bridges the untyped SelectableAdapter.SelectionListener to EditTattooPanel: each tag is cast to
 * StickerGroup and passed to handleGroupSelection, whose boolean becomes onBeforeSelect's answer,
 * and disabled clicks go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.activity.image.panel.EditTattooPanel;
import com.weltetec.xt.bean.StickerGroup;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class TattooMenuListener2 implements SelectableAdapter.SelectionListener {
    public final EditTattooPanel panel;

    public TattooMenuListener2(EditTattooPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onBeforeSelect(int position, Object tag, boolean fromUser) {
        // A tag that is not a StickerGroup throws ClassCastException here.
        return this.panel.handleGroupSelection(position, (StickerGroup) tag, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

/*
 * Bridges the untyped SelectableAdapter.SelectionListener to EditStickerPanel's banners: each tag
 * is cast to StickerBanner and passed to onBannerSelected, whose boolean becomes onBeforeSelect's
 * answer, and disabled clicks go to ListenerHelper.ignoreListener.
 */
package app.image.edit.panel;

import com.weltetec.xt.activity.image.panel.EditStickerPanel;
import com.weltetec.xt.bean.StickerBanner;

import app.ui.adapter.ListenerHelper;
import app.ui.adapter.SelectableAdapter;

public final class StickerBannerListener implements SelectableAdapter.SelectionListener {
    public final EditStickerPanel panel;

    public StickerBannerListener(EditStickerPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onBeforeSelect(int position, Object tag, boolean fromUser) {
        // A tag that is not a StickerBanner throws ClassCastException here.
        return this.panel.onBannerSelected(position, (StickerBanner) tag, fromUser);
    }

    @Override
    public void onDisabledClick() {
        ListenerHelper.ignoreListener(this);
    }
}

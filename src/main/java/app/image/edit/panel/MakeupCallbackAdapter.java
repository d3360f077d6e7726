/*
 * Forwards makeup download callbacks to the panel: a failed download makes the panel show a
 * network error, and a finished one passes the item to MakeupHelper.bindMakeupItem together with
 * this listener.
 */
package app.image.edit.panel;

import com.weltetec.xt.bean.cosmetic.MakeupBean;

import app.ui.adapter.MakeupAdapter;
import app.ui.adapter.MakeupHelper;

public final class MakeupCallbackAdapter implements MakeupAdapter.DownloadListener {
    public final MakeupPanel panel;

    public MakeupCallbackAdapter(MakeupPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onDownloadFailed() {
        this.panel.notifyNetError();
    }

    @Override
    public void onDownloaded(MakeupBean item) {
        MakeupHelper.bindMakeupItem(this, item);
    }
}

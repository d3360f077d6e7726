/*
 * Forwards an effect adapter's download outcome: success goes to EffectListenerHelper with this
 * listener, and failure makes the owning style panel show its network error.
 */
package app.camera.panel;

import com.weltetec.xt.adapter.CameraEffectAdapter;

import app.ui.adapter.EffectListenerHelper;

public final class CameraEffectListener implements CameraEffectAdapter.DownloadListener {
    public final CameraStylePanel owner;

    public CameraEffectListener(CameraStylePanel owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadSucceeded() {
        EffectListenerHelper.attachListener(this);
    }

    @Override
    public final void onDownloadFailed() {
        owner.showNetError();
    }
}

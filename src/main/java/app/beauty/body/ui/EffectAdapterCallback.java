/*
 * Forwards the effect adapter's download-failure callback to the EffectPanel given at
 * construction, calling its onLoadFailed.
 */
package app.beauty.body.ui;

import com.weltetec.xt.adapter.EffectAdapter;

public final class EffectAdapterCallback implements EffectAdapter.DownloadListener {
    public final EffectPanel panel;

    public EffectAdapterCallback(EffectPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onFailed() {
        panel.onLoadFailed();
    }
}

/*
 * Forwards an EffectAdapter's download outcome to an EffectPanel. A failure makes the panel show a
 * network error, and a success hands this listener to EffectHolderBinder.bindEffectHolder.
 */
package app.image.edit.panel;

import com.weltetec.xt.adapter.EffectAdapter;

import app.ui.adapter.EffectHolderBinder;

public final class EffectItemListener implements EffectAdapter.DownloadListener {
    public final EffectPanel panel;

    public EffectItemListener(EffectPanel effectPanel) {
        this.panel = effectPanel;
    }

    @Override
    public final void onDownloadFail() {
        panel.showNetError();
    }

    @Override
    public void onDownloadSuccess() {
        EffectHolderBinder.bindEffectHolder(this);
    }
}

/*
 * Exposes one static binding entry point that takes an effect download listener and leaves it
 * unused.
 */
package app.ui.adapter;

import com.weltetec.xt.adapter.EffectAdapter;

public final class EffectHolderBinder {

    // No-op.
    public static void bindEffectHolder(EffectAdapter.DownloadListener listener) {
    }

}

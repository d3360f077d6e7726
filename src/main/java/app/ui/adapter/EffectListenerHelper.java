/*
 * Accepts a download listener and ignores it, because attachListener has an empty body.
 */
package app.ui.adapter;

import com.weltetec.xt.adapter.CameraEffectAdapter;

public final class EffectListenerHelper {

    public static void attachListener(CameraEffectAdapter.DownloadListener listener) {
        // no-op
    }
}

// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. Its packs come from the app's local replacement server (see AssetPackManager).
package com.google.android.play.core.tasks;

/** What getResult throws for a failed task. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. No asset pack is installed and none can be fetched here: a fetch ends in a failed state.
package com.google.android.play.core.tasks;

/** What getResult throws for a failed task. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery), which needs the Play
// Store. No asset pack is installed and none can be fetched here: a fetch ends in a failed state.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

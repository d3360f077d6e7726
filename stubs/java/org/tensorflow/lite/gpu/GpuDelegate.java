// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu), whose natives exist only
// for Android: a delegate that holds nothing.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    @Override
    public void close() {
    }
}

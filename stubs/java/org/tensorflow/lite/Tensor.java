// Stand-in for TensorFlow Lite's Tensor (org.tensorflow:tensorflow-lite): only shape(), as the app calls it.
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();
}

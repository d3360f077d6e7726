// Stand-in for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite), the type Interpreter.Options takes.
package org.tensorflow.lite;

public interface Delegate extends AutoCloseable {
    @Override
    void close();
}

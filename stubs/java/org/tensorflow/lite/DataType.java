// Stand-in for TensorFlow Lite's DataType (org.tensorflow:tensorflow-lite): the types the app uses, with their
// byte sizes.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32(4),
    UINT8(1);

    private final int byteSize;

    DataType(int byteSize) {
        this.byteSize = byteSize;
    }

    public int byteSize() {
        return byteSize;
    }
}

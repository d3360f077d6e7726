// Stand-in for TensorFlow Lite Support's TensorBuffer (org.tensorflow:tensorflow-lite-support): a fixed-size
// buffer of one data type, with the members the app calls.
package org.tensorflow.lite.support.tensorbuffer;

import org.tensorflow.lite.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TensorBuffer {
    private final int[] shape;
    private final DataType dataType;
    private final ByteBuffer buffer;

    private TensorBuffer(int[] shape, DataType dataType) {
        this.shape = shape.clone();
        this.dataType = dataType;
        int size = 1;
        for (int d : shape) {
            size *= d;
        }
        buffer = ByteBuffer.allocateDirect(size * dataType.byteSize()).order(ByteOrder.nativeOrder());
    }

    public static TensorBuffer createFixedSize(int[] shape, DataType dataType) {
        return new TensorBuffer(shape, dataType);
    }

    /** Copies the buffer's bytes from its start; it must hold exactly this tensor's size. */
    public void loadBuffer(ByteBuffer source) {
        if (source.capacity() != buffer.capacity()) {
            throw new IllegalArgumentException("The size of byte buffer and the shape do not match.");
        }
        source.rewind();
        buffer.rewind();
        buffer.put(source);
        buffer.rewind();
    }

    public int[] getShape() {
        return shape.clone();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public float[] getFloatArray() {
        buffer.rewind();
        float[] out = new float[buffer.capacity() / dataType.byteSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = dataType == DataType.FLOAT32 ? buffer.getFloat() : buffer.get() & 0xff;
        }
        buffer.rewind();
        return out;
    }
}

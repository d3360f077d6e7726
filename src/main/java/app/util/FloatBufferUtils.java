/*
 * Packs float arrays into raw bytes and back using ByteBuffer's default big-endian order, four
 * bytes per float; null maps to an empty array.
 */
package app.util;

import java.nio.ByteBuffer;

public class FloatBufferUtils {
    public static byte[] floatsToBytes(float[] data) {
        if (data == null) {
            return new byte[0];
        }
        int len = data.length * Float.BYTES;
        ByteBuffer buffer = ByteBuffer.allocate(len);
        buffer.asFloatBuffer().put(data);
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }

    public static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null) {
            return new float[0];
        }
        // Trailing bytes past a multiple of four are dropped: 10 bytes give 2 floats.
        float[] res = new float[bytes.length / Float.BYTES];
        ByteBuffer.wrap(bytes).asFloatBuffer().get(res);
        return res;
    }
}

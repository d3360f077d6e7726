/*
 * Keeps one shared MultiPose4j detector, built lazily from a fixed asset path and device and
 * closed on request, and runs multi-person detection with it. Callers load the detector first.
 * detectBody then repacks an RGBA buffer into a direct RGB buffer for it.
 */
package app.pose.multi;

import android.content.Context;
import android.util.Log;

import com.weltetec.xt.detect.body.multi.Device;
import com.weltetec.xt.detect.body.multi.MultiPose4j;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 多人姿态检测
 */
public class MultiPoseDetector {

    public static String modelPath = "object3d/0768d5702357e8c7.dat";
    public static MultiPose4j detector;
    public static Device device = Device.CPU;

    public synchronized static void loadDetector(Context context) {
        if (detector == null) {
            detector = new MultiPose4j(
                    context,
                    modelPath,
                    device);
        }
    }

    /**
     * Like loadDetector, builds a detector only when none exists; an existing one is kept, not
     * replaced.
     */
    public synchronized static void reloadDetector(Context context) {
        if (detector == null) {
            detector = new MultiPose4j(
                    context,
                    modelPath,
                    device);
        }
    }

    public synchronized static void release() {
        try {
            if (detector != null) {
                detector.close();
                // Cleared only after close returns, so if close throws, the old reference stays
                // set.
                detector = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Not synchronized and reads detector directly, so loadDetector must have run. The buffer
     * needs a backing array, since the loop bound comes from array().
     */
    public static float[] detectBody(ByteBuffer buffer, int width, int height) {
        long startTime = System.currentTimeMillis();
        byte[] byteValues = new byte[width * height * 3];
        buffer.position(0);
        int k = 0;
        // 将 RGBA 像素转换为紧凑的 RGB 字节
        for (int i = 0; i < buffer.array().length / 4; i++) {
            // Pixels past width*height are skipped and alpha is dropped. For example, width 2 and
            // height 2 write 12 RGB bytes from the first 16 RGBA bytes.
            if (i < width * height) {
                short r = (short) buffer.get(i * 4);
                int R = (r & 0xff);
                short g = (short) buffer.get(i * 4 + 1);
                int G = (g & 0xff);
                short b = (short) buffer.get(i * 4 + 2);
                int B = (b & 0xff);
                byteValues[k++] = (byte) R;
                byteValues[k++] = (byte) G;
                byteValues[k++] = (byte) B;
            }
        }
        Log.d("TAG", "detectBody: 333 aaa ====== Cost Time " + (System.currentTimeMillis() - startTime) + "ms ====== width:" + width + " height:" + height);
        ByteBuffer rgbBuffer = ByteBuffer.allocateDirect(byteValues.length)
                .order(ByteOrder.nativeOrder());
        rgbBuffer.position(0);

        rgbBuffer.put(byteValues);
        // Rewinds to position 0 after the put, so the detector reads every byte from the start.
        rgbBuffer.rewind();
        Log.d("TAG", "detectBody: 333 bbb ====== Cost Time " + (System.currentTimeMillis() - startTime) + "ms ======");
        long detectStart = System.currentTimeMillis();
        float[] result = detector.detect(rgbBuffer, width, height);
        Log.d("TAG", "detectBody: 111aaa ====== Cost Time " + (System.currentTimeMillis() - detectStart) + "ms ======");
        return result;
    }
}

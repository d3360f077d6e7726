/*
 * Manages one shared SinglePose4j detector and runs single-person pose detection with it.
 * reloadDetector replaces any current detector and downgrades the requested device to CPU when
 * total RAM is 2 GB or less. ensureLoaded asks for GPU only when no detector exists. detectPose
 * repacks RGBA pixels into a direct RGB buffer for the detector.
 */
package app.pose.single;

import android.content.Context;

import com.weltetec.xt.detect.body.multi.Device;
import com.weltetec.xt.detect.body.single.SinglePose4j;

import app.util.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 单人姿态检测
 */
public class SinglePoseDetector {
    public static SinglePose4j detector;

    public static String modelPath = "object3d/e26942b578d936fc.dat";

    public static void reloadDetector(Context context, Device device) {
        if (detector != null) {
            try {
                detector.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 如果不是高性能手机，强制使用cpu模式
                if (!isHighPerformance()) {
                    device = Device.CPU;
                }
                // Placed in finally, so a new detector is built even when close throws.
                detector = new SinglePose4j(
                        context,
                        modelPath,
                        device);
            }
        } else {
            // 如果不是高性能手机，强制使用cpu模式
            if (!isHighPerformance()) {
                device = Device.CPU;
            }
            detector = new SinglePose4j(
                    context,
                    modelPath,
                    device);
        }
    }

    public static void ensureLoaded(Context context) {
        if (detector == null) {
            reloadDetector(context, Device.GPU);
        }
    }

    /**
     * Reports the device the detector actually uses, which can be CPU after a GPU request on a
     * low-RAM device.
     */
    public static boolean isGpu() {
        if (detector == null) {
            return false;
        }
        return Device.GPU.equals(detector.getDevice());
    }

    /**
     * Expects ensureLoaded or reloadDetector to have run, and a buffer with a backing array. Alpha
     * bytes are dropped and pixels past width*height are ignored, so a 2x2 input yields 12 bytes.
     */
    public static float[] detectPose(ByteBuffer buffer, int width, int height) {
        byte[] byteValues = new byte[width * height * 3];
        buffer.position(0);

        int k = 0;
        // 将 RGBA 像素转换为紧凑的 RGB 字节
        for (int i = 0; i < buffer.array().length / 4; i++) {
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

        ByteBuffer rgbBuffer = ByteBuffer.allocateDirect(byteValues.length)
                .order(ByteOrder.nativeOrder());
        rgbBuffer.position(0);

        rgbBuffer.put(byteValues);
        rgbBuffer.rewind();

        return detector.detect(rgbBuffer, width, height);
    }

    public static boolean isHighPerformance() {
        // The test is strictly greater than 2, so exactly 2 GB counts as low-end and forces CPU.
        return DeviceInfo.getTotalRamGb() > 2;
    }
}

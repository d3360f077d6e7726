/*
 * Runs pose detection on RGBA frames with one of two models, selected by poseMode. computeFramePos
 * turns a video size into the model input size plus centring offsets; the caller reads pixels at
 * that size, and detectBody runs the model on a shared single-thread executor while the calling
 * thread waits. Keypoints come back as fractions of the unpadded content. Model loading, running
 * and the GPU-to-CPU fallback are serialized on the class monitor.
 */
package app.detect.video;

import android.util.Log;

import com.weltetec.xt.App;

import com.weltetec.xt.detect.body.multi.Device;
import com.weltetec.xt.detect.body.multi.MultiPose4j;
import com.weltetec.xt.detect.body.single.SinglePose4j;

import app.face.contour.FloatGeometry;
import app.pose.multi.MultiPoseDetector;
import app.pose.single.SinglePoseDetector;
import app.util.Assertions;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PoseDetector {
    /** 0 uses the multi-person model, 1 the single-person model. */
    public static volatile int poseMode;
    public static final Object lock = new Object();
    public static volatile ExecutorService executor;

    public static int getPoseMode() {
        return poseMode;
    }

    public static void setPoseMode(int mode) {
        poseMode = mode;
    }

    public static class FramePos {
        public int inputWidth;
        public int inputHeight;
        public int offsetX;
        public int offsetY;

        @Override
        public String toString() {
            return "FramePos{" +
                "inputWidth=" + inputWidth +
                ", inputHeight=" + inputHeight +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                '}';
        }
    }

    /**
     * FloatGeometry.fitWithin gets the video size and a square array of the model input size,
     * which serves as both input and output; the rounded results are the content size. Mode 0
     * rounds each side up to a multiple of the model stride, and mode 1 pads to the full square.
     * In both modes the padding is split in half. For example, with a stride of 32, a content
     * height of 144 becomes 160 with offsetY 8.
     */
    public static FramePos computeFramePos(int videoWidth, int videoHeight) {
        FramePos pos = new FramePos();
        int inputSize = getInputSize();
        float[] points = new float[]{(float) inputSize, (float) inputSize};
        FloatGeometry.fitWithin(videoWidth, videoHeight, points, points);

        int px = Math.round(points[0]);
        int py = Math.round(points[1]);

        if (poseMode == 0) {
            double stride = MultiPose4j.stride;
            int w = (int) (stride * (Math.ceil((double) px / stride)));
            int h = (int) (stride * (Math.ceil((double) py / stride)));
            pos.inputWidth = w;
            pos.inputHeight = h;
            pos.offsetX = (w - px) / 2;
            pos.offsetY = (h - py) / 2;
        } else {
            pos.inputWidth = inputSize;
            pos.inputHeight = inputSize;
            pos.offsetX = (inputSize - px) / 2;
            pos.offsetY = (inputSize - py) / 2;
        }

        return pos;
    }

    public static float[] detectBody(ByteBuffer buffer, FramePos pos) {
        // The buffer must hold exactly four bytes per input pixel.
        Assertions.assertTrueWithMessage(buffer.limit() / 4 == pos.inputWidth * pos.inputHeight,
            buffer.limit() + " " + pos);

        Future<float[]> future;
        // lock keeps executor creation and submission together. The task runs on the single
        // executor thread and the caller blocks on the result, so frames are detected one at a
        // time.
        synchronized (lock) {
            ensureExecutor();
            future = executor.submit(() -> {
                // This is the same monitor that runDetector locks, and that lock is reentrant, so
                // loading and running the model never overlap with another caller.
                synchronized (PoseDetector.class) {
                    try {
                        initModel();
                        float[] keypoints = runDetector(buffer, pos.inputWidth, pos.inputHeight);
                        normalizeKeypoints(keypoints, pos);
                        return keypoints;
                    } catch (Throwable e) {
                        Log.d("TAG", "detect: detectBody xxxxxxxxxx");
                        if (poseMode == 1 && SinglePoseDetector.isGpu()) {
                            switchToCpu();
                            // retry on this thread; a new task on the single-thread executor would wait for itself
                            try {
                                initModel();
                                float[] retried = runDetector(buffer, pos.inputWidth, pos.inputHeight);
                                normalizeKeypoints(retried, pos);
                                return retried;
                            } catch (Throwable retryError) {
                                Assertions.logThrowable(retryError);
                                return null;
                            }
                        }
                        Assertions.logThrowable(e);
                        return null;
                    }
                }
            });
        }

        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    public static synchronized float[] runDetector(ByteBuffer buffer, int width, int height) {
        return poseMode == 0
            ? MultiPoseDetector.detectBody(buffer, width, height)
            : SinglePoseDetector.detectPose(buffer, width, height);
    }

    /**
     * Index 0 is left unchanged, and the values from index 1 are treated as x,y pairs. Each is
     * shifted by the offset and divided by the content size. For example, with inputWidth 160 and
     * offsetX 8 the content is 144 wide, so x = 80 becomes (80 - 8) / 144 = 0.5. An odd value at
     * the end is left as it is.
     */
    public static void normalizeKeypoints(float[] keypoints, FramePos pos) {
        if (keypoints == null || keypoints.length <= 0) return;

        int contentWidth = pos.inputWidth - pos.offsetX * 2;
        int contentHeight = pos.inputHeight - pos.offsetY * 2;
        for (int i = 1; i < keypoints.length - 1; i += 2) {
            float x = keypoints[i];
            float y = keypoints[i + 1];
            keypoints[i] = (x - pos.offsetX) / contentWidth;
            keypoints[i + 1] = (y - pos.offsetY) / contentHeight;
        }
    }

    public static int getInputSize() {
        return poseMode == 0
            ? MultiPose4j.inputSize
            : SinglePose4j.inputSize;
    }

    public static void initModel() {
        if (poseMode == 0) {
            MultiPoseDetector.reloadDetector(App.appContext);
        } else {
            SinglePoseDetector.ensureLoaded(App.appContext);
        }
    }

    public static void ensureExecutor() {
        // Double-checked with the volatile field, so after the first call no lock is taken here.
        if (executor != null) return;
        synchronized (lock) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
    }

    public static void switchToCpu() {
        if (poseMode == 1) {
            SinglePoseDetector.reloadDetector(App.appContext, Device.CPU);
        }
    }
}

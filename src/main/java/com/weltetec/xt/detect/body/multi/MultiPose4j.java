/*
 * Runs a TensorFlow Lite multi-person pose model on an RGB byte image and turns its output into
 * pixel keypoints for up to three people. The constructor builds the interpreter at once through
 * getInterpreter, which falls back from GPU to CPU if setup fails. detect resizes the input tensor
 * to each image, runs inference and passes the raw floats to decodePoses. decodePoses reads the
 * image size that detect stored in fields, so it relies on running after detect on the same
 * instance.
 */
package com.weltetec.xt.detect.body.multi;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.prilaren.utils.EncryptShaderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.gpu.GpuDelegate;

import app.delivery.AssetPaths;

public class MultiPose4j implements AutoCloseable {

    public String modelPath;
    public Context context;
    public int imageWidth;
    public int imageHeight;
    public Device device;
    public Interpreter interpreter;
    public GpuDelegate gpuDelegate;
    public int[] outputShape;

    public static int inputSize = 256;
    public static double stride = 32d;
    public static double scoreThreshold = 0.11d;
    /**
     * Offsets within one output row: 17 keypoints of 3 floats fill offsets 0 to 50 (17 × 3 = 51),
     * so the box fields sit at 51 to 54 and the score at 55.
     */
    public static int scoreIndex = 55;
    public static int yIndex = 51;
    public static int xIndex = 52;
    /**
     * Caps how many people are reported and fixes the result length at 3 × 17 × 2 + 1 = 103
     * floats.
     */
    public static int maxPersons = 3;
    public static int widthIndex = 53;
    public static int heightIndex = 54;
    public static int keypointCount = 17;
    public static int channelCount = 3;

    public enum BodyPart {
        NOSE,
        LEFT_EYE,
        RIGHT_EYE,
        LEFT_EAR,
        RIGHT_EAR,
        LEFT_SHOULDER,
        RIGHT_SHOULDER,
        LEFT_ELBOW,
        RIGHT_ELBOW,
        LEFT_WRIST,
        RIGHT_WRIST,
        LEFT_HIP,
        RIGHT_HIP,
        LEFT_KNEE,
        RIGHT_KNEE,
        LEFT_ANKLE,
        RIGHT_ANKLE
    }

    public int numThreads = 2;

    /**
     * @param cxt       上下文
     * @param modelFile 模型
     * @param device    使用的设备
     */
    public MultiPose4j(Context cxt, String modelFile, Device device) {
        context = cxt;
        modelPath = modelFile;
        this.device = device;
        getInterpreter();
    }

    /**
     * 检测出骨骼关键点
     * @param imageBuffer 图像
     * @param imgWidth    图像宽度
     * @param imgHeight   图像高度
     * @return 一维数组，第0个值是检测到的人数，之后每人依次是17个关键点的x，y
     */
    public float[] detect(ByteBuffer imageBuffer, int imgWidth, int imgHeight) {
        imageWidth = imgWidth;
        imageHeight = imgHeight;
        imageBuffer.rewind();
        // The tensor takes the caller's size, so imageBuffer is expected to hold imgHeight ×
        // imgWidth × 3 UINT8 bytes, e.g. 480 × 640 × 3 = 921,600.
        TensorBuffer input = TensorBuffer.createFixedSize(new int[]{1, imgHeight, imgWidth, 3}, DataType.UINT8);
        input.loadBuffer(imageBuffer);

        TensorBuffer outputs = TensorBuffer.createFixedSize(outputShape, DataType.FLOAT32);
        // Resizing and reallocating on every call lets images of different sizes feed the same
        // interpreter.
        interpreter.resizeInput(0, input.getShape(), true);
        interpreter.allocateTensors();

        // Run inference
        long currentTime = SystemClock.elapsedRealtimeNanos();
        long currentTimeMillis = System.currentTimeMillis();
        interpreter.run(input.getBuffer(), outputs.getBuffer().rewind());
        Log.d("TAG", "detectBody: run111  ====== Cost Time " + (System.currentTimeMillis() - currentTimeMillis) + "ms ======");
        Log.d("TAG", "detectBody: run222  ====== Cost Time " + (SystemClock.elapsedRealtimeNanos() - currentTime) + "ms ======");

        float[] rawOutputs = outputs.getFloatArray();
        return decodePoses(rawOutputs);
    }

    @Override
    public void close() throws Exception {
        if (gpuDelegate != null) {
            gpuDelegate.close();
            // Nulling each field makes a repeated close do nothing and lets getInterpreter build a
            // new interpreter afterwards.
            gpuDelegate = null;
        }
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    // 懒加载解释器，GPU 下初始化失败时回退到 CPU 重试
    public final Interpreter getInterpreter() {
        if (interpreter != null) {
            return interpreter;
        }

        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(numThreads);
            if (device.equals(Device.GPU)) {
                gpuDelegate = new GpuDelegate();
                options.addDelegate(gpuDelegate);
            } else if (device.equals(Device.NNAPI)) {
                options.setUseNNAPI(true);
            }
            Log.d("PrettyMultiPose4j", "getInterpreter: "+Runtime.getRuntime().availableProcessors());

            ByteBuffer modelData = loadModel(modelPath, context);
            interpreter = new Interpreter(modelData, options);
            // Read once here; it later sizes the output buffer and gives decodePoses its row
            // stride.
            outputShape = interpreter.getOutputTensor(0).shape();

        } catch (Throwable e) {
            e.printStackTrace();
            if (gpuDelegate != null) {
                gpuDelegate.close();
                gpuDelegate = null;
            }

            // Only GPU is retried, and device becomes CPU before the recursive call, so the retry
            // cannot loop. A CPU or NNAPI failure returns null and leaves outputShape unset.
            if (device.equals(Device.GPU)) {
                device = Device.CPU;
                return getInterpreter();
            }
        }

        return interpreter;
    }

    public final ByteBuffer loadModel(String modelName, Context context) throws IOException {
        byte[] bytes = EncryptShaderUtil.instance.getBinFromFullPath(AssetPaths.getBodyAssetPath(modelName));
        // The Interpreter takes a model ByteBuffer only as a direct buffer in native byte order;
        // rewind moves the position back to 0 after the put.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
        byteBuffer.clear();
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(bytes, 0, bytes.length);
        byteBuffer.rewind();
        return byteBuffer;
    }

    public final float[] decodePoses(float[] outputs) {
        List<Candidate> candidates = new ArrayList<>();
        // 过滤出置信度不低于阈值的候选结果
        for (int i = 0; i < outputs.length; i += outputShape[2]) {
            float score = outputs[scoreIndex + i];
            if (score < scoreThreshold) {
                continue;
            }
            Candidate candidate = new Candidate(i);
            candidate.y = outputs[yIndex + i];
            candidate.x = outputs[xIndex + i];
            candidate.height = outputs[widthIndex + i];
            candidate.width = outputs[heightIndex + i];
            candidates.add(candidate);
        }
        // 按x从小到大排序
        Collections.sort(candidates, (first, second) -> Float.compare(first.x, second.x));
        if (candidates.size() >= maxPersons) {
            candidates = candidates.subList(0, maxPersons);
        }
        float[] result = new float[maxPersons * 17 * 2 + 1];
        result[0] = candidates.size();
        int p = 1;
        for (Candidate candidate : candidates) {
            int i = candidate.index;
            float score = outputs[scoreIndex + i];
            if (score < scoreThreshold) {
                continue;
            }
            // y, x, score
            for (int j = 0; j < keypointCount; j++) {
                // Keypoint j sits at row offset j × 3 in y, x, score order; e.g. j = 5 reads
                // offsets 15, 16 and 17.
                float y = outputs[j * channelCount + i];
                float x = outputs[j * channelCount + i + 1];
                float s = outputs[j * channelCount + i + 2];

                // Scaled by the size given to detect, so x = 0.5 on a 640-pixel-wide image becomes
                // 320; slots past the detected people stay 0.
                result[p++] = x * imageWidth;
                result[p++] = y * imageHeight;
            }

        }
        return result;
    }

    public static class Candidate {

        public float x;
        public float y;
        public float width;
        public float height;
        public int index;

        public Candidate(int index) {
            this.index = index;
        }
    }
}

/*
 * Runs a TensorFlow Lite single-person pose model and returns one person's keypoints in pixel
 * coordinates. The constructor builds the interpreter at once through getInterpreter, which
 * records the model's input and output shapes and falls back from GPU to CPU on failure. detect
 * wraps the image bytes in a tensor of the model's input shape, runInterpreter runs inference, and
 * decodeKeypoints converts the raw floats.
 */
package com.weltetec.xt.detect.body.single;

import android.content.Context;

import com.weltetec.xt.detect.body.multi.Device;
import com.prilaren.utils.EncryptShaderUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.gpu.GpuDelegate;

import app.delivery.AssetPaths;

public class SinglePose4j implements AutoCloseable {

    public String modelPath;
    public Context context;
    public Device device;
    public Interpreter interpreter;
    public GpuDelegate gpuDelegate;
    public int[] inputShape;
    public int[] outputShape;
    public static int inputSize = 256;
    public int gridWidth;
    public int gridHeight;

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

    public int numThreads = 4;

    public SinglePose4j(Context context, String modelFile, Device device) {
        this.context = context;
        this.modelPath = modelFile;
        this.device = device;
        getInterpreter();
    }

    public final TensorBuffer toInputTensor(ByteBuffer imageBuffer, int imgWidth, int imgHeight) {
        imageBuffer.rewind();
        // The tensor takes the model's own input shape rather than the passed width and height, so
        // imageBuffer is expected to be sized to that shape already.
        TensorBuffer input = TensorBuffer.createFixedSize(inputShape, DataType.UINT8);
        input.loadBuffer(imageBuffer);
        return input;
    }

    public float[] detect(ByteBuffer imageBuffer, int imgWidth, int imgHeight) {
        TensorBuffer input = toInputTensor(imageBuffer, imgWidth, imgHeight);
        TensorBuffer outputs = TensorBuffer.createFixedSize(outputShape, DataType.FLOAT32);
        return runInterpreter(input, outputs, imgWidth, imgHeight);
    }


    @Override
    public void close() throws Exception {
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
        if (interpreter != null) {
            // Nulling the fields lets a later getInterpreter call build a new interpreter.
            interpreter.close();
            interpreter = null;
        }
    }

    public final float[] runInterpreter(TensorBuffer input, TensorBuffer outputs, int imgWidth, int imgHeight) {
        // Rewinding the output buffer sets its position to 0 so the results are written from the
        // start.
        interpreter.run(input.getBuffer(), outputs.getBuffer().rewind());
        return decodeKeypoints(outputs.getFloatArray(), imgWidth, imgHeight);
    }

    public Device getDevice() {
        return device;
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

                GpuDelegate delegate = new GpuDelegate();
                gpuDelegate = delegate;
                options.addDelegate(delegate);

            } else if (device.equals(Device.NNAPI)) {
                options.setUseNNAPI(true);
            }

            ByteBuffer modelData = loadModel(modelPath, context);
            interpreter = new Interpreter(modelData, options);
            inputShape = interpreter.getInputTensor(0).shape();
            // Indices 1 and 2 are read as height and width, following NHWC order.
            gridHeight = inputShape[1];
            gridWidth = inputShape[2];

            outputShape = interpreter.getOutputTensor(0).shape();

        } catch (Throwable e) {
            e.printStackTrace();

            // Only a GPU failure is retried, with device switched to CPU first so the recursion
            // stops, and getDevice then reports CPU. Any other failure returns null.
            if (device.equals(Device.GPU)) {
                device = Device.CPU;
                return getInterpreter();
            }
        }

        return interpreter;
    }

    public final ByteBuffer loadModel(String modelName, Context context) throws IOException {
        // The Interpreter needs a direct buffer in native byte order; rewind puts the position
        // back to 0 for reading.
        byte[] bytes = EncryptShaderUtil.instance.getBinFromFullPath(AssetPaths.getBodyAssetPath(modelName));
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
        byteBuffer.clear();
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(bytes, 0, bytes.length);
        byteBuffer.rewind();
        return byteBuffer;
    }

    // 结果：第0个值是人数（固定为1），之后依次是各关键点的x，y
    public final float[] decodeKeypoints(float[] outputs, int imgWidth, int imgHeight) {
        // The keypoint count comes from dimension 2 of the model's output shape.
        int numKeypoints = outputShape[2];

        // 35 = 1 count slot + 17 keypoints × 2 coordinates.
        float[] keyPoints = new float[35];
        keyPoints[0] = 1;
        int p = 1;
        for (int i = 0; i < numKeypoints; i++) {
            // Each keypoint holds y, x and score in that order; e.g. i = 2 reads y at 6, x at 7
            // and score at 8, and x = 0.25 with imgWidth 400 gives 100.
            float s = outputs[i * 3 + 2];
            float x = imgWidth * outputs[i * 3 + 1]; // x coordinate
            float y = imgHeight * outputs[i * 3]; // y coordinate
            keyPoints[p++] = x;
            keyPoints[p++] = y;
        }

        return keyPoints;
    }
}

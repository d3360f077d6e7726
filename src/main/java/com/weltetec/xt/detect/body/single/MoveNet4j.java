/*
 * Runs a TensorFlow Lite single-person pose model from a decoded asset and returns at most one
 * Pose of 17 keypoints per call. The interpreter is created lazily for the chosen device, falls
 * back to CPU when GPU setup throws, and is reused until close frees it and any GPU delegate.
 * detect reads the first output tensor as rows of (y, x, score) and scales them to INPUT_WIDTH by
 * INPUT_HEIGHT. It keeps the pose unless both shoulders land outside that area.
 */
package com.weltetec.xt.detect.body.single;

import android.content.Context;
import android.util.Log;

import com.weltetec.xt.detect.body.multi.Device;
import com.weltetec.xt.util.ModelDataUtil;
import com.prilaren.gp_delivery.AssetReader;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class MoveNet4j implements AutoCloseable {
    /**
     * Public and non-final. detect scales by these values and isValidPose bounds-checks against
     * them, so reassigning them changes both steps together.
     */
    public static int INPUT_WIDTH = 192;
    public static int INPUT_HEIGHT = 192;

    private Interpreter interpreter;
    private GpuDelegate gpuDelegate;

    private String modelPath;
    /**
     * Not final, because getInterpreter replaces GPU with CPU when GPU setup throws.
     */
    private Device device;
    private int numThreads = 4;
    private Context context;


    public MoveNet4j(Context context, String modelPath, Device device) {
        this.context = context;
        this.modelPath = modelPath;
        this.device = device;
    }

    /**
     * Rejects only when both shoulders are outside 0..INPUT_WIDTH by 0..INPUT_HEIGHT inclusive.
     * Keypoint scores are not consulted, so a low-score shoulder inside the area still passes.
     * Example: shoulders at (192, 10) and (193, 10) keep the pose.
     */
    private boolean isValidPose(Pose pose) {
        boolean leftShoulderInRange = true;
        boolean rightShoulderInRange = true;
        for (Keypoint keypoint : pose.getKeypoints()) {//判断两个肩膀是否都不未知
            if (keypoint.part == BodyPart.LEFT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > MoveNet4j.INPUT_WIDTH || keypoint.position.y < 0 || keypoint.position.y > MoveNet4j.INPUT_HEIGHT) {
                    leftShoulderInRange = false;
                }
            }
            if (keypoint.part == BodyPart.RIGHT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > MoveNet4j.INPUT_WIDTH || keypoint.position.y < 0 || keypoint.position.y > MoveNet4j.INPUT_HEIGHT) {
                    rightShoulderInRange = false;
                }
            }
            if (!leftShoulderInRange && !rightShoulderInRange) {
                return false;
            }
        }
        return true;
    }

    // Lazily create the interpreter for the chosen device
    private Interpreter getInterpreter() {
        if (interpreter != null) {
            return interpreter;
        }

        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(numThreads);

            // Use GPU Delegate
            if (device.equals(Device.GPU)) {

                gpuDelegate = new GpuDelegate();
                options.addDelegate(gpuDelegate);
            } else if (device.equals(Device.NNAPI)) {
                options.setUseNNAPI(true);
            }
            ByteBuffer model = loadModelFile(modelPath, context);
            interpreter = new Interpreter(model, options);
        } catch (Throwable throwable) {

            // Only the message is logged. For CPU or NNAPI no retry follows, and null is returned.
            Log.e("MoveNet4j", "getInterpreter: " + throwable.getMessage());

            // If gpu init failed, recover the init of interpreter and use CPU.
            if (device.equals(Device.GPU)) {
                // Changing device before recursing makes the retry build options without a GPU
                // delegate.
                device = Device.CPU;
                return getInterpreter();
            }
        }
        return interpreter;
    }

    // create output containers
    private Map<Integer, Object> createOutputBuffers(Interpreter interpreter) {
        // 1 * 1 * 17 * 3
        int numOfOutputs = interpreter.getOutputTensorCount();
        Map<Integer, Object> containers = new HashMap<>();
        for (int i = 0; i < numOfOutputs; i++) {
            // Each output tensor must be rank 4. New arrays are made on every detect call, so
            // earlier results are not overwritten.
            int[] shape = interpreter.getOutputTensor(i).shape();
            float[][][][] outputTensor = new float[shape[0]][shape[1]][shape[2]][shape[3]];
            containers.put(i, outputTensor);
        }
        return containers;
    }

    private ByteBuffer loadModelFile(String modelName, Context context) throws IOException {
        // The asset bytes go through ModelDataUtil.Decoder, and only the decoded bytes are loaded.
        byte[] modelFile = ModelDataUtil.Decoder.decode(AssetReader.readBytes(modelName));
        // Direct buffer in native order; rewind returns the position to 0 so the interpreter reads
        // from the start.
        ByteBuffer buffer = ByteBuffer.allocateDirect(modelFile.length);
        ((Buffer) buffer).clear();
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(modelFile, 0, modelFile.length);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    @Override
    public void close() throws Exception {
        // close interpreter
        if (interpreter != null) {
            // The interpreter is closed before its delegate. Clearing the fields lets a later
            // detect rebuild the interpreter.
            interpreter.close();
            interpreter = null;
        }

        // close gpu delegate
        if (gpuDelegate != null) {
            gpuDelegate.close();
            gpuDelegate = null;
        }
    }

    // estimate the pose
    public List<Pose> detect(FloatBuffer inputArray) {
        Object[] inputs = {inputArray};
        Map<Integer, Object> outputs = createOutputBuffers(getInterpreter());

        // Returns the interpreter cached by the call just above.
        getInterpreter().runForMultipleInputsOutputs(inputs, outputs);

        List<Pose> poses = new ArrayList<>();
        // Only output 0 is read at batch 0, instance 0, leaving rows ordered (y, x, score).
        float[][] keypointsWithScore = ((float[][][][]) outputs.get(0))[0][0];

        Pose pose = new Pose();
        List<MoveNet4j.Keypoint> keypoints = new ArrayList<>(17);
        // Column 1 becomes x and column 0 becomes y. Example: row (0.25, 0.5, 0.9) gives x =
        // (int)(192 * 0.5) = 96, y = 48 and score 0.9. Needs at least as many rows as BodyPart has
        // constants.
        for (int j = 0; j < BodyPart.values().length; j++) {
            MoveNet4j.Keypoint newKeypoint = new MoveNet4j.Keypoint();
            newKeypoint.part = BodyPart.values()[j];
            newKeypoint.position.x = (int) (INPUT_WIDTH * keypointsWithScore[j][1]);
            newKeypoint.position.y = (int) (INPUT_HEIGHT * keypointsWithScore[j][0]);
            newKeypoint.score = keypointsWithScore[j][2];
            keypoints.add(newKeypoint);
        }
        pose.keypoints = keypoints;
        // An invalid pose yields an empty list; otherwise the list holds exactly one pose.
        boolean isValid = isValidPose(pose);
        if (!isValid) {
            return poses;
        }
        poses.add(pose);
        return poses;
    }


    /**
     * Order must match the model's keypoint rows, since detect maps row j to values()[j].
     */
    public enum BodyPart {
        NOSE,//鼻子
        LEFT_EYE,//左眼
        RIGHT_EYE,//右眼
        LEFT_EAR,//左耳
        RIGHT_EAR,//右耳
        LEFT_SHOULDER,//左肩
        RIGHT_SHOULDER,//右肩
        LEFT_ELBOW,//左肘
        RIGHT_ELBOW,//右肘
        LEFT_WRIST,//左手腕
        RIGHT_WRIST,//右手腕
        LEFT_HIP,//左髋盆骨
        RIGHT_HIP,//右髋盆骨
        LEFT_KNEE,//左膝盖
        RIGHT_KNEE,//右膝盖
        LEFT_ANKLE,//左脚踝
        RIGHT_ANKLE//右脚踝
    }

    public static class Pose {
        List<Keypoint> keypoints;

        public List<Keypoint> getKeypoints() {
            return keypoints;
        }
    }

    public static class Keypoint {
        BodyPart part = BodyPart.NOSE;
        Point position = new Point(0, 0);
        float score = 0.0f;

        public Point getPosition() {
            return position;
        }
    }

    public static class Point {
        int x;
        int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}

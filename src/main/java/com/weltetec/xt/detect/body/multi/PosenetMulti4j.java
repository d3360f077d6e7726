/*
 * Runs a TensorFlow Lite multi-person pose model loaded from a decoded asset and turns its outputs
 * into Pose objects with 17 keypoints each. The interpreter is built lazily on first use for the
 * device chosen at construction, falls back to CPU if GPU setup throws, and is reused until close
 * releases it and the GPU delegate. Each detect call sizes fresh output arrays from the model's
 * output tensors, runs inference and passes the outputs to PoseDecoder. It then scales the decoded
 * coordinates by 337 and drops poses whose two shoulders both fall outside 0..337.
 */
package com.weltetec.xt.detect.body.multi;

import android.content.Context;
import android.os.SystemClock;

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

public class PosenetMulti4j implements AutoCloseable {


    private Interpreter interpreter;
    private GpuDelegate gpuDelegate;

    private String modelPath;
    /**
     * Not final, because getInterpreter swaps GPU for CPU when GPU initialisation throws, so
     * getDevice reports CPU after such a fallback.
     */
    private Device device;
    private int numThreads = 4;
    private Context context;


    public PosenetMulti4j(Context context,String modelPath, Device device) {
        this.context = context;
        this.modelPath = modelPath;
        this.device = device;
    }

    /**
     * Rejects a pose only when both shoulders lie outside the inclusive square 0..337 on either
     * axis, so one shoulder in range keeps it. The flags can only turn false, which makes the
     * early return match a check after the loop. Example: left (-3, 100) with right (200, 340)
     * returns false, while right (200, 337) returns true.
     */
    private boolean isValidPose(Pose pose) {
        boolean leftShoulderInRange = true;
        boolean rightShoulderInRange = true;
        for (Keypoint keypoint : pose.getKeypoints()) {//判断两个肩膀是否都不未知
            if (keypoint.part == BodyPart.LEFT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > 337 || keypoint.position.y < 0 || keypoint.position.y > 337) {
                    leftShoulderInRange = false;
                }
            }
            if (keypoint.part == BodyPart.RIGHT_SHOULDER) {
                if (keypoint.position.x < 0 || keypoint.position.x > 337 || keypoint.position.y < 0 || keypoint.position.y > 337) {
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
        // Once built, the same interpreter serves every later call until close clears the field.
        if (interpreter != null) {
            return interpreter;
        }

        try {
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(numThreads);

            // Use GPU Delegate
            if (device.equals(Device.GPU)) {
                // Kept in a field so close can release the delegate after the interpreter that
                // uses it.
                gpuDelegate = new GpuDelegate();
                options.addDelegate(gpuDelegate);
            } else if (device.equals(Device.NNAPI)) {
                options.setUseNNAPI(true);
            }

            ByteBuffer model = loadModelFile(modelPath, context);
            interpreter = new Interpreter(model, options);
        } catch (Throwable throwable) {
            // Any failure lands here, including reading or decoding the model asset.
            throwable.printStackTrace();

            // If gpu init failed, recover the init of interpreter and use CPU.
            if (device.equals(Device.GPU)){
                // Switching device before recursing makes the retry build options without the GPU
                // delegate. For CPU or NNAPI there is no retry, so the field stays null and null
                // is returned.
                device = Device.CPU;
                return getInterpreter();
            }
        }

        return interpreter;
    }

    // create output containers
    private Map<Integer, Object> createOutputBuffers(Interpreter interpreter) {
        // Assumes every output tensor is four-dimensional, since the shape is indexed up to 3.
        // Keys are output indices 0..n-1, the map form runForMultipleInputsOutputs fills.
        int numOfOutputs = interpreter.getOutputTensorCount();
        Map<Integer, Object> containers = new HashMap<>();
        for (int i = 0; i < numOfOutputs; i++) {
            int[] shape = interpreter.getOutputTensor(i).shape();
            float[][][][] outputTensor = new float[shape[0]][shape[1]][shape[2]][shape[3]];
            containers.put(i, outputTensor);
        }
        return containers;
    }

    private ByteBuffer loadModelFile(String modelName, Context context) throws IOException {
        // The raw asset bytes go through ModelDataUtil.Decoder, and only the decoded bytes reach
        // the interpreter.
        byte[] modelFile = ModelDataUtil.Decoder.decode(AssetReader.readBytes(modelName));
        // The interpreter reads a direct buffer in native byte order. Rewinding after the put
        // moves the position back to 0, so the model is read from its first byte.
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
            // The interpreter is closed before its delegate. Nulling both lets a later detect
            // lazily build a new interpreter.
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


        // The buffer is passed as the single model input, so its layout must match the model's
        // input tensor.
        Object[] inputs = {inputArray};
        Map<Integer, Object> outputs = createOutputBuffers(getInterpreter());

        long estimationStartTimeNanos = SystemClock.elapsedRealtimeNanos();
        // getInterpreter returns the instance cached on the line above, so output sizing and
        // inference use the same interpreter.
        getInterpreter().runForMultipleInputsOutputs(inputs, outputs);
        long inferenceTimeNanos = SystemClock.elapsedRealtimeNanos() - estimationStartTimeNanos;

        // Each decoded map must hold a float under "score" and, under "keypoints", a map keyed by
        // body part index whose entries carry "x", "y" and "score".
        List<Map<String, Object>> poseMaps = new PoseDecoder().decode(outputs);
        List<Pose> poses = new ArrayList<>();
        for (Map<String, Object> poseMap : poseMaps) {
            Map<Integer, Map<String, Float>> detectedKeypoints = (HashMap<Integer, Map<String, Float>>)poseMap.get("keypoints");
            float poseScore = (float)poseMap.get("score");//被推测中的概率
            // generate a human-friendly data structure to store the detected key points
            Pose pose = new Pose();
            List<Keypoint> keypoints = new ArrayList<>(detectedKeypoints.size());
            // Expects an entry for each BodyPart ordinal 0..16, because a missing index yields a
            // null map and throws. Coordinates are scaled by 337 and truncated, e.g. x 0.5 gives
            // (int) 168.5 = 168.
            for (int i = 0; i < BodyPart.values().length; i++) {
                Map<String, Float> keypoint = detectedKeypoints.get(i);
                PosenetMulti4j.Keypoint newKeypoint = new PosenetMulti4j.Keypoint();
                newKeypoint.part = BodyPart.values()[i];
                newKeypoint.position.x = (int) (keypoint.get("x") * 337);
                newKeypoint.position.y = (int) (keypoint.get("y") * 337);
                newKeypoint.score = keypoint.get("score");
                keypoints.add(newKeypoint);
            }
            pose.keypoints = keypoints;
            pose.score = poseScore;

            // Skipped poses make the returned list shorter than the decoder's list, possibly
            // empty.
            boolean isValid = isValidPose(pose);
            if (!isValid) {
                continue;
            }
            poses.add(pose);
        }
        return poses;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Declaration order matters because detect maps decoder index i to values()[i].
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

        float score = 0.0f;

        public List<Keypoint> getKeypoints() {
            return keypoints;
        }

        public float getScore() {
            return score;
        }
    }

    public static class Keypoint {
        PosenetMulti4j.BodyPart part = PosenetMulti4j.BodyPart.NOSE;
        PosenetMulti4j.Point position = new PosenetMulti4j.Point(0, 0);
        float score = 0.0f;

        public PosenetMulti4j.Point getPosition() {
            return position;
        }
        public float getScore() {
            return score;
        }
    }

    public static class Point {
        int x;
        int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX(){
            return x;
        }
        public int getY(){
            return y;
        }
    }
}

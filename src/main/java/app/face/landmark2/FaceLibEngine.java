package app.face.landmark2;

import com.prilaren.jni.facelib.FaceLibHelper;
import com.prilaren.utils.EncryptShaderUtil;

public class FaceLibEngine {
    /**
     * initialized guards the one-time asset load. initSucceeded holds the result of nativeInitV3.
     */
    public static volatile boolean initialized;
    public static volatile boolean initSucceeded;

    /**
     * 处理人脸数据
     *
     * @param data     数据byte[]
     * @param width    宽度
     * @param height   高度
     * @param rotation 角度
     */
    public synchronized static float[] processFace(byte[] data, int width, int height, int rotation) {
        // Default mode 0 selects the 320 input size.
        return processFace(data, width, height, rotation, 0);
    }

    // mode 为 1 时使用 512 输入尺寸，否则使用 320
    public synchronized static float[] processFace(byte[] data, int width, int height, int rotation, int mode) {
        int videoMode;
        // Any mode other than 1 maps to videoMode 2 and size 320; mode itself is still passed
        // through unchanged.
        if (mode == 1) {
            videoMode = 1;
        } else {
            videoMode = 2;
        }

        float[] result;
        if (videoMode == 1) {
            result = FaceLibHelper.nativeProcessFaceV3(
                    data,
                    data.length,
                    width,
                    height,
                    rotation,
                    512,
                    videoMode,
                    mode
            );
        } else {
            result = FaceLibHelper.nativeProcessFaceV3(
                    data,
                    data.length,
                    width,
                    height,
                    rotation,
                    320,
                    videoMode,
                    mode
            );
        }

        return result;
    }

    public static boolean initModels(byte[] modelA, byte[] modelB, int v3) {
        // Returns the native init result, which loadModelsFromAssets stores in initSucceeded.
        return FaceLibHelper.nativeInitV3(modelA, modelB, v3);
    }

    public synchronized static void resetModel(int modelId) {
        FaceLibHelper.nativeResetV3(modelId);
    }

    /**
     * 首次调用时从 assets 加载模型，之后每次都重置两个模型
     */
    public synchronized static void loadModelsFromAssets() {
        if (!initialized) {
            long t = System.currentTimeMillis();
            byte[] data = EncryptShaderUtil.instance.getBinFromAsset("ad/3ebcc9a.dat");
            byte[] data2 = EncryptShaderUtil.instance.getBinFromAsset("ad/198ed3eab.dat");
            boolean initResult = initModels(data, data2, 1);
            long initCost = System.currentTimeMillis() - t;
            // True only when the native init reported success.
            initSucceeded = initResult;
            initialized = true;
        }

        // Both resets run on every call, including the first one, right after the load.
        resetModel(0);
        resetModel(1);
    }
}

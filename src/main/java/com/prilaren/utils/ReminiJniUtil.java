/*
 * Wraps a native image-enhancement library that is loaded when the class initializes. Callers pass
 * model bytes to the init methods, then run general or face enhancement, which writes into a
 * destination bitmap they supply. destroyMnn releases the native resources, and nothing here
 * enforces that order of calls.
 */
package com.prilaren.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class ReminiJniUtil {
    static {
        app.nativelib.NativeLibRegistry.loadFeatureLibrary("remini");
    }

    private native static void nativeInitWaifu2xMnn(byte[] model);

    private native static void nativeInitFaceSRMnn(byte[] model);

    private native static void nativeNormalEnhance(Bitmap src, Bitmap dst, int num_threads);

    public native static void nativeSendCancel();

    /**
     * 脸部增强
     */
    private native static void nativeFaceEnhance(Bitmap faceSrc, Bitmap faceDst, Bitmap mask, byte[] model, String modelName, int num_threads, int sr_times, boolean decreasePixels);

    private native static void nativeDestroyMNN();

    ///////////////////////////////////////////////////////////////////////////
    // public functions
    ///////////////////////////////////////////////////////////////////////////

    public static void initWaifu2x(byte[] modelName) {
        nativeInitWaifu2xMnn(modelName);
    }

    public static void initFaceSr(byte[] modelName) {
        nativeInitFaceSRMnn(modelName);
    }

    /**
     * Any Exception thrown from native code is logged and swallowed, so the caller gets no failure
     * signal. Errors such as UnsatisfiedLinkError are not Exceptions and still propagate.
     */
    public static void normalEnhance(Bitmap src, Bitmap dst, int num_threads) {
        try {
            nativeNormalEnhance(src, dst, num_threads);
        } catch (Exception e) {
            Log.e(TAG, "#### " + "normalEnhance error: " + e.getMessage());
        }
    }

    /**
     * Uses the same catch-and-log handling as normalEnhance. The model bytes and model name travel
     * with each call instead of being set up by an init method.
     */
    public static void faceEnhance(Bitmap faceSrc, Bitmap faceDst, Bitmap mask, byte[] model, String modelName, int num_threads, int sr_times, boolean decreasePixels) {
        try {
            nativeFaceEnhance(faceSrc, faceDst, mask, model, modelName, num_threads, sr_times, decreasePixels);
        } catch (Exception e) {
            Log.e(TAG, "#### " + "faceEnhance error: " + e.getMessage());
        }
    }

    public static void destroyMnn() {
        nativeDestroyMNN();
    }


    /**
     * Evaluates to "ReminiJniUtil" and is used as the log tag by both enhance wrappers.
     */
    private static final String TAG = ReminiJniUtil.class.getSimpleName();

}

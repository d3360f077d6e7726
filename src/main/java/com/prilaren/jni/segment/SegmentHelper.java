/*
 * Declares native entry points for segmentation and inpaint models after loading the gzysegment
 * feature library. Each create call returns a long handle that the apply calls take as inst.
 * nativeDestroySegModel and nativeDestroyInpaintModel take such handles.
 */
package com.prilaren.jni.segment;

import android.graphics.Bitmap;

import app.nativelib.NativeLibRegistry;

public class SegmentHelper {

    static {
        NativeLibRegistry.loadFeatureLibrary("gzysegment");
    }

    /**
     * Pass the returned handle to the apply and destroy calls below.
     */
    public static native long nativeCreateSegModel(int model, byte[] buffer);
    public static native void nativeDestroySegModel(long inst);
    public static native void nativeApplySegModel(long inst, byte[] imageData, int width, int height, int channels, Object gradPtr, int gradCount, int gradArea, int[] result, boolean isReorderResult);

    public static native long nativeCreateSegModel2(int model, byte[] buffer, int sourceSize);
    /**
     * Same parameter layout as nativeApplySegModel, but the image arrives as a Bitmap instead of a
     * byte array.
     */
    public static native void nativeApplySegModel2(long inst, Bitmap image, int width, int height, int channels, Object gradient, int gradCount, int gradArea, int[] result, boolean isRC);

    public static native long nativeCreateInpaintModel(int model, byte[] buffer);
    public static native void nativeDestroyInpaintModel(long inst);
    public static native void nativeApplyInpaintModel(long inst, Bitmap srcImage, int srcW, int srcH, int srcC,
                                                      Bitmap srcMask, int maskW, int maskH, int maskC,
                                                      Object skyGradientData, int skyGradientW, int skyGradientH);

}

/*
 * Declares native image and face-morph routines backed by the cvJni feature library, which is
 * loaded once in the static block. A load failure is printed and stored as loadSuccess = false
 * rather than thrown, so callers can check it before any native call.
 */
package com.prilaren.opencv;

import android.graphics.Bitmap;

import app.nativelib.NativeLibRegistry;

public class FaceMorph {

    static {
        boolean isLoadSuccess;
        try {
            NativeLibRegistry.loadFeatureLibrary("cvJni");
            isLoadSuccess = true;
        } catch (Throwable e) {
            e.printStackTrace();
            isLoadSuccess = false;
        }
        loadSuccess = isLoadSuccess;
    }

    /**
     * Written only by the static block. With no initializer of its own, the value set there is
     * kept.
     */
    public static boolean loadSuccess;

    public interface Callback {
        void onSuccess(Bitmap result);

        void onFailure();
    }

    /**
     * Private constructor, so no instances can be created outside this class.
     */
    private FaceMorph() {
    }

    public static native void getMorphMat(long src, long dst, long mat, int[] e1, int[] e2);

    public static native float[] getTriangleList(int width, int height, int[] point);

    public static native Bitmap finetune1(Bitmap src, Bitmap mask);

    public static native Bitmap finetune2(Bitmap src, Bitmap mask);

    public static native Bitmap finetune3(Bitmap src, Bitmap repl, int xPosR, int yPosR);

    public static native Bitmap spot(Bitmap src, Bitmap dstMask, Bitmap dst);

    public static native Bitmap spot2(Bitmap src, Bitmap dstMask, Bitmap dst);

    public static native Bitmap thanapa(Bitmap mask, Bitmap face);

    public static native void seamlessClone(Bitmap src, Bitmap dst, long value);

    public static native void nativeGetContours2(Object contoursData, int width, int height, int frontIndicesCount, float[] indices);

}

/*
 * Declares native entry points whose library is loaded on demand through ensureLoaded rather than
 * in a static initializer. Callers must call ensureLoaded before any native method here, or the
 * JVM throws UnsatisfiedLinkError.
 */
package com.prilaren.jni.exceptionhandle;

import app.nativelib.NativeLibRegistry;

public class ExceptionHelper {

    private static boolean sLoaded;

    /**
     * Synchronized on the class so that concurrent first calls load the library only once. The
     * flag is set only after loading returns, so a load that throws leaves it false and a later
     * call tries again.
     */
    public static synchronized void ensureLoaded() {
        if (sLoaded) {
            return;
        }
        NativeLibRegistry.loadFeatureLibrary("exceptionhandle");
        sLoaded = true;
    }

    public static native boolean l111lll1lll(byte[] srcByte, byte[] dst, int srcFmt);

    public static native boolean lll1l1lllll(
            byte[] input, byte[] meta, byte[] kernel, byte[] bias,
            byte[] extra1, byte[] extra2, byte[] extra3, byte[] outPixels
    );

    public static native float[] l1111111111(
            byte[] data, int width, int height, int depth,
            int format, int rx, int gx, int tx
    );

    public static native float[] ll1l1lll11l(
            byte[] data, int width, int height, int depth,
            int format, int rx, int gx, int tx
    );

    public static native float[] ll1lll1l11l(
            byte[] data, int width, int height, int depth,
            int format, int rx, int gx, int tx
    );

    public static native void l11llll11l1(int code);

    public static native void l1ll1ll11l1(int code);

    public static native void ll1l11lllll(int code);

    public static native void ll1lllll11l(int code);

    public static native void lll11l11ll1(int code);

    public static native void llllll111l1(int code);

    public static native boolean ll11l1l11ll(
            byte[] dataA,
            byte[] configB,
            int flagC
    );

    public static native byte[] ll111l1llll(byte[] inputBytes);

}

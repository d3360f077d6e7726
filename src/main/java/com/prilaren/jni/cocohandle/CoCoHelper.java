/*
 * Loads the cocohandle feature library on demand and declares its native methods, which
 * FaceLibHelper's V3 methods wrap.
 */
package com.prilaren.jni.cocohandle;

import app.nativelib.NativeLibRegistry;

public class CoCoHelper {
    public static boolean loaded;

    /**
     * Synchronized, so concurrent first calls load once; loaded is set only after
     * loadFeatureLibrary returns.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        NativeLibRegistry.loadFeatureLibrary("cocohandle");
        loaded = true;
    }

    public static native boolean l111lll1lll(byte[] p0, byte[] p1, int p2);
    public static native void ll1l11lllll(int p0);
    public static native float[] ll1l1lll11l(byte[] p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7);
    public static native void lll11l11ll1(int p0);
}

/*
 * Loads the exceptionhandle2 feature library on demand and declares the native init, process and
 * dispose calls that IrisHelper wraps.
 */
package com.prilaren.jni.exceptionhandle;

import app.nativelib.NativeLibRegistry;

public class ExceptionHelper2 {
    public static boolean loaded;

    /**
     * Synchronized, so concurrent first calls load once; loaded is set only after
     * loadFeatureLibrary returns.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        NativeLibRegistry.loadFeatureLibrary("exceptionhandle2");
        loaded = true;
    }

    public static native boolean l111lll1lll(byte[] p0, byte[] p1, int p2);
    public static native float[] ll11llll1l1ll11l1l1(float[] p0, byte[] p1, int p2, int p3, int p4, int p5, int p6);
    public static native void ll1l11lllll(int p0);
}

/*
 * Loads the cocoEncrypt feature library on demand and declares one native method taking and
 * returning a byte array.
 */
package com.prilaren.jni.cocohandle;

import app.nativelib.NativeLibRegistry;

public class CoCoEncrypt {
    public static boolean loaded;

    /**
     * Call before the native method; loaded is set only after loading returns.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        NativeLibRegistry.loadFeatureLibrary("cocoEncrypt");
        loaded = true;
    }

    public static native byte[] ll111l1llll(byte[] input);
}

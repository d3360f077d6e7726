/*
 * Binds the "enhance" native library around one native handle: initialize stores the handle
 * returned by init, enhance passes it to enhanceAsSlice, and release passes it to dispose.
 */
package com.prilaren.jni.enhance;

import java.nio.ByteBuffer;

public class EnhanceNative {

    static {
        // Runs when the class is initialized, so a missing library fails on first use of
        // EnhanceNative.
        System.loadLibrary("enhance");
    }

    /**
     * Stays 0 until initialize runs, and release does not reset it, so the order is initialize,
     * then enhance, then release.
     */
    public long nativeHandle;

    public final native long init(byte[] photoData, int srcW, int srcH, int dstW, boolean isCop);

    public final native void dispose(long handle);

    public final native byte[] enhanceAsSlice(long handle, byte[] photoData, int srcW, int srcH, ByteBuffer dst, int intensity);

    public void release() {
        dispose(nativeHandle);
    }

    public void initialize(byte[] photoData, int srcW, int srcH, int dstW, boolean isCop) {
        nativeHandle = init(photoData, srcW, srcH, dstW, isCop);
    }

    public byte[] enhance(byte[] photoData, int srcW, int srcH, ByteBuffer dst, int intensity) {
        return enhanceAsSlice(nativeHandle, photoData, srcW, srcH, dst, intensity);
    }
}

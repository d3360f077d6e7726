/*
 * Wraps a native optical-flow engine that is reached through a long handle. The static block loads
 * the native library when the class initializes, before any constructor runs. The constructor
 * creates the native state. setYData feeds it a luma plane with mirror flags, checkDataValid and
 * calcOpticalFlow query that state, and release frees it.
 */
package com.weltetec.offrame.player.opticalflow;

import core.jni.loader.NativeLoader;

import com.weltetec.offrame.data.OFCalcResult;

public class OpticalFlowObj {
    public OpticalFlowObj() throws IllegalStateException {
        try {
            nativeHandle = nativeInit();
        } catch (UnsatisfiedLinkError e) {
            // -1 marks "no native object", so release skips nativeDestroy for this instance and
            // for any instance already released.
            nativeHandle = -1;
            e.printStackTrace();
            throw new IllegalStateException("native env init failed");
        }
    }

    private native long nativeInit();
    private native void nativeDestroy(long handle);

    private native void nSetYData(long handle, byte[] data, int width, int height, boolean hMirror, boolean vMirror);
    private native boolean nCheckDataVaild(long handle);
    private native OFCalcResult nCalcOpticalFlow(long handle);

    private long nativeHandle;

    public OFCalcResult calcOpticalFlow() {
        return nCalcOpticalFlow(nativeHandle);
    }

    public boolean checkDataValid() {
        return nCheckDataVaild(nativeHandle);
    }

    public void release() {
        // Guarding on -1 makes a second release call a no-op instead of destroying the same handle
        // twice.
        if (nativeHandle != -1) {
            nativeDestroy(nativeHandle);
            nativeHandle = -1;
        }
    }

    public void setYData(byte[] data, int width, int height, boolean hMirror, boolean vMirror) {
        nSetYData(nativeHandle, data, width, height, hMirror, vMirror);
    }

    static {
        NativeLoader.loadLibrary("of_frame");
    }
}

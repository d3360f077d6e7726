/*
 * Offers three versioned sets of init, process, dispose and reset calls for face data. The V1 and
 * V2 methods do no native work: the init methods return false, the process methods return null and
 * the rest do nothing. Each V3 method first makes sure CoCoHelper's library is loaded, then passes
 * its arguments unchanged to the matching CoCoHelper native method. Because every V3 method loads
 * the library itself, any of them can be the first call.
 */
package com.prilaren.jni.facelib;

import com.prilaren.jni.cocohandle.CoCoHelper;

public class FaceLibHelper {

    /**
     * Constant result, whatever the eight buffers hold.
     */
    public static boolean nativeInitV1(byte[] pAbsPath, byte[] pAbsPath2, byte[] pAbsPath3, byte[] pAbsPath4, byte[] pAbsPath5, byte[] pAbsPath6, byte[] pAbsPath7, byte[] pAbsPath8) {
        return false;
    }

    public static float[] nativeProcessFaceV1(byte[] pImage, int pWidth, int pHeight, int pChannel, int pPixType, int pExtOpt, int pFaceAngle, int pFaceOption) {
        return null;
    }

    public static void nativeDisposeV1(int pParam) {}

    public static void nativeResetV1(int pParam) {}

    public static boolean nativeInitV2(byte[] pAbsPath, byte[] pAbsPath2, int pParam) {
        return false;
    }

    public static float[] nativeProcessFaceV2(byte[] pImage, int pWidth, int pHeight, int pChannel, int pPixType, int pExtOpt, int pFaceAngle, int pFaceOption) {
        return null;
    }

    public static void nativeDisposeV2(int pParam) {}

    public static void nativeResetV2(int pParam) {}

    public static boolean nativeInitV3(byte[] pAbsPath, byte[] pAbsPath2, int pParam) {
        // Loads cocohandle on first use; later calls return at once.
        CoCoHelper.ensureLoaded();
        return CoCoHelper.l111lll1lll(pAbsPath, pAbsPath2, pParam);
    }

    public static float[] nativeProcessFaceV3(byte[] pImage, int pWidth, int pHeight, int pChannel, int pPixType, int pExtOpt, int pFaceAngle, int pFaceOption) {
        CoCoHelper.ensureLoaded();
        return CoCoHelper.ll1l1lll11l(pImage, pWidth, pHeight, pChannel, pPixType, pExtOpt, pFaceAngle, pFaceOption);
    }

    public static void nativeDisposeV3(int pParam) {
        CoCoHelper.ensureLoaded();
        CoCoHelper.ll1l11lllll(pParam);
    }

    public static void nativeResetV3(int pParam) {
        CoCoHelper.ensureLoaded();
        CoCoHelper.lll11l11ll1(pParam);
    }
}

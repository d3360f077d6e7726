/*
 * Sets up and tears down the iris native model through ExceptionHelper2, sharing one hasInit flag
 * guarded by the class lock. init reads a data file through EncryptShaderUtil and, when it gets
 * bytes, passes them to native init with a one-byte second buffer and 3. dispose passes -1 to
 * native dispose, and nativeProcessIris holds the same lock.
 */
package com.prilaren.jni.facelib;

import com.prilaren.jni.exceptionhandle.ExceptionHelper2;
import com.prilaren.utils.EncryptShaderUtil;

import app.delivery.AssetPaths;

public class IrisHelper {
    /**
     * Passed to native dispose by dispose().
     */
    private static final int DISPOSE_ALL = -1;

    /**
     * Volatile so isHasInit can read it without taking the class lock.
     */
    private static volatile boolean hasInit = false;

    //动态加载，仅调用一次
    public static synchronized void init() {
        if ( !hasInit){
            byte[] data = EncryptShaderUtil.instance.getBinFromFullPath(AssetPaths.getAssetPath("eyepupil/87cf1f83c3b9b76d.dat"));
            // No data means hasInit stays false, so a later init call tries again.
            if (data != null){
                IrisHelper.nativeInitV3(data, new byte[1], 3);
                hasInit = true;
            }
        }
    }

    //释放所有资源
    public static synchronized void dispose(){
        // Does nothing unless init has stored data; afterwards init can run again.
        if (hasInit){
            IrisHelper.nativeDisposeV3(DISPOSE_ALL);
            hasInit = false;
        }
    }

    public static boolean isHasInit() {
        return hasInit;
    }

    private static boolean nativeInitV3(byte[] pAbsPath, byte[] pAbsPath2, int pParam){
        ExceptionHelper2.ensureLoaded();
        return ExceptionHelper2.l111lll1lll( pAbsPath, pAbsPath2, pParam );
    }

    /**
     * Synchronized on the same lock as init and dispose, so processing never overlaps setup or
     * teardown.
     */
    public static synchronized float[] nativeProcessIris(float[] p0, byte[] p1, int p2, int p3, int p4, int p5, int p6){
        ExceptionHelper2.ensureLoaded();
        return ExceptionHelper2.ll11llll1l1ll11l1l1(p0, p1, p2, p3, p4, p5, p6);
    }

    private static void nativeDisposeV3(int pParam){
        ExceptionHelper2.ensureLoaded();
        ExceptionHelper2.ll1l11lllll(pParam);
    }
}

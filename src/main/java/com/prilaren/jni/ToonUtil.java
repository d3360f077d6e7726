/*
 * Bridges Java to a native cartoon-style image library. Each toonMeWithStyle call creates a native
 * instance, loads the given model into it, converts one bitmap, then destroys the instance, so no
 * native handle is kept between calls.
 */
package com.prilaren.jni;

import android.graphics.Bitmap;

import app.nativelib.NativeLibRegistry;

public class ToonUtil {
    static {
        NativeLibRegistry.loadFeatureLibrary("toonutil");
    }

    private native static long nativeCreateApp();

    private native static boolean nativeDestroyApp(long handler);

    private native static boolean nativePrepareToonModel(long handler, byte[] model2NameBytes, byte[] model2Bytes);

    public static Bitmap toonMe(Bitmap srcBmp, byte[] toonModel2NameBytes, byte[] toonModel2Bytes){
       // Passes style 0 as the default style.
       return toonMeWithStyle(srcBmp, toonModel2NameBytes, toonModel2Bytes, 0);
    }

    public static Bitmap toonMeWithStyle(Bitmap srcBmp, byte[] toonModel2NameBytes, byte[] toonModel2Bytes, int style){
        long handler = ToonUtil.nativeCreateApp();
        ToonUtil.nativePrepareToonModel(handler, toonModel2NameBytes, toonModel2Bytes);
        Bitmap bitmap = ToonUtil.nativeToonMe(handler, srcBmp, style);
        // The handle is released only after the result bitmap has been obtained and must not be
        // used afterwards.
        ToonUtil.nativeDestroyApp(handler);
        return bitmap;
    }

    private static native Bitmap nativeToonMe(long handler, Bitmap srcBmp, int style);
}

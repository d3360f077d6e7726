/*
 * Wraps native retouch calls. inpaint saves whichever EGL context is current, makes a fresh
 * offscreen one current for nativeInpaintJFA, then tears it down and restores the saved one.
 * isBlank, isRegionBlank and isFilled compare the native nonzero-pixel count with zero or with the
 * pixel total.
 */
package com.prilaren.jni.retouch;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import app.nativelib.NativeLibRegistry;
import app.filter.egl.EglCore;

import com.weltetec.xt.util.BitmapUtil;

public class PMRetouchUtil {

    static {
        NativeLibRegistry.loadFeatureLibrary("pmretouch");
    }

    public static void inpaint(Bitmap image, Bitmap mask, Bitmap result, Bitmap buffer) {
        // Capture the caller's EGL state first, because making the new context current below
        // replaces it.
        EGLContext prevContext = EGL14.eglGetCurrentContext();
        EGLDisplay prevDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EglCore eglCore = new EglCore(null, 2);
        // The surface is sized to the image and exists so that the context can be made current
        // before the native call.
        EGLSurface dummy = eglCore.createOffscreenSurface(image.getWidth(), image.getHeight());
        eglCore.makeCurrent(dummy);
        nativeInpaintJFA(image, mask, result, buffer);
        eglCore.finishRendering();
        eglCore.releaseSurface(dummy);
        eglCore.release();
        // Put back the caller's saved display, surfaces and context.
        EGL14.eglMakeCurrent(prevDisplay, prevDraw, prevRead, prevContext);
    }

    public static native void nativeInpaintJFA(Bitmap image, Bitmap mask, Bitmap result, Bitmap buffer);

    public static native int nativeCvCountNonZero(Bitmap image);

    public static boolean isBlank(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() || nativeCvCountNonZero(bitmap) == 0;
    }

    public static boolean isRegionBlank(Bitmap bitmap, RectF area) {
        if (bitmap == null || bitmap.isRecycled()) {
            return true;
        }
        boolean isBlank;
        // Truncates the float bounds to ints. Bitmap.createBitmap may return the source itself,
        // hence the identity check before recycling.
        Bitmap roi = Bitmap.createBitmap(bitmap, (int) area.left, (int) area.top, (int) area.width(), (int) area.height());
        try {
            isBlank = nativeCvCountNonZero(roi) == 0;
        } finally {
            if (roi != bitmap) {
                BitmapUtil.recycleBitmap(roi);
            }
        }
        return isBlank;
    }

    public static boolean isFilled(Bitmap bitmap) {
        // Filled means every pixel counts as nonzero. For example, a 100x50 bitmap needs a count
        // of 5000.
        return bitmap != null && !bitmap.isRecycled() && nativeCvCountNonZero(bitmap) == (bitmap.getWidth() * bitmap.getHeight());
    }

}

/*
 * Loads the triangle library on class load and declares native triangulate over TriangulateIO
 * holders.
 */
package com.prilaren.jni.triangle;

public class TriangleUtil {
    static {
        System.loadLibrary("triangle");
    }

    public static native void triangulate(TriangulateIO in, TriangulateIO out);
}

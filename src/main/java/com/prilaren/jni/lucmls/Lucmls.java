/*
 * Loads the lucmls native library when the class initializes, records success in libraryLoaded
 * instead of throwing, and declares one native affine call.
 */
package com.prilaren.jni.lucmls;

public class Lucmls {

    static {
        boolean isLoadSuccess;
        try {
            System.loadLibrary("lucmls");
            isLoadSuccess = true;
        } catch (Throwable e) {
            isLoadSuccess = false;
            e.printStackTrace();
        }
        libraryLoaded = isLoadSuccess;
    }

    public static boolean libraryLoaded;

    public static native void affine(long p1, long p2, long p3, long p4,double d);

}

// Stand-in for the mole-detection library (com.weltetec.moledetect: a YOLOX model run by native code that
// cannot be had here): the net loads, and it finds no mole.
package com.weltetec.moledetect;

import android.graphics.Bitmap;

public class YOLOXDetector {
    public static void loadIfNeed() {
    }

    public static boolean initNet() {
        return true;
    }

    public static void releaseNet() {
    }

    public static DetectedObj[] detectMole(Bitmap bitmap) {
        return new DetectedObj[0];
    }
}

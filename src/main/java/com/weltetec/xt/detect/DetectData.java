/*
 * Acts as one process-wide store for per-frame detection output. Static maps keyed by an integer
 * hold face, body, segmentation, iris and other float results, plus portraits and mask bitmaps,
 * while frameBitmaps keeps frames sorted by a long key. Every member is static, so all callers
 * share one copy.
 */
package com.weltetec.xt.detect;

import android.graphics.Bitmap;

import com.weltetec.xt.bean.CameraBodyInfo;
import com.weltetec.xt.bean.CameraFaceInfo;
import com.weltetec.xt.bean.Portrait;

import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DetectData {

    public static TreeMap<Long, Bitmap> frameBitmaps = new TreeMap<>();
    /**
     * volatile, so a write on one thread is seen by reads on others; it starts at -1.
     */
    public static volatile int currentIndex = -1;
    public static ConcurrentHashMap<Integer, float[]> faceData = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, float[]> bodyData = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, Portrait> portraits = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, float[]> segmentData = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, float[]> irisData = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, float[]> vnnFaceData = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, Bitmap> maskBitmaps = new ConcurrentHashMap<>();

    public static CameraFaceInfo faceInfo = new CameraFaceInfo();
    public static CameraBodyInfo bodyInfo = new CameraBodyInfo();

    /**
     * Empties only the maps; currentIndex, faceInfo and bodyInfo keep their values.
     */
    public static void clear() {
        frameBitmaps.clear();
        faceData.clear();
        bodyData.clear();
        portraits.clear();
        vnnFaceData.clear();
        segmentData.clear();
        irisData.clear();
        maskBitmaps.clear();
    }

    public enum InfoType {
        FACE,
        BODY,
        SEGMENT,
        IRIS,
        VNN_FACE,
        VNN_HAIR,
    }
}

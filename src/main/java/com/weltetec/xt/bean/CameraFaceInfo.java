/*
 * Pairs a timestamp with a FaceResult and the normalized float array that setInfo derives from it.
 * That array is left null when no result is given.
 */
package com.weltetec.xt.bean;

import app.pose.FaceResult;

public class CameraFaceInfo {
    public long timestamp;
    public FaceResult faceArr;
    public float[] faceInfo;

    public void setInfo(long timestamp, FaceResult faceArr) {
        this.timestamp = timestamp;
        this.faceArr = faceArr;
        this.faceInfo = faceArr != null ? faceArr.toNormalized() : null;
    }

}

/*
 * Pairs a timestamp with a float array of body data, and setInfo sets both together.
 */
package com.weltetec.xt.bean;

public class CameraBodyInfo {
    public long timestamp;
    public float[] bodyInfo;

    public void setInfo(long timestamp, float[] bodyInfo) {
        this.timestamp = timestamp;
        this.bodyInfo = bodyInfo;
    }

}

/*
 * Flat holder converted into a FaceEditRecord, with a and b as cover and createTime, c and d as
 * the left and right arrays, and e as shapeMode.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

@SuppressWarnings("unused")
public class CompatFaceEditRecord {
    public int version;
    public String a;
    public long b;
    public float[] c;
    public float[] d;
    public int e;

    @JsonIgnore
    public FaceEditRecord getFaceEditRecord() {
        FaceEditRecord faceEditRecord = new FaceEditRecord(this.a, this.b);
        faceEditRecord.leftIntensities = this.c;
        faceEditRecord.rightIntensities = this.d;
        faceEditRecord.shapeMode = this.e;
        return faceEditRecord;
    }
}

/*
 * Flat holder converted into a StereoEditRecord. a and b fill cover and createTime, and c through
 * i fill the seven intensities in declaration order.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

@SuppressWarnings("unused")
public class CompatStereoEditRecord {
    public int version;
    public String a;
    public long b;
    public float c;
    public float d;
    public float e;
    public float f;
    public float g;
    public float h;
    public float i;

    @JsonIgnore
    public StereoEditRecord getStereoEditRecord() {
        StereoEditRecord stereoEditRecord = new StereoEditRecord(this.a, this.b);
        stereoEditRecord.oneKeyIntensity = this.c;
        stereoEditRecord.browIntensity = this.d;
        stereoEditRecord.cheekIntensity = this.e;
        stereoEditRecord.foreheadIntensity = this.f;
        stereoEditRecord.jawIntensity = this.g;
        stereoEditRecord.mouthIntensity = this.h;
        stereoEditRecord.noseIntensity = this.i;
        return stereoEditRecord;
    }
}

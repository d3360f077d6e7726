/*
 * Flat holder whose fields are copied into a BeautyEditRecord. a and b become cover and
 * createTime, c through o fill thirteen intensities in declaration order, and p sets usedOneKey.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

@SuppressWarnings("unused")
public class CompatBeautyEditRecord {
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
    public float j;
    public float k;
    public float l;
    public float m;
    public float n;
    public float o;
    public boolean p;

    @JsonIgnore
    public BeautyEditRecord getBeautyEditRecord() {
        BeautyEditRecord beautyEditRecord = new BeautyEditRecord(this.a, this.b);
        beautyEditRecord.smoothIntensity = this.c;
        beautyEditRecord.teethIntensity = this.d;
        beautyEditRecord.eyebagIntensity = this.e;
        beautyEditRecord.nasolabialIntensity = this.f;
        beautyEditRecord.skinTextureIntensity = this.g;
        beautyEditRecord.matteIntensity = this.h;
        beautyEditRecord.acneIntensity = this.i;
        beautyEditRecord.highlightIntensity = this.j;
        beautyEditRecord.evenIntensity = this.k;
        beautyEditRecord.eyeBrightenIntensity = this.l;
        beautyEditRecord.lipsBrightenIntensity = this.m;
        beautyEditRecord.blurIntensity = this.n;
        beautyEditRecord.tuningIntensity = this.o;
        beautyEditRecord.usedOneKey = this.p;
        return beautyEditRecord;
    }
}

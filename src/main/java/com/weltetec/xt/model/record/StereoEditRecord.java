/*
 * Stores seven stereo-shaping intensities for a saved edit and compares two records by those
 * values alone. There is no one-key flag here, and the base fields (version, cover, createTime)
 * are not part of the comparison.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.GeometryUtil;

@SuppressWarnings("unused")
public class StereoEditRecord extends BaseEditRecord {
    // 一键
    public float oneKeyIntensity;
    // 眉毛
    public float browIntensity;
    // 脸型 - 提颧骨
    public float cheekIntensity;
    // 额头
    public float foreheadIntensity;
    // 下颌
    public float jawIntensity;
    // 嘴型
    public float mouthIntensity;
    // 鼻子
    public float noseIntensity;

    public StereoEditRecord() {
    }

    public StereoEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    /**
     * Records made at different times with different covers still count as the same when all seven
     * intensities pass GeometryUtil.isEqual.
     */
    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof StereoEditRecord)) {
            return false;
        }
        StereoEditRecord record = (StereoEditRecord) edit;
        return GeometryUtil.isEqual(this.oneKeyIntensity, record.oneKeyIntensity)
                && GeometryUtil.isEqual(this.browIntensity, record.browIntensity)
                && GeometryUtil.isEqual(this.cheekIntensity, record.cheekIntensity)
                && GeometryUtil.isEqual(this.foreheadIntensity, record.foreheadIntensity)
                && GeometryUtil.isEqual(this.jawIntensity, record.jawIntensity)
                && GeometryUtil.isEqual(this.mouthIntensity, record.mouthIntensity)
                && GeometryUtil.isEqual(this.noseIntensity, record.noseIntensity)
                ;
    }
}

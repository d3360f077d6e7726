/*
 * Stores beauty slider intensities and a one-key flag for a saved edit. It also reports whether
 * the settings need face detection and whether any of them cannot be applied to video, and it
 * compares records by value. The two derived checks carry JsonIgnore, so they stay out of the JSON
 * output. Base fields such as cover and createTime play no part in any of these checks.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.beauty.menu.FeatureGate;
import app.util.GeometryUtil;

public class BeautyEditRecord extends BaseEditRecord {
    // 磨皮
    public float smoothIntensity;
    // 美牙
    public float teethIntensity;
    // 卧蚕
    public float eyebagIntensity;
    // 法令纹
    public float nasolabialIntensity;
    // 肤质
    public float skinTextureIntensity;
    // 粉质
    public float matteIntensity;
    // 祛痘
    public float acneIntensity;
    // 高光
    public float highlightIntensity;
    // 均匀
    public float evenIntensity;
    // 亮眼
    public float eyeBrightenIntensity;
    // 嘴唇
    public float lipsBrightenIntensity;
    // 模糊
    public float blurIntensity;
    /**
     * These two are compared in same but read by neither needIdentify nor paramsInapplicableVideo.
     */
    public float skinIntensity;
    public float tuningIntensity;
    // 反光
    public float reflectorIntensity;
    // 变亮
    public float brightenIntensity;
    // 遮瑕
    public float concealIntensity;
    // 抗红
    public float antiRedIntensity;
    // 校色
    public float correctionIntensity;
    // 痣
    public float moleIntensity;

    /**
     * Counts as a difference in same even when every intensity matches.
     */
    public boolean usedOneKey;

    public BeautyEditRecord() {
    }

    public BeautyEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    // 是否需要人脸检测
    @JsonIgnore
    public boolean needIdentify() {
        // True when any listed intensity is positive; correction is tested for any non-zero value,
        // so -0.2f also triggers detection. skinIntensity, tuningIntensity and moleIntensity are
        // not consulted, so a record with only moleIntensity 0.3f returns false.
        return smoothIntensity > 0 || teethIntensity > 0 || eyebagIntensity > 0
                || nasolabialIntensity > 0 || skinTextureIntensity > 0 || matteIntensity > 0
                || acneIntensity > 0 || highlightIntensity > 0 || evenIntensity > 0
                || eyeBrightenIntensity > 0 || lipsBrightenIntensity > 0 || blurIntensity > 0
                || reflectorIntensity > 0 || brightenIntensity > 0 || concealIntensity > 0
                || antiRedIntensity > 0 || GeometryUtil.isNotEqual(correctionIntensity, 0f);
    }

    // 参数是否对视频无效
    @JsonIgnore
    public boolean paramsInapplicableVideo() {
        // Because && binds tighter than ||, the device check gates only acne. Example: a supported
        // device with acne 0.5f and the rest 0 gives false, while moleIntensity 0.1f gives true on
        // any device.
        return !FeatureGate.isDeviceSupported() && acneIntensity > 0
                || moleIntensity > 0
                || evenIntensity > 0
                || blurIntensity > 0
                || brightenIntensity > 0
                || concealIntensity > 0;
    }

    /**
     * Compares the flag and all twenty intensity fields; version, cover and createTime are
     * ignored.
     */
    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof BeautyEditRecord)) {
            return false;
        }
        BeautyEditRecord record = (BeautyEditRecord) edit;
        return this.usedOneKey == record.usedOneKey
                && GeometryUtil.isEqual(this.smoothIntensity, record.smoothIntensity)
                && GeometryUtil.isEqual(this.teethIntensity, record.teethIntensity)
                && GeometryUtil.isEqual(this.eyebagIntensity, record.eyebagIntensity)
                && GeometryUtil.isEqual(this.nasolabialIntensity, record.nasolabialIntensity)
                && GeometryUtil.isEqual(this.skinTextureIntensity, record.skinTextureIntensity)
                && GeometryUtil.isEqual(this.matteIntensity, record.matteIntensity)
                && GeometryUtil.isEqual(this.acneIntensity, record.acneIntensity)
                && GeometryUtil.isEqual(this.evenIntensity, record.evenIntensity)
                && GeometryUtil.isEqual(this.highlightIntensity, record.highlightIntensity)
                && GeometryUtil.isEqual(this.eyeBrightenIntensity, record.eyeBrightenIntensity)
                && GeometryUtil.isEqual(this.lipsBrightenIntensity, record.lipsBrightenIntensity)
                && GeometryUtil.isEqual(this.blurIntensity, record.blurIntensity)
                && GeometryUtil.isEqual(this.skinIntensity, record.skinIntensity)
                && GeometryUtil.isEqual(this.tuningIntensity, record.tuningIntensity)
                && GeometryUtil.isEqual(this.reflectorIntensity, record.reflectorIntensity)
                && GeometryUtil.isEqual(this.brightenIntensity, record.brightenIntensity)
                && GeometryUtil.isEqual(this.concealIntensity, record.concealIntensity)
                && GeometryUtil.isEqual(this.antiRedIntensity, record.antiRedIntensity)
                && GeometryUtil.isEqual(this.correctionIntensity, record.correctionIntensity)
                && GeometryUtil.isEqual(this.moleIntensity, record.moleIntensity)
                ;
    }
}

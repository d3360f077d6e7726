/*
 * Holds seven face-plumping intensities and a useAuto flag. isAdjust reports whether any intensity
 * is nonzero according to GeometryUtil.isNotEqual and does not read useAuto.
 * setIntensitiesIfEquals zeroes each intensity that exactly matches the same field of another
 * instance and leaves the rest alone. updatePlumpEditInfo and instanceCopy copy every intensity
 * and the flag, and instanceCopy also carries targetIndex.
 */
package com.weltetec.xt.model.video;

import app.util.GeometryUtil;

public class PlumpEditInfo extends BaseEditInfo {

    public float cheekIntensity;          // 面颊强度
    public float eyebagsIntensity;        // 眼袋强度
    public float nasolabialIntensity;     // 法令纹
    public float foreheadIntensity;
    public float cornerIntensity;         // 嘴角
    public float chinIntensity;           // 下巴
    public float noseIntensity;           // 鼻子
    /**
     * Not read by isAdjust or setIntensitiesIfEquals.
     */
    public boolean useAuto;

    public boolean isAdjust() {
        return GeometryUtil.isNotEqual(cheekIntensity, 0)
                || GeometryUtil.isNotEqual(eyebagsIntensity, 0)
                || GeometryUtil.isNotEqual(nasolabialIntensity, 0)
                || GeometryUtil.isNotEqual(foreheadIntensity, 0)
                || GeometryUtil.isNotEqual(cornerIntensity, 0)
                || GeometryUtil.isNotEqual(chinIntensity, 0)
                || GeometryUtil.isNotEqual(noseIntensity, 0);
    }

    /**
     * plumpInfo must be non-null. Float.compare treats NaN as equal to NaN and separates 0.0 from
     * -0.0, unlike ==. Example: 0.3 against 0.3 becomes 0, while 0.3 against 0.31 stays 0.3.
     */
    public void setIntensitiesIfEquals(PlumpEditInfo plumpInfo) {
        if (Float.compare(nasolabialIntensity, plumpInfo.nasolabialIntensity) == 0) {
            nasolabialIntensity = 0;
        }
        if (Float.compare(eyebagsIntensity, plumpInfo.eyebagsIntensity) == 0) {
            eyebagsIntensity = 0;
        }
        if (Float.compare(cheekIntensity, plumpInfo.cheekIntensity) == 0) {
            cheekIntensity = 0;
        }
        if (Float.compare(foreheadIntensity, plumpInfo.foreheadIntensity) == 0) {
            foreheadIntensity = 0;
        }
        if (Float.compare(chinIntensity, plumpInfo.chinIntensity) == 0) {
            chinIntensity = 0;
        }
        if (Float.compare(cornerIntensity, plumpInfo.cornerIntensity) == 0) {
            cornerIntensity = 0;
        }
        if (Float.compare(noseIntensity, plumpInfo.noseIntensity) == 0) {
            noseIntensity = 0;
        }
    }

    /**
     * A null argument is ignored; targetIndex is not copied.
     */
    public void updatePlumpEditInfo(PlumpEditInfo plumpEditInfo) {
        if (plumpEditInfo == null) {
            return;
        }
        this.cheekIntensity = plumpEditInfo.cheekIntensity;
        this.eyebagsIntensity = plumpEditInfo.eyebagsIntensity;
        this.nasolabialIntensity = plumpEditInfo.nasolabialIntensity;
        this.foreheadIntensity = plumpEditInfo.foreheadIntensity;
        this.cornerIntensity = plumpEditInfo.cornerIntensity;
        this.chinIntensity = plumpEditInfo.chinIntensity;
        this.noseIntensity = plumpEditInfo.noseIntensity;
        this.useAuto = plumpEditInfo.useAuto;
    }

    @Override
    public PlumpEditInfo instanceCopy() {
        PlumpEditInfo editInfo = new PlumpEditInfo();

        editInfo.targetIndex = targetIndex;

        editInfo.cheekIntensity = cheekIntensity;
        editInfo.eyebagsIntensity = eyebagsIntensity;
        editInfo.nasolabialIntensity = nasolabialIntensity;
        editInfo.foreheadIntensity = foreheadIntensity;
        editInfo.cornerIntensity = cornerIntensity;
        editInfo.chinIntensity = chinIntensity;
        editInfo.noseIntensity = noseIntensity;
        editInfo.useAuto = useAuto;
        return editInfo;
    }
}

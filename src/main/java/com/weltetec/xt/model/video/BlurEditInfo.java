/*
 * Blur settings for a video edit. Blur counts as used when portrait blur is on or a shape is
 * chosen; the shape's placement is kept as a normalized rect, and both strengths default to 0.5.
 */
package com.weltetec.xt.model.video;

import android.graphics.RectF;

import com.weltetec.xt.bean.BlurShape;

public class BlurEditInfo extends BaseEditInfo {
    public boolean usePortrait;
    public BlurShape blurShape;
    public RectF normalizedShapeRect;//标准化形状

    public float blurIntensity = 0.5f;
    public float featheredIntensity = 0.5f;

    public boolean isUsed() {
        return usePortrait || blurShape != null;
    }

    @Override
    public BlurEditInfo instanceCopy() {
        BlurEditInfo info = new BlurEditInfo();
        info.targetIndex = targetIndex;
        info.usePortrait = usePortrait;
        info.blurShape = blurShape;
        info.normalizedShapeRect = normalizedShapeRect;
        info.blurIntensity = blurIntensity;
        info.featheredIntensity = featheredIntensity;
        return info;
    }

    /**
     * Same assignments as instanceCopy, shared references included; targetIndex is left unchanged.
     */
    public void updateInfo(BlurEditInfo info) {
        this.usePortrait = info.usePortrait;
        this.blurShape = info.blurShape;
        this.normalizedShapeRect = info.normalizedShapeRect;
        this.blurIntensity = info.blurIntensity;
        this.featheredIntensity = info.featheredIntensity;
    }
}

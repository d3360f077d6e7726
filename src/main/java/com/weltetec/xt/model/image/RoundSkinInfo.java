/*
 * Per-round skin color state made of a color string, an intensity that defaults to 1.0 and a
 * visible-color flag, with checks for emptiness and for two fixed color strings.
 */
package com.weltetec.xt.model.image;

import android.text.TextUtils;

public class RoundSkinInfo extends RoundBaseInfo {
    // 美妆热门色号
    public String colorString;
    // 强度默认1.0
    public float intensity = 1.0f;
    // 是否混合可见色
    public boolean viewerColor;


    @Deprecated
    public RoundSkinInfo() {
    }

    public RoundSkinInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundSkinInfo instanceCopy() {
        RoundSkinInfo skinInfo = new RoundSkinInfo(roundId);
        skinInfo.colorString = colorString;
        skinInfo.intensity = intensity;
        skinInfo.viewerColor = viewerColor;
        return skinInfo;
    }

    /**
     * Invalid when no color is set or when intensity is within 1e-5 of zero, so 0.000001 counts as
     * zero.
     */
    public boolean invalid() {
        return TextUtils.isEmpty(colorString) || Math.abs(intensity - 0f) < 1e-5f;
    }

    /**
     * Exact, case-sensitive string match, so a lower-case spelling does not match; isWhiten works
     * the same way.
     */
    public boolean isBlacken() {
        return "#B37B64".equals(colorString);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(colorString);
    }

    public boolean isWhiten() {
        return "#FFFFFF".equals(colorString);
    }

    public void updateInfo(RoundSkinInfo temp) {
        this.colorString = temp.colorString;
        this.intensity = temp.intensity;
        this.viewerColor = temp.viewerColor;
    }
}

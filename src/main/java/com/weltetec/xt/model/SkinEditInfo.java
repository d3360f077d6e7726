/*
 * Skin colour edit holding a hex colour string, an intensity that starts at 1 and a viewer flag.
 * The blacken and whiten checks are exact, case-sensitive string matches, so "#ffffff" does not
 * count as whiten.
 */
package com.weltetec.xt.model;

import android.text.TextUtils;

import com.weltetec.xt.model.video.BaseEditInfo;

public class SkinEditInfo extends BaseEditInfo {
    public boolean viewerColor;
    public String colorString;
    public float intensity = 1.0f;

    public boolean isBlacken() {
        return "#B37B64".equals(colorString);
    }


    public boolean isWhiten() {
        return "#FFFFFF".equals(colorString);
    }

    /**
     * Copies the three skin fields but not targetIndex, unlike instanceCopy below.
     */
    public void changeIntensity(SkinEditInfo skinEditInfo) {
        this.colorString = skinEditInfo.colorString;
        this.intensity = skinEditInfo.intensity;
        this.viewerColor = skinEditInfo.viewerColor;
    }

    public boolean invalid() {
        // Invalid when no colour is set (null or empty) or when intensity is within 0.00001 of
        // zero.
        return TextUtils.isEmpty(colorString) || Math.abs(intensity - 0f) < 0.00001f;
    }

    @Override
    public SkinEditInfo instanceCopy() {
        SkinEditInfo copy = new SkinEditInfo();
        copy.targetIndex = this.targetIndex;
        copy.colorString = this.colorString;
        copy.intensity = this.intensity;
        copy.viewerColor = this.viewerColor;
        return copy;
    }
}

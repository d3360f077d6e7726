/*
 * Keeps the HSL adjustments of one round in a fixed 24-float array, with every slot starting at
 * 0.5 as the neutral value, and reports whether any slot or a given group differs from it.
 */
package com.weltetec.xt.model.image;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.GeometryUtil;

import java.util.Arrays;

public class RoundHSLInfo extends RoundBaseInfo {

    public static final float DEFAULT_HSL_VALUE = 0.5f;

    /**
     * Three slots per id, as the (id - 1) * 3 offset shows, so ids 1 to 8 fit; id 3 uses slots 6,
     * 7 and 8.
     */
    public final float[] hslValue = new float[24];

    {
        Arrays.fill(hslValue, DEFAULT_HSL_VALUE);
    }

    @Deprecated
    public RoundHSLInfo() {
    }

    public RoundHSLInfo(int roundId) {
        super(roundId);
    }

    @JsonIgnore
    public boolean hasEffect() {
        // Stops at the first slot not equal to 0.5 by GeometryUtil.isEqual, whereas isAdjust uses
        // its own 0.01 margin.
        for (float value : hslValue) {
            if (!GeometryUtil.isEqual(value, DEFAULT_HSL_VALUE)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isAdjust(int id) {
        // 每一个id有hue、saturation、luminance三个值
        return Math.abs(hslValue[(id - 1) * 3] - DEFAULT_HSL_VALUE) > 0.01F ||
                Math.abs(hslValue[(id - 1) * 3 + 1] - DEFAULT_HSL_VALUE) > 0.01F ||
                Math.abs(hslValue[(id - 1) * 3 + 2] - DEFAULT_HSL_VALUE) > 0.01F;
    }

    public void resetValue() {
        Arrays.fill(hslValue, DEFAULT_HSL_VALUE);
    }

    public void updateHSLValue(RoundHSLInfo info) {
        // Copies the values into this array rather than sharing the other array, since hslValue is
        // final.
        System.arraycopy(info.hslValue, 0, hslValue, 0, 24);
    }

    @Override
    public RoundHSLInfo instanceCopy() {
        RoundHSLInfo copyRoundInfo = new RoundHSLInfo(roundId);
        System.arraycopy(hslValue, 0, copyRoundInfo.hslValue, 0, 24);
        return copyRoundInfo;
    }
}

/*
 * Stores an HSL adjustment as 24 floats that all start at 0.5, the neutral value. hasEffect and
 * isAdjust compare the entries against that value to tell whether anything changed, and resetValue
 * puts every entry back to it.
 */
package com.weltetec.xt.model.video;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.util.GeometryUtil;

import java.util.Arrays;

public class HSLEditInfo extends BaseEditInfo {
    public static final float DEFAULT_HSL_VALUE = 0.5f;
    /**
     * Read in groups of three per position, as isAdjust shows: position p uses indices 3(p-1) to
     * 3(p-1)+2, so 24 entries cover positions 1 to 8.
     */
    public final float[] hslValue = new float[24];

    @Deprecated()
    public HSLEditInfo() {
        Arrays.fill(hslValue, DEFAULT_HSL_VALUE);
    }

    /**
     * Compares with GeometryUtil.isEqual, while isAdjust applies its own 0.01 threshold.
     */
    @JsonIgnore
    public boolean hasEffect() {
        for (float v : hslValue) {
            if (!GeometryUtil.isEqual(v, DEFAULT_HSL_VALUE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * position is 1-based: position 1 reads indices 0 to 2, position 8 reads 21 to 23, and 0 or
     * anything above 8 throws ArrayIndexOutOfBoundsException. With the 0.01 threshold, 0.505 is
     * not adjusted but 0.52 is.
     */
    @JsonIgnore
    public boolean isAdjust(int position) {
        if (Math.abs(hslValue[3 * (position - 1)] - DEFAULT_HSL_VALUE) > 0.01f) {
            return true;
        }
        if (Math.abs(hslValue[3 * (position - 1) + 1] - DEFAULT_HSL_VALUE) > 0.01f) {
            return true;
        }
        return Math.abs(hslValue[3 * (position - 1) + 2] - DEFAULT_HSL_VALUE) > 0.01f;
    }

    public void resetValue() {
        Arrays.fill(hslValue, DEFAULT_HSL_VALUE);
    }

    /**
     * Overwrites all 24 entries in place; hslValue is final, so the array object itself is never
     * swapped.
     */
    public void updateHSLValue(HSLEditInfo editInfo) {
        System.arraycopy(editInfo.hslValue, 0, hslValue, 0, 24);
    }

    @Override
    public HSLEditInfo instanceCopy() {
        HSLEditInfo copy = new HSLEditInfo();
        System.arraycopy(hslValue, 0, copy.hslValue, 0, 24);
        return copy;
    }
}

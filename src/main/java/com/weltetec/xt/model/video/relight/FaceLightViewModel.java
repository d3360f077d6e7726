/*
 * Per-face light settings identified by index: a three-value coordinate, mix, lightness, vibrance,
 * softness and a disable flag. reset returns all of them except index to their defaults.
 */
package com.weltetec.xt.model.video.relight;

import app.util.GeometryUtil;

import java.util.Arrays;

public class FaceLightViewModel {
    public final float[] coordinates = new float[3];
    public float mixIntensity = 0f;
    public float lightnessIntensity = 0.6666666f;

    public float vibranceIntensity = 1f;
    public float softnessIntensity = 0.3f;

    public boolean disable = true;

    public int index;

    public FaceLightViewModel(int index) {
        this.index = index;
    }

    public boolean adjusted() {
        return GeometryUtil.isEqual(lightnessIntensity, 0f);
    }

    /**
     * A -1 in the first slot, as written by reset, means no coordinate. A new instance holds 0
     * there until reset runs.
     */
    public boolean isAdjustCoordinates() {
        return coordinates[0] != -1;
    }

    public void reset() {
        Arrays.fill(coordinates, -1f);
        mixIntensity = 0f;
        lightnessIntensity = 0.6666666f;

        vibranceIntensity = 1f;
        softnessIntensity = 0.3f;

        disable = true;
    }

    /**
     * Copies into the fixed three-slot array, so more than 3 values throws.
     */
    public void setCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, this.coordinates, 0, coordinates.length);
    }
}

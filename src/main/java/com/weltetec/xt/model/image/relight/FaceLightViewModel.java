/*
 * Face-light view state for one index, with coordinates and four intensities, starting out
 * disabled. reset restores the starting values and fills the coordinates with -1.
 */
package com.weltetec.xt.model.image.relight;

import java.util.Arrays;

/**
 * 人脸光
 */
public class FaceLightViewModel {
    public int index;
    public final float[] coordinates = new float[3];
    public float mixIntensity = .5f;
    public float lightnessIntensity = .4f;
    public float vibranceIntensity = 1f;
    public float softnessIntensity = .3f;
    public boolean disable = true;

    public FaceLightViewModel(int index) {
        this.index = index;
    }

    public boolean isAdjustCoordinates() {
        // Tests only the first coordinate against the -1 that reset writes. Before any reset or
        // set the array holds zeros, so this returns true.
        return coordinates[0] != -1;
    }

    public void reset() {
        Arrays.fill(coordinates, -1);
        mixIntensity = .5f;
        lightnessIntensity = .4f;
        vibranceIntensity = 1f;
        softnessIntensity = .3f;
        disable = true;
    }

    public void setCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, this.coordinates, 0, coordinates.length);
    }
}

/*
 * Background-light view state: coordinates, a mix intensity, and a colour held both as a hex
 * string and as an id. reset restores the starting values and fills the coordinates with -1.
 */
package com.weltetec.xt.model.image.relight;

import java.util.Arrays;

/**
 * 背景光
 */
public class BgLightViewModel {
    public final float[] coordinates = new float[3];
    public float mixIntensity = 1f;
    public String color = "#FFFFFF";
    public int colorId = -1;

    public void reset() {
        Arrays.fill(coordinates, -1);
        mixIntensity = 1;
        color = "#FFFFFF";
        colorId = -1;
    }

    public void setCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, this.coordinates, 0, coordinates.length);
    }
}

/*
 * Holds the editable state for a left and a right light, each with coordinates, lightness, colour
 * and saturation, plus a shared softness value. reset restores the starting values and fills both
 * coordinate arrays with -1. The setters copy new coordinates into the fixed arrays.
 */
package com.weltetec.xt.model.image.relight;

import java.util.Arrays;

/**
 * 全局小太阳
 */
public class AtLightViewModel {
    public final float[] leftCoordinates = new float[3];
    public float leftLightnessIntensity = .3f;
    public int leftColor = -1;
    public float leftSatIntensity = 1f;
    public final float[] rightCoordinates = new float[3];
    public float rightLightnessIntensity = .3f;
    public int rightColor = -1;
    public float rightSatIntensity = 1f;
    public float softnessIntensity = .4f;

    public void reset() {
        Arrays.fill(leftCoordinates, -1);
        leftLightnessIntensity = .3f;
        leftColor = -1;
        leftSatIntensity = 1f;
        softnessIntensity = .4f;
        Arrays.fill(rightCoordinates, -1);
        rightLightnessIntensity = .3f;
        rightColor = -1;
        rightSatIntensity = 1f;
    }

    public void setLeftCoordinates(float[] coordinates) {
        // Copies into the fixed three-element array: a longer input throws
        // IndexOutOfBoundsException, and a shorter one leaves the remaining entries unchanged.
        System.arraycopy(coordinates, 0, this.leftCoordinates, 0, coordinates.length);
    }

    public void setRightCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, this.rightCoordinates, 0, coordinates.length);
    }
}

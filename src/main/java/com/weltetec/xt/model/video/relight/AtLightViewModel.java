/*
 * Settings for two atmosphere lights, left and right, each with a three-value coordinate,
 * lightness, color and saturation, plus one shared softness. reset restores the defaults and marks
 * both coordinates as unset with -1.
 */
package com.weltetec.xt.model.video.relight;

import android.graphics.Color;

import app.util.GeometryUtil;

import java.util.Arrays;

public class AtLightViewModel {

    /**
     * Starts as zeros; only reset fills it with -1.
     */
    public final float[] leftCoordinates = new float[3];
    public float leftLightnessIntensity = 0f;
    public int leftColor = Color.WHITE;

    public float softnessIntensity = 0.4f;

    public float leftSat = 1f;

    public float rightSat = 1f;

    public final float[] rightCoordinates = new float[3];
    public float rightLightnessIntensity = 0f;
    public int rightColor = Color.WHITE;

    public AtLightViewModel() {
    }

    /**
     * Reports a change when either light's lightness differs from 0. Color, saturation, softness
     * and coordinates are not checked.
     */
    public boolean adjusted() {
        return !GeometryUtil.isEqual(leftLightnessIntensity, 0f)
                || !GeometryUtil.isEqual(rightLightnessIntensity, 0f);
    }

    public void reset() {
        Arrays.fill(leftCoordinates, -1f);
        leftLightnessIntensity = 0f;
        leftColor = Color.WHITE;
        leftSat = 1f;

        softnessIntensity = 0.4f;

        Arrays.fill(rightCoordinates, -1f);
        rightLightnessIntensity = 0f;
        rightColor = Color.WHITE;
        rightSat = 1f;
    }

    /**
     * Copies the values into the fixed array instead of keeping the caller's array. A source
     * longer than 3 throws ArrayIndexOutOfBoundsException; a shorter one leaves the remaining
     * slots unchanged.
     */
    public void setLeftCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, leftCoordinates, 0, coordinates.length);
    }

    public void setRightCoordinates(float[] coordinates) {
        System.arraycopy(coordinates, 0, rightCoordinates, 0, coordinates.length);
    }
}

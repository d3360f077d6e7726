/*
 * Builds and copies a two-source atmosphere light setup: a left and a right coloured light, each
 * with its own directions, plus a shared softness and a disable flag. Both static factories fill
 * the same colours and normalised directions through FloatGeometry and differ in effect only in
 * intensity, so the video preset starts with no visible light. hasEffect gates on the summed
 * intensity of the two sources. instanceCopy deep-copies both sources, so edits to a copy do not
 * reach the original arrays.
 */
package com.weltetec.xt.model.relight3d.atmoslight;

import app.face.contour.FloatGeometry;

public class AtmosphereLightScheme {
    public boolean disabled;
    public AtmosphereLightSource leftLightSource;
    public AtmosphereLightSource rightLightSource;
    public float softness;

    /**
     * Still-image default: both sources sit at 0.3 intensity, so hasEffect is true (0.3 + 0.3 =
     * 0.6 > 1e-5).
     */
    public static AtmosphereLightScheme makeDefaultOne() {
        AtmosphereLightScheme atmosphereLightScheme = new AtmosphereLightScheme();
        atmosphereLightScheme.disabled = false;
        atmosphereLightScheme.softness = 0f;

        AtmosphereLightSource leftAtmosphereLightSource = new AtmosphereLightSource();
        leftAtmosphereLightSource.intensity = 0.3f;
        leftAtmosphereLightSource.color = new float[]{0.416f, 0f, 1f};
        // oriColor is a separate clone, so later edits to color leave the starting colour intact.
        leftAtmosphereLightSource.oriColor = leftAtmosphereLightSource.color.clone();
        leftAtmosphereLightSource.ambientLightDir = FloatGeometry.normalizeVector3(
                new float[]{1f, 0f, -1f});
        leftAtmosphereLightSource.faceLightDir = FloatGeometry.normalizeVector3(
                new float[]{1f, 0f, -1f});
        atmosphereLightScheme.leftLightSource = leftAtmosphereLightSource;

        AtmosphereLightSource rightAtmosphereLightSource = new AtmosphereLightSource();
        rightAtmosphereLightSource.intensity = 0.3f;
        rightAtmosphereLightSource.color = new float[]{1f, 0.828f, 0f};
        rightAtmosphereLightSource.oriColor = rightAtmosphereLightSource.color.clone();
        // Mirrors the left source, whose direction is (1, 0, -1), by negating x, so the two
        // directions are mirror images across x.
        rightAtmosphereLightSource.ambientLightDir = FloatGeometry.normalizeVector3(
                new float[]{-1f, 0f, -1f});
        rightAtmosphereLightSource.faceLightDir = FloatGeometry.normalizeVector3(
                new float[]{-1f, 0f, -1f});
        atmosphereLightScheme.rightLightSource = rightAtmosphereLightSource;

        return atmosphereLightScheme;
    }

    /**
     * Same colours and directions as makeDefaultOne, but both intensities are 0, so hasEffect
     * returns false until a caller raises either intensity.
     */
    public static AtmosphereLightScheme makeVideoDefaultOne() {
        AtmosphereLightScheme atmosphereLightScheme = new AtmosphereLightScheme();
        atmosphereLightScheme.disabled = false;
        atmosphereLightScheme.softness = 0f;

        AtmosphereLightSource leftAtmosphereLightSource = new AtmosphereLightSource();
        leftAtmosphereLightSource.intensity = 0f;
        leftAtmosphereLightSource.color = new float[]{0.416f, 0f, 1f};
        leftAtmosphereLightSource.oriColor = new float[]{0.416f, 0f, 1f};
        leftAtmosphereLightSource.ambientLightDir = FloatGeometry.normalizeVector3(
                new float[]{1f, 0f, -1f});
        leftAtmosphereLightSource.faceLightDir = FloatGeometry.normalizeVector3(
                new float[]{1f, 0f, -1f});
        atmosphereLightScheme.leftLightSource = leftAtmosphereLightSource;

        AtmosphereLightSource rightAtmosphereLightSource = new AtmosphereLightSource();
        rightAtmosphereLightSource.intensity = 0f;
        rightAtmosphereLightSource.color = new float[]{1f, 0.828f, 0f};
        rightAtmosphereLightSource.oriColor = new float[]{1f, 0.828f, 0f};
        rightAtmosphereLightSource.ambientLightDir = FloatGeometry.normalizeVector3(
                new float[]{-1f, 0f, -1f});
        rightAtmosphereLightSource.faceLightDir = FloatGeometry.normalizeVector3(
                new float[]{-1f, 0f, -1f});
        atmosphereLightScheme.rightLightSource = rightAtmosphereLightSource;

        return atmosphereLightScheme;
    }

    /**
     * Requires both sources non-null. The 1e-5 threshold treats float residue as no light: left
     * 0.3 plus right 0 gives 0.3 and counts, while both at 0 does not. softness plays no part
     * here.
     */
    public boolean hasEffect() {
        return !disabled && (leftLightSource.intensity + rightLightSource.intensity) > 1e-5;
    }

    /**
     * Deep copy: scalars are copied directly, and each source goes through its own instanceCopy,
     * which clones its arrays.
     */
    public AtmosphereLightScheme instanceCopy() {
        AtmosphereLightScheme atmosphereLightScheme = new AtmosphereLightScheme();
        atmosphereLightScheme.disabled = this.disabled;
        atmosphereLightScheme.softness = this.softness;
        atmosphereLightScheme.leftLightSource = this.leftLightSource.instanceCopy();
        atmosphereLightScheme.rightLightSource = this.rightLightSource.instanceCopy();
        return atmosphereLightScheme;
    }
}

/*
 * Holds a gobo-card preset with its light color and intensities, canvas size, light origin, and
 * gobo width, rotation and softness. It also carries minimum and maximum bounds for the light and
 * ambient intensities, and copies every field, including cloned arrays.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class GoboCardPresetContents extends RelightPresetContents {
    public float[] lightColor;
    public float lightIntensity;
    public float ambientLightIntensity;
    /**
     * Defaults to 0.5 and is carried into copies like every other setting.
     */
    public float reflectanceCorrection = 0.5f;

    public float[] canvasSize;
    public float[] lightOrigin;
    public float goboWidth;
    public float goboRotation;
    public float goboSoftness;

    public String goboId;

    /**
     * Default intensity ranges are 0.5 to 2.5 for the light and 0.3 to 1 for ambient; copies keep
     * whatever bounds this instance holds.
     */
    public float maxLightIntensity = 2.5f;
    public float minLightIntensity = 0.5f;
    public float maxAmbientIntensity = 1f;
    public float minAmbientIntensity = 0.3f;

    public GoboCardPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Always reports an effect, even when lightIntensity is zero.
        return true;
    }

    @Override
    public GoboCardPresetContents instanceCopy() {
        GoboCardPresetContents c = (GoboCardPresetContents) super.instanceCopy();
        
        c.goboId = this.goboId;
        // lightColor, canvasSize and lightOrigin must all be non-null, and cloning gives the copy
        // its own arrays.
        c.lightColor = this.lightColor.clone();
        c.lightIntensity = this.lightIntensity;
        c.ambientLightIntensity = this.ambientLightIntensity;
        c.reflectanceCorrection = this.reflectanceCorrection;

        c.canvasSize = this.canvasSize.clone();
        c.lightOrigin = this.lightOrigin.clone();

        c.goboWidth = this.goboWidth;
        c.goboRotation = this.goboRotation;
        c.goboSoftness = this.goboSoftness;

        c.maxLightIntensity = this.maxLightIntensity;
        c.minLightIntensity = this.minLightIntensity;
        c.maxAmbientIntensity = this.maxAmbientIntensity;
        c.minAmbientIntensity = this.minAmbientIntensity;

        return c;
    }
}

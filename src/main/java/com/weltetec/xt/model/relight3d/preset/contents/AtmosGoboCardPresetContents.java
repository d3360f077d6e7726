/*
 * Holds a gobo-card light preset (gobo id, light color, light and ambient intensity, softness),
 * reports whether it changes the image, and makes copies that can be edited apart from the
 * original.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class AtmosGoboCardPresetContents extends RelightPresetContents {

    public String goboId;

    public float[] lightColor;
    public float lightIntensity;
    public float ambientLightIntensity;
    public float goboSoftness;

    public AtmosGoboCardPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Only a positive lightIntensity counts as an effect, whatever the other fields hold.
        return lightIntensity > 0;
    }

    @Override
    public AtmosGoboCardPresetContents instanceCopy() {
        AtmosGoboCardPresetContents c = (AtmosGoboCardPresetContents) super.instanceCopy();

        c.goboId = this.goboId;
        // Cloning gives the copy its own color array; lightColor must be non-null here.
        c.lightColor = this.lightColor.clone();
        c.lightIntensity = this.lightIntensity;
        c.ambientLightIntensity = this.ambientLightIntensity;
        c.goboSoftness = this.goboSoftness;

        return c;
    }
}

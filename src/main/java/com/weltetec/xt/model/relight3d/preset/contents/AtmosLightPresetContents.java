/*
 * Wraps an atmosphere light scheme with an intensity and its allowed range, reports whether the
 * preset has any effect, and copies the scheme along with the copy.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class AtmosLightPresetContents extends RelightPresetContents {
    public float intensity = 1;
    public float minIntensity = 0;
    public float maxIntensity = 1.666667f;

    public AtmosphereLightScheme internalScheme;

    public AtmosLightPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Float equality is exact: intensity equal to minIntensity (0 by default) means no effect,
        // otherwise the nested scheme decides; internalScheme must be non-null.
        return intensity != minIntensity && internalScheme.hasEffect();
    }

    @Override
    public AtmosLightPresetContents instanceCopy() {
        AtmosLightPresetContents c = (AtmosLightPresetContents) super.instanceCopy();

        c.intensity = this.intensity;
        c.minIntensity = this.minIntensity;
        c.maxIntensity = this.maxIntensity;
        // The scheme is copied through its own instanceCopy rather than shared by reference.
        c.internalScheme = this.internalScheme.instanceCopy();

        return c;
    }
}

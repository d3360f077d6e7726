package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

/**
 * Holds a temperature light preset (temperature with its range, ambient strength, softness,
 * intensity and a tone map id), reports whether it applies, and copies each field.
 */
public class TemperatureLightPresetContents extends RelightPresetContents {
    public int temperature;
    public float ambientStrength;
    public float softness;
    public float intensity;
    public String toneMapId;

    public int minTemperature;
    public int maxTemperature;

    public TemperatureLightPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Only intensity decides; a positive value counts as an effect even if the other settings
        // are zero.
        return intensity > 0;
    }

    @Override
    public TemperatureLightPresetContents instanceCopy() {
        TemperatureLightPresetContents c = (TemperatureLightPresetContents) super.instanceCopy();

        c.intensity = this.intensity;
        c.softness = this.softness;
        c.temperature = this.temperature;
        // The tone map id string is shared rather than copied, which is harmless because strings
        // are immutable.
        c.toneMapId = this.toneMapId;
        c.ambientStrength = this.ambientStrength;
        c.minTemperature = this.minTemperature;
        c.maxTemperature = this.maxTemperature;

        return c;
    }
}

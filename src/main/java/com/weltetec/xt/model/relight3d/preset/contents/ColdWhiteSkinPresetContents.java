/*
 * Holds a cold-white skin preset (intensity, temperature with its range, and a tone map id),
 * reports whether it applies, and copies it field by field.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class ColdWhiteSkinPresetContents extends RelightPresetContents {
    public float intensity;
    public int temperature;
    public String toneMapId;

    public int minTemperature;
    public int maxTemperature;

    public ColdWhiteSkinPresetContents() {}

    @Override
    public boolean hasEffect() {
        // A zero or negative intensity means the preset has no effect.
        return intensity > 0;
    }

    @Override
    public ColdWhiteSkinPresetContents instanceCopy() {
        ColdWhiteSkinPresetContents c = (ColdWhiteSkinPresetContents) super.instanceCopy();

        c.intensity = this.intensity;
        c.temperature = this.temperature;
        // The id string is shared, not cloned, which is harmless because Java strings are
        // immutable.
        c.toneMapId = this.toneMapId;
        c.minTemperature = this.minTemperature;
        c.maxTemperature = this.maxTemperature;

        return c;
    }
}

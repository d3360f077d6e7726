/*
 * Wraps a face light scheme as a portrait light preset and passes the effect check and copying on
 * to it.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class PortraitLightPresetContents extends RelightPresetContents {
    public FaceLightScheme internalScheme;

    public PortraitLightPresetContents() {}

    @Override
    public boolean hasEffect() {
        // internalScheme must be non-null; its own result is returned unchanged.
        return internalScheme.hasEffect();
    }

    @Override
    public PortraitLightPresetContents instanceCopy() {
        PortraitLightPresetContents c = (PortraitLightPresetContents) super.instanceCopy();

        // Copied through the scheme's instanceCopy rather than shared.
        c.internalScheme = this.internalScheme.instanceCopy();

        return c;
    }
}

/*
 * Wraps a single face light scheme as a head-space portrait preset and passes the effect check and
 * copying on to that scheme.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class HeadSpacePortraitLightPresetContents extends RelightPresetContents {
    public FaceLightScheme internalScheme;

    public HeadSpacePortraitLightPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Active exactly when the wrapped scheme is; internalScheme must be non-null.
        return internalScheme.hasEffect();
    }

    @Override
    public HeadSpacePortraitLightPresetContents instanceCopy() {
        HeadSpacePortraitLightPresetContents c = (HeadSpacePortraitLightPresetContents) super.instanceCopy();

        // The scheme is copied through its own instanceCopy rather than shared.
        c.internalScheme = this.internalScheme.instanceCopy();

        return c;
    }
}

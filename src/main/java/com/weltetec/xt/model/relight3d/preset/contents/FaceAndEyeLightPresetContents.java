/*
 * Pairs a face light scheme with an eye light scheme as one preset, which is active if either
 * scheme is, and copies both schemes when copied.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.eye.EyeLightScheme;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class FaceAndEyeLightPresetContents extends RelightPresetContents {
    public FaceLightScheme faceScheme;
    public EyeLightScheme eyeLightScheme;

    public FaceAndEyeLightPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Both schemes must be non-null, although eyeLightScheme is read only when faceScheme
        // reports no effect.
        return faceScheme.hasEffect() || eyeLightScheme.hasEffect();
    }

    @Override
    public FaceAndEyeLightPresetContents instanceCopy() {
        FaceAndEyeLightPresetContents c = (FaceAndEyeLightPresetContents) super.instanceCopy();

        // Each scheme is copied through its own instanceCopy rather than shared.
        c.faceScheme = this.faceScheme.instanceCopy();
        c.eyeLightScheme = this.eyeLightScheme.instanceCopy();

        return c;
    }
}

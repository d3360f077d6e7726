/*
 * One point on a dynamic atmosphere light timeline: a time position, an opacity and the light
 * scheme in force there.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;

public class DynamicAtmosLightKeyframe {
    public double timestamp;

    public float opacity;
    public AtmosphereLightScheme scheme;

    public DynamicAtmosLightKeyframe() {}

    public DynamicAtmosLightKeyframe instanceCopy() {
        DynamicAtmosLightKeyframe kf = new DynamicAtmosLightKeyframe();

        kf.timestamp = this.timestamp;
        kf.opacity = this.opacity;
        // scheme must be non-null, and it is copied through its own instanceCopy rather than by
        // reference.
        kf.scheme = this.scheme.instanceCopy();

        return kf;
    }
}

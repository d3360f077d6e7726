/*
 * Combines a meitong id, frame index and opacity with an atmosphere light scheme as one preset,
 * which always counts as active and copies its scheme when copied.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class MeiTongAtmosPresetContents extends RelightPresetContents {
    public String meitongId;
    public int meitongFrameIndex;

    public float meitongOpacity;

    public AtmosphereLightScheme atmosScheme;

    public MeiTongAtmosPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Reports an effect unconditionally, without consulting atmosScheme or meitongOpacity.
        return true;
    }

    @Override
    public MeiTongAtmosPresetContents instanceCopy() {
        MeiTongAtmosPresetContents c = (MeiTongAtmosPresetContents) super.instanceCopy();

        c.meitongId = this.meitongId;
        c.meitongFrameIndex = this.meitongFrameIndex;
        c.meitongOpacity = this.meitongOpacity;
        // atmosScheme must be non-null, and it is copied through its own instanceCopy rather than
        // by reference.
        c.atmosScheme = this.atmosScheme.instanceCopy();

        return c;
    }
}

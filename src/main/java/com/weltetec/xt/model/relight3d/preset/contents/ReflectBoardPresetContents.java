/*
 * A reflect-board preset described by a single intensity, which is active when that intensity is
 * positive.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class ReflectBoardPresetContents extends RelightPresetContents {
    public float intensity;

    public ReflectBoardPresetContents() {}

    @Override
    public boolean hasEffect() {
        // Zero or negative intensity means no effect.
        return intensity > 0;
    }

    @Override
    public ReflectBoardPresetContents instanceCopy() {
        ReflectBoardPresetContents c = (ReflectBoardPresetContents) super.instanceCopy();

        c.intensity = this.intensity;

        return c;
    }
}

/*
 * A preset with no settings that never reports an effect, useful where a preset is required but no
 * relighting should occur.
 */
package com.weltetec.xt.model.relight3d.preset.contents;

import com.weltetec.xt.model.relight3d.preset.RelightPresetContents;

public class RelightEmptyPresetContents extends RelightPresetContents {
    public RelightEmptyPresetContents() {}

    @Override
    public boolean hasEffect() {
        return false;
    }

    @Override
    public RelightEmptyPresetContents instanceCopy() {
        RelightEmptyPresetContents c = (RelightEmptyPresetContents) super.instanceCopy();

        return c;
    }
}

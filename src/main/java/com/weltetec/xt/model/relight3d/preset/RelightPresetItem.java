/*
 * Pairs a preset type constant with its parameter contents; hasEffect tolerates null contents, but
 * instanceCopy calls contents directly and so needs them non-null.
 */
package com.weltetec.xt.model.relight3d.preset;

public class RelightPresetItem {
    @RelightPresetType
    public int type;

    public RelightPresetContents contents;  // 实际预设参数

    public boolean hasEffect() {
        return contents != null && contents.hasEffect();
    }

    public RelightPresetItem instanceCopy() {
        RelightPresetItem newRelight = new RelightPresetItem();
        newRelight.type = this.type;
        newRelight.contents = this.contents.instanceCopy();
        return newRelight;
    }
}

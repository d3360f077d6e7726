/*
 * Wraps one preset item in a final field. Copies deep-copy the item, and hasEffect reads its
 * contents directly, so contents must be non-null.
 */
package com.weltetec.xt.model.relight3d.preset;

public class PresetRelightScheme {
    public final RelightPresetItem presetItem;

    public PresetRelightScheme(RelightPresetItem presetItem) {
        this.presetItem = presetItem;
    }

    public boolean hasEffect() {
        return presetItem.contents.hasEffect();
    }

    public PresetRelightScheme instanceCopy() {
        RelightPresetItem newPresetItem = presetItem.instanceCopy();
        return new PresetRelightScheme(newPresetItem);
    }
}

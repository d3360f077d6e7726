/*
 * Describes a morph effect layer read from JSON: a program name, material paths relative to an
 * effect root, float params, bestTime and a merge flag. getAllMaterialsFile and isMaterialsExist
 * both resolve each material string against the rootDir passed in. That lets the same relative
 * names serve both listing and the presence check.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectMorph extends EffectLayer {
    public String program;
    public List<String> materials;

    public List<Float> params;
    public long bestTime;
    /**
     * Defaults to true when the JSON omits it, because Jackson builds the object with the default
     * constructor and leaves field initializers alone for absent keys.
     */
    public boolean merge = true;

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        if (materials == null || materials.isEmpty()) {
            return Collections.emptyList();
        }
        List<File> materialsFile = new ArrayList<>();
        for (String material : materials) {
            File file = new File(rootDir, material);
            materialsFile.add(file);
        }
        return materialsFile;
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectMorph effectMorph = new EffectMorph();
        effectMorph.type = this.type;
        effectMorph.landmarkType = this.landmarkType;
        effectMorph.adjust = this.adjust;
        effectMorph.background = this.background;
        effectMorph.evaluateDuration = this.evaluateDuration;
        effectMorph.elapsedTimeUs = this.elapsedTimeUs;
        effectMorph.program = this.program;
        // New lists, so adding or removing entries on the copy leaves this layer unchanged; the
        // String and Float elements are immutable anyway.
        effectMorph.materials = materials == null ? null : new ArrayList<>(materials);
        effectMorph.params = params == null ? null : new ArrayList<>(params);
        effectMorph.bestTime = bestTime;
        effectMorph.merge = merge;
        effectMorph.intensity = intensity;
        effectMorph.defaultIntensity = defaultIntensity;
        effectMorph.max = max;
        effectMorph.min = min;
        return effectMorph;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        // Null or empty materials count as present; otherwise the first missing file ends the
        // check with false.
        if (materials != null && !materials.isEmpty()) {
            for (String material : materials) {
                File file = new File(rootDir, material);
                if (!file.exists()) {
                    return false;
                }
            }
        }
        return true;
    }
}

/*
 * Layer holding one lookup-table image named by imageName; EffectBean's deserializer builds it for
 * type LUT_IMAGE, and containLut checks for it.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("all")
public class EffectLut extends EffectLayer {
    public String imageName;

    @Override
    public List<File> getAllMaterialsFile(File sourceDir) {
        // imageName must be non-null, because new File throws NullPointerException for a null
        // child.
        return Collections.singletonList(new File(sourceDir, imageName));
    }

    @Override
    @JsonIgnore
    public EffectLayer instanceCopy() {
        EffectLut lut = new EffectLut();
        lut.type = type;
        lut.landmarkType = landmarkType;
        lut.adjust = adjust;
        lut.background = background;
        lut.evaluateDuration = evaluateDuration;
        lut.elapsedTimeUs = elapsedTimeUs;
        lut.imageName = imageName;
        lut.intensity = intensity;
        lut.defaultIntensity = defaultIntensity;
        lut.max = max;
        lut.min = min;
        return lut;
    }

    @Override
    @JsonIgnore
    public boolean isMaterialsExist(File sourceDir) {
        return new File(sourceDir, imageName).exists();
    }
}

/*
 * Layer that blends one image file, named by imageName, using a blend mode and a crop mode; the
 * deserializer creates it for type BLEND_IMAGE.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EffectImage extends EffectLayer {
    public String imageName;
    public int blendMode;
    /**
     * Defaults to 1, and instanceCopy carries it over.
     */
    public int cropMode = 1;

    @Override
    public List<File> getAllMaterialsFile(File sourceDir) {
        // Resolves imageName against sourceDir; imageName must be non-null because new File throws
        // NullPointerException for a null child.
        return Collections.singletonList(new File(sourceDir, imageName));
    }

    @Override
    @JsonIgnore
    public EffectLayer instanceCopy() {
        EffectImage image = new EffectImage();
        image.type = type;
        image.landmarkType = landmarkType;
        image.adjust = adjust;
        image.background = background;
        image.evaluateDuration = evaluateDuration;
        image.elapsedTimeUs = elapsedTimeUs;
        image.imageName = imageName;
        image.blendMode = blendMode;
        image.cropMode = cropMode;
        image.intensity = intensity;
        image.defaultIntensity = defaultIntensity;
        image.max = max;
        image.min = min;
        return image;
    }

    @Override
    @JsonIgnore
    public boolean isMaterialsExist(File sourceDir) {
        // Checks only that the one image file exists, with the same non-null rule for imageName.
        return new File(sourceDir, imageName).exists();
    }
}

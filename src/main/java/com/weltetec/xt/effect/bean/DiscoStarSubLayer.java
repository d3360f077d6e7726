/*
 * Disco star sub-layer carrying only a blend value. instanceCopy copies the base fields and blend.
 * It has no material files, so the list is empty and the existence check returns true every time.
 */
package com.weltetec.xt.effect.bean;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DiscoStarSubLayer extends EffectLayer {
    public int blend;

    @Override
    public EffectLayer instanceCopy() {
        DiscoStarSubLayer instance = new DiscoStarSubLayer();
        instance.type = type;
        instance.landmarkType = landmarkType;
        instance.adjust = adjust;
        instance.background = background;
        instance.evaluateDuration = evaluateDuration;
        instance.elapsedTimeUs = elapsedTimeUs;

        instance.blend = blend;

        instance.intensity = intensity;
        instance.defaultIntensity = defaultIntensity;
        instance.min = min;
        instance.max = max;

        return instance;
    }


    @Override
    public List<File> getAllMaterialsFile(File localRootFile) {
        return Collections.emptyList();
    }

    @Override
    public boolean isMaterialsExist(File localRootFile) {
        return true;
    }

}

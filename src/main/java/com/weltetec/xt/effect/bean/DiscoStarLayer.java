/*
 * Disco star effect layer with an effect id, star image path, exposure and parameter array.
 * instanceCopy clones discoStarParam, but faceLandmarks and adjust remain shared references.
 * Materials count as present only when starImage exists under the given root.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DiscoStarLayer extends EffectLayer {

    public String effectId;
    public String starImage;
    public float exposure;
    public float[] discoStarParam;

    /**
     * Left out of JSON, so it is set only at runtime.
     */
    @JsonIgnore
    public float[] faceLandmarks;

    @Override
    public EffectLayer instanceCopy() {
        DiscoStarLayer instance = new DiscoStarLayer();
        instance.type = type;
        instance.landmarkType = landmarkType;
        instance.adjust = adjust;
        instance.background = background;
        instance.evaluateDuration = evaluateDuration;
        instance.elapsedTimeUs = elapsedTimeUs;

        instance.effectId = effectId;
        instance.starImage = starImage;
        instance.exposure = exposure;
        instance.discoStarParam = discoStarParam == null ? null : discoStarParam.clone();
        instance.faceLandmarks = faceLandmarks;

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
        // starImage is resolved relative to localRootFile. A null starImage makes the File
        // constructor throw NullPointerException.
        return new File(localRootFile, starImage).exists();
    }

}

/*
 * Blur effect layer with a mode, variable parameter models, a float params array and an opacity.
 * instanceCopy copies the base fields directly, so adjust is the same reference. The
 * variableModels entries are copied one by one and params is cloned, so edits to a copy do not
 * reach the original. The layer needs no material files, so the file list is empty and the
 * existence check passes every time.
 */
package com.weltetec.xt.effect.bean;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BlurEffectLayer extends EffectLayer {

    public String blurMode;
    public VariableParamModel[] variableModels;
    public float[] params;
    public float opacity = 1f;

    @Override
    public EffectLayer instanceCopy() {
        BlurEffectLayer instance = new BlurEffectLayer();

        instance.type = type;
        instance.landmarkType = landmarkType;
        instance.adjust = adjust;
        instance.background = background;
        instance.evaluateDuration = evaluateDuration;
        instance.elapsedTimeUs = elapsedTimeUs;
        instance.blurMode = blurMode;
        // A null array stays null, and every element otherwise goes through VariableParamModel's
        // copy constructor.
        if (variableModels == null) {
            instance.variableModels = null;
        } else {
            instance.variableModels = new VariableParamModel[variableModels.length];
            for (int i = 0; i < variableModels.length; i++) {
                instance.variableModels[i] = new VariableParamModel(variableModels[i]);
            }
        }
        instance.params = params == null ? null : params.clone();
        instance.opacity = opacity;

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

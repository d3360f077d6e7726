/*
 * Describes an effect layer drawn with a named shader. It holds param slots, per-slot adjust
 * mappings, an optional texture file and an opacity. The texture is its only material and is
 * resolved inside a chunk directory. instanceCopy builds a copy that can be edited on its own.
 */
package com.weltetec.xt.effect.bean;

import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class VariableEffectLayer extends EffectLayer {
    public String shaderName;
    public VariableParamModel[] variableModels;
    public Object[] params;

    public String textureName;

    public float opacity = 1.0f;

    @Override
    public List<File> getAllMaterialsFile(File chunkDir) {
        // A null or empty textureName means the layer needs no file, so the list is empty;
        // otherwise the single path is built without checking that it exists.
        if (!TextUtils.isEmpty(textureName)) {
            return Collections.singletonList(new File(chunkDir, textureName));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isMaterialsExist(File chunkDir) {
        if (!TextUtils.isEmpty(textureName)) {
            return new File(chunkDir, textureName).exists();
        }
        // With no texture named there is nothing to fetch, so the materials count as present.
        return true;
    }

    @Override
    public EffectLayer instanceCopy() {
        VariableEffectLayer variableEffectLayer = new VariableEffectLayer();
        variableEffectLayer.type = type;
        variableEffectLayer.landmarkType = landmarkType;
        variableEffectLayer.adjust = adjust;
        variableEffectLayer.background = background;
        variableEffectLayer.evaluateDuration = evaluateDuration;
        variableEffectLayer.elapsedTimeUs = elapsedTimeUs;
        variableEffectLayer.shaderName = shaderName;
        variableEffectLayer.textureName = textureName;
        // Each model is rebuilt through the copy constructor, so changing adjustId or paramIndex
        // on the copy leaves the original untouched.
        if (variableModels != null) {
            variableEffectLayer.variableModels = new VariableParamModel[this.variableModels.length];
            for (int i = 0; i < variableModels.length; i++) {
                variableEffectLayer.variableModels[i] = new VariableParamModel(variableModels[i]);
            }
        } else {
            variableEffectLayer.variableModels = null;
        }
        // Array clone is shallow: the copy gets its own array but shares the element objects with
        // the original.
        variableEffectLayer.params = params != null ? params.clone() : null;
        variableEffectLayer.opacity = opacity;
        variableEffectLayer.intensity = intensity;
        variableEffectLayer.defaultIntensity = defaultIntensity;
        variableEffectLayer.max = max;
        variableEffectLayer.min = min;
        return variableEffectLayer;
    }
}

/*
 * Describes a layer that names a shader file and needs no materials: getAllMaterialsFile returns
 * an empty list and isMaterialsExist always returns true. instanceCopy copies the base fields and
 * shaderName into a new instance.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EffectShader extends EffectLayer {
    public String shaderName;           // shader 文件名

    public EffectShader() {
        // Shader layers start with adjust off unless JSON or instanceCopy sets it afterwards.
        this.adjust = false;
    }

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        return Collections.emptyList();
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectShader effectShader = new EffectShader();
        effectShader.type = this.type;
        effectShader.landmarkType = this.landmarkType;
        effectShader.adjust = this.adjust;
        effectShader.background = this.background;
        effectShader.evaluateDuration = this.evaluateDuration;
        effectShader.elapsedTimeUs = this.elapsedTimeUs;
        effectShader.shaderName = this.shaderName;
        effectShader.intensity = intensity;
        effectShader.defaultIntensity = this.defaultIntensity;
        effectShader.max = this.max;
        effectShader.min = this.min;
        return effectShader;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        // No materials are declared, so there is nothing that can be missing.
        return true;
    }

}

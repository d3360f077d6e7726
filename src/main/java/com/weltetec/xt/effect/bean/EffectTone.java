/*
 * Describes a colour-tone layer named by filterName, with float params and a paramsAdjust flag. It
 * bundles no materials, so it lists none and always reports them present. instanceCopy shares the
 * params array with the source, so changing an element through either layer changes both.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EffectTone extends EffectLayer {
    public boolean paramsAdjust = true;     // 参数是否受 xx 值影响
    public String filterName;           // 滤镜名
    public float[] params;                  // 某些参数表单

    public EffectTone() {
        // Tone layers start with adjust off; JSON or instanceCopy may set it afterwards.
        this.adjust = false;
    }

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        return Collections.emptyList();
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectTone effectTone = new EffectTone();
        effectTone.type = this.type;
        effectTone.landmarkType = this.landmarkType;
        effectTone.adjust = this.adjust;
        effectTone.paramsAdjust = this.paramsAdjust;
        effectTone.background = this.background;
        effectTone.evaluateDuration = this.evaluateDuration;
        effectTone.elapsedTimeUs = this.elapsedTimeUs;
        effectTone.filterName = this.filterName;
        effectTone.params = this.params;
        effectTone.intensity = intensity;
        effectTone.defaultIntensity = this.defaultIntensity;
        effectTone.max = this.max;
        effectTone.min = this.min;
        return effectTone;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        return true;
    }

}

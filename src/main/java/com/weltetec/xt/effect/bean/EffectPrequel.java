/*
 * Describes a prequel layer that runs a named shader with float params over a set of input
 * materials. Unlike the other layers here, it builds its material paths with getMaterialPath on
 * each entry of inputs. Neither getAllMaterialsFile nor isMaterialsExist uses the rootDir
 * argument.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectPrequel extends EffectLayer {
    public boolean paramsAdjust = true;     // 参数是否受 xx 值影响
    public String shaderName;           // shader 文件名
    public float[] params;                  // 某些参数表单
    public String[] inputs;
    public boolean fromInd;

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        // A null inputs array yields an empty list; an empty array also yields one, because the
        // loop adds nothing.
        if (inputs == null) {
            return Collections.emptyList();
        }
        List<File> materialsFile = new ArrayList<>();
        for (String input : inputs) {
            File file = new File(getMaterialPath(input));
            materialsFile.add(file);
        }
        return materialsFile;
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectPrequel effectPrequel = new EffectPrequel();
        effectPrequel.type = this.type;
        effectPrequel.landmarkType = this.landmarkType;
        effectPrequel.adjust = this.adjust;
        effectPrequel.paramsAdjust = this.paramsAdjust;
        effectPrequel.background = this.background;
        effectPrequel.evaluateDuration = this.evaluateDuration;
        effectPrequel.elapsedTimeUs = this.elapsedTimeUs;
        effectPrequel.shaderName = this.shaderName;
        // The params and inputs arrays are shared with the source, so changing an element through
        // one layer changes it in the other.
        effectPrequel.params = this.params;
        effectPrequel.inputs = this.inputs;
        effectPrequel.intensity = intensity;
        effectPrequel.defaultIntensity = this.defaultIntensity;
        effectPrequel.max = this.max;
        effectPrequel.min = this.min;
        return effectPrequel;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        // With no inputs there is nothing to check, so the layer counts as ready; an empty array
        // gives true the same way.
        if (inputs == null) {
            return true;
        }
        for (String input : inputs) {
            if (!new File(getMaterialPath(input)).exists()) {
                return false;
            }
        }
        return true;
    }

}

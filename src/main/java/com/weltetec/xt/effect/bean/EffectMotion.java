/*
 * Describes a motion effect layer: a JSON-configured program, material paths, float params,
 * bestTime and a merge flag, plus per-frame data that never goes through JSON. The @JsonIgnore
 * fields (play time, face landmarks, segment path, rect, contours) are filled at runtime and
 * carried over by instanceCopy. Materials resolve against the rootDir argument in both
 * getAllMaterialsFile and isMaterialsExist.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectMotion extends EffectLayer {

    public String program;
    public List<String> materials;

    public List<Float> params;            // 某些参数表单
    public long bestTime;
    public boolean merge = true;        // 是否开启叠加模式

    @JsonIgnore
    public long playTime;
    @JsonIgnore
    public float[] faceLandmarks;
    @JsonIgnore
    public String segmentPath;  // 本地路径
    @JsonIgnore
    public int[] rect;
    @JsonIgnore
    public float[] contours;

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
        EffectMotion effectMotion = new EffectMotion();
        effectMotion.type = this.type;
        effectMotion.landmarkType = this.landmarkType;
        effectMotion.adjust = this.adjust;
        effectMotion.background = this.background;
        effectMotion.evaluateDuration = this.evaluateDuration;
        effectMotion.elapsedTimeUs = this.elapsedTimeUs;
        effectMotion.program = this.program;
        effectMotion.materials = materials == null ? null : new ArrayList<>(materials);
        effectMotion.params = params == null ? null : new ArrayList<>(params);
        effectMotion.bestTime = bestTime;
        effectMotion.merge = merge;

        effectMotion.playTime = playTime;
        // These arrays are shared by reference, so writing into faceLandmarks, rect or contours of
        // either layer shows in both; only materials and params get fresh lists above.
        effectMotion.faceLandmarks = faceLandmarks;
        effectMotion.segmentPath = segmentPath;
        effectMotion.rect = rect;
        effectMotion.contours = contours;

        effectMotion.intensity = intensity;
        effectMotion.defaultIntensity = defaultIntensity;
        effectMotion.max = max;
        effectMotion.min = min;
        return effectMotion;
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

/*
 * Describes a segmentation layer that has no bundled materials: it lists none and always reports
 * them present. Its only own data is segmentPath, a local path set at runtime, because @JsonIgnore
 * keeps it out of JSON.
 */
package com.weltetec.xt.effect.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class EffectSegment extends EffectLayer {
    @JsonIgnore
    public String segmentPath;  // 本地路径

    public EffectSegment() {
        // New segment layers start with adjust off; instanceCopy then overwrites it with the
        // source's value, so a copy keeps whatever the original had.
        this.adjust = false;
    }

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        return Collections.emptyList();
    }

    @JsonIgnore
    @Override
    public EffectLayer instanceCopy() {
        EffectSegment effectSegment = new EffectSegment();
        effectSegment.type = this.type;
        effectSegment.landmarkType = this.landmarkType;
        effectSegment.adjust = this.adjust;
        effectSegment.background = this.background;
        effectSegment.evaluateDuration = this.evaluateDuration;
        effectSegment.elapsedTimeUs = this.elapsedTimeUs;
        effectSegment.segmentPath = this.segmentPath;
        effectSegment.intensity = intensity;
        effectSegment.defaultIntensity = this.defaultIntensity;
        effectSegment.max = this.max;
        effectSegment.min = this.min;
        return effectSegment;
    }

    @JsonIgnore
    @Override
    public boolean isMaterialsExist(File rootDir) {
        return true;
    }
}

/*
 * Describes a kira layer by kiraType, an hsv array and maxStarQuantity. It has no materials, so it
 * lists none and always reports them present. instanceCopy clones hsv, so the copy's colour values
 * can be edited without touching the original.
 */
package com.weltetec.xt.effect.bean;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class KiraLayer extends EffectLayer {

    public int kiraType;
    public float[] hsv;
    public float maxStarQuantity;

    @Override
    public List<File> getAllMaterialsFile(File rootDir) {
        return Collections.emptyList();
    }

    @Override
    public EffectLayer instanceCopy() {
        KiraLayer kiraLayer = new KiraLayer();
        kiraLayer.type = this.type;
        kiraLayer.landmarkType = this.landmarkType;
        kiraLayer.adjust = this.adjust;
        kiraLayer.background = this.background;
        kiraLayer.evaluateDuration = this.evaluateDuration;
        kiraLayer.elapsedTimeUs = this.elapsedTimeUs;
        kiraLayer.kiraType = this.kiraType;
        // clone() gives a separate array of equal length; a null hsv stays null.
        kiraLayer.hsv = this.hsv == null ? null : this.hsv.clone();
        kiraLayer.maxStarQuantity = this.maxStarQuantity;
        kiraLayer.intensity = intensity;
        kiraLayer.defaultIntensity = this.defaultIntensity;
        kiraLayer.max = this.max;
        kiraLayer.min = this.min;
        return kiraLayer;
    }

    @Override
    public boolean isMaterialsExist(File rootDir) {
        return true;
    }
}

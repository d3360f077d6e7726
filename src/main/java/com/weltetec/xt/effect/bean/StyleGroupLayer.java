/*
 * Describes a style group layer whose material is the rootDir folder under the caller's root,
 * paired with a MakeupPartBean that points at the same folder. setRootDir keeps the two in step;
 * writing the public field directly leaves the bean unchanged. instanceCopy shares the bean with
 * the source.
 */
package com.weltetec.xt.effect.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.effect.bean.makeup.MakeupPartBean;

import app.util.Assertions;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class StyleGroupLayer extends EffectLayer {
    public String rootDir;

    @JsonIgnore
    public MakeupPartBean makeupPartBean;

    @Override
    public List<File> getAllMaterialsFile(File rootFile) {
        return Collections.singletonList(new File(rootFile, rootDir));
    }

    @Override
    public EffectLayer instanceCopy() {
        StyleGroupLayer styleGroupLayer = new StyleGroupLayer();
        styleGroupLayer.type = type;
        styleGroupLayer.landmarkType = landmarkType;
        styleGroupLayer.adjust = adjust;
        styleGroupLayer.background = background;
        styleGroupLayer.evaluateDuration = evaluateDuration;
        styleGroupLayer.elapsedTimeUs = elapsedTimeUs;
        styleGroupLayer.rootDir = rootDir;
        styleGroupLayer.makeupPartBean = makeupPartBean;

        styleGroupLayer.intensity = intensity;
        styleGroupLayer.defaultIntensity = defaultIntensity;
        styleGroupLayer.max = max;
        styleGroupLayer.min = min;

        return styleGroupLayer;
    }

    @Override
    public boolean isMaterialsExist(File rootFile) {
        // Requires a non-empty rootDir; with one, the result is whether that folder exists under
        // rootFile.
        Assertions.assertTrue(!TextUtils.isEmpty(rootDir));
        return new File(rootFile, rootDir).exists();
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
        // Each call replaces the bean, so any other state held on the old one is dropped.
        makeupPartBean = new MakeupPartBean();
        makeupPartBean.file = rootDir;
    }
}

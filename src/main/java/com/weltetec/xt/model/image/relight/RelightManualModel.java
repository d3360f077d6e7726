/*
 * Holds the manual relight setup: per-face lists of face and eye light schemes, one atmosphere
 * scheme and one background scheme, plus the face count and the selected face. makeDefaultOne
 * builds the starting state, updateFace swaps in new per-face lists, and the selected accessors
 * read both lists at selectedFaceIdx. The effect checks fold each scheme's hasEffect into counts
 * and one overall flag. instanceCopy builds a separate model through each scheme's instanceCopy.
 */
package com.weltetec.xt.model.image.relight;

import app.util.ListUtils;
import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.background.BgLightScheme;
import com.weltetec.xt.model.relight3d.eye.EyeLightScheme;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;

import java.util.ArrayList;
import java.util.List;

public class RelightManualModel {

    public int selectedFaceIdx;
    public List<FaceLightScheme> faceLightSchemes;
    public List<EyeLightScheme> eyeLightSchemes;
    public AtmosphereLightScheme atmosphereLightScheme;
    public BgLightScheme bgLightScheme;
    public int faceCount;

    /**
     * Builds the starting state: both per-face lists are empty, so the selected accessors return
     * null, and the atmosphere and background schemes exist but are switched off.
     */
    public static RelightManualModel makeDefaultOne() {
        RelightManualModel model = new RelightManualModel();
        model.selectedFaceIdx = -1;
        model.faceCount = 0;
        model.faceLightSchemes = new ArrayList<>();
        model.eyeLightSchemes = new ArrayList<>();
        model.atmosphereLightScheme = AtmosphereLightScheme.makeDefaultOne();
        model.atmosphereLightScheme.disabled = true;
        model.atmosphereLightScheme.softness = 0.4f;
        model.bgLightScheme = new BgLightScheme();
        model.bgLightScheme.colorStr = "#FFE278";
        model.bgLightScheme.lightIntensity = 0.5f;
        model.bgLightScheme.enabled = false;
        return model;
    }

    public int effectiveEyelightCount() {
        return ListUtils.countMatching(eyeLightSchemes, EyeLightScheme::hasEffect);
    }

    public int effectiveFaceLightCount() {
        return ListUtils.countMatching(faceLightSchemes, FaceLightScheme::hasEffect);
    }

    /**
     * Evaluates in order and stops at the first true: background, atmosphere, then the face-light
     * count, then the eye-light count.
     */
    public boolean hasAnyEffect() {
        return hasBgLightEffect() || hasAtmosphereLightEffect()
                || effectiveFaceLightCount() > 0
                || effectiveEyelightCount() > 0;
    }

    public boolean hasAtmosphereLightEffect() {
        return atmosphereLightScheme != null && atmosphereLightScheme.hasEffect();
    }

    public boolean hasBgLightEffect() {
        return bgLightScheme != null && bgLightScheme.hasEffect();
    }

    /**
     * Rebuilds both lists through each scheme's instanceCopy. The atmosphere and background
     * schemes are dereferenced without a null test, so both must be set before calling.
     */
    public RelightManualModel instanceCopy() {
        RelightManualModel model = new RelightManualModel();
        model.selectedFaceIdx = selectedFaceIdx;
        model.faceCount = faceCount;
        model.faceLightSchemes = ListUtils.mapCopies(faceLightSchemes, FaceLightScheme::instanceCopy);
        model.eyeLightSchemes = ListUtils.mapCopies(eyeLightSchemes, EyeLightScheme::instanceCopy);
        model.atmosphereLightScheme = atmosphereLightScheme.instanceCopy();
        model.bgLightScheme = bgLightScheme.instanceCopy();
        return model;
    }

    /**
     * Reports only whether the atmosphere switch is on, regardless of whether that scheme has a
     * visible effect.
     */
    public boolean isEnableAtLightEffect() {
        return atmosphereLightScheme != null && !atmosphereLightScheme.disabled;
    }

    /**
     * Reports only whether the background switch is on, separately from hasBgLightEffect.
     */
    public boolean isEnableLightEffect() {
        return bgLightScheme != null && bgLightScheme.enabled;
    }

    public EyeLightScheme selectedEyeLightScheme() {
        // One index selects from both the eye and face lists, so the two are kept parallel by
        // face. An out-of-range index such as -1 yields null.
        if (selectedFaceIdx >= 0 && selectedFaceIdx < eyeLightSchemes.size()) {
            return eyeLightSchemes.get(selectedFaceIdx);
        }
        return null;
    }

    public FaceLightScheme selectedFaceLightScheme() {
        if (selectedFaceIdx >= 0 && selectedFaceIdx < faceLightSchemes.size()) {
            return faceLightSchemes.get(selectedFaceIdx);
        }
        return null;
    }

    /**
     * Replaces both lists with each given scheme mapped through instanceCopy. selectedFaceIdx is
     * left as it was, so after a shrink the selected accessors may return null.
     */
    public void updateFace(int faceCount, List<FaceLightScheme> faceSchemes, List<EyeLightScheme> eyeSchemes) {
        this.faceCount = faceCount;
        faceLightSchemes = ListUtils.mapCopies(faceSchemes, FaceLightScheme::instanceCopy);
        eyeLightSchemes = ListUtils.mapCopies(eyeSchemes, EyeLightScheme::instanceCopy);
    }

}

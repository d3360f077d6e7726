/*
 * Manual relight settings: one face light scheme and one atmosphere light scheme, with flags
 * recording which of them was edited. The effect checks treat a null scheme as having no effect.
 */
package com.weltetec.xt.model.video.relight;

import com.weltetec.xt.model.relight3d.atmoslight.AtmosphereLightScheme;
import com.weltetec.xt.model.relight3d.face.FaceLightScheme;

public class RelightManualModel {
    public FaceLightScheme faceLightScheme;
    public AtmosphereLightScheme atmosphereLightScheme;

    public boolean hasEditFace;
    public boolean hasEditAtmosphere;

    public boolean emptySeg;

    /**
     * Starts from both schemes' video defaults, then switches the atmosphere light off and sets
     * its softness to 0.4.
     */
    public static RelightManualModel makeDefaultOne() {
        RelightManualModel model = new RelightManualModel();
        model.faceLightScheme = FaceLightScheme.makeVideoDefaultOne();
        model.atmosphereLightScheme = AtmosphereLightScheme.makeVideoDefaultOne();
        model.atmosphereLightScheme.disabled = true;
        model.atmosphereLightScheme.softness = 0.4f;
        return model;
    }

    /**
     * Unlike the effect checks, this dereferences both schemes directly, so both must be non-null
     * before copying.
     */
    public RelightManualModel instanceCopy() {
        RelightManualModel model = new RelightManualModel();
        model.faceLightScheme = faceLightScheme.instanceCopy();
        model.atmosphereLightScheme = atmosphereLightScheme.instanceCopy();
        model.hasEditFace = hasEditFace;
        model.hasEditAtmosphere = hasEditAtmosphere;
        model.emptySeg = emptySeg;
        return model;
    }

    public boolean hasFaceLightEffect() {
        return faceLightScheme != null && faceLightScheme.hasEffect();
    }

    public boolean hasAtmosphereLightEffect() {
        return atmosphereLightScheme != null && atmosphereLightScheme.hasEffect();
    }

    /**
     * True if either scheme reports an effect; the atmosphere check runs first and short-circuits.
     */
    public boolean hasAnyEffect() {
        return hasAtmosphereLightEffect() || hasFaceLightEffect();
    }

    /**
     * 当前选中的脸光模型
     */
    public FaceLightScheme selectedFaceLightScheme() {
        // Only one face scheme is stored, so the selection is that field.
        return faceLightScheme;
    }
}

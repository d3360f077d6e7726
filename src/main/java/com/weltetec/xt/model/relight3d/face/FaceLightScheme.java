/*
 * Describes face lighting as a blend amount, a vibrance setting and a list of directional sources,
 * each carrying a region card. Both factories build the same single white source pointing along -z
 * with an inactive 0.1 by 0.1 card. The still default blends at 0.5, while the video default
 * blends at 0, so it counts as used but has no visible effect. hasEffect and usedEffect differ
 * only in whether blendPercentage is checked, and instanceCopy copies each source through its own
 * instanceCopy.
 */
package com.weltetec.xt.model.relight3d.face;

import app.util.CollectionUtils;

import java.util.Collections;
import java.util.List;

public class FaceLightScheme {
    /**
     * Field initialisers give a bare new instance full blend (1) and vibrance 1 but no sources, so
     * its hasEffect stays false until lightSourceArray is set.
     */
    public boolean disabled = false;
    public float blendPercentage = 1f;
    public boolean useVibrance = true;
    public float vibrance = 1f;
    public List<FaceLightDirectionalLightSource> lightSourceArray;

    public static FaceLightScheme makeDefaultOne() {
        FaceLightScheme faceLightScheme = new FaceLightScheme();
        faceLightScheme.disabled = false;
        faceLightScheme.blendPercentage = 0.5f;
        faceLightScheme.useVibrance = true;
        faceLightScheme.vibrance = 1f;

        FaceLightDirectionalLightSource faceLightDirectionalLightSource = new FaceLightDirectionalLightSource();
        faceLightDirectionalLightSource.dir = new float[]{0f, 0f, -1f};
        faceLightDirectionalLightSource.color = new float[]{1f, 1f, 1f};
        faceLightDirectionalLightSource.intensity = 1.3f;
        faceLightDirectionalLightSource.ambientIntensity = 0.5f;
        faceLightDirectionalLightSource.softness = 0.3f;

        FaceLightRegionCard faceLightRegionCard = new FaceLightRegionCard();
        faceLightRegionCard.activate = false;
        // Overrides the card constructor's 0.05 default size.
        faceLightRegionCard.width = 0.1f;
        faceLightRegionCard.height = 0.1f;
        faceLightRegionCard.rotation = 0f;
        faceLightDirectionalLightSource.regionCard = faceLightRegionCard;

        // singletonList is fixed-size, so adding or removing sources on it throws
        // UnsupportedOperationException; replace the list instead.
        faceLightScheme.lightSourceArray = Collections.singletonList(faceLightDirectionalLightSource);

        return faceLightScheme;
    }

    public static FaceLightScheme makeVideoDefaultOne() {
        FaceLightScheme faceLightScheme = new FaceLightScheme();
        faceLightScheme.disabled = false;
        // A blend of 0 keeps hasEffect false, since 0 is not above 0.001, while usedEffect stays
        // true.
        faceLightScheme.blendPercentage = 0f;
        faceLightScheme.useVibrance = true;
        faceLightScheme.vibrance = 1f;

        FaceLightDirectionalLightSource faceLightDirectionalLightSource = new FaceLightDirectionalLightSource();
        faceLightDirectionalLightSource.dir = new float[]{0f, 0f, -1f};
        faceLightDirectionalLightSource.color = new float[]{1f, 1f, 1f};
        faceLightDirectionalLightSource.intensity = 1.3f;
        faceLightDirectionalLightSource.ambientIntensity = 0.5f;
        faceLightDirectionalLightSource.softness = 0.3f;

        FaceLightRegionCard faceLightRegionCard = new FaceLightRegionCard();
        faceLightRegionCard.activate = false;
        faceLightRegionCard.width = 0.1f;
        faceLightRegionCard.height = 0.1f;
        faceLightRegionCard.rotation = 0f;
        faceLightDirectionalLightSource.regionCard = faceLightRegionCard;

        faceLightScheme.lightSourceArray = Collections.singletonList(faceLightDirectionalLightSource);

        return faceLightScheme;
    }

    public boolean hasEffect() {
        // With the 0.001 threshold, a blend of 0.0005 counts as off.
        return !disabled && blendPercentage > 0.001 && lightSourceArray != null && lightSourceArray.size() > 0;
    }

    public FaceLightScheme instanceCopy() {
        FaceLightScheme faceLightScheme = new FaceLightScheme();
        faceLightScheme.disabled = this.disabled;
        faceLightScheme.blendPercentage = this.blendPercentage;
        faceLightScheme.useVibrance = this.useVibrance;
        faceLightScheme.vibrance = this.vibrance;
        faceLightScheme.lightSourceArray = CollectionUtils.map(this.lightSourceArray,
                FaceLightDirectionalLightSource::instanceCopy);
        return faceLightScheme;
    }

    public boolean usedEffect() {
        return !disabled && lightSourceArray != null && lightSourceArray.size() > 0;
    }
}

/*
 * Combines a brightness-limited base with Gaussian-blurred and rotated-blur copies through four
 * opacity-controlled blend layers. Opacities are derived from two stored values, softness and
 * opacity. Every change to either value reapplies all four layer opacities through
 * updateOpacities.
 */
package app.filter.presets;

import effect.shader.LensLightBrightnessFilter;
import app.effect.pipeline.EffectPipeline;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class MultiLayerFilterGroup extends FilterPipeline
{
    public RotatedBlurGroup overlayFilter;

    public LensLightBrightnessFilter baseFilter;

    public OpacityFilterGroup layerA;
    public OpacityFilterGroup layerB;
    public OpacityFilterGroup layerC;
    public OpacityFilterGroup layerD;

    public float softness = .55f;
    /**
     * These defaults reach the layers only after setSoftness or setOpacity calls updateOpacities,
     * because the constructor does not apply them.
     */
    public float opacity  = 1;

    public final EffectPipeline lookup;

    public MultiLayerFilterGroup(
        PipelineStage pipelineStage,
        EffectPipeline lookup
    )
    {
        super(pipelineStage);

        // lookup must be set before initFilters, which fetches the blend effects from it.
        this.lookup = lookup;

        initFilters();
    }

    public void setSoftness(float softness) {
        this.softness = softness;
        updateOpacities();
    }

    public void setBrightness(float brightness) {
        baseFilter.setMinLimit(brightness);
    }

    public final void initFilters(
    ){
        baseFilter = new LensLightBrightnessFilter();

        var baseView = new FilterGroup2(stage, baseFilter);

        var blurExpand = new DualChannelFilter(stage);
        blurExpand.setIntensity(7);

        // layers B and C share one blend effect
        var sharedBlend = lookup.getOrCreateEffect(9);
        layerB = new OpacityFilterGroup(stage, sharedBlend);
        layerC = new OpacityFilterGroup(stage, sharedBlend);

        var blendA = lookup.getOrCreateEffect(10);
        layerA = new OpacityFilterGroup(stage, blendA);

        var blendD = lookup.getOrCreateEffect(3);
        layerD = new OpacityFilterGroup(stage, blendD);

        overlayFilter = new RotatedBlurGroup(stage);
        overlayFilter.setMode(2);
        // Shade 0.25 gives the inner Gaussian a sigma of (0.25*20+1)/3 = 2.
        overlayFilter.setShade(.25f);

        // The blurred base becomes layerB's second input, and layerB also gets a main input
        // through connect. layerB feeds layerC's main input. addStage on blurExpand reuses the
        // blur as layerC's second input. layerC feeds layerA. addStage on baseView sends the
        // brightness result through the rotated blur, which becomes layerA's second input. layerA
        // feeds layerD, and addStage on overlayFilter reuses the rotated blur as layerD's second
        // input.
        connect(baseView, "inputImageTexture")
            .connectNext(blurExpand, "inputImageTexture")
            .connectNext(layerB,  "inputImageTexture2")
            .connect(layerB,  "inputImageTexture")
            .connectNext(layerC,  "inputImageTexture")
            .addStage   (blurExpand)
            .connectNext(layerC,  "inputImageTexture2")
            .connectNext(layerA,  "inputImageTexture")
            .addStage   (baseView)
            .connectNext(overlayFilter, "inputImageTexture")
            .connectNext(layerA, "inputImageTexture2")
            .connectNext(layerD, "inputImageTexture")
            .addStage   (overlayFilter)
            .connectNext(layerD, "inputImageTexture2")
            .build();
    }

    public final void updateOpacities(
    ){
        // Only layers B and C scale with opacity; A and D follow softness alone. With the defaults
        // (softness 0.55, opacity 1), B and C get 0.55, A gets 0.275 and D gets 0.55.
        layerB.setOpacity(opacity * softness);
        layerC.setOpacity(opacity * softness);
        layerA.setOpacity(softness * .5f);
        layerD.setOpacity(softness * 1);
    }

    public void setOpacity(float opacity)
    {
        this.opacity = opacity;
        updateOpacities();
    }

    public void setHue(float angle) {
        // The angle is negated before it is passed on, so the blur turns the opposite way to the
        // given value.
        overlayFilter.setAngle(-angle);
    }

    public void setContrast(float sharpness)
    {
        // For example, 0.5 gives a blur radius of 2.
        overlayFilter.setRadius(
            sharpness * 4);
    }
}

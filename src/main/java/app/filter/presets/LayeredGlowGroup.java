/*
 * Layers a brightness-extracted and blurred glow over the image through three opacity-controlled
 * blend layers, with a rotated motion blur feeding two of them. Blend effects are fetched by
 * numeric id from the shared EffectPipeline. Setters adjust layer opacity, blur direction and blur
 * radius after construction.
 */
package app.filter.presets;

import effect.shader.LensLightBrightnessFilter;
import app.effect.pipeline.EffectPipeline;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class LayeredGlowGroup extends FilterPipeline
{
    public RotatedBlurGroup rotator;

    public OpacityFilterGroup layerA, layerB, layerC;

    public final EffectPipeline lookup;

    public LayeredGlowGroup(
        PipelineStage pipelineStage,
        EffectPipeline lookup
    )
    {
        super(pipelineStage);

        // lookup must be assigned before initFilters runs, because initFilters fetches the blend
        // effects from it.
        this.lookup = lookup;

        initFilters();
    }

    public final void initFilters(
    ){
        var baseFilter = new LensLightBrightnessFilter();

        var baseStage = new FilterGroup2(stage, baseFilter);

        var blurExpand = new DualChannelFilter(stage);
        blurExpand.setIntensity(7);

        var blendA = lookup.getOrCreateEffect(
            9
        );
        layerA = new OpacityFilterGroup(stage, blendA);

        layerB = new OpacityFilterGroup(stage,
            lookup.getOrCreateEffect(4)
        );
        var blendD = lookup.getOrCreateEffect(3);
        layerC = new OpacityFilterGroup(stage, blendD);

        rotator = new RotatedBlurGroup(stage);
        // Shade 0.5 gives the inner Gaussian a sigma of (0.5*20+1)/3, about 3.67.
        rotator.setShade(.5f);
        rotator.setMode(1);

        // The blurred brightness result becomes layerA's second input, and layerA's main input is
        // attached through connect. layerA then feeds the rotated blur, whose result is layerB's
        // second input. addStage continues the chain from layerA, so layerA also becomes layerB's
        // main input. layerB then feeds layerC. addStage on rotator reuses the rotated blur as
        // layerC's second input.
        connect(baseStage, "inputImageTexture")

            .connectNext(blurExpand, "inputImageTexture")
            .connectNext(layerA, "inputImageTexture2")
            .connect    (layerA, "inputImageTexture")

            .connectNext(rotator, "inputImageTexture")
            .connectNext(layerB, "inputImageTexture2")
            .addStage(layerA)

            .connectNext(layerB, "inputImageTexture")
            .connectNext(layerC, "inputImageTexture")
            .addStage(rotator)
            .connectNext(layerC, "inputImageTexture2")

            .build();
    }

    public void setOpacity(float opacity)
    {
        layerA.setOpacity(opacity);
        layerB.setOpacity(opacity);
        // For example, opacity 1 gives layers A and B full opacity and layer C 0.6.
        layerC.setOpacity(opacity * .6f);
    }

    public void setAngle(float angle) {
        // The value is a fraction of a full turn: 0.25 becomes a direction of about 1.571 radians.
        rotator.setAngle(angle);
    }

    public void setSharpness(float sharpness)
    {
        // Sharpness 0 gives radius 0.5, and sharpness 1 gives 2.5.
        rotator.setRadius(
            0.5f + 2 * sharpness);
    }
}

/*
 * Chains four preset stages into one pipeline, each feeding the next stage's inputImageTexture.
 * The order is the soft-light bloom group, then the sharpen group, the tone-curve stage and the
 * exposure stage. Each setter forwards one value to the matching stage. The setters dereference
 * the stage fields directly, so they rely on the constructor having built the stages first.
 */
package app.filter.presets;

import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class CompositeFilterGroup extends FilterPipeline
{
    public SoftLightFilterGroup bloomStage;
    public ToneCurveFilter toneStage;
    public SharpenGroup sharpenStage;
    public ExposureFilter exposureStage;

    public CompositeFilterGroup(
        final PipelineStage pipelineStage
    ){
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        bloomStage    = new SoftLightFilterGroup(stage);
        toneStage     = new ToneCurveFilter(stage);
        sharpenStage  = new SharpenGroup(stage);
        exposureStage = new ExposureFilter(stage);

        // The chain order differs from the field order: sharpening runs before the tone curve, and
        // exposure is applied last to the combined result.
        connect(bloomStage, "inputImageTexture")
            .connectNext(sharpenStage,  "inputImageTexture")
            .connectNext(toneStage,     "inputImageTexture")
            .connectNext(exposureStage, "inputImageTexture")
            .build();
    }

    public void setSharpness(float sharpness) {
        sharpenStage.setSharpness(sharpness);
    }

    public void setIntensity(float intensity) {
        bloomStage.setIntensity(intensity);
    }

    public void setStrength(float strength) {
        toneStage.setStrength(strength);
    }

    public void setExposure(float exposure) {
        exposureStage.setExposure(exposure);
    }
}

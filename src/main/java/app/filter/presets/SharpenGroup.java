/*
 * Sharpens with an unsharp mask. The input is blurred by a two-pass Gaussian with a fixed sigma of
 * 2.2, and the sharpen pass combines the input with that blurred copy. setSharpness forwards its
 * value directly to the mask's intensity.
 */
package app.filter.presets;

import effect.shader.UnsharpMaskFilter;
import app.gl.model.GlTexture;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class SharpenGroup extends FilterPipeline
{
    public UnsharpMaskFilter sharpenFilter;

    /**
     * This override only delegates to FilterPipeline, so binding behaves as in the parent.
     */
    @Override
    public void bindTexture(String uniformName, GlTexture texture) {
        super.bindTexture(uniformName, texture);
    }

    public SharpenGroup(
        PipelineStage pipelineStage
    ) {
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        var stageFilter = new DualChannelFilter(stage);
        // The blur strength is fixed here; only the mask intensity can be changed afterwards.
        stageFilter.setIntensity(2.2f);

        sharpenFilter = new UnsharpMaskFilter();

        var sharpenStage = new FilterGroup2(stage, sharpenFilter);

        // the sharpen pass gets the original image and its blurred copy as second input
        connect(sharpenStage, "inputImageTexture")
            .connect(stageFilter, "inputImageTexture")
            .connectNext(sharpenStage, "inputImageTexture2")
            .build();
    }

    public void setSharpness(float sharpness) {
        sharpenFilter.setIntensity(sharpness);
    }
}

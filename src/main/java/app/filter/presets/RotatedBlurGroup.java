/*
 * Runs a motion blur and then a two-pass Gaussian blur, chained through inputImageTexture. The
 * setters translate preset values. The angle is taken as a fraction of a full turn and converted
 * to radians. The mode becomes the sample count, and the shade becomes the Gaussian sigma through
 * (shade*20+1)/3.
 */
package app.filter.presets;

import effect.shader.LensLightMotionBlurFilter;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class RotatedBlurGroup extends FilterPipeline
{
    public LensLightMotionBlurFilter blurFilter;
    public DualChannelFilter colorFilter;

    public RotatedBlurGroup(
        PipelineStage pipelineStage
    ) {
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        colorFilter = new DualChannelFilter(stage);

        blurFilter = new LensLightMotionBlurFilter();

        var blurGroup = new FilterGroup2(stage, blurFilter);

        connect(blurGroup, "inputImageTexture")
            .connectNext(colorFilter, "inputImageTexture")
            .build();
    }

    public void setRadius(float radius) {
        blurFilter.setIntensity(radius);
    }

    public void setAngle(float angle) {
        // For example, angle 0.25 gives 0.25*2π, about 1.571 radians.
        blurFilter.setDirection((float) (angle * Math.PI * 2));
    }

    public void setMode(int mode) {
        blurFilter.setSamples(mode);
    }

    public void setShade(float shade) {
        // Shade 0 gives a sigma of about 0.33, and shade 1 gives 7.
        colorFilter.setIntensity((shade * 20 + 1) / 3f);
    }
}

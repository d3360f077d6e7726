/*
 * Builds a glow from three chained passes: glow, stride blur and stride. Their result becomes the
 * second input of a screen blend, whose main input is attached separately through connect.
 * setIntensity sets the strength of both the glow pass and the blend from one value.
 */
package app.filter.presets;

import effect.shader.GlowFilter;
import effect.shader.ScreenBlendFilter;
import effect.shader.StrideBlurFilter;
import effect.shader.StrideFilter;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class SoftLightFilterGroup extends FilterPipeline
{
    public GlowFilter firstFilter;
    public StrideBlurFilter secondFilter;
    public StrideFilter thirdFilter;
    public ScreenBlendFilter fourthFilter;

    public float intensity;

    public SoftLightFilterGroup(
        PipelineStage pipelineStage
    ){
        super(pipelineStage);
        // createFilters must run first, because initFilters reads the filter fields when it wraps
        // them into graph nodes.
        createFilters();
        initFilters();
    }

    public final void initFilters(
    ){
        // The blend node is held in a variable because it is wired twice. The other nodes are
        // created inline because each one is used only once.
        var screenBlendNode = new FilterGroup2(stage, fourthFilter);

                    connect(new FilterGroup2(stage, firstFilter), "inputImageTexture")
            .connectNext(new FilterGroup2(stage, secondFilter),   "inputImageTexture")
            .connectNext(new FilterGroup2(stage, thirdFilter),    "inputImageTexture")
            .connectNext(screenBlendNode, "inputImageTexture2")
            .connect(screenBlendNode, "inputImageTexture")
            .build();
    }

    public final void createFilters(
    ){
        firstFilter  = new GlowFilter();
        secondFilter = new StrideBlurFilter();
        thirdFilter  = new StrideFilter();
        fourthFilter = new ScreenBlendFilter();
    }

    public void setIntensity(float intensity)
    {
        this.intensity = intensity;

        firstFilter.setStrength(intensity);
        fourthFilter.setStrength(this.intensity);
    }
}

/*
 * Builds a two-pass Gaussian blur: a vertical pass followed by a horizontal pass. Each pass is
 * wrapped in its own FilterGroup2 node, and the two nodes are chained through inputImageTexture.
 * setIntensity gives both passes the same sigma, so the blur has the same strength in both
 * directions.
 */
package app.filter.presets;

import app.sticker.face2.glow.GaussianHorizontalFilter;
import app.sticker.face2.glow.GaussianVerticalFilter;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.PipelineStage;

public class DualChannelFilter extends FilterPipeline
{
    public GaussianVerticalFilter firstChannel;
    public GaussianHorizontalFilter secondChannel;

    public DualChannelFilter(
        PipelineStage pipelineStage
    ) {
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        firstChannel = new GaussianVerticalFilter();
        // Each pass is initialised right after it is created, before it is wrapped into a graph
        // node.
        firstChannel.init();

        secondChannel = new GaussianHorizontalFilter();
        secondChannel.init();

        var stageView = new FilterGroup2(stage, firstChannel);
        var blurView = new FilterGroup2(stage, secondChannel);

        connect(stageView, "inputImageTexture")
            .connectNext(blurView, "inputImageTexture")
            .build();
    }

    public void setIntensity(float intensity) {
        firstChannel.setSigma(intensity);
        secondChannel.setSigma(intensity);
    }
}

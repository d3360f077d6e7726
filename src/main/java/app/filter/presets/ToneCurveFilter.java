/*
 * Applies a GrainFilter pass through a FrameCallback, passing it a two-element points array and
 * the viewport size. The pipeline has one node, which wraps the callback. Each render looks up the
 * input texture by the filter's uniform location and skips the frame if nothing is bound there.
 * setStrength rewrites only the first element of points, so a change reaches the next render
 * without rebuilding the graph.
 */
package app.filter.presets;

import app.filter.tone.GrainFilter;
import app.gl.model.GlTexture;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.FrameCallback;
import app.media.render.graph.FrameCallbacks;
import app.media.render.graph.PipelineStage;

import java.util.Map;

public class ToneCurveFilter extends FilterPipeline
{
    public float[] points;
    public GrainFilter curve;

    public ToneCurveFilter(
        PipelineStage pipelineStage
    ) {
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        points = new float[]{ 0, .25f };

        curve = new GrainFilter();

        var curveGroup = new FilterGroup2(stage, callback);

        connect(curveGroup, "inputImageTexture").build();
    }

    public void setStrength(float strength) {
        // Strength 1 gives 0.2, and strength 0.5 gives 0.1. This relies on initFilters having
        // created the array during construction.
        points[0] = .2f * strength;
    }

    /**
     * Field initialisers run before the constructor body, so this callback exists when initFilters
     * wraps it. It reads curve and points only at render time.
     */
    public final FrameCallback callback = new FrameCallback()
    {
        @Override
        public void render(
            Map<Integer, GlTexture> uniformHandles,
            int viewportWidth,
            int viewportHeight
        )
        {
            var inputTexture = uniformHandles.get(
                curve.getUniformLocation("inputImageTexture")
            );

            if (inputTexture == null) {
                return;
            }

            curve.apply(
                inputTexture.getTextureId() ,
                points, viewportWidth, viewportHeight
            );
        }

        @Override
        public int getProgramId() {
            return curve.programId;
        }

        @Override
        public void release() {
            // The GrainFilter is created by this stage, so this callback releases it, unlike
            // OpacityRenderer, whose filter is passed in.
            curve.release();
        }

        @Override
        public boolean isValid() {
            return FrameCallbacks.isValid(this);
        }
    };
}

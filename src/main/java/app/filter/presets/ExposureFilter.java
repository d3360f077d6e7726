/*
 * Renders one pass through a custom FrameCallback that draws the input with a SharpenPass. The
 * stored exposure value drives that pass's sharpness setting. The pipeline has a single
 * FilterGroup2 node built around the callback. On each render, the callback finds the input
 * texture by the pass's uniform location, sizes the pass to the viewport and draws a quad.
 * setExposure only stores the value, so the change takes effect on the next render.
 */
package app.filter.presets;

import android.opengl.GLES20;
import filter.render.pass.SharpenPass;
import app.gl.model.GlTexture;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FilterPipeline;
import app.media.render.graph.FrameCallback;
import app.media.render.graph.FrameCallbacks;
import app.media.render.graph.PipelineStage;

import java.util.Map;

public class ExposureFilter extends FilterPipeline
{
    public SharpenPass processor;
    public float exposure;

    public ExposureFilter(
        PipelineStage pipelineStage
    ) {
        super(pipelineStage);
        initFilters();
    }

    public final void initFilters(
    ){
        processor = new SharpenPass();

        var curveGroup = new FilterGroup2(stage, callback);

        connect(curveGroup, "inputImageTexture").build();
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    /**
     * Field initialisers run before the constructor body, so this callback already exists when
     * initFilters wraps it. It reads processor only at render time.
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
            // Textures are keyed by GL uniform location, so the key is resolved from the pass's
            // program on each frame.
            var inputTexture = uniformHandles.get(
                GLES20.glGetUniformLocation(
                    processor.getProgramId(),
                    "inputImageTexture"
                )
            );

            // If nothing is bound under that location, the frame is skipped without drawing.
            if (inputTexture == null) {
                return;
            }

            processor.setImageSize(viewportWidth, viewportHeight);
            // maps exposure from [-1, 1] to [0, 1]
            processor.setSharpness((exposure + 1) / 2);
            // With the mapping above, exposure 0 gives sharpness 0.5 and exposure -1 gives 0.
            processor.drawQuad(inputTexture.getTextureId());
        }

        @Override
        public int getProgramId() {
            return processor.getProgramId();
        }

        @Override
        public void release() {
            processor.release();
        }

        @Override
        public boolean isValid() {
            return FrameCallbacks.isValid(this);
        }
    };
}

/*
 * Wraps a BlendFilter in a FilterGroup2 node and adds an OpacityRenderer callback to it. On each
 * render, the callback writes the stored opacity into the filter's opacity uniform as a single
 * float and then draws. The callback does not read the textures map, so texture binding is left to
 * the filter and the surrounding graph.
 */
package app.filter.presets;

import app.sticker.face2.BlendFilter;
import app.gl.model.GlTexture;
import app.media.render.graph.FilterGroup2;
import app.media.render.graph.FrameCallback;
import app.media.render.graph.FrameCallbacks;
import app.media.render.graph.PipelineStage;

import java.util.Map;

public class OpacityFilterGroup extends FilterGroup2
{
    public final OpacityRenderer opacityRenderer;

    public OpacityFilterGroup(
        PipelineStage pipelineStage,
        BlendFilter blendFilter
    ) {
        super(pipelineStage);

        opacityRenderer = new OpacityRenderer(blendFilter);
        addCallback(opacityRenderer);
    }

    public void setOpacity(float opacity) {
        opacityRenderer.setOpacity(opacity);
    }

    public static class OpacityRenderer implements FrameCallback
    {
        public final BlendFilter filter;

        /**
         * Starts at 0 until setOpacity is called.
         */
        public float opacity;

        public OpacityRenderer(BlendFilter filterPass)
        {
            filter = filterPass;
        }

        @Override
        public void render(
            Map<Integer, GlTexture> textures,
            int viewportWidth,
            int viewportHeight
        ){
            // The uniform is set right before each draw. Several renderers that share one
            // BlendFilter therefore each apply their own opacity.
            filter.setUniform("opacity", "1f", opacity);
            filter.draw();
        }

        public void setOpacity(float opacity) {
            this.opacity = opacity;
        }

        @Override
        public int getProgramId() {
            return filter.programId;
        }

        /**
         * This is empty, so the BlendFilter passed in, which may be shared between groups, is not
         * released here.
         */
        @Override
        public void release() {
        }

        @Override
        public boolean isValid() {
            return FrameCallbacks.isValid(this);
        }
    }
}

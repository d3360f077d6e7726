package app.media.render.graph;

import app.gl.model.GlTexture;

/**
 * Where a filter graph draws: the size of its outputs, and their targets.
 */
public interface PipelineStage {
    int getWidth();

    int getHeight();

    /**
     * A new texture of this size, bound as the render target; the caller owns it.
     */
    GlTexture acquire(int width, int height);

    /**
     * Unbinds the target bound by acquire.
     */
    void release();
}

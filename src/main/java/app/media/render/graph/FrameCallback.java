package app.media.render.graph;

import app.gl.model.GlTexture;

import java.util.Map;

/**
 * One program drawn by a FilterGroup2. render gets the node's input textures keyed by the
 * location of the sampler uniform they are bound to, with the program in use, the inputs bound and
 * the node's output target bound.
 */
public interface FrameCallback {
    void render(Map<Integer, GlTexture> inputs, int width, int height);

    int getProgramId();

    void release();

    /**
     * A callback whose program is missing is skipped.
     */
    default boolean isValid() {
        return FrameCallbacks.isValid(this);
    }

    default boolean isEnabled() {
        return FrameCallbacks.isEnabled(this);
    }
}

/*
 * Contract for a render pass: setup and teardown, size updates, parameter application, and
 * rendering an input texture into an output texture.
 */
package gl.effect;

import java.nio.FloatBuffer;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public interface Effect {

    void init();

    void destroy();

    void onSizeChanged(int width, int height);

    GlTexture render(TextureManager textureManager, GlTexture input, FloatBuffer vertexBuffer, FloatBuffer textureBuffer);

    void applyParams(EffectParams params);
}

/*
 * Adapts a GL filter into an Effect that draws into a fresh texture. render unpacks the input
 * texture's id and size and hands them to drawWithSize. drawWithSize allocates an output of the
 * same size, binds it as the render target, draws, and unbinds it before returning it.
 */
package gl.effect;

import java.nio.FloatBuffer;

import gl.filter.BaseGlFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class BaseEffect extends BaseGlFilter implements Effect {

    /**
     * The default ignores parameters; subclasses override it to read their own keys.
     */
    @Override
    public void applyParams(EffectParams params) {

    }

    public BaseEffect() {
    }

    public BaseEffect(String vertexShaderCode, String fragmentShaderCode) {
        super(vertexShaderCode, fragmentShaderCode);
    }

    @Override
    public GlTexture render(TextureManager textureManager, GlTexture input, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawWithSize(textureManager, input.getTextureId(), input.getWidth(), input.getHeight(), vertexBuffer, textureBuffer);
    }

    /**
     * Each call creates a new texture, so every pass hands the caller a distinct output.
     */
    public GlTexture drawWithSize(TextureManager textureManager, int input, int inputWidth, int inputHeight, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GlTexture output = textureManager.createTextureSized(inputWidth, inputHeight);
        textureManager.bindOutput(output);
        super.draw(input, vertexBuffer, textureBuffer);
        textureManager.unbindFramebuffer();
        return output;
    }
}

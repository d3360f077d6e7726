/*
 * Effect built from a fragment shader alone, drawing each input into a new texture of the same
 * size. The rest of the Effect contract is met by the inherited filter.
 */
package gl.effect;

import java.nio.FloatBuffer;

import gl.filter.ShaderGlFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class SinglePassEffect extends ShaderGlFilter implements Effect {

    public SinglePassEffect(String fragmentShaderCode) {
        super(fragmentShaderCode);
    }

    /**
     * Allocates the output, binds it as the target, draws, then unbinds it before returning it.
     */
    public GlTexture drawWithSize(TextureManager textureManager, int input, int inputWidth, int inputHeight, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GlTexture output = textureManager.createTextureSized(inputWidth, inputHeight);
        textureManager.bindOutput(output);
        super.draw(input, vertexBuffer, textureBuffer);
        textureManager.unbindFramebuffer();
        return output;
    }

    @Override
    public GlTexture render(TextureManager textureManager, GlTexture input, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawWithSize(textureManager, input.getTextureId(), input.getWidth(), input.getHeight(), vertexBuffer, textureBuffer);
    }
}

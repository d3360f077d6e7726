/*
 * Renders the glitch shader named by the layer into the shared lookup framebuffer 0, then blends
 * that result with the original frame into output.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectShader;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class ShaderProcessor extends LayerRenderer {
    public ShaderProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderShader(texture, viewportWidth, viewportHeight, (EffectShader) layer, output);
    }

    public int renderShader(int texture, int viewportWidth, int viewportHeight, EffectShader layer, TextureFramebuffer output) {
        // Lookup 0 is shared with TextProcessor and PrequelProcessor, so its content lasts only
        // until the next pass that draws into it.
        TextureFramebuffer scratch = this.context.getOrCreateLookup(0);
        applyViewport(viewportWidth, viewportHeight, scratch);
        this.context.getGlitchEffect(layer.shaderName).renderTexture(texture);
        int scratchTexture = finishRender(scratch);
        return renderBlended(texture, scratchTexture, viewportWidth, viewportHeight, layer, output);
    }
}

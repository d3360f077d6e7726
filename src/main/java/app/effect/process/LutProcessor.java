/*
 * Applies a colour lookup table image to the frame, and skips the lookup entirely when the layer's
 * resolved strength is zero.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectLut;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

public class LutProcessor extends LayerRenderer {
    public LutProcessor(EffectPipeline pipeline) {
        super(pipeline);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        return renderLut(texture, viewportWidth, viewportHeight, (EffectLut) layer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    public int renderLut(int texture, int viewportWidth, int viewportHeight, EffectLut layer, TextureFramebuffer output) {
        // Zero strength copies the input through renderSolid without loading or sampling the LUT
        // image.
        if (resolveStrength(layer) == 0.0f) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        applyViewport(viewportWidth, viewportHeight, output);
        int lutTexture = this.context.findOrLoadTexture(layer.getMaterialPath(layer.imageName));
        // The LUT texture is found or loaded from the material path of imageName. The amount is
        // layer intensity times resolved strength times the evaluated intensity, so 0.8 × 0.5 ×
        // 1.0 gives 0.4.
        this.context.getFilterEffect().drawDual(texture, lutTexture, layer.intensity * resolveStrength(layer) * layer.evaluateIntensity(), -0.05f);
        return finishRender(output);
    }
}

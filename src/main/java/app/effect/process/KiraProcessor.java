/*
 * Applies a KiraLayer's star glitter effect to a frame. renderLayerImpl wraps the incoming texture
 * and runs applyKira. It then copies the result into the output framebuffer through renderSolid
 * and drops its own reference. applyKira makes three passes: it copies the input into a fresh
 * surface, has the one KiraFilter draw over that surface, and copies the filter's result into a
 * second fresh surface that the caller owns and must release.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.KiraLayer;
import com.weltetec.xt.effect.manager.EffectManager;

import app.filter.kira.KiraFilter;
import app.effect.pipeline.EffectPipeline;
import app.filter.params.BufferUtils;
import app.filter2.ShowFilter;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class KiraProcessor extends GlLayerRenderer {
    /**
     * One filter instance is reconfigured on every call to applyKira and freed only in
     * releaseResources.
     */
    public final KiraFilter kiraRenderer = new KiraFilter();

    public KiraProcessor(EffectPipeline pipeline, TextureManager textureManager, EffectManager.EffectMode mode) {
        super(pipeline, textureManager, mode);
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        GlTexture input = GlTexture.wrap(texture, viewportWidth, viewportHeight);
        GlTexture glitched = applyKira(input, viewportWidth, viewportHeight, (KiraLayer) layer);
        int result = renderSolid(glitched.getTextureId(), viewportWidth, viewportHeight, output);
        // applyKira always returns a retained texture, so this release balances it once its pixels
        // have been drawn into output.
        glitched.release();
        return result;
    }

    @Override
    public void releaseResources() {
        this.kiraRenderer.release();
        super.releaseResources();
    }

    public final GlTexture applyKira(GlTexture input, int width, int height, KiraLayer layer) {
        GlTexture source = input.retain();
        // Without a layer the retained input comes back unchanged, and the caller still has to
        // release it.
        if (layer == null) {
            return source;
        }
        GlTexture target = createSurface(width, height);
        ShowFilter identity = this.context.getShowFilter();
        identity.draw(source.getTextureId(), BufferUtils.identityMatrix, null);
        endPass();
        // The input reference is dropped once its pixels have been copied into target.
        source.release();
        this.kiraRenderer.onSizeChanged(width, height);
        this.kiraRenderer.setAnimated(!isImageMode());
        this.kiraRenderer.setTint(layer.hsv);
        this.kiraRenderer.setMode(layer.kiraType);
        // The star count is scaled by the optional starNum parameter, which defaults to 1.0:
        // maxStarQuantity 40 with starNum 0.5 gives 20.
        this.kiraRenderer.setIntensity(layer.maxStarQuantity * getParamOr("starNum", 1.0f));
        this.kiraRenderer.setBrightness(0.0f);
        GlTexture kiraResult = GlTexture.wrap(this.kiraRenderer.drawFrame(width, height, target.getTextureId()), width, height).retain();
        target.release();
        // The second copy gives the caller a surface of its own, separate from the filter's
        // returned texture, which is released right after.
        GlTexture output = createSurface(width, height);
        ShowFilter show = this.context.getShowFilter();
        show.draw(kiraResult.getTextureId(), BufferUtils.identityMatrix, null);
        endPass();
        kiraResult.release();
        return output;
    }
}

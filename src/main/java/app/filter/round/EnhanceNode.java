/*
 * Applies an enhancement for the selected round and draws it into a fresh texture on each call to
 * process. On the first frame with enhancement on, the input runs through the animated pixel
 * filter, and the enhancer's output id is stored in enhanceCacheTexture. setRoundIndex,
 * resetAndSetRoundIndex and onRelease set that cache back to -1. onInit creates the helpers and
 * fetches the texture manager, and resetAndSetRoundIndexAsync runs it on the GL thread.
 */
package app.filter.round;

import com.weltetec.xt.model.image.RoundEnhanceInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.enhance.ImageEnhancer;
import app.filter2.ShowFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import gl.effect.shader.AnimatedPixelFilter;
import gl.effect.shader.EnhanceAnimFilter;

/**
 * Enhancement for one round. The enhanced texture is computed once and then reused until release
 * or until the round index is set again.
 */
public class EnhanceNode extends BaseFilter {
    public ImageEnhancer enhanceFilter;
    public ShowFilter sharpenRender;
    public final RenderContext renderHost;
    public AnimatedPixelFilter enhanceTexture;
    public EnhanceAnimFilter enhanceRender;

    public int roundIndex = -1;
    /**
     * -1 means nothing is cached. If enhance returns a negative id, the cache stays empty and the
     * next frame tries again.
     */
    public int enhanceCacheTexture = -1;
    /**
     * Read only when enhanceEnabled is true.
     */
    public float enhanceIntensity;
    public boolean enhanceEnabled;
    public TextureManager enhanceTarget;
    
    public EnhanceNode(RenderContext renderHost) {
        super(renderHost);
        this.renderHost = renderHost;
    }
    
    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
        enhanceCacheTexture = -1;
    }
    
    private void resetAndSetRoundIndex(int roundIndex) {
        onInit();
        this.roundIndex = roundIndex;
        enhanceCacheTexture = -1;
    }

    @Override
    public GlTexture process(GlTexture input, int dstW, int dstH) {
        // Retained so that every exit returns a reference for the caller to release.
        GlTexture tex = input.retain();
        if (roundIndex < 0) {
            return tex;
        }
        RoundEnhanceInfo roundEnhanceInfo = RoundPool.getInstance().getRoundEnhanceInfo(roundIndex);
        if (roundEnhanceInfo == null || !roundEnhanceInfo.enhance) {
            return tex;
        }
        // The enhanced texture is computed once and reused afterwards.
        if (enhanceCacheTexture < 0) {
            // On the frame that computes the cache, tex becomes the animated filter's output and
            // is passed to renderEnhance. On later frames tex stays the retained input.
            GlTexture processed = enhanceTexture.process(tex, dstW, dstH);
            tex.release();
            enhanceCacheTexture = enhanceFilter.enhance(processed.id(), dstW, dstH);
            tex = processed;
        }
        // If the enhancer gave no id, the processed texture itself becomes the source.
        int srcTexture = enhanceCacheTexture < 0 ? tex.id() : enhanceCacheTexture;
        GlTexture texEnhance = enhanceTarget.createTextureSized(dstW, dstH);
        enhanceTarget.bindOutput(texEnhance);
        // When enhancement is enabled, both textures and the intensity go to enhanceRender.
        // Otherwise the source is copied unchanged.
        if (enhanceEnabled) {
            enhanceRender.renderEnhance(tex, srcTexture, enhanceIntensity, dstW, 1.0f);
        } else {
            sharpenRender.draw(srcTexture, null, null);
        }
        enhanceTarget.unbindFramebuffer();
        // Releasing tex after drawing leaves texEnhance as the only reference returned.
        tex.release();
        tex = texEnhance;
        return tex;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each helper is created once, so repeated calls only fill in the ones that are null.
        if (enhanceFilter == null) {
            enhanceFilter = new ImageEnhancer();
            enhanceFilter.prepare(true);
        }
        if (sharpenRender == null) {
            sharpenRender = new ShowFilter();
        }

        if (enhanceTarget == null) {
            enhanceTarget = renderHost.getTextureManager();
        }
        if (enhanceTexture == null) {
            enhanceTexture = new AnimatedPixelFilter(renderHost);
            enhanceTexture.setEnabledAsync(true);
        }
        if (enhanceRender == null) {
            enhanceRender = new EnhanceAnimFilter();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Clearing the index makes process return the input until a new index is set.
        roundIndex = -1;
        enhanceCacheTexture = -1;
        if (enhanceFilter != null) {
            enhanceFilter.release();
            enhanceFilter = null;
        }
        if (sharpenRender != null) {
            sharpenRender.release();
            sharpenRender = null;
        }

        if (enhanceTexture != null) {
            enhanceTexture.onRelease();
            enhanceTexture = null;
        }
        if (enhanceRender != null) {
            enhanceRender.release();
            enhanceRender = null;
        }
    }

    public void setRoundIndexAsync(int roundIndex) {
        postToWorker(() -> setRoundIndex(roundIndex));
    }
    
    public void resetAndSetRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> resetAndSetRoundIndex(roundIndex));
    }

    public void setEnhanceIntensity(float enhanceIntensity) {
        this.enhanceIntensity = enhanceIntensity;
    }

    public void setEnhanceEnabled(boolean enhanceEnabled) {
        this.enhanceEnabled = enhanceEnabled;
    }
}

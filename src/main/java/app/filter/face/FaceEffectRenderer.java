package app.filter.face;

import android.graphics.RectF;

import app.beauty.effect.BlurPipeline;
import app.beauty.face2.BlendFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * Blurs the input frame and blends the blurred frame over the input.
 */
public class FaceEffectRenderer {
    public BlurPipeline smoothPass;
    public BlendFilter blendPass;
    public GlTexture cachedFrame;
    public RectF bounds;
    public TextureManager framePool;

    public FaceEffectRenderer() {
        if (smoothPass == null) {
            smoothPass = new BlurPipeline();
        }
        if (blendPass == null) {
            blendPass = new BlendFilter();
        }
    }

    /**
     * Blur the input (dropping the previous input's blur), then composite.
     *
     * @param input        input frame texture
     * @param blendMode    BlendFilter blend mode
     * @param width        target width
     * @param height       target height
     * @param opacity      blend opacity
     * @return             filtered texture
     */
    public GlTexture process(GlTexture input, int blendMode, int width, int height, float opacity) {
        // The previous input's blur is dropped, so every input is blurred afresh.
        releaseCache();
        if (cachedFrame == null || cachedFrame.getTextureId() < 0) {
            BlurPipeline blur = smoothPass;
            blur.setIntensity(6.0f);
            blur.setRatio(0.3f);
            // framePool must be set through setFramePool before the first call. bounds stays null
            // until setSize is called.
            blur.setTarget(framePool);
            cachedFrame = blur.blurScaled(input, width, height, bounds);
        }

        // A fresh pool texture is made on every call and is neither kept nor released here.
        GlTexture warped = framePool.createTextureSized(width, height);
        framePool.bindOutput(warped);
        blendPass.drawBlendFlag(input.getTextureId(), cachedFrame.getTextureId(), blendMode, opacity, false);
        framePool.unbindFramebuffer();
        return warped;
    }

    public void release() {
        if (smoothPass != null) {
            smoothPass.releasePasses();
            smoothPass = null;
        }
        if (blendPass != null) {
            blendPass.release();
            blendPass = null;
        }
        releaseCache();
    }

    public void releaseCache() {
        if (cachedFrame != null) {
            cachedFrame.release();
            cachedFrame = null;
        }
    }

    public void setSize(float w, float h) {
        if (bounds == null) {
            bounds = new RectF(0.0f, 0.0f, w, h);
        }
        // New bounds take effect at the next blur.
        bounds.set(0.0f, 0.0f, w, h);
    }

    public void setFramePool(TextureManager pool) {
        this.framePool = pool;
    }
}

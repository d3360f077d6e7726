package app.filter.face;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.BlendFilter;
import app.filter.effect.ExposureIntensityFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * Teeth whitening filter.
 * Applies a LUT-based color grade to brighten teeth areas.
 */
public class TeethWhitenFilter {
    public ExposureIntensityFilter lutApplier;
    public BlendFilter compositor;
    public int lutTextureId = -1;
    public GlTexture cachedTexture;
    public TextureManager framePool;

    public TeethWhitenFilter() {
        loadLut();
    }

    /**
     * Apply teeth whitening: grade the frame through the LUT into a per-size texture, then blend.
     *
     * @param input     input frame texture
     * @param blendMode BlendFilter blend mode
     * @param width     target width
     * @param height    target height
     * @param strength  blend strength
     * @return          filtered texture
     */
    public GlTexture process(GlTexture input, int blendMode, int width, int height, float strength) {
        // Each retain on the input is matched by a release below, so its count ends where it
        // started.
        GlTexture source = input.retain();

        if (cachedTexture != null && (cachedTexture.getWidth() != width || cachedTexture.getHeight() != height)) {
            cachedTexture.release();
            cachedTexture = null;
        }

        // The texture is made only when none exists or the size changed; later inputs of the same
        // size are graded into it again, until resize or releaseCachedTexture.
        if (cachedTexture == null || cachedTexture.getTextureId() < 0) {
            // framePool must be set through setFramePool before the first call.
            cachedTexture = framePool.createTextureSized(width, height);
        }
        // Apply LUT color grade to the whole frame
        source.retain();
        framePool.bindOutput(cachedTexture);
        lutApplier.drawDual(source.getTextureId(), lutTextureId, 1.0f, 0.0f);
        framePool.unbindFramebuffer();
        source.release();

        // Composite graded frame with original using blend mode
        GlTexture result = framePool.createTextureSized(width, height);
        // A fresh pool texture is made on every call and is neither kept nor released here.
        framePool.bindOutput(result);
        compositor.drawBlendFlag(source.getTextureId(), cachedTexture.getTextureId(), blendMode, strength, false);
        framePool.unbindFramebuffer();
        source.release();
        return result;
    }

    /**
     * Final, because the constructor calls it. It needs a current GL context on this thread.
     */
    public final void loadLut() {
        compositor = new BlendFilter();
        lutApplier = new ExposureIntensityFilter();
        Bitmap lutImage = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/teeth_lut.jpg");
        lutTextureId = GlUtil.loadTexture(lutImage);
        // Once uploaded, only lutTextureId is used, so the bitmap is recycled. The null check
        // covers a failed asset read.
        if (lutImage != null && !lutImage.isRecycled()) {
            lutImage.recycle();
        }
    }

    /**
     * Only drops the cache. w and h are not stored; the next process rebuilds at the size it is
     * given.
     */
    public void resize(int w, int h) {
        releaseCachedTexture();
    }

    public void release() {
        if (lutApplier != null) {
            lutApplier.release();
            lutApplier = null;
        }
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }
        // -1 marks that no LUT texture is held.
        if (lutTextureId != -1) {
            GlUtil.deleteTexture(lutTextureId);
            lutTextureId = -1;
        }
        releaseCachedTexture();
    }

    public void releaseCachedTexture() {
        if (cachedTexture != null) {
            cachedTexture.release();
            cachedTexture = null;
        }
    }

    public void setFramePool(TextureManager pool) {
        this.framePool = pool;
    }
}

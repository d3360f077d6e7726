/*
 * Runs a staged high-pass effect: a full-size first pass, a half-size separable Gaussian blur, a
 * BlurFilter pass combining the first pass with that blur, a second half-size blur, and a
 * HighPassBlurFilter blend into a new texture. Intermediate textures come from the shared
 * TextureManager and are released before apply returns, so the caller owns only the result.
 * setFramebufferManager and setMatrices must be called before apply, and release() drops the
 * filters.
 */
package effect.highlight;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.effect.GaussianBlurFilter;

/**
 * high-pass 滤镜流水线。
 */
public class HighPassPipeline {
    public TextureManager framebufferManager;
    public IntensityBlurFilter blurFilter;
    public BlurFilter blurTextureFilter;
    public HighPassBlurFilter highPassFilter;
    public GaussianBlurFilter directionalBlur;
    public float intensity = 0.5f;

    public HighPassPipeline() {
        initFilters();
    }

    public GlTexture apply(GlTexture inputTexture, int width, int height, float intensity) {
        // Falls back when the input has no GL texture (-1) or no manager is set; the input is
        // returned through retain() instead of a new texture.
        if (inputTexture.getTextureId() == -1 || framebufferManager == null) {
            return inputTexture.retain();
        }
        // The first pass's intensity is forced to 0, while the caller's intensity reaches only the
        // final blend.
        if (blurFilter != null) blurFilter.setIntensity(0f);
        if (highPassFilter != null) highPassFilter.setIntensity(intensity);
        GlTexture firstPassTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(firstPassTexture);
        // The input texture is bound as both textures of the first pass.
        blurFilter.setBlurTexture(inputTexture.getTextureId());
        blurFilter.draw(inputTexture.getTextureId());
        framebufferManager.unbindFramebuffer();
        GlTexture blurPassTexture = firstPassTexture;
        if (directionalBlur != null) {
            // Blur runs at half size with radius max(width, height) / 1000; for 1080x1920 that is
            // 1.92, so blurPass uses offsets 1.92/960 = 0.002 vertically and 1.92/540 ≈ 0.0036
            // horizontally.
            blurPassTexture = blurPass(firstPassTexture, width / 2, height / 2,
                Math.max(width, height) / 1000.0f);
        }
        GlTexture highPassBlurPassTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(highPassBlurPassTexture);
        if (blurTextureFilter != null) {
            blurTextureFilter.setBlurTexture(blurPassTexture.getTextureId());
            blurTextureFilter.draw(firstPassTexture.getTextureId());
        }
        framebufferManager.unbindFramebuffer();
        // Starts as firstPassTexture so the release checks at the end can tell whether blurPass
        // produced a separate texture.
        GlTexture highPassBlurredTexture = firstPassTexture;
        if (directionalBlur != null) {
            highPassBlurredTexture = blurPass(highPassBlurPassTexture, width / 2, height / 2,
                Math.max(width, height) / 1000.0f);
        }
        GlTexture resultTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(resultTexture);
        if (highPassFilter != null) {
            highPassFilter.setTextures(blurPassTexture.getTextureId(), highPassBlurredTexture.getTextureId());
            highPassFilter.draw(firstPassTexture.getTextureId());
        }
        framebufferManager.unbindFramebuffer();
        // firstPassTexture and highPassBlurPassTexture are always allocated here; the two blurred
        // textures are released only when they are distinct objects, which keeps firstPassTexture
        // from being released twice.
        framebufferManager.releaseTexture(firstPassTexture);
        framebufferManager.releaseTexture(highPassBlurPassTexture);
        if (blurPassTexture != firstPassTexture) framebufferManager.releaseTexture(blurPassTexture);
        if (highPassBlurredTexture != firstPassTexture) framebufferManager.releaseTexture(highPassBlurredTexture);
        return resultTexture;
    }

    /**
     * Separable Gaussian blur: a vertical pass (x offset 0, y offset radius/height) into a
     * temporary texture, then a horizontal pass (radius/width, 0) from it into the result. The
     * temporary is released and the returned texture belongs to the caller; directionalBlur and
     * framebufferManager must both be set.
     */
    public final GlTexture blurPass(GlTexture inputTexture, int width, int height, float radius) {
        GlTexture blurTempTexture = framebufferManager.createTextureSized(width, height);
        GlTexture blurTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(blurTempTexture);
        directionalBlur.applyGaussianPass(inputTexture.getTextureId(), 0f, radius / height);
        framebufferManager.unbindFramebuffer();
        framebufferManager.bindOutput(blurTexture);
        directionalBlur.applyGaussianPass(blurTempTexture.getTextureId(), radius / width, 0f);
        framebufferManager.unbindFramebuffer();
        framebufferManager.releaseTexture(blurTempTexture);
        return blurTexture;
    }

    /**
     * Called from the constructor; release() sets these fields to null, so calling initFilters
     * again is how they are rebuilt.
     */
    public final void initFilters() {
        blurFilter = new IntensityBlurFilter();
        blurTextureFilter = new BlurFilter();
        highPassFilter = new HighPassBlurFilter();
        directionalBlur = new GaussianBlurFilter();
    }

    /**
     * Each filter is released once and its field cleared, so a second release() call does nothing.
     */
    public void release() {
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (blurTextureFilter != null) {
            blurTextureFilter.release();
            blurTextureFilter = null;
        }
        if (highPassFilter != null) {
            highPassFilter.release();
            highPassFilter = null;
        }
        if (directionalBlur != null) {
            directionalBlur.release();
            directionalBlur = null;
        }
    }

    public void setFramebufferManager(TextureManager manager) {
        this.framebufferManager = manager;
    }

    /**
     * Sends the same matrices to all four filters; it has no null checks, so the filters must
     * exist.
     */
    public void setMatrices(float[] vertexMatrix, float[] textureMatrix) {
        blurFilter.updateVertices(vertexMatrix, textureMatrix);
        blurTextureFilter.updateVertices(vertexMatrix, textureMatrix);
        highPassFilter.updateVertices(vertexMatrix, textureMatrix);
        directionalBlur.updateVertices(vertexMatrix, textureMatrix);
    }
}

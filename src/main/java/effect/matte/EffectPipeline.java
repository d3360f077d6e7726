/*
 * Builds matte and highlight looks from a quarter-size copy of the image: texelStepPass makes a
 * base, multiScaleBlur is applied twice in cascade, and a full-size shader combines the original,
 * the base and both cascade outputs. applyMatteIntensity gives MatteIntensityFilter two float
 * strengths, while applyHighlightMatte gives MatteFilter two mask textures instead. Every pass
 * allocates its output from the shared TextureManager, and intermediates are released once their
 * last reader has drawn. setFramebufferManager and setMatrices must be called before either apply
 * method.
 */
package effect.matte;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.gpu.filter.BlurOffsetFilter;

/**
 * Matte 特效流水线。
 */
public class EffectPipeline {
    /**
     * All eight filters are created in the constructor and live until release(); none is ever
     * replaced.
     */
    public final BlurOffsetFilter gaussianBlur;
    public final TexelStepFilter texelStepFilter;
    public final SingleInputFilter singleInputFilter;
    public final EpsilonFilter epsilonFilter;
    public final TwoInputFilter twoInputFilter;
    public final ThreeInputFilter threeInputFilter;
    public final MatteIntensityFilter matteIntensityFilter;
    public final MatteFilter matteFilter;

    public TextureManager framebufferManager;

    public EffectPipeline() {
        gaussianBlur = new BlurOffsetFilter();
        texelStepFilter = new TexelStepFilter();
        singleInputFilter = new SingleInputFilter();
        epsilonFilter = new EpsilonFilter();
        twoInputFilter = new TwoInputFilter();
        threeInputFilter = new ThreeInputFilter();
        matteIntensityFilter = new MatteIntensityFilter();
        matteFilter = new MatteFilter();
    }

    public GlTexture applyMatteIntensity(GlTexture inputTexture, int width, int height,
                                         float matteIntensity, float highlightIntensity) {
        // Quarter-size working resolution: 1080x1920 gives 270x480, and each multiScaleBlur level
        // halves that again to 135x240. Because of integer division, a side below 8 pixels yields
        // a zero-size level.
        int smallerWidth = width / 4;
        int smallerHeight = height / 4;
        GlTexture texelStepOutput = texelStepPass(inputTexture, smallerWidth, smallerHeight);
        GlTexture firstCascadeOutput = multiScaleBlur(texelStepOutput, smallerWidth, smallerHeight);
        // The second cascade reads the first cascade's output rather than the base, so the blur
        // accumulates; both stay alive until the final draw reads them.
        GlTexture secondCascadeOutput = multiScaleBlur(firstCascadeOutput, smallerWidth, smallerHeight);
        GlTexture result = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(result);
        // Texture units receive the original, the base, the first cascade and the second cascade
        // in that order, plus the two strength uniforms.
        matteIntensityFilter.draw(inputTexture.getTextureId(), texelStepOutput.getTextureId(),
            firstCascadeOutput.getTextureId(), secondCascadeOutput.getTextureId(),
            matteIntensity, highlightIntensity);
        framebufferManager.unbindFramebuffer();
        // Only intermediates are released; inputTexture stays with the caller, and the caller owns
        // the returned result.
        framebufferManager.releaseTexture(texelStepOutput);
        framebufferManager.releaseTexture(firstCascadeOutput);
        framebufferManager.releaseTexture(secondCascadeOutput);
        return result;
    }

    /**
     * Same cascade as applyMatteIntensity, except that the final shader reads matteMask and
     * highlightMask; those masks are only read here and never released.
     */
    public GlTexture applyHighlightMatte(GlTexture inputTexture, int width, int height,
                                         GlTexture matteMask, GlTexture highlightMask) {
        int smallerWidth = width / 4;
        int smallerHeight = height / 4;
        GlTexture texelStepOutput = texelStepPass(inputTexture, smallerWidth, smallerHeight);
        GlTexture firstCascadeOutput = multiScaleBlur(texelStepOutput, smallerWidth, smallerHeight);
        GlTexture secondCascadeOutput = multiScaleBlur(firstCascadeOutput, smallerWidth, smallerHeight);
        GlTexture result = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(result);
        matteFilter.draw(inputTexture.getTextureId(), texelStepOutput.getTextureId(),
            firstCascadeOutput.getTextureId(), secondCascadeOutput.getTextureId(),
            matteMask.getTextureId(), highlightMask.getTextureId());
        framebufferManager.unbindFramebuffer();
        framebufferManager.releaseTexture(texelStepOutput);
        framebufferManager.releaseTexture(firstCascadeOutput);
        framebufferManager.releaseTexture(secondCascadeOutput);
        return result;
    }

    public final GlTexture blurDownsample(GlTexture inputTexture, int width, int height) {
        // Radius scales with size in half-pixel steps, floor(8 * size / 720) / 2, and is clamped
        // to at least 1. At 135x240 the height gives floor(2.67)/2 = 1.0 and the width gives
        // floor(1.5)/2 = 0.5, raised to 1.0, so the offsets are 1/240 and 1/135.
        float radius = (float) Math.floor(1.0f * 8.0f * (height * 1.0f) / 720.0f) / 2.0f;
        float radiusWidth = (float) Math.floor(1.0f * 8.0f * (width * 1.0f) / 720.0f) / 2.0f;
        radius = Math.max(radius, 1.0f);
        radiusWidth = Math.max(radiusWidth, 1.0f);
        GlTexture blurTempTexture = framebufferManager.createTextureSized(width, height);
        GlTexture firstPassTexture = framebufferManager.createTextureSized(width, height);
        // A vertical pass goes into blurTempTexture, then a horizontal pass into firstPassTexture;
        // the temporary is released and the second texture is returned to the caller.
        framebufferManager.bindOutput(blurTempTexture);
        gaussianBlur.drawBlur(inputTexture.getTextureId(), 0f, radius / height);
        framebufferManager.unbindFramebuffer();
        framebufferManager.bindOutput(firstPassTexture);
        gaussianBlur.drawBlur(blurTempTexture.getTextureId(), radiusWidth / width, 0f);
        framebufferManager.unbindFramebuffer();
        framebufferManager.releaseTexture(blurTempTexture);
        return firstPassTexture;
    }

    /**
     * This and the next four helpers each allocate a texture of the given size, render one filter
     * into it and return it unreleased for the caller to free.
     */
    public final GlTexture singleInputPass(GlTexture inputTexture, int width, int height) {
        GlTexture outputTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(outputTexture);
        singleInputFilter.draw(inputTexture.getTextureId());
        framebufferManager.unbindFramebuffer();
        return outputTexture;
    }

    public final GlTexture texelStepPass(GlTexture inputTexture, int width, int height) {
        GlTexture outputTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(outputTexture);
        // Passes the output size, so the texel step matches the texture being written rather than
        // the input.
        texelStepFilter.draw(inputTexture.getTextureId(), width, height);
        framebufferManager.unbindFramebuffer();
        return outputTexture;
    }

    public final GlTexture epsilonPass(GlTexture texture1, GlTexture texture2, int width, int height) {
        GlTexture outputTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(outputTexture);
        epsilonFilter.draw(texture1.getTextureId(), texture2.getTextureId());
        framebufferManager.unbindFramebuffer();
        return outputTexture;
    }

    public final GlTexture twoInputPass(GlTexture texture1, GlTexture texture2, int width, int height) {
        GlTexture outputTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(outputTexture);
        twoInputFilter.draw(texture1.getTextureId(), texture2.getTextureId());
        framebufferManager.unbindFramebuffer();
        return outputTexture;
    }

    public final GlTexture threeInputPass(GlTexture texture1, GlTexture texture2, GlTexture texture3,
                                          int width, int height) {
        GlTexture outputTexture = framebufferManager.createTextureSized(width, height);
        framebufferManager.bindOutput(outputTexture);
        threeInputFilter.draw(texture1.getTextureId(), texture2.getTextureId(), texture3.getTextureId());
        framebufferManager.unbindFramebuffer();
        return outputTexture;
    }

    /**
     * One blur level at half of width and height: two blurred versions of the input are made, one
     * blurred directly and one after SingleInputFilter, combined through EpsilonFilter and
     * TwoInputFilter, blurred again, and merged with the full-size input by ThreeInputFilter at
     * width x height.
     */
    public final GlTexture multiScaleBlur(GlTexture inputTexture, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        GlTexture smallTexture1 = blurDownsample(inputTexture, halfWidth, halfHeight);
        GlTexture originalTexture = singleInputPass(inputTexture, halfWidth, halfHeight);
        GlTexture smallTexture2 = blurDownsample(originalTexture, halfWidth, halfHeight);
        // originalTexture can go once smallTexture2 holds its blurred version.
        framebufferManager.releaseTexture(originalTexture);
        GlTexture epsilonTexture = epsilonPass(smallTexture1, smallTexture2, halfWidth, halfHeight);
        framebufferManager.releaseTexture(smallTexture2);
        GlTexture twoInputTexture = twoInputPass(smallTexture1, epsilonTexture, halfWidth, halfHeight);
        // smallTexture1 is kept through both the epsilon and the two-input pass because both read
        // it.
        framebufferManager.releaseTexture(smallTexture1);
        GlTexture scaledBlurTexture1 = blurDownsample(epsilonTexture, halfWidth, halfHeight);
        // epsilonTexture is released only after the two-input pass and its own blur have read it.
        framebufferManager.releaseTexture(epsilonTexture);
        GlTexture scaledBlurTexture2 = blurDownsample(twoInputTexture, halfWidth, halfHeight);
        framebufferManager.releaseTexture(twoInputTexture);
        // Output returns to full width x height, so each level's result matches the size of its
        // input.
        GlTexture resultTexture = threeInputPass(inputTexture, scaledBlurTexture1,
            scaledBlurTexture2, width, height);
        framebufferManager.releaseTexture(scaledBlurTexture1);
        framebufferManager.releaseTexture(scaledBlurTexture2);
        return resultTexture;
    }

    /**
     * Frees all eight filters; the fields are final and keep pointing at the released filters.
     */
    public void release() {
        gaussianBlur.release();
        texelStepFilter.release();
        singleInputFilter.release();
        epsilonFilter.release();
        twoInputFilter.release();
        threeInputFilter.release();
        matteIntensityFilter.release();
        matteFilter.release();
    }

    public void setFramebufferManager(TextureManager manager) {
        this.framebufferManager = manager;
    }

    public void setMatrices(float[] vertexMatrix, float[] textureMatrix) {
        gaussianBlur.updateVertices(vertexMatrix, textureMatrix);
        texelStepFilter.updateVertices(vertexMatrix, textureMatrix);
        singleInputFilter.updateVertices(vertexMatrix, textureMatrix);
        epsilonFilter.updateVertices(vertexMatrix, textureMatrix);
        twoInputFilter.updateVertices(vertexMatrix, textureMatrix);
        threeInputFilter.updateVertices(vertexMatrix, textureMatrix);
        matteIntensityFilter.updateVertices(vertexMatrix, textureMatrix);
        matteFilter.updateVertices(vertexMatrix, textureMatrix);
    }
}

/*
 * Smooths skin by blurring the input at two strengths and combining the original with both blurs
 * into a cached fine texture. That texture is then blended with a mask into a new output. process
 * runs four separable blur passes in order, the small pair through slot 0 and the large pair
 * through slot 1 of a shared array, using framePool textures. setFramePool must be called before
 * the first process.
 */
package app.filter.face;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.beauty.face2.ThreeInputFilter;
import app.gl.effect2.Bounds;
import app.gl.effect2.HorizontalBlurFilter;
import app.gl.effect2.VerticalBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * Fine skin beautification filter.
 * <p>
 * Uses a mask texture to control where smoothing is applied.
 * Combines the original and two blurred versions via a 3-input shader.
 */
public class FineSkinFilter extends GlShaderProgram {
   public HorizontalBlurFilter smallBlurStage;
   public VerticalBlurFilter smallBlurPass;
   public HorizontalBlurFilter largeBlurStage;
   public VerticalBlurFilter largeBlurPass;
   public ThreeInputFilter combinePass;
   public GlTexture cachedFrame;
   public TextureManager framePool;

   /**
    * Each blur strength gets a horizontal stage and a vertical pass; process draws the horizontal
    * one first.
    */
   public final void initPasses() {
      this.smallBlurPass = new VerticalBlurFilter(null);
      this.smallBlurStage = new HorizontalBlurFilter(null);
      this.largeBlurPass = new VerticalBlurFilter(null);
      this.largeBlurStage = new HorizontalBlurFilter(null);
      this.combinePass = new ThreeInputFilter();
   }

   public FineSkinFilter() {
      super("precision highp float;\n"
              + "attribute vec4 position;\n"
              + "attribute vec2 aTextureCoord;\n"
              + "varying vec2 textureCoordinate;\n"
              + "uniform mat4 vertexMatrix;\n"
              + "uniform mat4 textureMatrix;\n"
              + "void main()\n"
              + "{\n"
              + "    gl_Position = vertexMatrix * position;\n"
              + "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;"
              + "}"
              , beautyShaderPath("tkawxmhi"), true);
      this.initPasses();
   }

   /**
    * Drops the cached fine texture so process rebuilds it, then sizes all four blur passes. The
    * scaled bounds apply only when a side is strictly over 2000: 2400×1800 takes that branch,
    * 2000×2000 does not.
    */
   public void resize(int w, int h) {
      releaseCachedFrame();

      Bounds halfBounds = new Bounds(w, h);
      if (w > 2000 || h > 2000) {
         // use half-res for large frames
         halfBounds = new Bounds(halfBounds, 0.5f);
      }

      if (this.smallBlurPass != null) this.smallBlurPass.applyBoundsOnly(halfBounds);
      if (this.smallBlurStage != null) this.smallBlurStage.applyBoundsOnly(halfBounds);
      if (this.largeBlurPass != null) this.largeBlurPass.applyBoundsOnly(halfBounds);
      if (this.largeBlurStage != null) this.largeBlurStage.applyBoundsOnly(halfBounds);
   }

   public void releaseCachedFrame() {
      if (cachedFrame != null) {
         cachedFrame.release();
         cachedFrame = null;
      }
   }

   public void setFramePool(TextureManager pool) {
      this.framePool = pool;
   }

   @Override
   public void setup(String vertexFile, String fragFile) {
      super.setup(vertexFile, fragFile);
   }

   @Override
   public void release() {
      // Passes that are still set are freed and nulled, so a repeated call skips them.
      super.release();
      if (this.combinePass != null) {
         this.combinePass.release();
         this.combinePass = null;
      }
      if (this.smallBlurStage != null) {
         this.smallBlurStage.destroy();
         this.smallBlurStage = null;
      }
      if (this.smallBlurPass != null) {
         this.smallBlurPass.destroy();
         this.smallBlurPass = null;
      }
      if (this.largeBlurStage != null) {
         this.largeBlurStage.destroy();
         this.largeBlurStage = null;
      }
      if (this.largeBlurPass != null) {
         this.largeBlurPass.destroy();
         this.largeBlurPass = null;
      }
      releaseCachedFrame();
   }

   public GlTexture process(GlTexture input, int maskTexture, int width, int height, float opacity) {
      // This retain is matched by the final release, and the extra retain and release around the
      // combine draw balance each other.
      GlTexture retainedInput = input.retain();

      if (this.cachedFrame != null && (this.cachedFrame.getWidth() != width || this.cachedFrame.getHeight() != height)) {
         this.cachedFrame.release();
         this.cachedFrame = null;
      }

      // The cache is built only when missing or invalid, so later calls at the same size reuse the
      // combination made from an earlier input.
      if (this.cachedFrame == null || this.cachedFrame.getTextureId() < 0) {
         // Both slots start at the input id. Each pass reads its slot and its listener overwrites
         // that slot with the pass output.
         int[] currentTextures = new int[]{retainedInput.getTextureId(), retainedInput.getTextureId()};

         // small blur passes
         smallBlurStage.setTexelSize(0.5f);
         smallBlurStage.addTexture(0, currentTextures[0]);
         // The next pass reads the slot right after draw, so it depends on this listener having
         // updated it by then.
         smallBlurStage.setOnFinishListener(texture -> currentTextures[0] = texture);
         smallBlurStage.draw();

         smallBlurPass.setTexelSize(0.5f);
         smallBlurPass.addTexture(0, currentTextures[0]);
         smallBlurPass.setOnFinishListener(texture -> currentTextures[0] = texture);
         smallBlurPass.draw();

         // large blur passes
         largeBlurStage.setTexelSize(3.0f);
         largeBlurStage.addTexture(0, currentTextures[1]);
         largeBlurStage.setOnFinishListener(texture -> currentTextures[1] = texture);
         largeBlurStage.draw();

         largeBlurPass.setTexelSize(3.0f);
         largeBlurPass.addTexture(0, currentTextures[1]);
         largeBlurPass.setOnFinishListener(texture -> currentTextures[1] = texture);
         largeBlurPass.draw();

         // combine: original + small blur + large blur
         retainedInput.retain();
         // Combines the original, the small blur and the large blur, in that order, into a new
         // pool texture that becomes the cache.
         cachedFrame = framePool.createTextureSized(width, height);
         framePool.bindOutput(cachedFrame);
         combinePass.drawThree(retainedInput.getTextureId(), currentTextures[0], currentTextures[1]);
         framePool.unbindFramebuffer();
         retainedInput.release();
      }

      // final composite: original + fine texture + mask, with opacity as strength
      GlTexture result = framePool.createTextureSized(width, height);
      framePool.bindOutput(result);
      this.drawCombined(retainedInput.getTextureId(), maskTexture, opacity);
      framePool.unbindFramebuffer();
      retainedInput.release();
      return result;
   }

   /**
    * Needs cachedFrame already built by process, because that texture is bound to unit 1. The
    * original goes on unit 0 and the mask on unit 2.
    */
   public void drawCombined(int original, int mask, float maskStrength) {
      GLES20.glUseProgram(this.program);
      this.bindTexture("inputImageTexture", original, 0);
      this.bindTexture("fineTexture", this.cachedFrame.getTextureId(), 1);
      this.bindTexture("maskTexture", mask, 2);
      this.setUniform("strength", "1f", maskStrength);
      super.draw();
   }
}

/*
 * applyFaceMask drives all the work and chooses the working size. The blur and blend helpers each
 * take a texture from framebufferPool, bind it as output, give a GlFilter a callback that sets
 * textures and uniforms, draw, and unbind. The intensity and frameWidth fields are written by
 * applyFaceMask and read inside those callbacks, so the helpers depend on it running first. Each
 * helper returns a new texture that the caller must release.
 */
package app.gpu.filter.face;

import android.graphics.RectF;

import app.face.contour.FloatGeometry;
import app.beauty.face2.QuadFilter;
import app.texture.util.CountedTextureCache;
import app.gl.model.GlFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;
import app.util.Assertions;

/**
 * Two-stage smoothing at reduced resolution. Each stage scales a mask image to working size, blurs
 * twice, then blends with the input. The texture renderer, framebuffer pool and texture loader must be
 * set before use.
 */
public class FaceMaskProcessor {
   public QuadFilter textureRenderer;
   public CountedTextureCache textureLoader;
   public final GlFilter blendPassA;
   public final GlFilter blendPassB;
   public final GlFilter blurPass;
   public TextureManager framebufferPool;
   /**
    * Set by applyFaceMask and read only by the two blend callbacks; blurMask takes its own
    * intensity argument instead.
    */
   public float intensity;
   public final GlFilter maskPass;
   /**
    * Used only by the mask and blur passes; the blend passes never set a region.
    */
   public final RectF region = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
   /**
    * Holds the width of the last source frame, not the working width; setupBlurMask derives its
    * step from it.
    */
   public int frameWidth;

   public FaceMaskProcessor() {
      this.maskPass = new GlFilter("b62d51989d3b6784eec46d63418dff25", "e1501c3e1a237397e2f5795a74bd8ed5");
      this.blurPass = new GlFilter("1f2a383ded6f7ddf64f6f9cbb3f65a51", "1d80ead9004868883cffc855d9767ee9");
      this.blendPassA = new GlFilter("257601bd86c57707cece17c4fa787061", "24df23b807727f4794e18475aa4b0fd9");
      this.blendPassB = new GlFilter("257601bd86c57707cece17c4fa787061", "74607727979a876877c824338f28e865");
   }

   public GlTexture applyFaceMask(GlTexture src, float intensity) {
      // Without a loader nothing is drawn. The assertion fires and the caller gets the source back
      // with one more reference, which it must release like any other result.
      if(this.textureLoader == null) {
         Assertions.assertTrue(false);
         return src.retain();
      } else {
         this.intensity = intensity;
         this.frameWidth = src.getWidth();
         int frameHeight = src.getHeight();
         // work at reduced resolution: the longer side is at most 576 px
         float scale = Math.min(0.45F, 576.0F / Math.max(this.frameWidth, frameHeight));
         int width = Math.round((float)this.frameWidth * scale);
         int height = Math.round((float)frameHeight * scale);
         GlTexture firstMask = this.loadMaskTexture("shader/texture/face_mask_3.png", width, height);
         // The two mask blurs are chained: the second reads the first blur's output at half the
         // intensity, 100 and then 50.
         GlTexture firstBlur = this.blurMask(src, firstMask, width, height, 100.0F);
         GlTexture secondBlur = this.blurMask(firstBlur, firstMask, width, height, 50.0F);
         // The blend output takes its size from src, so blended is at full resolution while the
         // blurs stay at working size.
         GlTexture blended = this.blendMaskA(src, firstBlur, secondBlur, firstMask);
         firstBlur.release();
         secondBlur.release();
         firstMask.release();
         GlTexture secondMask = this.loadMaskTexture("shader/texture/face_mask_4.png", width, height);
         // fineBlur uses offset 0.5, and coarseBlur blurs that result again at 2.0; both are at
         // working size.
         GlTexture fineBlur = this.doubleBlurPass(blended, secondMask, width, height, 0.5F);
         GlTexture coarseBlur = this.doubleBlurPass(fineBlur, secondMask, width, height, 2.0F);
         GlTexture result = this.blendMaskB(blended, fineBlur, coarseBlur, secondMask);
         blended.release();
         fineBlur.release();
         coarseBlur.release();
         secondMask.release();
         return result;
      }
   }

   public final GlTexture blendMaskA(GlTexture... textures) {
      // The output size comes from the first texture, and the textures reach the program in the
      // order given.
      GlTexture output = this.framebufferPool.createTextureSized(textures[0].getWidth(), textures[0].getHeight());
      this.framebufferPool.bindOutput(output);
      // The callback is installed anew on each call and captures this call's array.
      this.blendPassA.setCallback((p) -> this.setupBlendA(textures, p));
      this.blendPassA.draw();
      this.framebufferPool.unbindFramebuffer();
      return output;
   }

   private void setupBlendA(GlTexture[] textures, ShaderProgram program) {
      program.setTextures(textures);
      program.setUniform1f("intensity", this.intensity);
   }

   public final GlTexture blendMaskB(GlTexture... textures) {
      GlTexture output = this.framebufferPool.createTextureSized(textures[0].getWidth(), textures[0].getHeight());
      this.framebufferPool.bindOutput(output);
      this.blendPassB.setCallback((p) -> this.setupBlendB(textures, p));
      this.blendPassB.draw();
      this.framebufferPool.unbindFramebuffer();
      return output;
   }

   private void setupBlendB(GlTexture[] textures, ShaderProgram program) {
      program.setTextures(textures);
      program.setUniform1f("intensity", this.intensity);
   }

   public final GlTexture blurMask(GlTexture src, GlTexture mask, int width, int height, float intensity) {
      GlTexture output = this.framebufferPool.createTextureSized(width, height);
      this.framebufferPool.bindOutput(output);
      this.maskPass.setRegion(this.region);
      this.maskPass.setCallback((p) -> this.setupBlurMask(src, mask, width, height, intensity, p));
      this.maskPass.draw();
      this.framebufferPool.unbindFramebuffer();
      return output;
   }

   private void setupBlurMask(GlTexture src, GlTexture mask, int width, int height, float intensity, ShaderProgram program) {
      program.setTextures(src, mask);
      // The step is one over frameWidth after clampInt with bounds 720 and 1440. The y step scales
      // it by width over height, so a 324 by 576 target gets 0.5625 times the x step.
      float step = 1.0F / FloatGeometry.clampInt(this.frameWidth, 720, 1440);
      program.setUniform2f("blurStep", step, (float)width * step / (float)height);
      program.setUniform1f("intensity", intensity);
   }

   public final GlTexture doubleBlurPass(GlTexture src, GlTexture mask, int width, int height, float hOffset) {
      // Two passes run here: a vertical pass into tempTex, then a horizontal pass from tempTex
      // into resultTex.
      GlTexture tempTex = this.framebufferPool.createTextureSized(width, height);
      GlTexture resultTex = this.framebufferPool.createTextureSized(width, height);

      this.framebufferPool.bindOutput(tempTex);
      this.blurPass.setRegion(this.region);
      this.blurPass.setCallback(program -> {
         program.setTextures(src, mask);
         program.setUniform1f("texelWidthOffset", 0.0F);
         // Offsets are in texture coordinates: with height 576 and hOffset 2.0 the step is 2/576,
         // about 0.0035.
         program.setUniform1f("texelHeightOffset", hOffset / (float)height);
      });
      this.blurPass.draw();
      this.framebufferPool.unbindFramebuffer();

      // tempTex is unbound before it is read, so it is never the target and an input at once.
      this.framebufferPool.bindOutput(resultTex);
      this.blurPass.setRegion(this.region);
      this.blurPass.setCallback(program -> {
         program.setTextures(tempTex, mask);
         program.setUniform1f("texelWidthOffset", hOffset / (float)width);
         program.setUniform1f("texelHeightOffset", 0.0F);
      });
      this.blurPass.draw();
      this.framebufferPool.unbindFramebuffer();

      tempTex.release();
      return resultTex;
   }

   public final GlTexture loadMaskTexture(String name, int width, int height) {
      // The loaded mask is drawn into a pool texture at working size, which rescales it, and the
      // loader's reference is released right after.
      GlTexture maskTexture = textureLoader.get(name);
      GlTexture outTex = this.framebufferPool.createTextureSized(width, height);
      this.framebufferPool.bindOutput(outTex);
      this.textureRenderer.draw(maskTexture.getTextureId(), null);
      this.framebufferPool.unbindFramebuffer();
      maskTexture.release();
      return outTex;
   }

   /**
    * Frees only the four programs. The texture renderer, pool and loader come from outside and are left
    * alone.
    */
   public void release() {
      this.maskPass.destroy();
      this.blurPass.destroy();
      this.blendPassA.destroy();
      this.blendPassB.destroy();
   }

   public void setTextureRenderer(QuadFilter textureRenderer) {
      this.textureRenderer = textureRenderer;
   }

   public void setFramebufferPool(TextureManager framebufferPool) {
      this.framebufferPool = framebufferPool;
   }

   public void setRegion(RectF region) {
      // Values are copied into the final region, so later changes to the argument have no effect.
      this.region.set(region);
   }

   public void setTextureLoader(CountedTextureCache textureLoader) {
      this.textureLoader = textureLoader;
   }
}

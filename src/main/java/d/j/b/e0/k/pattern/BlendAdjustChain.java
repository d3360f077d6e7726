/*
 * Runs a texture through up to six offscreen render passes chosen by a float parameter array. Each
 * filter draws into a fresh width by height texture from the TextureManager. Every pass keeps the
 * same order: create a texture, bind it as output, draw from the previous texture's id, unbind,
 * then release the previous texture, so one reference leaves the method. The input is retained
 * first, which lets the first pass release it without taking the caller's reference. The six
 * filters are created in the constructor, shared across calls, and freed by release().
 */
package d.j.b.e0.k.pattern;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;
import app.filter.tone.HazeFilter;
import app.filter.tone.BlurVerticalFilter;
import app.filter.tone.BlurHorizontalFilter;
import app.filter.tone.FilmGrainFilter;
import app.filter.tone.HazeFilter2;
import app.filter.tone.VignetteFilter;

public class BlendAdjustChain {
   /**
    * Allocates every intermediate texture and switches the framebuffer output for each pass.
    */
   public TextureManager context;
   public HazeFilter highlightFilter;
   public BlurVerticalFilter shadowFilter;
   public BlurHorizontalFilter vignetteFilter;
   public HazeFilter2 grainFilter;
   public VignetteFilter fadeFilter;
   public FilmGrainFilter glowFilter;

   /**
    * Creates one instance of each filter; the chain owns them until release(), and applyBlendChain
    * must not run after that.
    */
   public BlendAdjustChain(TextureManager context) {
      this.context = context;
      if (this.highlightFilter == null) {
         this.highlightFilter = new HazeFilter();
      }

      if (this.shadowFilter == null) {
         this.shadowFilter = new BlurVerticalFilter();
      }

      if (this.vignetteFilter == null) {
         this.vignetteFilter = new BlurHorizontalFilter();
      }

      if (this.grainFilter == null) {
         this.grainFilter = new HazeFilter2();
      }

      if (this.fadeFilter == null) {
         this.fadeFilter = new VignetteFilter();
      }

      if (this.glowFilter == null) {
         this.glowFilter = new FilmGrainFilter();
      }

   }

   /**
    * Needs at least three params, otherwise it returns the input retained. The filters get the
    * array scaled by strength, e.g. 0.8 at strength 0.5 gives 0.4.
    */
   public GlTexture applyBlendChain(GlTexture input, int width, int height, float[] params, float strength) {
      // The scaled copy feeds the filters, while every skip test below reads the unscaled params;
      // at strength 0 a pass still runs, just with all-zero values.
      float[] textureParams = params == null ? null : params.clone();
      for (int i = 0; textureParams != null && i < textureParams.length; i++) {
         textureParams[i] *= strength;
      }
      if (params != null && params.length > 2) {
         GlTexture output = input.retain();
         GlTexture lastTexture;
         // Four passes: highlightFilter turns the input into texture A, shadowFilter renders A
         // into B, vignetteFilter renders B into C, and grainFilter combines A with C into D. A is
         // kept until the combine step, so it is released only after D exists.
         if (GeometryUtil.isNotEqual(params[0], 0.0F)) {
            lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.highlightFilter.apply(lastTexture.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
            lastTexture = output;
            GlTexture output2 = this.context.createTextureSized(width, height);
            this.context.bindOutput(output2);
            this.shadowFilter.apply(lastTexture.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            GlTexture lastTexture2 = output2;
            output2 = this.context.createTextureSized(width, height);
            this.context.bindOutput(output2);
            this.vignetteFilter.apply(lastTexture2.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.grainFilter.applyHazeBlend(lastTexture.id(), output2.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            // A, B and C are all intermediate now; only D, held in output, survives this block.
            lastTexture.release();
            lastTexture2.release();
            output2.release();
         }

         // Both 0 and 0.5 skip this pass, so either value leaves the texture unchanged here.
         if (GeometryUtil.isNotEqual(params[1], 0.0F) && GeometryUtil.isNotEqual(params[1], 0.5F)) {
            lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.fadeFilter.apply(lastTexture.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         if (GeometryUtil.isNotEqual(params[2], 0.0F)) {
            lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.glowFilter.apply(lastTexture.id(), textureParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         // Holds one reference owned by the caller, which must release it.
         return output;
      } else {
         return input.retain();
      }
   }

   /**
    * Releases each filter once and nulls it, so a second call does nothing.
    */
   public void release() {
      if (this.highlightFilter != null) {
         this.highlightFilter.release();
         this.highlightFilter = null;
      }

      if (this.shadowFilter != null) {
         this.shadowFilter.release();
         this.shadowFilter = null;
      }

      if (this.vignetteFilter != null) {
         this.vignetteFilter.release();
         this.vignetteFilter = null;
      }

      if (this.grainFilter != null) {
         this.grainFilter.release();
         this.grainFilter = null;
      }

      if (this.fadeFilter != null) {
         this.fadeFilter.release();
         this.fadeFilter = null;
      }

      if (this.glowFilter != null) {
         this.glowFilter.release();
         this.glowFilter = null;
      }

   }
}

/*
 * Applies a list of pattern entries to a texture in order, routing each by its type to one of four
 * paths: two offset passes, the ToneAdjustChain, the BlendAdjustChain, or a single effect pass.
 * The list and the strength come from the setters and are read on each call, and strength reaches
 * only types 1 and 2 through resolveStrength. Every method retains its input and releases each
 * replaced texture, so the caller keeps its own reference and gets back one new reference to
 * release. release() frees the filters and both chains.
 */
package d.j.b.e0.k.pattern;

import com.weltetec.xt.bean.CameraPatternBean;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;
import app.filter.tone.BlurFilter;
import app.filter.tone.GrainFilter2;

import java.util.List;

public class CameraPatternRenderer {
   /**
    * Shared with both chains, so all passes allocate and bind through the same manager.
    */
   public final TextureManager context;
   public BlurFilter colorFilter;
   public ToneAdjustChain curveChain;
   public BlendAdjustChain blendChain;
   public GrainFilter2 effectFilter;
   public List<CameraPatternBean> patterns;
   public float strength;

   public CameraPatternRenderer(TextureManager context) {
      this.context = context;
      this.colorFilter = new BlurFilter();
      this.curveChain = new ToneAdjustChain(context);
      this.blendChain = new BlendAdjustChain(context);
      this.effectFilter = new GrainFilter2();
   }

   /**
    * Each step returns its own reference, so the previous one is released right after; with a null
    * or empty list the input is simply retained and returned.
    */
   public GlTexture applyPatterns(GlTexture input, int width, int height) {
      if (this.patterns != null && this.patterns.size() != 0) {
         GlTexture output = input.retain();

         for (CameraPatternBean pattern : this.patterns) {
            GlTexture lastTexture = output;
            output = this.applyPattern(output, width, height, pattern);
            lastTexture.release();
         }

         return output;
      } else {
         return input.retain();
      }
   }

   /**
    * Runs up to two colorFilter passes: params[1] first as the offset {0, params[1]}, then
    * params[0] as {params[0], 0}. For example params {0.3, 0} skips the first and draws once with
    * {0.3, 0}; fewer than two entries returns the retained input.
    */
   public final GlTexture applyOffsetPass(GlTexture input, int width, int height, float[] params) {
      if (params != null && params.length >= 2) {
         GlTexture output = input.retain();
         float[] srcOffset;
         GlTexture lastTexture;
         if (GeometryUtil.isNotEqual(params[1], 0.0F)) {
            lastTexture = output;
            srcOffset = new float[]{0.0F, params[1]};
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.colorFilter.apply(lastTexture.id(), srcOffset, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         if (GeometryUtil.isNotEqual(params[0], 0.0F)) {
            lastTexture = output;
            srcOffset = new float[]{params[0], 0.0F};
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.colorFilter.apply(lastTexture.id(), srcOffset, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         return output;
      } else {
         return input.retain();
      }
   }

   /**
    * Any non-null array, even an empty one, triggers exactly one effectFilter pass with params not
    * scaled by strength.
    */
   public final GlTexture applyEffect(GlTexture input, int width, int height, float[] params) {
      if (params == null) {
         return input.retain();
      } else {
         GlTexture output = input.retain();
         GlTexture lastTexture = output;
         GlTexture output2 = this.context.createTextureSized(width, height);
         this.context.bindOutput(output2);
         this.effectFilter.apply(lastTexture.id(), params, width, height);
         this.context.unbindFramebuffer();
         // Drops the reference taken above, leaving the caller's count on the input as it was.
         output.release();
         return output2;
      }
   }

   public final GlTexture applyPattern(GlTexture input, int width, int height, CameraPatternBean pattern) {
      if (pattern != null && pattern.params != null) {
         GlTexture output = input.retain();
         // A type outside 0 to 3 matches no case and returns the retained input unchanged.
         switch(pattern.type) {
         case 0:
            GlTexture lastTexture = output;
            output = this.applyOffsetPass(output, width, height, pattern.params);
            lastTexture.release();
            break;
         case 1:
            GlTexture lastTexture2 = output;
            output = this.curveChain.applyColorAdjust(output, width, height, pattern.params, this.resolveStrength(pattern));
            lastTexture2.release();
            break;
         case 2:
            GlTexture lastTexture3 = output;
            output = this.blendChain.applyBlendChain(output, width, height, pattern.params, this.resolveStrength(pattern));
            lastTexture3.release();
            break;
         case 3:
            GlTexture lastTexture4 = output;
            output = this.applyEffect(output, width, height, pattern.params);
            lastTexture4.release();
         }

         return output;
      } else {
         return input.retain();
      }
   }

   /**
    * Null gives 0; a pattern with adjust false runs at full strength 1; only adjust true uses the
    * value from setStrength, e.g. 0.6.
    */
   public final float resolveStrength(CameraPatternBean pattern) {
      if (pattern == null) {
         return 0.0F;
      } else {
         return !pattern.adjust ? 1.0F : this.strength;
      }
   }

   /**
    * Releases and nulls each member, so repeating the call does nothing, and none of the apply
    * methods may run afterwards.
    */
   public void release() {
      if (this.colorFilter != null) {
         this.colorFilter.release();
         this.colorFilter = null;
      }

      if (this.curveChain != null) {
         this.curveChain.release();
         this.curveChain = null;
      }

      if (this.blendChain != null) {
         this.blendChain.release();
         this.blendChain = null;
      }

      if (this.effectFilter != null) {
         this.effectFilter.release();
         this.effectFilter = null;
      }

   }

   /**
    * Kept as passed without copying, so later changes to the list affect the next applyPatterns
    * call.
    */
   public void setPatterns(List<CameraPatternBean> patterns) {
      this.patterns = patterns;
   }

   /**
    * Not clamped; ToneAdjustChain and BlendAdjustChain multiply their params by it directly.
    */
   public void setStrength(float strength) {
      this.strength = strength;
   }
}

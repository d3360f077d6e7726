/*
 * Applies up to six tonal adjustments to a texture, each enabled by one entry of a float array and
 * rendered offscreen into a new texture from the TextureManager. Most passes send a
 * strength-scaled copy of the array to their filter. The curve pass instead builds a master curve
 * from the unscaled first entry, and the two shadow/highlight passes set single amounts. The curve
 * filter renders on its own and reports its result texture through a finish listener into texId,
 * which lutFilter then draws into the output. width and height cache the curve filter's bounds so
 * they are reset only when the size changes.
 */
package d.j.b.e0.k.pattern;

import android.graphics.PointF;

import app.filter2.ShowFilter;
import app.gl.effect2.ToneCurveFilter;
import app.gl.effect2.Bounds;
import filter.render.pass.ShadowHighlightPass;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;
import app.filter.tone.AmbianceFilter;
import app.filter.tone.ExposureFilter;
import app.filter.tone.ContrastFilter;

public class ToneAdjustChain {
   public TextureManager context;
   public ContrastFilter hslFilter;
   public ExposureFilter levelsFilter;
   public ShadowHighlightPass toneFilter;
   public AmbianceFilter sharpenFilter;
   public ShowFilter lutFilter;
   public ToneCurveFilter curveFilter;
   /**
    * Last texture id reported by curveFilter's finish listener; -1 until the first report.
    */
   public int texId = -1;
   /**
    * Last size given to curveFilter's bounds; the initial 0 forces a setBounds on the first curve
    * pass.
    */
   public int width = 0;
   public int height = 0;

   public ToneAdjustChain(TextureManager context) {
      this.context = context;
      // Each filter is created once here and owned by this chain until release().
      if (this.curveFilter == null) {
         this.curveFilter = new ToneCurveFilter(new Bounds());
      }

      if (this.levelsFilter == null) {
         this.levelsFilter = new ExposureFilter();
      }

      if (this.hslFilter == null) {
         this.hslFilter = new ContrastFilter();
      }

      if (this.toneFilter == null) {
         this.toneFilter = new ShadowHighlightPass();
      }

      if (this.sharpenFilter == null) {
         this.sharpenFilter = new AmbianceFilter();
      }

      if (this.lutFilter == null) {
         this.lutFilter = new ShowFilter();
      }

   }

   private void setTexId(int texId) {
      this.texId = texId;
   }

   /**
    * Needs at least five params, otherwise it returns the input retained. Entries 0 to 2 are
    * skipped at 0, entries 3 and 4 at 0.5, and entry 5 runs only when present and nonzero. The
    * filters get the array scaled by strength, e.g. 0.8 at strength 0.5 gives 0.4.
    */
   public GlTexture applyColorAdjust(GlTexture input, int width, int height, float[] params, float strength) {
      // Every skip test below reads the unscaled params, so strength only changes the values
      // filters receive, never which passes run.
      float[] toneParams = params == null ? null : params.clone();
      for (int i = 0; toneParams != null && i < toneParams.length; i++) {
         toneParams[i] *= strength;
      }
      if (params != null && params.length >= 5) {
         GlTexture output = input.retain();
         if (GeometryUtil.isNotEqual(params[0], 0.0F)) {
            if (this.width != width || this.height != height) {
               this.width = width;
               this.height = height;
               if (this.curveFilter != null) {
                  Bounds bounds = new Bounds(width, height);
                  this.curveFilter.setBounds(bounds);
               }
            }

            GlTexture lastTexture = output;
            PointF p0 = new PointF(0.0F, 0.0F);
            PointF p1 = new PointF(0.0F, 0.0F);
            PointF p2 = new PointF(0.0F, 0.0F);
            float gamma;
            // Maps entry 0 to a lift of the curve's midpoint: 0.8 gives gamma (0.8 - 0.5) * 2 =
            // 0.6 and midpoint (0.5, 0.71); 0.2 gives gamma 0.3 and midpoint (0.5, 0.605); 0.5
            // gives gamma 0 and the straight midpoint (0.5, 0.5).
            if (params[0] > 0.5F) {
               gamma = (params[0] - 0.5F) * 2.0F;
            } else {
               gamma = 0.5F - params[0];
            }

            if (gamma >= 0.0F) {
               p1.set(0.5F, 0.35F * gamma + 0.5F);
               p2.set(1.0F, 1.0F);
               this.curveFilter.setMasterCurve(new PointF[]{p0, p1, p2});
            } else {
               p1.set(1.0F, 0.5F * gamma + 1.0F);
               this.curveFilter.setMasterCurve(new PointF[]{p0, p1});
            }

            // This is the first pass, so output still refers to the input and reading input.id()
            // reads the same texture.
            this.curveFilter.addTexture(0, input.id());
            // The listener stores the curve result's id in texId, and lutFilter then draws
            // whatever id texId holds into the new output texture.
            this.curveFilter.setOnFinishListener(this::setTexId);
            this.curveFilter.draw();
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.lutFilter.draw(this.texId, null, null);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         if (GeometryUtil.isNotEqual(params[1], 0.0F)) {
            GlTexture lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            // levelsFilter and hslFilter each get the whole scaled array, not just their own
            // entry.
            this.levelsFilter.apply(lastTexture.id(), toneParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         if (GeometryUtil.isNotEqual(params[2], 0.0F)) {
            GlTexture lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.hslFilter.apply(lastTexture.id(), toneParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         // Entries 3 and 4 each add a shadow/highlight render of the current texture, and both are
         // skipped at 0.5. Each render sets its own amount and puts the other at its neutral 0.5.
         if (GeometryUtil.isNotEqual(params[3], 0.5F)) {
            GlTexture lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.toneFilter.setParam(0, toneParams[3]);
            this.toneFilter.setParam(1, 0.5F);
            this.toneFilter.drawQuad(lastTexture.id());
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         if (GeometryUtil.isNotEqual(params[4], 0.5F)) {
            GlTexture lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            this.toneFilter.setParam(0, 0.5F);
            this.toneFilter.setParam(1, toneParams[4]);
            this.toneFilter.drawQuad(lastTexture.id());
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         // the length check above only guarantees five entries
         if (params.length > 5 && GeometryUtil.isNotEqual(params[5], 0.0F)) {
            GlTexture lastTexture = output;
            output = this.context.createTextureSized(width, height);
            this.context.bindOutput(output);
            // sharpenFilter also receives the whole scaled array, like the levels and hsl passes.
            this.sharpenFilter.apply(lastTexture.id(), toneParams, width, height);
            this.context.unbindFramebuffer();
            lastTexture.release();
         }

         return output;
      } else {
         return input.retain();
      }
   }

   /**
    * Releases and nulls each filter so a second call does nothing; curveFilter is freed with
    * destroy() instead of release().
    */
   public void release() {
      if (this.levelsFilter != null) {
         this.levelsFilter.release();
         this.levelsFilter = null;
      }

      if (this.hslFilter != null) {
         this.hslFilter.release();
         this.hslFilter = null;
      }

      if (this.toneFilter != null) {
         this.toneFilter.release();
         this.toneFilter = null;
      }

      if (this.sharpenFilter != null) {
         this.sharpenFilter.release();
         this.sharpenFilter = null;
      }

      if (this.lutFilter != null) {
         this.lutFilter.release();
         this.lutFilter = null;
      }

      if (this.curveFilter != null) {
         this.curveFilter.destroy();
         this.curveFilter = null;
      }

   }
}

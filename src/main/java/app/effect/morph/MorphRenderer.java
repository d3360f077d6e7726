/*
 * Renders a morph in two passes. The over-exposure filter draws the source into lookup 0, then the
 * fisheye filter reads that texture and draws into lookup 1, whose texture is returned. The invert
 * flag, fixed at construction, is passed to the fisheye filter and also changes how strength
 * becomes intensity. renderWithMorph reaches renderWithStrength directly with its strength, and
 * renderFrame always uses 1.0.
 */
package app.effect.morph;

import com.weltetec.xt.effect.bean.EffectMorph;

import app.gpu.morph.FisheyeFilter;
import app.gpu.morph.OverExposureFilter;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

/**
 * Two passes: over-exposure mask, then fisheye blend, with optional inversion.
 */
public class MorphRenderer extends MorphRenderBase {
    public OverExposureFilter maskPass;
    public FisheyeFilter blendPass;
    public boolean invert;

    public MorphRenderer(EffectPipeline pipeline, boolean invert) {
        super(pipeline);
        this.invert = invert;
        maskPass = new OverExposureFilter();
        blendPass = new FisheyeFilter();
    }

    @Override
    public int renderFrame(int srcTex, int maskTex, EffectMorph morph, int width, int height) {
        return renderWithStrength(srcTex, maskTex, morph, width, height, 1.0f);
    }

    @Override
    public int renderWithStrength(int srcTex, int maskTex, EffectMorph morph, int width, int height, float strength) {
        // Pass 1: Over-exposure mask
        TextureFramebuffer fb1 = context.getOrCreateLookup(0);
        bindTarget(width, height, fb1);
        maskPass.render(srcTex);
        // Lookup 0 must be restored before lookup 1 is bound, and its texture id is read only
        // after that.
        finishAndRead(fb1);
        int maskTexId = fb1.getTextureId();

        // Pass 2: Fisheye blend
        TextureFramebuffer fb2 = context.getOrCreateLookup(1);
        bindTarget(width, height, fb2);
        // With invert, strength goes through GeometryUtil.lerp with bounds 0 and 0.8 instead of
        // being used as it is.
        blendPass.setIntensity(invert ? GeometryUtil.lerp(strength, 0.0f, 0.8f) : strength);
        blendPass.render(maskTexId, invert);
        finishAndRead(fb2);

        return fb2.getTextureId();
    }

    @Override
    public void release() {
        // The base release deletes the material textures first, and then both filters are released
        // and nulled.
        super.release();
        if (maskPass != null) {
            maskPass.release();
            maskPass = null;
        }
        if (blendPass != null) {
            blendPass.release();
            blendPass = null;
        }
    }
}

/*
 * Builds a lens-bloom chain of up to three optional stages over lookups 0 and 1 from the pipeline.
 * Each stage reads the previous stage's texture and writes into the other lookup. params[0] drives
 * an exposure stage, params[1] a sharpen-filter stage, and params[2] a vertical-then-horizontal
 * Gaussian blur. A value of zero skips its stage, and the returned id is the last texture written,
 * or the input when nothing ran.
 */
package app.gl.pass;

import java.util.Arrays;
import java.util.List;

import app.effect.pipeline.EffectPipeline;
import filter.render.pass.ExposureFilter2;
import app.filter.tone.GaussianBlurHorizontalFilter;
import app.filter.tone.GaussianBlurVerticalFilter;
import app.filter.tone.SharpenFilter;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

/**
 * 镜头光晕渲染Pass
 * 
 */
public class BloomPass extends RenderPass {
    
    /**
     * These four are created by createPasses, which the base constructor calls, and release sets
     * them to null, so apply dereferences them only between those two calls.
     */
    public ExposureFilter2 bloomKernel;
    public SharpenFilter bloomMix;
    public GaussianBlurVerticalFilter bloomStage;
    public GaussianBlurHorizontalFilter bloomOutput;

    public BloomPass(EffectPipeline context) {
        super(context);
    }

    @Override
    public void createPasses() {
        if (bloomKernel == null) {
            bloomKernel = new ExposureFilter2();
        }
        if (bloomMix == null) {
            bloomMix = new SharpenFilter();
        }
        if (bloomStage == null) {
            bloomStage = new GaussianBlurVerticalFilter();
        }
        if (bloomOutput == null) {
            bloomOutput = new GaussianBlurHorizontalFilter();
        }
    }

    /**
     * Needs at least three params; with a null pipeline, null params or a shorter array the input
     * id is returned untouched. currentIndex tracks the lookup holding currentTexture, so with two
     * lookups (currentIndex + 1) % 2 picks the other one.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length < 3) {
            return inputTexture;
        }

        float bloomAmount = params[0];
        float flareIntensity = params[1];
        float ghostIntensity = params[2];
        
        List<TextureFramebuffer> lookups = Arrays.asList(
            context.getOrCreateLookup(0),
            context.getOrCreateLookup(1)
        );
        
        int currentTexture = inputTexture;
        int currentIndex = 0;
        
        if (GeometryUtil.isNotEqual(bloomAmount, 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            
            bloomKernel.setExposureRange(-0.6f, 1.2f);
            bloomKernel.setSize(width, height);
            
            // 根据强度和亮度计算曝光
            float exposure = bloomAmount;
            // Only a positive intensity shifts the exposure, and both branches work out to
            // bloomAmount + 0.5 - intensity / 2. For example, bloomAmount 0.3 and intensity 0.4
            // give 0.5 - (0.2 - 0.3) = 0.6.
            if (intensity > 0) {
                if (bloomAmount < 0.5f) {
                    exposure = 0.5f - ((intensity * 0.5f) - bloomAmount);
                } else {
                    exposure = bloomAmount - (intensity * 0.5f) + 0.5f;
                }
            }
            bloomKernel.setExposure(exposure);
            
            // When the kernel reports neutral, nothing is drawn and currentTexture keeps its id,
            // yet currentIndex below still advances to 1. The next stage then writes to lookup 0
            // rather than lookup 1.
            if (!bloomKernel.isNeutral()) {
                currentTexture = bloomKernel.renderWithSharpen(
                    currentTexture,
                    GlUtil.CUBE_VERTEX_BUFFER,
                    GlUtil.TEXTURE_COORD_BUFFER,
                    target
                );
            }
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(flareIntensity, 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            // The sharpen filter receives the whole params array, not just flareIntensity.
            bloomMix.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(ghostIntensity, 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            bloomStage.apply(currentTexture, params, width, height);
            int stage = renderTo(target);
            
            // With two lookups, (currentIndex + 2) % 2 equals currentIndex, so the horizontal pass
            // writes into the lookup the chain held before this stage. When no earlier stage ran,
            // the vertical pass goes into lookup 1 and the horizontal pass reads it and writes
            // into lookup 0.
            target = lookups.get((currentIndex + 2) % lookups.size());
            bindTarget(width, height, target);
            bloomOutput.apply(stage, params, width, height);
            currentTexture = renderTo(target);
        }
        
        return currentTexture;
    }
    
    /**
     * Each filter is torn down and nulled, the exposure filter through onDestroy and the others
     * through release, so a later createPasses call builds fresh ones.
     */
    @Override
    public void release() {
        if (bloomKernel != null) {
            bloomKernel.onDestroy();
            bloomKernel = null;
        }
        if (bloomMix != null) {
            bloomMix.release();
            bloomMix = null;
        }
        if (bloomStage != null) {
            bloomStage.release();
            bloomStage = null;
        }
        if (bloomOutput != null) {
            bloomOutput.release();
            bloomOutput = null;
        }
    }
}

/*
 * Adds a glow by blurring the input and blending the blurred copy back over the original, then
 * optionally running the pipeline's saturation filter, all within lookups 0 and 1 from the
 * pipeline. params[0] enables and weights the glow, params[1] drives the saturation step unless it
 * equals 1, and the final texture id is returned.
 */
package app.gl.pass;

import java.util.Arrays;
import java.util.List;

import app.beauty.effect.DirectionalBlurFilter;
import app.effect.pipeline.EffectPipeline;
import filter.render.pass.ToneCurveFilter;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

/**
 * 发光渲染Pass
 * 
 */
public class GlowPass extends RenderPass {
    
    public DirectionalBlurFilter glowKernel;
    public ToneCurveFilter glowBlend;

    public GlowPass(EffectPipeline context) {
        super(context);
    }

    @Override
    public void createPasses() {
        if (glowKernel == null) {
            glowKernel = new DirectionalBlurFilter();
        }
        if (glowBlend == null) {
            glowBlend = new ToneCurveFilter();
        }
    }

    /**
     * Needs three params; a null pipeline, null params or a shorter array returns the input id
     * unchanged.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length < 3) {
            return inputTexture;
        }

        float glowAmount = params[0];
        float glowRadius = params[1];
        float glowDecay = params[2];
        
        List<TextureFramebuffer> lookups = Arrays.asList(
            context.getOrCreateLookup(0),
            context.getOrCreateLookup(1)
        );
        
        int textureId = inputTexture;
        int currentIndex = 0;
        
        if (GeometryUtil.isNotEqual(glowAmount, 0.0f)) {
            // 第一步：模糊
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            // The blur step is 0 on the first axis and 2 / height on the second, for example 0.002
            // at a height of 1000.
            glowKernel.applyBlurPass(textureId, 0.0f, 2.0f / height);
            textureId = renderTo(target);
            
            // 第二步：混合
            target = lookups.get((currentIndex + 2) % lookups.size());
            bindTarget(width, height, target);
            glowBlend.setIntensity(glowAmount);
            // The blend reads the untouched inputTexture and the blurred copy in lookup 1 and
            // writes to (0 + 2) % 2, which is lookup 0. glowAmount sets its intensity.
            glowBlend.drawTwoTextures(inputTexture, textureId, 
                GlUtil.CUBE_VERTEX_BUFFER, 
                GlUtil.TEXTURE_COORD_BUFFER);
            textureId = renderTo(target);
            currentIndex = 2;
        }
        
        // Skipped at 1.0. After the glow stage currentIndex is 2, so this writes to lookup 1, and
        // without that stage currentIndex 0 also gives lookup 1.
        if (GeometryUtil.isNotEqual(glowRadius, 1.0f)) {
            // 锐化
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            // The strength is twice glowRadius; for example, 0.75 becomes 1.5.
            float sharpenStrength = glowRadius * 2.0f;
            context.getSaturationFilter().setSaturation(textureId, sharpenStrength);
            textureId = renderTo(target);
        }
        
        GeometryUtil.isNotEqual(glowDecay, 0.0f);
        
        return textureId;
    }
    
    /**
     * The blur filter is freed with release and the blend filter with onDestroy, and both are
     * nulled so that createPasses can rebuild them.
     */
    @Override
    public void release() {
        if (glowKernel != null) {
            glowKernel.release();
            glowKernel = null;
        }
        if (glowBlend != null) {
            glowBlend.onDestroy();
            glowBlend = null;
        }
    }
}

/*
 * Applies an unsharp-mask effect: the input is blurred along one direction into lookup 0, then the
 * original and the blurred copy are blended into lookup 1, whose texture is returned. params[0]
 * only switches the effect on when it is non-zero, and the blend receives the whole params array.
 */
package app.gl.pass;

import app.beauty.effect.DirectionalBlurFilter;
import app.effect.pipeline.EffectPipeline;
import app.filter.tone.UnsharpMaskFilter;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

public class BlurPass extends RenderPass {
    
    public DirectionalBlurFilter blurKernel;
    public UnsharpMaskFilter blurTarget;

    public BlurPass(EffectPipeline context) {
        super(context);
    }

    @Override
    public void createPasses() {
        if (blurKernel == null) {
            blurKernel = new DirectionalBlurFilter();
        }
        if (blurTarget == null) {
            blurTarget = new UnsharpMaskFilter();
        }
    }

    /**
     * Needs one param; a null pipeline, null params or a zero strength returns the input id.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length < 1) {
            return inputTexture;
        }

        float blurStrength = params[0];
        
        if (GeometryUtil.isNotEqual(blurStrength, 0.0f)) {
            // 模糊轮流在两个 lookup 之间传递
            TextureFramebuffer fbo0 = context.getOrCreateLookup(0);
            bindTarget(width, height, fbo0);
            // The blur step is 0 on the first axis and 3 / height on the second, for example
            // 0.0025 for a height of 1200.
            blurKernel.applyBlurPass(inputTexture, 0.0f, 3.0f / height);
            int blurred1 = renderTo(fbo0);

            // 执行混合
            TextureFramebuffer fbo1 = context.getOrCreateLookup(1);
            bindTarget(width, height, fbo1);
            // The blend reads inputTexture and the blurred texture in lookup 0 while drawing into
            // lookup 1, so the source and target framebuffers differ.
            blurTarget.applyUnsharpBlend(inputTexture, blurred1, params);
            return renderTo(fbo1);
        }
        return inputTexture;
    }
    
    @Override
    public void release() {
        if (blurKernel != null) {
            blurKernel.release();
            blurKernel = null;
        }
        if (blurTarget != null) {
            blurTarget.release();
            blurTarget = null;
        }
    }
}

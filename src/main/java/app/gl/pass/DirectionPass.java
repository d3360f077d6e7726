/*
 * Blurs along each axis separately with one BlurFilter: params[1] drives a vertical pass and then
 * params[0] a horizontal one, each skipped when zero. The passes alternate between lookups 0 and 1
 * from the pipeline, and the method returns the id of the last texture written, or the input when
 * neither pass runs.
 */
package app.gl.pass;

import java.util.Arrays;
import java.util.List;

import app.effect.pipeline.EffectPipeline;
import app.filter.tone.BlurFilter;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

/**
 * 方向渲染Pass
 * 
 */
public class DirectionPass extends RenderPass {
    
    public BlurFilter directionBlur;

    public DirectionPass(EffectPipeline context) {
        super(context);
    }

    @Override
    public void createPasses() {
        if (directionBlur == null) {
            directionBlur = new BlurFilter();
        }
    }

    /**
     * Needs two params; a null pipeline, null params or a shorter array returns the input id
     * unchanged.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length < 2) {
            return inputTexture;
        }

        float directionX = params[0];
        float directionY = params[1];
        
        List<TextureFramebuffer> lookups = Arrays.asList(
            context.getOrCreateLookup(0),
            context.getOrCreateLookup(1)
        );
        
        int currentTexture = inputTexture;
        int currentIndex = 0;
        
        if (GeometryUtil.isNotEqual(directionY, 0.0f)) {
            // 垂直方向模糊
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            // A fresh two-value array zeroes the other axis, so the shared filter blurs along one
            // axis per call.
            directionBlur.apply(currentTexture, new float[]{0.0f, directionY}, width, height);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(directionX, 0.0f)) {
            // 水平方向模糊
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            directionBlur.apply(currentTexture, new float[]{directionX, 0.0f}, width, height);
            currentTexture = renderTo(target);
        }
        
        return currentTexture;
    }
    
    @Override
    public void release() {
        if (directionBlur != null) {
            directionBlur.release();
            directionBlur = null;
        }
    }
}

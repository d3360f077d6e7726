/*
 * Runs a chain over three lookups from the pipeline. A haze stage is built from a haze filter, a
 * vertical blur, a horizontal blur and a haze blend, and it is followed by a vignette stage and a
 * film-grain stage. params[0], params[1] and params[2] switch these stages on, and each filter
 * also receives the whole params array. The haze stage leaves currentIndex at 3, and the later
 * stages pick their lookups from there modulo 3.
 */
package app.gl.pass;

import java.util.Arrays;
import java.util.List;

import app.effect.pipeline.EffectPipeline;
import app.filter.tone.BlurHorizontalFilter;
import app.filter.tone.BlurVerticalFilter;
import app.filter.tone.FilmGrainFilter;
import app.filter.tone.HazeFilter;
import app.filter.tone.HazeFilter2;
import app.filter.tone.VignetteFilter;
import app.gl.TextureFramebuffer;
import app.util.GeometryUtil;

/**
 * 边缘渲染Pass
 * 
 */
public class EdgePass extends RenderPass {
    
    public HazeFilter edgeKernel;
    public BlurVerticalFilter edgeBlend;
    public BlurHorizontalFilter edgeGradient;
    public HazeFilter2 edgeSobel;
    public VignetteFilter edgeSharpen;
    public FilmGrainFilter edgeMix;

    public EdgePass(EffectPipeline context) {
        super(context);
    }

    @Override
    public void createPasses() {
        if (edgeKernel == null) {
            edgeKernel = new HazeFilter();
        }
        if (edgeBlend == null) {
            edgeBlend = new BlurVerticalFilter();
        }
        if (edgeGradient == null) {
            edgeGradient = new BlurHorizontalFilter();
        }
        if (edgeSobel == null) {
            edgeSobel = new HazeFilter2();
        }
        if (edgeSharpen == null) {
            edgeSharpen = new VignetteFilter();
        }
        if (edgeMix == null) {
            edgeMix = new FilmGrainFilter();
        }
    }

    /**
     * Needs at least three params (a length above 2); otherwise, or with a null pipeline, the
     * input id is returned.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length <= 2) {
            return inputTexture;
        }

        float edgeStrength = params[0];
        float edgeSharpness = params[1];
        float edgeMixAmount = params[2];
        
        List<TextureFramebuffer> lookups = Arrays.asList(
            context.getOrCreateLookup(0),
            context.getOrCreateLookup(1),
            context.getOrCreateLookup(2)
        );
        
        int currentTexture = inputTexture;
        int currentIndex = 0;
        
        if (GeometryUtil.isNotEqual(edgeStrength, 0.0f)) {
            // 边缘检测
            TextureFramebuffer target = lookups.get(1 % lookups.size());
            bindTarget(width, height, target);
            edgeKernel.apply(currentTexture, params, width, height);
            int kernel = renderTo(target);
            
            // 边缘混合
            TextureFramebuffer blendTarget = lookups.get(2 % lookups.size());
            bindTarget(width, height, blendTarget);
            edgeBlend.apply(kernel, params, width, height);
            int blended = renderTo(blendTarget);
            
            // 边缘渐变
            target = lookups.get(3 % lookups.size());
            bindTarget(width, height, target);
            edgeGradient.apply(blended, params, width, height);
            int gradient = renderTo(target);
            
            // 应用边缘效果（写回混合目标）
            bindTarget(width, height, blendTarget);
            edgeSobel.applyHazeBlend(kernel, gradient, params, width, height);
            currentTexture = renderTo(blendTarget);
            currentIndex = 3;
        }
        
        // Skipped at both 0 and 0.5. currentIndex is bumped before use: after the haze stage 3
        // becomes 4, which is lookup 1, and without it 0 becomes 1, also lookup 1.
        if (GeometryUtil.isNotEqual(edgeSharpness, 0.0f) && 
            GeometryUtil.isNotEqual(edgeSharpness, 0.5f)) {
            currentIndex++;
            TextureFramebuffer target = lookups.get(currentIndex % lookups.size());
            bindTarget(width, height, target);
            edgeSharpen.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
        }
        
        if (GeometryUtil.isNotEqual(edgeMixAmount, 0.0f)) {
            // After haze and vignette (currentIndex 4) this target is lookup 2, and after haze
            // alone (3) it is lookup 1. After vignette alone (1) it is lookup 2, and with neither
            // stage it is lookup 1. currentIndex is not advanced because this is the last stage.
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            edgeMix.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
        }
        
        return currentTexture;
    }
    
    /**
     * Every filter is released and nulled, so a later createPasses call builds a full new set.
     */
    @Override
    public void release() {
        if (edgeKernel != null) {
            edgeKernel.release();
            edgeKernel = null;
        }
        if (edgeBlend != null) {
            edgeBlend.release();
            edgeBlend = null;
        }
        if (edgeGradient != null) {
            edgeGradient.release();
            edgeGradient = null;
        }
        if (edgeSobel != null) {
            edgeSobel.release();
            edgeSobel = null;
        }
        if (edgeSharpen != null) {
            edgeSharpen.release();
            edgeSharpen = null;
        }
        if (edgeMix != null) {
            edgeMix.release();
            edgeMix = null;
        }
    }
}

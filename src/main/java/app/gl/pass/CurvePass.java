/*
 * Runs a tone chain of up to six optional stages: a master tone curve, exposure, contrast, a
 * shadow lift, a highlight compression and an ambiance filter, driven by params[0] to params[5].
 * The curve stage draws through a listener that stores its output id in curveResult. Every other
 * stage alternates between lookups 0 and 1 from the pipeline via bindTarget and renderTo. Zero
 * skips the curve, exposure, contrast and ambiance stages, while the two level stages are skipped
 * at their neutral value of 0.5, and params[5] is optional. resize keeps the curve filter's bounds
 * in step with the output size.
 */
package app.gl.pass;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.List;

import app.effect.pipeline.EffectPipeline;
import filter.render.pass.ShadowHighlightPass;
import app.filter.tone.AmbianceFilter;
import app.filter.tone.ContrastFilter;
import app.filter.tone.ExposureFilter;
import app.gl.TextureFramebuffer;
import app.gl.effect2.Bounds;
import app.gl.effect2.ToneCurveFilter;
import app.util.GeometryUtil;

/**
 * 曲线渲染Pass
 * 
 */
public class CurvePass extends RenderPass {
    
    /**
     * These filters are built in createPasses, which runs inside the base constructor before this
     * class's constructor body. Because they have no field initialisers, they keep those
     * instances; release sets them to null.
     */
    public ToneCurveFilter curveShape;
    public ExposureFilter curveBlend;
    public ContrastFilter curveMask;
    public ShadowHighlightPass curveLevels;
    public AmbianceFilter curveOutput;
    
    /**
     * Holds the last size given to resize. The constructor resets it to 0 so that a first resize
     * with any non-zero dimension reaches curveShape.
     */
    public int curveWidth;
    public int curveHeight;
    /**
     * Holds the output id of the curve stage, written by setResult from the draw listener; it is
     * -1 until the first callback.
     */
    public int curveResult = -1;

    public CurvePass(EffectPipeline context, int w, int h) {
        super(context);
        curveWidth = 0;
        curveHeight = 0;
        // curveShape already exists here because the base constructor called createPasses. With w
        // and h both 0 the size test fails, and the filter keeps the Bounds it was built with.
        resize(w, h);
    }

    /**
     * 设置结果纹理ID（回调方法）
     */
    private void setResult(int result) {
        curveResult = result;
    }

    @Override
    public void createPasses() {
        if (curveShape == null) {
            curveShape = new ToneCurveFilter(new Bounds());
        }
        if (curveBlend == null) {
            curveBlend = new ExposureFilter();
        }
        if (curveMask == null) {
            curveMask = new ContrastFilter();
        }
        if (curveLevels == null) {
            curveLevels = new ShadowHighlightPass();
        }
        if (curveOutput == null) {
            curveOutput = new AmbianceFilter();
        }
    }

    /**
     * Needs at least five params; a null pipeline, null params or a shorter array returns the
     * input id. currentIndex names the lookup holding the latest output, starting at 0. Each
     * lookup stage writes to (currentIndex + 1) % 2 and then moves currentIndex there.
     */
    @Override
    public int apply(int inputTexture, float[] params, int width, int height, float intensity) {
        if (context == null || params == null || params.length < 5) {
            return inputTexture;
        }

        float curveFactor = params[0];
        float midtoneAdjust = params[1];
        float maskThreshold = params[2];
        float shadowLift = params[3];
        float highlightCompress = params[4];
        
        List<TextureFramebuffer> lookups = Arrays.asList(
            context.getOrCreateLookup(0),
            context.getOrCreateLookup(1)
        );
        
        int currentTexture = inputTexture;
        int currentIndex = 0;
        
        if (GeometryUtil.isNotEqual(curveFactor, 0.0f)) {
            // 应用主曲线
            PointF minPoint = new PointF(0, 0);
            PointF centerPoint = new PointF(0, 0);
            PointF maxPoint = new PointF(0, 0);
            
            // factor is the distance from 0.5, doubled above it. For example, curveFactor 0.8
            // gives 0.6 and a centre point of (0.5, 0.71), curveFactor 0.2 gives 0.3 and (0.5,
            // 0.605), and 0.5 gives a straight line through (0.5, 0.5).
            float factor = curveFactor > 0.5f ? 
                (curveFactor - 0.5f) * 2.0f : 
                0.5f - curveFactor;
            
            if (factor >= 0) {
                centerPoint.set(0.5f, 0.5f + factor * 0.35f);
                maxPoint.set(1, 1);
                curveShape.setMasterCurve(new PointF[]{minPoint, centerPoint, maxPoint});
            } else {
                maxPoint.set(1, 1.0f + factor * 0.5f);
                curveShape.setMasterCurve(new PointF[]{minPoint, maxPoint});
            }
            
            // The input is bound to texture slot 0 and the listener registered before draw,
            // because this stage takes its output id from the listener rather than from draw.
            curveShape.addTexture(0, currentTexture);
            curveShape.setOnFinishListener(id -> this.setResult(id));
            curveShape.draw();
            
            // Takes curveResult as it stands once draw returns, so the listener must have fired
            // by then; otherwise this is -1 or an earlier call's id. This stage uses no lookup, so
            // currentIndex stays 0.
            currentTexture = curveResult;
        }
        
        if (GeometryUtil.isNotEqual(midtoneAdjust, 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            // Exposure and contrast both receive the whole params array, not just their own value.
            curveBlend.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(maskThreshold, 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            curveMask.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(shadowLift, 0.5f)) {
            // Param 1 is held at the neutral 0.5 so only the shadow value takes effect; for
            // example, shadowLift 0.7 draws with (0.7, 0.5).
            curveLevels.setParam(0, shadowLift);
            curveLevels.setParam(1, 0.5f);
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            curveLevels.drawQuad(currentTexture);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        if (GeometryUtil.isNotEqual(highlightCompress, 0.5f)) {
            // Both level stages share curveLevels; param 0 is reset to neutral so the shadow
            // stage's value is not applied again.
            curveLevels.setParam(0, 0.5f);
            curveLevels.setParam(1, highlightCompress);
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            curveLevels.drawQuad(currentTexture);
            currentTexture = renderTo(target);
            currentIndex = (currentIndex + 1) % lookups.size();
        }
        
        // The sixth param is optional, so arrays of exactly five skip the ambiance stage.
        // currentIndex is not advanced because no stage follows.
        if (params.length > 5 && GeometryUtil.isNotEqual(params[5], 0.0f)) {
            TextureFramebuffer target = lookups.get((currentIndex + 1) % lookups.size());
            bindTarget(width, height, target);
            curveOutput.apply(currentTexture, params, width, height);
            currentTexture = renderTo(target);
        }
        
        return currentTexture;
    }
    
    /**
     * Pushes a new Bounds to the curve filter only when the size changes, and only if the filter
     * exists. After release the size stays recorded, so a filter rebuilt by createPasses keeps its
     * default Bounds until a different size arrives.
     */
    @Override
    public void resize(int w, int h) {
        if (curveWidth != w || curveHeight != h) {
            curveWidth = w;
            curveHeight = h;
            if (curveShape != null) {
                Bounds bounds = new Bounds(w, h);
                curveShape.setBounds(bounds);
            }
        }
    }
    
    /**
     * Each filter is freed with its own teardown call (destroy, onDestroy or release) and nulled
     * so that createPasses can build a new one.
     */
    @Override
    public void release() {
        if (curveShape != null) {
            curveShape.destroy();
            curveShape = null;
        }
        if (curveBlend != null) {
            curveBlend.release();
            curveBlend = null;
        }
        if (curveMask != null) {
            curveMask.release();
            curveMask = null;
        }
        if (curveLevels != null) {
            curveLevels.onDestroy();
            curveLevels = null;
        }
        if (curveOutput != null) {
            curveOutput.release();
            curveOutput = null;
        }
    }
}

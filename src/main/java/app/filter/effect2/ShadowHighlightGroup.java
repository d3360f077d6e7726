/*
 * Shadow and highlight adjustment built from child filters rather than from a shader of its own.
 * The first draw after setup renders a weight map of the input, blurs it with sigma 100 and caches
 * it. Every draw then merges the input with that cached map through a tone filter driven by the
 * shadow and highlight amounts. onSetup or releaseBuffers drop the cache, so the next draw
 * rebuilds it.
 */
package app.filter.effect2;

import android.util.Log;

import app.gl.model.GlTexture;

/**
 * 阴影和高光调节
 */
public class ShadowHighlightGroup extends SkipRenderFilter {

    // 参数缩放
    public final float valueScale = 5f;
    public final float valueOffset = 0f;
    public final float defaultValue = 2.5f;

    /**
     * Amounts run from 0 to 5 for preset values 0 to 1, and 2.5 is neutral.
     */
    public float shadowAmount = defaultValue;
    public float highlightAmount = defaultValue;

    public final WeightFilter weightFilter = new WeightFilter();
    public final MergeFilter toneFilter = new MergeFilter();
    public final BlurFilter blurFilter = new BlurFilter();
    public final ShadowHighlightFilter shadowHighlightFilter = new ShadowHighlightFilter();

    public GlTexture intermediateTexture;

    public ShadowHighlightGroup() {
    }

    @Override
    public boolean onInit() {
        super.onInit();
        weightFilter.onInit();
        toneFilter.onInit();
        blurFilter.onInit();
        shadowHighlightFilter.onInit();
        return true;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
        weightFilter.releaseBuffers();
        toneFilter.releaseBuffers();
        blurFilter.releaseBuffers();
        shadowHighlightFilter.releaseBuffers();
        if (intermediateTexture != null) {
            intermediateTexture.release();
            intermediateTexture = null;
        }
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
    }

    @Override
    public void onSetup() {
        if (intermediateTexture != null) {
    		intermediateTexture.release();
            intermediateTexture = null;
        }
    }

    @Override
    public boolean drawToTarget(GlTexture inputTexture, GlTexture targetTexture) {

        if (intermediateTexture == null) {
            intermediateTexture = FilterCache.getGlContext().createTextureSized(inputTexture.getWidth(), inputTexture.getHeight());

            // 生成权重图
            weightFilter.drawToTarget(inputTexture, intermediateTexture);

            // 模糊处理
            blurFilter.setSigma(100);
            // The reference is replaced by the blur output, which becomes the cached map.
            intermediateTexture = blurFilter.applyTo(intermediateTexture);
        }

        // 重新映射调整范围，默认值映射为0
        float shadow = (shadowAmount / valueScale - 0.5f) * 2f * 0.5f;
        // Shadow spans -0.5 to 0.5 and highlight -0.875 to 0.875; e.g. a preset highlight of 0.8
        // gives amount 4, so (0.8 - 0.5) * 1.75 = 0.525, and a preset shadow of 0.2 gives amount
        // 1, so -0.3.
        float highlight = (highlightAmount / valueScale - 0.5f) * 1.75f;
        toneFilter.setShadow(shadow);
        toneFilter.setHighlight(highlight);
        // 做一次色调映射
        toneFilter.drawDual(inputTexture, intermediateTexture, targetTexture);
        return true;
    }

    @Override
    public void setParams(float[] params) {
        // Requires exactly two values, highlight first and shadow second; any other length keeps
        // the current amounts.
        if (params != null && params.length == 2) {
            setHighlightAmount(params[0] * 100);
            setShadowAmount(params[1] * 100);
        }
    }

    public void setHighlightAmount(double percentage) {
        // A linear map: 60 percent gives 0 + 5 * 0.6 = 3.
        highlightAmount = valueOffset + valueScale * (float) (percentage / 100.0);
        Log.w("GLContextOP", "highlight: " + highlightAmount);
    }

    public void setShadowAmount(double percentage) {
        shadowAmount = valueOffset + valueScale * (float) (percentage / 100.0);
        Log.w("GLContextOP", "shadow: " + shadowAmount);
    }

}

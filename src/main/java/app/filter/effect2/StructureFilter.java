/*
 * Detail adjustment that blurs the input with BlurStepFilter, caches the blurred copy, and draws
 * input and copy together through its own two-input shader with an intensity uniform. The cache is
 * released by onSetup and releaseBuffers and rebuilt on the next draw.
 */
package app.filter.effect2;

import android.util.Log;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

/**
 * 结构（细节）调节
 */
public class StructureFilter extends TwoInputFilter {

    // 强度调节
    public final float neutralStructure = 0.0f;
    public final float minStructure = -1.5f;
    public final float maxStructure = 1.5f;

    public int intensityLocation = -1;
    public float structureAmount = 0.0f;
    /**
     * Owned child filter, initialised in onInit and destroyed in releaseBuffers.
     */
    public final BlurStepFilter blurFilter;

    public GlTexture intermediateTexture;

    public StructureFilter() {
        super(GlUtil.getShaderString("shader/tone/ejkarmcn"));
        blurFilter = new BlurStepFilter();
    }

    @Override
    public boolean onInit() {
        super.onInit();
        intensityLocation = getUniformLocation("intensity");
        blurFilter.ensureInitialized();
        return true;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
        if (intermediateTexture != null) {
    		intermediateTexture.release();
        }
        blurFilter.destroy();
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(intensityLocation, structureAmount);
    }

    @Override
    public void onSetup() {
        super.onSetup();
        if (intermediateTexture != null) {
    		intermediateTexture.release();
            intermediateTexture = null;
        }
    }

    @Override
    public boolean drawToTarget(GlTexture inputTexture, GlTexture targetTexture) {
        // Only the first draw after setup blurs; later draws reuse the cached copy whatever the
        // input holds, which is why the sequence path calls onSetup every frame.
        if (intermediateTexture == null) {
            intermediateTexture = FilterCache.getGlContext().createTextureSized(inputTexture.getWidth(), inputTexture.getHeight());

            // 模糊
            blurFilter.drawToTarget(inputTexture, intermediateTexture);
        }

        return super.drawDual(inputTexture, intermediateTexture, targetTexture);
    }


    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setStructureAmount(params[0] * 100);
        }
    }

    public void setStructureAmount(double percentage) {
        // The percentage (the preset value times 100) is passed to Interpolator.lerp together with
        // the -1.5 and 1.5 bounds.
        structureAmount = Interpolator.lerp((float) percentage, minStructure, maxStructure);
        Log.w("GLContextOP", "structure: " + structureAmount);
    }

}

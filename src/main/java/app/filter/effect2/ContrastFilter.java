/*
 * Maps a normalized preset value to the shader's contrast uniform, uploaded before each draw;
 * contrast starts at 1.0.
 */
package app.filter.effect2;

import android.util.Log;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

public class ContrastFilter extends BaseGlFilter {

    // 参数缩放
    public final float maxContrast = 1.5f;
    /**
     * Added to the scaled percentage, so a preset value of 0.5 (50 percent) gives contrast 1.0 and
     * a value of 0 gives 0.5.
     */
    public final float neutralContrast = 0.5f;

    public int contrastLocation;
    public float contrastAmount;

    public ContrastFilter() {
        super(GlUtil.readShaderFromRaw(R.raw.filter_contrast_fs));
        contrastAmount = 1.0f;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        contrastLocation = getUniformLocation("contrast");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(contrastLocation, contrastAmount);
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            // Only the first value is used, turned into a percentage; a null or empty array keeps
            // the current contrast.
            setContrastAmount(params[0] * 100);
        }
    }

    /**
     * 百分比映射为对比度
     */
    public void setContrastAmount(double percentage) {
        contrastAmount = (float) (percentage * 1.0 / 100.0 + neutralContrast);
        Log.w("GLContextOP", "contrast: " + contrastAmount);
    }

}

/*
 * Shifts exposure through one float uniform, mapping a 0 to 100 percent setting linearly onto the
 * range from minExposure to maxExposure.
 */
package app.filter.effect2;

import android.util.Log;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

public class ExposureFilter extends BaseGlFilter {
    public int exposureLocation;

    public final float maxExposure = 1.f;
    public final float minExposure = -1.0f;

    public float exposure = 0.0f;
    public float offset = 0.0f;

    public ExposureFilter() {
        super(GlUtil.readShaderFromRaw(R.raw.filter_expoture_fs));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        exposureLocation = getUniformLocation("exposure");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(exposureLocation, exposure);
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setExposure(params[0] * 100.0F);
        }
    }

    public void setExposure(double percent) {
        // Percent 0 gives -1, 50 gives 0 and 100 gives 1. setParams passes params[0] * 100, so a
        // param of 0.75 gives 0.5. Values outside 0..100 are not clamped.
        exposure = (float) (minExposure + (percent * (maxExposure - minExposure)) / 100);
        Log.w("GLContextOP", "exposure: " + exposure);
    }
}

/*
 * Shifts brightness by a uniform in [-0.25, 0.25] set from a 0 to 100 control.
 */
package app.filter.effect2;

import android.util.Log;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;

public class BrightnessFilter extends BaseGlFilter {

    // [-0.25, 0.25]
    public float brightness;
    public int brightnessLocation;
    public final float maxBrightness = 0.25f;
    public final float minBrightness = -0.25f;

    public BrightnessFilter() {
        super(GlUtil.readShaderFromRaw(R.raw.filter_brightness_fs));
        brightness = 0.0f;
    }

    @Override
    public boolean onInit() {
        super.onInit();
        brightnessLocation = getUniformLocation("brightness");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(brightnessLocation, brightness);
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            // params[0] is read as a 0 to 1 fraction and scaled to the 0 to 100 range.
            setBrightness(params[0] * 100.0f);
        }
    }

    public void setBrightness(double progress) {
        // Linear map progress * 0.5 / 100 - 0.25, so 0 gives -0.25, 50 gives 0 and 100 gives 0.25;
        // values outside 0 to 100 are not clamped.
        brightness = (float) (progress * (maxBrightness - minBrightness) / 100.0 + minBrightness);
        Log.w("GLContextOP", "brightness: " + brightness);
    }
}

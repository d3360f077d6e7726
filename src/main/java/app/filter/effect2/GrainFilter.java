/*
 * Adds grain with a shader that takes the input width, the height and a grain amount as float
 * uniforms. The amount is set as a percent and scaled up for inputs wider than the maximum texture
 * size. The class is marked deprecated.
 */
package app.filter.effect2;

import android.util.Log;

import app.filter.params.BufferUtils;
import com.cherisher.face.beauty.editor.R;

@Deprecated
public class GrainFilter extends BaseGlFilter {

    public float grain = 0.f;

    public int widthHandle;
    public int heightHandle;
    public int grainHandle;

    public GrainFilter() {
        super(BufferUtils.loadRawShader(R.raw.filter_grain_fs));
    }

    @Override
    public boolean onInit() {
        super.onInit();
        widthHandle = getUniformLocation("width");
        heightHandle = getUniformLocation("height");
        grainHandle = getUniformLocation("grain");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        // scale grain for inputs wider than the max texture size
        float scaledGrain = grain;
        // Scaling works on a local copy, so the stored grain stays as set across draws; an input
        // twice the max texture width doubles the uploaded amount.
        if (inputWidth > maxTextureSize()) {
            final float ratio = 1.f * inputWidth / maxTextureSize();
            scaledGrain *= ratio;
        }

        setFloat(widthHandle, inputWidth);
        setFloat(heightHandle, inputHeight);
        setFloat(grainHandle, scaledGrain);
    }

    @Override
    public void setParams(float[] params) {
        if (params != null && params.length > 0) {
            setGrain(params[0] * 100);
        }
    }

    public void setGrain(double percent) {
        // Maps 0..100 percent onto 0..20: a params value of 0.5 arrives as 50 and gives 10.
        grain = (float) (percent * 0.2f);
        Log.w("GLContextOP", "grain: " + grain);
    }
}

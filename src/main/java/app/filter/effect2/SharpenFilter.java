/*
 * Uploads before each draw a sharpness derived from the preset value, a fixed radius of 0.3 and
 * the input's pixel width and height.
 */
package app.filter.effect2;

import android.util.Log;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.model.GlTexture;

/**
 * 锐化效果
 */
public class SharpenFilter extends BaseGlFilter {
    public final float minSharpness = 0f;
    public final float minRadius = 0f;
    public final float maxSharpness = 3f;
    public final float defaultRadius = 0.3f;

    public float imageHeight;
    public float imageWidth;

    public float sharpness = 0f;

    public int sharpnessLocation = -1;
    public int radiusLocation = -1;
    public int widthLocation = -1;
    public int heightLocation = -1;

    public SharpenFilter() {
        super(EncryptShaderUtil.instance.getShaderStringFromRaw(R.raw.koloro_filter_sharpen_fs));
    }

    public void setSharpness(double percentage) {
        // The percentage times 0.03, so preset values 0 to 1 (0 to 100 percent) map to sharpness 0
        // to 3; e.g. 0.5 gives 1.5.
        sharpness = (float) (percentage * 0.03f + minSharpness);
        Log.w("GLContextOP", "sharpen: " + sharpness);
    }

    @Override
    public boolean onInit() {
        super.onInit();
        sharpnessLocation = getUniformLocation("sharpness");
        radiusLocation = getUniformLocation("radius");
        heightLocation = getUniformLocation("imageHeightFactor");
        widthLocation = getUniformLocation("imageWidthFactor");
        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        setFloat(sharpnessLocation, sharpness);
        setFloat(radiusLocation, defaultRadius);
        // Width and height go up as the pixel counts that drawFrame read from the input.
        setFloat(heightLocation, imageHeight);
        setFloat(widthLocation, imageWidth);
    }

    @Override
    public boolean drawFrame(GlTexture inputTexture) {
        // Captured on each draw, so the size uniforms follow the current input.
        imageHeight = inputTexture.getHeight();
        imageWidth = inputTexture.getWidth();
        return super.drawFrame(inputTexture);
    }

    @Override
    public void setParams(float[] params) {
        // Only the first value is used; a null or empty array keeps the current sharpness, which
        // starts at 0.
        if (params != null && params.length > 0) {
            setSharpness(params[0] * 100);
        }
    }
}

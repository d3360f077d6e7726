/*
 * Blur whose shader reads a strength, a radius, a center point and the output resolution. Values
 * are kept in fields so they can be set at any time and are re-uploaded once initialization
 * completes. Defaults are strength 1, radius 0.8 and center 0.5, 0.5.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class LensBlurFilter extends BaseGlFilter {

    public int strengthLocation;
    public int radiusLocation;
    public int centerLocation;
    public int resolutionLocation;
    public float strength = 1.0f;
    public float radius = 0.8f;
    /**
     * Normalized center; setCenter edits this array in place, while setCenterArray replaces it
     * with a copy.
     */
    public float[] center = new float[]{0.5f, 0.5f};

    public LensBlurFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                GlUtil.getShaderString("shader/effect/blur/am_lens_blur_fs.glsl"));

    }

    /**
     * BlurEffectProcessor passes its first parameter plus 0.5 here.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

    public void setStrength(float strength) {
        this.strength = strength;
        setFloat(strengthLocation, strength);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Resolution is sent as width, height each time the output size changes.
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setStrength(strength);
        // Stored strength, center and radius are re-sent here because setters called before onInit
        // wrote to locations that had not yet been looked up. Passing the field to setCenterArray
        // copies it onto itself and keeps the values.
        setCenterArray(center);
        setRadius(radius);
    }

    public void setCenter(float x, float y) {
        center[0] = x;
        center[1] = y;
        setFloatVec2(centerLocation, center);
    }

    public void setCenterArray(float[] center) {
        // The clone decouples the filter from the caller's array, so later edits to the argument
        // leave the stored center unchanged.
        this.center = center.clone();
        setFloatVec2(centerLocation, this.center);
    }
}

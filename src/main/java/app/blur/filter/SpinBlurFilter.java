/*
 * Spin blur whose shader reads an angle, a center point and the output resolution. The angle
 * defaults to 5 and the center to 0, 0. Both are kept in fields and re-uploaded when
 * initialization completes, so values set before then still reach the shader.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class SpinBlurFilter extends BaseGlFilter {

    public int angleLocation;
    public int centerLocation;
    public int resolutionLocation;
    public float angle = 5.0f;
    /**
     * Starts as {0, 0}; setCenter writes into this array in place, while setCenterArray swaps in a
     * copy.
     */
    public float[] center = new float[2];

    public SpinBlurFilter() {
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
                GlUtil.getShaderString("shader/effect/blur/am_spin_blur_fs.glsl"));

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Resolution is resent as width, height whenever the output size changes.
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAngle(angle);
        // Re-sends the stored values after onInit has looked up the locations; setCenterArray
        // clones the field onto itself, leaving the values unchanged.
        setCenterArray(center);
    }

    public void setAngle(float angle) {
        this.angle = angle;
        setFloat(angleLocation, angle);
    }

    /**
     * BlurEffectProcessor passes its second and third parameters here as x and y.
     */
    public void setCenter(float x, float y) {
        center[0] = x;
        center[1] = y;
        setFloatVec2(centerLocation, center);
    }

    public void setCenterArray(float[] center) {
        // Copies, so the caller can reuse its array without moving the center.
        this.center = center.clone();
        setFloatVec2(centerLocation, this.center);
    }
}

/*
 * Directional blur whose shader reads a direction, an intensity and the output resolution.
 * Direction defaults to 90 and intensity to 0.8. Both are stored in fields and re-uploaded when
 * initialization completes, so values set earlier are not lost.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class MotionBlurFilter extends BaseGlFilter {

    public int directionLocation;
    public int intensityLocation;
    public int resolutionLocation;
    public float direction = 90.0f;
    public float intensity = 0.8f;

    public MotionBlurFilter() {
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
                GlUtil.getShaderString("shader/effect/blur/directional_blur.fsh"));

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The shader's resolution tracks the output, sent as width then height.
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        directionLocation = GLES20.glGetUniformLocation(getProgram(), "uDirection");
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "uIntensity");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the stored direction and intensity now that onInit has looked up their uniform
        // locations.
        setDirection(direction);
        setIntensity(intensity);
    }

    /**
     * The value is forwarded as is; BlurEffectProcessor supplies direction as its second parameter
     * and intensity as its first.
     */
    public void setDirection(float direction) {
        this.direction = direction;
        setFloat(directionLocation, direction);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
        setFloat(intensityLocation, intensity);
    }

}

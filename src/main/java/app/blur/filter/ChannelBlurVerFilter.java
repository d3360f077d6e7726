/*
 * Vertical pass of the per-channel blur, the second member of RgbBlurFilter's group after the
 * horizontal pass. It shares the same uniforms as the horizontal pass: per-channel intensity,
 * output resolution and mode, and uses its own fragment shader.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class ChannelBlurVerFilter extends BaseGlFilter {

    /**
     * All three locations are -1 until onInit assigns them.
     */
    public int intensityLocation = -1;
    public int resolutionLocation = -1;
    public int modeLocation = -1;
    /**
     * Latest r, g, b intensities, overwritten in place on each setIntensity and then uploaded as
     * one vec3.
     */
    public float[] intensity = new float[]{0f, 0f, 0f};
    public ChannelBlurVerFilter() {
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
                GlUtil.getShaderString("shader/effect/blur/channel_blur_ver.fsh"));

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Keeps the shader's resolution in step with the output, sent as width then height.
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
        modeLocation = GLES20.glGetUniformLocation(getProgram(), "uMode");
    }

    public void setIntensity(float r, float g, float b) {
        intensity[0] = r;
        intensity[1] = g;
        intensity[2] = b;
        setFloatVec3(intensityLocation, intensity);
    }

    public void setMode(float mode) {
        setFloat(modeLocation, mode);
    }
}

/*
 * Pixelation effect with a fragment shader loaded from assets. Opacity and scale come from the
 * caller, and the resolution follows the output size. The shader's shadow and edge uniforms are
 * fixed right after the locations are looked up. Unlike the other filters, opacity and scale are
 * not kept in fields, so they only reach the shader when their setters are called.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class PixelateFilter extends BaseGlFilter {

    /**
     * All five locations are -1 until onInit.
     */
    public int resolutionLocation = -1;
    public int scaleLocation = -1;
    public int opacityLocation = -1;
    public int edgeLocation = -1;
    public int shadowLocation = -1;
    public PixelateFilter() {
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
                GlUtil.getShaderString("shader/effect/blur/hexagonization.fsh"));

    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(resolutionLocation, new float[]{width, height});
    }

    @Override
    public void onInit() {
        super.onInit();
        // Every location must be known before the fixed shadow and edge values are written, so
        // those writes come last in onInit.
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        opacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
        edgeLocation = GLES20.glGetUniformLocation(getProgram(), "edge");
        shadowLocation = GLES20.glGetUniformLocation(getProgram(), "shadow");
        resolutionLocation = GLES20.glGetUniformLocation(getProgram(), "iResolution");
        // 阴影和边缘使用固定值
        setFloat(shadowLocation, 0.0f);
        setFloat(edgeLocation, 1.0f);
    }

    /**
     * Opacity is the processor's first parameter and scale its second; neither value is stored on
     * the Java side.
     */
    public void setOpacity(float opacity) {
        setFloat(opacityLocation, opacity);
    }

    public void setScale(float scale) {
        setFloat(scaleLocation, scale);
    }
}

/*
 * Draws the input with an inline vertex shader that passes positions through unchanged and a
 * fragment shader from assets that receives the float array uniform uParams.
 */
package app.filter.effect2;

import app.gl.GlUtil;

public class NomoGrainFilter extends BaseGlFilter {

    public int paramsLocation;
    public float[] params;

    public NomoGrainFilter() {
        // The vertex shader copies both texture coordinates to varyings without transforming them.
        super(
            "" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                "\n" +
                "varying vec2 textureCoordinate;\n" +
                "\n" +
                "\n" +
                "varying vec2 textureCoordinate2;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}",
            GlUtil.getShaderString("shader/effect/tone/nomo_grain_fs")
        );
    }

    @Override
    public boolean onInit() {
        super.onInit();
        paramsLocation = getUniformLocation("uParams");
        return true;
    }

    @Override
    public void setParams(float[] params) {
        // Keeps the caller's array itself, not a copy, so later writes to it show up in the next
        // draw.
        this.params = params;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        // All of params goes to the uParams array. The upload is skipped when the shader has no
        // uParams.
        setFloatArray(paramsLocation, params);
    }

}

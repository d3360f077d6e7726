/*
 * Glass blur driven by a single integer strength uniform, whose default of 10 is pushed once
 * initialization completes.
 */
package app.blur.filter;

import android.opengl.GLES20;

import app.filter2.base.BaseGlFilter;
import app.gl.GlUtil;

public class GlassBlurFilter extends BaseGlFilter {

    public int strengthLocation;
    public int strength = 10;

    public GlassBlurFilter() {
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
                GlUtil.getShaderString("shader/effect/blur/glass_blur.fsh"));
    }

    @Override
    public void onInit() {
        super.onInit();
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-uploads the stored strength, so the default or a value set before onInit looked up
        // the location reaches the shader.
        setStrength(strength);
    }

    /**
     * Takes an int; BlurEffectProcessor truncates its float parameter before calling this.
     */
    public void setStrength(int strength) {
        this.strength = strength;
        setInteger(strengthLocation, strength);
    }
}

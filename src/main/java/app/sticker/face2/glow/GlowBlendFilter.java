/*
 * Blends a blurred glow texture with a second, sharp texture through a raw-resource shader driven
 * by power, reserve-alpha and color uniforms. Each setter stores its value and pushes it only once
 * onInit has found the uniform location. Values set before init are therefore applied in
 * onInitialized.
 */
package app.sticker.face2.glow;

import android.opengl.GLES20;
import android.util.Log;

import com.cherisher.face.beauty.editor.R;

import app.gl.GlUtil;
import app.gl.filter.base.ShaderGlFilter;

public class GlowBlendFilter extends ShaderGlFilter {

    public static final String fragmentShader = GlUtil.readShaderFromRaw(R.raw.bloom_glow_blend);

    /**
     * -1 means the location has not been looked up yet, and the setters test for this before
     * pushing.
     */
    public int powerLocation = -1;
    public int reserveAlphaLocation = -1;
    public int colorLocation = -1;

    public float power = 0.5f;
    public float reserveAlpha = 1.0f;
    /**
     * -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
     */
    public int color = -1;

    public GlowBlendFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        powerLocation = GLES20.glGetUniformLocation(
                getProgram(), "uPower");
        reserveAlphaLocation = GLES20.glGetUniformLocation(
                getProgram(), "uReserveAlpha");
        colorLocation = GLES20.glGetUniformLocation(
                getProgram(), "uColor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        setPower(power);
        // The stored float is turned back into a boolean, which setReserveAlpha maps to 1 or 0
        // again.
        setReserveAlpha(reserveAlpha > 0);
        setColor(color);
    }

    public void setPower(final float power) {
        this.power = power;
        if (powerLocation > -1) {
            setFloat(powerLocation, power);
        }
        Log.e("GPUImageGlowBlendFilter", "setPower: power = " + this.power);
    }

    public void setReserveAlpha(final boolean reserve) {
        this.reserveAlpha = reserve ? 1.0f : 0.0f;
        if (reserveAlphaLocation > -1) {
            setFloat(reserveAlphaLocation, reserveAlpha);
        }
        Log.e("GPUImageGlowBlendFilter", "setReserveAlpha: uReserveAlpha = " + this.reserveAlpha);
    }

    public void setColor(int color) {
        this.color = color;

        if (colorLocation > -1) {
            // Unpacks the packed ARGB int into a four-float array for the vec4 uniform.
            float[] argb = new float[4];
            GlUtil.setArgb(argb, color);
            setFloatVec4(colorLocation, argb);
        }
    }

}

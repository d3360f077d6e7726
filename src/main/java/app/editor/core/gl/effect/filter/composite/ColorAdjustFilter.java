/*
 * Shader pass that feeds gamma, brightness, an alpha amount and a packed color to its fragment
 * shader as uniforms and then draws through the base class.
 */
package app.editor.core.gl.effect.filter.composite;

import android.opengl.GLES20;

import gl.effect.BaseEffect;
import app.gl.GlUtil;

public class ColorAdjustFilter extends BaseEffect {

    /**
     * These defaults (gamma 1, brightness 0, colorAlpha 0) apply only until CompositeFilter
     * overwrites all four through the setters before each draw.
     */
    public float gamma = 1.0f;
    public float brightness = 0.0f;
    public float colorAlpha = 0.0f;
    public int color = 0xff000000;

    public int gammaLocation;
    public int brightnessLocation;
    public int colorAlphaLocation;
    public int colorLocation;

    public ColorAdjustFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                app.gl.GlUtil.getShaderString("tmp/238cfa764244e92c623cfb9321307274"));
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorAlpha(float alpha) {
        this.colorAlpha = alpha;
    }

    public void setGamma(float gamma) {
        this.gamma = gamma;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The string names must match the fragment shader's uniforms. A mismatch yields -1, and
        // onDraw then skips that value without any error.
        gammaLocation = GLES20.glGetUniformLocation(getProgram(), "gamma");
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        colorAlphaLocation = GLES20.glGetUniformLocation(getProgram(), "colorAlpha");
        colorLocation = GLES20.glGetUniformLocation(getProgram(), "color");
    }

    @Override
    public void onDraw() {
        if (gammaLocation > -1) {
            GLES20.glUniform1f(gammaLocation, gamma);
        }

        if (brightnessLocation > -1) {
            GLES20.glUniform1f(brightnessLocation, brightness);
        }

        if (colorAlphaLocation > -1) {
            GLES20.glUniform1f(colorAlphaLocation, colorAlpha);
        }

        if (colorLocation > -1) {
            // The color is turned into three floats for a vec3 uniform, so only three of the
            // packed int's channels are sent.
            final float[] colorVec3 = new float[3];
            GlUtil.setRgb(colorVec3, color);
            GLES20.glUniform3fv(colorLocation, 1, colorVec3, 0);
        }

        super.onDraw();
    }
}

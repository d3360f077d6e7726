/*
 * Drives a sharpening shader that reads the input image and a blurred copy. Pixel offsets and the
 * sharpen and blurAlpha amounts are sent as uniforms on each draw.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * Sharpen shader with two input textures.
 */
public class SharpenBlendFilter extends GlShaderProgram {

    /**
     * Field initializers run after the GlShaderProgram constructor returns, so program already
     * exists when these locations are looked up. Under GL rules, a uniform absent from the shader
     * gives -1, and glUniform calls on -1 are ignored.
     */
    public int widthOffsetLocation = GLES20.glGetUniformLocation(program, "widthOffset");
    public int heightOffsetLocation = GLES20.glGetUniformLocation(program, "heightOffset");
    public int sharpenLocation = GLES20.glGetUniformLocation(program, "sharpen");
    public int blurAlphaLocation = GLES20.glGetUniformLocation(program, "blurAlpha");
    public int intensityLocation = GLES20.glGetUniformLocation(program, "intensity");

    /**
     * Defaults stay in effect until the setters change them, and both values are re-sent on every
     * applySharpen call.
     */
    public float sharpenStrength = 0.2f;
    public float blurAlpha = 0.6f;

    public SharpenBlendFilter() {
        super(GlShaderProgram.tmpPath("e7f5bfb46a79a16629db536f218bb7d1"), GlShaderProgram.tmpPath("e33b7f19aebcf6b9fc06c4a319c180d7"), true);
    }

    public void applySharpen(int inputTexture, int blurTexture, float widthOffset, float heightOffset) {
        // The program must be current before glUniform1f, since it writes to the current program's
        // uniforms.
        GLES20.glUseProgram(program);

        bindTexture("inputImageTexture", inputTexture, 0);
        bindTexture("inputImageTexture2", blurTexture, 1);

        GLES20.glUniform1f(widthOffsetLocation, widthOffset);
        GLES20.glUniform1f(heightOffsetLocation, heightOffset);
        GLES20.glUniform1f(sharpenLocation, sharpenStrength);
        GLES20.glUniform1f(blurAlphaLocation, blurAlpha);

        super.draw();
    }

    public void setBlurAlpha(float alpha) {
        this.blurAlpha = alpha;
    }

    public void setSharpenStrength(float strength) {
        this.sharpenStrength = strength;
    }
}

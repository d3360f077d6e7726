/*
 * Blur pass: loads the nomo_blur shader pair from the tone shader folder, binds the source texture
 * on unit 0, sets a texel offset for each axis and draws.
 */
package app.filter.tone;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class BlurFilter extends ToneFilter {

    public BlurFilter() {
        super(ShaderProgram.getShaderPath("shader/effect/tone/", "nomo_blur_vs"), ShaderProgram.getShaderPath("shader/effect/tone/", "nomo_blur_fs"), true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        // both width and height offsets are read below
        if (params.length < 2) {
            return;
        }

        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        // Offsets arrive scaled by 1000, so a param of 2 becomes 0.002.
        setUniform("texelWidthOffset", "", params[0] / 1000.0f);
        setUniform("texelHeightOffset", "", params[1] / 1000.0f);

        super.draw();
    }
}

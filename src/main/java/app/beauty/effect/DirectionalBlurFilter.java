/*
 * Runs one shader pass that samples a texture with a per-axis texel offset and draws into the
 * framebuffer that is currently bound.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class DirectionalBlurFilter extends GlShaderProgram {

    public DirectionalBlurFilter() {
        super(GlShaderProgram.tmpPath("f99c94a09cb822b68c8b5eeb9e5c2e25"),
                GlShaderProgram.tmpPath("64182416494a9539d4999bedfdaf74cd"),
                true);
    }

    /**
     * The step values are sent as texelWidthOffset and texelHeightOffset. The source is bound on
     * texture unit 0.
     */
    public void applyBlurPass(int sourceTexture, float xStep, float yStep) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", sourceTexture, 0);
        setUniform("texelWidthOffset", "1f", xStep);
        setUniform("texelHeightOffset", "1f", yStep);
        draw();
    }
}

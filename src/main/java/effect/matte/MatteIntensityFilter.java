/*
 * Final pass of EffectPipeline.applyMatteIntensity: binds the original, the texel-step base and
 * two cascade outputs to units 0 to 3, uploads matteIntensity and highlightIntensity as float
 * uniforms, and draws into the bound framebuffer. Its first four units match MatteFilter's, with
 * scalar strengths in place of mask textures.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class MatteIntensityFilter extends GlShaderProgram {
    public MatteIntensityFilter() {
        super(VERTEX_SHADER, tmpPath("4d23ff9a8c5b0037842eca6a2903882c"), true);
    }

    /**
     * EffectPipeline fills blurTexture, finalTexture and debugTexture with the texel-step output,
     * the first cascade and the second cascade, in that order.
     */
    public void draw(int originalTexture, int blurTexture, int finalTexture, int debugTexture,
                     float matteIntensity, float highlightIntensity) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", originalTexture, 0);
        bindTexture("inputImageTexture2", blurTexture, 1);
        bindTexture("inputImageTexture3", finalTexture, 2);
        bindTexture("inputImageTexture4", debugTexture, 3);
        setUniform("matteIntensity", "1f", matteIntensity);
        setUniform("highlightIntensity", "1f", highlightIntensity);
        super.draw();
    }

    private static final String VERTEX_SHADER =
        "precision highp float;\n" +
        "attribute vec4 position;\n" +
        "attribute vec2 aTextureCoord;\n" +
        "varying vec2 textureCoordinate;\n" +
        "uniform mat4 vertexMatrix;\n" +
        "uniform mat4 textureMatrix;\n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = vertexMatrix * position;\n" +
        "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}";
}

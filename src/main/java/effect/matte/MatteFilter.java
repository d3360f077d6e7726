/*
 * Final pass of EffectPipeline.applyHighlightMatte: binds six textures to units 0 to 5, namely the
 * original, the texel-step base, two cascade outputs, a matte mask and a highlight mask, then
 * draws into whatever framebuffer is bound. It takes no numeric parameters, so its difference from
 * MatteIntensityFilter comes in through the two mask textures.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class MatteFilter extends GlShaderProgram {
    public MatteFilter() {
        super(VERTEX_SHADER, tmpPath("f44b40a811de8bfa69c1f4d6c2f2f0d8"), true);
    }

    /**
     * EffectPipeline passes the texel-step output, the first cascade and the second cascade as
     * blurTexture, finalTexture and debugTexture, in that order.
     */
    public void draw(int originalTexture, int blurTexture, int finalTexture, int debugTexture,
                     int matteMaskTexture, int highlightMaskTexture) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", originalTexture, 0);
        bindTexture("inputImageTexture2", blurTexture, 1);
        bindTexture("inputImageTexture3", finalTexture, 2);
        bindTexture("inputImageTexture4", debugTexture, 3);
        bindTexture("matteMaskTexture", matteMaskTexture, 4);
        bindTexture("highlightMaskTexture", highlightMaskTexture, 5);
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

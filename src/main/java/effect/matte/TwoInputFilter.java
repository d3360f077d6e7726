/*
 * Two-texture shader pass: texture1 goes to unit 0 as inputImageTexture, texture2 to unit 1 as
 * inputImageTexture2, then the base draw runs. Unlike EpsilonFilter it sets no uniform of its own;
 * EffectPipeline.multiScaleBlur feeds it the directly blurred half-size input and the
 * EpsilonFilter output.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class TwoInputFilter extends GlShaderProgram {
    public TwoInputFilter() {
        super(VERTEX_SHADER, tmpPath("3ea419bff48411b5bc874cb16a17d9ed"), true);
    }

    public void draw(int texture1, int texture2) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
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

/*
 * Shader pass that draws with two textures bound: the texture given to draw() on unit 0 and the
 * stored blurTexture on unit 1, using a fragment shader loaded through tmpPath. Callers set
 * blurTexture before each draw(), and the vertex shader maps positions and texture coordinates
 * through the matrices that updateVertices supplies.
 */
package effect.highlight;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

/**
 * high-pass 链的中间一级，结合原图与模糊纹理。
 */
public class BlurFilter extends GlShaderProgram {
    /**
     * GL texture id that draw() binds as blurTexture; it keeps its last value between draws, so
     * the previous id is reused unless setBlurTexture runs again.
     */
    public int blurTexture;

    public BlurFilter() {
        super(VERTEX_SHADER, tmpPath("29236ebd30de1234385d7a730be79a5a"), true);
    }

    public void draw(int originalTexture) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", originalTexture, 0);
        bindTexture("blurTexture", blurTexture, 1);
        super.draw();
    }

    public void setBlurTexture(int blurTexture) {
        this.blurTexture = blurTexture;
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

/*
 * Single-texture pass that uploads 1/width and 1/height as the vec2 uniform texelStep before
 * drawing. The uniform location is cached in the constructor, and the width and height given to
 * draw decide the step.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class TexelStepFilter extends GlShaderProgram {
    /**
     * Starts at -1, the GL value for a missing uniform, and is replaced once the program exists.
     */
    public int texelStepLocation = -1;

    public TexelStepFilter() {
        super(VERTEX_SHADER, tmpPath("c7e529cebac0141717b4c657a942cc71"), true);
        texelStepLocation = GLES20.glGetUniformLocation(program, "texelStep");
    }

    public void draw(int texture, int width, int height) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture, 0);
        // For a 270x480 output this gives about 0.0037 and 0.0021; a zero width or height gives
        // infinity, since this is float division.
        float texelWidthOffset = 1.0f / width;
        float texelHeightOffset = 1.0f / height;
        GLES20.glUniform2f(texelStepLocation, texelWidthOffset, texelHeightOffset);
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

/*
 * Two-input shader pass that also uploads a float eps uniform: texture1 goes to unit 0, texture2
 * to unit 1, and the stored epsilon is written on each draw. The uniform location is looked up
 * once in the constructor and cached.
 */
package effect.matte;

import android.opengl.GLES20;
import app.beauty.face2.GlShaderProgram;

public class EpsilonFilter extends GlShaderProgram {
    /**
     * Read on every draw, so a change affects the next pass; defaults to 0.01.
     */
    public float epsilon = 0.01f;
    public final int epsilonLocation;

    public EpsilonFilter() {
        super(VERTEX_SHADER, tmpPath("a0e8f449ffa678e49f93e4560c99c4d0"), true);
        // Looked up after super() has built program; if the shader lacks eps the location is -1,
        // and glUniform1f ignores that location.
        epsilonLocation = GLES20.glGetUniformLocation(program, "eps");
    }

    public void draw(int texture1, int texture2) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        GLES20.glUniform1f(epsilonLocation, epsilon);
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

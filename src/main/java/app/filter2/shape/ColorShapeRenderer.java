package app.filter2.shape;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Marks points (x, y pairs normalized to the frame, such as face landmarks) as dots of one colour
 * over what is bound, for the debug overlay of detection results.
 */
public class ColorShapeRenderer {
    public static final String VERTEX_SHADER = "attribute vec2 position;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "void main() {\n"
            + "    gl_Position = vertexMatrix * vec4(position * 2.0 - 1.0, 0.0, 1.0);\n"
            + "    gl_PointSize = 6.0;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform vec4 color;\n"
            + "void main() {\n"
            + "    gl_FragColor = color;\n"
            + "}";

    public final float[] color = {1f, 0f, 0f, 1f};
    public ShaderProgram program;

    public void setColor(int argb) {
        GlUtil.setArgb(color, argb);
    }

    public void draw(float[] points, float[] vertexMatrix) {
        if (points == null || points.length < 2) {
            return;
        }
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setUniformMatrix4fv("vertexMatrix", 1, false, vertexMatrix == null ? GlUtil.identityMatrix : vertexMatrix, 0);
        program.setUniform4f("color", color[0], color[1], color[2], color[3]);
        int position = program.getAttribLocation("position");
        GLES20.glEnableVertexAttribArray(position);
        program.setVertexAttrib("position", 2, GLES20.GL_FLOAT, GlUtil.toFloatBuffer(points));
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, points.length / 2);
        GLES20.glDisableVertexAttribArray(position);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

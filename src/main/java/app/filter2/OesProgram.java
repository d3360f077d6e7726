package app.filter2;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;
import app.gl.model.ShaderProgram;

/**
 * Draws an external (OES) texture, a decoder's or a camera's frame, into the bound target through
 * a vertex matrix and the SurfaceTexture's texture matrix.
 */
public class OesProgram {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = vertexMatrix * position;\n"
            + "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public ShaderProgram program;

    public void draw(int oesTexture, float[] vertexMatrix, float[] texMatrix) {
        draw(oesTexture, vertexMatrix, texMatrix, GlUtil.textureCoordBuffer);
    }

    /**
     * Draws the part of the frame that texCoords picks (the camera's crop to the view's aspect).
     */
    public void draw(int oesTexture, float[] vertexMatrix, float[] texMatrix, FloatBuffer texCoords) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        program.setUniform1i("inputImageTexture", 0);
        program.setUniformMatrix4fv("vertexMatrix", 1, false, vertexMatrix == null ? GlUtil.identityMatrix : vertexMatrix, 0);
        program.setUniformMatrix4fv("texMatrix", 1, false, texMatrix == null ? GlUtil.identityMatrix : texMatrix, 0);
        program.drawQuad(GlUtil.cubeVertexBuffer, texCoords);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

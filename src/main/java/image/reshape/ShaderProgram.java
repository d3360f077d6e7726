/*
 * Compiles the format_vs/format_fs2 shader pair once and caches its attribute and uniform
 * locations. It draws a given texture as a four-vertex quad from GlUtil's shared position and
 * texture-coordinate buffers, and both warp filters use it to copy the generator's map into their
 * own framebuffer.
 */
package image.reshape;

import android.opengl.GLES20;

import app.gl.GlUtil;

public class ShaderProgram {
    public int programId = -1;
    public int texCoordLoc;
    public int texMatrixLoc;
    public int positionLoc;
    public int textureLoc;
    public int vertexMatrixLoc;

    public ShaderProgram() {
        String vs = GlUtil.getShaderString("shader/reshape/format_vs.glsl");
        String fs = GlUtil.getShaderString("shader/reshape/format_fs2.glsl");
        programId = GlUtil.createProgram(vs, fs);
        positionLoc = GLES20.glGetAttribLocation(programId, "position");
        texCoordLoc = GLES20.glGetAttribLocation(programId, "texCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(programId, "texMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(programId, "vertexMatrix");
        textureLoc = GLES20.glGetUniformLocation(programId, "texture");
    }

    /**
     * A null matrix falls back to GlUtil.identityMatrix; WarpFragmentFilter, for example, passes
     * null for both.
     */
    public void draw(float[] texMatrix, float[] vertexMatrix, int texture) {
        if (texMatrix == null) {
            texMatrix = GlUtil.identityMatrix;
        }
        if (vertexMatrix == null) {
            vertexMatrix = GlUtil.identityMatrix;
        }
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, vertexMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLoc);
        // A stride of 8 bytes means two floats per vertex; the shared buffers are used from
        // whatever position they currently hold.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.positionBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);


        // Unbinding the texture and the program leaves no program current for the next caller.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // -1 marks the program as deleted, so a second call does nothing.
        if (programId == -1) {
            return;
        }
        GLES20.glDeleteProgram(programId);
        programId = -1;
    }
}

/*
 * Draws a full-screen quad through a shader program built by ShaderProgram from two names and the
 * "shader/body/" path, driven by two distance values and a scale. The constructor looks up every
 * attribute and uniform location once, so it must run with a GL context current. drawScaled then
 * clears whichever framebuffer the caller has bound, uploads the uniforms, draws, and unbinds the
 * texture and program.
 */
package app.filter.bodyshape;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class DistanceScaleShader extends ShaderProgram {

    public int positionLoc;
    public int texCoordLoc;
    public int texMatrixLoc;
    public int vertexMatrixLoc;

    public int textureLoc;
    public int distanceTopLoc;
    public int distanceBottomLoc;
    public int scaleLoc;

    public DistanceScaleShader() {
        // Locations can only be queried after the superclass has produced a linked program; a name
        // the shader does not use yields -1, and GL ignores uploads to -1.
        super("dphqoyiw", "atvmlhzs", "shader/body/");
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "texMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");

        textureLoc = GLES20.glGetUniformLocation(program, "texture");
        distanceTopLoc = GLES20.glGetUniformLocation(program, "distanceTop");
        distanceBottomLoc = GLES20.glGetUniformLocation(program, "distanceBottom");
        scaleLoc = GLES20.glGetUniformLocation(program, "scale");
    }

    public void drawScaled(int textureId, float distanceTop, float distanceBottom, float scale) {
        // Clearing to transparent black means any pixel the shader leaves uncovered stays fully
        // transparent in the output.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);

        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        GLES20.glUniform1f(distanceTopLoc, distanceTop);
        GLES20.glUniform1f(distanceBottomLoc, distanceBottom);
        // The raw scale is remapped before upload: 0 becomes 1.0, 1 becomes 1.5, and -1 becomes
        // 0.5.
        GLES20.glUniform1f(scaleLoc, scale * 0.5f + 1f);

        GLES20.glEnableVertexAttribArray(positionLoc);
        // Each vertex is two 4-byte floats, so the stride is 8 bytes; four vertices form the quad
        // as a triangle strip.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

}

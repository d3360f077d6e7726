/*
 * Draws two textures through one shader program over a full-viewport quad, with an optional flip
 * and vertex and texture matrices. Locations are looked up once in the fields. drawTextures clears
 * the bound target, binds both textures and the matrices, draws, then unbinds.
 */
package app.filter.face;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class FaceTextureProgram extends ShaderProgram {

    /**
     * Field initializers run after the ShaderProgram constructor returns, so program already
     * exists here. A name the shader does not use yields -1.
     */
    public int positionAttrib = GLES20.glGetAttribLocation(program, "position");
    public int texCoordAttrib = GLES20.glGetAttribLocation(program, "texCoord");
    public int texMatrixUniform = GLES20.glGetUniformLocation(program, "texMatrix");
    public int vertexMatrixUniform = GLES20.glGetUniformLocation(program, "vertexMatrix");
    public int textureUniform = GLES20.glGetUniformLocation(program, "texture");
    public int texture2Uniform = GLES20.glGetUniformLocation(program, "texture2");
    public int flipUniform = GLES20.glGetUniformLocation(program, "flip");
    public boolean flipped = false;

    public FaceTextureProgram() {
        super("face/wgmtrzlh", "face/lwzxjmqn");
    }

    public void drawTextures(int primary, int secondary, float[] vertexMatrix, float[] texMatrix) {
        float[] vMatrix = vertexMatrix;
        float[] tMatrix = texMatrix;

        // A null matrix falls back to the identity, which leaves positions and coordinates
        // unchanged.
        if (tMatrix == null) tMatrix = GlUtil.identityMatrix;
        if (vMatrix == null) vMatrix = GlUtil.identityMatrix;

        // Clears whichever framebuffer is currently bound to transparent black, so the caller must
        // bind its target first.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glUniform1f(flipUniform, flipped ? 1.0f : 0.0f);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primary);
        GLES20.glUniform1i(textureUniform, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondary);
        GLES20.glUniform1i(texture2Uniform, 1);

        GLES20.glUniformMatrix4fv(texMatrixUniform, 1, false, tMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixUniform, 1, false, vMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // A stride of 8 is two floats of 4 bytes each per vertex. Four vertices drawn as a
        // triangle strip make the quad.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        // GL_TEXTURE1 is still the active unit, so only secondary is unbound here; primary stays
        // bound on unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}

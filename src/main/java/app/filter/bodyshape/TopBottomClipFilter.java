/*
 * Draws a texture through a shader that takes top and bottom limits and a scale, with identity
 * texture and vertex matrices. The superclass constructor is given two shader names and a
 * directory. The locations here are then read from the inherited program, and release deletes that
 * program once.
 */
package app.filter.bodyshape;

import static android.opengl.GLES20.*;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class TopBottomClipFilter extends ShaderProgram {
    public int positionLocation;
    public int texCoordLocation;
    public int texMatrixLocation;
    public int vertexMatrixLocation;
    public int textureLocation;

    public int topLocation;
    public int bottomLocation;
    public int scaleLocation;

    public TopBottomClipFilter() {
        // The location lookups below use program, so it has to be set by the time super returns.
        super("dphqoyiw", "wpdmgbuq", "shader/body/");
        positionLocation = glGetAttribLocation(program, "position");
        texCoordLocation = glGetAttribLocation(program, "texCoord");
        texMatrixLocation = glGetUniformLocation(program, "texMatrix");
        vertexMatrixLocation = glGetUniformLocation(program, "vertexMatrix");
        textureLocation = glGetUniformLocation(program, "texture");
        topLocation = glGetUniformLocation(program, "top");
        bottomLocation = glGetUniformLocation(program, "bottom");
        scaleLocation = glGetUniformLocation(program, "scale");
    }

    @Override
    public void release() {
        if (program != -1) {
            glDeleteProgram(program);
            program = -1;
        }
    }

    /**
     * bottom comes before top in the argument list, and both are flipped before upload.
     */
    public void draw(int textureId, float bottom, float top, float scale) {
        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT);
        glUseProgram(program);

        // texture
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureLocation, 0);
        glUniformMatrix4fv(texMatrixLocation, 1, false, GlUtil.identityMatrix, 0);
        glUniformMatrix4fv(vertexMatrixLocation, 1, false, GlUtil.identityMatrix, 0);
        // Each limit is sent as 1 minus itself, e.g. top 0.2 arrives as 0.8 and bottom 0.9 as 0.1.
        glUniform1f(topLocation, 1 - top);
        glUniform1f(bottomLocation, 1 - bottom);
        glUniform1f(scaleLocation, scale);

        // draw
        glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex, 8-byte stride, from GlUtil's shared buffers.
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);

        // Unbinds texture and program so later GL calls start from unbound state.
        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);
    }
}

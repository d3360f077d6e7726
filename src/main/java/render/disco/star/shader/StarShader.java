/*
 * Base class for the star shaders: it loads a program from the shader/effect/star asset folder and
 * draws a full-screen quad from GlUtil's shared buffers. draw activates the program and lets
 * subclasses set their uniforms through setUniforms. It then adds iResolution and uParams, binds
 * the textures and issues the quad.
 */
package render.disco.star.shader;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.sticker.face2.ShaderProgram;

public class StarShader extends ShaderProgram {
    /**
     * Field initializers run after ShaderProgram's constructor, so they read programId as that
     * constructor left it; an absent name yields -1.
     */
    public int posAttrib = GLES20.glGetAttribLocation(programId, "aPosition");
    public int texCoordAttrib = GLES20.glGetAttribLocation(programId, "aTexCoord");
    public int resolutionLoc = GLES20.glGetUniformLocation(programId, "iResolution");
    public int paramsLoc = GLES20.glGetUniformLocation(programId, "uParams");
    public StarShader(String vsh, String fsh) {
        super("shader/effect/star/" + vsh,
                "shader/effect/star/" + fsh);
    }

    public void draw(int[] textures,
                     int width,
                     int height,
                     float[] params) {
        GLES20.glUseProgram(programId);
        setUniforms(textures, width, height, params);
        GLES20.glUniform2f(resolutionLoc, (float) width, (float) height);
        if (params != null && params.length > 0) {
            GLES20.glUniform1fv(paramsLoc, params.length, params, 0);
        }

        for (int i = 0; i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Texture i goes to unit i, with sampler inputImageTexture for unit 0 and
            // inputImageTexture plus i + 1 after that, so unit 1 is inputImageTexture2.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, i == 0 ? "inputImageTexture" : "inputImageTexture" + (i + 1)), i);
        }
        GLES20.glEnableVertexAttribArray(posAttrib);
        // A stride of 8 bytes means tightly packed x, y float pairs; the four strip vertices form
        // the quad.
        GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 2 * 4, GlUtil.textureCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP , 0, 4);

        GLES20.glDisableVertexAttribArray(posAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
    public void setUniforms(int[] textures, int width, int height, float[] params) {
    }
}

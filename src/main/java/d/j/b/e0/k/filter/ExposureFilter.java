/*
 * Draws a full-viewport quad that samples one texture through a fragment shader loaded via
 * GlUtil.getTmpShaderString. The exposure value is supplied on each call and gamma is fixed at 0.
 * onInit must run before draw, because draw dereferences the matrix buffers and uses the locations
 * that onInit looks up. Each draw clears the bound framebuffer, binds the texture on unit 0, sets
 * the uniforms and draws, then disables the vertex arrays, unbinds the texture and clears the
 * current program.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ExposureFilter extends ShaderProgram {

    /**
     * Both matrices are identity from onInit, and draw uploads the FloatBuffers rather than the
     * arrays, so vertices and texture coordinates pass through unchanged.
     */
    public FloatBuffer texMatrixBuffer;
    public FloatBuffer vertexMatrixBuffer;
    public float[] texMatrixArray;
    public float[] vertexMatrixArray;
    public int positionLocation;
    public int texCoordLocation;
    public int vertexMatrixLocation;
    public int texMatrixLocation;
    public int exposureLocation;
    public int gammaLocation;
    public int inputTextureLocation;

    public ExposureFilter() {
        super("attribute vec4 position;\nattribute vec2 texCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 texMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (texMatrix * vec4(texCoord, 0.0, 1.0)).xy;}",
                GlUtil.getTmpShaderString("7ff6e7461d9bbf28e54f1853faabcd5d"), true);
    }

    @Override // app.filter2.ShaderProgram
    public void onInit() {
        super.onInit();
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "texCoord");
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(this.programId, "vertexMatrix");
        this.texMatrixLocation = GLES20.glGetUniformLocation(this.programId, "texMatrix");
        this.inputTextureLocation = GLES20.glGetUniformLocation(this.programId, "inputImageTexture");
        this.exposureLocation = GLES20.glGetUniformLocation(this.programId, "exposure");
        this.gammaLocation = GLES20.glGetUniformLocation(this.programId, "gamma");
        this.vertexMatrixArray = GlUtil.createIdentityMatrix();
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(this.vertexMatrixArray);
        float[] texIdentity = GlUtil.createIdentityMatrix();
        this.texMatrixArray = texIdentity;
        this.texMatrixBuffer = GlUtil.createFloatBuffer(texIdentity);
    }

    /**
     * Renders into the currently bound framebuffer; texture must name a GL_TEXTURE_2D object.
     */
    public void draw(int texture, float exposure) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The target is cleared to transparent black before drawing.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // Each vertex has two GL_FLOAT components, and the stride of 8 bytes is 2 floats of
        // 4 bytes each.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.textureCoordBuffer);
        // Rewinding to position 0 makes glUniformMatrix4fv read the whole matrix from its first
        // float, whatever position the buffer was left at.
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.texMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrixBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(this.inputTextureLocation, 0);
        // exposure is passed through unscaled, while gamma is always 0.0f here.
        GLES20.glUniform1f(this.exposureLocation, exposure);
        GLES20.glUniform1f(this.gammaLocation, 0.0f);
        // 4 vertices of a triangle strip cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // GL_TEXTURE0 is still the active unit, so this unbinds the input texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

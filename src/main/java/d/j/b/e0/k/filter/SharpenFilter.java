/*
 * Draws one texture onto a full-viewport quad with vertex and fragment shaders both loaded through
 * GlUtil.getTmpShaderString. onInit looks up the attributes aPosition and aTexCoord and the
 * uniforms, and builds identity matrices that draw needs, so onInit must run first. The sharpness
 * uniform is 0.6 on every draw.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SharpenFilter extends ShaderProgram {

    /**
     * draw uploads only these FloatBuffers, which onInit builds from identity matrices.
     */
    public FloatBuffer texMatrixBuffer;
    public FloatBuffer vertexMatrixBuffer;
    public float[] texMatrixArray;
    public float[] vertexMatrixArray;
    public int positionLocation;
    public int texCoordLocation;
    public int texMatrixLocation;
    public int vertexMatrixLocation;
    public int inputTextureLocation;
    public int sharpnessLocation;
    public int texelWidthLocation;
    public int texelHeightLocation;

    public SharpenFilter() {
        super(GlUtil.getTmpShaderString("402c582bf0304aa64d8aade3b22d7f9a"), GlUtil.getTmpShaderString("286d07e7b3e92906d1c701bb50c01a96"), true);
    }

    @Override // app.filter2.ShaderProgram
    public void onInit() {
        super.onInit();
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "aPosition");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "aTexCoord");
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(this.programId, "vertexMatrix");
        this.texMatrixLocation = GLES20.glGetUniformLocation(this.programId, "textureMatrix");
        this.texelWidthLocation = GLES20.glGetUniformLocation(this.programId, "texelWidth");
        this.texelHeightLocation = GLES20.glGetUniformLocation(this.programId, "texelHeight");
        this.sharpnessLocation = GLES20.glGetUniformLocation(this.programId, "sharpness");
        this.inputTextureLocation = GLES20.glGetUniformLocation(this.programId, "inputImageTexture");
        this.vertexMatrixArray = GlUtil.createIdentityMatrix();
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(this.vertexMatrixArray);
        float[] texIdentity = GlUtil.createIdentityMatrix();
        this.texMatrixArray = texIdentity;
        this.texMatrixBuffer = GlUtil.createFloatBuffer(texIdentity);
    }

    /**
     * texelWith and texelHeight are uploaded as their reciprocals, so 1080 becomes about 0.000926,
     * and a zero gives infinity.
     */
    public void draw(int texture, float texelWith, float texelHeight) {
        // Clears the currently bound framebuffer, which draw itself never changes.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.textureCoordBuffer);
        // Both matrix buffers are rewound so glUniformMatrix4fv reads all sixteen floats from the
        // start.
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.texMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrixBuffer);
        GLES20.glUniform1f(this.texelWidthLocation, 1.0f / texelWith);
        GLES20.glUniform1f(this.texelHeightLocation, 1.0f / texelHeight);
        // No caller-supplied value reaches sharpness.
        GLES20.glUniform1f(this.sharpnessLocation, 0.6f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(this.inputTextureLocation, 0);
        // Four strip vertices from cubeVertexBuffer and textureCoordBuffer form the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // Unbinds unit 0, the active one, leaving no input texture bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

/*
 * Draws one full-viewport quad that mixes three textures through a fragment shader loaded via
 * GlUtil.getTmpShaderString. The mix is scaled by a strength value and can be limited by a crop
 * rectangle. onInit looks up the locations and builds identity vertex and texture matrices, and
 * draw needs those fields, so onInit must run first. Every uniform is set unconditionally; GL
 * ignores a set on location -1.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FaceStrengthFilter extends ShaderProgram {

    /**
     * draw uploads only these buffers, which onInit fills from identity matrices, so the quad and
     * its texture coordinates are not transformed.
     */
    public FloatBuffer texMatrixBuffer;
    public FloatBuffer vertexMatrixBuffer;
    public float[] texMatrixArray;
    public float[] vertexMatrixArray;
    /**
     * Each location is -1 when the linked program has no active attribute or uniform of that name.
     */
    public int positionLocation;
    public int texCoordLocation;
    public int texMatrixLocation;
    public int vertexMatrixLocation;
    public int inputTextureLocation;
    public int inputTexture2Location;
    public int inputTexture3Location;
    public int hasCropLocation;
    public int cropLocation;
    public int faceLocation;
    public int resolutionLocation;
    public int strengthLocation;

    public FaceStrengthFilter() {
        super("attribute vec4 position;\nattribute vec2 texCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 texMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (texMatrix * vec4(texCoord, 0.0, 1.0)).xy;}",
                GlUtil.getTmpShaderString("259c21bc55a8ba7f29013b016771744a"), true);
    }

    @Override // app.filter2.ShaderProgram
    public void onInit() {
        super.onInit();
        this.positionLocation = GLES20.glGetAttribLocation(this.programId, "position");
        this.texCoordLocation = GLES20.glGetAttribLocation(this.programId, "texCoord");
        this.vertexMatrixLocation = GLES20.glGetUniformLocation(this.programId, "vertexMatrix");
        this.texMatrixLocation = GLES20.glGetUniformLocation(this.programId, "texMatrix");
        this.inputTextureLocation = GLES20.glGetUniformLocation(this.programId, "inputImageTexture");
        this.inputTexture2Location = GLES20.glGetUniformLocation(this.programId, "inputImageTexture2");
        this.inputTexture3Location = GLES20.glGetUniformLocation(this.programId, "inputImageTexture3");
        this.strengthLocation = GLES20.glGetUniformLocation(this.programId, "uStrength");
        this.hasCropLocation = GLES20.glGetUniformLocation(this.programId, "uHasCrop");
        this.cropLocation = GLES20.glGetUniformLocation(this.programId, "uCrop");
        this.faceLocation = GLES20.glGetUniformLocation(this.programId, "uFace");
        this.resolutionLocation = GLES20.glGetUniformLocation(this.programId, "iChannelResolution");
        this.vertexMatrixArray = GlUtil.createIdentityMatrix();
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(this.vertexMatrixArray);
        float[] texIdentity = GlUtil.createIdentityMatrix();
        this.texMatrixArray = texIdentity;
        this.texMatrixBuffer = GlUtil.createFloatBuffer(texIdentity);
    }

    /**
     * Renders into the currently bound framebuffer. crop and faceBounds need at least four floats
     * each and faceResolution needs two, since each is read as one vec4 or vec2. strength is
     * uploaded unchanged.
     */
    public void draw(int texture, int previousTexture, int faceTexture, float[] faceResolution, float[] faceBounds, float[] crop, float hasCrop, float strength) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The target is cleared to transparent black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.textureCoordBuffer);
        // glUniformMatrix4fv reads from the buffer's current position, so each buffer is rewound
        // to upload all sixteen floats.
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.texMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrixBuffer);
        // The sampler values 0, 1 and 2 must match units GL_TEXTURE0 to GL_TEXTURE2, where
        // texture, previousTexture and faceTexture are bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(this.inputTextureLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
        GLES20.glUniform1i(this.inputTexture2Location, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTexture);
        GLES20.glUniform1i(this.inputTexture3Location, 2);
        GLES20.glUniform1f(this.strengthLocation, strength);
        // hasCrop is truncated toward zero, so 1.0f sends 1 and any value between -1 and 1
        // exclusive sends 0.
        GLES20.glUniform1i(this.hasCropLocation, (int) hasCrop);
        // FloatBuffer.wrap shares the array without copying, and glUniform4fv with count 1 reads
        // only its first four floats.
        GLES20.glUniform4fv(this.cropLocation, 1, FloatBuffer.wrap(crop));
        GLES20.glUniform4fv(this.faceLocation, 1, FloatBuffer.wrap(faceBounds));
        GLES20.glUniform2fv(this.resolutionLocation, 1, FloatBuffer.wrap(faceResolution));
        // 4 vertices of a triangle strip cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // Only GL_TEXTURE2, the active unit, is unbound here; units 0 and 1 stay bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}

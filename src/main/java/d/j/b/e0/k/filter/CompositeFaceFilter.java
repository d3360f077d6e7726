/*
 * Draws one full-viewport quad that combines three input textures through a fragment shader loaded
 * via GlUtil.getTmpShaderString, after clearing the target. onInit looks up the attribute and
 * uniform locations and builds identity vertex and texture matrices. draw uses those fields, so
 * onInit must have run first. Each draw binds the three textures to units 0 to 2, uploads the
 * crop, bounds, face and resolution vectors, draws, then disables the vertex arrays and clears the
 * current program.
 */
package d.j.b.e0.k.filter;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class CompositeFaceFilter extends ShaderProgram {

    /**
     * draw uploads only the FloatBuffer fields, not the arrays, and onInit fills both from
     * identity matrices, so positions and texture coordinates reach the shader unchanged.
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
    public int compWayLocation;
    public int hasCropLocation;
    public int cropLocation;
    public int boundsLocation;
    public int faceLocation;
    public int alphaLocation;
    public int resolutionLocation;

    public CompositeFaceFilter() {
        super("attribute vec4 position;\nattribute vec2 texCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 texMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (texMatrix * vec4(texCoord, 0.0, 1.0)).xy;}",
                GlUtil.getTmpShaderString("96a7b04e9f24b057c7d54a0526a9a9cb"), true);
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
        this.compWayLocation = GLES20.glGetUniformLocation(this.programId, "uCompWay");
        this.hasCropLocation = GLES20.glGetUniformLocation(this.programId, "uHasCrop");
        this.cropLocation = GLES20.glGetUniformLocation(this.programId, "uCrop");
        this.faceLocation = GLES20.glGetUniformLocation(this.programId, "uFace");
        this.alphaLocation = GLES20.glGetUniformLocation(this.programId, "alpha");
        this.boundsLocation = GLES20.glGetUniformLocation(this.programId, "uBounds");
        this.resolutionLocation = GLES20.glGetUniformLocation(this.programId, "iChannelResolution");
        this.vertexMatrixArray = GlUtil.createIdentityMatrix();
        this.vertexMatrixBuffer = GlUtil.createFloatBuffer(this.vertexMatrixArray);
        float[] texIdentity = GlUtil.createIdentityMatrix();
        this.texMatrixArray = texIdentity;
        this.texMatrixBuffer = GlUtil.createFloatBuffer(texIdentity);
    }

    /**
     * Renders into whatever framebuffer is currently bound, since draw binds none. crop,
     * imageBounds and faceBounds are each read as one vec4 and faceResolution as one vec2, so they
     * need at least four and two floats. hasCrop arrives as a float and is truncated to an int.
     */
    public void draw(int texture, int previousTexture, int faceTexture, float[] faceResolution, float[] faceBounds, float[] crop, float[] imageBounds, float hasCrop, int compWay, float alpha) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The target is cleared to transparent black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.programId);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(this.texCoordLocation);
        GLES20.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, (Buffer) GlUtil.textureCoordBuffer);
        // glUniformMatrix4fv reads from the buffer's current position, so the buffer is rewound to
        // 0 to upload all sixteen floats from the start.
        this.vertexMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.vertexMatrixLocation, 1, false, this.vertexMatrixBuffer);
        this.texMatrixBuffer.position(0);
        GLES20.glUniformMatrix4fv(this.texMatrixLocation, 1, false, this.texMatrixBuffer);
        // The sampler values 0, 1 and 2 set below must match the units GL_TEXTURE0, GL_TEXTURE1
        // and GL_TEXTURE2 that the three textures are bound to.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(this.inputTextureLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexture);
        GLES20.glUniform1i(this.inputTexture2Location, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceTexture);
        GLES20.glUniform1i(this.inputTexture3Location, 2);
        // optional uniforms are skipped when the shader does not declare them
        int compWayLoc = this.compWayLocation;
        if (compWayLoc != -1) {
            GLES20.glUniform1i(compWayLoc, compWay);
        }
        int hasCropLoc = this.hasCropLocation;
        if (hasCropLoc != -1) {
            // The cast truncates toward zero, so 1.0f gives 1 but 0.99f gives 0.
            GLES20.glUniform1i(hasCropLoc, (int) hasCrop);
        }
        int alphaLoc = this.alphaLocation;
        if (alphaLoc != -1) {
            GLES20.glUniform1f(alphaLoc, alpha);
        }
        // FloatBuffer.wrap shares the caller's array rather than copying it, and each vec4 upload
        // with count 1 reads its first four floats.
        GLES20.glUniform4fv(this.cropLocation, 1, FloatBuffer.wrap(crop));
        GLES20.glUniform4fv(this.boundsLocation, 1, FloatBuffer.wrap(imageBounds));
        GLES20.glUniform4fv(this.faceLocation, 1, FloatBuffer.wrap(faceBounds));
        GLES20.glUniform2fv(this.resolutionLocation, 1, FloatBuffer.wrap(faceResolution));
        // 4 vertices of a triangle strip cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionLocation);
        GLES20.glDisableVertexAttribArray(this.texCoordLocation);
        // Only GL_TEXTURE2, still the active unit, is unbound here; units 0 and 1 keep their
        // textures bound after draw returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // No program stays current afterwards, so a later caller must call glUseProgram itself.
        GLES20.glUseProgram(0);
    }
}

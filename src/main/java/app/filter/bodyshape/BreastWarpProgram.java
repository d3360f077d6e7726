/*
 * Renders a texture through the breast shader pair as one quad, sending a center, a single radius,
 * an intensity and the resolution as uniforms. The setters only fill fields, and draw uploads all
 * of them on every call, so values persist across frames until they are changed. Locations are
 * fetched once in field initializers, which need a current GL context when the object is
 * constructed.
 */
package app.filter.bodyshape;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class BreastWarpProgram extends ShaderProgram {

    public float centerX;
    public float centerY;
    public float radius;
    public float intensity;

    public int width;
    public int height;

    /**
     * These initializers run after the super constructor has set programId. A name that is absent
     * from the shader yields -1, and uniform uploads to -1 are ignored.
     */
    public int positionLocation = GLES20.glGetAttribLocation(programId, "position");
    public int texCoordLocation = GLES20.glGetAttribLocation(programId, "texCoord");
    public int texMatrixLocation = GLES20.glGetUniformLocation(programId, "texMatrix");
    public int vertexMatrixLocation = GLES20.glGetUniformLocation(programId, "vertexMatrix");
    public int inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    public int resolutionLocation = GLES20.glGetUniformLocation(programId, "resolution");
    public int centerLocation = GLES20.glGetUniformLocation(programId, "center");
    public int radiusLocation = GLES20.glGetUniformLocation(programId, "radius");
    public int intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");

    public BreastWarpProgram() {
        super("breast_manual_vs.glsl", "breast_manual_fs.glsl", "shader/body/");
    }

    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        // Clearing to transparent black leaves nothing from the previous contents outside the
        // drawn quad.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Null matrices fall back to the identity.
        if (texMatrix == null) {
            texMatrix = GlUtil.identityMatrix;
        }
        if (vertexMatrix == null) {
            vertexMatrix = GlUtil.identityMatrix;
        }

        GLES20.glUseProgram(programId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputImageTextureLocation, 0);

        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, vertexMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        // Values are sent unscaled, so center and radius must already be in the shader's units.
        GLES20.glUniform2f(resolutionLocation, width, height);
        GLES20.glUniform2f(centerLocation, centerX, centerY);
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform1f(intensityLocation, intensity);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinds the attributes, texture and program so later passes do not inherit them.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setCenterAndRadius(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

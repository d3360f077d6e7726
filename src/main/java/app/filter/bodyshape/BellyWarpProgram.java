/*
 * Draws a texture through the belly shader pair as one quad, passing a center, two radii, an
 * intensity and a resolution to the shader as uniforms. The setters only store values in fields.
 * Nothing reaches GL until draw, which uploads every stored value on each call, so the setters may
 * run in any order before it. Shader locations are looked up once while the object is built, so it
 * must be constructed with a GL context current.
 */
package app.filter.bodyshape;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;

public class BellyWarpProgram extends ShaderProgram {

    public float centerX;
    public float centerY;
    public float radius;
    public float radius2;
    public float intensity;

    public int width;
    public int height;

    /**
     * Field initializers run after the super constructor returns, so programId is already set
     * here. A name missing from the linked shader gives -1, and glUniform calls on location -1 are
     * ignored.
     */
    public int texMatrixLocation = GLES20.glGetUniformLocation(programId, "texMatrix");
    public int vertexMatrixLocation = GLES20.glGetUniformLocation(programId, "vertexMatrix");

    public int positionLocation = GLES20.glGetAttribLocation(programId, "position");
    public int texCoordLocation = GLES20.glGetAttribLocation(programId, "texCoord");

    public int inputImageTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    public int resolutionLocation = GLES20.glGetUniformLocation(programId, "resolution");
    public int centerLocation = GLES20.glGetUniformLocation(programId, "center");
    public int radiusLocation = GLES20.glGetUniformLocation(programId, "radius");
    public int radius2Location = GLES20.glGetUniformLocation(programId, "radius2");
    public int intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");

    public BellyWarpProgram() {
        super("belly_manual_vs.glsl", "belly_manual_fs.glsl", "shader/body/");
    }

    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        // Clears the bound target to transparent black, so areas the quad does not cover stay
        // empty when vertexMatrix shrinks or moves it.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // A null matrix means no transform, so the identity is used.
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
        // Two floats per vertex with an 8-byte stride are tightly packed x,y pairs feeding the
        // four-vertex strip below.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        // Center and radii are sent exactly as stored, with no scaling by width or height, so
        // callers must supply them in the units the shader expects.
        GLES20.glUniform2f(resolutionLocation, width, height);
        GLES20.glUniform2f(centerLocation, centerX, centerY);
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform1f(radius2Location, radius2);
        GLES20.glUniform1f(intensityLocation, intensity);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinds the attributes, texture and program so the next pass starts from a neutral
        // state.
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setCenterAndRadii(float centerX, float centerY, float radius, float radius2) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.radius2 = radius2;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

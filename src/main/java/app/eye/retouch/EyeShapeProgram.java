/*
 * Wraps a shader that draws a full-screen quad using per-eye centre and radius arrays, into
 * whatever framebuffer is bound. The constructor looks up all attribute and uniform locations once
 * and allocates two reusable float buffers. drawEyes clears to transparent black, uploads identity
 * matrices, the resolution and the eye arrays, draws four vertices, then disables the attributes,
 * unbinds the program and logs any pending GL error.
 */
package app.eye.retouch;

import android.opengl.GLES20;
import android.util.Log;

import app.beauty.face2.GlShaderProgram;
import app.gl.GlUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * 按眼睛中心与半径绘制的着色器
 */
public class EyeShapeProgram extends GlShaderProgram {

    /**
     * Reusable uniform buffers: two floats for the resolution, four for up to two x,y eye centres.
     */
    public FloatBuffer resolutionBuffer;
    public FloatBuffer centerBuffer;

    public int positionLoc;
    public int texCoordLoc;
    public int texMatrixLoc;
    public int vertexMatrixLoc;
    public int textureLoc;
    public int eyeCenterLoc;
    public int eyeRadiusLoc;
    public int resolutionLoc;

    public EyeShapeProgram() {
        super("hubvoiat", "spmzliwa", "shader/eyes/");

        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "texCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "texMatrix");
        vertexMatrixLoc = GLES20.glGetUniformLocation(program, "vertexMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "texture");
        eyeCenterLoc = GLES20.glGetUniformLocation(program, "eyeCenter");
        eyeRadiusLoc = GLES20.glGetUniformLocation(program, "eyeRadius");
        resolutionLoc = GLES20.glGetUniformLocation(program, "iResolution");

        resolutionBuffer = GlUtil.toFloatBuffer(new float[2]);
        // Because the centre buffer holds four floats, eyeCenters may carry at most two centres; a
        // longer array makes put throw BufferOverflowException.
        centerBuffer = GlUtil.toFloatBuffer(new float[4]);
    }

    public void drawEyes(
        int width, int height,
        float[] eyeCenters,
        float[] eyeRadius
    ) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, GlUtil.identityMatrix, 0);
        GLES20.glUniformMatrix4fv(vertexMatrixLoc, 1, false, GlUtil.identityMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false,
            2 * 4, GlUtil.cubeVertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false,
            2 * 4, GlUtil.textureCoordBuffer);

        ((Buffer) resolutionBuffer).clear();
        resolutionBuffer.put(new float[]{width, height});
        ((Buffer) resolutionBuffer).position(0);
        GLES20.glUniform2fv(resolutionLoc, 1, resolutionBuffer);

        ((Buffer) centerBuffer).clear();
        centerBuffer.put(eyeCenters);
        ((Buffer) centerBuffer).position(0);
        // The vec2 count is half the array length. Example: {x0, y0, x1, y1} uploads 2 centres,
        // matching a two-element eyeRadius.
        GLES20.glUniform2fv(eyeCenterLoc, eyeCenters.length / 2, centerBuffer);
        GLES20.glUniform1fv(eyeRadiusLoc, eyeRadius.length, eyeRadius, 0);

        // Four triangle-strip vertices form the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        // Errors are only logged; drawing never fails with an exception here.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(EyeShapeProgram.class.getSimpleName(), "error code=" + error);
        }
    }

}

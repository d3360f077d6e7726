/*
 * Draws the input texture as a quad through its own fragment shader, passing a center, a size, an
 * angle and separate left and right intensities. The center and size fields are fractions that
 * draw multiplies by the video size.
 */
package app.filter.bodyshape;

import android.opengl.GLES20;

import app.gl.model.ShaderProgram;
import app.gl.GlUtil;

public class DualIntensitySwirlFilter {

    private static final String VERTEX_SHADER_ASSETS_NAME = "257601bd86c57707cece17c4fa787061";
    private static final String FRAGMENT_SHADER_ASSETS_NAME = "ee95fc4c16634f2a84e6ccc6085af946";

    /**
     * Compiled in a field initializer, so construction needs a current GL context.
     */
    public final ShaderProgram program = new ShaderProgram(
            GlUtil.getTmpShaderString(VERTEX_SHADER_ASSETS_NAME),
            GlUtil.getTmpShaderString(FRAGMENT_SHADER_ASSETS_NAME)
    );

    public float centerX;
    public float centerY;
    public float hipWidth;
    public float hipHeight;
    public float radian;
    public float leftIntensity;
    public float rightIntensity;

    public void draw(int outputTextureId, int videoWidth, int videoHeight) {
        program.use();

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        program.setTexture("inputImageTexture", 0, outputTextureId);

        program.setUniform2f("resolution", videoWidth, videoHeight);
        program.setUniform2f("center", centerX * videoWidth, centerY * videoHeight);
        // For example, hipWidth 0.25 with videoWidth 720 gives 180.
        program.setUniform2f("hipSize", hipWidth * videoWidth, hipHeight * videoHeight);
        program.setUniform1f("radian", radian);
        // Each side gets its own strength, so one side can be changed while the other stays at
        // zero.
        program.setUniform1f("leftIntensity", leftIntensity);
        program.setUniform1f("rightIntensity", rightIntensity);

        int glAttribPosition = program.getAttribLocation("position");
        int glUniformTexture = program.getAttribLocation("inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        GLES20.glEnableVertexAttribArray(glUniformTexture);
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 8, GlUtil.cubeVertexBuffer);
        GLES20.glVertexAttribPointer(glUniformTexture, 2, GLES20.GL_FLOAT, false, 8, GlUtil.textureCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glUniformTexture);
    }

    /**
     * Frees the GL program; the object is unusable afterwards.
     */
    public void release() {
        program.destroy();
    }
}

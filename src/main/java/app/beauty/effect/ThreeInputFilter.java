/*
 * Runs a shader over three input textures on units 0 to 2, with the frame size in u_Size and a
 * scalar intensity.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * Shader with three input textures, a size and an intensity.
 */
public class ThreeInputFilter extends GlShaderProgram {

    /**
     * Both stay -1 until the constructor queries them after the program has been built.
     */
    public int inputResolutionLocation = -1;
    public int intensityLocation = -1;

    public ThreeInputFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("6a4fa71d22ae3740ea67fe95613be7ef"), true);

        inputResolutionLocation = GLES20.glGetUniformLocation(program, "u_Size");
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
    }

    public void applyThreeInputs(
            int inputTexture1, int inputTexture2, int inputTexture3,
            int width, int height,
            float intensity) {
        GLES20.glUseProgram(program);

        bindTexture("inputImageTexture", inputTexture1, 0);
        bindTexture("inputImageTexture2", inputTexture2, 1);
        bindTexture("inputImageTexture3", inputTexture3, 2);
        // Integer sizes are sent as floats, so 1080x1920 becomes vec2(1080.0, 1920.0).
        GLES20.glUniform2f(inputResolutionLocation, width, height);
        GLES20.glUniform1f(intensityLocation, intensity);
        super.draw();
    }
}

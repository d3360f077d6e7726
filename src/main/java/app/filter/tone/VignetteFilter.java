/*
 * Draws a vignette centered on the image with the koloro_vignette fragment shader, where a single
 * param picks the color and sets both the start and end values.
 */
package app.filter.tone;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class VignetteFilter extends ToneFilter {
    public VignetteFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", "koloro_vignette_fs"), true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("vignetteCenter", "", new float[]{0.5f, 0.5f});

        float[] color = new float[3];
        // params[1] below 0.5 selects white, otherwise black; params[0] is not read.
        if (params[1] < 0.5f) {
            color[0] = 1.0f;
            color[1] = 1.0f;
            color[2] = 1.0f;
        } else {
            color[0] = 0.0f;
            color[1] = 0.0f;
            color[2] = 0.0f;
        }

        setUniform("vignetteColor", "", color);
        // Start is 0.7 times the distance of params[1] from its nearer end: 0.3 gives white, start
        // 0.21, end 0.3; 0.8 gives black, start 0.14, end 0.8.
        setUniform("vignetteStart", "", params[1] < 0.5f ? params[1] * 0.7f : (1f - params[1]) * 0.7f);
        setUniform("vignetteEnd", "", params[1]);
        super.draw();
    }
}

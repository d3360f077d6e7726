/*
 * Sharpens the source with the koloro_sharpen fragment shader, passing a fixed radius of 0.3 and
 * the image size in pixels.
 */
package app.filter.tone;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class SharpenFilter extends ToneFilter {

    public SharpenFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", "koloro_sharpen_fs"), true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        // Strength comes from params[1], not params[0], scaled by 3, so 0.5 gives sharpness 1.5.
        setUniform("sharpness", "", params[1] * 3.0f);
        setUniform("radius", "", 0.3f);
        // Pixel dimensions are passed as floats, unnormalized.
        setUniform("imageWidthFactor", "", (float) width);
        setUniform("imageHeightFactor", "", (float) height);

        super.draw();
    }

}

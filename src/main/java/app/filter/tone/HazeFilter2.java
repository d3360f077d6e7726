/*
 * Blends an original texture with a separately supplied blurred texture using the koloro_haze
 * fragment shader; drawing goes through applyHazeBlend, while the overridden apply does nothing.
 */
package app.filter.tone;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class HazeFilter2 extends ToneFilter {
    public HazeFilter2() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", "koloro_haze_fs"), true);
    }

    /**
     * The caller supplies both textures, bound on units 0 and 1; only params[0] is read, as the
     * blend param, and width and height are not used.
     */
    public void applyHazeBlend(int originTexture, int blurTexture, float[] params, int width, int height) {
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", originTexture, 0);
        bindTexture("inputImageTexture2", blurTexture, 1);
        setUniform("param", "", params[0]);
        super.draw();
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {

    }

}

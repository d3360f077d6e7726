/*
 * Merges two textures, an original and a blurred portion by the parameter names, with the split
 * top/bottom shader. render binds the first to topTexture on unit 0 and the second to
 * bottomTexture on unit 1, then draws a fullscreen pass.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class SplitTopBottomFilter extends ShaderProgram {

    public SplitTopBottomFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_split_top_bottom_fs.glsl"), true);
    }


    public void render(int originPortion, int blurPortion){

        GLES20.glUseProgram(programId);
        bindTexture("topTexture", originPortion, 0);
        bindTexture("bottomTexture", blurPortion, 1);
        super.draw();

    }

}

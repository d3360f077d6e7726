/*
 * Combines three inputs in one pass with sticker_merge.glsl and the shared pass-through vertex
 * shader: renderMerge binds the frame, sticker and mask textures to units 0, 1 and 2 as
 * inputImageTexture, inputImageTexture2 and inputImageTexture3, then draws the full quad.
 */
package app.sticker.face2;

import android.opengl.GLES20;

public class StickerMergeFilter extends ShaderProgram {

    public StickerMergeFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "\n" +
                        "\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "}",
                getShaderPath("shader/effect/sticker/", "sticker_merge.glsl"),
                true);
    }

    public void renderMerge(int frameTexture, int stickerTexture, int maskTexture) {
        GLES20.glUseProgram(this.programId);
        bindTexture("inputImageTexture", frameTexture, 0);
        bindTexture("inputImageTexture2", stickerTexture, 1);
        bindTexture("inputImageTexture3", maskTexture, 2);
        // The base draw clears the current target first and draws without blending, so the output
        // fully replaces it.
        super.draw();
    }
}

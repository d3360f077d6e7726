/*
 * Merges a mask texture with a sticker texture using sticker_mask_merge.glsl and a vertex shader
 * that transforms positions by vertexMatrix and texture coordinates by textureMatrix.
 * renderMaskMerge selects the program, binds the mask on unit 0 and the sticker on unit 1, then
 * draws through the GlShaderProgram base; neither matrix uniform is set in this class.
 */
package app.sticker.face2;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class StickerMaskFilter extends GlShaderProgram {
    public StickerMaskFilter() {
        super("precision highp float;\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform mat4 vertexMatrix;\n" +
                        "uniform mat4 textureMatrix;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = vertexMatrix * position;\n" +
                        "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;" +
                        "}",
                        GlShaderProgram.resolveShaderPath("shader/effect/sticker/", "sticker_mask_merge.glsl"),
                        true);
    }

    public void renderMaskMerge(int maskTexture, int stickerTexture) {
        GLES20.glUseProgram(this.program);
        bindTexture("inputImageTexture", maskTexture, 0);
        bindTexture("inputImageTexture2", stickerTexture, 1);
        super.draw();
    }
}

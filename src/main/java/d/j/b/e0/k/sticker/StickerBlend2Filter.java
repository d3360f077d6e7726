/*
 * Wraps a shader program that blends a color texture with a mask texture. An inline vertex shader
 * applies vertexMatrix to positions and textureMatrix to texture coordinates, and the fragment
 * shader is loaded from the sticker shader folder. The three public draw helpers all pass through
 * drawBlend with blend mode 0, differing only in the flip flags and texture matrix they supply.
 */
package d.j.b.e0.k.sticker;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.beauty.face2.GlShaderProgram;

public class StickerBlend2Filter extends GlShaderProgram {
    public StickerBlend2Filter() {
        super(
                "precision highp float;\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform mat4 vertexMatrix;\n" +
                        "uniform mat4 textureMatrix;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = vertexMatrix * position;\n" +
                        "    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.resolveShaderPath("shader/sticker/","sticker_blend2_fs.glsl"),
                true
        );
    }

    /**
     * 构建程序
     */
    @Override
    public void setup(String vertexShader, String fragmentShader) {
        super.setup(vertexShader, fragmentShader);
    }

    /**
     * 释放程序
     */
    @Override
    public void release() {
        super.release();
    }

    /**
     * Draws with both flip flags set and the identity texture matrix.
     */
    public void renderBlend(int colorTex, int maskTex) {
        drawBlend(colorTex, maskTex,0, true, true, GlUtil.identityMatrix);
    }

    /**
     * The program is made current first because the texture and uniform setters apply to the
     * current program; the color texture goes to unit 0, the mask to unit 1, and matrix becomes
     * textureMatrix.
     */
    public void drawBlend(int colorTex, int maskTex, int blendMode, boolean vFlip, boolean hFlip, float[] matrix) {
        // 使用着色器程序
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", colorTex, 0);
        bindTexture("inputImageTexture2", maskTex, 1);
        setUniform("blendMode","1i",blendMode);
        setTextureMatrix(matrix);
        // 渲染
        super.drawQuad(vFlip, hFlip);
    }

    public void drawBlendWithFlags(int colorTex, int maskTex, boolean vFlip, boolean hFlip){
        drawBlend(colorTex, maskTex,0, vFlip, hFlip, GlUtil.identityMatrix);
    }

    public void drawBlendWithMatrix(int colorTex, int maskTex, float[] matrix){
        drawBlend(colorTex, maskTex,0, true, true, matrix);
    }

}

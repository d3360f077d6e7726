/*
 * Wraps a shader program that blends a color texture with a mask texture through a fragment shader
 * loaded from the sticker shader folder, adding opacity, brightness and contrast uniforms; the
 * inline vertex shader applies vertexMatrix to positions and textureMatrix to texture coordinates.
 */
package d.j.b.e0.k.sticker;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class StickerBlendFilter extends GlShaderProgram {
    public StickerBlendFilter() {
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
                GlShaderProgram.resolveShaderPath("shader/sticker/","sticker_blend_fs.glsl"),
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
     * Makes the program current before setting textures and uniforms, binds the color texture to
     * unit 0 and the mask to unit 1, and draws with both flip flags off; no texture matrix is set
     * here.
     */
    public void drawBlendAdjusted(int colorTex, int maskTex, int blendMode, float alpha, float bright, float contrast) {
        // 使用着色器程序
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", colorTex, 0);
        bindTexture("inputImageTexture2", maskTex, 1);
        setUniform("blendMode","1i",blendMode);
        setUniform("opacity","1f",alpha);
        setUniform("brightness","1f",bright);
        setUniform("contrast","1f",contrast);
        // 渲染
        super.drawQuad(false, false);
    }
}

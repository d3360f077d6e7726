/*
 * Wraps a shader program that draws a single texture through a fragment shader loaded from the
 * sticker shader folder, with offsetX and offsetY uniforms; the inline vertex shader applies
 * vertexMatrix and textureMatrix.
 */
package d.j.b.e0.k.sticker;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

public class StickerShapeFilter extends GlShaderProgram {
    public StickerShapeFilter() {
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
                GlShaderProgram.resolveShaderPath("shader/sticker/","sticker_shape_fs.glsl"),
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
     * Makes the program current before binding the texture to unit 0 and setting both offsets,
     * then draws through draw() rather than the flip-aware drawQuad used by the blend filters.
     */
    public void drawShapeOffset(int colorTex, float offsetx, float offsety) {
        // 使用着色器程序
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", colorTex, 0);
        setUniform("offsetX","1f",offsetx);
        setUniform("offsetY","1f",offsety);
        // 渲染
        super.draw();
    }
}

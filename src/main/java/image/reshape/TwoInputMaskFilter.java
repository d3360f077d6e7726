/*
 * Draws through a GlShaderProgram whose inline vertex shader transforms positions by vertexMatrix
 * and texture coordinates by textureMatrix, paired with a fragment shader resolved from the
 * reshape shader directory. drawMasked feeds it two input textures and a mask on separate texture
 * units, plus a u_Size uniform, before delegating the draw to the superclass.
 */
package image.reshape;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;
import app.gl.TextureFramebuffer;

/**
 * 双输入遮罩混合滤镜
 * 在 GlShaderProgram 基础上添加双纹理输入支持
 */
public class TwoInputMaskFilter extends GlShaderProgram {

    /**
     * Owned by this filter; release frees it and nulls the field, so a repeated release skips it.
     */
    public TextureFramebuffer outputBuffer = new TextureFramebuffer();

    public TwoInputMaskFilter() {
        super(
            "precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
            GlShaderProgram.resolveShaderPath("shader/reshape/", "oxabdlkr"),
            true
        );
    }

    @Override
    public void setup(String vertexShaderCode, String fragmentShaderCode) {
        super.setup(vertexShaderCode, fragmentShaderCode);
    }

    @Override
    public void release() {
        super.release();
        if (outputBuffer != null) {
            outputBuffer.release();
            outputBuffer = null;
        }
    }

    /**
     * 渲染带遮罩混合的纹理
     * @param textureId1 第一输入纹理
     * @param textureId2 第二输入纹理
     * @param maskTexId 遮罩纹理
     * @param width 宽度
     * @param height 高度
     */
    public void drawMasked(int textureId1, int textureId2, int maskTexId, float width, float height) {
        // The program is made current first so the texture and uniform setup below targets it.
        GLES20.glUseProgram(program);

        // 绑定纹理
        bindTexture("inputImageTexture", textureId1, 0);
        // Units 0, 1 and 2 are distinct, so the three samplers never share a unit.
        bindTexture("inputImageTexture2", textureId2, 1);
        bindTexture("maskTexture", maskTexId, 2);

        // 设置uniform
        setUniform("u_Size", "2f", new float[]{width, height});

        // 执行绘制
        super.draw();
    }
}

/*
 * Runs one blur draw over a single texture into whatever framebuffer is bound, using a shader
 * program built once in the constructor and freed by release.
 */
package app.face.reshape;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

import com.weltetec.xt.model.image.FaceReshape;

public class BlurPass {
    public final ShaderProgram shaderProgram;

    public BlurPass() {
        String vertexShader = GlUtil.getTmpShaderString("ffb5330791383a399ee9fd2aaa4ef3da");
        String fragmentShader = GlUtil.getTmpShaderString("64157ea0e92518234cc00cbf4d872110");
        shaderProgram = new ShaderProgram(vertexShader, FaceReshape.formatShader(fragmentShader));
    }

    /**
     * stepX and stepY go unchanged into the blurStep uniform; the texture is sampled on unit 0
     * with DEFAULT options, and the full-screen strip comes from GlUtil's shared buffers.
     */
    public void applyBlur(GlTexture texture, float stepX, float stepY) {
        // Clearing to transparent black leaves no trace of the previous frame in the target.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        shaderProgram.use();
        // 纹理
        shaderProgram.setTextureWithOptions(
                "inputImageTexture",
                0,
                texture.getTextureId(),
                GlTexture.TextureOptions.DEFAULT
        );

        // 设置uniform变量
        shaderProgram.setUniform2f("blurStep", stepX, stepY);

        // 设置顶点
        shaderProgram.setVertexAttrib("position", 2, GLES20.GL_FLOAT, GlUtil.cubeVertexBuffer);
        shaderProgram.setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, GlUtil.textureCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        shaderProgram.release();
    }
}

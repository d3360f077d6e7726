/*
 * Draws two textures together in one full-screen pass of a shader program built once in the
 * constructor. applyBlend clears the current target, binds the first texture to unit 0 and the
 * second to unit 1, and draws a four-vertex strip from the shared quad buffers in GlUtil. The
 * caller must bind the output framebuffer first and call release when done.
 */
package app.face.reshape;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

import com.weltetec.xt.model.image.FaceReshape;

public class BlendPass {

    public final ShaderProgram shaderProgram;

    public BlendPass() {
        // The fragment source is passed through FaceReshape.formatShader before compiling, while
        // the vertex source is used as loaded.
        String vertexShader = GlUtil.getTmpShaderString("257601bd86c57707cece17c4fa787061");
        String fragmentShader = GlUtil.getTmpShaderString("c9490d8ee8ba46e4a0d3f6bca67fef5a");
        shaderProgram = new ShaderProgram(vertexShader, FaceReshape.formatShader(fragmentShader));
    }

    public void applyBlend(int texture1, int texture2) {
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        shaderProgram.use();
        // 纹理
        shaderProgram.setTexture(
                "inputImageTexture",
                0,
                texture1
        );
        shaderProgram.setTextureWithOptions(
                "inputImageTexture2",
                1,
                texture2,
                GlTexture.TextureOptions.DEFAULT
        );

        // 设置顶点
        shaderProgram.setVertexAttrib("position", 2, GLES20.GL_FLOAT, GlUtil.cubeVertexBuffer);
        shaderProgram.setVertexAttrib("inputTextureCoordinate", 2, GLES20.GL_FLOAT, GlUtil.textureCoordBuffer);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        shaderProgram.release();
    }
}

/*
 * Runs a Sobel edge shader over one input texture as a fullscreen pass. render uploads a strength
 * and the texture size as uniforms, binds the input to unit 0 and draws.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class SobelEdgeFilter extends ShaderProgram {

    public SobelEdgeFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_sobel_edge_fs.glsl"), true);
    }


    public void render(int inputTexture, float iAmount, int width, int height)
    {
        GLES20.glUseProgram(programId);
        // The amount is scaled by six before upload, so 0.5 becomes 3.0 in uniform d.
        setUniform("d", "1f", iAmount * 6.0f);
        setUniform("resolution", "2f", new float[]{width, height});
        bindTexture("inputImageTexture", inputTexture, 0);
        super.draw();
    }

}

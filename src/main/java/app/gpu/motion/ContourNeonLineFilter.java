/*
 * Runs the contour neon line shader over four input textures in one fullscreen pass. render binds
 * them to units 0 to 3 in argument order, so argument position alone decides which sampler gets
 * which texture. It then uploads the params array and a two-float resolution and draws.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class ContourNeonLineFilter extends ShaderProgram {

    public ContourNeonLineFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_contour_neon_line_fs.glsl"), true);
    }

    public void render(int texture1, int texture2, int texture3, int texture4, float[] params, float[] rosolution){

        GLES20.glUseProgram(programId);
        bindTexture("texture", texture1, 0);
        bindTexture("texture2", texture2, 1);
        bindTexture("texture3", texture3, 2);
        bindTexture("texture4", texture4, 3);

        // params is uploaded with the base setUniform's "fv4m" type code, unlike the scalar "1f"
        // and vector "2f" uploads.
        setUniform("params", "fv4m", params);
        setUniform("resolution", "2f", rosolution);
        super.draw();
    }
}

/*
 * Runs the contour stroke shader over five input textures in one fullscreen pass, driven by a
 * progress value. render binds the textures to units 0 to 4 in argument order. It then uploads
 * progress, the output size as a resolution vector and the params array, and draws.
 */
package app.gpu.motion;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class ContourStrokeFilter extends ShaderProgram {

    public ContourStrokeFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/motion/", "ce_contour_stroke_fs.glsl"), true);
    }

    public void render(int texture1, int texture2, int texture3, int texture4, int texture5,
                       float[] params, float progress, int width, int height){

        GLES20.glUseProgram(programId);
        bindTexture("texture", texture1, 0);
        bindTexture("texture2", texture2, 1);
        bindTexture("texture3", texture3, 2);
        bindTexture("texture4", texture4, 3);
        bindTexture("texture5", texture5, 4);

        setUniform("progress", "1f", progress);
        // The int width and height are widened to floats, so 720 and 1280 become (720.0, 1280.0).
        setUniform("resolution", "2f", new float[]{width, height});
        setUniform("params", "fv4m", params);
        super.draw();
    }
}

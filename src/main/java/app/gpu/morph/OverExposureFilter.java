/*
 * Runs the over-exposure fragment shader as a single-input fullscreen pass, with the shared vertex
 * shader that passes positions and two coordinate sets through. render must run on the thread that
 * owns the GL context; it binds the input to unit 0 as inputImageTexture and draws.
 */
package app.gpu.morph;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class OverExposureFilter extends ShaderProgram {


    public OverExposureFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/morph/", "ce_over_exposure_fs.glsl"), true);
    }

    public void render(int textureId) {
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", textureId, 0);
        super.draw();
    }

}

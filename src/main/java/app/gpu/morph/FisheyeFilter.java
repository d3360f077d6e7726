/*
 * Wraps a fullscreen fisheye shader pass over one texture. Callers set intensity through the
 * public field or setIntensity, then call render, which activates the program, uploads the
 * direction and intensity uniforms, binds the texture to unit 0 and draws.
 */
package app.gpu.morph;

import android.opengl.GLES20;

import app.sticker.face2.ShaderProgram;

public class FisheyeFilter extends ShaderProgram {

    public float intensity = 1.0f;

    public FisheyeFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/morph/", "ce_fisheye_fs.glsl"), true);

    }

    public void render(int textureId, boolean isForward){
        GLES20.glUseProgram(programId);
        // The boolean is sent as a float uniform: 1 when forward and -1 otherwise.
        setUniform("trigger", "1f", isForward?1f:-1f);
        setUniform("intensity", "1f", intensity);
        bindTexture("texture", textureId, 0);
        super.draw();
    }


    public void setIntensity(float intensity){
        this.intensity = intensity;
    }
}

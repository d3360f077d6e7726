/*
 * Wraps a shader program that draws a quad sampling two textures: inputImageTexture on unit 0 and
 * inputImageTexture2 on unit 1.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * Shader that draws with two input textures.
 */
public class DualInputFilter extends GlShaderProgram {

    public DualInputFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.tmpPath("c94a6460f70c62d1272fed1b80426d6d"), true);
    }

    public void applyTextures(int texture1, int texture2) {
        // The program is made current first because GLES20 uniform and sampler settings apply to
        // the current program. Both textures are bound before the shared draw from
        // GlShaderProgram.
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture1, 0);
        bindTexture("inputImageTexture2", texture2, 1);
        super.draw();
    }
}

package app.filter.tone;

import android.opengl.GLES20;

import app.render.filter.ShaderProgram;

public class SaturationFilter extends ToneFilter {

    public SaturationFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderProgram.getShaderPath("shader/effect/tone/", ""), true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        setSaturation(srcTexture, lerp(toUnit(params[0]), 0.5f, 1.5f));
    }

    public void setSaturation(int srcTexture, float saturation) {
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("saturation", "", saturation);
        super.draw();
    }
}

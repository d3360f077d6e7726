package app.filter.tone;

import android.opengl.GLES20;

import app.gl.shader.ShaderUtil;
import app.util.ColorUtils;

public class ShadowHighlightFilter extends ToneFilter {

    public ShadowHighlightFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                ShaderUtil.getTmpShaderString(""), true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("shadowTintIntensity", "", params[0]);
        setUniform("shadowTintColor", "", ColorUtils.toRgbaFloats((int) params[1]));
        setUniform("highlightTintIntensity", "", params[2]);
        setUniform("highlightTintColor", "", ColorUtils.toRgbaFloats((int) params[3]));
        super.draw();
    }
}

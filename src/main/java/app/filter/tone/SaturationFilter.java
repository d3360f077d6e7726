/*
 * Adjusts saturation with inline shaders that mix each pixel's luminance-weighted gray toward its
 * own color, keeping alpha.
 */
package app.filter.tone;

import android.opengl.GLES20;

public class SaturationFilter extends ToneFilter {

    public SaturationFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform float saturation;\n\nvoid main()\n{\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n    gl_FragColor = vec4(mix(vec3(luminance), color.rgb, saturation), color.a);\n}", true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        setSaturation(srcTexture, lerp(toUnit(params[0]), 0.5f, 1.5f));
    }

    /**
     * Takes a raw factor: 0 yields the gray luminance, 1 the unchanged color, and values above 1
     * push channels away from gray, e.g. channel 0.8 with luminance 0.5 at factor 1.5 gives 0.5 +
     * 1.5 × 0.3 = 0.95.
     */
    public void setSaturation(int srcTexture, float saturation) {
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("saturation", "", saturation);
        super.draw();
    }
}

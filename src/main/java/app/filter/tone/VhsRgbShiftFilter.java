package app.filter.tone;

import android.opengl.GLES20;

/**
 * Red and blue pulled apart sideways, by params[0] of the width.
 */
public class VhsRgbShiftFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float shift;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float r = texture2D(inputImageTexture, textureCoordinate + vec2(shift, 0.0)).r;\n" +
            "    float b = texture2D(inputImageTexture, textureCoordinate - vec2(shift, 0.0)).b;\n" +
            "    gl_FragColor = vec4(r, color.g, b, color.a);\n" +
            "}\n";

    public VhsRgbShiftFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("shift", "", params[0] * 0.02f);
        super.draw();
    }
}

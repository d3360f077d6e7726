package app.filter.tone;

import android.opengl.GLES20;

/**
 * The vertical half of the bloom's ghost blur, its spread growing with params[2].
 */
public class GaussianBlurVerticalFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float spread;\n" +
            "void main() {\n" +
            "    vec2 offset = vec2(0.0, texelSize.y) * spread;\n" +
            "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.227027;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + offset) * 0.194595;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - offset) * 0.194595;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + offset * 2.0) * 0.121622;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - offset * 2.0) * 0.121622;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + offset * 3.0) * 0.054054;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - offset * 3.0) * 0.054054;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate + offset * 4.0) * 0.016216;\n" +
            "    sum += texture2D(inputImageTexture, textureCoordinate - offset * 4.0) * 0.016216;\n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    public GaussianBlurVerticalFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 3) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("texelSize", "", new float[]{1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
        setUniform("spread", "", 1.0f + Math.abs(params[2]) * 4.0f);
        super.draw();
    }
}

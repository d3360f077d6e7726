package app.filter.tone;

import android.opengl.GLES20;

/**
 * Brightness from params[0] in [-1, 1], added to every channel.
 */
public class BrightnessFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float brightness;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(clamp(color.rgb + brightness * 0.5, 0.0, 1.0), color.a);\n" +
            "}\n";

    public BrightnessFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("brightness", "", params[0]);
        super.draw();
    }
}

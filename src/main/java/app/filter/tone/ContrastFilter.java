package app.filter.tone;

import android.opengl.GLES20;

/**
 * Contrast around mid grey from params[2]: 0 leaves it, 1 doubles it, -1 flattens it.
 */
public class ContrastFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float contrast;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(clamp((color.rgb - 0.5) * contrast + 0.5, 0.0, 1.0), color.a);\n" +
            "}\n";

    public ContrastFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 3) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("contrast", "", 1.0f + params[2]);
        super.draw();
    }
}

package app.filter.tone;

import android.opengl.GLES20;

/**
 * Exposure in stops from params[1] (the light effect's layout: curve, exposure, contrast,
 * shadows, highlights, ambiance); 0 leaves the image as it is.
 */
public class ExposureFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float exposure;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(clamp(color.rgb * pow(2.0, exposure), 0.0, 1.0), color.a);\n" +
            "}\n";

    public ExposureFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 2) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("exposure", "", params[1]);
        super.draw();
    }
}

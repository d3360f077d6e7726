package app.filter.tone;

import android.opengl.GLES20;

/**
 * Ambiance from params[5]: lifts the dark and mid tones and their saturation (positive) or lowers
 * them (negative); the highlights stay.
 */
public class AmbianceFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float ambiance;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float luminance = dot(color.rgb, LUMA);\n" +
            "    float weight = ambiance * (1.0 - luminance);\n" +
            "    vec3 lifted = color.rgb + weight * (1.0 - color.rgb) * 0.5;\n" +
            "    vec3 saturated = mix(vec3(dot(lifted, LUMA)), lifted, 1.0 + weight * 0.5);\n" +
            "    gl_FragColor = vec4(clamp(saturated, 0.0, 1.0), color.a);\n" +
            "}\n";

    public AmbianceFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 6) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("ambiance", "", params[5]);
        super.draw();
    }
}

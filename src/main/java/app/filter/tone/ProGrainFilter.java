package app.filter.tone;

import android.opengl.GLES20;

/**
 * Grain with its look set by four params: intensity, size, highlight (grain kept in the bright
 * areas) and rough (contrast of the grain).
 */
public class ProGrainFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 size;\n" +
            "uniform float intensity;\n" +
            "uniform float grainSize;\n" +
            "uniform float highlight;\n" +
            "uniform float rough;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n" +
            "float noise(vec2 p) {\n" +
            "    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec2 cell = floor(textureCoordinate * size / max(1.0, 1.0 + grainSize * 4.0));\n" +
            "    float n = noise(cell) - 0.5;\n" +
            "    n = sign(n) * pow(abs(n) * 2.0, 1.0 / (1.0 + rough * 2.0)) * 0.5;\n" +
            "    float luminance = dot(color.rgb, LUMA);\n" +
            "    float weight = mix(1.0 - luminance, 1.0, highlight);\n" +
            "    gl_FragColor = vec4(clamp(color.rgb + n * intensity * weight, 0.0, 1.0), color.a);\n" +
            "}\n";

    public ProGrainFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 4) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("size", "", new float[]{width, height});
        setUniform("intensity", "", params[0]);
        setUniform("grainSize", "", params[1]);
        setUniform("highlight", "", params[2]);
        setUniform("rough", "", params[3]);
        super.draw();
    }

    public void draw(int srcTexture, float[] params, int width, int height) {
        apply(srcTexture, params, width, height);
    }
}

package app.filter.tone;

import android.opengl.GLES20;

/**
 * Grain that changes every frame: amount params[0]; the pattern moves with the frame count.
 */
public class DynamicGrainFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 size;\n" +
            "uniform float amount;\n" +
            "uniform float seed;\n" +
            "float noise(vec2 p) {\n" +
            "    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float n = noise(floor(textureCoordinate * size) + seed) - 0.5;\n" +
            "    gl_FragColor = vec4(clamp(color.rgb + n * amount, 0.0, 1.0), color.a);\n" +
            "}\n";

    public DynamicGrainFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("size", "", new float[]{width, height});
        setUniform("amount", "", params[0]);
        setUniform("seed", "", (float) (frame++ % 1000));
        super.draw();
    }

    public int frame;
}

package app.filter.tone;

import android.opengl.GLES20;

/**
 * The edge map of the edge effect: the luminance gradient, strength params[0].
 */
public class HazeFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float strength;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n" +
            "void main() {\n" +
            "    float l = dot(texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb, LUMA);\n" +
            "    float r = dot(texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb, LUMA);\n" +
            "    float t = dot(texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb, LUMA);\n" +
            "    float b = dot(texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb, LUMA);\n" +
            "    float edge = clamp(length(vec2(r - l, b - t)) * strength * 4.0, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(vec3(edge), 1.0);\n" +
            "}\n";

    public HazeFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        if (params.length < 1) {
            return;
        }
        GLES20.glUseProgram(programId);
        bindTexture("inputImageTexture", srcTexture, 0);
        setUniform("texelSize", "", new float[]{1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
        setUniform("strength", "", params[0]);
        super.draw();
    }
}

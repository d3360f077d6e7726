package app.beauty.effect;

import android.opengl.GLES20;

import app.beauty.face2.GlShaderProgram;

/**
 * One pass of an edge-preserving blur along a direction: neighbours count less the more their colour
 * differs from the centre's, so skin smooths and edges stay.
 */
public class EdgeAwarePass extends GlShaderProgram {
    public static final String FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 oneStep;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 sum = center;\n"
            + "    float total = 1.0;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        float spatial = exp(-float(i * i) / 8.0);\n"
            + "        vec4 a = texture2D(inputImageTexture, textureCoordinate + float(i) * oneStep);\n"
            + "        vec4 b = texture2D(inputImageTexture, textureCoordinate - float(i) * oneStep);\n"
            + "        float wa = spatial * exp(-dot(a.rgb - center.rgb, a.rgb - center.rgb) * 40.0);\n"
            + "        float wb = spatial * exp(-dot(b.rgb - center.rgb, b.rgb - center.rgb) * 40.0);\n"
            + "        sum += wa * a + wb * b;\n"
            + "        total += wa + wb;\n"
            + "    }\n"
            + "    gl_FragColor = sum / total;\n"
            + "}";

    public EdgeAwarePass() {
        super(DualInputBlurPass.VERTEX, FRAGMENT, true);
    }

    /** xStep, yStep: the step between taps in texture units; one of them 0. */
    public void drawEdgeBlur(int texture, float xStep, float yStep) {
        GLES20.glUseProgram(program);
        bindTexture("inputImageTexture", texture, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "oneStep"), xStep, yStep);
        draw();
    }
}

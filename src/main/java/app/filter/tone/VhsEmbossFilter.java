package app.filter.tone;

import android.opengl.GLES20;

/**
 * An embossed relief in grey, strength params[0].
 */
public class VhsEmbossFilter extends ToneFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float strength;\n" +
            "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float a = dot(texture2D(inputImageTexture, textureCoordinate - texelSize).rgb, LUMA);\n" +
            "    float b = dot(texture2D(inputImageTexture, textureCoordinate + texelSize).rgb, LUMA);\n" +
            "    vec3 relief = vec3(clamp(0.5 + (b - a) * 4.0, 0.0, 1.0));\n" +
            "    gl_FragColor = vec4(mix(color.rgb, relief, strength), color.a);\n" +
            "}\n";

    public VhsEmbossFilter() {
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

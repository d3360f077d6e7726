package app.filter2.feather;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Feathers a mask in one pass: a 5x5 Gaussian whose taps lie stepX / stepY apart in texture
 * units (callers pass a scale over the target height, so the feather follows the face size).
 */
public class FeatherBlurFilter {
    public static final int TAPS = 5;
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 step;\n"
            + "uniform float weights[5];\n"
            + "void main() {\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int i = 0; i < 5; i++) {\n"
            + "        for (int j = 0; j < 5; j++) {\n"
            + "            vec2 o = vec2(float(i - 2), float(j - 2)) * step;\n"
            + "            sum += texture2D(inputImageTexture, textureCoordinate + o) * weights[i] * weights[j];\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = sum;\n"
            + "}";

    public ShaderProgram program;

    /**
     * One axis of the kernel: Gaussian weights at -2..2 taps with sigma 1, summing to 1; the 2D
     * kernel is their outer product, so it sums to 1 too and a flat mask stays flat.
     */
    public static float[] weights() {
        float[] w = new float[TAPS];
        float sum = 0f;
        for (int i = 0; i < TAPS; i++) {
            float x = i - TAPS / 2;
            w[i] = (float) Math.exp(-x * x / 2.0);
            sum += w[i];
        }
        for (int i = 0; i < TAPS; i++) {
            w[i] /= sum;
        }
        return w;
    }

    /**
     * Draws the blurred texture into the bound target.
     */
    public void drawFeatherBlur(int texture, float stepX, float stepY) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, texture);
        program.setUniform2f("step", stepX, stepY);
        program.setUniform1fv("weights", weights());
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

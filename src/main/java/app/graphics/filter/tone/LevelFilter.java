package app.graphics.filter.tone;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Applies a colour LUT to the skin by level in [0, 1] where the mask is set. is512 marks a 512x512
 * LUT of 8x8 tiles (a 64-step cube); otherwise a 64x64 LUT of 4x4 tiles (a 16-step cube).
 */
public class LevelFilter {
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lutTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float level;\n"
            + "uniform float tiles;\n"
            + SkinToneFilter.LUT_FUNCTION
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float mask = texture2D(maskTexture, textureCoordinate).r;\n"
            + "    vec3 graded = lookup(lutTexture, color.rgb, tiles);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, graded, level * mask), color.a);\n"
            + "}";

    public ShaderProgram program;

    public void apply(int input, int lut, int mask, float level, boolean is512) {
        if (program == null) {
            program = new ShaderProgram(SkinToneFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setTexture("lutTexture", 1, lut);
        program.setTexture("maskTexture", 2, mask);
        program.setUniform1f("level", level);
        program.setUniform1f("tiles", is512 ? 8f : 4f);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void applyLevel(int input, int lut, int mask, float level, boolean is512) {
        apply(input, lut, mask, level, is512);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

package app.graphics.filter.tone;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Warms or cools the skin: the input is looked up in the warm LUT (tone above 0) or the cold LUT
 * (tone below 0) and mixed in by |tone| where the skin mask is set. LUTs are 512x512 images of
 * 8x8 tiles, a 64-step colour cube.
 */
public class SkinToneFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Looks colour up in a LUT of tiles x tiles squares, each a slice of a cube of tiles * tiles
     * steps.
     */
    public static final String LUT_FUNCTION = "vec3 lookup(sampler2D lut, vec3 color, float tiles) {\n"
            + "    float steps = tiles * tiles - 1.0;\n"
            + "    float blue = color.b * steps;\n"
            + "    float lower = floor(blue);\n"
            + "    float upper = min(lower + 1.0, steps);\n"
            + "    vec2 inTile = (color.rg * (tiles * tiles - 1.0) + 0.5) / (tiles * tiles * tiles);\n"
            + "    vec2 tileA = vec2(mod(lower, tiles), floor(lower / tiles)) / tiles;\n"
            + "    vec2 tileB = vec2(mod(upper, tiles), floor(upper / tiles)) / tiles;\n"
            + "    vec3 a = texture2D(lut, tileA + inTile).rgb;\n"
            + "    vec3 b = texture2D(lut, tileB + inTile).rgb;\n"
            + "    return mix(a, b, blue - lower);\n"
            + "}\n";
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D warmLut;\n"
            + "uniform sampler2D coldLut;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float tone;\n"
            + LUT_FUNCTION
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float mask = texture2D(maskTexture, textureCoordinate).r;\n"
            + "    vec3 toned = tone > 0.0 ? lookup(warmLut, color.rgb, 8.0) : lookup(coldLut, color.rgb, 8.0);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, toned, abs(tone) * mask), color.a);\n"
            + "}";

    public ShaderProgram program;

    /**
     * Draws input toned through the skin mask into the bound target; tone in [-1, 1].
     */
    public void apply(int input, int warmLut, int coldLut, int mask, float tone) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setTexture("warmLut", 1, warmLut);
        program.setTexture("coldLut", 2, coldLut);
        program.setTexture("maskTexture", 3, mask);
        program.setUniform1f("tone", tone);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void applyTone(int input, int warmLut, int coldLut, int mask, float tone) {
        apply(input, warmLut, coldLut, mask, tone);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

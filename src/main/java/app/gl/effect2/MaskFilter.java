package app.gl.effect2;


import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Shows where a mask applies: draws the source with a colour (ARGB, its alpha the tint's strength)
 * laid over the masked area, or over the area outside it.
 */
public class MaskFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform vec4 tintColor;\n"
            + "uniform float inside;\n"
            + "uniform float flipMask;\n"
            + "uniform float maskFromRed;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 maskCoord = mix(textureCoordinate, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y), flipMask);\n"
            + "    vec4 maskSample = texture2D(maskTexture, maskCoord);\n"
            + "    float mask = mix(maskSample.a, maskSample.r, maskFromRed);\n"
            + "    float weight = mix(1.0 - mask, mask, inside) * tintColor.a;\n"
            + "    gl_FragColor = vec4(mix(color.rgb, tintColor.rgb, weight), color.a);\n"
            + "}";

    public ShaderProgram program;

    /**
     * over true tints the masked area, false the rest; flipMask samples the mask upside down;
     * maskFromRed reads the mask from red instead of alpha.
     */
    public void draw(int source, int mask, int color, boolean over, boolean flipMask, boolean maskFromRed) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        float[] rgba = new float[4];
        GlUtil.setArgb(rgba, color);
        program.use();
        program.setTexture("inputImageTexture", 0, source);
        program.setTexture("maskTexture", 1, mask);
        program.setUniform4f("tintColor", rgba[0], rgba[1], rgba[2], rgba[3]);
        program.setUniform1f("inside", over ? 1f : 0f);
        program.setUniform1f("flipMask", flipMask ? 1f : 0f);
        program.setUniform1f("maskFromRed", maskFromRed ? 1f : 0f);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    /**
     * inverse tints outside the mask.
     */
    public void apply(int source, int mask, int color, boolean inverse) {
        draw(source, mask, color, !inverse, false, false);
    }

    public void applyMasked(int source, int mask, int color, boolean over, boolean flipMask, boolean maskFromRed) {
        draw(source, mask, color, over, flipMask, maskFromRed);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

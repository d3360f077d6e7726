package app.sticker.face2;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * The exposure step of the disco-star (flare) layer: draws a texture into the bound target with
 * its colour times 2^exposure (exposure in stops; 0 keeps it, 1 doubles it, -1 halves it).
 */
public class FlareEffect {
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
            + "uniform float gain;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(clamp(c.rgb * gain, 0.0, 1.0), c.a);\n"
            + "}";

    public ShaderProgram program;

    /**
     * The colour factor of an exposure in stops.
     */
    public static float gain(float exposure) {
        return (float) Math.pow(2.0, exposure);
    }

    public void applyExposure(int texture, float exposure) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, texture);
        program.setUniform1f("gain", gain(exposure));
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void destroy() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

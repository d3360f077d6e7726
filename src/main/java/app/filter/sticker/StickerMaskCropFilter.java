package app.filter.sticker;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Cuts a face sticker's mask along a line through the face: only the part on the upper side of
 * the line (toward the forehead) is kept, and only where the portrait mask marks the person. The
 * line is y = slope * x + intercept in bottom-up pixels of the target (as gl_FragCoord), the way
 * FaceStickerRenderer computes it through landmark 43.
 */
public class StickerMaskCropFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform sampler2D portraitTexture;\n"
            + "uniform float slope;\n"
            + "uniform float intercept;\n"
            + "uniform vec2 resolution;\n"
            + "void main() {\n"
            + "    vec2 p = textureCoordinate * resolution;\n"
            + "    float keep = step(slope * p.x + intercept, p.y);\n"
            + "    float a = texture2D(maskTexture, textureCoordinate).a * keep * texture2D(portraitTexture, textureCoordinate).r;\n"
            + "    gl_FragColor = vec4(a, a, a, a);\n"
            + "}";

    public ShaderProgram program;

    /**
     * Whether a pixel (bottom-up) is kept: on or above the line.
     */
    public static boolean keeps(float x, float y, float slope, float intercept) {
        return y >= slope * x + intercept;
    }

    /**
     * Draws into the bound target: the mask's alpha where {@link #keeps} holds and the portrait
     * mask (red) is set, as a grey mask with the same alpha. size is {width, height} in pixels.
     */
    public void applyMaskCrop(int maskTexture, int portraitTexture, float slope, float intercept, float[] size) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("maskTexture", 0, maskTexture);
        program.setTexture("portraitTexture", 1, portraitTexture);
        program.setUniform1f("slope", slope);
        program.setUniform1f("intercept", intercept);
        program.setUniform2f("resolution", size[0], size[1]);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

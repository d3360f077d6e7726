package app.beauty.pass;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

/**
 * Draws a texture into a region of the bound target: region is x, y, width, height in the
 * target's pixels.
 */
public class TextureQuadFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    public ShaderProgram program;

    public void drawTexturedQuad(GlTexture texture, float[] region, int targetWidth, int targetHeight) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        float left = region[0] / targetWidth * 2 - 1, right = (region[0] + region[2]) / targetWidth * 2 - 1;
        float bottom = region[1] / targetHeight * 2 - 1, top = (region[1] + region[3]) / targetHeight * 2 - 1;
        GLES20.glViewport(0, 0, targetWidth, targetHeight);
        program.use();
        program.setTexture("inputImageTexture", 0, texture.getId());
        program.drawQuad(GlUtil.createFloatBuffer(new float[]{left, bottom, right, bottom, left, top, right, top}),
                GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

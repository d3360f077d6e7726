package app.enhance;

import android.opengl.GLES20;

import app.filter2.ShaderProgram;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

/**
 * The photo enhancer of the enhance tool: an unsharp mask (the image plus amount times its
 * difference from a 3x3 local mean) with a gentle local-contrast lift, drawn into its own
 * framebuffer. prepare chooses the strength (stronger for the high-quality pass); enhance must
 * run on the GL thread and returns the framebuffer's texture, which stays owned here and is
 * overwritten by the next call.
 */
public class ImageEnhancer {

    private static final String VERTEX = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTextureCoord;\n"
            + "}\n";

    private static final String FRAGMENT = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D inputTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float amount;\n"
            + "uniform float contrast;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputTexture, vTexCoord);\n"
            + "    vec3 sum = vec3(0.0);\n"
            + "    for (int x = -1; x <= 1; x++) {\n"
            + "        for (int y = -1; y <= 1; y++) {\n"
            + "            sum += texture2D(inputTexture, vTexCoord + vec2(float(x), float(y)) * texelSize).rgb;\n"
            + "        }\n"
            + "    }\n"
            + "    vec3 mean = sum / 9.0;\n"
            + "    vec3 sharp = c.rgb + amount * (c.rgb - mean);\n"
            + "    vec3 lifted = (sharp - 0.5) * contrast + 0.5;\n"
            + "    gl_FragColor = vec4(clamp(lifted, 0.0, 1.0), c.a);\n"
            + "}\n";

    /** Unsharp amounts of the two qualities. */
    public static final float AMOUNT_HIGH = 0.8f;
    public static final float AMOUNT_LOW = 0.45f;
    /** Contrast factors of the two qualities. */
    public static final float CONTRAST_HIGH = 1.06f;
    public static final float CONTRAST_LOW = 1.03f;

    private ShaderProgram program;
    private TextureFramebuffer framebuffer;
    private int positionLocation;
    private int texCoordLocation;
    private int inputLocation;
    private int texelLocation;
    private int amountLocation;
    private int contrastLocation;
    private float amount = AMOUNT_LOW;
    private float contrast = CONTRAST_LOW;

    /** Picks the strength; the GL program is made on the first enhance. */
    public void prepare(boolean highQuality) {
        amount = highQuality ? AMOUNT_HIGH : AMOUNT_LOW;
        contrast = highQuality ? CONTRAST_HIGH : CONTRAST_LOW;
    }

    public float getAmount() {
        return amount;
    }

    public float getContrast() {
        return contrast;
    }

    private void ensureProgram() {
        if (program != null) {
            return;
        }
        program = new ShaderProgram(VERTEX, FRAGMENT, true);
        int id = program.getProgramId();
        positionLocation = GLES20.glGetAttribLocation(id, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(id, "aTextureCoord");
        inputLocation = GLES20.glGetUniformLocation(id, "inputTexture");
        texelLocation = GLES20.glGetUniformLocation(id, "texelSize");
        amountLocation = GLES20.glGetUniformLocation(id, "amount");
        contrastLocation = GLES20.glGetUniformLocation(id, "contrast");
        framebuffer = new TextureFramebuffer();
    }

    /** The enhanced copy of the texture (width x height), or -1 for an empty size. */
    public int enhance(int textureId, int width, int height) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        ensureProgram();
        framebuffer.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        program.use();
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.cubeVertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GlUtil.textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputLocation, 0);
        GLES20.glUniform2f(texelLocation, 1f / width, 1f / height);
        GLES20.glUniform1f(amountLocation, amount);
        GLES20.glUniform1f(contrastLocation, contrast);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        framebuffer.restoreFramebuffer();
        return framebuffer.getTextureId();
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
    }
}

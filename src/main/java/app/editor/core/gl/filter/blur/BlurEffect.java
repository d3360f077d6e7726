package app.editor.core.gl.filter.blur;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;

/**
 * One kind of the blur tool: blurs an image at the set size by an intensity (0 to 1) into a new
 * texture the caller owns.
 */
public abstract class BlurEffect {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Averages 9 samples along a step, weighted toward the centre.
     */
    public static final String STEP_BLUR_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 blurStep;\n"
            + "void main() {\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        float w = (5.0 - float(i)) * 0.04;\n"
            + "        sum += texture2D(inputImageTexture, textureCoordinate + blurStep * float(i)) * w;\n"
            + "        sum += texture2D(inputImageTexture, textureCoordinate - blurStep * float(i)) * w;\n"
            + "    }\n"
            + "    gl_FragColor = sum;\n"
            + "}";

    public int width = 1;
    public int height = 1;
    public float intensity;
    public ShaderProgram program;

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public abstract GlTexture apply(GlTexture input, TextureManager pool);

    /**
     * One blur pass of input along the step (in texels) into a new texture of the set size.
     */
    public final GlTexture blurPass(int input, float stepX, float stepY, TextureManager pool) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, STEP_BLUR_SHADER);
        }
        GlTexture output = pool.createTextureSized(width, height);
        pool.bindOutput(output);
        program.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setUniform2f("blurStep", stepX / width, stepY / height);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        pool.unbindFramebuffer();
        return output;
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

package app.filter2.hair;

import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;

/**
 * Smooths the hair: a two-pass blur of the image mixed back in where the hair mask is set, the
 * blur's spread and weight growing with the intensity (0 to 3.6).
 */
public class SmoothFilter {
    public final HairShader blur = new HairShader("precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 step;\n"
            + "void main() {\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2270;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + step) + texture2D(inputImageTexture, textureCoordinate - step)) * 0.3162;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + step * 2.0) + texture2D(inputImageTexture, textureCoordinate - step * 2.0)) * 0.0703;\n"
            + "    gl_FragColor = sum;\n"
            + "}");
    public final HairShader mix = new HairShader("precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurredTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float weight;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 blurred = texture2D(blurredTexture, textureCoordinate);\n"
            + "    float mask = texture2D(maskTexture, textureCoordinate).r;\n"
            + "    gl_FragColor = vec4(mix(color.rgb, blurred.rgb, clamp(mask * weight, 0.0, 1.0)), color.a);\n"
            + "}");
    public TextureManager pool;
    public GlTexture mask;
    public int width;
    public int height;

    public void setFramebufferPool(TextureManager pool) {
        this.pool = pool;
    }

    public void setMask(GlTexture mask, int width, int height) {
        this.mask = mask;
        this.width = width;
        this.height = height;
    }

    /**
     * A new texture the caller owns; input stays the caller's.
     */
    public GlTexture render(GlTexture input, float intensity) {
        float spread = 1f + intensity;
        GlTexture horizontal = pass(input.getId(), spread / Math.max(1, width), 0f);
        GlTexture vertical = pass(horizontal.getId(), 0f, spread / Math.max(1, height));
        horizontal.release();
        GlTexture output = pool.createTextureSized(width, height);
        pool.bindOutput(output);
        ShaderProgram program = mix.use();
        program.setTexture("inputImageTexture", 0, input.getId());
        program.setTexture("blurredTexture", 1, vertical.getId());
        program.setTexture("maskTexture", 2, mask == null ? 0 : mask.getId());
        program.setUniform1f("weight", intensity / 3.6f);
        mix.draw();
        pool.unbindFramebuffer();
        vertical.release();
        return output;
    }

    private GlTexture pass(int texture, float stepX, float stepY) {
        GlTexture output = pool.createTextureSized(width, height);
        pool.bindOutput(output);
        ShaderProgram program = blur.use();
        program.setTexture("inputImageTexture", 0, texture);
        program.setUniform2f("step", stepX, stepY);
        blur.draw();
        pool.unbindFramebuffer();
        return output;
    }

    public void release() {
        blur.release();
        mix.release();
    }
}

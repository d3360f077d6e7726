package app.beauty.pipeline;

import android.opengl.GLES20;

import app.beauty.effect.DualInputBlurPass;
import app.beauty.effect.EdgeAwarePass;
import app.beauty.face2.GlShaderProgram;
import app.gl.TextureFramebuffer;

/**
 * Masked skin smoothing: an edge-preserving blur of the picture, across and down, whose reach grows with
 * the strength, mixed back over the picture by the mask's red channel times the level.
 */
public class FacePipeline {
    public static final String MIX_FRAGMENT = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "uniform float level;\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 picture = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 smooth = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    float mask = texture2D(inputImageTexture3, textureCoordinate).r;\n"
            + "    gl_FragColor = mix(picture, smooth, clamp(mask * level, 0.0, 1.0));\n"
            + "}";

    public float level = 1f;
    public float strength = 1f;
    public EdgeAwarePass blurPass;
    public GlShaderProgram mixPass;
    public final TextureFramebuffer across = new TextureFramebuffer(true);
    public final TextureFramebuffer down = new TextureFramebuffer(true);
    public final TextureFramebuffer output = new TextureFramebuffer(true);

    public void setLevel(float level) {
        this.level = level;
    }

    /** The blur's reach: about four times this many pixels each side. */
    public void setStrength(float strength) {
        this.strength = strength;
    }

    /**
     * Draws into this pipeline's own framebuffer and returns its texture, valid until the next call.
     */
    public int renderFrame(int texture, int maskTexture, int width, int height) {
        if (blurPass == null) {
            blurPass = new EdgeAwarePass();
            mixPass = new GlShaderProgram(DualInputBlurPass.VERTEX, MIX_FRAGMENT, true);
        }
        GLES20.glViewport(0, 0, width, height);
        across.bindFrameBuffer(width, height);
        blurPass.drawEdgeBlur(texture, strength / width, 0);
        across.unbindFrameBuffer();
        down.bindFrameBuffer(width, height);
        blurPass.drawEdgeBlur(across.getTextureId(), 0, strength / height);
        down.unbindFrameBuffer();

        output.bindFrameBuffer(width, height);
        GLES20.glUseProgram(mixPass.program);
        mixPass.bindTexture("inputImageTexture", texture, 0);
        mixPass.bindTexture("inputImageTexture2", down.getTextureId(), 1);
        mixPass.bindTexture("inputImageTexture3", maskTexture, 2);
        mixPass.setUniform("level", "1f", level);
        mixPass.draw();
        output.unbindFrameBuffer();
        return output.getTextureId();
    }

    public void release() {
        if (blurPass != null) {
            blurPass.release();
            mixPass.release();
            blurPass = null;
            mixPass = null;
        }
        across.release();
        down.release();
        output.release();
    }
}

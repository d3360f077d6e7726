package app.beauty.conceal;

import android.graphics.RectF;

import app.beauty.face2.QuadFilter;
import app.filter2.GaussianBlurFilter;
import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;
import app.texture.util.CountedTextureCache;

/**
 * The photo beauty's concealer: on the skin (sourceTexture, the portrait's skin mask) of one face
 * (faceTexture, that face's mask, placed at rect in 0..1 of the picture) it lifts what is darker
 * than the smoothed skin around it, by the intensity.
 */
public class TuningFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurTexture;\n"
            + "uniform sampler2D skinTexture;\n"
            + "uniform sampler2D faceTexture;\n"
            + "uniform vec4 faceRect;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 smoothed = texture2D(blurTexture, textureCoordinate).rgb;\n"
            + "    vec2 faceCoord = (textureCoordinate - faceRect.xy) / (faceRect.zw - faceRect.xy);\n"
            + "    float inside = step(0.0, faceCoord.x) * step(faceCoord.x, 1.0) * step(0.0, faceCoord.y) * step(faceCoord.y, 1.0);\n"
            + "    float mask = texture2D(skinTexture, textureCoordinate).r * texture2D(faceTexture, faceCoord).r * inside;\n"
            + "    gl_FragColor = vec4(mix(src.rgb, max(src.rgb, smoothed), mask * intensity), src.a);\n"
            + "}";

    public TextureManager textureManager;
    /** The renderer's asset textures and face mesh drawer, handed over with the face. */
    public CountedTextureCache assetLoader;
    public QuadFilter warper;
    public GlTexture sourceTexture;
    public GlTexture faceTexture;
    public RectF rect;

    public GaussianBlurFilter blurFilter;
    public ShaderProgram program;

    /** A new texture the caller owns; input stays the caller's. */
    public GlTexture applyTuning(GlTexture input, float intensity) {
        if (program == null) {
            blurFilter = new GaussianBlurFilter();
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        int width = input.width(), height = input.height();
        int blurred = blurFilter.blur(input.getTextureId(), width, height, 4f);
        GlTexture output = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(output);
        program.use();
        program.setTexture("inputImageTexture", 0, input.getTextureId());
        program.setTexture("blurTexture", 1, blurred);
        program.setTexture("skinTexture", 2, sourceTexture.getTextureId());
        program.setTexture("faceTexture", 3, faceTexture.getTextureId());
        program.setUniform4f("faceRect", rect.left, rect.top, rect.right, rect.bottom);
        program.setUniform1f("intensity", intensity);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        textureManager.unbindFramebuffer();
        return output;
    }

    public void release() {
        if (program != null) {
            program.release();
            blurFilter.release();
            program = null;
            blurFilter = null;
        }
    }
}

package app.beauty.face2.makeup;

import app.gl.GlUtil;
import app.gl.effect2.Bounds;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;

/**
 * The makeup brush's blend pass: lays the toned brush layer over the picture in one blend mode
 * (0 normal, 1 multiply, 2 screen, 3 overlay, 4 soft light), weighted by the layer's alpha and the
 * intensity. The bounds follow the editor's output size.
 */
public class BlendFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D toneTexture;\n"
            + "uniform float intensity;\n"
            + "vec3 blend(vec3 b, vec3 t) {\n"
            + "#if MODE == 1\n"
            + "    return b * t;\n"
            + "#elif MODE == 2\n"
            + "    return 1.0 - (1.0 - b) * (1.0 - t);\n"
            + "#elif MODE == 3\n"
            + "    return mix(2.0 * b * t, 1.0 - 2.0 * (1.0 - b) * (1.0 - t), step(0.5, b));\n"
            + "#elif MODE == 4\n"
            + "    return mix(2.0 * b * t + b * b * (1.0 - 2.0 * t), sqrt(b) * (2.0 * t - 1.0) + 2.0 * b * (1.0 - t), step(0.5, t));\n"
            + "#else\n"
            + "    return t;\n"
            + "#endif\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 tone = texture2D(toneTexture, textureCoordinate);\n"
            + "    vec3 layer = tone.a > 0.0 ? tone.rgb / tone.a : tone.rgb;\n"
            + "    gl_FragColor = vec4(mix(base.rgb, blend(base.rgb, layer), tone.a * intensity), base.a);\n"
            + "}";

    public final Bounds bounds;
    public TextureManager textureManager;
    public ShaderProgram program;
    /** The mode the program was built for; -1 before the first blend and after reset. */
    public int programMode = -1;

    public BlendFilter(Bounds bounds) {
        this.bounds = bounds;
    }

    public void setTextureManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public void setSize(int width, int height) {
        bounds.width = width;
        bounds.height = height;
    }

    /** A new texture the caller owns; base and tone stay the caller's. */
    public GlTexture blend(GlTexture base, GlTexture tone, int blendIndex, int width, int height, float intensity) {
        if (programMode != blendIndex) {
            release();
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, "#define MODE " + blendIndex + "\n" + FRAGMENT_SHADER);
            programMode = blendIndex;
        }
        GlTexture output = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(output);
        program.use();
        program.setTexture("inputImageTexture", 0, base.getTextureId());
        program.setTexture("toneTexture", 1, tone.getTextureId());
        program.setUniform1f("intensity", intensity);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
        textureManager.unbindFramebuffer();
        return output;
    }

    /** Forgets the built program, so the next blend builds it for its mode. */
    public void reset() {
        release();
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        programMode = -1;
    }
}

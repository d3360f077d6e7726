package app.beauty.pass;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

/**
 * The relight's light blend: the face's light (secondTexture) where the face layers are
 * (thirdTexture's alpha), the world's light (sourceTexture) elsewhere.
 */
public class ThreeTextureFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform sampler2D inputImageTexture3;\n"
            + "void main() {\n"
            + "    vec4 world = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 face = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    gl_FragColor = mix(world, face, texture2D(inputImageTexture3, textureCoordinate).a);\n"
            + "}";

    public GlTexture sourceTexture;
    public GlTexture secondTexture;
    public GlTexture thirdTexture;
    public ShaderProgram program;

    public void draw() {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, sourceTexture.getId());
        program.setTexture("inputImageTexture2", 1, secondTexture.getId());
        program.setTexture("inputImageTexture3", 2, thirdTexture.getId());
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

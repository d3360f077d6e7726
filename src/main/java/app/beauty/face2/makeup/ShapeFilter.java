package app.beauty.face2.makeup;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.ShaderProgram;

/**
 * The makeup brush's shape pass: keeps the brushed picture on one side of the soft face mask,
 * inside the face (shape 0) or outside it (shape 1), scaled by the intensity. Without a mask
 * (multi false) the whole picture is kept.
 */
public class ShapeFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D softenTexture;\n"
            + "uniform float outside;\n"
            + "uniform float useMask;\n"
            + "uniform float intensity;\n"
            + "void main() {\n"
            + "    float mask = mix(1.0, abs(outside - texture2D(softenTexture, textureCoordinate).r), useMask);\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * mask * intensity;\n"
            + "}";

    public ShaderProgram program;

    public void draw(int textureId, int shapeIndex, int softenTexture, float intensity, boolean multi) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setTexture("softenTexture", 1, softenTexture);
        program.setUniform1f("outside", shapeIndex == 1 ? 1f : 0f);
        program.setUniform1f("useMask", multi ? 1f : 0f);
        program.setUniform1f("intensity", intensity);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

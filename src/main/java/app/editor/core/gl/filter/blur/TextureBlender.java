package app.editor.core.gl.filter.blur;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * Keeps the blurred composite only inside the painted mask: its alpha is multiplied by the mask's.
 */
public class TextureBlender {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float mask = texture2D(maskTexture, textureCoordinate).a;\n"
            + "    gl_FragColor = color * mask;\n"
            + "}";

    public ShaderProgram program;

    public void draw(int composite, int mask, float[] vertexMatrix, float[] texMatrix) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, composite);
        program.setTexture("maskTexture", 1, mask);
        program.setUniformMatrix4fv("vertexMatrix", 1, false, vertexMatrix == null ? GlUtil.identityMatrix : vertexMatrix, 0);
        program.setUniformMatrix4fv("texMatrix", 1, false, texMatrix == null ? GlUtil.identityMatrix : texMatrix, 0);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

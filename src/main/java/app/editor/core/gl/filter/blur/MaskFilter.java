package app.editor.core.gl.filter.blur;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * The blur area's mask: the shape or portrait mask joined with the user's painted overlay, whose
 * alpha adds to the mask and whose red erases from it.
 */
public class MaskFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D overlayTexture;\n"
            + "void main() {\n"
            + "    float mask = texture2D(inputImageTexture, textureCoordinate).a;\n"
            + "    vec4 overlay = texture2D(overlayTexture, textureCoordinate);\n"
            + "    float painted = clamp(mask + overlay.a * (1.0 - overlay.r), 0.0, 1.0);\n"
            + "    float result = clamp(painted - overlay.a * overlay.r, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(vec3(result), result);\n"
            + "}";
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 vertexMatrix;\n"
            + "uniform mat4 texMatrix;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = vertexMatrix * position;\n"
            + "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n"
            + "}";

    public ShaderProgram program;

    public void draw(int mask, int overlay, float[] vertexMatrix, float[] texMatrix) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, mask);
        program.setTexture("overlayTexture", 1, overlay);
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

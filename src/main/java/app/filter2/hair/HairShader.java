package app.filter2.hair;

import app.gl.GlUtil;
import app.gl.model.ShaderProgram;

/**
 * The program of one hair-colour pass, built on first use, with the quad vertex shader they share.
 */
class HairShader {
    static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Maps a frame coordinate into a rect of a texture given as x0, y0, x1, y1.
     */
    static final String RECT_FUNCTION = "vec2 inRect(vec2 coord, vec4 rect) {\n"
            + "    return rect.xy + coord * (rect.zw - rect.xy);\n"
            + "}\n";

    final String fragmentShader;
    ShaderProgram program;

    HairShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    ShaderProgram use() {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, fragmentShader);
        }
        program.use();
        return program;
    }

    void draw() {
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

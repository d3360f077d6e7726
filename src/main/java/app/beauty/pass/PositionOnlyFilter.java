package app.beauty.pass;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.ShaderProgram;

/**
 * The relight's world light before any tint: an even mid-grey light over the whole target, drawn
 * from positions alone.
 */
public class PositionOnlyFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(0.5, 0.5, 0.5, 1.0);\n"
            + "}";

    public ShaderProgram program;

    public void draw() {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

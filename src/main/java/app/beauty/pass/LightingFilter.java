package app.beauty.pass;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.ShaderProgram;

/**
 * Colours a light map: params holds the tint (rgb) and the intensity; directions the light's two
 * axes (x, y, z each), whose z tilts how much of the map's brightness reaches the picture.
 */
public class LightingFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec4 tint;\n"
            + "uniform float facing;\n"
            + "void main() {\n"
            + "    vec4 light = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(light.rgb * tint.rgb * tint.a * facing, light.a);\n"
            + "}";

    public float[] params = new float[8];
    public float[] directions = new float[6];
    public ShaderProgram program;

    public void drawTexture(int textureId) {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        // a light facing the picture (z of -1 on both axes) passes it whole
        float facing = Math.min(1f, Math.abs(directions[2] + directions[5]) / 2f);
        program.use();
        program.setTexture("inputImageTexture", 0, textureId);
        program.setUniform4f("tint", params[0], params[1], params[2], params[3]);
        program.setUniform1f("facing", facing);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

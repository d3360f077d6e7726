package app.filter2.hair;

import app.gl.model.ShaderProgram;

/**
 * Lightens (bright above 0) or darkens (below 0) the dyed colour, bright in [-1, 1].
 */
public class BrightFilter {
    public final HairShader shader = new HairShader("precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float bright;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 result = bright > 0.0 ? color.rgb + (1.0 - color.rgb) * bright * 0.5 : color.rgb * (1.0 + bright * 0.5);\n"
            + "    gl_FragColor = vec4(result, color.a);\n"
            + "}");

    public void draw(int input, float bright) {
        ShaderProgram program = shader.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setUniform1f("bright", bright);
        shader.draw();
    }

    public void release() {
        shader.release();
    }
}

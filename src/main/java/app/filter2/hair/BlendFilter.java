package app.filter2.hair;

import app.gl.model.ShaderProgram;

/**
 * Lays the dyed hair over the original through the hair mask, by strength in [0, 1].
 */
public class BlendFilter {
    public final HairShader shader = new HairShader("precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D dyedTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform vec4 maskRect;\n"
            + "uniform vec4 inputRect;\n"
            + "uniform float feather;\n"
            + "uniform float strength;\n"
            + HairShader.RECT_FUNCTION
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, inRect(textureCoordinate, inputRect));\n"
            + "    vec4 dyed = texture2D(dyedTexture, textureCoordinate);\n"
            + "    float mask = smoothstep(0.0, 1.0 + feather, texture2D(maskTexture, inRect(textureCoordinate, maskRect)).r);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, dyed.rgb, mask * strength), base.a);\n"
            + "}");

    public void draw(int base, int dyed, int mask, float[] size, float[] maskRect, float[] inputRect,
                     float feather, float strength) {
        ShaderProgram program = shader.use();
        program.setTexture("inputImageTexture", 0, base);
        program.setTexture("dyedTexture", 1, dyed);
        program.setTexture("maskTexture", 2, mask);
        program.setUniform4f("maskRect", maskRect[0], maskRect[1], maskRect[2], maskRect[3]);
        program.setUniform4f("inputRect", inputRect[0], inputRect[1], inputRect[2], inputRect[3]);
        program.setUniform1f("feather", feather);
        program.setUniform1f("strength", strength);
        shader.draw();
    }

    public void release() {
        shader.release();
    }
}

package app.filter2.hair;

import app.gl.model.ShaderProgram;

/**
 * Evens out the dyed colour: the chroma is averaged over the 3x3 neighbourhood while each pixel
 * keeps its own luminance, so strand detail stays and LUT speckle goes.
 */
public class TintFilter {
    public final HairShader shader = new HairShader("precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 sum = vec3(0.0);\n"
            + "    for (int x = -1; x <= 1; x++) {\n"
            + "        for (int y = -1; y <= 1; y++) {\n"
            + "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelSize).rgb;\n"
            + "        }\n"
            + "    }\n"
            + "    vec3 average = sum / 9.0;\n"
            + "    vec3 chroma = average - dot(average, LUMA);\n"
            + "    gl_FragColor = vec4(clamp(dot(color.rgb, LUMA) + chroma, 0.0, 1.0), color.a);\n"
            + "}");

    public void draw(int input, int width, int height) {
        ShaderProgram program = shader.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setUniform2f("texelSize", 1f / Math.max(1, width), 1f / Math.max(1, height));
        shader.draw();
    }

    public void release() {
        shader.release();
    }
}

package app.filter2.hair;

import app.gl.model.ShaderProgram;
import app.graphics.filter.tone.SkinToneFilter;

/**
 * Recolours the hair: the input looked up in the colour's LUT (512x512, 8x8 tiles) where the hair
 * mask is set. The mask and the input are read from their rects (x0, y0, x1, y1 of each
 * texture); the output rect and size place the result.
 */
public class LutFilter {
    public final HairShader shader = new HairShader("precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform sampler2D lutTexture;\n"
            + "uniform vec4 maskRect;\n"
            + "uniform vec4 inputRect;\n"
            + "uniform float feather;\n"
            + "uniform float flipMask;\n"
            + "uniform float intensity;\n"
            + HairShader.RECT_FUNCTION
            + SkinToneFilter.LUT_FUNCTION
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, inRect(textureCoordinate, inputRect));\n"
            + "    vec2 maskCoord = inRect(textureCoordinate, maskRect);\n"
            + "    maskCoord.y = mix(maskCoord.y, 1.0 - maskCoord.y, flipMask);\n"
            + "    float mask = smoothstep(0.0, 1.0 + feather, texture2D(maskTexture, maskCoord).r);\n"
            + "    vec3 dyed = lookup(lutTexture, color.rgb, 8.0);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, dyed, mask * intensity), color.a);\n"
            + "}");

    public void draw(int input, int mask, int lut, float[] size, float[] maskRect, float[] inputRect, float[] outRect,
                     float feather, int flipMask, float intensity) {
        ShaderProgram program = shader.use();
        program.setTexture("inputImageTexture", 0, input);
        program.setTexture("maskTexture", 1, mask);
        program.setTexture("lutTexture", 2, lut);
        program.setUniform4f("maskRect", maskRect[0], maskRect[1], maskRect[2], maskRect[3]);
        program.setUniform4f("inputRect", inputRect[0], inputRect[1], inputRect[2], inputRect[3]);
        program.setUniform1f("feather", feather);
        program.setUniform1f("flipMask", flipMask);
        program.setUniform1f("intensity", intensity);
        shader.draw();
    }

    public void release() {
        shader.release();
    }
}

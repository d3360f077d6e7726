package app.beauty.pass;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

/**
 * Adds one light layer to the face's light: the head's normals (secondTexture, covering
 * faceNormalRect of the picture) shade the layer's light from the front, inside the layer's mask
 * (thirdTexture, covering faceMaskRect), over the light so far (sourceTexture). Rects are x, y,
 * width, height in 0..1 of the picture.
 */
public class FaceMaskFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D normalTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform vec4 normalRect;\n"
            + "uniform vec4 maskRect;\n"
            + "float inside(vec2 c) { return step(0.0, c.x) * step(c.x, 1.0) * step(0.0, c.y) * step(c.y, 1.0); }\n"
            + "void main() {\n"
            + "    vec4 light = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 nc = (textureCoordinate - normalRect.xy) / normalRect.zw;\n"
            + "    vec2 mc = (textureCoordinate - maskRect.xy) / maskRect.zw;\n"
            + "    vec3 normal = texture2D(normalTexture, nc).rgb * 2.0 - 1.0;\n"
            + "    float shade = clamp(normal.z, 0.0, 1.0) * inside(nc);\n"
            + "    float mask = texture2D(maskTexture, mc).a * inside(mc);\n"
            + "    gl_FragColor = vec4(mix(light.rgb, vec3(shade), mask), light.a);\n"
            + "}";

    public GlTexture sourceTexture;
    public GlTexture secondTexture;
    public GlTexture thirdTexture;
    public float[] faceNormalRect;
    public float[] faceMaskRect;
    public ShaderProgram program;

    public void draw() {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, sourceTexture.getId());
        program.setTexture("normalTexture", 1, secondTexture.getId());
        program.setTexture("maskTexture", 2, thirdTexture.getId());
        program.setUniform4f("normalRect", faceNormalRect[0], faceNormalRect[1], faceNormalRect[2], faceNormalRect[3]);
        program.setUniform4f("maskRect", faceMaskRect[0], faceMaskRect[1], faceMaskRect[2], faceMaskRect[3]);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

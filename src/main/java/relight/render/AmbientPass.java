package relight.render;

import app.gl.GlUtil;
import app.gl.effect2.MaskFilter;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;

/**
 * The relight's last pass: the toned picture (light) is darkened where the shadow light map is
 * under mid-grey and brightened where the highlight map is over it, fully on the face layers
 * (mask's alpha, or off them when inverted) and by strength elsewhere, over the input.
 */
public class AmbientPass {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lightTexture;\n"
            + "uniform sampler2D shadowTexture;\n"
            + "uniform sampler2D highlightTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform float strength;\n"
            + "uniform float inverted;\n"
            + "void main() {\n"
            + "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 base = texture2D(lightTexture, textureCoordinate).rgb;\n"
            + "    vec3 shadow = min(texture2D(shadowTexture, textureCoordinate).rgb, vec3(0.5)) * 2.0;\n"
            + "    vec3 highlight = (max(texture2D(highlightTexture, textureCoordinate).rgb, vec3(0.5)) - 0.5) * 2.0;\n"
            + "    vec3 lit = clamp(base * shadow + base * highlight, 0.0, 1.0);\n"
            + "    float face = abs(inverted - texture2D(maskTexture, textureCoordinate).a);\n"
            + "    gl_FragColor = vec4(mix(src.rgb, lit, mix(strength, 1.0, face)), src.a);\n"
            + "}";

    public GlTexture input;
    public GlTexture light;
    public GlTexture shadow;
    public GlTexture highlight;
    public GlTexture mask;
    public float strength;
    public boolean inverted;
    public ShaderProgram program;

    public void draw() {
        if (program == null) {
            program = new ShaderProgram(MaskFilter.VERTEX_SHADER, FRAGMENT_SHADER);
        }
        program.use();
        program.setTexture("inputImageTexture", 0, input.getId());
        program.setTexture("lightTexture", 1, light.getId());
        program.setTexture("shadowTexture", 2, shadow.getId());
        program.setTexture("highlightTexture", 3, highlight.getId());
        program.setTexture("maskTexture", 4, mask.getId());
        program.setUniform1f("strength", strength);
        program.setUniform1f("inverted", inverted ? 1f : 0f);
        program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

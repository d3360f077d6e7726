package filter.render.pass;

import app.geometry.EditHistory;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.ShaderProgram;
import app.gl.model.TextureManager;

/**
 * Local (selective) tone edits: each edit point changes brightness, contrast, saturation, vibrance,
 * temperature, exposure and hue within its radius, weighted by how close a pixel's colour is to
 * the colour under the point in the reference (input) texture. Values are progresses with 0.5
 * neutral; the radius (key 1704) is a fraction of the longer side.
 */
public class ToneCurvePipeline {
    public static final int BRIGHTNESS = 1600;
    public static final int CONTRAST = 1601;
    public static final int SATURATION = 1602;
    public static final int VIBRANCE = 1603;
    public static final int TEMPERATURE = 1609;
    public static final int EXPOSURE = 1701;
    public static final int HUE = 1702;
    public static final int RADIUS = 1704;
    public static final int[] ADJUSTMENTS = {BRIGHTNESS, CONTRAST, SATURATION, VIBRANCE, TEMPERATURE, EXPOSURE, HUE};

    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D referenceTexture;\n"
            + "uniform vec2 center;\n"
            + "uniform float radius;\n"
            + "uniform vec2 aspect;\n"
            + "uniform float amounts[7];\n"
            + "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n"
            + "vec3 hueShift(vec3 c, float turn) {\n"
            + "    float angle = turn * 3.14159265;\n"
            + "    vec3 k = vec3(0.57735);\n"
            + "    return c * cos(angle) + cross(k, c) * sin(angle) + k * dot(k, c) * (1.0 - cos(angle));\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 picked = texture2D(referenceTexture, center).rgb;\n"
            + "    vec3 here = texture2D(referenceTexture, textureCoordinate).rgb;\n"
            + "    float dist = length((textureCoordinate - center) * aspect);\n"
            + "    float weight = (1.0 - smoothstep(radius * 0.5, radius, dist)) * (1.0 - smoothstep(0.15, 0.45, distance(picked, here)));\n"
            + "    vec3 c = color.rgb;\n"
            + "    c += amounts[0] * 0.3;\n"
            + "    c = (c - 0.5) * (1.0 + amounts[1] * 0.5) + 0.5;\n"
            + "    float l = dot(c, LUMA);\n"
            + "    c = mix(vec3(l), c, 1.0 + amounts[2]);\n"
            + "    float chroma = max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b);\n"
            + "    c = mix(vec3(dot(c, LUMA)), c, 1.0 + amounts[3] * (1.0 - chroma));\n"
            + "    c += vec3(amounts[4], 0.0, -amounts[4]) * 0.1;\n"
            + "    c *= pow(2.0, amounts[5]);\n"
            + "    c = hueShift(c, amounts[6]);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, clamp(c, 0.0, 1.0), weight), color.a);\n"
            + "}";

    public ShaderProgram program;
    public TextureManager pool;
    public int referenceTexture;
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public void setFrameRenderer(TextureManager pool) {
        this.pool = pool;
    }

    /**
     * The image the colour under each point is taken from, at the view size.
     */
    public void setInputTexture(int textureId) {
        this.referenceTexture = textureId;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * The amount of each adjustment in [-1, 1], in ADJUSTMENTS order, from an item's progresses.
     */
    public static float[] amounts(EditHistory.EditItem item) {
        float[] amounts = new float[ADJUSTMENTS.length];
        for (int i = 0; i < ADJUSTMENTS.length; i++) {
            Float value = item.values.get(ADJUSTMENTS[i]);
            amounts[i] = value == null ? 0f : (value - 0.5f) * 2f;
        }
        return amounts;
    }

    /**
     * Draws each adjusted item over input, one pass each, into a new texture the caller owns.
     */
    public GlTexture applyCurves(GlTexture input, EditHistory history) {
        if (program == null) {
            program = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        }
        GlTexture current = input.retain();
        float longer = Math.max(width, height);
        for (EditHistory.EditItem item : history.items) {
            if (!EditHistory.isAdjusted(item)) {
                continue;
            }
            GlTexture next = pool.createTextureSized(width, height);
            pool.bindOutput(next);
            program.use();
            program.setTexture("inputImageTexture", 0, current.getId());
            program.setTexture("referenceTexture", 1, referenceTexture);
            program.setUniform2f("center", item.point.x, item.point.y);
            program.setUniform1f("radius", item.values.get(RADIUS));
            program.setUniform2f("aspect", longer > 0 ? width / longer : 1f, longer > 0 ? height / longer : 1f);
            program.setUniform1fv("amounts", amounts(item));
            program.drawQuad(GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            pool.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

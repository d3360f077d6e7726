package filter.render.pass;

import android.opengl.GLES20;

/**
 * One step of a blur drawn in several passes, each reading the last: a pass averages the
 * diagonal neighbours 4 * radius * (step + 1) texels away, so the blur widens with the radius and
 * with every step; callers run (int) radius + 1 steps.
 */
public class BlurPass extends BaseFilter {
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float offset;\n"
            + "void main() {\n"
            + "    vec2 d = texelSize * offset;\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate + vec2(-d.x, -d.y));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(d.x, -d.y));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(-d.x, d.y));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + vec2(d.x, d.y));\n"
            + "    gl_FragColor = sum * 0.25;\n"
            + "}";

    public int texelSizeLocation;
    public int offsetLocation;
    public int width = 1;
    public int height = 1;
    public float blurRadius;
    public int blurStep;

    public BlurPass() {
        super(ShadowHighlightPass.VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void onInit() {
        super.onInit();
        texelSizeLocation = GLES20.glGetUniformLocation(program, "texelSize");
        offsetLocation = GLES20.glGetUniformLocation(program, "offset");
    }

    @Override
    public void setUniforms() {
        setVec2(texelSizeLocation, new float[]{1.0f / width, 1.0f / height});
        setFloat(offsetLocation, 4.0f * blurRadius * (blurStep + 1));
    }

    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void setBlurRadius(float radius) {
        this.blurRadius = radius;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurStep(int step) {
        this.blurStep = step;
    }
}

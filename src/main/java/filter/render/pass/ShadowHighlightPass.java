package filter.render.pass;

import android.opengl.GLES20;

/**
 * Lifts or darkens the shadows and the highlights. Each amount is a progress in [0, 1], 0.5
 * leaving its range as it is: param 0 sets the shadows, param 1 the highlights.
 */
public class ShadowHighlightPass extends BaseFilter {
    public static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float shadows;\n"
            + "uniform float highlights;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    float shadow = shadows * (1.0 - smoothstep(0.0, 0.5, luminance));\n"
            + "    float highlight = highlights * smoothstep(0.5, 1.0, luminance);\n"
            + "    vec3 result = color.rgb + (shadow > 0.0 ? shadow * (1.0 - color.rgb) : shadow * color.rgb);\n"
            + "    result += highlight > 0.0 ? highlight * (1.0 - result) : highlight * result;\n"
            + "    gl_FragColor = vec4(clamp(result, 0.0, 1.0), color.a);\n"
            + "}";

    public int shadowsLocation;
    public int highlightsLocation;
    public float shadows;
    public float highlights;

    public ShadowHighlightPass() {
        super(VERTEX_SHADER, FRAGMENT_SHADER, true);
    }

    @Override
    public void onInit() {
        super.onInit();
        shadowsLocation = GLES20.glGetUniformLocation(program, "shadows");
        highlightsLocation = GLES20.glGetUniformLocation(program, "highlights");
    }

    @Override
    public void setUniforms() {
        setFloat(shadowsLocation, shadows);
        setFloat(highlightsLocation, highlights);
    }

    /**
     * Progress 0.5 gives 0, 0 gives -1 and 1 gives 1.
     */
    public void setParam(int index, float progress) {
        float amount = scaleToRange(progress, -1.0f, 1.0f);
        if (index == 0) {
            shadows = amount;
        } else if (index == 1) {
            highlights = amount;
        }
    }
}

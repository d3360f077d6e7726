/*
 * Tints shadows and highlights in one pass: the inline fragment shader mixes the pixel toward the
 * shadow color with weight intensity times one minus luminance, then toward the highlight color
 * with weight intensity times luminance, keeping alpha.
 */
package app.filter.tone;

import android.opengl.GLES20;

import app.util.ColorUtils;

public class ShadowHighlightFilter extends ToneFilter {

    public ShadowHighlightFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n\nvarying vec2 textureCoordinate;\n\n\nvarying vec2 textureCoordinate2;\n\nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n}",
                "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nuniform float shadowTintIntensity;\nuniform vec4 shadowTintColor;\nuniform float highlightTintIntensity;\nuniform vec4 highlightTintColor;\n\nvoid main()\n{\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n    vec3 shadowed = mix(color.rgb, shadowTintColor.rgb, shadowTintIntensity * (1.0 - luminance));\n    gl_FragColor = vec4(mix(shadowed, highlightTintColor.rgb, highlightTintIntensity * luminance), color.a);\n}", true);
    }

    @Override
    public void apply(int srcTexture, float[] params, int width, int height) {
        // params holds four values in order: shadow intensity, shadow color, highlight intensity,
        // highlight color; the color values are stored as floats and cast to int before
        // conversion.
        GLES20.glUseProgram(programId);

        bindTexture("inputImageTexture", srcTexture, 0);
        // At luminance 0.2, a shadow intensity of 0.5 gives a shadow mix weight of 0.5 × 0.8 =
        // 0.4.
        setUniform("shadowTintIntensity", "", params[0]);
        setUniform("shadowTintColor", "", ColorUtils.toRgbaFloats((int) params[1]));
        setUniform("highlightTintIntensity", "", params[2]);
        setUniform("highlightTintColor", "", ColorUtils.toRgbaFloats((int) params[3]));
        super.draw();
    }
}

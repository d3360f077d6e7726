/*
 * Blends an animation texture over an original image. It uses an inline vertex shader that carries
 * two coordinate sets and the enhance_anim fragment shader read from assets, and passes progress,
 * line width and frame width as uniforms.
 */
package gl.effect.shader;

import android.opengl.GLES20;

import app.gl.model.GlTexture;
import app.util.ScreenUtils;

public class EnhanceAnimFilter extends GlTextureFilter {

    public float lineWidthScale;
    private final float lineWidthNorm = 0.5f;

    public EnhanceAnimFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "}",
                readShaderAsset("shader/","enhance_anim.fsh")
                , true);
        // A 0.5 dp base width converted to pixels, rescaled per frame in renderEnhance.
        lineWidthScale =  ScreenUtils.dpToPx(lineWidthNorm);
    }

    @Override
    public void initBuffersAndProgram(String vertex, String fragment) {
        super.initBuffersAndProgram(vertex, fragment);
    }

    public void renderEnhance(GlTexture orig, int animTxtId, float progress, int width, float density) {
        // Scales by frame width relative to 1080 and divides by density; lineWidthScale 1.5, width
        // 720 and density 3 give 1.5 x 0.667 / 3 ≈ 0.333.
        float lineWidth = lineWidthScale * (width / 1080f) / density;
        GLES20.glUseProgram(program);
        setTexture("inputImageTexture", orig.getTextureId(), 0);
        setTexture("inputImageTexture2", animTxtId, 1);
        setUniform("ratio", "1f", progress);
        setUniform("lineWidth", "1f", lineWidth);
        // The cast to float is needed because setUniform unboxes "1f" values as Float, and a boxed
        // Integer would throw ClassCastException.
        setUniform("frameWidth", "1f", (float)width);
        // No clear is done, so the quad draws over what the target already holds, with
        // premultiplied-alpha blending.
        draw(false, true);
    }
}

/*
 * Shader filter whose fragment program is loaded from an asset file, drawn with a vertex shader
 * that passes position and both texture coordinates straight through. Before each draw it uploads
 * the input size, a centre fixed at (0.5, 0.5), a radius and a strength, the last two taken from
 * the preset's first two values.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class PrismBlurFilter extends BaseGlFilter {
    public float strength;
    public float radius;
    public final float[] center = new float[]{0.5f, 0.5f};
    public final float[] resolution = new float[2];

    /**
     * Wrapping shares the backing arrays, so these buffers always see the current contents of
     * center and resolution.
     */
    public final FloatBuffer centerBuffer = FloatBuffer.wrap(center);
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);

    public int resolutionLocation;
    public int centerLocation;
    public int radiusLocation;
    public int strengthLocation;
    public int textureLocation;

    public PrismBlurFilter() {
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        "\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "\n" +
                        "\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "}",
                GlUtil.getShaderString("shader/effect/shader/prism_blur_frag_fix.glsl"));
    }

    @Override
    public boolean onInit() {
        super.onInit();

        resolutionLocation = getUniformLocation("iChannelResolution");
        centerLocation = getUniformLocation("uCenter");
        radiusLocation = getUniformLocation("uRadius");
        strengthLocation = getUniformLocation("uStrength");
        textureLocation = getUniformLocation("inputImageTexture");

        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        resolution[0] = inputWidth;
        resolution[1] = inputHeight;

        // put copies the array onto its own backing store and leaves the position at 2; rewinding
        // matters because glUniform2fv reads from the buffer's current position.
        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        centerBuffer.position(0);
        centerBuffer.put(center);
        centerBuffer.position(0);

        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
        GLES20.glUniform2fv(centerLocation, 1, centerBuffer);
        GLES20.glUniform1f(radiusLocation, radius);
        // Radius and strength go up as plain floats, unchanged from what setParams stored.
        GLES20.glUniform1f(strengthLocation, strength);
    }

    @Override
    public void setParams(float[] params) {
        super.setParams(params);
        // Needs at least two values, strength first and radius second; shorter arrays leave both
        // unchanged after the base class has seen them.
        if (params != null && params.length >= 2) {
            setStrength(params[0]);
            setRadius(params[1]);
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }
}

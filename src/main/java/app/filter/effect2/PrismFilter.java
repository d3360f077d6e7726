/*
 * Shader filter drawn with the same pass-through vertex shader, whose fragment program gets the
 * input size, a centre fixed at (0.5, 0.5), a radius and an array of twelve angles spread out from
 * one angle value. Angle and radius come from the first two preset values. The angle array is
 * rebuilt and uploaded before every draw.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import app.gl.GlUtil;

import java.nio.FloatBuffer;

public class PrismFilter extends BaseGlFilter {
    public float angle;
    public float radius;
    public final float[] center = new float[]{0.5f, 0.5f};
    public final float[] resolution = new float[2];
    /**
     * Twelve per-sample angles, recomputed from angle in onPreDraw.
     */
    public final float[] angleOffsets = new float[12];

    public final FloatBuffer centerBuffer = FloatBuffer.wrap(center);
    public final FloatBuffer resolutionBuffer = FloatBuffer.wrap(resolution);
    public final FloatBuffer angleOffsetsBuffer = FloatBuffer.wrap(angleOffsets);

    public int resolutionLocation;
    public int centerLocation;
    public int radiusLocation;
    public int rotateLocation;

    public PrismFilter() {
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
                GlUtil.getShaderString("shader/effect/shader/prism_frag_fix.glsl"));
    }

    @Override
    public boolean onInit() {
        super.onInit();

        resolutionLocation = getUniformLocation("iChannelResolution");
        centerLocation = getUniformLocation("uCenter");
        radiusLocation = getUniformLocation("uRadius");
        rotateLocation = getUniformLocation("rotateAngle");

        return true;
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        resolution[0] = inputWidth;
        resolution[1] = inputHeight;

        resolutionBuffer.position(0);
        resolutionBuffer.put(resolution);
        resolutionBuffer.position(0);

        for (int i = 0; i < 12; i++) {
            // Evenly spaced from -10.8*angle in steps of 12*angle/11, ending at 1.2*angle; e.g.
            // angle 1 gives -10.8, about -9.71, and so on up to 1.2. At angle 0 all twelve are 0.
            angleOffsets[i] = -10.8f * angle + i * angle * 12f / 11f;
        }

        angleOffsetsBuffer.position(0);
        angleOffsetsBuffer.put(angleOffsets);
        angleOffsetsBuffer.position(0);

        GLES20.glUniform2fv(resolutionLocation, 1, resolutionBuffer);
        // The centre buffer is not refilled here: this class never changes center, and the wrapped
        // buffer stays at position 0.
        GLES20.glUniform2fv(centerLocation, 1, centerBuffer);
        GLES20.glUniform1f(radiusLocation, radius);
        // All twelve floats go to the rotateAngle array uniform in one call.
        GLES20.glUniform1fv(rotateLocation, angleOffsets.length, angleOffsetsBuffer);
    }

    @Override
    public void setParams(float[] params) {
        // Fewer than two values leave angle and radius unchanged, and unlike PrismBlurFilter
        // nothing is passed on to the base setParams.
        if (params != null && params.length >= 2) {
            setAngle(params[0]);
            setRadius(params[1]);
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }
}

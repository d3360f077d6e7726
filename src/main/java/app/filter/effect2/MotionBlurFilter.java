/*
 * Applies a motion blur driven by strength, radius and angle uniforms plus an optional mask
 * texture. setParams takes exactly three values, turns each into a percent, and the setters map
 * them onto the shader ranges. onPreDraw uploads the values, widens the radius for oversized
 * inputs, and binds the mask to unit 1 when one is set.
 */
package app.filter.effect2;

import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;

public class MotionBlurFilter extends BaseGlFilter {

    /**
     * Uploaded as the size uniform; it stays {0, 0} unless a caller writes into it.
     */
    public final float[] kernelSize = new float[2];

    public float angle = 0.f;
    public float radius = 0.f;
    public float strength = 0.f;
    public int sizeHandle = -1;
    public int angleHandle = -1;
    public int radiusHandle = -1;
    public int strengthHandle = -1;

    public int triggerHandle = -1;
    /**
     * Holds the location of the inputImageTexture2 sampler uniform, not a unit number.
     */
    public int maskUnit;

    public GlTexture maskTexture;

    public MotionBlurFilter() {
        super(GlUtil.getShaderString("shader/effect/shader/filter_motion_blur_fs.glsl"));
    }

    public void setStrength(double percent) {
        // Maps 0..100 percent onto 0..1.
        strength = (float) (percent * 1. / 100.);
    }

    public void setAngle(double percent) {
        // Maps 0..100 percent onto 0..π radians: 50 gives π/2.
        angle = (float) (percent * (float) Math.PI / 100.);
    }

    public void setRadius(double percent) {
        // Maps 0..100 percent onto 0..10: 25 gives 2.5.
        radius = (float) (percent * 10. / 100.);
    }

    @Override
    public boolean onInit() {
        super.onInit();

        sizeHandle = getUniformLocation("size");
        angleHandle = getUniformLocation("angle");
        radiusHandle = getUniformLocation("radius");
        strengthHandle = getUniformLocation("strength");

        triggerHandle = getUniformLocation("trigger");
        maskUnit = getUniformLocation("inputImageTexture2");

        return true;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();

        // The scaled radius is sent to the shader; the stored radius stays as set.
        float drawRadius = radius;
        if (inputWidth > maxTextureSize()) {
            final float ratio = 1.f * inputWidth / maxTextureSize();
            drawRadius = radius * ratio;
        }

        setVec2(sizeHandle, kernelSize);
        setFloat(angleHandle, angle);
        setFloat(radiusHandle, drawRadius);
        setFloat(strengthHandle, strength);

        // the mask is bound to texture unit 1 when present
        if (maskTexture != null) {
            setInt(triggerHandle, 1);
            maskTexture.bind(GLES20.GL_TEXTURE1);
            setInt(maskUnit, 1);
        } else {
            setInt(triggerHandle, 0);
        }
    }

    @Override
    public void setParams(float[] params) {
        // Any other length, including one or two values, leaves all three settings unchanged; the
        // order is strength, radius, angle.
        if (params != null && params.length == 3) {
            setStrength(params[0] * 100.0F);
            setRadius(params[1] * 100.0F);
            setAngle(params[2] * 100.0F);
        }
    }
}

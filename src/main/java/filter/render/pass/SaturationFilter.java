/*
 * Holds a saturation factor mapped linearly from slider progress and uploads it as the
 * "saturation" uniform during the base draw.
 */
package filter.render.pass;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class SaturationFilter extends BaseFilter {
    public float saturation;
    public int saturationLocation;

    public SaturationFilter() {
        super("dkcfbrye");
        this.saturation = 1.0f;
    }

    public int drawWithBuffers(int tex, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // Delegates unchanged to the base quad draw.
        return super.drawWithBuffers(tex, vertexBuffer, texBuffer);
    }

    public void onInit() {
        super.onInit();
        this.saturationLocation = GLES20.glGetUniformLocation(this.programId, "saturation");
    }

    public void setUniforms() {
        setFloat(this.saturationLocation, this.saturation);
    }

    public void setSaturation(float progress) {
        // Progress 0 gives 0.5, 0.5 gives 1 (the constructor's default) and 1 gives 1.5.
        this.saturation = scaleToRange(progress, 0.5f, 1.5f);
    }

    public void setSaturationRange(float progress, float min, float max) {
        // Same linear mapping with ends chosen by the caller; progress outside [0, 1] extrapolates
        // past them.
        this.saturation = scaleToRange(progress, min, max);
    }
}

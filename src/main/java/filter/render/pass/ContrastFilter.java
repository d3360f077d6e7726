/*
 * Holds a contrast factor, 1 by default, derived from slider progress by piecewiseCurve and
 * uploaded as the "contrast" uniform during the base draw.
 */
package filter.render.pass;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ContrastFilter extends BaseFilter {
    public float contrast;
    public int contrastLocation;

    public ContrastFilter() {
        super("fsbkarzd");
        this.contrast = 1.0f;
    }

    public int drawWithBuffers(int tex, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // Delegates unchanged to the base quad draw.
        return super.drawWithBuffers(tex, vertexBuffer, texBuffer);
    }

    public void onInit() {
        super.onInit();
        this.contrastLocation = GLES20.glGetUniformLocation(this.programId, "contrast");
    }

    public void setContrast(float progress) {
        // Progress 0 gives 0.8, 0.5 gives 1 and 1 gives 1.36.
        this.contrast = piecewiseCurve(progress, 1.0f, 0.8f, 1.36f);
    }

    public void setUniforms() {
        setFloat(this.contrastLocation, this.contrast);
    }

    public void setContrastRange(float progress, float min, float midAdjustment, float max) {
        // Here min is the value returned at progress 0.5 and midAdjustment the value at progress
        // 0, in the order piecewiseCurve takes them.
        this.contrast = piecewiseCurve(progress, min, midAdjustment, max);
    }
}

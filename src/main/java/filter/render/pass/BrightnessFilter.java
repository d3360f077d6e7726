/*
 * Holds a brightness offset shaped from slider progress by piecewiseCurve and uploads it as the
 * "brightness" uniform on each draw.
 */
package filter.render.pass;

import android.opengl.GLES20;

public class BrightnessFilter extends BaseFilter {
    public float brightness;
    public int brightnessLocation;

    public BrightnessFilter() {
        super("xkqgjzof");
        this.brightness = 0.0f;
    }

    public void onInit() {
        super.onInit();
        this.brightnessLocation = GLES20.glGetUniformLocation(this.programId, "brightness");
    }

    public void setUniforms() {
        setFloat(this.brightnessLocation, this.brightness);
    }

    public void setBrightness(float progress) {
        // Progress 0 gives -0.3, 0.25 gives -0.15, 0.5 gives 0 and 1 gives 0.24.
        this.brightness = piecewiseCurve(progress, 0.0f, -0.3f, 0.24f);
    }
}

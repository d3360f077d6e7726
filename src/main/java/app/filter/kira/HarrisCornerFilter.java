/*
 * Single-input filter for the kira harrison shader that sets three uniforms on each render.
 * Sensitivity and harris come from fixed entries of the shared ShaderParams.params array, and
 * threshold comes from this filter's threshold and scale.
 */
package app.filter.kira;

import android.opengl.GLES20;

/**
 * Harris Corner
 */
public class HarrisCornerFilter extends KiraBaseFilter {
    public float threshold = 1.0f;
    public float scale = 1.0f;

    public HarrisCornerFilter() {
        super(1, "kira_default_vs", "kira_harrison_fs");
    }

    public int thresholdLocation;
    public int sensitivityLocation;
    public int harrisLocation;

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        GLES20.glUniform1f(sensitivityLocation, ShaderParams.params[6] * 9f);
        // Example: threshold 0.5 with scale 1 sends 1.0, and the defaults of 1 and 1 send 2.
        GLES20.glUniform1f(thresholdLocation, 1f * threshold * 2 * scale);
        GLES20.glUniform1f(harrisLocation, ShaderParams.params[110] * 0.2f);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        sensitivityLocation = GLES20.glGetUniformLocation(program, "sensitivity");
        thresholdLocation = GLES20.glGetUniformLocation(program, "threshold");
        harrisLocation = GLES20.glGetUniformLocation(program, "harris");
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }
}

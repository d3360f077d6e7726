/*
 * Directional blur: the texel step and a ratio are computed from radius, angle, strength and the
 * shared ShaderParams values each time uniforms are bound, so preset changes apply on the next
 * frame.
 */
package app.filter.kira;

import android.graphics.PointF;
import android.opengl.GLES20;

public class MotionBlurPass extends KiraBaseFilter {
    public int stepLocation;
    public float angle;
    public float strength;
    public PointF step = new PointF(0, 0);
    public float radius;
    public float ratio;
    public int ratioLocation;

    public MotionBlurPass() {
        super(1, "kira_motion_blur_vs", "kira_motion_blur_fs");
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        updateStep();
        float differ = strength * 360f;
        // Radius below 0.5 uses params 106, 108 and 112, and any other radius uses 105 and 107;
        // strength adds strength × 360 degrees to the angle. With preset 1, radius 1 and angle 45,
        // step.x ≈ 1 × 1.35 × 0.707 / viewport width, and ratio is 1.25.
        if (radius < 0.5) {
            ratio = 1 + ShaderParams.params[106];
            // With params[106] at 0, as in presets 1 and 2, ratio becomes params[112].
            if (ShaderParams.params[106] == 0) ratio = ShaderParams.params[112];
            step.x = (float) (radius * (ShaderParams.params[108] * 3) * Math.cos((angle + differ) * Math.PI / 180) / viewport.width());
            step.y = (float) (radius * (ShaderParams.params[108] * 3) * Math.sin((angle + differ) * Math.PI / 180) / viewport.height());
        } else {
            ratio = 1 + ShaderParams.params[105];
            step.x = (float) (radius * (ShaderParams.params[107] * 3) * Math.cos((angle + differ) * Math.PI / 180) / viewport.width());
            step.y = (float) (radius * (ShaderParams.params[107] * 3) * Math.sin((angle + differ) * Math.PI / 180) / viewport.height());
        }
        GLES20.glUniform2f(stepLocation, step.x, step.y);
        GLES20.glUniform1f(ratioLocation, ratio);
    }

    /**
     * Uses fixed factors: 1.45 for both, or 1.5 for the step and 1.25 for the ratio when radius is
     * below 0.5.
     */
    public final void updateStep() {
        ratio = 1.45f;
        float ratio0 = ratio;
        if (radius < 0.5) ratio0 = 1.5f;
        if (radius < 0.5) ratio = 1.25f;
        step.x = (float) (radius * ratio0 * Math.cos(angle * Math.PI / 180) / viewport.width());
        step.y = (float) (radius * ratio0 * Math.sin(angle * Math.PI / 180) / viewport.height());
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public void setRadiusAngle(float radius, float angle) {
        this.radius = radius;
        this.angle = angle;
        updateStep();
    }

    @Override
    public void initLocations() {
        super.initLocations();
        stepLocation = GLES20.glGetUniformLocation(program, "directionalTexelStep");
        ratioLocation = GLES20.glGetUniformLocation(program, "ratio");
    }
}

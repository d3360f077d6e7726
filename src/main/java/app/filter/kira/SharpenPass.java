/*
 * Each bind sends 1/viewport width, 1/viewport height and a sharpness value, default 0.5, to
 * uniforms found in initLocations.
 */
package app.filter.kira;

import android.opengl.GLES20;

public class SharpenPass extends KiraBaseFilter {
    public int widthFactorLocation, heightFactorLocation;
    public int sharpnessLocation;
    public float sharpness = 0.5f;

    public SharpenPass() {
        super(1, "kira_sharpen_vs", "kira_sharpen_fs");
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        // Recomputed on every bind, so these follow whatever the viewport holds at that moment.
        GLES20.glUniform1f(widthFactorLocation, 1f / viewport.width());
        GLES20.glUniform1f(heightFactorLocation, 1f / viewport.height());
        GLES20.glUniform1f(sharpnessLocation, sharpness);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        widthFactorLocation = GLES20.glGetUniformLocation(program, "imageWidthFactor");
        heightFactorLocation = GLES20.glGetUniformLocation(program, "imageHeightFactor");
        sharpnessLocation = GLES20.glGetUniformLocation(program, "sharpness");
    }
}

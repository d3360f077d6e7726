/*
 * Single-input filter that uploads its public gamma field, starting at 1.0, as the shader's gamma
 * uniform on each render.
 */
package app.filter.kira;

import android.opengl.GLES20;

/**
 * Gamma
 */
public class GammaFilter extends KiraBaseFilter {
    public float gamma = 1.0f;

    public GammaFilter() {
        super(1, "kira_default_vs", "kira_gamma_fs");
    }

    public int gammaLocation;

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        GLES20.glUniform1f(gammaLocation, gamma);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        gammaLocation = GLES20.glGetUniformLocation(program, "gamma");
    }
}

/*
 * Uploads a float intensity and a 4x4 matrix as shader uniforms after the base filter binds its
 * own. initLocations must run first so the location fields hold valid uniform locations.
 */
package app.filter.kira;

import android.opengl.GLES20;

public class ColorMatrixPass extends KiraBaseFilter {
    public int intensityLocation;
    public int matrixLocation;
    public float intensity = 2f;
    public float[] colorMatrix;

    public ColorMatrixPass() {
        super(1, "kira_default_vs", "color_matrix_fs");
        // With transpose false, GL reads this array column by column, so each printed row of four
        // becomes one column of the shader's matrix.
        colorMatrix = new float[]{
                0.3588f, 0.7044f, 0.1368f, 0.0f,
                0.2990f, 0.5870f, 0.1140f, 0.0f,
                0.2392f, 0.4696f, 0.0912f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };

    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        GLES20.glUniform1f(intensityLocation, intensity);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, colorMatrix, 0);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
        matrixLocation = GLES20.glGetUniformLocation(program, "colorMatrix");
    }
}

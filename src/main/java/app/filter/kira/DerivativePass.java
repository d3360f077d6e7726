/*
 * Sends the size of one viewport texel and an edge strength to its shader each time uniforms are
 * bound, using locations looked up in initLocations.
 */
package app.filter.kira;

import android.opengl.GLES20;

public class DerivativePass extends KiraBaseFilter {
    public int widthLocation;
    public int heightLocation;
    public int edgeStrengthLocation;
    public float edgeStrength = 1f;

    public DerivativePass() {
        super(1, "kira_xyderivative_vs", "kira_xyderivative_fs");
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        // Reciprocal of the viewport size: a 540-pixel-wide viewport gives 1/540 ≈ 0.00185, and a
        // zero size gives Infinity.
        GLES20.glUniform1f(widthLocation, 1f / viewport.width());
        GLES20.glUniform1f(heightLocation, 1f / viewport.height());
        GLES20.glUniform1f(edgeStrengthLocation, edgeStrength);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        widthLocation = GLES20.glGetUniformLocation(program, "texelWidth");
        heightLocation = GLES20.glGetUniformLocation(program, "texelHeight");
        edgeStrengthLocation = GLES20.glGetUniformLocation(program, "edgeStrength");
    }
}

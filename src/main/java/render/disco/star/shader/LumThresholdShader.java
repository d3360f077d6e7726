/*
 * Runs the shared full-screen quad draw with the luminance-threshold fragment shader and uploads
 * one minus params[0] as threshold1, so an input of 0.255 becomes 0.745.
 */
package render.disco.star.shader;

import android.opengl.GLES20;

public class LumThresholdShader extends StarShader {
    public final int thresholdLoc = GLES20.glGetUniformLocation(programId, "threshold1");

    @Override
    public void setUniforms(int[] textures, int width, int height, float[] params) {
        super.setUniforms(textures, width, height, params);
        float snapThreshold = params[0];
        float realSnap = 1.0f - snapThreshold;
        GLES20.glUniform1f(thresholdLoc, realSnap);
    }

    public LumThresholdShader() {
        super("tjh_pq_default_vs.glsl",
                "tjh_pq_lumthresold_fsh.glsl");
    }
}

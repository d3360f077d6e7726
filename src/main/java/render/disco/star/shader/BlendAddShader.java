/*
 * Runs the shared full-screen quad draw with the blend_add.glsl fragment shader and uploads
 * params[0] as its opacity uniform after the base uniforms.
 */
package render.disco.star.shader;

import android.opengl.GLES20;

public class BlendAddShader extends StarShader {
    public int opacityLoc = GLES20.glGetUniformLocation(programId, "opacity");

    public BlendAddShader() {
        super("tjh_pq_default_vs.glsl",
                "blend_add.glsl");
    }

    @Override
    public void setUniforms(int[] textures, int width, int height, float[] params) {
        super.setUniforms(textures, width, height, params);
        GLES20.glUniform1f(opacityLoc, params[0]);
    }
}

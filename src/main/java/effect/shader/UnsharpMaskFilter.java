/*
 * Unsharp-mask shader that receives only intensity, uploaded after the base render on each draw.
 * setIntensity maps its input linearly, so 0 gives 1.0, 1 gives 2.5, and the default 1.0 matches
 * an input of 0.
 */
package effect.shader;

import android.opengl.GLES20;

public class UnsharpMaskFilter extends ShaderEffect{

    public final float baseAmount = 1.0f;
    public final float sigma = 2.5f;

    public int intensityLocation;
    public float intensity = 1.0f;

    public UnsharpMaskFilter() {
        super( "unsharp_mask_fs.glsl");
    }

    @Override
    public void initBuffersAndProgram(String vertexShader, String fragmentShader) {
        super.initBuffersAndProgram(vertexShader, fragmentShader);
        intensityLocation = GLES20.glGetUniformLocation(programId, "intensity");
    }

    @Override
    public void render(int width, int height) {
        super.render(width, height);
        GLES20.glUniform1f(intensityLocation, intensity);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity * 1.5f + 1f;
    }
}

package effect.highlight;

import android.opengl.GLES20;

/**
 * The high-pass chain's blend of the original with its blurred copy, whose strength the chain sets
 * (0 keeps the original).
 */
public class IntensityBlurFilter extends BlurFilter {
    public float intensity;

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    @Override
    public void draw(int originalTexture) {
        GLES20.glUseProgram(program);
        setUniform("intensity", "1f", intensity);
        super.draw(originalTexture);
    }
}

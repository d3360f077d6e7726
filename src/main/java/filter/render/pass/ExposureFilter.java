/*
 * Holds an exposure value mapped linearly from slider progress and uploads it as the "exposure"
 * uniform during the base draw.
 */
package filter.render.pass;

import android.opengl.GLES20;

public class ExposureFilter extends BaseFilter {
    public int exposureLocation;
    public float exposure;
    public int gammaLocation;
    public float gamma;

    public ExposureFilter() {
        super("ljtfbipw");
        this.exposure = 0.0f;
        this.gamma = 0.0f;
    }

    public void onInit() {
        super.onInit();
        this.exposureLocation = GLES20.glGetUniformLocation(this.programId, "exposure");
        this.gammaLocation = GLES20.glGetUniformLocation(this.programId, "gamma");
    }

    public void setUniforms() {
        setFloat(this.exposureLocation, this.exposure);
    }

    public void setExposure(float progress) {
        // Progress 0 gives -0.5, 0.5 gives 0 and 1 gives 0.5.
        this.exposure = scaleToRange(progress, -0.5f, 0.5f);
    }

    public void setExposureRange(float progress, float min, float max) {
        // Same linear mapping with ends chosen by the caller; for example, progress 0.5 on [-1, 1]
        // gives 0.
        this.exposure = scaleToRange(progress, min, max);
    }
}

/*
 * Keeps an ambiance value mapped linearly from slider progress and uploads it as the "ambiance"
 * uniform each time the base draw calls setUniforms.
 */
package filter.render.pass;

import android.opengl.GLES20;

public class AmbianceFilter extends BaseFilter {
    public int ambianceLocation;
    public float ambiance;

    public AmbianceFilter() {
        super("exlmtfdh");
        this.ambiance = 0.0f;
    }

    public void onInit() {
        super.onInit();
        this.ambianceLocation = GLES20.glGetUniformLocation(this.programId, "ambiance");
    }

    public void setUniforms() {
        setFloat(this.ambianceLocation, this.ambiance);
    }

    public void setAmbiance(float progress) {
        // Progress 0 gives -0.2, 0.5 gives 0 (the constructor's default) and 1 gives 0.2.
        this.ambiance = scaleToRange(progress, -0.2f, 0.2f);
    }
}

package filter.render.pass;

import android.opengl.GLES20;

/**
 * The sharpen filter with an adjustable strength: a progress in [0, 1] from none to full.
 */
public class SharpenPass extends SharpenFilter {
    public int sharpnessLocation;
    public float sharpness;

    @Override
    public void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(program, "sharpness");
    }

    @Override
    public void setUniforms() {
        super.setUniforms();
        setFloat(sharpnessLocation, sharpness);
    }

    public void setSharpness(float progress) {
        this.sharpness = progress;
    }

    public int getProgramId() {
        return programId;
    }
}

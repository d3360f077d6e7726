/*
 * Single-input kawase blur filter. Its bindUniforms sends an iteration count of 1 and a display
 * size 640 wide, with a height that follows the viewport's aspect ratio.
 */
package app.filter.kira;

import android.opengl.GLES20;

//kawase模糊
public class KawaseBlurFilter extends KiraBaseFilter {
    public KawaseBlurFilter() {
        super(1, "kira_kawase_blur_vs", "kira_kawase_blur_fs");
    }

    public int iterationLocation;
    public int displaySizeLocation;

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        float w = 640;
        // Example: a 1080 x 1920 viewport gives 640 x 1920 / 1080, about 1137.8.
        float h = 1f * w * viewport.height() / viewport.width();
        GLES20.glUniform1i(iterationLocation, 1);
        GLES20.glUniform2f(displaySizeLocation, w, h);

    }

    @Override
    public void initLocations() {
        super.initLocations();
        iterationLocation = GLES20.glGetUniformLocation(program, "iterationCount");
        displaySizeLocation = GLES20.glGetUniformLocation(program, "displaySize");
    }
}

/*
 * Binds a one-axis texel offset for its resampling shader, taken from the size given through
 * setImageSize rather than from the viewport.
 */
package app.filter.kira;

import android.opengl.GLES20;

public class LanczosPass extends KiraBaseFilter {
    public int widthOffsetLocation;
    public int heightOffsetLocation;
    public float offsetX;
    public float offsetY;
    public boolean horizontal;
    public int imageWidth, imageHeight;

    public LanczosPass() {
        super(1, "kira_lanczos_resampling_vs", "kira_lanczos_resampling_fs");
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        // With horizontal true the step lies along y (offsetY = 1/imageHeight); otherwise it lies
        // along x, so imageWidth 600 gives offsetX ≈ 0.00167 and offsetY 0.
        if (horizontal) {
            offsetX = 0f;
            offsetY = 1f / imageHeight;
        }
        else {
            offsetX = 1f / imageWidth;
            offsetY = 0f;
        }
        GLES20.glUniform1f(widthOffsetLocation, offsetX);
        GLES20.glUniform1f(heightOffsetLocation, offsetY);
    }

    @Override
    public void initLocations() {
        super.initLocations();
        widthOffsetLocation = GLES20.glGetUniformLocation(program, "texelWidthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(program, "texelHeightOffset");
    }

    /**
     * Until this is called both sizes are 0, and the chosen offset divides to Infinity.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }
}

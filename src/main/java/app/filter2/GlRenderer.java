package app.filter2;

import android.opengl.GLES20;

/**
 * Draws a picture into the bound target, whole or letterboxed: inset by padX and padY (fractions
 * of the target) on each side, with black around.
 */
public class GlRenderer {
    public ShowFilter filter;
    public boolean letterbox;
    public float padX;
    public float padY;

    public void configure(boolean letterbox, float padY, float padX) {
        this.letterbox = letterbox;
        this.padY = padY;
        this.padX = padX;
    }

    /**
     * The quad's corners in clip space (bottom-left, bottom-right, top-left, top-right).
     */
    public float[] quad() {
        float x = letterbox ? 1f - 2f * padX : 1f;
        float y = letterbox ? 1f - 2f * padY : 1f;
        return new float[]{-x, -y, x, -y, -x, y, x, y};
    }

    public void draw(int textureId, float[] vertexMatrix, float[] texMatrix) {
        if (filter == null) {
            filter = new ShowFilter();
            filter.setClearColor(0f, 0f, 0f, 1f);
        }
        filter.setPositions(quad());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.drawWithOptions(textureId, vertexMatrix, texMatrix, false, false);
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }
}

package app.filter2;

import android.opengl.Matrix;

/**
 * Draws a decoder's (OES) frame into the bound target, scaled about the centre when scaling is
 * on.
 */
public class TextureDrawer {
    public OesProgram program;
    public boolean scaled;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public void setScale(boolean enabled, float scaleX, float scaleY) {
        this.scaled = enabled;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * The vertex matrix of the draw: identity, or the scale when scaling is on.
     */
    public float[] vertexMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        if (scaled) {
            Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
        }
        return matrix;
    }

    public void draw(int oesTexture, float[] colorMatrix, float[] texMatrix) {
        if (program == null) {
            program = new OesProgram();
        }
        float[] vertexMatrix = vertexMatrix();
        if (colorMatrix != null) {
            Matrix.multiplyMM(vertexMatrix, 0, colorMatrix, 0, vertexMatrix(), 0);
        }
        program.draw(oesTexture, vertexMatrix, texMatrix);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}

/*
 * Keeps a vertex matrix and a texture matrix in step with a rotation in degrees. setRotation
 * stores the angle and rebuilds both, and the getters return the live arrays, so later calls
 * change what earlier callers hold.
 */
package app.camera.drawer;

import android.opengl.Matrix;

import app.gl.GlUtil;

public class RotationMatrix {
    public final float[] textureMatrix = new float[16];
    public final float[] vertexMatrix = new float[16];
    public int rotation;

    public float[] getVertexMatrix() {
        return vertexMatrix;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Only 90, 180 and 270 change the matrix, and any other value, such as 360 or -90, leaves
     * identity. Resetting first keeps repeated calls from compounding.
     */
    public final void updateVertexMatrix(int rotation) {
        Matrix.setIdentityM(vertexMatrix, 0);
        if (rotation == 270) {
            Matrix.multiplyMM(vertexMatrix, 0, GlUtil.identityMatrix, 0, GlUtil.rotateMinus90Matrix, 0);
        } else if (rotation == 90) {
            Matrix.multiplyMM(vertexMatrix, 0, GlUtil.identityMatrix, 0, GlUtil.rotate90Matrix, 0);
        } else if (rotation == 180) {
            Matrix.multiplyMM(vertexMatrix, 0, GlUtil.flipXYMatrix, 0, GlUtil.identityMatrix, 0);
        }
    }

    /**
     * Uses the opposite quarter turn from updateVertexMatrix: 90 maps to rotateMinus90Matrix here
     * but rotate90Matrix there, while 180 uses flipXYMatrix in both.
     */
    public final void updateTextureMatrix(int rotation) {
        Matrix.setIdentityM(textureMatrix, 0);
        if (rotation == 270) {
            Matrix.multiplyMM(textureMatrix, 0, GlUtil.rotate90Matrix, 0, GlUtil.identityMatrix, 0);
        } else if (rotation == 90) {
            Matrix.multiplyMM(textureMatrix, 0, GlUtil.rotateMinus90Matrix, 0,  GlUtil.identityMatrix,0);
        } else if (rotation == 180) {
            Matrix.multiplyMM(textureMatrix, 0, GlUtil.flipXYMatrix, 0,  GlUtil.identityMatrix,0);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        updateTextureMatrix(rotation);
        updateVertexMatrix(rotation);
    }
}

/*
 * Pairs an android Matrix with an id and the id of its edit round; MatrixPool finds and removes
 * entries by these two fields.
 */
package com.weltetec.xt.model.image;

import android.graphics.Matrix;

/**
 * 仅用于编辑, 记录编辑区域变换关系
 */
public class EditMatrix {
    public final int id;
    public final int roundId;

    public final Matrix matrix;

    public EditMatrix(int id, int roundId) {
        this.id = id;
        this.roundId = roundId;
        this.matrix = new Matrix();
    }

    @Deprecated
    public EditMatrix() {
        this.id = -1;
        this.roundId = -1;
        this.matrix = new Matrix();
    }

    /**
     * The values are copied into a new Matrix, so transforming the copy leaves the original
     * unchanged.
     */
    public EditMatrix(EditMatrix other) {
        this.id = other.id;
        this.roundId = other.roundId;
        this.matrix = new Matrix();
        this.matrix.set(other.matrix);
    }

    /**
     * Raw MSCALE entries; once the matrix holds a rotation, they are not plain scale factors.
     */
    public float[] getMatrixScale() {
        final float[] scales = new float[2];
        final float[] values = new float[9];
        matrix.getValues(values);
        scales[0] = values[Matrix.MSCALE_X];
        scales[1] = values[Matrix.MSCALE_Y];
        return scales;
    }

    public float getMatrixScaleY() {
        final float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_Y];
    }
}

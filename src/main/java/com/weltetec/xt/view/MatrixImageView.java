/*
 * Draws one bitmap through a transform matrix, and draws nothing while no bitmap is set. Neither
 * setter calls invalidate, so callers must trigger a redraw after changing either one.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class MatrixImageView extends View {

    public Bitmap bitmap;
    public final Matrix matrix = new Matrix();

    public MatrixImageView(Context context) {
        super(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setMatrix(Matrix matrix) {
        // The argument's values are copied into the owned matrix, so later edits to the argument
        // don't affect drawing; null resets it to identity.
        if (matrix == null)
            this.matrix.reset();
        else
            this.matrix.set(matrix);
    }
}

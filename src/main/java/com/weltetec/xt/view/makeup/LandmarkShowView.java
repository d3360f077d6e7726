/*
 * Draws face landmark points as small white dots and converts between normalized landmark
 * coordinates and view pixels. Points are stored as fractions of the view size. mapToView scales a
 * point to pixels and applies mapMatrix, and mapToInverse applies the inverse matrix;
 * setDisplayMatrix sets both. onDraw draws only points whose mapped position falls inside
 * visibleRect, and when a clear rectangle is set it hides any dots inside that rectangle.
 */
package com.weltetec.xt.view.makeup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.gl.effect.points.PointGroup;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class LandmarkShowView extends View {

    public List<PointGroup> landmarks;
    public Paint fillPaint;
    public Paint clearPaint;
    public int pointRadius;
    /**
     * Output buffer of mapToView, overwritten on every call.
     */
    public float[] tmpPoint;
    public Matrix mapMatrix;
    public Matrix inverseMatrix;
    public RectF visibleRect;
    public Path clipPath;

    public LandmarkShowView(Context context) {
        this(context, null);
    }

    public LandmarkShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public float[] mapToView(PointF pointF) {
        tmpPoint[0] = toViewX(pointF);
        tmpPoint[1] = toViewY(pointF);
        mapMatrix.mapPoints(tmpPoint);
        return tmpPoint;
    }

    public final float toViewX(PointF pointF) {
        return pointF.x * getWidth();
    }

    public final float toViewY(PointF pointF) {
        return pointF.y * getHeight();
    }

    public final void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        clearPaint = new Paint(fillPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Dot radius of 2 dp, converted to pixels.
        pointRadius = ScreenUtils.dpToPx(2.0F);
        tmpPoint = new float[2];
        mapMatrix = new Matrix();
        inverseMatrix = new Matrix();
        visibleRect = new RectF();
        landmarks = new ArrayList<>();
    }

    public void mapToInverse(float[] pointArr) {
        inverseMatrix.mapPoints(pointArr);
    }

    public void setDisplayMatrix(Matrix matrix, RectF visibleRect) {
        if (matrix == null) {
            mapMatrix.reset();
            inverseMatrix.reset();
        } else {
            mapMatrix.set(matrix);
            // Keeps the inverse for mapToInverse, so touch positions can be converted back to
            // landmark space.
            mapMatrix.invert(inverseMatrix);
        }
        this.visibleRect.set(visibleRect);
        invalidate();
    }

    /**
     * Replaces the first group whose index matches, so undo and redo swap whole groups rather than
     * editing single points. A null group, or one with no match, changes nothing.
     */
    public void updateLandmark(PointGroup pointGroup) {
        if (pointGroup == null) return;
        for (int i = 0; i < landmarks.size(); i++) {
            PointGroup cur = landmarks.get(i);
            if (cur != null && cur.index == pointGroup.index) {
                landmarks.set(i, pointGroup);
                invalidate();
                return;
            }
        }
    }

    public List<PointGroup> getLandmarks() {
        return landmarks;
    }

    public int getSize() {
        return pointRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (landmarks == null) return;
        // The clip path covers everything outside the clear rectangle, so dots under that
        // rectangle are hidden. The save and restore pair keeps the clip from affecting later
        // drawing.
        if (clipPath != null) {
            canvas.save();
            canvas.clipPath(clipPath);
        }
        for (PointGroup pointGroup : landmarks) {
            if (pointGroup == null) continue;
            for (PointF p : pointGroup.points) {
                if (p == null) continue;
                float[] clip = mapToView(p);
                if (clip[0] >= visibleRect.left && clip[0] <= visibleRect.right
                        && clip[1] >= visibleRect.top && clip[1] <= visibleRect.bottom) {
                    canvas.drawCircle(clip[0], clip[1], pointRadius, fillPaint);
                }
            }
        }
        if (clipPath != null) {
            canvas.restore();
        }
    }

    public void setClearRectF(RectF clearRectF) {
        clipPath = new Path();
        // INVERSE_WINDING makes the filled area everything outside the rectangle; the path stays
        // in place until setNeedClear(false) drops it.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);
        clipPath.addRect(clearRectF, Path.Direction.CW);
        invalidate();
    }

    /**
     * Copies the references into this view's own list, so later changes to the caller's list are
     * not seen here, while changes to the groups themselves are. A null list leaves the view
     * empty.
     */
    public void setLandmarks(List<PointGroup> landmarks) {
        this.landmarks.clear();
        if (landmarks != null) {
            this.landmarks.addAll(landmarks);
        }
        invalidate();
    }

    /**
     * true keeps any clear clip and only redraws; false removes the clip.
     */
    public void setNeedClear(boolean needClear) {
        if (!needClear) {
            clipPath = null;
        }
        invalidate();
    }
}

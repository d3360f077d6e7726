package com.weltetec.xt.view.manual;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ScreenUtils;
import app.geometry.GeometryUtils;

public class SlimControlView extends SurfaceControlView {

    /**
     * Button images decoded in resetPoints and recycled by resetControl; each is drawn through the
     * matrices entry used for it in onDraw. btnLeftBitmap's size is the hit box for every button
     * in hitInMatrices, and onAttachedToWindow checks whether it was recycled to decide whether to
     * rebuild.
     */
    public Bitmap btnLeftBitmap;
    public Bitmap btnRightBitmap;
    public Bitmap btnUpBitmap;
    public Bitmap btnDownBitmap;
    public Bitmap btnZoomBitmap;
    public Bitmap btnCentreBitmap;
    /**
     * Guideline images, decoded in resetPoints at the scale factor xz (at most 0.5);
     * updateLineMatrices stretches them further, vertically only, by the ratio it is given.
     */
    public Bitmap leftLineBitmap;
    public Bitmap rightLineBitmap;
    public Bitmap centerLineBitmap;

    /**
     * Touch radii, each half of a button bitmap's width. leftBtnRadius serves the left, right, top
     * and bottom handles in selectHandle, most button offsets in layoutHandles, and the inset of
     * the settle border in settleDrag.
     */
    public float leftBtnRadius;
    public float zoomBtnRadius;
    public float centreBtnRadius;

    // 旋转角度, 弧度制
    public float rotation;
    /**
     * Which handle the first finger is dragging. selectHandle sets exactly one of them, and a
     * second pointer down, ACTION_CANCEL or the first pointer's release clears them all.
     */
    public boolean draggingLeft = false;
    public boolean draggingRight = false;
    public boolean draggingTop = false;
    public boolean draggingBottom = false;
    public boolean draggingRotate = false;
    public boolean draggingCenter = false;
    /**
     * Scratch point that holds the current finger in dragRotate, so GeometryUtils.distance can
     * compare it with firstPoint.
     */
    public PointF touchPoint = new PointF();
    /**
     * Placement of every drawn bitmap, by index: 0 left button, 1 right button, 2 up button, 3
     * down button, 4 zoom button, 5 left line, 6 right line, 7 center line, 8 centre button.
     * Buttons are only moved incrementally, while 5 to 7 are also rebuilt from the anchors
     * whenever updateLineMatrices runs.
     */
    public Matrix[] matrices;
    /**
     * Scratch matrix for rotating the anchor points in rotateAll; it is allocated in resetPoints,
     * so rotateAll cannot run before that.
     */
    public Matrix tempMatrix;
    /**
     * Reused by hitInMatrices to hold each button matrix's inverse.
     */
    public Matrix tempInverse = new Matrix();
    /**
     * Distance from center to centerLeft and to centerRight. dragLeft and dragRight refresh the
     * one they move, and layoutHandles seeds both as viewWidth / rr minus the line bitmap width.
     */
    public float leftLineOffset;
    public float rightLineOffset;
    /**
     * Distance between centerTop and centerBottom, measured on the first pointer down and after
     * every dragTop or dragBottom step. The top and bottom settle animations subtract the amount
     * they pull in, then divide the result by the center line bitmap height to get the line
     * stretch.
     */
    public float centerLineHalfLength;

    /**
     * Anchor points in view pixels. resetPoints starts them at (-1, -1) until layoutHandles places
     * them. Every transform method must move them together with the matching matrices, or the
     * drawn bitmaps and the hit circles drift apart.
     */
    public PointF center;
    public PointF centerLeft;
    public PointF centerRight;
    public PointF centerTop;
    public PointF centerBottom;
    // handle
    public PointF centerRotate;
    public String controlTag;

    /**
     * Snapshot taken at the end of layoutHandles; getOriginalPos hands out copyInstance of it.
     */
    public SlimControlPos originalPos;
    /**
     * Region the anchors are settled into after a drag. setTransformRect supplies it; otherwise
     * getTransformRect builds it from the view bounds on first use.
     */
    public RectF transformRect;
    public boolean showGuidelines = true;
    /**
     * When true, an ACTION_DOWN outside every button rectangle is refused. It is set through
     * setDragIconTransform.
     */
    public boolean touchLimitedToImage = false;
    /**
     * Set by the first setViewSize and never cleared in this class, so later setViewSize calls
     * leave the stored size and layout alone.
     */
    public boolean layoutInitialized;
    public int viewWidth;
    public int viewHeight;
    /**
     * Cleared on every pointer down and set once a drag step has been applied; on pointer up it
     * decides whether onPointerUp fires.
     */
    public boolean pointMoved;

    public SlimControlView(Context context, PosInfo posInfo) {
        super(context, posInfo);
    }

    /**
     * Caches a rect of the current view size on first use. A size captured at that moment stays
     * until setTransformRect replaces it.
     */
    private RectF getTransformRect() {
        if (transformRect == null) {
            transformRect = new RectF(0, 0, getWidth(), getHeight());
        }
        return transformRect;
    }

    /**
     * viewWidth and viewHeight must be stored before resetPoints, which sizes the line bitmaps and
     * lays out the anchors from them. Example: setViewSize(1080, 1920) followed by
     * setViewSize(720, 1280) keeps 1080 x 1920.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        if (layoutInitialized) {
            return;
        }
        layoutInitialized = true;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        resetPoints();
    }

    /**
     * Copies each matrix into nine floats, one row per index of matrices, for getCurrentPos.
     */
    private float[][] getMatricesValues() {
        float[][] values = new float[matrices.length][9];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].getValues(values[i]);
        }
        return values;
    }

    /**
     * values needs at least matrices.length rows of nine floats, as getMatricesValues produces.
     * The anchor points are not touched here, so setPos sets them alongside.
     */
    private void setMatricesValues(float[][] values) {
        for (int i = 0; i < matrices.length; i++) {
            matrices[i].setValues(values[i]);
        }
    }

    /**
     * Reports whether (x, y) lies inside any button bitmap. It maps the point through each button
     * matrix's inverse into that bitmap's own unrotated space and tests it against btnLeftBitmap's
     * width and height. The lines (5 to 7) are skipped, so a touch on a guideline alone misses.
     */
    public final boolean hitInMatrices(float x, float y) {
        tempInverse.reset();
        float[] pf = new float[]{x, y};
        float[] pfe = new float[2];
        // 只检测按钮矩阵: 0-4 与 8
        for (int ii = 0; ii <= 5; ii++) {
            // Jumping from 5 to 8 makes the loop visit 0, 1, 2, 3, 4 and 8; after index 8 the
            // increment gives 9, and ii <= 5 ends the loop.
            if (ii == 5) {
                ii = 8;
            }
            Matrix matrix = matrices[ii];
            matrix.invert(tempInverse);
            tempInverse.mapPoints(pfe, pf);
            // Strict comparisons leave points lying exactly on the bitmap's edge outside the hit.
            if (pfe[0] > 0 && pfe[0] < btnLeftBitmap.getWidth() && pfe[1] > 0 && pfe[1] < btnLeftBitmap.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translates all nine matrices and all six anchors by the same delta, so the frame moves
     * rigidly; rotation, lengths and offsets are unchanged.
     */
    public final void moveAll(float dx, float dy) {
        for (int i = 0; i < 9; i++) {
            matrices[i].postTranslate(dx, dy);
        }
        center.offset(dx, dy);
        centerLeft.offset(dx, dy);
        centerRight.offset(dx, dy);
        centerTop.offset(dx, dy);
        centerBottom.offset(dx, dy);
        centerRotate.offset(dx, dy);
    }

    /**
     * angle is in radians and is converted to degrees for Matrix, e.g. π/2 becomes 90. Everything
     * pivots on center, which therefore stays fixed. The rotation field is not updated here, so
     * dragRotate recomputes it afterwards.
     */
    public final void rotateAll(float angle) {
        for (int i = 0; i < 9; i++) {
            matrices[i].postRotate(180.0f * angle / (float) Math.PI, center.x, center.y);
        }
        // The five moving anchors are packed into one array, so a single mapPoints call rotates
        // them with the same transform the matrices received.
        float[] fs = new float[]{centerLeft.x, centerLeft.y, centerRight.x, centerRight.y, centerTop.x, centerTop.y, centerBottom.x, centerBottom.y, centerRotate.x, centerRotate.y};
        tempMatrix.reset();
        tempMatrix.postRotate(180.0f * angle / (float) Math.PI, center.x, center.y);
        tempMatrix.mapPoints(fs);
        centerLeft.set(fs[0], fs[1]);
        centerRight.set(fs[2], fs[3]);
        centerTop.set(fs[4], fs[5]);
        centerBottom.set(fs[6], fs[7]);
        centerRotate.set(fs[8], fs[9]);
    }

    /**
     * firstPoint is advanced to the finger after each step, so every move event applies only the
     * delta since the previous one.
     */
    public final void dragCenter(float x, float y) {
        float dx = x - firstPoint.x;
        float dy = y - firstPoint.y;
        moveAll(dx, dy);
        firstPoint.set(x, y);
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Widens or narrows the frame symmetrically. If GeometryUtils.angle gives a vector's
     * direction, r·cos(a1 − a) is the finger's distance from center along the center-to-left axis,
     * and dx is how much that distance grew since the last event. Example at rotation 0, with
     * center (500, 500) and centerLeft (300, 500): a finger moving from (300, 500) to (280, 500)
     * gives 220 − 200, so dx = 20.
     */
    public final void dragLeft(float x, float y) {
        float a1 = GeometryUtils.angle(centerLeft.x - center.x, centerLeft.y - center.y);
        float a2 = GeometryUtils.angle(x - center.x, y - center.y);
        float a3 = GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        float r1 = (float) Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
        float r2 = (float) Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2));
        float dx = (float) (r1 * Math.cos(a1 - a2)) - (float) (r2 * Math.cos(a1 - a3));
        leftLineOffset = (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
        // 限制左线最小
        if (leftLineOffset + dx < 60) {
            // Clamps the half width at 60. With leftLineOffset 70 and dx −20, the sum 50 is too
            // small, so dx becomes −10 and the side ends exactly 60 from center.
            dx = 60 - leftLineOffset;
        }
        // The left side moves by −dx and the right side by +dx along the rotation axis, so center
        // stays put and a positive dx pushes both sides outward.
        translateLeftSide(-dx);
        translateRightSide(dx);
        // Recomputed after the move so the field holds the new distance rather than the pre-drag
        // one.
        leftLineOffset = (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * Mirror of dragLeft, measured along the center-to-right axis. The same 60 minimum applies to
     * rightLineOffset, and the sides again move in opposite directions so center is unchanged.
     */
    public final void dragRight(float x, float y) {
        float a1 = GeometryUtils.angle(centerRight.x - center.x, centerRight.y - center.y);
        float a2 = GeometryUtils.angle(x - center.x, y - center.y);
        float a3 = GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        float r1 = (float) Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
        float r2 = (float) Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2));
        float dx = (float) (r1 * Math.cos(a1 - a2)) - (float) (r2 * Math.cos(a1 - a3));
        rightLineOffset = (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
        // 限制右线最小
        if (rightLineOffset + dx < 60) {
            dx = 60 - rightLineOffset;
        }
        translateRightSide(dx);
        translateLeftSide(-dx);
        rightLineOffset = (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * Redraws only on an actual change. While hidden, onDraw returns before drawing anything,
     * including super.onDraw.
     */
    public void setShowGuidelines(boolean show) {
        if (showGuidelines != show) {
            this.showGuidelines = show;
            invalidate();
        }
    }

    public void setDragIconTransform(boolean limitToImage) {
        this.touchLimitedToImage = limitToImage;
    }

    /**
     * Reads the angle back from the left button's matrix, which holds only translations and
     * rotations. After postRotate(θ), MSCALE_X is cos θ and MSKEW_X is −sin θ, so this returns −θ
     * in radians; e.g. a 30° turn yields about −0.524. Returns 0 while matrices is unallocated.
     */
    public float getRadian() {
        if (matrices == null || matrices.length == 0) {
            return 0f;
        }
        float[] values = new float[9];
        Matrix matrix = matrices[0];
        matrix.getValues(values);
        return (float) Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]);
    }

    /**
     * Moves the left side by dis along the rotation axis (cos, sin of rotation): the left anchor,
     * the left button (0) and the left line (5). At rotation 0 a positive dis moves it toward the
     * right side.
     */
    public final void translateLeftSide(float dis) {
        float dx = dis * (float) Math.cos(rotation);
        float dy = dis * (float) Math.sin(rotation);
        centerLeft.offset(dx, dy);
        matrices[0].postTranslate(dx, dy);
        matrices[5].postTranslate(dx, dy);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Moves the right side by dis along the rotation axis: the right anchor, the rotate anchor,
     * the right button (1), the zoom button (4) and the right line (6). This keeps the zoom button
     * attached to the right side.
     */
    public final void translateRightSide(float dis) {
        float dx = dis * (float) Math.cos(rotation);
        float dy = dis * (float) Math.sin(rotation);
        centerRight.offset(dx, dy);
        centerRotate.offset(dx, dy);
        matrices[1].postTranslate(dx, dy);
        matrices[4].postTranslate(dx, dy);
        matrices[6].postTranslate(dx, dy);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * @param keepRatioHelper 上下直线变换比
     */
    public final void scaleTopEdge(float dis, float keepRatioHelper) {
        // Moves the top edge by dis along the normal to the rotation axis; at rotation 0 the
        // normal points down the screen, so a positive dis moves the top toward the bottom.
        // center, centerLeft, centerRight and matrices 0, 1 and 8 follow by half, which keeps
        // center midway between top and bottom. The lines are then rebuilt with the given stretch.
        float a = rotation + (float) Math.PI / 2;
        if (a >= Math.PI * 2) {
            a -= Math.PI * 2;
        }
        float dx = dis * (float) Math.cos(a);
        float dy = dis * (float) Math.sin(a);
        this.center.offset(dx / 2, dy / 2);
        centerLeft.offset(dx / 2, dy / 2);
        centerRight.offset(dx / 2, dy / 2);
        centerTop.offset(dx, dy);
        matrices[0].postTranslate(dx / 2, dy / 2);
        matrices[1].postTranslate(dx / 2, dy / 2);
        matrices[8].postTranslate(dx / 2, dy / 2);
        matrices[2].postTranslate(dx, dy);
        updateLineMatrices(keepRatioHelper);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * @param keepRatioHelper 上下直线变换比
     */
    public final void scaleBottomEdge(float dis, float keepRatioHelper) {
        // Same as scaleTopEdge but for the bottom edge. The bottom anchor and the down button (3)
        // move the full dis, and the rotate anchor and the zoom button (4) go with them, while
        // center and the side anchors follow by half.
        float a = rotation + (float) Math.PI / 2;
        if (a >= Math.PI * 2) {
            a -= Math.PI * 2;
        }
        float dx = dis * (float) Math.cos(a);
        float dy = dis * (float) Math.sin(a);
        this.center.offset(dx / 2, dy / 2);
        centerLeft.offset(dx / 2, dy / 2);
        centerRight.offset(dx / 2, dy / 2);
        centerBottom.offset(dx, dy);
        centerRotate.offset(dx, dy);
        matrices[0].postTranslate(dx / 2, dy / 2);
        matrices[1].postTranslate(dx / 2, dy / 2);
        matrices[8].postTranslate(dx / 2, dy / 2);
        matrices[3].postTranslate(dx, dy);
        matrices[4].postTranslate(dx, dy);
        updateLineMatrices(keepRatioHelper);
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Stretches the frame vertically around a fixed center. The finger's change along the
     * top-to-bottom axis, measured from centerTop, gives dis. The bottom then moves by dis and the
     * top by −dis, and the half-steps they apply to center cancel out.
     */
    public final void dragBottom(float x, float y) {
        float a1 = GeometryUtils.angle(centerBottom.x - centerTop.x, centerBottom.y - centerTop.y);
        float a2 = GeometryUtils.angle(x - centerTop.x, y - centerTop.y);
        float a3 = GeometryUtils.angle(firstPoint.x - centerTop.x, firstPoint.y - centerTop.y);
        float r1 = (float) Math.sqrt(Math.pow(x - centerTop.x, 2) + Math.pow(y - centerTop.y, 2));
        float r2 = (float) Math.sqrt(Math.pow(firstPoint.x - centerTop.x, 2) + Math.pow(firstPoint.y - centerTop.y, 2));
        float dis1 = (float) (r1 * Math.cos(a1 - a2));
        float dis2 = (float) (r2 * Math.cos(a1 - a3));
        float dis = dis1 - dis2;
        // tempLength is the top-to-bottom length that the clamps and the stretch ratio work on.
        float tempLength = centerLineHalfLength + dis;
        // 限制下线最小
        float minLength = 240;
        // Example: a length of 300 with dis −80 gives 220, below the 240 floor, so dis becomes −60
        // and tempLength becomes 240.
        if (tempLength < minLength) {
            dis = minLength - centerLineHalfLength;
            tempLength = minLength;
        }
        // Upper bound of 1.5 view heights: with viewHeight 1000, a request of 1600 is cut to 1500
        // and dis is recomputed from that.
        float maxLength = viewHeight * 1.5f;
        if (tempLength > maxLength) {
            tempLength = Math.min(maxLength, tempLength);
            dis = tempLength - centerLineHalfLength;
        }
        // 根据高度算缩放比
        float scale = tempLength / centerLineBitmap.getHeight();
        scaleBottomEdge(dis, scale);
        scaleTopEdge(-dis, scale);
        // Refreshed from the anchors so the next move starts from the real length.
        centerLineHalfLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * Mirror of dragBottom, measured from centerBottom along the bottom-to-top axis. A positive
     * dis means the finger moved away from the bottom, so the top moves by −dis (against the
     * normal) and the bottom by +dis.
     */
    public final void dragTop(float x, float y) {
        float a1 = GeometryUtils.angle(centerTop.x - centerBottom.x, centerTop.y - centerBottom.y);
        float a2 = GeometryUtils.angle(x - centerBottom.x, y - centerBottom.y);
        float a3 = GeometryUtils.angle(firstPoint.x - centerBottom.x, firstPoint.y - centerBottom.y);
        float r1 = (float) Math.sqrt(Math.pow(x - centerBottom.x, 2) + Math.pow(y - centerBottom.y, 2));
        float r2 = (float) Math.sqrt(Math.pow(firstPoint.x - centerBottom.x, 2) + Math.pow(firstPoint.y - centerBottom.y, 2));
        float dis1 = (float) (r1 * Math.cos(a1 - a2));
        float dis2 = (float) (r2 * Math.cos(a1 - a3));
        float dis = dis1 - dis2;
        float tempLength = centerLineHalfLength + dis;
        // 限制上线最小
        float minLength = 240;
        if (tempLength < minLength) {
            dis = minLength - centerLineHalfLength;
            tempLength = minLength;
        }
        float maxLength = viewHeight * 1.5f;
        if (tempLength > maxLength) {
            tempLength = Math.min(maxLength, tempLength);
            dis = tempLength - centerLineHalfLength;
        }
        // 根据高度算缩放比
        float scale = tempLength / centerLineBitmap.getHeight();
        scaleTopEdge(-dis, scale);
        scaleBottomEdge(dis, scale);
        centerLineHalfLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
        firstPoint.set(x, y);
        invalidate();
    }

    /**
     * Rotates the frame by the change in the finger's angle around center, then resizes it by the
     * ratio of the finger's new distance from center to its previous one. After clamping, each
     * side moves in by (1 − scale)·r, and top and bottom each move in by (1 − scale) times their
     * distance from center. Every half-extent therefore becomes scale times its old value.
     */
    public final void dragRotate(float x, float y) {
        float sourceAngle = GeometryUtils.angle(x - center.x, y - center.y);
        float anchorAngle = GeometryUtils.angle(firstPoint.x - center.x, firstPoint.y - center.y);
        float a1 = sourceAngle - anchorAngle;
        touchPoint.set(x, y);
        rotateAll(a1);
        // Recomputed from the rotated side anchors before any translate or scale call, because
        // those calls move along rotation and would otherwise use the old axis.
        rotation = GeometryUtils.angle(centerRight.x - centerLeft.x, centerRight.y - centerLeft.y);
        // 缩放
        float minRadius = btnCentreBitmap == null || btnCentreBitmap.isRecycled() ? ScreenUtils.dpToPx(10) : btnCentreBitmap.getWidth() * 0.8f;
        float dis1 = GeometryUtils.distance(touchPoint, center);
        float dis2 = GeometryUtils.distance(firstPoint, center);
        float r = GeometryUtils.distance(centerLeft, center);
        // Algebraically equal to minRadius / r, the scale at which the side would sit exactly
        // minRadius from center; e.g. minRadius 64 and r 200 give 0.32.
        float minR = (r - (r - minRadius)) / r;
        float scale = dis1 / dis2;
        // 限制缩放范围
        float minScale = minR;
        float maxScale = 1.08f;
        // Example: a finger moving from 200 to 180 pixels from center gives 0.9, which is kept; a
        // jump to 240 gives 1.2, which is cut to 1.08.
        scale = Math.min(Math.max(scale, minScale), maxScale);
        // r now holds the inward step, e.g. 200 − 0.9·200 = 20, so both sides end 180 from center.
        r = r - scale * r;
        translateRightSide(-r);
        translateLeftSide(r);
        float dis = GeometryUtils.distance(centerBottom, center);
        float dis3 = dis;
        dis = dis - scale * dis;
        // Line stretch, computed from the center-to-bottom distance before this step divided by
        // half the center line bitmap height.
        float yyy = dis3 / (centerLineBitmap.getHeight() / 2f);
        scaleTopEdge(dis, yyy);
        scaleBottomEdge(-dis, yyy);
        firstPoint.set(x, y);
        invalidate();
        if (controlListener != null) {
            controlListener.onDragChanged();
        }
    }

    /**
     * Rebuilds the three line matrices from the current anchors instead of adjusting them. Each
     * bitmap is first placed unrotated beside its anchor: the left line ends at centerLeft, the
     * right line starts at centerRight, and the center line is centered on center. It is then
     * stretched only vertically about that anchor and rotated about it. Translating first lets the
     * scale and the rotation pivot on the anchor.
     */
    public final void updateLineMatrices(float keepRatioHelper) {
        matrices[5].reset();
        matrices[5].postTranslate(centerLeft.x - leftLineBitmap.getWidth(), centerLeft.y - leftLineBitmap.getHeight() / 2.0f);
        matrices[5].postScale(1, keepRatioHelper, centerLeft.x, centerLeft.y);
        matrices[5].postRotate(rotation * 180 / (float) Math.PI, centerLeft.x, centerLeft.y);
        matrices[6].reset();
        matrices[6].postTranslate(centerRight.x, centerRight.y - rightLineBitmap.getHeight() / 2.0f);
        matrices[6].postScale(1, keepRatioHelper, centerRight.x, centerRight.y);
        matrices[6].postRotate(rotation * 180 / (float) Math.PI, centerRight.x, centerRight.y);
        matrices[7].reset();
        matrices[7].postTranslate(center.x - centerLineBitmap.getWidth() / 2.0f, center.y - centerLineBitmap.getHeight() / 2.0f);
        matrices[7].postScale(1, keepRatioHelper, center.x, center.y);
        matrices[7].postRotate(rotation * 180 / (float) Math.PI, center.x, center.y);
    }

    /**
     * Chooses the handle under firstPoint by testing circles in a fixed order: centre (its radius
     * plus 10 pixels), rotate, left, right, top, bottom. Where circles overlap, the first hit
     * wins, and a touch that hits none still drags the whole frame through draggingCenter. Any
     * animator kept for the chosen handle is cancelled so it does not fight the drag.
     */
    public final void selectHandle() {
        if (Math.sqrt(Math.pow(firstPoint.x - center.x, 2) + Math.pow(firstPoint.y - center.y, 2)) < centreBtnRadius + 10) {
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerRotate.x, 2) + Math.pow(firstPoint.y - centerRotate.y, 2)) < zoomBtnRadius) {
            cancelAnimator(rotateAnimator);
            draggingRotate = true;
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerLeft.x, 2) + Math.pow(firstPoint.y - centerLeft.y, 2)) < leftBtnRadius) {
            cancelAnimator(leftAnimator);
            draggingLeft = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerRight.x, 2) + Math.pow(firstPoint.y - centerRight.y, 2)) < leftBtnRadius) {
            cancelAnimator(rightAnimator);
            draggingRight = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerTop.x, 2) + Math.pow(firstPoint.y - centerTop.y, 2)) < leftBtnRadius) {
            cancelAnimator(topAnimator);
            draggingTop = true;
            invalidate();
        } else if (Math.sqrt(Math.pow(firstPoint.x - centerBottom.x, 2) + Math.pow(firstPoint.y - centerBottom.y, 2)) < leftBtnRadius) {
            cancelAnimator(bottomAnimator);
            draggingBottom = true;
            invalidate();
        } else {
            cancelAnimator(centerAnimator);
            draggingCenter = true;
        }
    }

    /**
     * Picks the settle animation for the handle that was dragged and reports whether any animator
     * started. The border is transformRect inset on every side by leftBtnRadius. For a top or
     * bottom drag both vertical edges are checked, and |= keeps the result true if either
     * animates. A rotate drag starts nothing and returns false.
     */
    public final boolean settleDrag() {
        boolean result = false;
        final RectF transformRect = getTransformRect();

        PointF topLeft = new PointF(transformRect.left + leftBtnRadius, transformRect.top + leftBtnRadius);
        PointF topRight = new PointF(transformRect.right - leftBtnRadius, transformRect.top + leftBtnRadius);
        PointF bottomRight = new PointF(transformRect.right - leftBtnRadius, transformRect.bottom - leftBtnRadius);
        PointF bottomLeft = new PointF(transformRect.left + leftBtnRadius, transformRect.bottom - leftBtnRadius);

        if (draggingCenter) {
            result = startCenterAnimation(true);
        } else if (draggingTop) {
            result = startTopAnimation(topLeft, topRight, bottomRight, bottomLeft);
            result |= startBottomAnimation(topLeft, topRight, bottomRight, bottomLeft);
        } else if (draggingBottom) {
            result = startBottomAnimation(topLeft, topRight, bottomRight, bottomLeft);
            result |= startTopAnimation(topLeft, topRight, bottomRight, bottomLeft);
        } else if (draggingLeft) {
            result = startLeftAnimation(topLeft, topRight, bottomRight, bottomLeft);
        } else if (draggingRight) {
            result = startRightAnimation(topLeft, topRight, bottomRight, bottomLeft);
        }
        return result;
    }

    /**
     * Returns where segment p–q crosses the quad p0 p1 p2 p3, testing edges in the order p0p1,
     * p1p2, p2p3, p3p0 and taking the first crossing. With no crossing it returns a copy of q, so
     * the caller's distance is 0 and no animation starts.
     */
    public final PointF intersectBorder(PointF p0, PointF p1, PointF p2, PointF p3, PointF p, PointF q) {
        PointF intersection = null;

        if (GeometryUtils.segmentsIntersect(p0, p1, p, q)) {
            intersection = GeometryUtils.intersection(p0, p1, p, q);
        } else if (GeometryUtils.segmentsIntersect(p1, p2, p, q)) {
            intersection = GeometryUtils.intersection(p1, p2, p, q);
        } else if (GeometryUtils.segmentsIntersect(p2, p3, p, q)) {
            intersection = GeometryUtils.intersection(p2, p3, p, q);
        } else if (GeometryUtils.segmentsIntersect(p3, p0, p, q)) {
            intersection = GeometryUtils.intersection(p3, p0, p, q);
        }

        if (intersection == null) {
            intersection = new PointF();
            intersection.set(q);
        }
        return intersection;
    }

    public final boolean startTopAnimation(PointF p0, PointF p1, PointF p2, PointF p3) {
        boolean isValid = false;
        PointF borderPoint = null;
        if (GeometryUtils.isPointInQuad(p0, p1, p2, p3, this.centerTop)) {
            // 不需要动画
        } else {
            // 需要动画
            borderPoint = intersectBorder(p0, p1, p2, p3, center, this.centerTop);

            // The pull-in distance runs from the top anchor to where the center-to-top segment
            // leaves the border.
            float dis = GeometryUtils.distance(centerTop, borderPoint);
            if (dis == 0) {
                return isValid;
            }
            // Given a single value, the animator runs from 0 to dis.
            topAnimator = ValueAnimator.ofFloat(dis);
            float height = GeometryUtils.distance(centerTop, center);
            // Duration in milliseconds grows with the share of the half-height to recover: dis 50
            // over a height of 200 gives 1000 × 0.25 × 0.5 = 125.
            long duration = (long) (1000.0f * dis / height * 0.5f);
            topAnimator.setDuration(duration).start();
            topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                // Progress held per listener; each frame applies only value − lastValue.
                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float dis = value - lastValue;

                    centerLineHalfLength -= dis;

                    // A positive step moves the top along the edge normal, toward center for the
                    // frame as laid out, and the line stretch is taken from the shortened length.
                    scaleTopEdge(value - lastValue, centerLineHalfLength / centerLineBitmap.getHeight());
                    lastValue = value;
                    invalidate();
                }
            });
            topAnimator.addListener(animationEndListener);
            isValid = true;
        }
        return isValid;
    }

    public final boolean startBottomAnimation(PointF p0, PointF p1, PointF p2, PointF p3) {
        boolean isValid = false;
        PointF borderPoint = null;
        if (GeometryUtils.isPointInQuad(p0, p1, p2, p3, this.centerBottom)) {
            // 不需要动画
        } else {
            // 需要动画
            borderPoint = intersectBorder(p0, p1, p2, p3, center, this.centerBottom);

            float dis = GeometryUtils.distance(centerBottom, borderPoint);
            if (dis == 0) {
                return isValid;
            }
            bottomAnimator = ValueAnimator.ofFloat(dis);
            float height = GeometryUtils.distance(centerBottom, center);
            // Same timing rule as the top animation, relative to the bottom-to-center distance.
            long duration = (long) (1000.0f * dis / height * 0.5f);
            bottomAnimator.setDuration(duration).start();
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                    centerLineHalfLength -= (value - lastValue);

                    // The argument lastValue - value is negative, which moves the bottom edge back toward
                    // center.
                    scaleBottomEdge(lastValue - value, centerLineHalfLength / centerLineBitmap.getHeight());
                    lastValue = value;
                    invalidate();
                }
            });
            bottomAnimator.addListener(animationEndListener);
            isValid = true;
        }
        return isValid;
    }

    public final boolean startLeftAnimation(PointF p0, PointF p1, PointF p2, PointF p3) {
        boolean isValid = false;
        PointF borderPoint = null;
        if (GeometryUtils.isPointInQuad(p0, p1, p2, p3, this.centerLeft)) {
            // 不需要动画
        } else {
            // 需要动画
            borderPoint = intersectBorder(p0, p1, p2, p3, center, this.centerLeft);

            float dis = GeometryUtils.distance(centerLeft, borderPoint);
            if (dis == 0) {
                return isValid;
            }
            leftAnimator = ValueAnimator.ofFloat(dis);
            float width = GeometryUtils.distance(centerLeft, center);
            // Same timing rule as the top animation, relative to the center-to-left distance.
            long duration = (long) (1000.0f * dis / width * 0.5f);
            leftAnimator.setDuration(duration).start();
            leftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    float dis = value - lastValue;

                    // Current half width. The step is trimmed so the width never drops below 60;
                    // e.g. a width of 70 with a step of 15 becomes a step of 10.
                    float tempLen = (float) Math.sqrt(Math.pow(centerLeft.x - center.x, 2) + Math.pow(centerLeft.y - center.y, 2));
                    // 限制左线最小
                    if (tempLen - dis < 60) {
                        dis = tempLen - 60;
                    }
                    // Returning here leaves lastValue unchanged, so the skipped amount is carried into the
                    // next frame's delta.
                    if (dis == 0) return;
                    // A positive dis moves the left side along the axis toward the right and the
                    // right side back by the same amount, narrowing the frame around a fixed
                    // center.
                    translateLeftSide(dis);
                    translateRightSide(-dis);
                    lastValue = value;
                    invalidate();
                }
            });
            leftAnimator.addListener(animationEndListener);
            isValid = true;
        }
        return isValid;
    }

    public final boolean startRightAnimation(PointF p0, PointF p1, PointF p2, PointF p3) {
        boolean isValid = false;
        PointF borderPoint = null;
        if (GeometryUtils.isPointInQuad(p0, p1, p2, p3, this.centerRight)) {
            // 不需要动画
        } else {
            // 需要动画
            borderPoint = intersectBorder(p0, p1, p2, p3, center, this.centerRight);

            float dis = GeometryUtils.distance(centerRight, borderPoint);
            if (dis == 0) {
                return isValid;
            }
            rightAnimator = ValueAnimator.ofFloat(dis);
            float width = GeometryUtils.distance(centerRight, center);
            long duration = (long) (1000.0f * dis / width * 0.5f);
            rightAnimator.setDuration(duration).start();
            rightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                float lastValue = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    // Negative while the animation runs, so translateRightSide pulls the right
                    // side back along the axis and translateLeftSide(−dis) moves the left side
                    // forward, narrowing the frame symmetrically.
                    float dis = lastValue - value;

                    float tempLen = (float) Math.sqrt(Math.pow(centerRight.x - center.x, 2) + Math.pow(centerRight.y - center.y, 2));
                    // 限制右线最小
                    if (tempLen - dis < 60) {
                        dis = 60 - tempLen;
                    }
                    if (dis == 0) return;
                    translateRightSide(dis);
                    translateLeftSide(-dis);
                    lastValue = value;
                    invalidate();
                }
            });
            rightAnimator.addListener(animationEndListener);
            isValid = true;
        }
        return isValid;
    }

    /**
     * Moves the whole frame just far enough, axis by axis, that center lies within transformRect.
     * Example: with a rect right of 1080 and center.x at 1200, dx is −120. Returns false when
     * center is already inside; isAll decides whether the end listener is attached.
     */
    public final boolean startCenterAnimation(boolean isAll) {
        float dx = 0, dy = 0;
        final RectF transformRect = getTransformRect();
        float cLeft = transformRect.left;
        float cTop = transformRect.top;
        float cRight = transformRect.right;
        float cBottom = transformRect.bottom;
        if (center.x > cRight) {
            dx = cRight - center.x;
        } else if (center.x < cLeft) {
            dx = cLeft - center.x;
        }

        if (center.y > cBottom) {
            dy = cBottom - center.y;
        } else if (center.y < cTop) {
            dy = cTop - center.y;
        }

        if (dx == 0 && dy == 0) {
            return false;
        }

        final float finalDx = dx;
        final float finalDy = dy;
        // v is only the animation range. Each frame places center at startPoint plus value / v of
        // the offset, and v is nonzero because dx or dy is. With a duration of 0, the move lands
        // in a single step.
        float v = (Math.abs(dx) + Math.abs(dy)) / 2;
        centerAnimator = ValueAnimator.ofFloat(v);
        centerAnimator.setDuration(0).start();
        centerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Captured when the listener is created, before any frame has moved the control.
            PointF startPoint = new PointF(center.x, center.y);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                float dx;
                float dy;
                dx = startPoint.x + value * finalDx / v;
                dy = startPoint.y + value * finalDy / v;
                // Turns the absolute target into a delta from the current center, because moveAll
                // adds offsets.
                moveAll(dx - center.x, dy - center.y);

                invalidate();
            }
        });
        if (isAll) {
            centerAnimator.addListener(animationEndListener);
        }
        return true;
    }

    @Override
    public void resetControl() {
        // After the base reset, recycles all nine bitmaps and cancels every animator. onDraw then
        // skips the recycled bitmaps, and onAttachedToWindow rebuilds them through resetPoints.
        super.resetControl();
        recycleBitmap(btnLeftBitmap);
        recycleBitmap(btnRightBitmap);
        recycleBitmap(btnUpBitmap);
        recycleBitmap(btnDownBitmap);
        recycleBitmap(btnZoomBitmap);
        recycleBitmap(btnCentreBitmap);
        recycleBitmap(leftLineBitmap);
        recycleBitmap(rightLineBitmap);
        recycleBitmap(centerLineBitmap);
        cancelAnimator(centerAnimator);
        cancelAnimator(rotateAnimator);
        cancelAnimator(leftAnimator);
        cancelAnimator(rightAnimator);
        cancelAnimator(topAnimator);
        cancelAnimator(bottomAnimator);
    }

    /**
     * Shared end listener for the settle animators; it reports onControlStart to controlListener
     * once an animation finishes.
     */
    public final AnimatorListenerAdapter animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (controlListener != null) {
                controlListener.onControlStart();
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        // On return after a detach that recycled the bitmaps, the position is snapshotted first;
        // resetPoints then decodes fresh bitmaps and lays out the default frame, and setPos puts
        // the saved anchors and matrices back. Reversing the first two steps would save the
        // default layout instead.
        super.onAttachedToWindow();
        if (layoutInitialized && btnLeftBitmap != null && btnLeftBitmap.isRecycled()) {
            SlimControlPos pos = getCurrentPos();
            resetPoints();
            setPos(pos);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Frees the bitmaps and stops animations whenever the view leaves the window.
        super.onDetachedFromWindow();
        resetControl();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Hidden guidelines, or line bitmaps not yet decoded, skip all drawing, including
        // super.onDraw.
        if (leftLineBitmap == null || rightLineBitmap == null || !showGuidelines) {
            return;
        }
        // Falls back to the view's own size if setViewSize has not been called yet.
        if (!layoutInitialized) {
            setViewSize(getWidth(), getHeight());
        }
        // Lines are drawn before buttons so the buttons sit on top, and each draw is skipped for a
        // recycled bitmap; super.onDraw runs last, over all of them.
        if (leftLineBitmap != null && !leftLineBitmap.isRecycled()) {
            canvas.drawBitmap(leftLineBitmap, matrices[5], null);
        }
        if (rightLineBitmap != null && !rightLineBitmap.isRecycled()) {
            canvas.drawBitmap(rightLineBitmap, matrices[6], null);
        }
        if (centerLineBitmap != null && !centerLineBitmap.isRecycled()) {
            canvas.drawBitmap(centerLineBitmap, matrices[7], null);
        }
        if (btnLeftBitmap != null && !btnLeftBitmap.isRecycled()) {
            canvas.drawBitmap(btnLeftBitmap, matrices[0], null);
        }
        if (btnRightBitmap != null && !btnRightBitmap.isRecycled()) {
            canvas.drawBitmap(btnRightBitmap, matrices[1], null);
        }
        if (btnUpBitmap != null && !btnUpBitmap.isRecycled()) {
            canvas.drawBitmap(btnUpBitmap, matrices[2], null);
        }
        if (btnDownBitmap != null && !btnDownBitmap.isRecycled()) {
            canvas.drawBitmap(btnDownBitmap, matrices[3], null);
        }
        if (btnZoomBitmap != null && !btnZoomBitmap.isRecycled()) {
            canvas.drawBitmap(btnZoomBitmap, matrices[4], null);
        }
        if (btnCentreBitmap != null && !btnCentreBitmap.isRecycled()) {
            canvas.drawBitmap(btnCentreBitmap, matrices[8], null);
        }
        super.onDraw(canvas);
    }

    @Override
    public void resetPoints() {
        // Rebuilds all state from scratch: fresh identity matrices, newly decoded bitmaps, radii,
        // zero rotation and offsets, then layoutHandles. It reads viewWidth and viewHeight, so
        // setViewSize sets them first.
        super.resetPoints();
        matrices = new Matrix[9];
        for (int i = 0; i < 9; i++) {
            matrices[i] = new Matrix();
        }
        tempMatrix = new Matrix();
        btnLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_left);
        btnRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_right);
        btnUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_up);
        btnDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_down);
        btnZoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_zoom);
        btnCentreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.body_btn_centre);
        // 按视图高度缩放引导线图片, 最大 0.5
        float xz = 1.f;
        Size imageSize = BitmapUtil.getResourceImageSize(getResources(), R.drawable.manual_adjust_line_center);
        int height = imageSize.getHeight() + btnUpBitmap.getHeight() * 2;
        if (height > viewHeight) {
            xz = viewHeight / (float) height;
        }
        xz = Math.min(0.5f, xz);
        // A zero viewHeight drives xz to 0, and this falls back to 0.5 so the decoded bitmaps are
        // not zero-sized.
        xz = xz > 0 ? xz : 0.5f;
        Size leftLineImageSize = BitmapUtil.getResourceImageSize(getResources(), R.drawable.manual_adjust_line_left);
        leftLineBitmap = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_left, (int) (leftLineImageSize.getWidth() * xz), (int) (leftLineImageSize.getHeight() * xz));
        Size rightLineImageSize = BitmapUtil.getResourceImageSize(getResources(), R.drawable.manual_adjust_line_right);
        rightLineBitmap = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_right, (int) (rightLineImageSize.getWidth() * xz), (int) (rightLineImageSize.getHeight() * xz));
        centerLineBitmap = BitmapUtil.decodeResourceScaled(getResources(), R.drawable.manual_adjust_line_center, (int) (imageSize.getWidth() * xz), (int) (imageSize.getHeight() * xz));
        // Radii come from the decoded sizes, so they must be computed after the bitmaps.
        leftBtnRadius = btnLeftBitmap.getWidth() / 2.0f;
        zoomBtnRadius = btnZoomBitmap.getWidth() / 2.0f;
        centreBtnRadius = btnCentreBitmap.getWidth() / 2.0f;
        rotation = 0.0f;
        leftLineOffset = 0;
        rightLineOffset = 0;
        // Placeholder positions until layoutHandles sets them just below.
        center = new PointF(-1, -1);
        centerLeft = new PointF(-1, -1);
        centerRight = new PointF(-1, -1);
        centerTop = new PointF(-1, -1);
        centerBottom = new PointF(-1, -1);
        centerRotate = new PointF(-1, -1);
        layoutHandles();
    }

    /**
     * Places the default frame around the view center. The sides sit viewWidth / rr minus the line
     * width from center (rr is 5 in landscape, 4 otherwise), top and bottom sit half the center
     * line bitmap height away, and the rotate anchor sits at the right line's outer end, level
     * with the bottom. Example: a 1080-wide portrait view with 20-pixel lines gives centerLeft.x
     * 290, centerRight.x 790 and centerRotate.x 810. The matrices are preTranslated, so they must
     * be fresh identities, as resetPoints provides.
     */
    public final void layoutHandles() {
        float rr = viewWidth > viewHeight ? 5 : 4;
        leftLineOffset = viewWidth / rr - leftLineBitmap.getWidth();
        rightLineOffset = viewWidth / rr - rightLineBitmap.getWidth();
        center.set(viewWidth / 2.0f, viewHeight / 2.0f);
        centerBottom.set(center.x, center.y + centerLineBitmap.getHeight() / 2.0f);
        centerTop.set(center.x, center.y - centerLineBitmap.getHeight() / 2.0f);
        centerLeft.set(center.x - viewWidth / rr + leftLineBitmap.getWidth(), center.y);
        centerRight.set(center.x + viewWidth / rr - rightLineBitmap.getWidth(), center.y);
        centerRotate.set(center.x + viewWidth / rr, centerBottom.y);
        matrices[0].preTranslate(centerLeft.x - leftBtnRadius, centerLeft.y - leftBtnRadius);
        matrices[1].preTranslate(centerRight.x - leftBtnRadius, centerRight.y - leftBtnRadius);
        matrices[2].preTranslate(centerTop.x - leftBtnRadius, centerTop.y - leftBtnRadius);
        matrices[3].preTranslate(centerBottom.x - leftBtnRadius, centerBottom.y - leftBtnRadius);
        matrices[4].preTranslate(centerRotate.x - zoomBtnRadius, centerRotate.y - zoomBtnRadius);
        matrices[5].preTranslate(centerLeft.x - leftLineBitmap.getWidth(), centerLeft.y - leftLineBitmap.getHeight() / 2.0f);
        matrices[6].preTranslate(centerRight.x, centerRight.y - rightLineBitmap.getHeight() / 2.0f);
        matrices[7].preTranslate(center.x - centerLineBitmap.getWidth() / 2.0f, center.y - centerLineBitmap.getHeight() / 2.0f);
        matrices[8].preTranslate(center.x - centreBtnRadius, center.y - centreBtnRadius);
        // The untouched default layout is kept as originalPos.
        originalPos = getCurrentPos();
    }

    /**
     * Latest animator for each handle; selectHandle and resetControl cancel them.
     */
    public ValueAnimator topAnimator;
    public ValueAnimator rotateAnimator;
    public ValueAnimator leftAnimator;
    public ValueAnimator centerAnimator;
    public ValueAnimator rightAnimator;
    public ValueAnimator bottomAnimator;
    /**
     * Whether the first and second tracked pointers are currently down; when both are true, moves
     * go to onPointerMove.
     */
    public boolean firstPointerDown = false;
    public boolean secondPointerDown = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean settle = false;
        boolean legal = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false from ACTION_DOWN means, under Android's touch dispatch, the rest
                // of this gesture is not delivered to the view.
                if (touchLimitedToImage) {
                    boolean hitInMatrices = hitInMatrices(event.getX(), event.getY());
                    if (!hitInMatrices) {
                        return false;
                    }
                }
                // 继续按下处理
            case MotionEvent.ACTION_POINTER_DOWN:
                pointMoved = false;
                int activePointerIndex = event.getActionIndex();
                // -1 marks a free slot. The first pointer records its start, measures the
                // top-to-bottom length that dragTop and dragBottom build on, and picks a handle.
                if (pointerIds[0] == -1) {
                    pointerIds[0] = event.getPointerId(activePointerIndex);
                    firstPointerDown = true;
                    firstPoint.x = event.getX(activePointerIndex);
                    firstPoint.y = event.getY(activePointerIndex);
                    centerLineHalfLength = (float) Math.sqrt(Math.pow(centerBottom.x - centerTop.x, 2) + Math.pow(centerBottom.y - centerTop.y, 2));
                    selectHandle();
                } else if (pointerIds[1] == -1) {
                    pointerIds[1] = event.getPointerId(activePointerIndex);
                    secondPointerDown = true;
                    secondPoint.x = event.getX(activePointerIndex);
                    secondPoint.y = event.getY(activePointerIndex);
                    // A second finger ends any one-finger drag. The flags stay cleared until a new
                    // first pointer goes down, so lifting this finger does not resume the old
                    // drag.
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingRotate = false;
                    draggingCenter = false;
                    cancelAnimator(scaleAnimator);
                } else {
                    // A third pointer is refused and no callback fires.
                    legal = false;
                }
                if (legal && controlListener != null) {
                    controlListener.onPointerDown();
                }
                return legal;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerDown && secondPointerDown) {
                    onPointerMove(event);
                    break;
                }
                if (firstPointerDown) {
                    // getX() without an index reads pointer index 0.
                    float curPointX = event.getX();
                    float curPointY = event.getY();
                    // Moves that isPointMoved rejects are dropped without advancing firstPoint, so
                    // the next accepted move carries the full delta.
                    if (!isPointMoved(curPointX, curPointY)) {
                        break;
                    }
                    if (!draggingLeft && !draggingRight && !draggingTop && !draggingBottom && !draggingRotate && !draggingCenter) {
                        break;
                    }
                    if (draggingLeft) {
                        dragLeft(curPointX, curPointY);
                    } else if (draggingRight) {
                        dragRight(curPointX, curPointY);
                    } else if (draggingTop) {
                        dragTop(curPointX, curPointY);
                    } else if (draggingBottom) {
                        dragBottom(curPointX, curPointY);
                    } else if (draggingCenter) {
                        dragCenter(curPointX, curPointY);
                    } else if (draggingRotate) {
                        dragRotate(curPointX, curPointY);
                    }
                    pointMoved = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops all pointers and flags without settling or notifying.
                pointerIds[0] = -1;
                pointerIds[1] = -1;
                firstPointerDown = false;
                secondPointerDown = false;
                draggingLeft = false;
                draggingRight = false;
                draggingTop = false;
                draggingBottom = false;
                draggingRotate = false;
                draggingCenter = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Only the first pointer's release settles the drag, and settle records whether an
                // animation started. A pointer that is not tracked returns early, with no
                // callbacks.
                activePointerIndex = event.getActionIndex();
                if (event.getPointerId(activePointerIndex) == pointerIds[0]) {
                    firstPointerDown = false;
                    pointerIds[0] = -1;
                    settle = settleDrag();
                    draggingLeft = false;
                    draggingRight = false;
                    draggingTop = false;
                    draggingBottom = false;
                    draggingRotate = false;
                    draggingCenter = false;
                    invalidate();
                } else if (event.getPointerId(activePointerIndex) == pointerIds[1]) {
                    secondPointerDown = false;
                    pointerIds[1] = -1;
                } else {
                    return true;
                }
                if (controlListener != null) {
                    controlListener.onScaleFinished();
                }
                animateRestore(posInfo);
                // onPointerUp fires only after real movement and when no settle animation started;
                // a started animation reports through animationEndListener instead.
                if (pointMoved && !settle && controlListener != null) {
                    controlListener.onPointerUp();
                }
                break;
        }
        return true;
    }

    /**
     * Anchor positions as fractions of the view size, with no mapping or padding; e.g.
     * centerLeft.x 290 in a 1080-wide view gives about 0.269.
     */
    public PointF getTranslateCenterLeft() {
        return normalizeLeft(null, 0.0f, 0.0f);
    }

    public PointF getTranslateCenterRight() {
        return normalizeRight(null, 0.0f, 0.0f);
    }

    public PointF getTranslateCenterTop() {
        return normalizeTop(null, 0.0f, 0.0f);
    }

    public PointF getTranslateCenterBottom() {
        return normalizeBottom(null, 0.0f, 0.0f);
    }

    /**
     * Left line bitmap width as a fraction of half the view width, e.g. 20 / 540 ≈ 0.037.
     */
    public float getLineWidth() {
        int leftLineWidthPx = leftLineBitmap.getWidth();
        float viewHalfWidth = getWidth() / 2.0f;
        return leftLineWidthPx / viewHalfWidth;
    }

    public String getControlTag() {
        return this.controlTag;
    }

    public void setControlTag(String controlTag) {
        this.controlTag = controlTag;
    }

    /**
     * Restores a snapshot from getCurrentPos or getOriginalPos, and ignores a null argument. Each
     * anchor is copied into a new PointF so later drags do not write into the snapshot.
     */
    public void setPos(SlimControlPos orc) {
        if (orc == null) {
            return;
        }
        this.center = new PointF(orc.getCenter().x, orc.getCenter().y);
        this.centerLeft = new PointF(orc.getCenterLeft().x, orc.getCenterLeft().y);
        this.centerTop = new PointF(orc.getCenterTop().x, orc.getCenterTop().y);
        this.centerRight = new PointF(orc.getCenterRight().x, orc.getCenterRight().y);
        this.centerBottom = new PointF(orc.getCenterBottom().x, orc.getCenterBottom().y);
        this.centerRotate = new PointF(orc.getCenterRotate().x, orc.getCenterRotate().y);
        this.rotation = orc.getRotation();
        setMatricesValues(orc.getValues());
        this.invalidate();
    }

    /**
     * Captures copies of every matrix value and anchor plus rotation, so later changes to the view
     * leave the returned position unchanged.
     */
    public SlimControlPos getCurrentPos() {
        return new SlimControlPos(getMatricesValues(), new PointF(center.x, center.y), new PointF(centerLeft.x, centerLeft.y), new PointF(centerTop.x, centerTop.y), new PointF(centerRight.x, centerRight.y), new PointF(centerBottom.x, centerBottom.y), new PointF(centerRotate.x, centerRotate.y), rotation);
    }

    /**
     * Returns null until layoutHandles has run once.
     */
    public SlimControlPos getOriginalPos() {
        return originalPos != null ? originalPos.copyInstance() : null;
    }

    /**
     * Keeps its own copy of rec, so the caller may reuse its rect. It replaces the default bounds
     * used by settleDrag and startCenterAnimation.
     */
    public void setTransformRect(RectF rec) {
        this.transformRect = new RectF(rec.left, rec.top, rec.right, rec.bottom);
    }

    public PointF normalizeLeft(Matrix m, float pw, float ph) {
        return normalizeInBounds(m, centerLeft, pw, ph);
    }

    public PointF normalizeRight(Matrix m, float pw, float ph) {
        return normalizeInBounds(m, centerRight, pw, ph);
    }

    public PointF normalizeTop(Matrix m, float pw, float ph) {
        return normalizeInBounds(m, centerTop, pw, ph);
    }

    public PointF normalizeBottom(Matrix m, float pw, float ph) {
        return normalizeInBounds(m, centerBottom, pw, ph);
    }

    public PointF normalizeLeftTopRotated(Matrix m, float pw, float ph) {
        // 在未旋转坐标系中取左点的横坐标与上点的纵坐标, 再旋转回去
        Matrix rotateMatrix = new Matrix();
        // Rotating about the origin by getRadian (−rotation) and back by its opposite cancels out,
        // so the pivot does not matter; at rotation 0 the corner is simply (centerLeft.x,
        // centerTop.y).
        float degrees = (float) Math.toDegrees(getRadian());
        rotateMatrix.postRotate(degrees);
        float[] xSource = new float[2];
        xSource[0] = centerLeft.x;
        xSource[1] = centerLeft.y;
        float[] ySource = new float[2];
        ySource[0] = centerTop.x;
        ySource[1] = centerTop.y;
        rotateMatrix.mapPoints(xSource);
        rotateMatrix.mapPoints(ySource);
        float[] corner = new float[2];
        corner[0] = xSource[0];
        corner[1] = ySource[1];
        rotateMatrix.reset();
        rotateMatrix.postRotate(-degrees);
        rotateMatrix.mapPoints(corner);
        return normalizeInBounds(m, new PointF(corner[0], corner[1]), pw, ph);
    }

    public PointF normalizeRightBottomRotated(Matrix m, float pw, float ph) {
        // 在未旋转坐标系中取右点的横坐标与下点的纵坐标, 再旋转回去
        Matrix rotateMatrix = new Matrix();
        // Same as normalizeLeftTopRotated but for the opposite corner, built from centerRight's x
        // and centerBottom's y.
        float degrees = (float) Math.toDegrees(getRadian());
        rotateMatrix.postRotate(degrees);
        float[] xSource = new float[2];
        xSource[0] = centerRight.x;
        xSource[1] = centerRight.y;
        float[] ySource = new float[2];
        ySource[0] = centerBottom.x;
        ySource[1] = centerBottom.y;
        rotateMatrix.mapPoints(xSource);
        rotateMatrix.mapPoints(ySource);
        float[] corner = new float[2];
        corner[0] = xSource[0];
        corner[1] = ySource[1];
        rotateMatrix.reset();
        rotateMatrix.postRotate(-degrees);
        rotateMatrix.mapPoints(corner);
        return normalizeInBounds(m, new PointF(corner[0], corner[1]), pw, ph);
    }

    /**
     * Optionally maps point through m, then expresses it relative to the view shrunk by pw on the
     * left and right and by ph on the top and bottom. Example: width 1080, pw 40 and x 580 give
     * (580 − 40) / 1000 = 0.54. Points inside the padding come out below 0 or above 1.
     */
    public final PointF normalizeInBounds(Matrix m, PointF point, float pw, float ph) {
        if (m != null) {
            float[] fs = new float[2];
            fs[0] = point.x;
            fs[1] = point.y;
            m.mapPoints(fs);
            point = new PointF(fs[0], fs[1]);
        }
        PointF pp = new PointF();
        float px = point.x - pw;
        float py = point.y - ph;
        float rw = getWidth() - 2 * pw;
        float rh = getHeight() - 2 * ph;
        pp.x = px / rw;
        pp.y = py / rh;
        return pp;
    }
}

/*
 * Draws and handles touch for a face-editing overlay that works in two modes. In slim mode, a
 * one-finger drag from a start handle to an end handle is drawn as an arrow inside a dashed oval.
 * On release the drag is clamped, its direction decides how the drag line cuts the oval, and the
 * listener receives one slim step. In brush mode, each frame turns the finger path into
 * fixed-length segments in image coordinates, sends them to the listener and draws a blurred brush
 * circle. Both modes share imageRect, copied from transformHelper, to convert between normalized,
 * view and image coordinates; onDraw rebuilds clipPath, which applySlim later reads.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.util.BitmapUtil;

import app.face.contour.PointGeometry;
import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;
import app.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class SlimFaceControlView extends BaseControlView {
    public final Paint blurPaint = new Paint();
    public final Paint centerPaint = new Paint();
    /**
     * Anchor for the brush-mode move threshold in checkTouchDistance. It is set on each brush
     * touch-down and becomes null once the finger has moved far enough.
     */
    public PointF lastTouchPoint = new PointF();
    /**
     * Brush diameter in view pixels. Dividing it by the current scale gives the brush size in
     * image pixels for strokes and finish callbacks.
     */
    public float beautyRadius = EditConst.RESHAPE_FREEZE_DEFAULT;
    public List<PointF> currentPointList = new ArrayList<>();
    public SlimFaceOperateListener operateListener;

    /**
     * Set by setTransformPoints and cleared to null when no points are given; a null value makes
     * applySlim return at once. Only entries 0 and 2 are read here, as normalized x values.
     */
    public float[] limits;
    /**
     * Normalized 0..1 bounding box of the deformation points, turned into the dashed oval each
     * frame. It starts at the -1 sentinel and is emptied when no points are set.
     */
    public RectF sourceRect;
    /**
     * Normalized bounding box of the origin points, mapped to targetClip for the brush
     * out-of-bounds test.
     */
    public RectF targetRect;
    /**
     * Size of the slim handle in view pixels. It sets the preview bitmap's half-width and, divided
     * by scale, the slim step width.
     */
    public float handleRadius;
    public boolean pencilMode;
    public boolean slimFaceMode = true;
    public boolean drawing;
    public boolean dragging = false;
    public boolean outOfBounds;
    public float downX, downY, moveX, moveY;
    public boolean touching;
    public final Paint handlePaint = new Paint();
    /**
     * Slim drag endpoints in view pixels. The -1 sentinel keeps them from being drawn, because
     * onDraw needs both coordinates above zero.
     */
    public PointF startPoint, endPoint;
    public Bitmap startBitmap, endBitmap;
    public Rect startBitmapRect = new Rect();
    public Rect endBitmapRect = new Rect();
    public PointF arrowPoint;
    public final Paint dashPaint = new Paint();
    public final RectF sourceClip = new RectF();
    public final RectF targetClip = new RectF();
    public final RectF drawRect = new RectF();

    public final Path clipPath = new Path();
    public final Path leftPath = new Path();
    public final Path rightPath = new Path();
    public final Path arrowPath = new Path();
    public final Path leftRegion = new Path();
    public final Path rightRegion = new Path();

    public final PointF arrowStartPoint = new PointF(-1, -1);
    public final PointF arrowWingPoint = new PointF(-1, -1);

    public boolean canDrawPoint = true;
    public boolean canDrawCircle = true;
    public boolean drawRadius = false;
    public final RectF imageRect = new RectF();

    public SlimFaceControlView(Context context) {
        this(context, null);
    }

    public SlimFaceControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        findTransformView();
    }

    /**
     * Prepares the paints and sentinel points, then loads the handle bitmaps through reset(true),
     * so both drawing flags start enabled.
     */
    public final void findTransformView() {
        setWillNotDraw(false);
        sourceRect = new RectF(-1f, -1f, -1f, -1f);
        targetRect = new RectF(-1f, -1f, -1f, -1f);

        int color = Color.parseColor("#FFFFFF");
        handlePaint.setColor(color);
        handlePaint.setStrokeWidth(ScreenUtils.dpToPx(2));
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setFilterBitmap(true);

        Path dash = new Path();
        // The dash stamp is a 3dp circle placed every 6dp along the oval, so the outline appears
        // as a row of dots.
        dash.addOval(new RectF(0, 0, ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(3)), Path.Direction.CW);
        dashPaint.set(handlePaint);
        dashPaint.setPathEffect(new PathDashPathEffect(dash, ScreenUtils.dpToPx(6),
                0, PathDashPathEffect.Style.TRANSLATE));

        blurPaint.setColor(Color.parseColor("#a0ffffff"));
        blurPaint.setStrokeWidth(beautyRadius);
        blurPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        blurPaint.setAntiAlias(true);
        blurPaint.setStrokeCap(Paint.Cap.ROUND);
        blurPaint.setStrokeJoin(Paint.Join.ROUND);
        blurPaint.setStyle(Paint.Style.FILL);

        centerPaint.setStrokeWidth(handleRadius);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.parseColor("#80ffffff"));

        startPoint = new PointF(-1f, -1f);
        endPoint = new PointF(-1f, -1f);
        arrowPoint = new PointF(-1f, -1f);

        reset(true);
    }

    @Override
    public void recycle() {
        super.recycle();
        BitmapUtil.recycleBitmap(startBitmap);
        BitmapUtil.recycleBitmap(endBitmap);
    }

    public void reset(boolean canDrawCircle) {
        // Bitmaps are decoded again only when either one is unusable, for example after recycle.
        // The source rects are rebuilt either way to match the current bitmap sizes.
        if (!BitmapUtil.isBitmapValid(startBitmap) || !BitmapUtil.isBitmapValid(endBitmap)) {
            startBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_video_slim_btn);
            endBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_video_slim_btn);
        }
        startBitmapRect = new Rect(0, 0, startBitmap.getWidth(), startBitmap.getHeight());
        endBitmapRect = new Rect(0, 0, endBitmap.getWidth(), endBitmap.getHeight());

        this.canDrawCircle = canDrawCircle;
        // Both point drawing and circle drawing follow the one flag passed in, and any drag in
        // progress is dropped.
        this.canDrawPoint = canDrawCircle;
        this.dragging = false;
    }

    /**
     * Returns true once brush drawing may begin. With a fresh anchor it stays false while the
     * finger is within 20px of it, or while a second pointer is down. When the anchor is cleared
     * it returns true for the rest of the stroke. Example: anchor (100,100) and move (110,110)
     * gives about 14.1px, so false; move (115,115) gives about 21.2px, which clears the anchor and
     * returns true.
     */
    public boolean checkTouchDistance(float x, float y) {
        if (lastTouchPoint == null)
            return true;

        if (!(GeometryUtil.distanceBetween(lastTouchPoint, new PointF(x, y)) < 20) && !pointerDown) {
            lastTouchPoint = null;
            return true;
        }
        return false;
    }

    public boolean isCanDrawCircle() {
        return canDrawCircle;
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        outOfBounds = false;
        touching = true;
        float x = event.getX();
        float y = event.getY();
        // Slim mode puts both handles at the touch point. A drag starts only when point and circle
        // drawing are both allowed and there is a face box to cut. Brush mode instead starts a new
        // stroke, with the down and move positions equal.
        if (slimFaceMode) {
            startPoint.set(x, y);
            endPoint.set(x, y);
            if (canDrawPoint && canDrawCircle && sourceRect != null && !sourceRect.isEmpty()) {
                dragging = true;
            }
        } else {
            currentPointList.clear();
            downX = x;
            downY = y;
            moveX = x;
            moveY = y;
            lastTouchPoint = new PointF(x, y);
            invalidate();
        }
        super.touchDown(event);
        return true;
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // A second finger cancels any slim drag and closes an open brush stroke right away. This
        // lets the base class treat the gesture as a two-finger one.
        dragging = false;
        pointerDown = true;
        if (drawing && operateListener != null) {
            // The reported size is the brush in image pixels, never below 1. Example: beautyRadius
            // 40 at scale 2 gives 20; at scale 100 it gives 0.4, which becomes 1.
            operateListener.onOperateFinish(Math.max(beautyRadius / getCurrentScale(), 1.0f), outOfBounds);
            outOfBounds = false;
        }
        drawing = false;
        invalidate();
        super.pointerDown(event);
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        super.twoPointerMove(event);
    }

    @Override
    public void pointerUp(MotionEvent event) {
        super.pointerUp(event);
    }

    @Override
    public void touchUp(MotionEvent event) {
        // applySlim has to run before dragging is cleared below, because it returns early when
        // dragging is false.
        applySlim();

        if (drawing && operateListener != null) {
            operateListener.onOperateFinish(Math.max(beautyRadius / getCurrentScale(), 1.0f), outOfBounds);
            outOfBounds = false;
        }
        touching = false;
        drawing = false;
        dragging = false;
        pointerDown = false;
        invalidate();
        super.touchUp(event);
    }

    @Override
    public void touchMove(MotionEvent event) {
        if (slimFaceMode && dragging) {
            endPoint.set(event.getX(), event.getY());
            // Once the drag is longer than 3dp, onMoveStart is called on every move event, not
            // only the first.
            if (operateListener != null && GeometryUtils.distance(startPoint, endPoint) > ScreenUtils.dpToPx(3)) {
                operateListener.onMoveStart();
            }
            invalidate();
        } else if (!slimFaceMode) {
            moveX = event.getX();
            moveY = event.getY();
            invalidate();
        } else {
            super.touchMove(event);
        }
    }

    public void redraw() {
        invalidate();
    }

    public void setOperateListener(SlimFaceOperateListener operateListener) {
        this.operateListener = operateListener;
    }

    /**
     * Both arrays hold interleaved normalized x,y pairs, and the pair count is taken from
     * deformationPoints for both loops. Each box starts inverted (left and top 1, right and bottom
     * 0), so the first points pull its edges in. Example: pairs (0.2,0.3) and (0.6,0.7) give the
     * box 0.2,0.3,0.6,0.7.
     */
    public void setTransformPoints(float[] originPoints, float[] deformationPoints, float[] limits) {
        if (deformationPoints != null && deformationPoints.length > 0 && limits != null && limits.length >= 4) {
            int index;
            float right = 0.0F;
            float left = 1.0F;
            float top = 1.0F;
            float bottom = 0.0F;

            for (index = 0; index < deformationPoints.length / 2; ++index) {
                left = Math.min(left, deformationPoints[index * 2]);
                top = Math.min(top, deformationPoints[index * 2 + 1]);
                right = Math.max(right, deformationPoints[index * 2]);
                bottom = Math.max(bottom, deformationPoints[index * 2 + 1]);
            }

            sourceRect.left = left;
            sourceRect.top = top;
            sourceRect.right = right;
            sourceRect.bottom = bottom;

            right = 0.0F;
            left = 1.0F;
            top = 1.0F;
            bottom = 0.0F;
            for (index = 0; index < deformationPoints.length / 2; ++index) {
                left = Math.min(left, originPoints[index * 2]);
                top = Math.min(top, originPoints[index * 2 + 1]);
                right = Math.max(right, originPoints[index * 2]);
                bottom = Math.max(bottom, originPoints[index * 2 + 1]);
            }

            targetRect.left = left;
            targetRect.top = top;
            targetRect.right = right;
            targetRect.bottom = bottom;
            this.limits = limits;
            invalidate();
        } else {
            // Empty or short input hides the oval and disables slimming until new points arrive.
            sourceRect.setEmpty();
            targetRect.setEmpty();
            this.limits = null;
            invalidate();
        }
    }

    /**
     * Converts the drag into one slim step. start and end are the unclamped handles in image
     * pixels: the view offset from imageRect is divided by scale. clipPath must still hold the
     * oval from the last onDraw, otherwise nothing happens. The paths are reset at the end so the
     * same drag cannot be applied twice.
     */
    public void applySlim() {
        if (!slimFaceMode || transformHelper == null || limits == null || !dragging)
            return;

        if (clipPath.isEmpty())
            return;

        transformHelper.copyDisplayRect(imageRect);

        float currentScale = getCurrentScale();
        PointF start = new PointF((startPoint.x - imageRect.left) / currentScale, (startPoint.y - imageRect.top) / currentScale);
        PointF end = new PointF((endPoint.x - imageRect.left) / currentScale, (endPoint.y - imageRect.top) / currentScale);

        float radius = Math.max(handleRadius / currentScale, 1);

        // limit the drag length to the span between limits[0] and limits[2]
        float maxLength = mapX(limits[2]) - mapX(limits[0]);
        PointF controlPoint = endPoint;
        float distance = GeometryUtils.distance(startPoint, controlPoint);
        if (distance > maxLength) {
            float ratio = maxLength / distance;
            controlPoint = PointGeometry.lerpPoints(startPoint, endPoint, ratio);
        }

        float dx = controlPoint.x - startPoint.x;
        // y is flipped so that upward counts as positive. A ratio of zero or more (up-right or
        // down-left) uses the top-left/bottom-right cut. Example: from (100,100) to (130,70) gives
        // dx 30, dy 30, ratio 1, so the left cut. To (70,70) gives ratio -1, so the right cut. A
        // purely horizontal drag uses the left cut.
        float dy = startPoint.y - controlPoint.y;

        if (dy != 0) {
            float ratio = dx / dy;
            if (ratio >= 0) {
                applyLeftSlim(startPoint, controlPoint, radius, start, end);
            } else {
                applyRightSlim(startPoint, controlPoint, radius, start, end);
            }
        } else {
            applyLeftSlim(startPoint, controlPoint, radius, start, end);
        }

        clipPath.reset();
        leftPath.reset();
        rightPath.reset();
    }

    /**
     * Once set, the flag stays on until the stroke's finish callback clears it, so a single point
     * outside is enough.
     */
    public final void checkOutOfBounds(float x, float y, RectF rect) {
        boolean hasOut = outOfBounds;
        if (hasOut)
            return;
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float rx = rect.width() / 2.f;
        float ry = rect.height() / 2.0f;
        // point lies outside the ellipse inscribed in rect
        double v = Math.pow((x - centerX) / rx, 2) + Math.pow((y - centerY) / ry, 2);
        if (v > 1) {
            outOfBounds = true;
        }
    }

    /**
     * Reports split=true when the cut leaves oval area on both sides of the drag line, and false
     * when only one side has area. When neither triangle touches the oval, it tries the other
     * corner pair and reports that result.
     */
    public final void applyLeftSlim(PointF pointStart, PointF pointEnd, float paintWidth, PointF start, PointF end) {
        clipLeftRegion(pointStart, pointEnd);
        if (!leftRegion.isEmpty() && !rightRegion.isEmpty()) {
            if (operateListener != null)
                operateListener.onSlimStep(true, paintWidth, start, end);
        } else if (!leftRegion.isEmpty() || !rightRegion.isEmpty()) {
            if (operateListener != null)
                operateListener.onSlimStep(false, paintWidth, start, end);
        } else {
            clipRightRegion(pointStart, pointEnd);
            if (operateListener != null)
                operateListener.onSlimStep(!leftRegion.isEmpty() && !rightRegion.isEmpty(), paintWidth, start, end);
        }
    }

    /**
     * Mirror of applyLeftSlim: it tries the top-right/bottom-left cut first and falls back to the
     * top-left/bottom-right one.
     */
    public final void applyRightSlim(PointF pointStart, PointF pointEnd, float paintWidth, PointF start, PointF end) {
        clipRightRegion(pointStart, pointEnd);
        if (!leftRegion.isEmpty() && !rightRegion.isEmpty()) {
            if (operateListener != null)
                operateListener.onSlimStep(true, paintWidth, start, end);
        } else if (!leftRegion.isEmpty() || !rightRegion.isEmpty()) {
            if (operateListener != null)
                operateListener.onSlimStep(false, paintWidth, start, end);
        } else {
            clipLeftRegion(pointStart, pointEnd);
            if (operateListener != null)
                operateListener.onSlimStep(!leftRegion.isEmpty() && !rightRegion.isEmpty(), paintWidth, start, end);
        }
    }

    // splits the clip oval by the drag line, using the top-left and bottom-right corners
    public final void clipLeftRegion(PointF pointStart, PointF pointEnd) {
        leftPath.reset();
        rightPath.reset();

        // With no moveTo after reset, the path starts at the origin, so this triangle is spanned
        // from the top-left corner.
        leftPath.lineTo(pointStart.x, pointStart.y);
        leftPath.lineTo(pointEnd.x, pointEnd.y);
        leftPath.close();

        rightPath.moveTo(getWidth(), getHeight());
        rightPath.lineTo(pointStart.x, pointStart.y);
        rightPath.lineTo(pointEnd.x, pointEnd.y);
        rightPath.close();

        // op overwrites each region with the part of the oval inside its triangle, so earlier
        // results do not carry over.
        leftRegion.op(clipPath, leftPath, Path.Op.INTERSECT);
        rightRegion.op(clipPath, rightPath, Path.Op.INTERSECT);
    }

    // splits the clip oval by the drag line, using the top-right and bottom-left corners
    public final void clipRightRegion(PointF pointStart, PointF pointEnd) {
        leftPath.reset();
        rightPath.reset();

        leftPath.moveTo(getWidth(), 0);
        leftPath.lineTo(pointStart.x, pointStart.y);
        leftPath.lineTo(pointEnd.x, pointEnd.y);
        leftPath.close();

        rightPath.moveTo(0, getHeight());
        rightPath.lineTo(pointStart.x, pointStart.y);
        rightPath.lineTo(pointEnd.x, pointEnd.y);
        rightPath.close();

        leftRegion.op(clipPath, leftPath, Path.Op.INTERSECT);
        rightRegion.op(clipPath, rightPath, Path.Op.INTERSECT);
    }

    /**
     * Converts a normalized coordinate to view pixels. Example: imageRect left 50, width 400 and x
     * 0.25 give 150.
     */
    public final float mapX(float x) {
        return imageRect.left + x * imageRect.width();
    }

    public final float mapY(float y) {
        return imageRect.top + y * imageRect.height();
    }

    /**
     * Maps the normalized face box onto the view and clamps it to the shown image, so the oval
     * never extends past the picture.
     */
    public final void updateSourceClip() {
        float left = mapX(sourceRect.left);
        float top = mapY(sourceRect.top);
        float right = mapX(sourceRect.right);
        float bottom = mapY(sourceRect.bottom);

        top = Math.max(imageRect.top, top);
        bottom = Math.min(imageRect.bottom, bottom);
        left = Math.max(imageRect.left, left);
        right = Math.min(imageRect.right, right);
        sourceClip.left = left;
        sourceClip.top = top;
        sourceClip.right = right;
        sourceClip.bottom = bottom;
    }

    /**
     * Same mapping as updateSourceClip, applied to targetRect. Only the brush out-of-bounds test
     * uses it.
     */
    public final void updateTargetClip() {
        float left = mapX(targetRect.left);
        float top = mapY(targetRect.top);
        float right = mapX(targetRect.right);
        float bottom = mapY(targetRect.bottom);

        top = Math.max(imageRect.top, top);
        bottom = Math.min(imageRect.bottom, bottom);
        left = Math.max(imageRect.left, left);
        right = Math.min(imageRect.right, right);
        targetClip.left = left;
        targetClip.top = top;
        targetClip.right = right;
        targetClip.bottom = bottom;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clearing first means that any early return leaves clipPath empty, which also blocks
        // applySlim until a full frame has been drawn.
        clipPath.reset();
        arrowPath.reset();
        if (sourceRect == null || sourceRect.isEmpty()) {
            return;
        }
        if (!canDrawCircle) {
            return;
        }
        if (pointerDown) {
            return;
        }
        if (transformHelper == null) {
            return;
        }

        transformHelper.copyDisplayRect(imageRect);
        updateSourceClip();
        clipPath.addOval(sourceClip, Path.Direction.CW);
        canvas.drawPath(clipPath, dashPaint);

        // Brush mode: drawing begins only after the move threshold in checkTouchDistance, while
        // one finger is down. onDrawStart fires once per stroke, because drawing stays true until
        // the stroke finishes.
        if (!slimFaceMode) {
            if (transformHelper != null && checkTouchDistance(moveX, moveY) && touching && !pointerDown) {
                if (!drawing && operateListener != null) {
                    operateListener.onDrawStart();
                }
                drawing = true;
                // The stroke width must be set before addStrokePoints, which takes its segment
                // length from it.
                blurPaint.setStrokeWidth(beautyRadius / getCurrentScale());
                addStrokePoints();
                // Example: beautyRadius 40 at scale 2 gives width 20, so the radius is 20 +
                // max(3.33, 2) = 23.33px.
                canvas.drawCircle(moveX, moveY, beautyRadius / 2.0f + Math.max(blurPaint.getStrokeWidth() / 6.0f, 2), blurPaint);
                updateTargetClip();
                checkOutOfBounds(moveX, moveY, targetClip);
            }
            return;
        }

        if (!dragging)
            return;

        // Each handle bitmap is drawn at its natural size, centred on its point.
        if (startPoint.x > 0 && startPoint.y > 0 && BitmapUtil.isBitmapValid(startBitmap)) {
            drawRect.set(
                    startPoint.x - startBitmap.getWidth() / 2f,
                    startPoint.y - startBitmap.getHeight() / 2f,
                    startPoint.x + startBitmap.getWidth() / 2f,
                    startPoint.y + startBitmap.getHeight() / 2f
            );
            canvas.drawBitmap(startBitmap, startBitmapRect, drawRect, handlePaint);
        }
        // The end handle and arrow appear only once the drag is longer than 3dp, the same
        // threshold that fires onMoveStart.
        if (endPoint.x > 0 && endPoint.y > 0 && GeometryUtils.distance(startPoint, endPoint) > ScreenUtils.dpToPx(3) && BitmapUtil.isBitmapValid(endBitmap)) {
            drawRect.set(
                    endPoint.x - endBitmap.getWidth() / 2f,
                    endPoint.y - endBitmap.getHeight() / 2f,
                    endPoint.x + endBitmap.getWidth() / 2f,
                    endPoint.y + endBitmap.getHeight() / 2f
            );
            canvas.drawBitmap(endBitmap, endBitmapRect, drawRect, handlePaint);
            // The arrow tip sits 2dp before the end point and its base 7dp before it. The shaft is
            // drawn up to the base, and the two wings sit 2.5dp to each side of it.
            lerpPoint(startPoint, endPoint, arrowStartPoint, ScreenUtils.dpToPx(2));
            arrowPath.reset();
            arrowPath.moveTo(arrowStartPoint.x, arrowStartPoint.y);

            lerpPoint(startPoint, endPoint, arrowPoint, ScreenUtils.dpToPx(7));
            canvas.drawLine(startPoint.x, startPoint.y, arrowPoint.x, arrowPoint.y, handlePaint);

            float angle = (float) Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x);
            projectPoint(arrowPoint, arrowWingPoint, ScreenUtils.dpToPx(2.5f), angle);
            arrowPath.lineTo(arrowWingPoint.x, arrowWingPoint.y);

            projectPoint(arrowPoint, arrowWingPoint, -ScreenUtils.dpToPx(2.5f), angle);
            arrowPath.lineTo(arrowWingPoint.x, arrowWingPoint.y);
            arrowPath.close();
            handlePaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(arrowPath, handlePaint);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Shows the size preview centred in the view only while drawRadius is on. Slim mode shows
        // the handle bitmap 2*handleRadius wide; brush mode shows a circle of 0.6*beautyRadius.
        if (!drawRadius) {
            return;
        }
        if (slimFaceMode && BitmapUtil.isBitmapValid(startBitmap)) {
            drawRect.set(getWidth() / 2.0f - handleRadius,
                    getHeight() / 2.0f - handleRadius,
                    getWidth() / 2.0f + handleRadius,
                    getHeight() / 2.0f + handleRadius);
            canvas.drawBitmap(startBitmap, startBitmapRect, drawRect, handlePaint);
        } else if (!slimFaceMode) {
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, beautyRadius / 2.0f * 1.2f, centerPaint);
        }
    }

    /**
     * Turns the path from the last consumed point (downX, downY) to the finger into segments in
     * image pixels. Each segment is stored in pairs in currentPointList and sent to the listener
     * with the brush size in image pixels.
     */
    public final void addStrokePoints() {
        float currentScale = getCurrentScale();
        float radius = Math.max(beautyRadius / currentScale, 1);
        float startX = (downX - imageRect.left) / currentScale;
        float startY = (downY - imageRect.top) / currentScale;
        float endX = (moveX - imageRect.left) / currentScale;
        float endY = (moveY - imageRect.top) / currentScale;
        float steps = blurPaint.getStrokeWidth() / 2.0f;
        // A zero width sends the whole move as one segment, and the leftover is then empty.
        if (steps <= 0) {
            PointF point = new PointF(startX, startY);
            PointF endPoint = new PointF(endX, endY);
            currentPointList.add(point);
            currentPointList.add(endPoint);
            if (operateListener != null)
                operateListener.onStrokeSegment(point, endPoint, radius);
        } else {
            // split the stroke into segments of half the brush width; the remainder waits for the next move
            PointF originPos = new PointF(startX, startY);
            PointF nextPos = PointGeometry.moveTowards(new PointF(startX, startY), new PointF(endX, endY), steps);
            // Example: a width of 20 gives steps of 10. From (0,0) to (35,0) it emits 0-10, 10-20
            // and 20-30. The next candidate is no closer than 35, so the loop stops with the start
            // at 30.
            while (PointGeometry.distanceBetween(nextPos, originPos) < PointGeometry.distanceBetween(originPos, new PointF(endX, endY))) {
                PointF velocity1 = new PointF(startX, startY);
                PointF velocity2 = new PointF(nextPos.x, nextPos.y);
                currentPointList.add(velocity1);
                currentPointList.add(velocity2);
                if (operateListener != null)
                    operateListener.onStrokeSegment(velocity1, velocity2, radius);
                startX = nextPos.x;
                startY = nextPos.y;
                nextPos = PointGeometry.moveTowards(nextPos, new PointF(endX, endY), steps);
            }
            endX = startX;
            endY = startY;
        }
        // The last consumed point goes back to view pixels and becomes the start of the next call,
        // so no distance is lost or counted twice.
        this.downX = endX * currentScale + imageRect.left;
        this.downY = endY * currentScale + imageRect.top;
    }

    /**
     * Returns the live list itself, holding segment endpoints in consecutive pairs for the current
     * stroke.
     */
    public List<PointF> getCurrentPointList() {
        return currentPointList;
    }

    public void setBeautyRadius(float beautyRadius) {
        this.beautyRadius = beautyRadius;
        invalidate();
    }

    public void setCanDrawCircle(boolean canDrawCircle) {
        // Turning circles off clears the paths, which hides the overlay and makes applySlim skip.
        this.canDrawCircle = canDrawCircle;
        if (!canDrawCircle) {
            clipPath.reset();
            leftPath.reset();
            rightPath.reset();
            arrowPath.reset();
        }
        invalidate();
    }

    public void setSlimFaceMode(boolean slimFaceMode) {
        // The check uses the mode in force before the call. An open stroke is dropped whenever the
        // current mode is brush, without calling onOperateFinish.
        if (!this.slimFaceMode && drawing) {
            drawing = false;
            currentPointList.clear();
        }
        this.slimFaceMode = slimFaceMode;
    }

    public void setPencil(boolean pencil) {
        // Only a real change of pencil state drops an open stroke.
        if (this.pencilMode != pencil && drawing) {
            drawing = false;
            currentPointList.clear();
        }
        this.pencilMode = pencil;
    }

    public void setRadius(float radius) {
        this.handleRadius = radius;
        invalidate();
    }

    public void setDrawRadius(boolean draw) {
        this.drawRadius = draw;
        invalidate();
    }

    public void setCanDrawPoint(boolean canDrawPoint) {
        this.canDrawPoint = canDrawPoint;
        invalidate();
    }

    /**
     * Moves perpendicular to the direction given by angle. Example: angle 0 (dragging right) and
     * distance 2.5dp put the result 2.5dp above the point; a negative distance puts it below.
     */
    public final void projectPoint(PointF from, PointF result, float distance, float angle) {
        double s = Math.sin(angle);
        double c = Math.cos(angle);
        result.x = (float) (from.x + distance * s);
        result.y = (float) (from.y - distance * c);
    }

    // point on the segment from..to that lies the given distance before "to"
    public final void lerpPoint(PointF from, PointF to, PointF result, int distance) {
        float totalDistance = GeometryUtils.distance(from, to);
        // Example: from (0,0) to (100,0) with distance 7 gives ratio 0.93, so (93,0). A distance
        // longer than the segment makes the ratio negative, and it is reset to 0, which returns
        // from.
        float ratio = (totalDistance - distance) / totalDistance;
        if (ratio > 1 || ratio < 0) {
            ratio = 0;
        }
        result.x = from.x + (to.x - from.x) * ratio;
        result.y = from.y + (to.y - from.y) * ratio;
    }

    /**
     * Callbacks for edit results. Slim steps and stroke segments are in image pixels.
     * onOperateFinish closes a brush stroke with its size and whether it left the target oval.
     */
    public interface SlimFaceOperateListener {
        void onSlimStep(boolean split, float radius, PointF start, PointF end);

        void onDrawStart();

        void onMoveStart();

        void onOperateFinish(float radius, boolean outOfBounds);

        void onStrokeSegment(PointF start, PointF end, float brushRadius);
    }
}

/*
 * Edits and draws two circles of equal radius, a source ("from") and a target ("to"), whose
 * positions are stored in image-frame coordinates and mirrored into screen coordinates through
 * transformHelper's offsets and display matrix. A touch inside either circle drags it: the screen
 * point follows the finger, is clamped inside the displayed image and is mapped back to frame
 * coordinates on each move. Any other touch goes to the base class, and the screen points are then
 * re-synced. onDraw paints both circles, a dashed line between them clipped outside the circles,
 * and an arrow at the target's edge. PatchDrawListener receives start, dragging, finish and
 * target-position callbacks. Paints, circlePath and arrowBitmap are created in initPaints on first
 * attach, before any drawing.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;

import app.face.landmark2.GeometryUtil;
import app.filter2.LineUtil;
import app.util.ScreenUtils;

public class PatchControlView extends BaseControlView {

    public boolean moved;
    /**
     * These say which circle the current gesture drags; touchDown clears the from flag when the
     * target is also hit.
     */
    public boolean touchingFromPoint;
    public boolean touchingToPoint;
    /**
     * Offset from the finger to the grabbed circle's centre, so the circle does not jump to the
     * finger.
     */
    public float dragOffsetX;
    public float dragOffsetY;
    /**
     * True from a circle grab until touchUp; while set, onDraw reports the target position when
     * the radius is small.
     */
    public boolean touchActive;
    public Path circlePath;
    public boolean initialized;
    public PatchDrawListener drawControlListener;
    public boolean dragging;
    public Bitmap arrowBitmap;
    /**
     * The frame points are the stored positions; the screen points are recomputed from them
     * whenever the transform may have changed.
     */
    public final PointF frameFromPoint = new PointF();
    public final PointF frameToPoint = new PointF();
    /**
     * Radius in frame units; the on-screen radius is this times getCurrentScale().
     */
    public float radius = 100f;
    public float opacity = 1f;
    public float feather = 0.7f;
    public final PointF fromScreenPoint = new PointF();
    public final PointF toScreenPoint = new PointF();
    /**
     * One array is reused for every onPointChanged(true, ...) call, so listeners receive the same
     * instance each time.
     */
    public final float[] pointBuffer = new float[2];
    public final Paint strokePaint = new Paint();
    public Paint dashPaint = new Paint();
    public Paint shadowPaint = new Paint();
    public DashPathEffect dashEffect;

    public PatchControlView(Context context) {
        super(context);
    }

    public PatchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Substituting y = m·x + k into (x-cx)² + (y-cy)² = r² gives a·x² + b·x + c = 0 with the a, b
     * and c below. The result always has two points. Example: centre (0,0), r 5, line y = x gives
     * a 2, b 0, c -25 and a discriminant of 200, so x = ±3.54 and the points are (3.54,3.54) and
     * (-3.54,-3.54).
     */
    public static PointF[] intersectLineCircle(PointF startPoint, PointF endPoint, PointF circleCenter, float radius) {
        PointF[] points = new PointF[2];
        LineUtil.Line line = new LineUtil.Line(startPoint, endPoint);

        if (line.hasSlope()) {
            if (line.slope != 0.0) {
                float a = (float) (Math.pow(line.slope, 2.0) + 1.0);
                float b = (float) (2.0 * (line.slope * line.intercept - line.slope * circleCenter.y - circleCenter.x));
                float c = (float) (Math.pow(circleCenter.x, 2.0) + Math.pow(line.intercept - circleCenter.y, 2.0) - Math.pow(radius, 2.0));

                float discriminant = (float) (Math.pow(b, 2.0) - 4.0f * a * c);
                // With no real root, the code falls back to the circle's top and bottom points.
                if (discriminant < 0) {
                    // no intersection
                    points[0] = new PointF(circleCenter.x, circleCenter.y - radius);
                    points[1] = new PointF(circleCenter.x, circleCenter.y + radius);
                } else {
                    float x1 = (float) ((-b + Math.sqrt(discriminant)) / (2.0 * a));
                    float y1 = (float) (line.slope * x1 + line.intercept);
                    points[0] = new PointF(x1, y1);

                    float x2 = (float) ((-b - Math.sqrt(discriminant)) / (2.0 * a));
                    float y2 = (float) (line.slope * x2 + line.intercept);
                    points[1] = new PointF(x2, y2);

                }
            } else {
                // horizontal
                points[0] = new PointF(circleCenter.x - radius, circleCenter.y);
                // Used for a zero slope; these points lie on the centre's row, which matches the
                // line only when it passes through the centre, as it does in drawArrow.
                points[1] = new PointF(circleCenter.x + radius, circleCenter.y);
            }
        } else {
            // vertical
            points[0] = new PointF(circleCenter.x, circleCenter.y - radius);
            points[1] = new PointF(circleCenter.x, circleCenter.y + radius);
        }
        return points;
    }

    public final Matrix arrowMatrix = new Matrix();

    private float getDrawRadius() {
        return radius * getCurrentScale();
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Screen points are refreshed first so the hit test matches the current zoom and pan.
        mapFramePointToScreen(fromScreenPoint, frameFromPoint);
        mapFramePointToScreen(toScreenPoint, frameToPoint);

        touchingFromPoint = GeometryUtil.distanceBetween(new PointF(x, y), fromScreenPoint) < getDrawRadius();
        touchingToPoint = GeometryUtil.distanceBetween(new PointF(x, y), toScreenPoint) < getDrawRadius();

        // The target is tested first, so where the circles overlap the target is grabbed. Clearing
        // drawToCircle hides the target's solid outline while it is dragged.
        if (touchingToPoint) {
            this.touchingFromPoint = false;
            this.touchActive = true;
            this.dragging = true;
            this.drawToCircle = false;
            this.dragOffsetX = toScreenPoint.x - x;
            this.dragOffsetY = toScreenPoint.y - y;
            if (this.drawControlListener != null) {
                this.drawControlListener.onStart();
            }
        } else if (touchingFromPoint) {
            this.touchActive = true;
            this.dragging = true;
            this.dragOffsetX = fromScreenPoint.x - x;
            this.dragOffsetY = fromScreenPoint.y - y;
            if (this.drawControlListener != null) {
                this.drawControlListener.onStart();
            }
        } else {
            // A touch that misses both circles goes to the base class, and since the transform may
            // change, the screen points are re-derived.
            super.touchDown(event);
            syncScreenPoints();
        }

        invalidate();

        return true;
    }


    @Override
    public void touchMove(MotionEvent event) {
        // Once a second finger is down, every move goes straight to transformView.
        if (pointerDown && transformView != null) {
            transformView.touchMove(event);
            return;
        }

        float x = event.getX();
        float y = event.getY();

        if (touchingFromPoint) {
            this.fromScreenPoint.set(x + dragOffsetX, y + dragOffsetY);
            // Clamping before mapping back keeps the stored frame point inside the image.
            clampToFrame(fromScreenPoint);
            mapScreenPointToFrame(frameFromPoint, fromScreenPoint);
        } else if (touchingToPoint) {
            this.toScreenPoint.set(x + dragOffsetX, y + dragOffsetY);
            clampToFrame(toScreenPoint);
            mapScreenPointToFrame(frameToPoint, toScreenPoint);
        } else {
            super.touchMove(event);
            syncScreenPoints();
        }
        invalidate();
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // A second finger ends any circle drag: onFinish only if a drag was active, then
        // onPointChanged(false, null) in any case.
        pointerDown = true;
        super.pointerDown(event);

        if (this.drawControlListener != null) {
            if (this.dragging) {
                this.drawControlListener.onFinish();
            }
            this.drawControlListener.onPointChanged(false, null);
        }
        this.dragging = false;
        syncScreenPoints();
        invalidate();
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        super.twoPointerMove(event);
        syncScreenPoints();
        invalidate();
    }

    @Override
    public void touchUp(MotionEvent event) {
        super.touchUp(event);
        this.moved = false;
        this.touchActive = false;

        // A single-finger circle drag ends by storing the final frame positions before notifying;
        // any other gesture only re-syncs from the frame points.
        if (!pointerDown && dragging && drawControlListener != null) {
            // 回调终点位置
            mapScreenPointToFrame(frameFromPoint, fromScreenPoint);
            mapScreenPointToFrame(frameToPoint, toScreenPoint);
            drawControlListener.onFinish();
            drawControlListener.onPointChanged(false, null);
        } else {
            syncScreenPoints();
        }
        pointerDown = false;
        // Restores the default drawing and drag state for the next gesture.
        drawToCircle = true;
        dragging = false;
        invalidate();
    }

    /**
     * Clamp the point to the actual total matrix on the scrren.
     *
     * @param point the point to be clamped
     */
    public final void clampToFrame(PointF point) {
        // Maps the image's corners (offset) and (offset + size) to screen space and keeps the
        // whole circle inside them. Example: left 0, right 1000 and screen radius 100 limit x to
        // 100..900. If the image is narrower than the circle, the left test runs last, so the
        // circle lines up with the left edge.
        Matrix susanooMatrix = transformHelper.getDisplayMatrix();
        float clampWidth = transformHelper.getImageWidth();
        float clampHeight = transformHelper.getImageHeight();

        float[] matrix = new float[]{
                transformHelper.getOffsetX(),
                transformHelper.getOffsetY(),
                (transformHelper.getOffsetX() + clampWidth),
                (transformHelper.getOffsetY() + clampHeight)
        };
        susanooMatrix.mapPoints(matrix);

        float left = matrix[0];
        float right = matrix[2];
        float top = matrix[1];
        float bottom = matrix[3];

        float pointRadius = radius * getCurrentScale();

        if (point.x + pointRadius > right) {
            point.x = right - pointRadius;
        }

        if (point.x - pointRadius < left) {
            point.x = left + pointRadius;
        }

        if (point.y + pointRadius > bottom) {
            point.y = bottom - pointRadius;
        }

        if (point.y - pointRadius < top) {
            point.y = top + pointRadius;
        }
    }

    public final void drawArrow(Canvas canvas) {
        // Intersects the from-to line with the target circle and keeps the intersection nearer the
        // source, which is the target's edge facing the source.
        PointF[] intersection = intersectLineCircle(fromScreenPoint, toScreenPoint, toScreenPoint, getDrawRadius());
        if (intersection.length == 2) {
            PointF point;
            if (GeometryUtil.distanceBetween(intersection[0], fromScreenPoint) < GeometryUtil.distanceBetween(intersection[1], fromScreenPoint)) {
                point = intersection[0];
            } else {
                point = intersection[1];
            }
            arrowMatrix.setTranslate(point.x, point.y);
            // The angle points from the target back toward the source, in the range 0..360.
            // Example: source directly left of the target gives atan2(0, negative) = 180, so the
            // bitmap turns 135° about its placement corner.
            float angle = angleBetween(fromScreenPoint, toScreenPoint);
            arrowMatrix.postRotate(angle - 45f, point.x, point.y);
            canvas.drawBitmap(arrowBitmap, arrowMatrix, strokePaint);
        }
    }

    /**
     * Frame to screen adds the offsets and then applies the display matrix; mapScreenPointToFrame
     * reverses this with the inverse matrix.
     */
    public void mapFramePointToScreen(PointF screenPoint, PointF framePoint) {
        Matrix susanooMatrix = transformHelper.getDisplayMatrix();
        float[] matrix = new float[]{
                framePoint.x + transformHelper.getOffsetX(),
                framePoint.y + transformHelper.getOffsetY()
        };
        susanooMatrix.mapPoints(matrix);

        screenPoint.x = matrix[0];
        screenPoint.y = matrix[1];
    }

    public float angleBetween(PointF center, PointF current) {
        float angle = (float) Math.toDegrees(Math.atan2(center.y - current.y, center.x - current.x));
        return angle < 0 ? angle + 360 : angle;
    }

    public final void initPaints() {
        setWillNotDraw(false);
        // Renders this view in software, which the BlurMaskFilter on shadowPaint relies on.
        setLayerType(LAYER_TYPE_SOFTWARE, strokePaint);
        circlePath = new Path();

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // dashPaint copies the white 3px stroke and adds 20-on, 10-off dashes; shadowPaint copies
        // that, turns black and blurs by 3, so it draws a soft outline beneath the white strokes.
        dashPaint = new Paint(strokePaint);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{20, 10}, 0));

        shadowPaint = new Paint(dashPaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        // Kept in a field because onDraw switches shadowPaint's effect between this and null.
        dashEffect = new DashPathEffect(new float[]{20, 10}, 0);
        shadowPaint.setPathEffect(dashEffect);

        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.patch_arrow2);

        invalidate();

        // Guards onAttachedToWindow, so reattaching does not rebuild paints or decode the bitmap
        // again.
        initialized = true;
    }

    public void syncScreenPoints() {
        mapFramePointToScreen(toScreenPoint, frameToPoint);
        mapFramePointToScreen(fromScreenPoint, frameFromPoint);
    }

    public void mapScreenPointToFrame(PointF framePoint, PointF screenPoint) {
        Matrix matrix = transformHelper.getInverseMatrix();
        float[] orderMatrix = new float[]{
                screenPoint.x,
                screenPoint.y
        };
        matrix.mapPoints(orderMatrix);
        framePoint.x = orderMatrix[0] - transformHelper.getOffsetX();
        framePoint.y = orderMatrix[1] - transformHelper.getOffsetY();
    }

    public float getFeather() {
        return feather;
    }

    public PointF getFrameFromPoint() {
        return frameFromPoint;
    }

    public PointF getFrameToPoint() {
        return frameToPoint;
    }

    public float getOpacity() {
        return opacity;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!initialized) {
            initPaints();
        }
    }

    /**
     * When false, the target circle's outlines are skipped; touchDown clears it for a target drag
     * and touchUp sets it again.
     */
    public boolean drawToCircle = true;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        strokePaint.setColor(Color.WHITE);
        circlePath.reset();
        circlePath.addCircle(fromScreenPoint.x, fromScreenPoint.y, getDrawRadius(), Path.Direction.CW);
        // Restores the dash that a previous frame's target-circle drawing may have removed.
        shadowPaint.setPathEffect(dashEffect);
        canvas.drawPath(circlePath, shadowPaint);

        canvas.drawCircle(fromScreenPoint.x, fromScreenPoint.y, getDrawRadius(), dashPaint);

        if (drawToCircle) {
            shadowPaint.setPathEffect(null);
            canvas.drawCircle(toScreenPoint.x, toScreenPoint.y, getDrawRadius(), shadowPaint);
            canvas.drawCircle(toScreenPoint.x, toScreenPoint.y, getDrawRadius(), strokePaint);
        }

        canvas.save();
        circlePath.reset();
        // An inverse winding path lets drawing happen only outside both circles, so the connecting
        // line stops at their edges.
        circlePath.setFillType(Path.FillType.INVERSE_WINDING);
        circlePath.addCircle(fromScreenPoint.x, fromScreenPoint.y, getDrawRadius(), Path.Direction.CCW);
        circlePath.addCircle(toScreenPoint.x, toScreenPoint.y, getDrawRadius(), Path.Direction.CCW);
        canvas.clipPath(circlePath);

        circlePath.reset();
        circlePath.setFillType(Path.FillType.WINDING);
        circlePath.moveTo(fromScreenPoint.x, fromScreenPoint.y);
        circlePath.lineTo(toScreenPoint.x, toScreenPoint.y);
        shadowPaint.setPathEffect(dashEffect);
        canvas.drawPath(circlePath, shadowPaint);

        canvas.drawLine(fromScreenPoint.x, fromScreenPoint.y, toScreenPoint.x, toScreenPoint.y, dashPaint);

        canvas.restore();

        // The arrow is drawn only when the circles do not overlap. Example: with a screen radius
        // of 50, centres 120 apart get an arrow and centres 90 apart do not.
        if (GeometryUtil.distanceBetween(fromScreenPoint, toScreenPoint) > getDrawRadius() * 2f) {
            drawArrow(canvas);
        }

        // Compares the frame-unit radius with 50dp in pixels and reports on every redraw while a
        // circle is held.
        if (touchActive && radius < ScreenUtils.dpToPx(50)) {
            if (drawControlListener != null) {
                pointBuffer[0] = toScreenPoint.x;
                pointBuffer[1] = toScreenPoint.y;
                drawControlListener.onPointChanged(true, pointBuffer);
            }
        }
        // Fires on every redraw during a circle drag, so its rate follows invalidate calls, not
        // touch events.
        if (dragging) {
            if (drawControlListener != null) {
                drawControlListener.onDragging();
            }
        }
    }

    public void setDrawToCircle(boolean drawToCircle) {
        this.drawToCircle = drawToCircle;
        invalidate();
    }

    public void setFeather(float feather) {
        this.feather = feather;
    }

    public void setFrameFromPoint(PointF point) {
        frameFromPoint.set(point.x, point.y);
        // Updates the screen point immediately but does not invalidate; a redraw needs a separate
        // call.
        mapFramePointToScreen(fromScreenPoint, frameFromPoint);
    }

    public void setFrameToPoint(PointF point) {
        frameToPoint.set(point.x, point.y);
        mapFramePointToScreen(toScreenPoint, frameToPoint);
    }

    public void setOnDrawControlListener(PatchDrawListener listener) {
        this.drawControlListener = listener;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setRadius(float radius) {
        // No invalidate here; the new radius appears on the next redraw.
        this.radius = radius;
    }

    public interface PatchDrawListener {
        void onStart();

        void onPointChanged(boolean enabled, float[] targetXY);

        void onDragging();

        void onFinish();
    }
}

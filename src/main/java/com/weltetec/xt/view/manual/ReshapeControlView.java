/*
 * Turns finger gestures on an image into reshape callbacks and draws a brush circle at the touch
 * point. A one-finger drag is converted to 0–1 image coordinates, with y flipped, and sent through
 * onMove as a pair from the previous point to the current one. For resize types, a two-finger
 * gesture goes through onScale with a ratio per move and the finger distance taken when the second
 * finger went down. touchX/touchY hold the view-space position used both for the circle and for
 * onPointChanged, and return to the view centre on release. reshapeStarted makes onReshapeBegin
 * fire once per gesture and is cleared on every path that ends one.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltetec.xt.enums.Reshape;

import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;

public class ReshapeControlView extends BaseControlView {

    public interface ReshapeListener {
        void onPointChanged(boolean touchDown, float[] touchPoint);  //触摸点（view 中坐标）

        void onReshapeStart();   //按下

        void onReshapeBegin();   //开始拖动或缩放

        void onMove(PointF lastPoint, PointF currentPoint);   // 0-1标准位置坐标

        void onScale(PointF midPoint, float scale, float oldDis);

        void onReshapeEnd();   //抬起
    }

    public interface GuideListener {
        void onGuideStart();

        void onGuideEnd();
    }

    public GuideListener guideListener;
    /**
     * Set on first finger down and cleared on final up; the delayed point notification fires only
     * while it is still true.
     */
    public boolean touching;

    /**
     * lastPoint is the previous drag point in normalized coordinates; midPoint is the latest
     * two-finger centre, also normalized.
     */
    public PointF lastPoint, midPoint;
    /**
     * Normalized finger distances: prevDistance is replaced on every two-finger move, while
     * baseDistance stays fixed from the second finger's down.
     */
    public float startDistance, prevDistance, baseDistance;

    public Paint strokePaint = new Paint(), fillPaint = new Paint();
    public boolean showCircle;
    public boolean drawRadius;

    /**
     * When true and the type is a resize type, two fingers scale and single-finger moves are
     * swallowed; when false, moves go to the base class.
     */
    public boolean canReshapeZoom = true;

    /**
     * True from onReshapeBegin until onReshapeEnd, so begin is not repeated within one gesture.
     */
    public boolean reshapeStarted;

    public Reshape reshapeType = Reshape.RESHAPE;
    public ReshapeListener reshapeListener;
    public float touchX, touchY;   //在view中坐标

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }

    public ReshapeControlView(Context context) {
        super(context);
    }

    public ReshapeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void resetCenterPoint() {
        // Run through post() from findTransformView so width and height are laid out; before
        // layout both are 0 and the circle would sit at the corner.
        touchX = getWidth() / 2f;
        touchY = getHeight() / 2f;
    }

    public void setReshapeType(Reshape reshapeType) {
        this.reshapeType = reshapeType;
    }

    public void setDrawRadius(boolean drawRadius) {
        this.drawRadius = drawRadius;
        invalidate();
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        handleTouchDown(event);
        super.touchDown(event);
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        handleTouchMove(event);
    }

    @Override
    public void pointerDown(MotionEvent event) {
        pointerDown = true;
        invalidate();
        // A second finger hides the point indicator and ends any one-finger drag already under
        // way, so it does not carry on into a two-finger gesture.
        if (reshapeListener != null && !Reshape.isResize(reshapeType)) {
            reshapeListener.onPointChanged(false, null);
        }
        if (guideListener != null) {
            guideListener.onGuideEnd();
        }
        if (reshapeStarted && reshapeListener != null) {
            reshapeStarted = false;
            reshapeListener.onReshapeEnd();
            super.pointerDown(event);
            return;
        }


        // Both distances start equal, so the first move's scale is relative to this down distance.
        if (Reshape.isResize(reshapeType) && canReshapeZoom) {
            PointF point1 = new PointF(event.getX(0), event.getY(0));
            point1 = toNormalizedPoint(point1);
            PointF point2 = new PointF(event.getX(1), event.getY(1));
            point2 = toNormalizedPoint(point2);
            startDistance = GeometryUtil.distanceBetween(point1, point2);
            prevDistance = startDistance;
            baseDistance = startDistance;
        } else {
            super.pointerDown(event);
        }
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (!Reshape.isResize(reshapeType)) {
            super.twoPointerMove(event);
            return;
        }
        if (reshapeListener != null && canReshapeZoom) {
            if (!reshapeStarted) {
                reshapeListener.onReshapeBegin();
                reshapeStarted = true;
            }

            //将触摸点归到 0-1的值
            PointF point1 = new PointF(event.getX(0), event.getY(0));
            point1 = toNormalizedPoint(point1);
            //Point 2
            PointF point2 = new PointF(event.getX(1), event.getY(1));
            point2 = toNormalizedPoint(point2);
            //求中心点
            midPoint = new PointF((point1.x + point2.x) / 2, (point1.y + point2.y) / 2);

            //双指缩放比例
            float scale = GeometryUtil.distanceBetween(point1, point2) / prevDistance;

            prevDistance = GeometryUtil.distanceBetween(point1, point2);
            reshapeListener.onScale(midPoint, scale, baseDistance);
        } else {
            super.twoPointerMove(event);
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (guideListener != null) {
            guideListener.onGuideStart();
        }
        // The count still includes the finger being lifted, so 2 means one of two fingers is
        // leaving, which ends a resize gesture.
        if (event.getPointerCount() == 2 && canReshapeZoom) {
            // 抬起的时候
            if (reshapeListener != null && Reshape.isResize(reshapeType)) {
                reshapeStarted = false;
                reshapeListener.onReshapeEnd();
            }
        } else {
            super.pointerUp(event);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        handleTouchUp(event);
        // Flags are cleared only after handleTouchUp, which reads pointerDown to decide whether to
        // send onReshapeEnd.
        pointerDown = false;
        reshapeStarted = false;
        touching = false;
        super.touchUp(event);
    }

    public final void findTransformView() {
        // Lets onDraw run for this view; the paints used by drawRadiusCircle are set up here on
        // every attach.
        setWillNotDraw(false);
        strokePaint.setColor(Color.parseColor("#ffffff"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(2.0f));
        fillPaint.setColor(Color.parseColor("#33FFFFFF"));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        post(this::resetCenterPoint);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRadiusCircle(canvas, touchX, touchY);
    }


    public void drawRadiusCircle(Canvas canvas, float xpos, float ypos) {
        if (Reshape.showRadiusReshape(reshapeType)) {
            if ((drawRadius || showCircle) && !pointerDown) {
                // Radius is getRadius() × view width × 2, e.g. 0.05 on a 1080 px view gives 108
                // px; fill then stroke give a translucent disc with a white outline, hidden while
                // a second finger is down.
                canvas.drawCircle(xpos, ypos, reshapeType.getRadius() * ReshapeControlView.this.getWidth() * 2, fillPaint);
                canvas.drawCircle(xpos, ypos, reshapeType.getRadius() * ReshapeControlView.this.getWidth() * 2, strokePaint);
            }
        }
    }

    public void setCanReshapeZoom(boolean canReshapeZoom) {
        this.canReshapeZoom = canReshapeZoom;
    }

    //view 坐标转为 0-1 坐标，y 轴翻转
    public final PointF toNormalizedPoint(PointF pointF) {
        float[] values = {pointF.x, pointF.y};
        // Maps the view point back through the inverse transform into image pixels, then subtracts
        // the offset and divides by the image size: mapped (250, 250) on a 1000×1000 image with
        // zero offset gives (0.25, 0.75).
        transformHelper.getInverseMatrix().mapPoints(values);
        float x = (values[0] - transformHelper.getOffsetX()) / transformHelper.getImageWidth();
        float y = 1 - ((values[1] - transformHelper.getOffsetY()) / transformHelper.getImageHeight());
        return new PointF(x, y);
    }


    private void notifyDelayedReshape() {
        // Runs 200 ms after down; it reports the point only if the finger is still down and no
        // second finger has joined.
        if (!pointerDown && touching) {
            reshapeListener.onPointChanged(true, new float[]{touchX, touchY});
        }
    }


    public void setOnReshapeListener(ReshapeListener reshapeListener) {
        this.reshapeListener = reshapeListener;
    }

    public void setOnGuideListener(GuideListener guideListener) {
        this.guideListener = guideListener;
    }


    //down
    public final void handleTouchDown(MotionEvent event) {
        // Records the down point in view space for the circle and in normalized space as
        // lastPoint, so the first move already has a starting point.
        touchX = event.getX();
        touchY = event.getY();
        drawRadius = true;
        touching = true;
        lastPoint = toNormalizedPoint(new PointF(event.getX(), event.getY()));  //按压也计算一次
        if (reshapeListener != null) {
            reshapeListener.onReshapeStart();
        }
        if (reshapeListener != null && !Reshape.isResize(reshapeType)) {
            // The delay keeps a brief tap from showing the point indicator.
            postDelayed(this::notifyDelayedReshape, 200);
        }
        invalidate();
    }

    //move
    public final void handleTouchMove(MotionEvent event) {
        // For resize types, or while two fingers are down, single-finger moves are ignored when
        // zoom is enabled and passed to the base class otherwise.
        if (Reshape.isResize(reshapeType) || pointerDown) {
            if (canReshapeZoom) return;
            super.touchMove(event);
            return;
        }
        if (reshapeListener != null) {
            if (!reshapeStarted) {
                reshapeListener.onReshapeBegin();
                reshapeStarted = true;
            }
            final PointF normalizedPoint = toNormalizedPoint(new PointF(event.getX(), event.getY()));   //坐标  [0-1]

            // Copies are passed so a listener cannot change lastPoint or the point reported next.
            reshapeListener.onMove(new PointF(lastPoint.x, lastPoint.y), new PointF(normalizedPoint.x, normalizedPoint.y));

            if (!Reshape.isResize(reshapeType)) {
                reshapeListener.onPointChanged(true, new float[]{event.getX(), event.getY()});
            }
            //更新上一个点
            lastPoint = toNormalizedPoint(new PointF(event.getX(), event.getY()));
            touchX = event.getX();
            touchY = event.getY();
            invalidate();
            return;
        }
        // Reached only when no listener is set.
        if (!canReshapeZoom) {
            super.touchMove(event);
        }
    }

    //up
    public final void handleTouchUp(MotionEvent event) {
        drawRadius = false;
        showCircle = false;
        touchX = getWidth() / 2f;
        touchY = getHeight() / 2f;
        // A resize gesture ends in pointerUp instead, and with a second finger down the drag was
        // already ended in pointerDown.
        if (reshapeListener != null && !Reshape.isResize(reshapeType) && !pointerDown) {
            reshapeListener.onReshapeEnd();
            reshapeListener.onPointChanged(false, new float[]{event.getX(), event.getY()});
        }
        invalidate();
    }
}

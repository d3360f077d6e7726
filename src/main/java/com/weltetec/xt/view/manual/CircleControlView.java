/*
 * Shows a circular area over an image as a white ring with a faint dark inner outline and a resize
 * icon on the ring, and lets one finger move or resize it. A touch that starts on the icon changes
 * radius by how far the finger moves from or toward the centre; any other touch inside the circle
 * drags the centre. The base class delivers touchDown, touchMove and touchUp, and a second finger
 * sets pointerDown, which freezes the gesture. The listener hears start, change and finish.
 * getIdentityCenterP and getRadius report the circle in image terms through transformHelper.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.util.BitmapUtil;

import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;

public class CircleControlView extends BaseControlView {
    /**
     * radius is in view pixels and clampRadius keeps it between this value and
     * EditConst.CIRCLE_MAX_RADIUS.
     */
    public final float minRadius = EditConst.CIRCLE_MIN_RADIUS;
    public float centerSize = ScreenUtils.dpToPx(26);
    public float radius = minRadius;
    /**
     * Finger-to-centre distance at the previous resize step; radius moves by the change in it.
     */
    public float lastDistance = 0;
    /**
     * Makes onStart fire once per drag; touchUp resets it.
     */
    public boolean dragStarted;
    public PointF centerP = new PointF();
    public PointF handlePoint = new PointF();
    /**
     * Finger position at the previous step, so each move applies only its own increment.
     */
    public PointF downPoint = new PointF();
    public PointF movePoint = new PointF();
    public CircleControlListener controlListener;
    public Bitmap iconBitmap;
    public Paint circlePaint = new Paint();
    public Paint shadowPaint = new Paint();
    public boolean movingCenter;
    public float strokeWidth = ScreenUtils.dpToPx(1.5f);
    public float strokeInset = ScreenUtils.dpToPx(1.5f) * 2;//内边界 =strokeWidth*2, 用来绘制第二条内描边，达到更好的描边效果
    public Rect srcRect = new Rect();
    public RectF dstRect = new RectF();
    public boolean showCircle = true;

    public CircleControlView(Context context) {
        super(context);
    }

    public CircleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on every attach. Centring is posted so it runs after layout, when getWidth and
     * getHeight are known.
     */
    public final void findTransformView() {
        setWillNotDraw(false);

        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
        // The shadow copies the stroke at twice its width, in black at alpha 50, and is drawn
        // first, under the white ring.
        shadowPaint = new Paint(circlePaint);
        shadowPaint.setStrokeWidth(strokeInset);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);
        post(this::centerView);

        loadIcon();
    }

    private void centerView() {
        centerP.set(getWidth() / 2f, getHeight() / 2f);
        updateHandle();
        invalidate();
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        // The hit test runs before the base class sees the event, and its result says whether the
        // gesture is claimed.
        boolean touchDown = onDownEvent(event);
        super.touchDown(event);
        return touchDown;
    }

    @Override
    public void touchMove(MotionEvent event) {
        onMoveEvent(event);
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // pointerDown halts onMoveEvent and suppresses onFinish until touchUp clears it.
        pointerDown = true;
    }

    @Override
    public void pointerUp(MotionEvent event) {
    }

    @Override
    public void touchUp(MotionEvent event) {
        if (controlListener != null && !pointerDown) {
            controlListener.onFinish();
        }
        dragStarted = false;
        pointerDown = false;
        super.touchUp(event);
    }

    @Override
    public void recycle() {
        // Paired with loadIcon on attach, which decodes the icon again when this bitmap has been
        // recycled.
        BitmapUtil.recycleBitmap(iconBitmap);
        iconBitmap = null;
    }

    public PointF getCenterP() {
        return centerP;
    }

    /**
     * Centre as fractions of the image width and height.
     */
    public PointF getIdentityCenterP() {
        return toImagePoint(centerP);
    }

    public float getRadius() {
        // Radius converted from view pixels to image pixels by the inverse display matrix.
        return transformHelper.getInverseMatrix().mapRadius(radius);
    }

    public interface CircleControlListener {
        void onStart();

        void onChange();

        void onFinish();
    }

    public void setCircleP(PointF pointF) {
        // null resets the circle to the view centre. Otherwise the given object is kept, not
        // copied, and later drags change it in place.
        if (pointF == null) {
            centerP = new PointF(getWidth() / 2f, getHeight() / 2f);
        } else {
            centerP = pointF;
        }
        updateHandle();
        invalidate();
    }

    public void setControlListener(CircleControlListener controlListener) {
        this.controlListener = controlListener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        clampRadius();
        updateHandle();
        invalidate();
    }

    public final void clampRadius() {
        if (radius < minRadius) {
            radius = minRadius;
        } else if (radius > EditConst.CIRCLE_MAX_RADIUS) {
            radius = EditConst.CIRCLE_MAX_RADIUS;
        }
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!showCircle) {
            return;
        }
        // Both passes use radius - strokeInset, so the ring sits inside the nominal radius.
        canvas.drawCircle(centerP.x, centerP.y, radius - strokeInset, shadowPaint);
        canvas.drawCircle(centerP.x, centerP.y, radius - strokeInset, circlePaint);
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            int ww = iconBitmap.getWidth();
            int hh = iconBitmap.getHeight();
            srcRect.set(0, 0, ww, hh);
            float x = handlePoint.x;
            float y = handlePoint.y;
            float hw = ww * 0.5f;
            float hh2 = hh * 0.5f;
            dstRect.set(x - hw, y - hh2, x + hw, y + hh2);
            canvas.drawBitmap(iconBitmap, srcRect, dstRect, circlePaint);
        }
    }

    public final boolean onDownEvent(MotionEvent event) {
        float x1 = event.getX();
        float y1 = event.getY();
        // Touches up to 10dp outside the radius are accepted. Only a touch on the icon square
        // resizes, and lastDistance starts at the finger's distance so the first move measures
        // from there.
        if (!inCircle(x1, y1)) {
            return false;
        }

        downPoint.set(x1, y1);
        movingCenter = hitHandle(x1, y1);
        if (movingCenter) {
            lastDistance = GeometryUtil.distanceBetween(downPoint, centerP);
        }
        return true;
    }

    /**
     * Square of side centerSize (26dp) centred on handlePoint.
     */
    public final boolean hitHandle(float x, float y) {
        float x0 = handlePoint.x - centerSize / 2f;
        float y0 = handlePoint.y - centerSize / 2f;
        float x1 = handlePoint.x + centerSize / 2f;
        float y1 = handlePoint.y + centerSize / 2f;

        return x >= x0
                && x <= x1
                && y >= y0
                && y <= y1;
    }

    public final void loadIcon() {
        if (iconBitmap == null || iconBitmap.isRecycled()) {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.retract_btn_adjust);
        }
    }

    /**
     * Puts the icon on the drawn ring at 60° below the horizontal on the right, offset (r/2,
     * r·cos30°) from the centre. Example: a ring radius of 100 gives (+50, +86.6).
     */
    public final void updateHandle() {
        float handleRadius = radius - strokeInset;
        float edge = handleRadius;
        float height = (float) (edge * Math.cos(Math.toRadians(30)));
        handlePoint.set(centerP.x + edge / 2f, centerP.y + height);
    }

    public final void onMoveEvent(MotionEvent event) {
        if (pointerDown) {
            return;
        }
        // controlListener is called here without a null check, so it has to be set before the
        // first drag.
        if (!dragStarted) {
            controlListener.onStart();
            dragStarted = true;
        }
        movePoint.set(event.getX(), event.getY());
        if (movingCenter) {
            float distance = GeometryUtil.distanceBetween(centerP, movePoint);
            // Within minRadius of the centre the step only records the distance and leaves radius
            // unchanged.
            if (distance < minRadius) {
                lastDistance = distance;
                return;
            }
            // The icon sits lower right, so moving away from the centre grows the circle; the sign
            // flips only while the finger is both left of and above the centre. Example:
            // lastDistance 100 and distance 110 below right add 10 to radius.
            if (movePoint.x < centerP.x && movePoint.y < centerP.y) {
                radius -= distance - lastDistance;
            } else {
                radius += distance - lastDistance;
            }
            lastDistance = distance;
            clampRadius();
        } else {
            float dx = movePoint.x - downPoint.x;
            float dy = movePoint.y - downPoint.y;
            centerP.set(centerP.x + dx, centerP.y + dy);
            clampCenter();
        }
        downPoint.set(movePoint.x, movePoint.y);
        controlListener.onChange();
        updateHandle();
        invalidate();
    }

    /**
     * Keeps the centre inside the view, with x in 0..width-1 and y in 0..height-1; the circle
     * itself may still extend past the edges.
     */
    public final void clampCenter() {
        if (centerP.x < 0) {
            centerP.x = 0;
        } else if (centerP.x >= getWidth()) {
            centerP.x = getWidth() - 1;
        }

        if (centerP.y < 0) {
            centerP.y = 0;
        } else if (centerP.y >= getHeight()) {
            centerP.y = getHeight() - 1;
        }
    }

    public final boolean inCircle(float x, float y) {
        PointF pointX = new PointF(x, y);
        float distance = GeometryUtil.distanceBetween(pointX, centerP);
        return distance < radius + ScreenUtils.dpToPx(10);
    }

    /**
     * Inverse display matrix, minus the offset, divided by the image size. Example: an 800 by 600
     * image with offset 0 and a point mapped to (200, 150) gives (0.25, 0.25).
     */
    public final PointF toImagePoint(PointF viewPoint) {
        float[] tmpPoint = new float[2];
        tmpPoint[0] = viewPoint.x;
        tmpPoint[1] = viewPoint.y;
        transformHelper.getInverseMatrix().mapPoints(tmpPoint);
        float x = tmpPoint[0];
        float y = tmpPoint[1];
        float ix = (x - transformHelper.getOffsetX()) / transformHelper.getImageWidth();
        float iy = (y - transformHelper.getOffsetY()) / transformHelper.getImageHeight();
        return new PointF(ix, iy);
    }
}

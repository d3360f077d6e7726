/*
 * Path-based counterpart of the mask control view. Single-finger touches move the brush position,
 * and each touch down resets currentPath; two-finger gestures go to transformView. isMoved, not a
 * started flag, decides whether the listener's one callback, onFinish, fires when a second finger
 * lands or on lift. There is no bitmap and no preview. findTransformView prepares the paints and
 * image bounds on attach, with a null xfermode.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.view.manual.BaseControlView;

public class BaseMaskView extends BaseControlView {

    public boolean isTouching;
    public boolean isMoved;

    public Path currentPath = new Path();

    public Paint paint = new Paint();

    public float radius = EditConst.RESHAPE_FREEZE_DEFAULT;
    public int color = Color.parseColor("#735df0");
    public PorterDuffXfermode eraseXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * Null leaves the paint in normal source-over blending.
     */
    public PorterDuffXfermode maskXfermode = null;

    public MaskListener listener;

    public float downX;
    public float downY;
    public float lastX;
    public float lastY;

    public Paint circlePaint = new Paint();
    public boolean showRadius;
    public PointF lastPoint = new PointF();
    public Rect bounds = new Rect();
    public RectF mappedBounds = new RectF();

    public BaseMaskView(Context context) {
        super(context);
    }

    public BaseMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        if (transformView != null) {
            transformView.touchDown(event);
        }
        isTouching = true;
        // Each touch down starts a new path in the same Path object that getCurrentPath hands out.
        currentPath.reset();
        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();
        lastPoint = new PointF(event.getX(), event.getY());
        invalidate();
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        // Without a transformView, moves during a two-finger gesture still update the brush
        // position.
        if (pointerDown && transformView != null) {
            transformView.touchMove(event);
        } else {
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
        }
    }

    @Override
    public void pointerDown(MotionEvent event) {
        pointerDown = true;
        if (transformView != null) {
            transformView.pointerDown(event);
        }
        // A second finger finishes a stroke that had moved, and clearing isMoved keeps touchUp
        // from reporting it again.
        if (isMoved && listener != null) {
            listener.onFinish();
        }
        isMoved = false;
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (transformView != null) {
            transformView.twoPointerMove(event);
            invalidate();
        }
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (transformView != null) {
            transformView.pointerUp(event);
        }
    }

    /**
     * Unlike the control view, pointerDown is cleared before onFinish is checked. So when
     * transformView exists, the check depends only on isMoved.
     */
    @Override
    public void touchUp(MotionEvent event) {
        isTouching = false;
        if (transformView != null) {
            pointerDown = false;
            transformView.touchUp(event);
        }
        if (!pointerDown && isMoved && listener != null) {
            listener.onFinish();
        }
        isMoved = false;
        postDelayed(this::invalidate, 10);
    }

    public final void findTransformView() {
        if (transformView != null) {
            // The displayed image rectangle in view pixels: the padding offset plus the scaled
            // size.
            bounds.set((int) transformHelper.getPaddingX(), (int) transformHelper.getPaddingY(),
                    (int) (transformHelper.getScaledWidth() + transformHelper.getPaddingX()),
                    (int) (transformHelper.getScaledHeight() + transformHelper.getPaddingY()));
        }
        paint.setColor(color);
        paint.setStrokeWidth(radius);
        paint.setXfermode(maskXfermode);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(radius);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#80ffffff"));
        // Clears the skip-drawing flag so the view's draw methods are called.
        setWillNotDraw(false);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Unlike the control view, the circle is drawn at plain radius/2, and also while a finger
        // is down.
        if (showRadius) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2f, circlePaint);
        }
    }

    public Path getCurrentPath() {
        return currentPath;
    }

    public Paint getPaint() {
        return paint;
    }

    public float getRadius() {
        return radius;
    }

    public void setDrawRadius(boolean draw) {
        showRadius = draw;
        invalidate();
    }

    public void setOnDrawListener(MaskListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public interface MaskListener {

        void onFinish();
    }
}

/*
 * Base for brush-mask overlays. A single finger updates the brush position and touch flags, while
 * a second finger hands the gesture to transformView for pan and zoom. Subclasses supply drawMask,
 * which onDraw calls, and can paint into maskBitmap through maskCanvas once createMaskBitmap has
 * sized it to the view. The listener gets onDrawStart at touch down, a delayed preview request,
 * onDrawPreview(false) when the stroke ends or a second finger lands, and onFinish only while
 * hasStarted is true.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.util.BitmapUtil;
import com.weltetec.xt.view.manual.BaseControlView;

import app.face.landmark2.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMaskControlView extends BaseControlView {

    public boolean isTouching;

    public Bitmap maskBitmap;
    public Paint paint = new Paint();
    public Paint dimPaint = new Paint();
    public Canvas maskCanvas;
    /**
     * Serves as the stroke width and as the diameter of the cursor and radius circles, which are
     * drawn at radius/2.
     */
    public float radius = EditConst.RESHAPE_FREEZE_DEFAULT;
    public int color = Color.parseColor("#febd5d");
    public PorterDuffXfermode eraseXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * DST_OVER paints only where the mask is still transparent, so overlapping passes of a stroke
     * do not build up color; DST_OUT clears the mask where it draws.
     */
    public PorterDuffXfermode drawOverXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

    public MaskControlListener listener;

    public float downX;
    public float downY;
    public float lastX;
    public float lastY;

    public Paint circlePaint = new Paint();
    public Paint cursorPaint = new Paint();
    public boolean showRadius;
    public boolean hasStarted;
    public PointF lastPoint = new PointF();
    public Rect bounds = new Rect();
    public RectF mappedBounds = new RectF();
    public boolean visible = true;
    public final int pointLimit = 50;
    public List<PointF> currentPoints = new ArrayList<>();

    public BaseMaskControlView(Context context) {
        super(context);
    }

    public BaseMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void sendPreview() {
        // Runs 200ms after touch down and checks the flags again, so a quick lift or a second
        // finger in that time cancels the preview.
        if (!pointerDown && isTouching) {
            listener.onDrawPreview(true, new float[]{lastX, lastY});
        }
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        if (transformView != null) {
            // The transform view also sees the first finger, so it has a starting point if a
            // second finger turns the touch into a pinch or pan.
            transformView.touchDown(event);
        }
        isTouching = true;
        currentPoints.clear();
        downX = event.getX();
        downY = event.getY();
        lastX = event.getX();
        lastY = event.getY();
        lastPoint = new PointF(event.getX(), event.getY());
        if (listener != null) {
            listener.onDrawStart();
            // Show the preview only if the finger stays down for a moment.
            postDelayed(this::sendPreview, 200);
        }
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
        if (listener != null) {
            // A second finger ends any started stroke at once. Clearing hasStarted keeps touchUp
            // from finishing it again.
            if (hasStarted) {
                listener.onFinish();
            }
            listener.onDrawPreview(false, null);
        }
        hasStarted = false;
        invalidate();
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

    @Override
    public void touchUp(MotionEvent event) {
        isTouching = false;
        // After a two-finger gesture pointerDown is still set here, so neither onFinish nor the
        // preview update fires on the last lift. It is cleared below only when a transformView
        // exists.
        if (!pointerDown && hasStarted && listener != null) {
            listener.onFinish();
        }
        if (listener != null && !pointerDown) {
            listener.onDrawPreview(false, new float[]{event.getX(), event.getY()});
        }
        if (transformView != null) {
            pointerDown = false;
            transformView.touchUp(event);
        }
        hasStarted = false;
        invalidate();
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
        paint.setXfermode(drawOverXfermode);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        circlePaint = new Paint();
        circlePaint.setStrokeWidth(radius);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.parseColor("#80ffffff"));
        // Alpha 178 of 255, about 70 percent opacity.
        dimPaint.setAlpha(178);
        // Clears the skip-drawing flag so onDraw, and through it drawMask, is actually called.
        setWillNotDraw(false);
    }

    public abstract void drawMask();

    @Override
    public void recycle() {
        BitmapUtil.recycleBitmap(maskBitmap);
    }

    public boolean isTouchOutOfRange(float x, float y) {
        // Once the finger is 20 px or more from lastPoint with one finger down, lastPoint is
        // nulled. Every later call then returns true until the next touchDown sets it again.
        if (lastPoint == null) {
            return true;
        }
        if (!(GeometryUtil.distanceBetween(lastPoint, new PointF(x, y)) < 20) && !pointerDown) {
            lastPoint = null;
            return true;
        }
        return false;
    }

    public void drawCursorCircle(Canvas canvas, float x, float y) {
        if (isTouching && !pointerDown) {
            canvas.drawCircle(x, y, radius / 2f, cursorPaint);
        }
    }

    public float[] toImageCoords(float[] vertices) {
        // Inverts the fit matrix on each call and maps the x,y pairs in place, so the caller's
        // array is overwritten and returned.
        Matrix matrix = new Matrix();
        transformHelper.getFitMatrix().invert(matrix);
        matrix.mapPoints(vertices);
        return vertices;
    }

    public float[] toViewCoords(float[] vertices) {
        transformHelper.getFitMatrix().mapPoints(vertices);
        return vertices;
    }

    public void createMaskBitmap() {
        // Does nothing while a valid bitmap exists, transformHelper is missing or the size is
        // zero. The bitmap takes the view size, not the image size.
        if (BitmapUtil.isBitmapValid(maskBitmap)) {
            return;
        }
        if (transformHelper == null) {
            return;
        }
        int width = transformHelper.viewWidth;
        int height = transformHelper.viewHeight;
        if (width > 0 && height > 0) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }
    }

    public boolean hasMaskBitmap() {
        return BitmapUtil.isBitmapValid(maskBitmap);
    }

    public void setDownPosition(float x, float y) {
        downX = x;
        downY = y;
    }

    public void updateMappedBounds() {
        // Maps the top-left and bottom-right corners as two x,y points through the fit matrix.
        float[] boundsFloat = new float[4];
        boundsFloat[0] = bounds.left;
        boundsFloat[1] = bounds.top;
        boundsFloat[2] = bounds.right;
        boundsFloat[3] = bounds.bottom;
        transformHelper.getFitMatrix().mapPoints(boundsFloat);
        mappedBounds.set(boundsFloat[0], boundsFloat[1], boundsFloat[2], boundsFloat[3]);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findTransformView();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawMask();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so it sits on top; with radius 40 the circle's radius is 24.
        if (showRadius && !isTouching) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2f * 1.2f, circlePaint);
        }
    }

    public Bitmap getCanvasBitmap() {
        return maskBitmap;
    }

    public int getColor() {
        return color;
    }

    public List<PointF> getCurrentPointFList() {
        return currentPoints;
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

    public void setOnDrawControlListener(MaskControlListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public interface MaskControlListener {

        void onDrawStart();

        void onDrawEnd();

        void onFinish();

        void onStart();

        void onDrawPreview(boolean show, float[] point);
    }
}

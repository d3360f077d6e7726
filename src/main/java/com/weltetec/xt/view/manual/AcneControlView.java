/*
 * Draws a circular brush cursor under the finger and reports the touch to an AcneClickListener.
 * The listener gets onPress when a finger lands and onMove with raw view coordinates while a
 * single finger moves. It gets onMove(null) whenever a second finger appears or the gesture ends
 * or is cancelled, and onRelease with a normalized image point on a single-finger lift. Each touch
 * callback first calls the base class, which forwards the event to the enclosing TransformView,
 * then updates lastX, lastY and the pressed and pointerDown flags that onDraw reads. A separate
 * square offscreen bitmap, created by ensureBitmap, receives a centred ring when drawCenterCircle
 * is set.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.filter.round.MagnifierRenderer;
import app.util.ScreenUtils;
import com.weltetec.xt.util.BitmapUtil;

public class AcneControlView extends BaseControlView {

    /**
     * Set only when a listener exists at touch down; together with pointerDown it decides whether
     * drawCursor paints anything.
     */
    public boolean pressed;
    public boolean drawCenterCircle;
    /**
     * Cursor radius in view pixels; every circle is drawn at radius minus shadowStrokeWidth so the
     * wide shadow stroke stays inside it.
     */
    public float radius;

    /**
     * Offscreen square bitmap and its canvas, both assigned together in ensureBitmap; canvas is
     * non-null only after that call, which onDraw relies on before reading the bitmap size.
     */
    public Bitmap bitmap;
    public Canvas canvas;

    public float strokeWidth = ScreenUtils.dpToPx(1.5f);
    public float shadowStrokeWidth = ScreenUtils.dpToPx(1.5f) * 2;

    public Paint borderPaint;
    public Paint fillPaint;
    public Paint shadowPaint;

    public AcneClickListener clickListener;

    public AcneControlView(Context context) {
        this(context, null);
    }

    public AcneControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        super.touchDown(event);
        if (clickListener != null) {
            // pressed stays false without a listener, so the cursor is never drawn in that case.
            pressed = true;
            clickListener.onPress();
        }
        updateTouchPosition(event, true);
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        updateTouchPosition(event, true);
    }

    @Override
    public void pointerDown(MotionEvent event) {
        // Set before forwarding so later move and release callbacks treat the rest of this gesture
        // as multi-touch; it is cleared only in finishTouch or touchCancel.
        pointerDown = true;
        super.pointerDown(event);
        if (clickListener != null) {
            // A null position tells the listener to stop following the finger once a second
            // pointer is down.
            clickListener.onMove(null);
        }
        invalidate();
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        super.twoPointerMove(event);
    }

    @Override
    public void pointerUp(MotionEvent event) {
        if (clickListener != null) {
            clickListener.onMove(null);
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        super.touchUp(event);
        // The lift position is stored first so finishTouch reports where the finger left, not the
        // last move.
        updateTouchPosition(event, true);
        finishTouch();
    }

    @Override
    public void touchCancel(MotionEvent event) {
        super.touchCancel(event);
        if (clickListener != null) {
            clickListener.onMove(null);
        }
        pressed = false;
        pointerDown = false;
        invalidate();
    }

    public final void initPaints() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#33FFFFFF"));

        // Copies borderPaint's anti-aliasing and stroke style, then widens the stroke and makes it
        // black at alpha 50 of 255 to form a soft outline under the white ring.
        shadowPaint = new Paint(borderPaint);
        shadowPaint.setStrokeWidth(shadowStrokeWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);
    }

    @Override
    public void recycle() {
        BitmapUtil.recycleBitmap(bitmap);
    }

    /**
     * Converts a view point into image fractions: the point is mapped through the inverse fit
     * matrix, the padding is removed, and the result is divided by the scaled image size, with y
     * flipped so 0 is the bottom edge. For example, a mapped point (540, 300) with padding (40,
     * 100) and scaled size 1000 by 800 gives (0.5, 1 - 200/800) = (0.5, 0.75). Returns null when
     * no transform helper has been set.
     */
    public final float[] mapToNormalized(float x, float y) {
        if (transformHelper == null) {
            return null;
        }
        float[] resultPoints = new float[]{x, y};
        transformHelper.getFitInverseMatrix().mapPoints(resultPoints);
        float imageX = resultPoints[0] - transformHelper.getPaddingX();
        float imageY = resultPoints[1] - transformHelper.getPaddingY();

        float normalizedX = imageX / transformHelper.getScaledWidth();
        float normalizedY = 1.0f - imageY / transformHelper.getScaledHeight();
        return new float[]{normalizedX, normalizedY};
    }

    /**
     * Scales radius by the inverse fit matrix; needs transformHelper to be set.
     */
    public float getScreenRadius() {
        return transformHelper.getFitInverseMatrix().mapRadius(radius);
    }

    public void drawCursor(Canvas canvas, float centerX, float centerY) {
        // Three passes at the same radius: a wide dark stroke, the white ring over it, then a
        // translucent white fill.
        if (pressed && !pointerDown) {
            canvas.drawCircle(centerX, centerY, radius - shadowStrokeWidth, shadowPaint);
            canvas.drawCircle(centerX, centerY, radius - shadowStrokeWidth, borderPaint);
            canvas.drawCircle(centerX, centerY, radius - shadowStrokeWidth, fillPaint);
        }
    }

    public final void finishTouch() {
        // onRelease fires only for single-finger gestures; its argument can be null when no
        // transform helper is set.
        if (clickListener != null && !pointerDown) {
            float[] normalizedCenter = mapToNormalized(lastX, lastY);
            clickListener.onRelease(normalizedCenter);
            clickListener.onMove(null);
        }
        pressed = false;
        pointerDown = false;
        invalidate();
    }

    public void ensureBitmap() {
        // Recreates the bitmap and rebinds canvas whenever BitmapUtil reports it invalid, so it
        // can be called before each use.
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            bitmap = Bitmap.createBitmap(MagnifierRenderer.magnifyWidth, MagnifierRenderer.magnifyWidth, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    /**
     * Moves the cursor without notifying the listener.
     */
    public void setLastPosition(float x, float y) {
        this.lastX = x;
        this.lastY = y;
        invalidate();
    }

    public final void updateTouchPosition(MotionEvent event, boolean invalidate) {
        lastX = event.getX();
        lastY = event.getY();
        // The listener receives view coordinates here, not normalized ones, and nothing after a
        // second finger has come down.
        if (clickListener != null && !pointerDown) {
            clickListener.onMove(new float[]{lastX, lastY});
        }
        if (invalidate) {
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCursor(canvas, lastX, lastY);
        if (drawCenterCircle && this.canvas != null) {
            // Clears the offscreen bitmap so only the fresh ring is visible in it.
            this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            float centerX = bitmap.getWidth() / 2f;
            float centerY = bitmap.getHeight() / 2f;
            this.canvas.drawCircle(centerX, centerY, radius - shadowStrokeWidth, shadowPaint);
            this.canvas.drawCircle(centerX, centerY, radius - shadowStrokeWidth, borderPaint);

            // Clearing the view canvas also removes the cursor drawn at the top of this method,
            // leaving only the centred circle.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - shadowStrokeWidth, shadowPaint);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - shadowStrokeWidth, borderPaint);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - shadowStrokeWidth, fillPaint);
        }
    }

    /**
     * Returns the bitmap centre when no helper is set, otherwise the last touch point mapped
     * through the inverse fit matrix.
     */
    private PointF getMagnifyCenter() {
        if (transformHelper == null) {
            return new PointF(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        transformHelper.getDisplayRect();
        float[] points = new float[]{lastX, lastY};
        transformHelper.getFitInverseMatrix().mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    public void setDrawCenterCircle(boolean drawCenterCircle) {
        this.drawCenterCircle = drawCenterCircle;
        invalidate();
    }

    public void setOnAcneClickListener(AcneClickListener l) {
        this.clickListener = l;
    }

    public interface AcneClickListener {
        void onPress();

        void onMove(float[] normalizedCenter);

        void onRelease(float[] normalizedCenter);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }
}

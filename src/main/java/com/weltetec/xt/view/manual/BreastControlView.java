/*
 * Shows a circle the user moves by dragging inside it and resizes by dragging a zoom icon on its
 * lower right rim, keeping center and radius in view pixels. initWithSize must run once before
 * use: it creates the paints, icon, touch point and centre, and until then onDraw draws nothing. A
 * touch starts scaling mode on the icon, dragging mode inside the circle, or is refused elsewhere;
 * handleTouchMove then changes radius or center and redraws. The listener hears onInit,
 * onDragStart, onChanged on each change, and onDragEnd. getCurrentImagePos converts the circle
 * into image coordinates through the transform helper.
 */
package com.weltetec.xt.view.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.face.contour.PointGeometry;
import app.util.ScreenUtils;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.video.BoobsEditInfo;

public class BreastControlView extends BaseControlView {

    /**
     * Radius limits in view pixels: at most half the screen width, and at least
     * EditConst.CIRCLE_MIN_RADIUS, which is also the starting radius.
     */
    public final float maxRadius = ScreenUtils.getScreenWidth() / 2f;
    public final float minRadius = EditConst.CIRCLE_MIN_RADIUS;

    public PointF center;
    /**
     * Mode flags chosen at touch down; handleTouchMove tests scaling first, so it wins if both are
     * set.
     */
    public boolean dragging;
    public boolean scaling;
    public PointF lastTouch;
    /**
     * Distance from the centre to the finger at the previous scaling step.
     */
    public float lastDistance;

    public float strokeWidth = ScreenUtils.dpToPx(1.5f);
    public float shadowStrokeWidth = ScreenUtils.dpToPx(1.5f) * 2;

    public Paint paint;
    public Paint shadowPaint;
    public Bitmap zoomIcon;
    /**
     * Centre of the drawn zoom icon, recomputed by updateZoomIconPos after changes to center or
     * radius.
     */
    public PointF zoomIconPos;

    public boolean showGuidelines = true;

    public BreastControlListener controlListener;

    public float radius;

    public int sizeWidth;
    public int sizeHeight;

    public Context context;
    /**
     * Set at the end of initView; guards onDraw and makes later initWithSize calls no-ops.
     */
    public boolean initialized;

    public BreastControlView(Context context) {
        super(context);
        zoomIconPos = new PointF();
        this.context = context;
    }

    @Override
    public boolean touchDown(MotionEvent event) {
        // The forwarded result is ignored; only this view's own hit test decides whether the
        // gesture is kept.
        super.touchDown(event);
        return handleTouchDown(event);
    }

    @Override
    public void touchMove(MotionEvent event) {
        handleTouchMove(event);
    }

    @Override
    public void pointerDown(MotionEvent event) {

    }

    @Override
    public void twoPointerMove(MotionEvent event) {

    }

    @Override
    public void pointerUp(MotionEvent event) {
        // Also fires when a second finger lifts, so one gesture can report onDragEnd more than
        // once.
        if (controlListener != null) {
            controlListener.onDragEnd();
        }
    }

    @Override
    public void touchUp(MotionEvent event) {
        super.touchUp(event);
        if (controlListener != null) {
            controlListener.onDragEnd();
        }
    }

    public void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        shadowPaint = new Paint(paint);
        shadowPaint.setStrokeWidth(shadowStrokeWidth);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(50);

        zoomIcon = BitmapFactory.decodeResource(getResources(), R.drawable.retract_btn_adjust);
        lastTouch = new PointF();
        // The centre starts in the middle of the size passed to initWithSize, with the minimum
        // radius.
        center = new PointF(sizeWidth / 2f, sizeHeight / 2f);
        radius = minRadius;
        updateZoomIconPos();

        if (controlListener != null) {
            controlListener.onInit();
        }

        initialized = true;
    }

    public final boolean handleTouchDown(MotionEvent event) {
        // The icon is tested before the circle, so a press where they overlap resizes rather than
        // moves.
        if (isOnZoomIcon(event.getX(), event.getY())) {
            scaling = true;
            // The scaling path returns here, so onChanged is not sent at the start of a resize.
            lastDistance = PointGeometry.distanceXY(center.x, center.y, event.getX(), event.getY());
            if (controlListener != null) {
                controlListener.onDragStart();
            }
            return true;
        } else {
            scaling = false;
        }
        if (!isInCircle(event.getX(), event.getY())) {
            dragging = false;
            // Returning false refuses the down, so the rest of this gesture does not reach this
            // view.
            return false;
        } else {
            lastTouch.set(event.getX(), event.getY());
            dragging = true;
            if (controlListener != null) {
                controlListener.onDragStart();
            }
        }
        if (controlListener != null) {
            controlListener.onChanged();
        }
        return true;
    }

    public final void handleTouchMove(MotionEvent event) {
        if (scaling) {
            float distance = PointGeometry.distanceXY(center.x, center.y, event.getX(), event.getY());
            // The radius grows by the ratio of finger distances from the centre: a radius of 100
            // with the finger moving from 120 to 150 away becomes 125, then is clamped to the min
            // and max radius.
            radius *= distance / lastDistance;
            radius = Math.max(minRadius, Math.min(maxRadius, radius));
            lastTouch.set(event.getX(), event.getY());
            lastDistance = distance;
            dragging = false;
        } else if (dragging) {
            float diffX = event.getX() - lastTouch.x;
            float diffY = event.getY() - lastTouch.y;
            center.set(center.x + diffX, center.y + diffY);
            // The centre is kept inside the view bounds, though the circle itself may extend past
            // them.
            center.x = Math.max(0, Math.min(getWidth(), center.x));
            center.y = Math.max(0, Math.min(getHeight(), center.y));
            lastTouch.set(event.getX(), event.getY());
        }
        // Sent on every move, even when neither mode is active.
        if (controlListener != null) {
            controlListener.onChanged();
        }
        updateZoomIconPos();
        invalidate();
    }

    private int getZoomIconLeft() {
        // The icon hit box is centred at 60 degrees below and right of the centre on the full
        // radius: the x offset is radius times 0.5 and the y offset is radius times sin 60.
        return (int) (center.x + radius * Math.cos(Math.PI / 3) - zoomIcon.getWidth() / 2f);
    }

    private int getZoomIconTop() {
        return (int) (center.y + radius * Math.sin(Math.PI / 3) - zoomIcon.getHeight() / 2f);
    }

    public final boolean isOnZoomIcon(float x, float y) {
        return x >= getZoomIconLeft() && x <= getZoomIconLeft() + zoomIcon.getWidth()
                && y >= getZoomIconTop() && y <= getZoomIconTop() + zoomIcon.getHeight();
    }

    public final boolean isInCircle(float x, float y) {
        return PointGeometry.distanceXY(x, y, center.x, center.y) <= radius;
    }

    public void initWithSize(int width, int height) {
        // Only the first call counts; later sizes are ignored.
        if (this.initialized) {
            return;
        }
        sizeWidth = width;
        sizeHeight = height;
        initView();
    }

    public final void updateZoomIconPos() {
        // The drawn icon uses the same 60 degree point on the inset radius of the drawn ring: the
        // x offset is half of it and the y offset is it times cos 30.
        float diffRadius = radius - shadowStrokeWidth;
        float diffH = (float) (diffRadius * Math.cos(Math.toRadians(30)));

        zoomIconPos.set(center.x + diffRadius / 2, center.y + diffH);
    }

    public BoobsEditInfo.BreastPos getCurrentImagePos() {
        // Maps the centre back through the inverse fit matrix, removes the padding, and divides
        // the radius by the fit scale, so a radius of 150 at a scale of 0.5 becomes 300 in image
        // units. Needs transformHelper to be set.
        float[] preRotatePos = new float[]{center.x, center.y};
        transformHelper.getFitInverseMatrix().mapPoints(preRotatePos);
        float imageX = preRotatePos[0] - transformHelper.getPaddingX();
        float imageY = preRotatePos[1] - transformHelper.getPaddingY();
        return new BoobsEditInfo.BreastPos(
                imageX,
                imageY,
                radius / transformHelper.getFitScaleY()
        );
    }

    /**
     * Unconverted view coordinates, the same units setPos takes.
     */
    public BoobsEditInfo.BreastPos getCurrentPos() {
        return new BoobsEditInfo.BreastPos(center.x, center.y, radius);
    }

    public int getSizeHeight() {
        return sizeHeight;
    }

    public int getSizeWidth() {
        return sizeWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!initialized) {
            return;
        }
        super.onDraw(canvas);
        if (showGuidelines) {
            // Nothing is drawn once the icon bitmap has been recycled.
            if (zoomIcon != null && !zoomIcon.isRecycled()) {
                canvas.drawCircle(center.x, center.y, radius - shadowStrokeWidth, shadowPaint);
                canvas.drawCircle(center.x, center.y, radius - shadowStrokeWidth, paint);

                float zoomIconLeft = zoomIconPos.x - zoomIcon.getWidth() / 2f;
                float zoomIconTop = zoomIconPos.y - zoomIcon.getHeight() / 2f;

                // The icon is drawn with the ring paint, centred on zoomIconPos.
                canvas.drawBitmap(zoomIcon, zoomIconLeft, zoomIconTop, paint);
            }
        }
    }

    public void setControlListener(BreastControlListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Values are taken as view pixels without clamping; a null position is ignored, and
     * initWithSize must have run so that center exists.
     */
    public void setPos(BoobsEditInfo.BreastPos breastPos) {
        if (breastPos == null) {
            return;
        }
        center.x = breastPos.getCenterX();
        center.y = breastPos.getCenterY();
        radius = breastPos.getRadius();
        updateZoomIconPos();
        if (controlListener != null) {
            controlListener.onChanged();
        }
        invalidate();
    }

    public void setShowGuidelines(boolean showGuidelines) {
        // Redraws only when the value actually changes.
        if (this.showGuidelines != showGuidelines) {
            this.showGuidelines = showGuidelines;
            invalidate();
        }
    }

    public interface BreastControlListener {
        void onInit();

        void onDragStart();

        void onChanged();

        void onDragEnd();
    }
}

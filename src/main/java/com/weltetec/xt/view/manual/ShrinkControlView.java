/*
 * Draws an adjustable circle over an image preview and turns touches into a center and radius for
 * a shrink effect. A touch down picks a mode: dragging the handle icon resizes the circle,
 * touching inside the dashed ring moves it, and touching elsewhere lets the base class pan or zoom
 * the image while the circle follows. The center is kept twice, in screen space and in fit space
 * (through transformHelper's inverse fit matrix), so that zoom and pan can re-project it.
 * toNormalizedPoint and toNormalizedRadius express the circle in [0,1] image units, and
 * setLocation does the reverse.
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
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.model.EditConst;
import com.weltetec.xt.model.image.RoundShrinkInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.face.landmark2.GeometryUtil;
import app.util.ScreenUtils;

public class ShrinkControlView extends BaseControlView {

    public Paint strokePaint = new Paint();
    public Paint dashedPaint = new Paint();
    public Paint shadowPaint;
    public Path circlePath;
    public PointF center = new PointF();
    public PointF mappedCenter = new PointF(); // 未经缩放变换的中心坐标
    public float radius = EditConst.SHRINK_MANUAL_RADIUS_DEFAULT;
    /**
     * Ratio of the dashed outer ring to the solid inner circle, so radius 100 gives a ring of 125;
     * the handle position, the hit test and the normalized radius all use this outer ring.
     */
    public final float radiusScale = 1.25F;

    public ShrinkControlListener shrinkListener;

    /**
     * Handle icon decoded in setupCenter; while it is not a valid bitmap, handleTouchDown returns
     * early and onDraw draws nothing.
     */
    public Bitmap adjustBitmap;
    /**
     * Screen position of the handle, refreshed by updateHandle and read by the resize hit test in
     * handleTouchDown.
     */
    public float handleX;
    public float handleY;

    @Override
    public boolean touchDown(MotionEvent event) {
        super.touchDown(event);
        handleTouchDown(event);
        return true;
    }

    @Override
    public void touchMove(MotionEvent event) {
        // While the circle is being resized or moved, the base class pan and zoom handling is
        // skipped so the image stays still under the finger.
        if (!radiusDragging && !centerDragging) {
            super.touchMove(event);
        }
        handleTouchMove(event);
    }

    @Override
    public void pointerDown(MotionEvent event) {
        super.pointerDown(event);
        pointerDown = true;
        // Baseline radius that applyScaleChange multiplies by the zoom ratio while two fingers are
        // down.
        startRadius = radius;
        invalidate();
    }

    @Override
    public void twoPointerMove(MotionEvent event) {
        if (!radiusDragging && !centerDragging) {
            super.twoPointerMove(event);
        }
        applyScaleChange();
    }

    @Override
    public void pointerUp(MotionEvent event) {
        super.pointerUp(event);
    }

    @Override
    public void touchUp(MotionEvent event) {
        // The center is mapped back to fit space before the base class ends the gesture, so later
        // re-projection starts from where the user left the circle.
        updateMappedCenter();
        super.touchUp(event);
        recordTouch(event, true);
        handleTouchUp();
    }

    public ShrinkControlView(Context context) {
        this(context, null);
    }

    public ShrinkControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        findTransformView();
    }

    public final void findTransformView() {
        setWillNotDraw(false);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(8);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        dashedPaint = new Paint();
        dashedPaint.setAntiAlias(true);
        dashedPaint.setStrokeWidth(8);
        dashedPaint.setColor(Color.WHITE);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);
        dashEffect = new DashPathEffect(new float[]{14, 14, 14, 14}, 1);
        dashedPaint.setPathEffect(dashEffect);

        shadowPaint = new Paint(strokePaint);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(178);
        shadowPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

        circlePath = new Path();

        // Posted so it runs after layout, when getWidth and getHeight return the view's measured
        // size for the starting center.
        post(this::setupCenter);
    }

    @Override
    public void recycle() {
        super.recycle();
        BitmapUtil.recycleBitmap(adjustBitmap);
    }

    public boolean isChanged() {
        // Compares against the snapshot from setupCenter or saveInitialState; initialCenter is
        // first created in setupCenter, so this expects that to have run.
        if (radius != initialRadius
                || center.x != initialCenter.x
                || center.y != initialCenter.y) {
            return true;
        }
        return false;
    }

    public DashPathEffect dashEffect;

    /**
     * convert pointF to normalized point [0,1]
     *
     * @param pointF pos
     * @return normalized point
     */
    public float[] toNormalizedPoint(PointF pointF) {
        float[] point = new float[]{pointF.x, pointF.y};

        // Undoes the preview fit transform, then removes padding and divides by the scaled image
        // size.
        final Matrix invertPreviewMatrix = transformHelper.getFitInverseMatrix();
        invertPreviewMatrix.mapPoints(point);

        point[0] = (point[0] - transformHelper.getPaddingX()) / transformHelper.getScaledWidth();
        // Y is flipped so 0 is the bottom edge; with paddingY 20 and scaled height 400, a fitted y
        // of 120 gives 1 - 100/400 = 0.75.
        point[1] = 1 - (point[1] - transformHelper.getPaddingY()) / transformHelper.getScaledHeight();

        return point;
    }

    /**
     * convert radius to normalized radius [0,1]
     *
     * @param radius radius
     * @return normalized radius
     */
    public float toNormalizedRadius(float radius) {
        // Divides out the current zoom, measures against image height and uses the outer ring;
        // radius 80 at zoom 2 over height 400 gives 80/400/2*1.25 = 0.125.
        float normalizedRadius = radius / transformHelper.getScaledHeight() / getCurrentScale() * radiusScale;
        return normalizedRadius;
    }

    public boolean radiusDragging;
    public boolean centerDragging;
    public float startRadius;
    public float dragOffsetX;
    public float dragOffsetY;

    public PointF initialCenter;
    public float initialRadius;
    public float startScale;

    public final void handleTouchDown(MotionEvent event) {
        if (transformHelper == null || !BitmapUtil.isBitmapValid(adjustBitmap)) {
            return;
        }
        if (shrinkListener != null) {
            shrinkListener.onDragStart();
            shrinkListener.onDragStart();
        }

        startRadius = radius;
        // A touch within half the icon width plus 10 dp of the handle center starts a resize.
        if (Math.sqrt((event.getX() - handleX) * (event.getX() - handleX) + (event.getY() - handleY) * (event.getY() - handleY)) < adjustBitmap.getWidth() / 2f + ScreenUtils.dpToPx(10f)) {
            radiusDragging = true;
            float relativeX = event.getX() - center.x;
            float relativeY = event.getY() - center.y;
            float distance = (float) Math.sqrt(relativeX * relativeX + relativeY * relativeY);
            // startRadius becomes the gap between the radius and the finger's distance from the
            // center, so handleTouchMove adds it back and the radius does not jump; radius 100
            // with the finger 120 away gives -20.
            distance = Math.max(distance, EditConst.SHRINK_MANUAL_RADIUS_MIN);
            startRadius = radius - distance;
        } else if (GeometryUtil.distance(center.x, center.y, event.getX(), event.getY()) <= radius * radiusScale + ScreenUtils.dpToPx(10f)) {
            // Inside the outer ring plus 10 dp the circle is moved, keeping the finger's offset
            // from the center so the circle does not snap onto the finger.
            centerDragging = true;
            dragOffsetX = event.getX() - center.x;
            dragOffsetY = event.getY() - center.y;
        } else {
            // Outside both areas the image is panned or zoomed; the zoom and the fit-space center
            // are recorded so the circle can follow.
            startScale = getCurrentScale();
            updateMappedCenter();
        }
    }

    public final void handleTouchMove(MotionEvent event) {
        if (radiusDragging) {
            // Resizing follows the finger only while it is right of and below the center, the
            // quadrant where the handle sits.
            if (event.getX() < center.x || event.getY() < center.y) {
                return;
            }

            // New radius is the finger distance plus the offset from handleTouchDown, then clamped
            // to the allowed range.
            radius = ((float) Math.sqrt((event.getX() - center.x) * (event.getX() - center.x) + (event.getY() - center.y) * (event.getY() - center.y))) + startRadius;
            clampToBounds(false);
        }
        // Moving the circle pauses while a second finger is down.
        if (centerDragging && !pointerDown) {
            center.x = event.getX() - dragOffsetX;
            center.y = event.getY() - dragOffsetY;
            clampToBounds(true);
        }
        if (!radiusDragging && !centerDragging) {
            // During an image pan the circle is re-projected from its fit-space center so it stays
            // over the same spot of the image.
            syncCenterFromMapped();
        }
        updateHandle();
    }

    public final void recordTouch(MotionEvent event, boolean invalidate) {
        lastX = event.getX();
        lastY = event.getY();
        if (invalidate) {
            invalidate();
        }
    }

    public final void handleTouchUp() {
        pointerDown = false;
        radiusDragging = false;
        centerDragging = false;
        // resetScaleState runs 10 ms later, applies the zoom once more and then clears startScale
        // and startRadius so applyScaleChange stops rescaling.
        postDelayed(this::resetScaleState, 10);

        if (shrinkListener != null) {
            shrinkListener.onDragEnd();
        }
    }

    public void clampToBounds(boolean isCenter) {
        if (transformHelper == null) {
            return;
        }

        if (!isCenter) {
            // Caps the inner radius so the outer ring spans at most 1.4 fitted widths; scaled
            // width 500 with fitScaleY 1 gives 500*1.4/2/1.25 = 280.
            float bounds = transformHelper.getScaledWidth() * transformHelper.getFitScaleY() * 1.4f / 2 / radiusScale;
            radius = Math.min(radius, bounds);
            radius = Math.max(radius, EditConst.SHRINK_MANUAL_RADIUS_MIN);
        } else {
            // Center is kept inside the displayed image rectangle.
            RectF bounds = transformHelper.getDisplayRect();
            center.x = Math.min(center.x, bounds.right);
            center.x = Math.max(center.x, bounds.left);
            center.y = Math.min(center.y, bounds.bottom);
            center.y = Math.max(center.y, bounds.top);
        }
    }

    public void setupCenter() {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        center.set(centerX, centerY);
        mappedCenter.set(centerX, centerY);

        radius = EditConst.SHRINK_MANUAL_RADIUS_DEFAULT;

        // Snapshot that isChanged compares against.
        initialCenter = new PointF(center.x, center.y);
        initialRadius = radius;

        adjustBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.retract_btn_adjust);
        updateHandle();
    }

    public void updateHandle() {
        // Handle sits on the outer ring 30 degrees from straight down: sin gives 0.5 and cos about
        // 0.866, so a ring of 125 puts it at (+62.5, +108.3) from the center.
        handleX = (float) (center.x + radius * radiusScale * Math.sin(Math.PI / 6));
        handleY = (float) (center.y + radius * radiusScale * Math.cos(Math.PI / 6));
        invalidate();
    }

    public void saveInitialState() {
        initialRadius = radius;
        initialCenter.set(center.x, center.y);
    }

    private void resetScaleState() {
        applyScaleChange();
        startScale = 0;
        startRadius = 0;
    }

    public void syncCenterFromMapped() {
        float[] points = new float[]{mappedCenter.x, mappedCenter.y};
        transformHelper.getFitMatrix().mapPoints(points);
        center.set(points[0], points[1]);
        invalidate();
    }

    public final void applyScaleChange() {
        // startScale is 0 outside a zoom gesture, which skips rescaling and avoids a divide by
        // zero; startRadius 100 zoomed from 1 to 1.5 becomes 150.
        if (startScale != 0) {
            radius = startRadius * getCurrentScale() / startScale;
            clampToBounds(false);
        }
        syncCenterFromMapped();
    }

    public final void updateMappedCenter() {
        float[] points = new float[]{center.x, center.y};
        transformHelper.getFitInverseMatrix().mapPoints(points);
        mappedCenter.set(points[0], points[1]);
    }

    public float[] getIdentityCenter() {
        return toNormalizedPoint(center);
    }

    public float getIdentityRadius() {
        return toNormalizedRadius(radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!BitmapUtil.isBitmapValid(adjustBitmap)) {
            return;
        }

        circlePath.reset();
        circlePath.addCircle(center.x, center.y, radius * radiusScale, Path.Direction.CW);
        // Shadow pass first: the dashed ring and the inner circle are drawn in blurred black, then
        // the white strokes go on top.
        shadowPaint.setPathEffect(dashEffect);
        canvas.drawPath(circlePath, shadowPaint);
        shadowPaint.setPathEffect(null);
        canvas.drawCircle(center.x, center.y, radius, shadowPaint);
        canvas.drawCircle(center.x, center.y, radius, strokePaint);

        canvas.drawCircle(center.x, center.y, radius * radiusScale, dashedPaint);

        // Recomputed from the current center and radius, so the icon always matches what was just
        // drawn.
        float handleX = (float) (center.x + radius * radiusScale * Math.sin(Math.PI / 6));
        float handleY = (float) (center.y + radius * radiusScale * Math.cos(Math.PI / 6));
        canvas.drawBitmap(adjustBitmap, handleX - adjustBitmap.getWidth() / 2f, handleY - adjustBitmap.getHeight() / 2f, null);
    }

    public void setLocation(RoundShrinkInfo.ManualShrink shrink) {
        if (shrink == null || shrink.center == null) {
            return;
        }
        // Inverse of toNormalizedRadius: multiplies by image height and current zoom, then divides
        // by the ring ratio.
        radius = shrink.radius * transformHelper.getScaledHeight() * getCurrentScale() / radiusScale;

        // Inverse of toNormalizedPoint: un-flips y, scales, adds padding, then applies the fit
        // matrix to reach screen space.
        float[] ints = new float[]{
                shrink.center[0] * transformHelper.getScaledWidth() + transformHelper.getPaddingX(),
                (1 - shrink.center[1]) * transformHelper.getScaledHeight() + transformHelper.getPaddingY()
        };

        transformHelper.getFitMatrix().mapPoints(ints);

        center.set(ints[0], ints[1]);
        invalidate();
    }

    public void setShrinkControlListener(ShrinkControlListener shrinkListener) {
        this.shrinkListener = shrinkListener;
    }

    /**
     * Told when a touch on a ready control starts and when it ends.
     */
    public interface ShrinkControlListener {
        void onDragStart();

        void onDragEnd();
    }
}

/*
 * Shows a left and a right frame bitmap around each detected face over an image preview for two
 * seconds, then hides them. Callers first pass the view and render sizes through setSizes, then
 * hand normalized face points to showFacePoints or setFacePos. adjustFacePoints converts those
 * points in place to view pixels, clamped inside the centered render area, and onDraw paints the
 * frames through the inherited transformer's matrix. The show methods and their delayed callbacks
 * share isShowing and pendingShowCount, so overlapping calls keep the frames up until the last
 * timer runs.
 */
package com.weltetec.xt.view.relight;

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
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import com.weltetec.xt.view.manual.BaseControlView;

import java.util.List;

public class RelightControlView2 extends BaseControlView {
    private boolean isShowing;
    /**
     * Counts the two-second hide timers still pending; only the timer that brings it back to zero
     * hides the frames.
     */
    private int pendingShowCount; // 待显示计数

    private int viewWidth, viewHeight;
    /**
     * Size of the rendered image, which is treated as centered in the view; the margins are half
     * the difference from the view size.
     */
    private int renderWidth, renderHeight;

    private Bitmap frameLeftBitmap;
    private Rect frameLeftRect = new Rect();
    private Bitmap frameRightBitmap;
    private Rect frameRightRect = new Rect();

    private Paint strokePaint;
    private RectF drawRect = new RectF();
    /**
     * Holds the list from the last show call by reference; its points have already been converted
     * in place to pixel coordinates.
     */
    private List<RelightFacePoint> facePoints;
    private boolean touchDisabled = false;

    public RelightControlView2(Context context) {
        this(context, null);
    }

    public RelightControlView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setWillNotDraw(false);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(5.0F));
        strokePaint.setAntiAlias(true);
        // Each frame bitmap is decoded once; its source rect covers the whole bitmap and sets the
        // aspect ratio used when a frame is scaled to a face size.
        frameLeftBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_left);
        frameRightBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.face_recognition_icon_frame_right);
        frameLeftRect = new Rect(0, 0, frameLeftBitmap.getWidth(), frameLeftBitmap.getHeight());
        frameRightRect = new Rect(0, 0, frameRightBitmap.getWidth(), frameRightBitmap.getHeight());
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * One face: anchor, leftCenter and rightCenter start as fractions of the render size, size as
     * a fraction of render width, and angle in degrees for Canvas.rotate; adjustFacePoints turns
     * all of them into view pixels.
     */
    public static class RelightFacePoint {
        public PointF anchor = new PointF();
        public float size;
        public PointF leftCenter = new PointF();
        public PointF rightCenter = new PointF();
        public float angle; // 角度
        public PointF offset = new PointF();

        public static RelightFacePoint create(PointF anchor, float size, PointF leftCenter, PointF rightCenter, float angle, int colorIndex) {
            return new RelightFacePoint(anchor, size, leftCenter, rightCenter, angle, colorIndex);
        }

        /**
         * Coordinates are copied out of the given PointF objects, so later in-place changes leave
         * the caller's points alone; offset starts as a copy of anchor, and colorIndex is not
         * stored.
         */
        public RelightFacePoint(PointF anchor, float size, PointF leftCenter, PointF rightCenter, float angle, int colorIndex) {
            this.anchor.set(anchor.x, anchor.y);
            this.size = size;
            this.leftCenter.set(leftCenter.x, leftCenter.y);
            this.rightCenter.set(rightCenter.x, rightCenter.y);
            this.angle = angle;
            this.offset.set(anchor.x, anchor.y);
        }
    }

    /**
     * Must be called before any show call, because adjustFacePoints reads these sizes to scale and
     * clamp the points.
     */
    public void setSizes(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.renderWidth = renderWidth;
        this.renderHeight = renderHeight;
    }

    /**
     * 显示人脸框位置，两秒后隐藏
     *
     * @param facePoints 归一化人脸位置点
     */
    public void showFacePoints(List<RelightFacePoint> facePoints) {
        isShowing = true;
        this.facePoints = facePoints;
        adjustFacePoints(facePoints);
        // Each call adds a timer. With calls at 0 s and 1.5 s the count reaches 2; the first timer
        // at 2 s drops it to 1 and leaves the frames up, and the second at 3.5 s reaches 0 and
        // hides the view.
        pendingShowCount++;
        setVisibility(View.VISIBLE);
        ThreadUtils.runOnMainDelayed(() -> {
            pendingShowCount--;
            if (pendingShowCount == 0) {
                isShowing = false;
                invalidate();
                setVisibility(View.GONE);
            }
        }, 2000L);
        invalidate();
    }

    public float getCenterX() {
        return viewWidth / 2.0f;
    }

    public float getCenterY() {
        return viewHeight / 2.0f;
    }

    public float getMarginX() {
        // Gap between the view edge and the render area; a view width of 1080 with a render width
        // of 900 gives 90 px on each side.
        return (viewWidth - renderWidth) / 2.0f;
    }

    public float getMarginY() {
        return (viewHeight - renderHeight) / 2.0f;
    }

    public int getRenderHeight() {
        return renderHeight;
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        invalidate();
    }

    @Override
    public void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
        invalidate();
    }

    @Override
    public void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        invalidate();
    }

    @Override
    public void onTouchCancel(MotionEvent event) {
        super.onTouchCancel(event);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (BitmapUtil.isBitmapValid(frameLeftBitmap) && BitmapUtil.isBitmapValid(frameRightBitmap)) {
            // Frames are drawn only while isShowing is set and an inherited transformer exists;
            // concatenating its matrix maps the frames' view-pixel coordinates through that
            // transform.
            if (isShowing && transformer != null) {
                canvas.save();
                canvas.concat(transformer.getTransformMatrix());

                drawFaceFrames(canvas);

                canvas.restore();
            }
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The frame bitmaps are recycled here; onDraw checks both with isBitmapValid before
        // drawing.
        BitmapUtil.recycle(frameLeftBitmap);
        BitmapUtil.recycle(frameRightBitmap);
    }

    private void drawFaceFrames(Canvas canvas) {
        if (facePoints == null) {
            return;
        }
        for (RelightFacePoint point : facePoints) {
            if (point == null) {
                return;
            }
            {
                float radius = point.size;
                // The frame's height equals point.size and its width keeps the bitmap's aspect
                // ratio, so a 60x120 bitmap with size 180 gives a 90x180 rect centered on
                // leftCenter.
                float facePartWidth = frameLeftRect.width() * radius / frameLeftRect.height();
                float facePartHeight = radius;
                float left = point.leftCenter.x - facePartWidth / 2f;
                float top = point.leftCenter.y - facePartHeight / 2f;
                drawRect.set(left, top, left + facePartWidth, top + facePartHeight);
                // restoreToCount undoes the rotation about the frame's own center, so the next
                // frame starts from the canvas state that has only the transformer's matrix
                // applied.
                int saved = canvas.save();
                canvas.rotate(point.angle, point.leftCenter.x, point.leftCenter.y);
                canvas.drawBitmap(frameLeftBitmap, frameLeftRect, drawRect, strokePaint);
                canvas.rotate(point.angle, point.leftCenter.x, point.leftCenter.y);
                canvas.restoreToCount(saved);
            }
            {
                float radius = point.size;
                // Sized the same way as the left frame, but with the right bitmap's aspect ratio
                // and centered on rightCenter.
                float facePartWidth = frameRightRect.width() * radius / frameRightRect.height();
                float facePartHeight = radius;
                float left = point.rightCenter.x - facePartWidth / 2f;
                float top = point.rightCenter.y - facePartHeight / 2f;
                drawRect.set(left, top, left + facePartWidth, top + facePartHeight);
                int saved = canvas.save();
                canvas.rotate(point.angle, point.rightCenter.x, point.rightCenter.y);
                canvas.drawBitmap(frameRightBitmap, frameRightRect, drawRect, strokePaint);
                canvas.rotate(point.angle, point.rightCenter.x, point.rightCenter.y);
                canvas.restoreToCount(saved);
            }
        }
    }

    /**
     * Mutates each point in place, so the points must still be normalized when passed; passing the
     * same objects again would scale them a second time. A null list returns early, and an empty
     * one changes nothing.
     */
    private void adjustFacePoints(List<RelightFacePoint> fps) {
        if (fps == null) {
            return;
        }
        float roXOffset = getMarginX();
        float roYOffset = getMarginY();
        float maxX = roXOffset + renderWidth;
        float maxY = roYOffset + renderHeight;
        for (RelightFacePoint point : fps) {
            // Converts normalized values to view pixels: with a render width of 900 and a margin
            // of 90, x = 0.5 becomes 0.5*900+90 = 540.
            point.anchor.x = point.anchor.x * renderWidth + roXOffset;
            point.anchor.y = point.anchor.y * renderHeight + roYOffset;
            point.leftCenter.x = point.leftCenter.x * renderWidth + roXOffset;
            point.leftCenter.y = point.leftCenter.y * renderHeight + roYOffset;
            point.rightCenter.x = point.rightCenter.x * renderWidth + roXOffset;
            point.rightCenter.y = point.rightCenter.y * renderHeight + roYOffset;
            // Size scales with the render width only, so 0.2 becomes 180 for a width of 900.
            point.size *= renderWidth;
            // 把圆心限制在渲染区域内
            point.anchor.x = Math.min(Math.max(roXOffset + 1, point.anchor.x), maxX - 1);
            point.anchor.y = Math.min(Math.max(roYOffset + 1, point.anchor.y), maxY - 1);
            // Caps the size at the anchor's distance from the nearest render edge; an anchor x of
            // 150 with a margin of 90 limits the size to 60.
            float possibleMaxRadius = Math.min(Math.min(Math.min(point.anchor.x - roXOffset, point.anchor.y - roYOffset), maxX - point.anchor.x), maxY - point.anchor.y);
            float radius = Math.min(point.size, possibleMaxRadius);
            point.size = radius;
            // Frame widths for the final size, used below to keep each frame rect fully inside the
            // render area on both axes.
            float facePartWidth1 = frameLeftRect.width() * radius / frameLeftRect.height();
            float facePartWidth2 = frameRightRect.width() * radius / frameRightRect.height();
            point.leftCenter.x = Math.min(Math.max(point.leftCenter.x, roXOffset + facePartWidth1 / 2), maxX - facePartWidth1 / 2);
            point.leftCenter.y = Math.min(Math.max(point.leftCenter.y, roYOffset + radius / 2.0f), maxY - radius / 2.0f);
            point.rightCenter.x = Math.min(Math.max(point.rightCenter.x, roXOffset + facePartWidth2 / 2), maxX - facePartWidth2 / 2);
            point.rightCenter.y = Math.min(Math.max(point.rightCenter.y, roYOffset + radius / 2.0f), maxY - radius / 2.0f);
            // At this point offset still holds the constructor's copy of the normalized anchor, so
            // it becomes the pixel anchor plus that value times the clamped size.
            point.offset.x = point.anchor.x + point.offset.x * point.size;
            point.offset.y = point.anchor.y + point.offset.y * point.size;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled, returning false leaves the event unconsumed, so it can reach
        // views behind this one.
        if (touchDisabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setScaleY(float scaleY) {
        super.setScaleY(scaleY);
    }

    public void setDisableTouchEvent(boolean disable) {
        touchDisabled = disable;
    }

    /**
     * Works like showFacePoints but leaves visibility alone; its timer only clears isShowing and
     * redraws, so the view stays visible with no frames drawn.
     */
    public void setFacePos(List<RelightFacePoint> facePoints) {
        isShowing = true;
        this.facePoints = facePoints;
        adjustFacePoints(facePoints);
        pendingShowCount++;
        ThreadUtils.runOnMainDelayed(() -> {
            pendingShowCount--;
            if (pendingShowCount == 0) {
                isShowing = false;
                invalidate();
            }
        }, 2000L);
        invalidate();
    }

    /**
     * Sets the flag directly; any pending timer that later brings the count to zero still clears
     * it.
     */
    public void setShowLocation(boolean isShowLocation) {
        this.isShowing = isShowLocation;
        invalidate();
    }
}

/*
 * A horizontal slider view draws a track with one dot and one label per resolution string, plus a
 * thumb bitmap, and reports the chosen label to a listener. A single progress value from 0 to 1
 * holds the position, and trackMatrix is kept translated to the thumb centre (margin + progress *
 * trackWidth, centerY) so that hit tests can map touches into thumb-local coordinates. A touch
 * either drags the thumb or taps the track. On release, animateToNearestStep animates progress to
 * the closest step, and the listener fires when the label changes. Every path that changes
 * progress also post-translates trackMatrix by the matching pixel delta, so the two must always
 * change together.
 */
package com.weltetec.xt.view.export;

import android.animation.Animator;
import app.util.GeometryUtil;
import app.util.ScreenUtils;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.util.BitmapUtil;


public class ResolutionBar extends View {

    /**
     * Default labels: label n sits at progress n / (length - 1), so with six entries the steps are
     * 0, 0.2, 0.4, 0.6, 0.8 and 1.0.
     */
    public static final String[] resolutionOptions = {"480", "720", "1080", "2K", "3K", "4K"};

    /**
     * Holds a translation equal to the thumb centre in pixels; isThumbHit inverts it.
     */
    public Matrix trackMatrix;                 // trackMatrix-拉过的距离
    /**
     * The thumb's pixel x is margin + progress * trackWidth.
     */
    public float progress = 0f;
    /**
     * Equals 1 / (count - 1), for example 0.2 with six labels.
     */
    public float stepValue;                    // 每个档位间的距离
    public boolean isDraggingThumb;            // 拖动thumb
    public boolean isTouchingTrack;            // 触摸track
    public boolean thumbVisible;
    public int margin;
    public float centerY;
    public float trackWidth;
    /**
     * Added to the thumb radius in isThumbHit, and doubled as the vertical tolerance in
     * isInTrackArea.
     */
    public int hitRadius;                      // thumb的高度大一些，加大touch范围
    /**
     * A track touch counts as a tap only if the finger's x moved less than this many pixels
     * between down and up.
     */
    public int snapThreshold;                  // 判断手指是否有移动的阈值（小幅移动属于点击）
    public Rect textBounds;
    public Paint paint;
    public ResolutionListener listener;
    public Bitmap thumbBitmap;
    public Matrix inverseMatrix;               // inverseMatrix-逆矩阵
    public ValueAnimator valueAnimator;        // 移动动画
    /**
     * Only x carries information; y is always set to centerY.
     */
    public final PointF lastTouch = new PointF(-100, -100);    // 上一次touch点
    public final PointF downTouch = new PointF(-100, -100);    // Down时候touch点
    /**
     * -1 means no pointer owns the gesture; while one does, further downs are ignored.
     */
    public int activePointerId = -1;

    // 分辨率文本
    public String[] resolutions = resolutionOptions;
    /**
     * The listener fires only when a newly reached label differs from this one.
     */
    public String selectedResolution = null;

    public interface ResolutionListener {
        void onResolutionChanged(String resolution);
    }

    public ResolutionBar(Context context) {
        this(context, null);
    }

    public ResolutionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResolutionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the constructor, when width and height are still 0, and again from onSizeChanged,
     * so centerY and trackWidth are only meaningful after layout. It rebuilds trackMatrix from the
     * current progress, so the thumb keeps its relative place across resizes, and it recycles any
     * previous thumb bitmap before decoding a new one.
     */
    public final void init() {
        paint = new Paint();
        paint.setStrokeWidth(ScreenUtils.dpToPx(3.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(ScreenUtils.spToPx(12.67f));

        margin = ScreenUtils.dpToPx(30);
        // The track sits at a quarter of the height, leaving the space below for labels drawn 20dp
        // lower.
        centerY = getHeight() * 0.25f;
        trackWidth = getWidth() - 2 * margin;
        textBounds = new Rect();

        if (thumbBitmap != null) {
            BitmapUtil.recycleBitmap(thumbBitmap);
        }
        isDraggingThumb = false;
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_tab_pbar_btn);

        trackMatrix = new Matrix();
        trackMatrix.preTranslate(margin + progress * trackWidth, centerY);
        inverseMatrix = new Matrix();

        hitRadius = ScreenUtils.dpToPx(15);
        snapThreshold = ScreenUtils.dpToPx(5);
        // Guards against a division by zero when there is a single label.
        if (resolutions.length > 1) {
            stepValue = 1f / (resolutions.length - 1);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 未拉过的区间
        paint.setColor(Color.parseColor("#E0DDEC"));
        canvas.drawLine(margin, centerY, getWidth() - margin, centerY, paint);

        // 拉过的区间
        paint.setColor(Color.parseColor("#937DFF"));
        if (this.progress >= 0) {
            canvas.drawLine(margin, centerY, margin + progress * trackWidth, centerY, paint);
        }

        // With one label or none, only the line is drawn: no dots, labels or thumb.
        int count = resolutions.length;
        if (count <= 1) {
            return;
        }
        // Recomputed on every frame so that it matches the current array.
        stepValue = 1f / (count - 1);

        // 底部文字说明和中心点
        for (int i = 0; i < count; i++) {
            if (i >= resolutions.length) {
                break;
            }

            float pos = i * stepValue;
            String text = resolutions[i];
            float x = margin + pos * trackWidth;

            // 中心点
            paint.setColor(Color.parseColor("#937DFF"));
            canvas.drawCircle(x, centerY, ScreenUtils.dpToPx(3.5f), paint);

            // 底部文字
            paint.setColor(Color.parseColor("#252424"));
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // Centres the text horizontally on the step's x and places its baseline
            // textBounds.height() below centerY + 20dp.
            canvas.drawText(text, x - textBounds.width() / 2f, centerY + ScreenUtils.dpToPx(20) + textBounds.height(), paint);
        }

        // thumb
        if (thumbVisible && BitmapUtil.isBitmapValid(thumbBitmap)) {
            if (progress >= 0) {
                float thumbX = margin + progress * trackWidth - thumbBitmap.getWidth() / 2f;
                float thumbY = centerY - thumbBitmap.getHeight() / 2f;
                canvas.drawBitmap(thumbBitmap, thumbX, thumbY, paint);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // Only one pointer drives the gesture; a second finger that goes down meanwhile is
                // ignored, but the event is still consumed.
                if (activePointerId != -1) {
                    break;
                }

                // A thumb hit takes precedence over a track touch.
                if (isThumbHit(event)) {
                    isDraggingThumb = true;
                } else if (isInTrackArea(event)) {
                    isTouchingTrack = true;
                } else {
                    // Returning false on the down event means the view receives no further events
                    // for this gesture.
                    return false;
                }

                activePointerId = event.getPointerId(event.getActionIndex());
                lastTouch.set(event.getX(), centerY);
                downTouch.set(event.getX(), centerY);
                // Stops any running snap so that the finger takes over from the current progress.
                cancelAnimation();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Ups from other pointers are consumed and otherwise ignored.
                if (activePointerId != event.getPointerId(event.getActionIndex())) {
                    return true;
                }

                // 区分拖动和点击
                activePointerId = -1;
                // For a track tap, the thumb snaps to the step nearest the finger. For example,
                // with margin 90 and trackWidth 900, a finger at x 585 gives tapProgress 0.55,
                // which lies between 0.4 and 0.6 and is nearer 0.6, so the thumb animates there.
                if (isTouchingTrack && isTapGesture()) {
                    isTouchingTrack = false;
                    // 处理点击直接滑动
                    float tapProgress = (lastTouch.x - margin) / trackWidth;
                    animateToNearestStep(tapProgress);
                } else {
                    isTouchingTrack = false;
                    isDraggingThumb = false;
                    // After a drag or a moving track touch, the thumb snaps from wherever progress
                    // currently is.
                    animateToNearestStep(progress);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerId(event.getActionIndex()) != activePointerId) {
                    break;
                }
                // Despite its name, this is the absolute x of the finger.
                float deltaX = event.getX();
                // The thumb moves only after the finger is more than 2px from the last processed
                // x; smaller moves leave lastTouch unchanged, so they add up until the threshold
                // is passed.
                if (isDraggingThumb && isDraggedBeyondSlop(deltaX)) {
                    dragThumbTo(deltaX);
                } else if (isTouchingTrack) {
                    // A track touch only records the finger's x, which ACTION_UP uses to choose
                    // the tap target.
                    lastTouch.set(deltaX, centerY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                isTouchingTrack = false;
                isDraggingThumb = false;
                animateToNearestStep(progress);
                break;
            default:
                break;
        }
        return true;
    }

    public final boolean isDraggedBeyondSlop(float x) {
        PointF curTouch = new PointF(x, centerY);
        // The distance is horizontal only, because both points have y equal to centerY.
        return GeometryUtil.pointDistance(lastTouch, curTouch) > 2;
    }

    public final boolean isInTrackArea(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The vertical tolerance is 2 * hitRadius on each side of the track line.
        if ((x > margin && x < margin + trackWidth) && Math.abs(y - centerY) < hitRadius * 2) {
            return true;
        }
        return false;
    }

    public final boolean isThumbHit(MotionEvent event) {
        if (trackMatrix == null || inverseMatrix == null || !BitmapUtil.isBitmapValid(thumbBitmap)) {
            return false;
        }

        float[] point = {event.getX(), event.getY()};
        float[] invertedPoint = new float[2];
        // The inverse is recomputed on each call so that it matches the current translation;
        // mapping the touch gives its offset from the thumb centre.
        trackMatrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(invertedPoint, point);

        float distance = (float) Math.sqrt(Math.pow(invertedPoint[0], 2) + Math.pow(invertedPoint[1], 2));
        // For example, a 60px-wide bitmap with hitRadius 45 accepts touches within 75px of the
        // centre.
        float radius = thumbBitmap.getWidth() / 2f + hitRadius;
        return distance < radius;
    }

    public final boolean isTapGesture() {
        return Math.abs(lastTouch.x - downTouch.x) < snapThreshold;
    }

    public final void dragThumbTo(float newX) {
        // Before layout, trackWidth can be 0 or negative, which would make the division below
        // meaningless.
        if (trackWidth <= 0) {
            return;
        }

        float deltaX = newX - lastTouch.x;
        float newProgress = progress + deltaX / trackWidth;
        // Past 5% beyond either end, the thumb stays put, but lastTouch still follows the finger,
        // so the next move is measured from the new x.
        if (newProgress < -0.05f || newProgress > 1.05f) {
            lastTouch.set(newX, centerY);
            invalidate();
            return;
        }

        thumbVisible = true;
        float validProgress = Math.max(Math.min(newProgress, 1f), 0f);
        // When clamping, the pixel delta is recomputed from the clamped value. For example,
        // progress 0.98 with a move giving 1.03 clamps to 1.0, and deltaX becomes 0.02 *
        // trackWidth, which keeps trackMatrix in step.
        if (newProgress > 1.f || newProgress < 0f) {
            deltaX = (validProgress - progress) * trackWidth;
        }
        trackMatrix.postTranslate(deltaX, 0);// 变化量
        progress = validProgress;

        // 更新分辨率
        int index = (int) (validProgress / stepValue);
        String resolution = resolutions[index];
        if (resolution != null && !resolution.equals(selectedResolution)) {
            selectedResolution = resolution;
            if (listener != null) {
                listener.onResolutionChanged(resolution);
            }
        }

        lastTouch.set(newX, centerY);
        invalidate();
    }

    /**
     * Finds the first interval [start, end] containing currentProgress and animates to its closer
     * end, with a tie going to end; a value outside 0..1 matches no interval, so nothing animates.
     * The animation starts from the progress field, not from currentProgress.
     */
    public final void animateToNearestStep(float currentProgress) {
        int count = resolutions.length;
        for (int i = 0; i < count - 1; i++) {
            float start = i * stepValue;
            float end = (i + 1) * stepValue;
            float distToStart = currentProgress - start;
            float distToEnd = end - currentProgress;

            if (distToStart < 0 || distToEnd < 0) {
                continue;
            }

            float targetProgress;
            if (distToEnd > distToStart) {
                targetProgress = start;
            } else {
                targetProgress = end;
            }

            valueAnimator = ValueAnimator.ofFloat(progress, targetProgress);
            valueAnimator.setDuration(200);
            // Each frame moves both progress and trackMatrix.
            valueAnimator.addUpdateListener(animation -> applyAnimatedProgress(animation));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    thumbVisible = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The label is reported only when the animation finishes, using the target
                    // step.
                    int index = (int) (targetProgress / stepValue);
                    String resolution = resolutions[index];
                    if (resolution != null && !resolution.equals(selectedResolution)) {
                        selectedResolution = resolution;
                        if (listener != null) {
                            listener.onResolutionChanged(resolution);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeAllListeners();
                }
            });
            valueAnimator.start();
            break;
        }
    }

    private void applyAnimatedProgress(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        // Taking the delta against the stored progress keeps the matrix translation equal to the
        // thumb position.
        float deltaX = (value - progress) * trackWidth;     //变化量
        progress = value;
        trackMatrix.postTranslate(deltaX, 0);
        invalidate();
    }

    /**
     * Called on touch down and on detach.
     */
    public final void cancelAnimation() {
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.removeAllListeners();
            valueAnimator.removeAllUpdateListeners();
        }
    }

    /**
     * Returns the thumb to 0 and hides it, and clears selectedResolution without notifying the
     * listener.
     */
    public void reset() {
        thumbVisible = false;

        if (resolutions != null && resolutions.length > 0) {
            selectedResolution = null;
            float deltaX = -progress * trackWidth;
            progress = 0f;
            if (trackMatrix != null) {
                trackMatrix.postTranslate(deltaX, 0);
            }
        }
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!BitmapUtil.isBitmapValid(thumbBitmap)) {
            // Decodes the bitmap again if an earlier detach recycled it.
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_tab_pbar_btn);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops update callbacks from changing progress after detach.
        cancelAnimation();
        // onDraw and isThumbHit check the bitmap is valid, so after this the thumb is skipped
        // until it is decoded again.
        BitmapUtil.recycleBitmap(thumbBitmap);
    }

    /**
     * Moves the thumb directly to the matching label, with no animation and no listener call; a
     * null or unknown label matches nothing and falls through to reset.
     */
    public void setSelectResolution(String resolution) {
        int count = resolutions.length;
        for (int i = 0; i < count; i++) {
            String text = resolutions[i];
            if (!text.equals(resolution)) {
                continue;
            }
            thumbVisible = true;
            selectedResolution = resolution;
            float targetProgress = i * stepValue;
            float deltaX = (targetProgress - progress) * trackWidth;
            progress = targetProgress;
            if (trackMatrix != null) {
                trackMatrix.postTranslate(deltaX, 0);
            }
            invalidate();
            return;
        }

        reset();
    }

    // api
    public void setResolutions(String[] resolutions) {
        if (resolutions != null && resolutions.length > 1) {
            this.resolutions = resolutions;
            stepValue = 1f / (resolutions.length - 1);
            invalidate();
        }
    }

    public void setListener(ResolutionListener listener) {
        this.listener = listener;
    }
}

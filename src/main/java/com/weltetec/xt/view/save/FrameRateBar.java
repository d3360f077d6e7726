/*
 * Draws a horizontal frame-rate picker: a track with evenly spaced labelled ticks, a filled part
 * up to the current position, and a bitmap thumb. The position is kept as progress, a fraction
 * from 0 to 1 of the bar width. matrix is moved by the same pixel amount whenever progress
 * changes, and is used only to hit-test the thumb. A touch that starts on the thumb drags it and
 * reports the tick at or left of it as it moves. A touch on the bar is either a tap, which
 * animates to the tick nearest the tapped point, or otherwise snaps to the tick nearest the
 * current progress when the finger lifts.
 */
package com.weltetec.xt.view.save;

import android.animation.Animator;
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
import app.util.ScreenUtils;
import com.weltetec.xt.view.manual.AngleUtil;

public class FrameRateBar extends View {

    /**
     * Default tick values, spread evenly from left to right; with five entries each tick sits 0.25
     * of the bar apart.
     */
    private static final int[] FRAME_RATES = new int[]{10, 15, 24, 25, 30};

    private Paint paint;
    /**
     * Fraction of barWidth, from 0 to 1; the thumb centre is drawn at margin + barWidth *
     * progress.
     */
    private float progress = 0f;

    /**
     * A fraction of the bar, not pixels: 1 / (tick count - 1). It stays 0 until there are at least
     * two ticks.
     */
    private float stepWidth;
    private int margin;
    /**
     * barY is a quarter of the view height and barWidth is the width minus both margins. Both come
     * from init, so they are only real after onSizeChanged; before that barWidth is negative.
     */
    private float barY;
    private float barWidth;

    private boolean isDraggingThumb;
    private boolean isSeekingBar;

    private Rect textBounds;

    private FrameRateListener listener;

    private Bitmap thumbBitmap;
    private boolean showThumb;

    /**
     * Translation to the thumb centre. Every change to progress also posts the matching pixel
     * offset here so that isOnThumb tests against the thumb's current place.
     */
    private Matrix matrix;
    private Matrix inverseMatrix;
    private ValueAnimator animator;

    /**
     * Last finger position, always pinned to barY so distances are horizontal; downPoint is where
     * the gesture began.
     */
    private final PointF currentPoint = new PointF(-100f, -100f);
    private final PointF downPoint = new PointF(-100f, -100f);

    private int touchRadius;
    private int tapSlop;
    /**
     * Only one pointer drives the bar at a time; events from other pointers are swallowed.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    private int[] frameRates = FRAME_RATES;
    /**
     * Starts equal to the first default rate; the listener is called only when this value changes.
     */
    private int selectedFrameRate = 10;

    public FrameRateBar(Context context) {
        this(context, null);
    }

    public FrameRateBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameRateBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Stops a running snap. Dropping the update listeners keeps a stopped animator from moving
     * progress or the matrix afterwards.
     */
    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
        }
    }

    /**
     * x is a fraction of the bar. The loop finds the segment between two neighbouring ticks that
     * contains x and animates to the nearer end; a tie goes to the right tick. Example with five
     * ticks: x = 0.3 lies in [0.25, 0.5], da = 0.2 and db = 0.05, so the target is 0.25 (rate 15).
     * If x is outside 0..1, no segment matches and nothing moves.
     */
    private void snapTo(float x) {
        // 滑到最近的刻度
        int count = frameRates.length;
        for (int index = 0; index < count - 1; index++) {
            float a = index * stepWidth;
            float b = (1 + index) * stepWidth;
            if (index + 1 >= count) {
                continue;
            }
            float da = b - x;
            float db = x - a;
            if (da < 0 || db < 0) {
                continue;
            }
            float target = da > db ? a : b;
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(200);
            animator.addUpdateListener(animation -> {
                float newProgress = (float) animation.getAnimatedValue();
                // Converts the fraction step into pixels so the matrix stays in step with
                // progress.
                float dx = (newProgress - progress) * barWidth;
                progress = newProgress;
                matrix.postTranslate(dx, 0);
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    showThumb = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The selection is reported only when the snap finishes, and only if it
                    // differs. For example, target 0.5 / 0.25 picks index 2.
                    int item = frameRates[((int) (target / stepWidth))];
                    if (item != selectedFrameRate) {
                        selectedFrameRate = item;
                        if (listener != null) {
                            listener.onFrameRateSelected(item);
                        }
                    }
                }
            });
            animator.start();
            break;
        }
    }

    /**
     * Both points share barY, so only horizontal travel under tapSlop (5dp) counts as a tap.
     */
    private boolean isTap() {
        return Math.abs(currentPoint.x - downPoint.x) < tapSlop;
    }

    /**
     * Uses the distance reported by AngleUtil.distance to ignore moves of 2 pixels or less.
     */
    private boolean isMovedFar(float x) {
        float distance = AngleUtil.distance(currentPoint, new PointF(x, barY));
        return distance > 2f;
    }

    /**
     * Called from the constructor and again from onSizeChanged. It rebuilds the geometry from the
     * current size and rebuilds the matrix from the current progress. It also reloads the thumb
     * bitmap and hides the thumb.
     */
    private void init() {
        paint = new Paint();
        paint.setStrokeWidth(ScreenUtils.dpToPx(3.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(ScreenUtils.spToPx(12.67f));

        margin = ScreenUtils.dpToPx(30f);

        barY = getHeight() * 0.25f;
        barWidth = getWidth() - 2 * margin;

        textBounds = new Rect();

        if (thumbBitmap != null) {
            BitmapUtil.recycle(thumbBitmap);
        }
        showThumb = false;
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_control);

        matrix = new Matrix();
        // The matrix is identity here, so this just places the thumb centre at the pixel position
        // of progress.
        matrix.preTranslate(margin + barWidth * progress, barY);
        inverseMatrix = new Matrix();

        touchRadius = ScreenUtils.dpToPx(15f);
        tapSlop = ScreenUtils.dpToPx(5f);

        // Guarded so a single-entry list does not divide by zero.
        if (frameRates.length > 1) {
            stepWidth = 1.0f / (frameRates.length - 1);
        }
    }

    /**
     * Strictly inside the track horizontally, and within 2 * touchRadius (30dp) of the track line
     * vertically.
     */
    private boolean isOnBar(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x > margin && x < margin + barWidth && Math.abs(y - barY) < 2 * touchRadius;
    }

    private boolean isOnThumb(MotionEvent event) {
        if (matrix == null || inverseMatrix == null || !BitmapUtil.isBitmapValid(thumbBitmap)) {
            return false;
        }

        float[] pointf = new float[]{event.getX(), event.getY()};
        float[] map = new float[2];
        // The inverse maps the touch into thumb-centred coordinates, so the distance from the
        // origin is the distance from the thumb centre. Hits reach touchRadius beyond half the
        // bitmap width.
        matrix.invert(inverseMatrix);
        inverseMatrix.mapPoints(map, pointf);
        float distance = (float) Math.sqrt(Math.pow(map[0], 2) + Math.pow(map[1], 2));
        return distance < touchRadius + thumbBitmap.getWidth() / 2.0f;
    }

    /**
     * x is in pixels. The change since currentPoint is turned into a fraction of the bar. Movement
     * is accepted only while the result stays within 5% beyond either end. Further out, only
     * currentPoint is updated, so later deltas are measured from the new finger spot.
     */
    private void dragTo(float x) {
        if (barWidth <= 0) {
            return;
        }
        float dx = x - currentPoint.x;
        float newProgress = progress + dx / barWidth;

        if (newProgress >= -0.05f && newProgress <= 1.05f) {
            showThumb = true;
            float clamped = Math.max(Math.min(newProgress, 1), 0);
            // 滑出区间的时候, 滑块卡着边界
            if (newProgress > 1 || newProgress < 0) {
                // Recomputes the pixel step so the matrix stops at the edge. Example: barWidth
                // 300, progress 0.98, dx 15 gives 1.03, which is clamped to 1, so dx becomes 6.
                dx = (clamped - progress) * barWidth;
            }

            matrix.postTranslate(dx, 0);
            progress = clamped;

            // Floor of progress / stepWidth, so while dragging the tick at or left of the thumb is
            // reported; progress 0.49 with step 0.25 gives index 1, and progress 1 gives the last
            // index.
            int item = frameRates[((int) (progress / stepWidth))];
            if (item != selectedFrameRate) {
                selectedFrameRate = item;
                if (listener != null) {
                    listener.onFrameRateSelected(item);
                }
            }
        }

        currentPoint.set(x, barY);
        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads the bitmap if onDetachedFromWindow recycled it earlier.
        if (!BitmapUtil.isBitmapValid(thumbBitmap)) {
            thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bar_btn_control);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels first so no animation frame runs after the view leaves the window.
        cancelAnimation();
        BitmapUtil.recycle(thumbBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(Color.parseColor("#E0DDEC"));
        // Full-width background track; the filled part up to progress is drawn over it next.
        canvas.drawLine(margin, barY, getWidth() - margin, barY, paint);

        paint.setColor(Color.parseColor("#937DFF"));
        if (progress >= 0) {
            canvas.drawLine(margin, barY, margin + barWidth * (progress), barY, paint);
        }

        int count = frameRates.length;
        if (count <= 1) {
            return;
        }
        // Recomputed here so ticks stay correct even if the rate list changed since the last
        // layout.
        stepWidth = 1.0f / (count - 1);
        for (int index = 0; index < count && index < frameRates.length; index++) {
            float x = index * stepWidth;
            int value = frameRates[index];
            // 刻度
            {
                float lineX = margin + x * barWidth;
                paint.setColor(Color.parseColor("#937DFF"));
                canvas.drawCircle(lineX, barY, ScreenUtils.dpToPx(3.5f), paint);
                // 刻度的值
                paint.setColor(Color.parseColor("#252424"));
                String num = String.valueOf(value);
                paint.getTextBounds(num, 0, num.length(), textBounds);
                // The label is centred under its tick, 20dp below the track plus the text height.
                canvas.drawText(
                        num,
                        lineX - textBounds.width() / 2.0f,
                        barY + ScreenUtils.dpToPx(20) + textBounds.height(),
                        paint
                );
            }
        }

        if (showThumb && BitmapUtil.isBitmapValid(thumbBitmap) && progress >= 0) {
            float thumbX = margin + barWidth * progress;
            canvas.drawBitmap(thumbBitmap, thumbX - thumbBitmap.getWidth() / 2.0f, barY - thumbBitmap.getHeight() / 2.0f, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // init hides the thumb, so its visibility is saved and restored across a resize.
        boolean wasThumbShown = showThumb;
        init();
        showThumb = wasThumbShown;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // A second finger cannot take over a gesture that is already running.
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    return true;
                }
                // The thumb is checked before the bar, so a touch on the thumb always starts a
                // drag rather than a seek.
                if (isOnThumb(event)) {
                    isDraggingThumb = true;
                } else if (isOnBar(event)) {
                    isSeekingBar = true;
                } else {
                    // Returning false for the first down leaves the gesture unconsumed, so the
                    // rest of it is not sent to this view.
                    return false;
                }
                activePointerId = event.getPointerId(event.getActionIndex());
                currentPoint.set(event.getX(), barY);
                downPoint.set(event.getX(), barY);
                // Cancels any snap still running so it does not fight the new touch.
                cancelAnimation();

            }
            return true;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // Only lifting the tracked pointer ends the gesture.
                if (activePointerId != event.getPointerId(event.getActionIndex())) {
                    return true;
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                // A tap on the bar snaps to the tick nearest the tapped point. Any other release
                // snaps from the current progress, so a seek that was dragged instead of tapped
                // leaves the thumb at the tick nearest where it already was.
                if (isSeekingBar && isTap()) {
                    isSeekingBar = false;
                    snapTo((currentPoint.x - margin) / barWidth);
                } else {
                    isSeekingBar = false;
                    isDraggingThumb = false;
                    snapTo(progress);
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerId(event.getActionIndex()) != activePointerId) {
                    return true;
                }
                float x = event.getX();
                if (isDraggingThumb && isMovedFar(x)) {
                    dragTo(x);
                } else if (isSeekingBar) {
                    // Seeking does not move the thumb; it only records the finger for the tap test
                    // and the snap target on release.
                    currentPoint.set(x, barY);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // Clears the gesture state without snapping or notifying.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isDraggingThumb = false;
                isSeekingBar = false;
                break;
            default:
                break;

        }
        return true;
    }

    /**
     * Returns the thumb to the first tick and hides it. selectedFrameRate is set back to 10
     * without calling the listener.
     */
    public void reset() {
        showThumb = false;
        if (frameRates != null && frameRates.length > 0) {
            selectedFrameRate = 10;
            float dx = -progress * barWidth;
            progress = 0f;
            if (matrix != null) {
                matrix.postTranslate(dx, 0);
            }
        }
        invalidate();
    }

    /**
     * Lists with fewer than two entries are ignored because stepWidth divides by length - 1.
     * progress is left as it is.
     */
    public void setFrameRates(int[] frameRates) {
        if (frameRates == null || frameRates.length <= 1) {
            return;
        }
        this.frameRates = frameRates;
        this.stepWidth = 1.0f / (frameRates.length - 1);
        invalidate();
    }

    public void setListener(FrameRateListener listener) {
        this.listener = listener;
    }

    /**
     * Places the thumb on the first tick whose value matches, without calling the listener. For
     * example, 24 in the default list is index 2, so progress becomes 0.5. An unknown rate falls
     * back to reset.
     */
    public void setSelectFrameRate(int frameRate) {
        for (int index = 0; index < frameRates.length; index++) {
            if (frameRates[index] == frameRate) {
                showThumb = true;
                selectedFrameRate = frameRate;
                float x = stepWidth * index;
                float dx = (x - progress) * barWidth;
                progress = x;
                if (matrix != null) {
                    matrix.postTranslate(dx, 0);
                }
                invalidate();
                return;
            }
        }
        reset();
    }

    /**
     * Called with the tick value whenever the selection changes, either during a drag or at the
     * end of a snap.
     */
    public interface FrameRateListener {
        void onFrameRateSelected(int frameRate);
    }

}

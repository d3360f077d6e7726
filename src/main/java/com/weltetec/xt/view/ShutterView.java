/*
 * Draws a circular shutter button whose look is selected by an integer mode. Mode 0 is a gradient
 * ring, modes 1 to 3 are a ring with a centre icon, and modes 4 and 5 are a tick-marked dial with
 * progress. setMode applies each mode's stroke width, colours, shaders and icon, and defers the
 * work with post until the view has a size, because the gradients are centred on getWidth and
 * getHeight. onDraw then stacks these layers in order: a ring or ticks, an outer progress arc, an
 * inner pie sector, a highlighted sweep range, radial marker lines and the scaled icon. Three
 * ValueAnimators drive progress, the sweep arc's saturation pulse and the icon's grow-in after
 * leaving mode 0. The window attach and detach callbacks pause, resume or cancel these animators.
 */
package com.weltetec.xt.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.content.res.AppCompatResources;

import com.cherisher.face.beauty.editor.R;

import java.util.LinkedList;
import java.util.List;

public class ShutterView extends View {
    public int primaryColor = Color.RED;
    public int secondaryColor = Color.RED;
    public int accentColor = Color.WHITE;
    public int trackColor = Color.WHITE;

    /**
     * Ring thickness in px, set per mode to 6 or 7 dp. It is still 0 when initPaints runs, and
     * onDraw copies it back into the paints on every frame.
     */
    public float strokeWidth;

    /**
     * Fraction of a full turn covered by the outer arc, starting at 12 o'clock. For example, 0.5
     * draws the right half.
     */
    public float progress;
    public float sectorProgress;
    /**
     * Holds [start, end] as fractions of a turn. While it is non-null, the arc is drawn and the
     * spin animator should be running.
     */
    public float[] sweepRange;
    public Drawable icon;

    public boolean showTicks = false;

    public RectF outerRect;
    public RectF innerRect;

    public Paint ringPaint;
    public Paint progressPaint;
    public Paint tickPaint;
    public Paint rangePaint;
    public Paint fillPaint;

    public ValueAnimator spinAnimator;
    public ValueAnimator progressAnimator;
    public ValueAnimator modeAnimator;

    /**
     * Marker positions as fractions of a turn. Each one is drawn as a short radial line across the
     * ring, and updateSweep derives sweepRange from the last two.
     */
    public final List<Float> points = new LinkedList<>();
    public float iconScale = 1f;
    /**
     * Icon width relative to the ring radius. Each mode sets its own value.
     */
    public float iconRatio = 0.7f;
    public boolean iconVisible = true;

    /**
     * Starts at -1 so that the first setMode(0) from initView is not ignored as a repeat. It is
     * updated only when the deferred mode runnable actually runs.
     */
    public int mode = -1;

    public ShutterView(Context context) {
        this(context, null);
    }

    public ShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.outerRect = new RectF();
        this.innerRect = new RectF();

        initView();
    }

    /**
     * Static accessor that the anonymous listener in startModeAnimation uses to reach the current
     * modeAnimator.
     */
    public static ValueAnimator getModeAnimator(ShutterView view) {
        return view.modeAnimator;
    }

    public final void initView() {
        initPaints();
        // initPaints must come first, because every mode method writes to the paints.
        setMode(0);
    }

    public int getMode() {
        return mode;
    }

    public final void initPaints() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(accentColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(primaryColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(accentColor);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2);

        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the sweep pulse after a detach cancelled it, provided a sweep range is still
        // set.
        if (sweepRange != null && spinAnimator == null) {
            startSpinAnimation();
        }
        if (progressAnimator != null) {
            progressAnimator.resume();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelSpinAnimator();
        cancelModeAnimation();
        if (progressAnimator != null) {
            progressAnimator.pause();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float strokeWidth = this.strokeWidth;
        // The radius uses only the width. Subtracting the stroke makes the outer edge of the
        // stroke touch the view edge: width 100 and stroke 14 give radius 43, and 43 + 7 = 50.
        float radius = Math.max(0, (getWidth() - strokeWidth) * 0.5f);

        // drawTicks changes ringPaint's stroke width to 1 dp, so the widths are restored here on
        // every frame.
        ringPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        rangePaint.setStrokeWidth(strokeWidth);

        outerRect.left = centerX - radius;
        outerRect.top = centerY - radius;
        outerRect.right = outerRect.left + radius * 2f;
        outerRect.bottom = outerRect.top + radius * 2f;
        // The pie sector uses a circle at 80% of the ring. For example, radius 43 gives a sector
        // radius of 34.4.
        scaleRectAround(outerRect, innerRect, 0.8f);

        if (showTicks) {
            // The tick radius passed here is the outer edge of the stroke, so the ticks start at
            // the button's rim.
            drawTicks(canvas, radius + 0.5f * strokeWidth);
        } else {
            // -90 degrees puts the start at 12 o'clock. Canvas angles increase clockwise.
            canvas.drawArc(outerRect, -90f, 360f, false, ringPaint);
        }

        float progress = this.progress;
        if (progress > 0) {
            canvas.drawArc(outerRect, -90f, 360f * progress, false, progressPaint);
        }

        float sectorProgress = this.sectorProgress;
        if (sectorProgress > 0) {
            canvas.drawArc(innerRect, -90f, 360f * sectorProgress, true, fillPaint);
        }

        if (sweepRange != null) {
            // For example, [0.25, 0.5] gives a start angle of 0 degrees (3 o'clock) and a sweep of
            // 90 degrees, ending at 6 o'clock.
            float startAngle = 360f * sweepRange[0] - 90f;
            float sweepAngle = 360f * (sweepRange[1] - sweepRange[0]);
            canvas.drawArc(outerRect, startAngle, sweepAngle, false, rangePaint);
        }

        for (float point : points) {
            // Each marker runs from radius - stroke/2 to radius + stroke/2, spanning exactly the
            // ring's thickness. A point of 0.25 maps to angle 0, the right-hand side.
            float xStart = (float) (centerX + (radius + strokeWidth / 2f) * Math.cos(Math.toRadians(360f * point - 90f)));
            float yStart = (float) (centerY + (radius + strokeWidth / 2f) * Math.sin(Math.toRadians(360f * point - 90f)));

            float xEnd = (float) (centerX + (radius - strokeWidth / 2f) * Math.cos(Math.toRadians(360f * point - 90f)));
            float yEnd = (float) (centerY + (radius - strokeWidth / 2f) * Math.sin(Math.toRadians(360f * point - 90f)));
            canvas.drawLine(xEnd, yEnd, xStart, yStart, tickPaint);
        }

        if (icon != null && iconVisible) {
            // The icon's height follows its intrinsic aspect ratio. For example, radius 43,
            // iconRatio 0.7 and iconScale 1 give a width of 30.1, and a square icon gets the same
            // height.
            float iconRatio = icon.getIntrinsicWidth() / (float) icon.getIntrinsicHeight();
            float width = radius * this.iconRatio * iconScale;
            float height = width / iconRatio;
            float left = centerX - width * 0.5f;
            float top = centerY - height * 0.5f;
            icon.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
            icon.draw(canvas);
        }
    }

    public void setMode(int mode) {
        int lastMode = this.mode;
        // Repeating the current mode does nothing. Values outside 0 to 5 apply no style.
        if (mode == lastMode) {
            return;
        }

        if (mode == 0) {
            applyIdleModeWhenSized();
        } else if (mode == 1) {
            applyStateModeWhenSized(1);
        } else if (mode == 2) {
            applyStateModeWhenSized(2);
        } else if (mode == 3) {
            applyStateModeWhenSized(3);
        } else if (mode == 4) {
            applyRecordModeWhenSized(4);
        } else if (mode == 5) {
            applyRecordModeWhenSized(5);
        }

        // When leaving mode 0, the icon grows in from scale 0. Entering mode 0 stops that
        // animation and restores full scale.
        if (lastMode == 0) {
            startModeAnimation();
        } else if (mode == 0) {
            cancelModeAnimation();
        }
    }

    /**
     * Shows or hides the icon in the middle of the ring (hidden while a burst shoots).
     */
    public void setIconVisible(boolean visible) {
        iconVisible = visible;
        invalidate();
    }

    /**
     * Removes the highlighted arc and stops its pulse. The next draw shows no sweep.
     */
    public void resetSweep() {
        this.sweepRange = null;
        cancelSpinAnimator();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setSectorProgress(float progress) {
        this.sectorProgress = progress;
        invalidate();
    }

    public void setHardwareLayer(boolean enable) {
        if (enable) {
            // Switches the view's backing layer between hardware and software rendering.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Writes into out a rectangle with the same centre, scaled by sx on both axes. The source
     * rectangle is left unchanged.
     */
    public final void scaleRectAround(RectF rectF, RectF out, float sx) {
        float w = rectF.width() * sx;
        float h = rectF.height() * sx;
        out.left = rectF.centerX() - w * 0.5f;
        out.right = rectF.centerX() + w * 0.5f;
        out.top = rectF.centerY() - h * 0.5f;
        out.bottom = rectF.centerY() + h * 0.5f;
    }

    public final void drawTicks(Canvas canvas, float radius) {
        // Sixty ticks, one every 6 degrees, are drawn counter-clockwise from 3 o'clock because the
        // angles are negative. Every fifth tick is longer: its inner end sits at 0.84 of the
        // radius instead of 0.9.
        final int ticksCount = 60;

        final float shortSize = 0.9f;
        final float longSize = 0.84f;
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // This mutates the shared ringPaint. onDraw resets the width before the next frame.
        ringPaint.setStrokeWidth(dpToPx(1));

        for (int i = 0; i < ticksCount; i++) {
            final int angle = -i * 6;
            final float border = i % 5 == 0 ? radius * longSize : radius * shortSize;
            canvas.drawLines(tickLineCoords(cx, cy, radius, border, angle), ringPaint);
        }
    }

    public final float[] tickLineCoords(float cx, float cy, float radius, float border, int angle) {
        // Returns start x, start y, stop x and stop y in the form Canvas.drawLines expects. The
        // start is on the rim and the stop is at the border radius.
        float[] coords = new float[4];
        coords[0] = (float) (cx + radius * Math.cos(Math.PI * angle / 180));
        coords[1] = (float) (cy + radius * Math.sin(Math.PI * angle / 180));
        coords[2] = (float) (cx + border * Math.cos(Math.PI * angle / 180));
        coords[3] = (float) (cy + border * Math.sin(Math.PI * angle / 180));
        return coords;
    }

    public final void startModeAnimation() {
        cancelModeAnimation();
        modeAnimator = ValueAnimator.ofFloat(0f, 1f);
        modeAnimator.setDuration(200L);
        modeAnimator.addUpdateListener(this::updateIconScale);
        modeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Listeners are removed once the 200 ms grow-in finishes so that nothing keeps
                // updating iconScale.
                if (getModeAnimator(ShutterView.this) != null) {
                    getModeAnimator(ShutterView.this).removeAllUpdateListeners();
                    getModeAnimator(ShutterView.this).removeAllListeners();
                }
            }
        });
        modeAnimator.start();
    }

    /**
     * Runs the outer arc linearly from empty to full over the given duration. Any earlier run is
     * cancelled first. Detach pauses the animation and attach resumes it.
     */
    public void startProgressAnimation(long duration) {
        cancelProgressAnimator();
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setRepeatCount(0);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(this::updateProgress);
        progressAnimator.start();
    }

    public void updateSweep() {
        // The range spans the last two points, or runs from 0 when only one exists. For example,
        // points [0.2, 0.5, 0.7] give [0.5, 0.7].
        if (points != null && points.size() > 0) {
            float min;
            if (points.size() == 1) {
                min = 0f;
            } else {
                min = points.get(points.size() - 2);
            }
            float max = points.get(points.size() - 1);
            sweepRange = new float[]{min, max};
            startSpinAnimation();
        }
    }

    public final void startSpinAnimation() {
        cancelSpinAnimator();
        // The keyframes 1, 0, 1, 0, 1 over 2000 ms give two fade-out and fade-in cycles per loop,
        // repeating forever. Each value scales primaryColor's saturation in updateSweepColor.
        spinAnimator = ValueAnimator.ofFloat(1f, 0f, 1f, 0f, 1f);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setDuration(2000L);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(this::updateSweepColor);
        spinAnimator.start();
    }

    public final void cancelSpinAnimator() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator.removeAllListeners();
            spinAnimator.removeAllUpdateListeners();
            spinAnimator = null;
        }
    }

    public final void cancelModeAnimation() {
        if (modeAnimator != null) {
            modeAnimator.cancel();
            modeAnimator.removeAllUpdateListeners();
            modeAnimator.removeAllListeners();
            modeAnimator = null;
        }
        // Resetting to 1 keeps an interrupted grow-in from leaving the icon shrunk.
        iconScale = 1f;
    }

    public void cancelProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllListeners();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
    }

    private void updateProgress(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        setProgress(value);
    }

    private void updateSweepColor(ValueAnimator animation) {
        final float integer = (float) animation.getAnimatedValue();
        float[] hsv = new float[3];
        Color.colorToHSV(this.primaryColor, hsv);
        // A value of 1 keeps primaryColor's saturation and 0 removes it, keeping hue and
        // brightness.
        final float sat = integer * hsv[1];
        hsv[1] = sat;

        if (rangePaint != null) {
            this.rangePaint.setColor(Color.HSVToColor(hsv));
        }
        invalidate();
    }

    private void updateIconScale(ValueAnimator animation) {
        this.iconScale = (float) animation.getAnimatedValue();
        invalidate();
    }

    public final int dpToPx(float size) {
        final Resources res = getContext().getResources();
        final float density = res.getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel. For example, 6 dp at density 2.75 gives 16.5 +
        // 0.5, which truncates to 17.
        return (int) (size * density + 0.5f);
    }

    public final void applyRecordModeWhenSized(int mode) {
        Runnable runnable = () -> applyRecordMode(mode);
        // An unsized view is styled on a later main-thread pass via post, so the work runs after
        // layout has had a chance to give it a size.
        if (getWidth() == 0 || getHeight() == 0) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    private void applyRecordMode(int mode) {
        this.mode = mode;
        this.strokeWidth = dpToPx(6);
        showTicks = true;

        // Mode 4 clears both progress layers and uses a larger icon. Mode 5 keeps the current
        // progress.
        if (this.mode == 4) {
            progress = 0;
            sectorProgress = 0;
            iconRatio = 1.6f;
        } else {
            iconRatio = 0.8f;
        }

        this.primaryColor = Color.parseColor("#FF99E1");
        this.accentColor = Color.parseColor("#A986FD");
        this.trackColor = Color.parseColor("#80CCCCCC");
        // The shader is cleared because modes 0 and 1 install a gradient that would otherwise hide
        // the accent colour.
        ringPaint.setShader(null);
        ringPaint.setColor(this.accentColor);

        progressPaint.setColor(this.primaryColor);
        fillPaint.setColor(this.trackColor);
        invalidate();
    }

    public final void applyIdleModeWhenSized() {
        Runnable runnable = this::applyIdleMode;
        if (getWidth() == 0 || getHeight() == 0) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    private void applyIdleMode() {
        this.mode = 0;
        this.strokeWidth = dpToPx(7);
        progress = 0;
        icon = null;
        iconRatio = 0.7f;
        showTicks = false;

        // The first and last colours are equal, so the sweep wraps around the ring without a hard
        // seam. The 45-degree rotation moves where the gradient begins.
        int[] colors = {Color.parseColor("#E98020"), Color.parseColor("#FFBF60"), Color.parseColor("#E98020")};
        SweepGradient gradient = new SweepGradient(getWidth() * 0.5f, getHeight() * 0.5f, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(45, getWidth() * 0.5f, getHeight() * 0.5f);
        gradient.setLocalMatrix(matrix);
        ringPaint.setShader(gradient);
        invalidate();
    }

    public final void applyStateModeWhenSized(int mode) {
        Runnable runnable = () -> applyStateMode(mode);
        if (getWidth() == 0 || getHeight() == 0) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    private void applyStateMode(int mode) {
        this.mode = mode;
        this.strokeWidth = dpToPx(7);
        iconRatio = 1f;
        showTicks = false;

        // Modes 2 and 3 share colours and the progress gradient. They differ only in the icon
        // drawable.
        if (this.mode == 1) {
            icon = AppCompatResources.getDrawable(getContext(), R.drawable.cam_tab_btn_video);
            int[] colors = {Color.parseColor("#E98020"), Color.parseColor("#FFBF60"), Color.parseColor("#E98020")};
            SweepGradient gradient = new SweepGradient(getWidth() * 0.5f, getHeight() * 0.5f, colors, null);
            Matrix matrix = new Matrix();
            matrix.setRotate(45, getWidth() * 0.5f, getHeight() * 0.5f);
            gradient.setLocalMatrix(matrix);
            ringPaint.setShader(gradient);
        } else if (this.mode == 2) {
            icon = AppCompatResources.getDrawable(getContext(), R.drawable.cam_tab_btn_pause);
            this.primaryColor = Color.parseColor("#FFBF60");
            this.secondaryColor = Color.parseColor("#E98020");
            this.accentColor = Color.parseColor("#DFD4CA");
            ringPaint.setShader(null);
            ringPaint.setColor(this.accentColor);
            tickPaint.setColor(this.accentColor);
            // The progress gradient sweeps from primaryColor to secondaryColor, starting at 3
            // o'clock because it has no local matrix.
            SweepGradient gradient = new SweepGradient(getWidth() * 0.5f, getHeight() * 0.5f, new int[]{primaryColor, secondaryColor}, null);
            progressPaint.setShader(gradient);
        } else if (this.mode == 3) {
            icon = AppCompatResources.getDrawable(getContext(), R.drawable.cam_tab_btn_video);
            this.primaryColor = Color.parseColor("#FFBF60");
            this.secondaryColor = Color.parseColor("#E98020");
            this.accentColor = Color.parseColor("#DFD4CA");
            ringPaint.setShader(null);
            ringPaint.setColor(this.accentColor);
            tickPaint.setColor(this.accentColor);
            SweepGradient gradient = new SweepGradient(getWidth() * 0.5f, getHeight() * 0.5f, new int[]{primaryColor, secondaryColor}, null);
            progressPaint.setShader(gradient);
        }
        invalidate();
    }

    public void setPoints(List<Float> points) {
        // Copies the given values into this view's own list. Passing null simply clears the
        // markers.
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
    }

    public void clearPoints() {
        this.points.clear();
    }
}

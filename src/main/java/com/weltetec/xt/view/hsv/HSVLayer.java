/*
 * A saturation/value picking area for a given hue, drawn as a rounded rectangle whose color runs
 * from white at the top-left to the pure hue at the top-right and to black along the bottom. The
 * thumb sits at x = saturation and y = 1 - value. Touches set both values from the finger position
 * and report them to the listener, but only after setTouchable(true), since touch dispatch is
 * refused otherwise. The composed shader is cached and rebuilt on the next draw after a layout
 * change or a new hue.
 */
package com.weltetec.xt.view.hsv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;

public class HSVLayer extends View {
    public static final int[] styleableAttrs = {android.R.attr.thumb};
    public static int thumbAttrIndex = 0;
    /**
     * Corner radius in pixels, 8dp.
     */
    public static final int cornerRadius = ScreenUtils.dpToPx(8.0F);
    public OnColorChangeListener listener;
    /**
     * A null value means onDraw must rebuild the shader from the current rect and hue.
     */
    public Shader shader;
    /**
     * Hue as a fraction; onDraw multiplies it by 360 to get degrees, and setHue does not clamp it.
     */
    public float hue;
    public float saturation;
    public float value;
    public Paint paint;
    public RectF rect;
    public Drawable thumb;
    /**
     * False by default, so the view ignores touch until setTouchable(true) is called.
     */
    public boolean touchable;

    public HSVLayer(Context context) {
        this(context, null);
    }

    public HSVLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, styleableAttrs);
        setThumb(array.getDrawable(thumbAttrIndex));
        array.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
        rect = new RectF();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int left_ = getPaddingLeft();
        int top_ = getPaddingTop();
        int right_ = getWidth() - getPaddingRight();
        int bottom_ = getHeight() - getPaddingBottom();

        // Only a real change in the padded bounds discards the cached shader.
        if (rect.left != left_ || rect.top != top_ || rect.right != right_ || rect.bottom != bottom_) {
            rect.set(left_, top_, right_, bottom_);
            resetShader();
        }
    }

    public final void resetShader() {
        shader = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (shader == null) {
            // A vertical ramp from white at the top to black at the bottom.
            LinearGradient saturationShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Log.d("HSVLayer", "onDraw: hue: " + hue);
            // Converts the hue fraction to degrees at full saturation and brightness; for example,
            // hue 0.5 gives 180 degrees, which is cyan.
            int rgb = Color.HSVToColor(new float[]{hue * 360, 1, 1});
            Log.d("HSVLayer", "onDraw: rgb: " + rgb);
            // A horizontal ramp from white to the pure hue; multiplied with the vertical ramp, it
            // gives white, the hue, and black at the corners.
            LinearGradient brightnessShader = new LinearGradient(rect.left, rect.top, rect.right, rect.top, Color.WHITE, rgb, Shader.TileMode.CLAMP);
            shader = new ComposeShader(saturationShader, brightnessShader, PorterDuff.Mode.MULTIPLY);
            paint.setShader(shader);
        }

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        if (thumb != null) {
            // y is inverted so that value 1 is at the top; in a rect from 0 to 200 high, value
            // 0.25 puts the thumb center at y 150.
            int cx = (int) (rect.width() * saturation + rect.left);
            int cy = (int) (rect.height() * (1 - value) + rect.top);
            int left = (int) (cx - thumb.getIntrinsicWidth() / 2f);
            int top = (int) (cy - thumb.getIntrinsicHeight() / 2f);
            int right = left + thumb.getIntrinsicWidth();
            int bottom = top + thumb.getIntrinsicHeight();
            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        // Before layout the rect is empty; the event is still consumed, but nothing changes.
        if (rect.width() > 0 && rect.height() > 0) {
            float saturation = Math.min(Math.max((event.getX() - rect.left) / rect.width(), 0), 1);
            this.saturation = saturation;
            // Listeners receive the stored value, as getValue() returns it: 1 at the top edge.
            float v = 1 - Math.min(Math.max((event.getY() - rect.top) / rect.height(), 0), 1);
            this.value = v;
            invalidate();
            // Release or cancel reports only onStopTrackingTouch; every other action, including
            // ACTION_DOWN, reports onProgressChanged.
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                if (listener != null) {
                    listener.onStopTrackingTouch(this, saturation, v, true);
                }
            } else {
                if (listener != null) {
                    listener.onProgressChanged(this, saturation, v, true);
                }
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Does not notify the listener; it only forces the shader to be rebuilt with the new hue.
     */
    public void setHue(float hue) {
        this.hue = hue;
        resetShader();
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        // Clamped to 0..1, then reported with the current value and fromUser false.
        this.saturation = Math.min(Math.max(saturation, 0), 1);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.saturation, value, false);
        }
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamped to 0..1, then reported with the current saturation and fromUser false.
        this.value = Math.min(Math.max(value, 0), 1);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, saturation, this.value, false);
        }
    }

    public void setOnChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
    }

    public float getHue() {
        return hue;
    }

    public interface OnColorChangeListener {
        void onProgressChanged(HSVLayer seekBar, float saturation, float value, boolean fromUser);

        void onStopTrackingTouch(HSVLayer seekBar, float saturation, float value, boolean fromUser);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When not touchable, returning false means onTouchEvent never runs and the event is left
        // for other views.
        if (touchable) {
            return super.dispatchTouchEvent(event);
        }
        return false;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }
}

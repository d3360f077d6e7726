/*
 * Draws a saturation/value square for one hue and turns touches into saturation along x and value
 * along y, each in 0..1. The fill is a lazily built shader that resetShader discards whenever the
 * hue or the padded bounds change, so the next draw rebuilds it. Touches get through only while
 * touchable is set. Each touch and each programmatic set moves the thumb and reports to the
 * LayerChangeListener, with fromUser telling the two kinds apart.
 */
package com.weltetec.xt.view.palette;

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

public class PMHSVLayer extends View {
    public LayerChangeListener changeListener;
    public RectF bounds;
    public Paint fillPaint;
    public Paint borderPaint;
    public Shader shader;

    public Drawable thumb;

    /**
     * hue is a fraction of the colour wheel, scaled by 360 for HSVToColor; saturation and value
     * are 0..1 positions across and up the square.
     */
    public float hue;
    public float saturation;
    public float value;

    /**
     * False by default, so the square ignores touches until setTouchable(true) is called.
     */
    public boolean touchable;

    public boolean showThumb = true;


    public PMHSVLayer(Context context) {
        this(context, null);
    }

    public PMHSVLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:thumb from the view's attributes; thumbIndex is its position in
        // thumbAttrs.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, thumbAttrs);
        Drawable drawable = typedArray.getDrawable(thumbIndex);
        setThumb(drawable);
        typedArray.recycle();

        fillPaint = new Paint();
        borderPaint = new Paint();
        bounds = new RectF();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(ScreenUtils.dpToPx(1.0F));
        borderPaint.setColor(Color.parseColor("#D9D9D9"));

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While not touchable, the event is reported as unhandled and never reaches onTouchEvent.
        return touchable && super.dispatchTouchEvent(ev);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int boundsLeft = paddingLeft;
        int boundsTop = paddingTop;
        int boundsRight = getWidth() - paddingRight;
        int boundsBottom = getHeight() - paddingBottom;

        // Only a real change of the padded area drops the shader, so repeated layouts keep the
        // existing one.
        if (bounds.left != boundsLeft || bounds.top != boundsTop ||
                bounds.right != boundsRight || bounds.bottom != boundsBottom) {
            bounds.set(boundsLeft, boundsTop, boundsRight, boundsBottom);
            resetShader();
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (shader == null) {
            Log.d("HSVLayer", "onDraw: hue: " + hue);
            // A hue of 0.5 becomes 180° here, which is pure cyan at full saturation and value.
            int hueColor = Color.HSVToColor(new float[]{hue * 360, 1, 1});
            Log.d("HSVLayer", "onDraw: rgb: " + hueColor);
            // The vertical white-to-black gradient is multiplied by the horizontal white-to-hue
            // one, so the top-left is white, the top-right is the pure hue and the whole bottom
            // edge is black, matching the thumb mapping below.
            shader = new ComposeShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP),
                    new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.top, 0xFFFFFFFF, hueColor, Shader.TileMode.CLAMP), PorterDuff.Mode.MULTIPLY);
            fillPaint.setShader(shader);
        }
        canvas.drawRoundRect(bounds, ScreenUtils.dpToPx(1.0F), ScreenUtils.dpToPx(1.0F), fillPaint);
        canvas.drawRoundRect(bounds, ScreenUtils.dpToPx(1.0F), ScreenUtils.dpToPx(1.0F), borderPaint);
        if (thumb != null && showThumb) {
            Log.d("HSVLayer", "onDraw: thumb");
            // The thumb centre maps saturation left to right and value bottom to top; in a 200 px
            // square at origin 0, saturation 0.25 and value 0.75 put it at (50, 50).
            int x = (int) (bounds.left + bounds.width() * saturation);
            int y = (int) (bounds.top + bounds.height() * (1 - value));
            int left = (int) (x - thumb.getIntrinsicWidth() / 2f);
            int top = (int) (y - thumb.getIntrinsicHeight() / 2f);
            int right = left + thumb.getIntrinsicWidth();
            int bottom = top + thumb.getIntrinsicHeight();
            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);
        }
    }

    public float getHue() {
        return hue;
    }

    public float getValue() {
        return value;
    }

    public float getSaturation() {
        return saturation;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A square that has not been laid out consumes the touch without changes, which avoids
        // dividing by a zero width or height.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return true;
        }

        // Positions outside the square clamp to its edges, so both values stay in 0..1.
        float saturation = Math.min(Math.max((event.getX() - bounds.left) / bounds.width(), 0), 1);
        this.saturation = saturation;

        float value = 1 - Math.min(Math.max((event.getY() - bounds.top) / bounds.height(), 0), 1);
        this.value = value;

        invalidate();

        if (changeListener != null) {
            // UP and CANCEL both report onUp and DOWN reports onDown; every other action,
            // including extra pointers, reports onMove.
            if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                changeListener.onUp(this, saturation, value, true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                changeListener.onDown(this, saturation, value, true);
            } else {
                changeListener.onMove(this, saturation, value, true);
            }
        }

        return true;
    }

    public void setHue(float hue) {
        // There is no clamp or listener call here; the new hue takes effect only through the
        // shader rebuilt on the next draw.
        this.hue = hue;
        resetShader();
    }

    public void setThumb(Drawable drawable) {
        this.thumb = drawable;
    }

    public void setOnChangeListener(LayerChangeListener listener) {
        this.changeListener = listener;
    }

    public final void resetShader() {
        shader = null;
        invalidate();
    }


    public void setValue(float pValue) {
        // Programmatic changes clamp to 0..1 and report through onMove with fromUser false, never
        // through onDown or onUp.
        this.value = Math.min(Math.max(pValue, 0), 1);
        invalidate();
        if (changeListener != null) {
            changeListener.onMove(this, saturation, value, false);
        }
    }

    public void setSaturation(float pValue) {
        this.saturation = Math.min(Math.max(pValue, 0), 1);
        invalidate();
        if (changeListener != null) {
            changeListener.onMove(this, saturation, value, false);
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setShowThumb(boolean show) {
        this.showThumb = show;
        invalidate();
    }

    public interface LayerChangeListener {
        void onMove(PMHSVLayer HSVLayer, float saturation, float value, boolean fromUser);

        void onUp(PMHSVLayer HSVLayer, float saturation, float value, boolean fromUser);

        void onDown(PMHSVLayer HSVLayer, float saturation, float value, boolean fromUser);
    }


    public static final int[] thumbAttrs = new int[]{android.R.attr.thumb};
    public static int thumbIndex = 0;
}

package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose glyphs are painted with a two-color linear gradient shader.
 */
public class GradientTextView extends AppCompatTextView {

    public String startColor = "#84D2DB";
    public String endColor = "#43A1D4";

    public LinearGradient gradient;

    public int cachedWidth;
    public int cachedHeight;

    public int type;

    public GradientTextView(Context context) {
        this(context, null);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The gradient is rebuilt in onLayout on a size change; clearing the cached width makes the
     * requested layout rebuild it, so new colors or type show at once.
     */
    public void setColors(String s, String e) {
        startColor = s;
        endColor = e;
        cachedWidth = -1;
        requestLayout();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first layout, or if the colors never parsed, gradient is null and the text
        // uses the plain paint color.
        if (gradient != null) {
            getPaint().setShader(gradient);
        }
        super.onDraw(canvas);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (cachedWidth != getWidth() || cachedHeight != getHeight()) {
            // A bad color string keeps the previous gradient, but the size is still cached, so
            // there is no retry until the size or colors change.
            try {
                int[] colors = new int[]{Color.parseColor(startColor), Color.parseColor(endColor)};
                float[] positions = {0.0f, 1.0f};
                // Any type other than 1 gives the vertical gradient.
                if (type == 1) {
                    // Diagonal gradient
                    gradient = new LinearGradient(0, 0, getWidth(), getHeight(), colors, positions, Shader.TileMode.CLAMP);
                } else {
                    // Vertical gradient
                    gradient = new LinearGradient(0, 0, 0, getHeight(), colors, positions, Shader.TileMode.CLAMP);
                }
            } catch (Exception e) {
            }
            cachedWidth = getWidth();
            cachedHeight = getHeight();
        }
    }

    public void setType(int type) {
        this.type = type;
        cachedWidth = -1;
        requestLayout();
        invalidate();
    }
}

/*
 * Image view that paints a filled circle in the chosen color over whatever image the superclass
 * draws, then a 1.5 dp ring in the overlay color on top. Both are centered and sized to the
 * shorter side, and each setter updates its paint and redraws.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.util.ScreenUtils;

public class RoundColorView extends AppCompatImageView {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private int overlayCircleColor = Color.TRANSPARENT;
    private int color;
    private final int strokeWidth = ScreenUtils.dpToPx(1.5f);

    public RoundColorView(Context context) {
        this(context, null);
    }

    public RoundColorView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RoundColorView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // color still holds its default 0, which is transparent, until setColor is called.
        fillPaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(overlayCircleColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, r, fillPaint);
        // The ring's radius is reduced by half the stroke width, so the stroke lies inside the
        // filled circle's edge and is not clipped at the view bounds.
        canvas.drawCircle(cx, cy, r - strokeWidth / 2f, strokePaint);
    }

    public void setColor(int color) {
        this.color = color;
        this.fillPaint.setColor(this.color);
        invalidate();
    }

    public void setOverlayCircleColor(int color) {
        this.overlayCircleColor = color;
        this.strokePaint.setColor(this.overlayCircleColor);
        invalidate();
    }
}

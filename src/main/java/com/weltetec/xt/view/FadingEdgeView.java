/*
 * Paints white-to-transparent fades over each of its four edges whose size, read from styled
 * attributes, is above zero. initAttributes runs in the constructor and creates the single paint.
 * onDraw then sets that paint's shader to each edge's gradient in turn and fills a rectangle of
 * the edge's size. Each gradient is created on first draw from the view size at that moment and
 * reused afterwards.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

public class FadingEdgeView extends View {

    public int leftEdgeWidth;
    public Paint fadePaint;
    public int topEdgeHeight;
    public int rightEdgeWidth;
    public LinearGradient leftGradient;
    public LinearGradient topGradient;
    public int bottomEdgeHeight;
    public LinearGradient rightGradient;
    public LinearGradient bottomGradient;

    public FadingEdgeView(Context context) {
        this(context, null);
    }

    public final void initAttributes(Context context, AttributeSet attrs) {
        // Reads attributes by position within the FadingEdgeView styleable array: 1 left, 2 right,
        // 3 top, 0 bottom. A missing attribute gives 0, which turns that edge off, and each
        // dimension is truncated to int.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FadingEdgeView);
        leftEdgeWidth = (int) ta.getDimension(1, 0);
        rightEdgeWidth = (int) ta.getDimension(2, 0);
        topEdgeHeight = (int) ta.getDimension(3, 0);
        bottomEdgeHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftEdgeWidth > 0) {
            if (leftGradient == null) {
                // Opaque white at x = 0 fades to transparent at leftEdgeWidth; CLAMP keeps the end
                // colors outside that span.
                leftGradient = new LinearGradient(
                        0, 0, leftEdgeWidth, 0,
                        Color.WHITE, Color.TRANSPARENT,
                        android.graphics.Shader.TileMode.CLAMP
                );
            }
            // The single paint serves every edge, so its shader is replaced before each fill.
            fadePaint.setShader(leftGradient);
            canvas.drawRect(0, 0, leftEdgeWidth, getHeight(), fadePaint);
        }

        // 右边
        if (rightEdgeWidth > 0) {
            if (rightGradient == null) {
                // Starts at the right border and fades leftwards.
                rightGradient = new LinearGradient(
                        getWidth(), 0, getWidth() - rightEdgeWidth, 0,
                        Color.WHITE, Color.TRANSPARENT,
                        Shader.TileMode.CLAMP
                );
            }
            fadePaint.setShader(rightGradient);
            canvas.drawRect(getWidth() - rightEdgeWidth, 0, getWidth(), getHeight(), fadePaint);
        }

        // 顶部
        if (topEdgeHeight > 0) {
            if (topGradient == null) {
                topGradient = new LinearGradient(
                        0, 0, 0, topEdgeHeight,
                        Color.WHITE, Color.TRANSPARENT,
                        Shader.TileMode.CLAMP
                );
            }
            fadePaint.setShader(topGradient);
            canvas.drawRect(0, 0, getWidth(), topEdgeHeight, fadePaint);
        }

        // 底部
        if (bottomEdgeHeight > 0) {
            if (bottomGradient == null) {
                // Starts at the bottom border and fades upwards.
                bottomGradient = new LinearGradient(
                        0, getHeight(), 0, getHeight() - bottomEdgeHeight,
                        Color.WHITE, Color.TRANSPARENT,
                        Shader.TileMode.CLAMP
                );
            }
            fadePaint.setShader(bottomGradient);
            canvas.drawRect(0, getHeight() - bottomEdgeHeight, getWidth(), getHeight(), fadePaint);
        }
    }

    public FadingEdgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadingEdgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }
}

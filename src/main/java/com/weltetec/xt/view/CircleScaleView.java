/*
 * Rotating dial of 91 ticks spread over 270 degrees, drawn around a center above the view under a
 * fixed pointer bitmap. Dragging turns the dial by the change in touch angle around that center.
 * setAngle keeps the dial within [-270, 0], and on release it snaps to the 3-degree grid. Progress
 * is -angle / 270 and goes to the GestureCallback: isActive on down, onProgress on each move and
 * on release, and onReset after release or cancel.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import app.view.GestureCallback;
import app.util.ScreenUtils;

public class CircleScaleView extends View {
    public final Paint tickPaint = new Paint();
    public final Paint textPaint = new Paint();
    public final Paint circlePaint = new Paint();

    //中心点到刻度中间的距离
    public final int radius = ScreenUtils.dpToPx(35.0f);

    // 刻度线的长度
    public final int tickLength = ScreenUtils.dpToPx(8.0f);

    //文字中心到刻度中心的距离
    public final int textOffsetY = ScreenUtils.dpToPx(20.0f);

    //每次移动角度
    public final float tickStep = 3.0f;
    //从开始到结束总共可以移动的刻度数，共270度
    public final int maxTicks = 90;
    /**
     * Every fifth tick is long and labeled, so ticks 0, 5, ..., 90 map onto the 19 entries of
     * scaleLabels.
     */
    public final int labelInterval = 5;
    public int visibleRange = 60;

    //表示图所停留的位置。表盘旋转的角度
    public float angle = 0;

    public float baseAngle = 0;
    public float lastAngle;
    public float touchStartOffset;

    public Bitmap pointerBitmap;

    //最外围的标准值,展示用
    public final String[] scaleLabels = {
            "-45", "-40", "-35", "-30", "-25", "-20", "-15", "-10", "-5",
            "0", "5", "10", "15", "20", "25", "30", "35", "40", "45"};
    public float centerX, centerY;// 刻度的中心点，所有刻度按照这个中心点旋转

    public GestureCallback scaleCallback;

    public CircleScaleView(Context context) {
        this(context, null);
    }

    public CircleScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public final void initView() {
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(0xFF9A9A9A);
        // post queues the call on the view's message queue; until it runs, centerX and centerY
        // stay 0.
        post(this::updateCenter);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(ScreenUtils.dpToPx(12f));
        textPaint.setAntiAlias(true);

        circlePaint.setAntiAlias(true);

        pointerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_btn_pointer);

        // visibleRange is acos(cos / (0.6 × screen width)) in degrees. A 1080x2340 screen gives
        // offset 194.4, cos 390.6, ratio about 0.603, about 52.9 degrees, and 52 after the cast. A
        // ratio outside [-1, 1] makes acos return NaN, which the int cast turns into 0.
        double offset = ScreenUtils.getScreenHeight() * 0.36 - ScreenUtils.getScreenWidth() * 0.6f;
        double quarterHeight = ScreenUtils.getScreenHeight() * 0.25;
        double cos = quarterHeight - offset;
        double radians = Math.acos(cos / (ScreenUtils.getScreenWidth() * 0.6));
        visibleRange = (int) Math.toDegrees(radians);
    }

    private void updateCenter() {
        centerX = ScreenUtils.getScreenWidth() / 2.0f;
        // The negative y puts the center above the view's top edge, so the ticks drawn near the
        // top lie on a wide arc around it.
        centerY = -ScreenUtils.getScreenWidth() * 0.32f;
        invalidate();
    }

    public void setCircleScaleCallback(GestureCallback callback) {
        this.scaleCallback = callback;
    }

    public float getProgress() {
        return (-angle / 270f);
    }

    public final void dispatchProgress() {
        if (scaleCallback != null) {
            scaleCallback.onProgress(-angle / 270f);
        }
    }

    public void setProgress(float progress) {
        // setAngle clamps afterwards, so progress outside [0, 1] ends at 0 or -270.
        angle = -progress * 270;
        setAngle(angle);
    }

    public void setAngle(float angle) {
        if (angle > 0) {
            angle = 0;
        }
        if (angle < -270) {
            angle = -270;
        }
        this.angle = angle;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // 给刻度旋转
        canvas.rotate(angle, centerX, centerY);
        drawTicks(canvas);
        canvas.restore();

        drawPointer(canvas);
    }

    // 绘制所有刻度线
    public final void drawTicks(Canvas canvas) {
        // The per-tick rotations add up, so tick i sits at angle + i × 3 degrees from the vertical
        // through the center.
        for (int i = 0; i <= maxTicks; i++) {
            boolean isLabel = (i % labelInterval == 0);
            float currentAngle = i * tickStep;
            // 判断即将绘制的刻度线是否处于指针指向角度
            if (Math.abs(angle + currentAngle) < 0.2f) {
                textPaint.setColor(0x00EEA135);
                tickPaint.setColor(0x00EEA135);
            } else {
                textPaint.setColor(Color.WHITE);
                tickPaint.setColor(Color.WHITE);
            }
            //渐隐
            if (angle + currentAngle < -visibleRange + 5 || angle + currentAngle > visibleRange - 5) {
                tickPaint.setAlpha(200);
                if (angle + currentAngle < -visibleRange || angle + currentAngle > visibleRange) {
                    tickPaint.setAlpha(0);
                }
            } else {
                tickPaint.setAlpha(255);
            }

            // 绘制区别长短线
            if (isLabel) {
                // Labels run in reverse: i = 0 takes index 18 ("45") and i = 90 takes index 0
                // ("-45").
                String label = scaleLabels[scaleLabels.length - 1 - i / labelInterval];
                int textWidth = measureTextWidth(textPaint, label);

                //渐隐
                if (angle + currentAngle < -visibleRange + 5 || angle + currentAngle > visibleRange - 5) {
                    textPaint.setAlpha(60);
                    if (angle + currentAngle < -visibleRange || angle + currentAngle > visibleRange) {
                        textPaint.setAlpha(0);
                    }
                } else {
                    textPaint.setAlpha(255);
                }

                textPaint.setTextSize(ScreenUtils.dpToPx(12.0f));
                canvas.drawText(label, 0, label.length(), centerX - textWidth / 2.0f, textOffsetY, textPaint);
                tickPaint.setStrokeWidth(4f);
                canvas.drawLine(centerX, radius - tickLength, centerX, radius + tickLength, tickPaint);
            } else {
                tickPaint.setStrokeWidth(2f);
                canvas.drawLine(centerX, radius, centerX, radius + tickLength, tickPaint);
            }

            // 旋转刻度
            canvas.rotate(tickStep, centerX, centerY);
        }
    }

    public final void drawPointer(Canvas canvas) {
        canvas.drawBitmap(pointerBitmap, centerX - pointerBitmap.getWidth() / 2.0f, ScreenUtils.dpToPx(30.0f) + pointerBitmap.getHeight(), null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float angle = calculateAngle(event.getX(), event.getY(), centerX, centerY);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastAngle = angle;
                touchStartOffset = -this.angle;
                if (scaleCallback != null) {
                    scaleCallback.isActive();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float rotateDegrees;
                // A jump of more than 180 degrees is read as crossing the 0/360 seam: 350 then 10
                // gives -340, which becomes +20.
                if (Math.abs(angle - lastAngle) > 180) {
                    if (angle - lastAngle > 0) {
                        rotateDegrees = Math.abs(angle - lastAngle) - 360;
                    } else {
                        rotateDegrees = 360 - Math.abs(angle - lastAngle);
                    }
                } else {
                    rotateDegrees = angle - lastAngle;
                }
                setAngle(this.angle + rotateDegrees);
                dispatchProgress();
                lastAngle = angle;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float curAngle = this.angle;
                // The int cast truncates toward zero, so the check below steps negative angles
                // down when needed: -4 gives tick -1, -3, diff 1, so -3; -5 gives -3, diff 2 >
                // 1.5, so -6.
                float ticks = (int) (curAngle / tickStep);
                float newAngle = ticks * tickStep;
                if (Math.abs(curAngle - newAngle) > tickStep / 2) {
                    newAngle -= tickStep;
                }
                setAngle(newAngle);
                dispatchProgress();
                if (scaleCallback != null) {
                    scaleCallback.onReset();
                }
                lastAngle = angle;
                break;
        }

        return true;
    }

    /**
     * 以targetX,targetY为中心点，计算点(x,y)的角度
     * 返回一个在[0, 360]的角度
     *
     * @return 角度
     */
    public static float calculateAngle(float x, float y, float targetX, float targetY) {
        float diffX = x - targetX;
        float diffY = y - targetY;
        // asin gives [-90, 90] with 0 to the right of the center. Points on the left are mirrored
        // into [90, 270], and the +90 then makes up 0, right 90, down 180 and left 270, growing
        // clockwise on screen. A point exactly at the center gives 0/0 and returns NaN.
        double tan = diffY / Math.sqrt(diffX * diffX + diffY * diffY);
        float angle = (float) Math.toDegrees(Math.asin(tan));
        if (diffX < 0) {
            angle = 180 - angle;
        }
        angle += 90;
        return angle;
    }

    public int measureTextWidth(Paint paint, String text) {
        if (text == null || text.length() <= 0) {
            return 0;
        }
        int length = text.length();
        float[] widths = new float[length];
        paint.getTextWidths(text, widths);
        int textWidth = 0;
        for (int i = 0; i < length; i++) {
            // Each glyph width is rounded up before summing, so the total can exceed the unrounded
            // width by under 1px per character.
            textWidth += (int) Math.ceil(widths[i]);
        }
        return textWidth;
    }
}

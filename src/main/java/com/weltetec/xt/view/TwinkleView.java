/*
 * A short-lived highlight overlay. showAt sizes and anchors it over a target view inside a
 * ConstraintLayout parent and draws a radial gradient that is transparent at its center and white
 * toward its edges. It then fades out and removes itself. The shader is rebuilt whenever the size
 * changes, and every show restarts the fade, optionally reporting the end through a callback.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.core.util.Consumer;

public class TwinkleView extends View {

    public Paint paint;
    public int offsetX;
    public int offsetY;

    public TwinkleView(Context context) {
        super(context);
        initPaint();
    }

    public void removeFromParent(){
        ViewParent parent = getParent();
        if (parent != null){
            ((ViewGroup)parent).removeView(this);
        }
    }

    public final void initPaint(){
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    public final void updateShader(){
        final float centerX = getWidth() * 0.5f;
        final float centerY = getHeight() *0.5f;
        // Radius equals the shorter side, so a 200×100 view gets radius 100 centered at (100, 50);
        // the corners lie beyond it and are clamped to white.
        final float radius = Math.min(getWidth(), getHeight()) * 1.0f;
        final int[] colors = new int[]{0x0,Color.WHITE};
        RadialGradient gradient = new RadialGradient(centerX, centerY, radius, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    public void show(ViewGroup parent, View target){
        showAt(parent, target, null, null);
    }

    public void showAt(ViewGroup parent, View target, float[] bounds, Consumer<Object> onDismiss){
        offsetX = 0;
        offsetY = 0;
        int width = target.getWidth();
        int height = target.getHeight();
        // bounds: left, top, right, bottom relative to the target
        if (bounds != null && bounds.length >=4){
            // Bounds override the target's size: {10, 20, 110, 70} gives offsets 10 and 20 and a
            // 100×50 overlay.
            offsetX = (int) bounds[0];
            offsetY = (int) bounds[1];
            width = (int) (bounds[2] - bounds[0]);
            height = (int) (bounds[3] - bounds[1]);
        }
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(width, height);
        // Constraining all four sides to the target with zero bias pins the overlay to the
        // target's top-start corner, and the margins then shift it by the offsets.
        lp.topToTop = target.getId();
        lp.startToStart = target.getId();
        lp.endToEnd = target.getId();
        lp.bottomToBottom = target.getId();
        lp.leftMargin = offsetX;
        lp.topMargin = offsetY;
        lp.horizontalBias = 0f;
        lp.verticalBias = 0f;
        // Stopping any running fade and detaching from an earlier parent lets the same view be
        // shown again.
        clearAnimation();
        removeFromParent();
        parent.addView(this, lp);

        startFadeAnimation(onDismiss);
    }

    public final void startFadeAnimation(Consumer<Object> onDismiss){
        clearAnimation();
        // Fades from 40% opacity to none over 400 ms; once it ends the view detaches itself and
        // calls onDismiss with null.
        Animation animation = new AlphaAnimation(0.4f, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeFromParent();
                if (onDismiss != null){
                    onDismiss.accept(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }
}

/*
 * A background layer for text animations that draws only through an optional CustomBgDrawer, after
 * the base view's drawing. It also keeps an alpha value and a callback that callers can set and
 * read back.
 */
package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

//文字动画 Bg view
public class TextAnimationBgView extends View {
    public float paintAlpha = 1;
    public BgCallback callback;

    public interface BgCallback {

    }

    public interface CustomBgDrawer {
        void draw(Canvas canvas);
    }

    public CustomBgDrawer customBgDrawer;

    public TextAnimationBgView(Context context) {
        this(context, null);
    }

    public TextAnimationBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextAnimationBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getPaintAlpha() {
        return paintAlpha;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no drawer set, only the base view's drawing happens.
        if (customBgDrawer != null) {
            customBgDrawer.draw(canvas);
        }
    }

    public void setCallback(BgCallback callback) {
        this.callback = callback;
    }

    public void setColor(int color) {

    }

    public void setColorFx(Bitmap bitmap) {

    }

    public void setCornerRadius(float cornerRadius) {

    }

    public void setCustomBgDraw(CustomBgDrawer customBgDraw) {
        // No invalidate is called here, so a new drawer takes effect on the next draw pass.
        customBgDrawer = customBgDraw;
    }

    public void setPaintAlpha(float alpha) {
        paintAlpha = alpha;
    }
}

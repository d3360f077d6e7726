/*
 * An image button that paints a star and a light glow over its normal image, using drawables for
 * the side fixed at construction. Each drawable is drawn in its own offscreen layer and then
 * covered by a SRC_IN rectangle, which recolors only that drawable's pixels. The star turns
 * selectedColor while the view is selected, and the glow is always tinted lightColor at
 * lightAlpha. Both coordinates of each placement are fractions of the view width, so they scale
 * with width alone.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.cherisher.face.beauty.editor.R;

@SuppressLint("ViewConstructor")
public class AtLightSwitchView extends AppCompatImageView {

    private boolean leftSide;

    private Drawable starDrawable;
    private Drawable lightDrawable;
    private Paint paint;
    private PorterDuffXfermode xfermode;
    private int lightColor = Color.BLUE;
    private float lightAlpha = 0.6f;
    private int selectedColor = Color.parseColor("#735DF0");
    private final Rect drawBounds = new Rect();

    public AtLightSwitchView(Context context, boolean leftSide) {
        super(context);
        this.leftSide = leftSide;

        initDrawables();
    }

    private void initDrawables() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_IN keeps the destination alpha and takes the paint color, so the rectangle tints
        // only the pixels the drawable just painted in the layer.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        if (leftSide) {
            starDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.relight_btn_left_star, null);
            lightDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.relight_btn_left_light, null);
        } else {
            starDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.relight_btn_right_star, null);
            lightDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.relight_btn_right_light, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 先画星星
        canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null);

        // The star is drawn at 80% of its intrinsic size.
        int width = (int) (starDrawable.getIntrinsicWidth() * 0.8f);
        int height = (int) (starDrawable.getIntrinsicHeight() * 0.8f);

        int l = (int) (0.44f * getWidth() - width * 0.4f);
        int t = (int) (0.42f * getWidth() - height * 0.5f);
        if (leftSide) { // 左侧按钮的位置
            l = (int) (0.5f * getWidth() - width * 0.4f);
            t = (int) (0.42f * getWidth() - height * 0.5f);
        }

        drawBounds.set(l, t, width + l, height + t);
        starDrawable.setBounds(drawBounds);
        starDrawable.draw(canvas);

        if (isSelected()) {
            paint.setXfermode(xfermode);
            paint.setColor(selectedColor);
            canvas.drawRect(l, t, width + l, height + t, paint);
            paint.setXfermode(null);
        }

        canvas.restore();

        // 星星画完之后，再画光圈
        canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null);

        width = (int) (lightDrawable.getIntrinsicWidth() * 1.0f);
        height = (int) (lightDrawable.getIntrinsicHeight() * 1.0f);

        l = (int) (0.37f * getWidth() - width * 0.4f);
        t = (int) (0.37f * getWidth() - height * 0.5f);

        if (leftSide) { // 左侧按钮的位置
            l = (int) (0.54f * getWidth() - width * 0.4f);
            t = (int) (0.37f * getWidth() - height * 0.5f);
        }

        paint.setXfermode(null);
        lightDrawable.setBounds(l, t, width + l, height + t);
        lightDrawable.draw(canvas);

        paint.setXfermode(xfermode);
        paint.setColor(lightColor);
        // The default lightAlpha of 0.6 gives alpha 153; alpha is set back to 255 afterwards
        // because the same paint does the star tint.
        paint.setAlpha((int) (lightAlpha * 255));
        canvas.drawRect(l, t, width + l, height + t, paint);
        paint.setXfermode(null);
        paint.setAlpha(255);

        canvas.restore();
    }

    /**
     * Does not invalidate, so the new alpha shows on the next redraw.
     */
    public void setLightAlpha(float lightAlpha) {
        this.lightAlpha = lightAlpha;
    }

    public void setLightColor(int lightColor) {
        this.lightColor = lightColor;
        invalidate();
    }
}

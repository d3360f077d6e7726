/*
 * Clips its children to a bubble shape by masking them with a nine-patch bitmap. Both constructors
 * run init, which reads the screen size, picks one of two mask drawables from the view's tag and
 * prepares a DST_IN paint. setRatio fixes one side of the masked area at half the screen width or
 * a quarter of its height and derives the other side from a width-to-height ratio. dispatchDraw
 * applies that area on each redraw.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;

public class BubbleMaskFrame extends RelativeLayout {
    public Bitmap maskBitmap;
    public Paint maskPaint;
    public Paint redPaint;
    /**
     * Bounds taken once from the display size when the view is built, not from the view's own
     * size.
     */
    public int halfWidth;
    public int quarterHeight;
    /**
     * Size of the masked area in pixels, measured from the view's top-left corner; it starts at
     * the bounds and changes only through setRatio.
     */
    public int currentHeight;
    public int currentWidth;

    public BubbleMaskFrame(Context context) {
        super(context);
        init(context);
    }

    public BubbleMaskFrame(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public final void init(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);

        halfWidth = dm.widthPixels / 2;
        quarterHeight = dm.heightPixels / 4;

        currentWidth = halfWidth;
        currentHeight = quarterHeight;

        // The tag must be a decimal string. Tag 0 picks the default bubble mask, and any other
        // number picks the other one. With no tag, the default bubble mask is used.
        boolean inverted = this.getTag() == null || Integer.parseInt((String) this.getTag()) == 0;

        if (inverted) {
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.feedback_bubble_mask_default);
        } else {
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.feedback_bubble_mask_other);
        }

        redPaint = new Paint();
        redPaint.setColor(Color.RED);

        maskPaint = new Paint();
        // DST_IN keeps what is already in the layer only where the mask is opaque, scaled by its
        // alpha, so everything outside the bubble turns transparent.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn into a layer that is then masked by the nine-patch bubble shape
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);


        // The mask covers only this rectangle, not the whole view, so children drawn outside it
        // are cut away.
        Rect rect = new Rect(0, 0, currentWidth, currentHeight);

        // The chunk read from the bitmap marks its stretchable areas, so the mask's fixed edges
        // keep their size while the rest stretches to the rectangle.
        NinePatch ninePatch = new NinePatch(maskBitmap, maskBitmap.getNinePatchChunk(), null);
        ninePatch.draw(canvas, rect, maskPaint);
    }

    public void setRatio(double ratio) {
        // Zero or negative ratios fall back to 1, which gives a square.
        if (ratio <= 0) {
            ratio = 1;
        }

        // The ratio is width over height. With a 1080x1920 screen the bounds are 540x480: ratio 2
        // gives 540x270, ratio 0.5 gives 240x480, and ratio 1 takes the else branch and gives
        // 480x480. The int casts drop any fraction.
        if (ratio > 1) {
            currentWidth = halfWidth;
            currentHeight = (int) ((double) currentWidth / ratio);
        } else {
            currentHeight = quarterHeight;
            currentWidth = (int) (currentHeight * ratio);
        }

        // Requests a redraw so dispatchDraw uses the new size.
        this.invalidate();
    }
}

/*
 * Paints a soft hair mask: an optional base mask bitmap, with pure black pixels made transparent,
 * is stretched over the image area of maskCanvas, and user strokes are drawn over it as blurred
 * line segments. drawMask, drawStroke and the MaskDrawInfo replay work as in the blur brush,
 * except that redrawMaskInfos repaints the base mask before replaying the strokes. Pencil mode
 * paints white and the other mode black. clearMask drops the cached base mask, so the next
 * setHairMask converts its bitmap again.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.weltetec.xt.model.mask.MaskDrawInfo;
import com.weltetec.xt.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class HairMaskControlView extends BaseMaskControlView {
    public List<MaskDrawInfo> maskInfos;
    /**
     * Base mask kept after its black pixels were cleared; redrawMaskInfos draws it again beneath
     * the strokes.
     */
    public Bitmap hairMaskBitmap;
    public final PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

    public HairMaskControlView(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupPaints();
    }

    /**
     * Strokes are white with a normal blur of radius 10, so their edges fade.
     */
    private void setupPaints() {
        paint.setColor(Color.WHITE);
        paint.setXfermode(srcOverMode);
        paint.setAntiAlias(true);

        paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

        cursorPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.parseColor("#a0ffffff"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void drawMask() {
        if (transformHelper != null && maskCanvas != null && BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            updateMappedBounds();
            drawStroke(maskCanvas, downX, downY, lastX, lastY);
        }
    }

    /**
     * One segment per call from the down position to (x, y); width is radius over fitScaleY, so
     * radius 30 at scale 1.5 gives 20. End points are stored as a pair and the down position moves
     * to the segment end.
     */
    public void drawStroke(Canvas canvas, float downX, float downY, float x, float y) {
        if (transformHelper != null
                && isTouchOutOfRange(x, y)
                && isTouching
                && !pointerDown) {

            // listener
            if (!hasStarted) {
                listener.onStart();
            }
            listener.onDrawPreview(true, new float[]{x, y});

            hasStarted = true;

            paint.setStrokeWidth(radius / transformHelper.getFitScaleY());

            // map to bitmap
            float coords[] = toImageCoords(new float[]{downX, downY, x, y});
            canvas.drawLine(coords[0], coords[1], coords[2], coords[3], paint);
            currentPoints.add(new PointF(coords[0], coords[1]));
            currentPoints.add(new PointF(coords[2], coords[3]));

            setDownPosition(x, y);
            listener.onDrawEnd();
        }
    }

    /**
     * Order matters: clear, then base mask, then strokes, so strokes land on top. setHairMask
     * returns early when no base mask is cached, and a null maskInfos stops after the base mask.
     */
    public final void redrawMaskInfos(Canvas canvas) {
        if (!BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
        getCanvasBitmap().eraseColor(Color.TRANSPARENT);

        setHairMask(hairMaskBitmap);

        if (maskInfos == null) {
            return;
        }
        for (MaskDrawInfo info : maskInfos) {
            final Paint pt = info.getPaint();
            final List<PointF> pfList = info.getPointFList();
            float[] pts = new float[pfList.size() * 2];
            for (int i = 0; i < pfList.size(); i++) {
                pts[i * 2] = pfList.get(i).x;
                pts[i * 2 + 1] = pfList.get(i).y;
            }
            canvas.drawLines(pts, pt);
        }
    }

    public void undo() {
        createMaskBitmap();
    }

    /**
     * White adds to the mask, black paints over it; the flag is kept in visible.
     */
    public void setPencil(boolean pencil) {
        this.visible = pencil;
        paint.setColor(Color.parseColor(pencil ? "#FFFFFF" : "#000000"));
    }

    public void redrawMasks() {
        redrawMaskInfos(maskCanvas);
    }

    /**
     * hairMaskBitmap is recycled and nulled so redrawMaskInfos no longer draws it and the next
     * setHairMask runs the black-to-transparent pass again.
     */
    public void clearMask() {
        recycle();
        BitmapUtil.recycleBitmap(hairMaskBitmap);
        hairMaskBitmap = null;
    }

    /**
     * Invalid bitmaps are ignored. Only while hairMaskBitmap is null are pixels converted and the
     * bitmap cached, and the conversion writes into the passed bitmap. Only pixels exactly equal
     * to opaque black 0xFF000000 are cleared, so 0xFF010101 stays. Later calls draw the given
     * bitmap as it is.
     */
    public void setHairMask(Bitmap hairMask) {
        if (!BitmapUtil.isBitmapValid(hairMask)) {
            return;
        }

        if (hairMaskBitmap == null) {
            // black pixels become transparent
            int[] pixels = new int[hairMask.getWidth() * hairMask.getHeight()];
            hairMask.getPixels(pixels, 0, hairMask.getWidth(), 0, 0, hairMask.getWidth(), hairMask.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                int color = pixels[i];
                if (color == Color.BLACK) {
                    pixels[i] = Color.TRANSPARENT;
                }
            }
            hairMask.setPixels(pixels, 0, hairMask.getWidth(), 0, 0, hairMask.getWidth(), hairMask.getHeight());

            this.hairMaskBitmap = hairMask;
        }

        // The whole mask is stretched into a rect at the helper's offset with the image's size:
        // offset (10,20) and image 300x400 give (10,20,310,420).
        if (transformHelper != null) {
            int left = (int) transformHelper.getOffsetX();
            int top = (int) transformHelper.getOffsetY();
            int right = left + transformHelper.getImageWidth();
            int bottom = top + transformHelper.getImageHeight();
            Rect dstRect = new Rect(left, top, right, bottom);

            maskCanvas.drawBitmap(hairMask, new Rect(0, 0, hairMask.getWidth(), hairMask.getHeight()), dstRect, null);
        }
    }

    public void setMaskInfoBeanList(List<MaskDrawInfo> maskInfos) {
        this.maskInfos = maskInfos;
        redrawMasks();
    }

    public List<MaskDrawInfo> getMaskInfoBeanList() {
        return maskInfos != null ? new ArrayList<>(maskInfos) : null;
    }
}

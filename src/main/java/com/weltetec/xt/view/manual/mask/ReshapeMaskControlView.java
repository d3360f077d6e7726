/*
 * Maintains a mask restricted to a reshape rectangle: whatever is drawn, the area beside that
 * rectangle is refilled with the mask color. Touch strokes either paint or erase, depending on
 * whether the reshape type is a freeze type. Saved ReshapeInfoBean entries are replayed in order,
 * and each entry can overwrite earlier ones with an auto bitmap, a clear or a full fill. The
 * caller must set reshapeRect with setReshapeRect before redraws or content checks, because the
 * outside fill, the auto bitmap placement and the content crop all depend on it. checkHasContent
 * crops the mask to that rectangle and reports whether any pixel is neither transparent nor opaque
 * white.
 */
package com.weltetec.xt.view.manual.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.weltetec.xt.enums.Reshape;
import com.weltetec.xt.model.image.RoundReshapeInfo;
import com.weltetec.xt.util.BitmapUtil;

import java.util.List;

/**
 * 圆形变形 蒙板控制view
 */
public class ReshapeMaskControlView extends BaseMaskControlView {
    public List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList;
    public Reshape reshapeType;

    /**
     * Drawn scaled into reshapeRect when a replayed entry has isUseAuto set and this bitmap is
     * still usable.
     */
    public Bitmap autoBitmap;

    /**
     * contentBitmap is created lazily at reshapeRect's size and reused until recycle(). It holds
     * the mask crop that checkHasContent scans.
     */
    public Canvas contentCanvas;
    public Bitmap contentBitmap;

    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    /**
     * Canvas-space rectangle, with left/top/right/bottom set by setReshapeRect; dstRect is scratch
     * space reused for each drawing rectangle.
     */
    public final RectF reshapeRect = new RectF();

    public final Paint clearPaint = new Paint();

    public ReshapeMaskControlView(Context context) {
        super(context);
    }

    public ReshapeMaskControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void recycle() {
        super.recycle();
        if (contentBitmap != null && !contentBitmap.isRecycled()) {
            contentBitmap.recycle();
            contentBitmap = null;
        }
    }

    @Override
    public void drawCursorCircle(Canvas canvas, float x, float y) {
        if (isTouching && !pointerDown) {
            // Plain half-radius circle drawn with circlePaint, without the blurred cursor used by
            // the other mask views.
            canvas.drawCircle(x, y, radius / 2f, circlePaint);
        }
    }

    @Override
    public void drawMask() {
        if (transformHelper == null || maskCanvas == null || !BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
        drawSegment(maskCanvas, downX, downY, lastX, lastY);
    }

    public void drawSegment(Canvas canvas, float x1, float y1, float x2, float y2) {
        if (transformHelper == null) {
            return;
        }
        if (!isTouchOutOfRange(x2, y2)) {
            return;
        }
        // A listener is required here; without one, nothing is drawn.
        if (listener == null || !isTouching || pointerDown) {
            return;
        }

        if (!hasStarted) {
            listener.onStart();
        }
        listener.onDrawPreview(true, new float[]{x2, y2});

        hasStarted = true;
        // Freeze reshape types add to the mask, and all other types erase from it.
        paint.setXfermode(Reshape.isFreeze(reshapeType) ? drawOverXfermode : eraseXfermode);
        paint.setStrokeWidth(radius / transformHelper.getFitScaleY());
        float[] f = toImageCoords(new float[]{x1, y1, x2, y2});
        canvas.drawLine(f[0], f[1], f[2], f[3], paint);
        // Repainting the outside area after each stroke means neither painting nor erasing can
        // change the mask beside reshapeRect.
        drawOutsideMask(canvas);
        currentPoints.add(new PointF(f[0], f[1]));
        currentPoints.add(new PointF(f[2], f[3]));
        setDownPosition(x2, y2);

        listener.onDrawEnd();
    }

    public final void redrawMaskInfos(Canvas canvas) {
        if (maskInfoBeanList == null || !BitmapUtil.isBitmapValid(getCanvasBitmap())) {
            return;
        }
        getCanvasBitmap().eraseColor(Color.TRANSPARENT);
        for (RoundReshapeInfo.ReshapeInfoBean info : maskInfoBeanList) {
            // An auto entry wipes the whole canvas before its bitmap is drawn, so it replaces
            // every earlier entry. A clear entry or a fill entry likewise overrides everything
            // drawn before it.
            if (info.isUseAuto() && autoBitmap != null && !autoBitmap.isRecycled()) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                srcRect.set(0, 0, autoBitmap.getWidth(), autoBitmap.getHeight());
                dstRect.set(reshapeRect);
                canvas.drawBitmap(autoBitmap, srcRect, dstRect, null);
            } else if (info.isClear()) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else if (info.isFill()) {
                canvas.drawColor(color);
            } else {
                List<PointF> pointFList = info.getPointFList();
                float[] p = new float[2 * pointFList.size()];
                for (int i = 0; i < pointFList.size(); i++) {
                    p[2 * i] = pointFList.get(i).x;
                    p[2 * i + 1] = pointFList.get(i).y;
                }
                canvas.drawLines(p, info.getPaint());
            }
        }
        // The outside area is filled once, after all entries, so the entries cannot leave marks
        // there.
        drawOutsideMask(canvas);
    }

    // 用蒙板颜色填充变形区域之外的部分
    public final void drawOutsideMask(Canvas canvas) {
        clearPaint.setColor(color);
        // Only one axis is filled. With canvas width 1000 and a rect from 100 to 900, the strips
        // 0–100 and 900–1000 are filled at the rect's height; top and bottom strips are filled
        // only when left is 0 or less.
        if (reshapeRect.left > 0) {
            dstRect.set(0, reshapeRect.top, reshapeRect.left, reshapeRect.bottom);
            canvas.drawRect(dstRect, clearPaint);
            dstRect.set(reshapeRect.right, reshapeRect.top, canvas.getWidth(), reshapeRect.bottom);
            canvas.drawRect(dstRect, clearPaint);
        } else if (reshapeRect.top > 0) {
            dstRect.set(reshapeRect.left, 0, reshapeRect.right, reshapeRect.top);
            canvas.drawRect(dstRect, clearPaint);
            dstRect.set(reshapeRect.left, reshapeRect.bottom, reshapeRect.right, canvas.getHeight());
            canvas.drawRect(dstRect, clearPaint);
        }
    }

    /**
     * Each of these three finish methods only forwards onFinish; none of them resets hasStarted or
     * clears currentPoints.
     */
    public void finishDrawing() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void finishReshape() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void finishFill() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void checkHasContent(List<RoundReshapeInfo.ReshapeInfoBean> beans, FinishListener finishListener) {
        if (finishListener == null) {
            return;
        }
        // An empty list, a missing transformHelper or an unusable crop reports no content.
        if (beans == null || beans.size() == 0 || transformHelper == null) {
            finishListener.onFinish(false);
            return;
        }

        Bitmap bitmap = getContentBitmap();
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            finishListener.onFinish(false);
            return;
        }

        // 存在既非透明也非白色的像素即视为有内容
        boolean hasContent = false;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // Only exactly transparent or exactly opaque white pixels are skipped: a
            // half-transparent white pixel 0x80FFFFFF still counts as content.
            if (pixel != Color.TRANSPARENT && pixel != Color.WHITE) {
                hasContent = true;
                break;
            }
        }
        finishListener.onFinish(hasContent);
    }

    public void redrawAll() {
        redrawMaskInfos(maskCanvas);
    }

    public void setReshapeRect(float left, float top, float width, float height) {
        // Takes width and height rather than right and bottom: (10, 20, 300, 400) gives right 310
        // and bottom 420.
        reshapeRect.set(left, top, width + left, height + top);
    }

    public void setMaskInfo(List<RoundReshapeInfo.ReshapeInfoBean> maskInfoBeanList, Bitmap autoBitmap) {
        this.maskInfoBeanList = maskInfoBeanList;
        this.autoBitmap = autoBitmap;

        redrawAll();
        invalidate();
    }

    public Bitmap getContentBitmap() {
        if (contentBitmap == null || contentBitmap.isRecycled()) {
            // Bitmap.createBitmap throws for a zero width or height, so reshapeRect must be at
            // least 1 px in each direction the first time this runs.
            contentBitmap = Bitmap.createBitmap((int) reshapeRect.width(), (int) reshapeRect.height(), Bitmap.Config.ARGB_8888);
            contentCanvas = new Canvas(contentBitmap);
        }
        if (!BitmapUtil.isBitmapValid(getCanvasBitmap()) || !BitmapUtil.isBitmapValid(contentBitmap)) {
            return contentBitmap;
        }
        contentBitmap.eraseColor(Color.TRANSPARENT);

        // The source is inset by one pixel on every side and then stretched to fill the whole
        // content bitmap.
        Rect src = new Rect((int) reshapeRect.left + 1, (int) reshapeRect.top + 1,
                (int) (reshapeRect.left + reshapeRect.width() - 1), (int) (reshapeRect.top + reshapeRect.height()) - 1);
        RectF dst = new RectF(0, 0, contentBitmap.getWidth(), contentBitmap.getHeight());
        contentCanvas.drawBitmap(getCanvasBitmap(), src, dst, null);
        return contentBitmap;
    }

    public List<RoundReshapeInfo.ReshapeInfoBean> getMaskInfoBeanList() {
        return maskInfoBeanList;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCursorCircle(canvas, lastX, lastY);
    }

    public void setReshapeType(Reshape reshapeType) {
        this.reshapeType = reshapeType;
        invalidate();
    }

    public interface FinishListener {
        void onFinish(boolean hasContent);
    }
}

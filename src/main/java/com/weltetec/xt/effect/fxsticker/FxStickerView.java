/*
 * Image view that scales a source region of its bitmap into a frame rectangle and also serves as a
 * Runnable redraw loop. A thread running run() repeats while playing or redrawPending is set and
 * sleeps sleepTime milliseconds before each pass. releaseResources clears both flags to end the
 * loop. onDraw reads the bitmap under bitmapLock and skips it once it is recycled.
 */
package com.weltetec.xt.effect.fxsticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import app.texture.cache.BitmapLoader;
import app.texture.cache.EmptyMarker;

public class FxStickerView extends AppCompatImageView implements Runnable {

    public Bitmap bitmap;
    public EmptyMarker effectSource;

    public boolean playing = false;
    public boolean redrawPending = false;
    /**
     * Milliseconds slept before each loop pass; the value is read again at the start of every
     * pass.
     */
    public int sleepTime = 41;

    public Rect frameLocation = null;
    public Rect srcRect = new Rect();
    public Rect dstRect = new Rect();

    public FxStickerView(Context context) {
        super(context);
    }

    public FxStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean redrawFrame() throws Exception {
        throw null;
    }

    @Override
    public void run() {
        // The flags are checked again after the sleep, so clearing them during the sleep ends the
        // loop without another redraw; an exception from a redraw is logged and the loop keeps
        // going.
        while (playing || redrawPending) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (playing || redrawPending) {
                if (!redrawPending) {
                    try {
                        if (redrawFrame()) {
                            throw null;
                        }
                    } catch (Exception e) {
                        Log.e("FxStickerView", "redraw: 位图为空或释放了");
                    }
                } else {
                    try {
                        if (redrawFrame()) {
                            throw null;
                        }
                    } catch (Exception e) {
                        Log.e("FxStickerView", "redraw: 位图为空或释放了");
                    }
                }
            }
        }
        Log.e("FxStickerView", "动画停止播放");
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    private Rect getFrameLocation() {
        throw null;
    }

    public void releaseResources() {
        // Clearing both flags lets the run loop stop after its current sleep.
        playing = false;
        redrawPending = false;

        if (effectSource != null) {
            throw null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public final Object bitmapLock = new Object();

    @Override
    public void onDetachedFromWindow() {
        // releaseResources clears the loop flags and drops the bitmap. The check under bitmapLock
        // then recycles any bitmap still present without overlapping an onDraw that holds the
        // lock.
        releaseResources();
        super.onDetachedFromWindow();
        synchronized (bitmapLock) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (effectSource != null) {
            BitmapLoader.getInstance();
            throw null;
        }
        Log.e("FxStickerView", "onDetachedFromWindow: ");
    }

    public long getDurationUs() {
        if (effectSource != null) {
            throw null;
        }
        // Without an effect source the duration is reported as 1.
        return 1;
    }

    public void setCurrentItem(int item) {
        if (effectSource != null) {
            throw null;
        }
    }

    public void setCurrentTime(float sec) {
        if (effectSource != null) {
            throw null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // frameLocation is looked up once and cached; while it stays null nothing is drawn.
        if (frameLocation == null) {
            frameLocation = getFrameLocation();
        }
        if (frameLocation == null) {
            return;
        }
        // dstRect is reused each frame rather than allocating a Rect in onDraw, and the srcRect
        // part of the bitmap is scaled into it.
        dstRect.set(frameLocation.left, frameLocation.top, frameLocation.right, frameLocation.bottom);
        synchronized (bitmapLock) {
            if (bitmap != null && !bitmap.isRecycled()) {
                try{
                    canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recording a size before super means one is set even when super.onMeasure throws the
        // IllegalStateException caught below; when super succeeds, its own size replaces this one.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}

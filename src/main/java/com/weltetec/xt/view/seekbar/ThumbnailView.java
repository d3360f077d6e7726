/*
 * Shows a horizontal row of video frame thumbnails whose count and spacing follow a zoom level.
 * zoom recomputes the frame interval and count, can widen the row, and makes loadAllFrames fill
 * one ImageView per index. Each frame comes first from the shared detection bitmaps, then from a
 * local cache keyed by time, and otherwise from MediaMetadataRetriever on a background thread. A
 * retrieved frame is cached and shown on the UI thread. The retriever, thumbnail size, durations,
 * base width and max zoom are fields the caller fills before loading.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ThumbnailView extends LinearLayout {
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Lower bound for frameIntervalUs, reached at high zoom.
     */
    public final long minIntervalUs = (long) 1e5;

    public long frameIntervalUs;
    public int frameCount = 4;

    public float zoomScale = 1;
    public float maxZoom;
    public float initialZoom = 1;

    public int thumbWidth;
    public int thumbHeight;

    public long durationUs;
    public long totalDuration;

    public MediaMetadataRetriever retriever;
    /**
     * Keyed by frame time; floorEntry lookups return the latest cached frame at or before a
     * requested time.
     */
    public final TreeMap<Long, Bitmap> frameCache = new TreeMap<>();

    public int baseWidth;
    public int zoomCount = 0;
    public final int firstZoomCount = 1;
    public boolean animate;

    /**
     * Maps each index to its image view; setThumbBitmap and cacheAndNotify skip indices that have
     * no view here.
     */
    public final Map<Integer, ImageView> thumbViews = new HashMap<>();

    public boolean enabled = true;


    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void loadAllFrames(){
        // Does nothing until a retriever is set. Frame i is fetched at i * frameIntervalUs, and
        // views are created only for new indices, so running it again reuses the existing views.
        if (retriever == null) return;

        long t = 0;
        for (int i = 0; i < Math.ceil(frameCount); i++) {
            if (!thumbViews.containsKey(i)){
                addThumbView(i);
            }
            int index = i;
            fetchFrame(t, i, bitmap -> showThumb(index, bitmap));
            t += frameIntervalUs;
        }
    }

    public final void addThumbView(int index) {
        ImageView thumb = new ImageView(getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.addView(thumb);
        LayoutParams layoutParams = (LayoutParams) thumb.getLayoutParams();
        layoutParams.width = thumbWidth;
        layoutParams.height = thumbHeight;
        thumb.setLayoutParams(layoutParams);

        thumbViews.put(index, thumb);
    }

    public void setVideoSeekBar(VideoSeekBar videoSeekBar) {
        this.seekBarRef = new WeakReference<>(videoSeekBar);
    }

    /**
     * The weak reference keeps this view from holding the seek bar alive; updateScroll checks it
     * before use.
     */
    public WeakReference<VideoSeekBar> seekBarRef;

    public int computeWidth(float scaleFactor){
        // Reads zoomScale without changing it: baseWidth 1000, zoomScale 1.5 and factor 2 give
        // zoom 3, capped at maxZoom, so width 3000.
        float newZoom = (float) Math.min(Math.max(1.0, zoomScale*scaleFactor), this.maxZoom);
        return (int) (this.baseWidth * newZoom);
    }

    public void zoom(float scaleFactor, boolean animate) {
        int width = computeWidth(scaleFactor);

        zoomScale = (float) Math.min(Math.max(1.0, zoomScale*scaleFactor), this.maxZoom);
        // Example: totalDuration 10,000,000 and zoomScale 2 give an interval of 5,000,000, so
        // durationUs 10,000,000 yields 2 frames; at very high zoom the interval stops at 100,000.
        frameIntervalUs = (long) Math.min(Math.max(totalDuration / zoomScale, minIntervalUs), totalDuration);
        frameCount = (int) Math.ceil((float) durationUs / frameIntervalUs);
        this.animate = animate;

        if (animate){
            setWidth(width, true);
        }

        // zoomCount starts at 0, so the first call only raises it to 1. Each later call finds 1,
        // resets it, reloads the frames and returns it to 1, so frames reload on every call after
        // the first.
        if(zoomCount == firstZoomCount){
            zoomCount = 0;
            loadAllFrames();
        }

        zoomCount++;
    }

    public void setWidth(int width, boolean scroll) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.width = width;
        setLayoutParams(layoutParams);

        if (scroll) {
            // Posted so the scroll uses the width after the new layout params apply.
            this.post(() -> updateScroll());
        }
    }

    public void requestFrame(long timeUs, int index, BitmapCallback callback) {
        ThreadUtils.runInBackground(() -> loadFrame(timeUs, index, callback));
    }

    /**
     * On a cache hit the callback runs synchronously on the caller's thread; otherwise it runs
     * later on the UI thread.
     */
    public void fetchFrame(long timeUs, int index, BitmapCallback callback) {
        Map.Entry<Long, Bitmap> entry;
        if ((entry = DetectData.frameBitmaps.floorEntry(timeUs)) != null && entry.getValue() != null) {
            callback.onBitmapReady(entry.getValue());
            return;
        }
        if ((entry = frameCache.floorEntry(timeUs)) != null && entry.getValue() != null) {
            callback.onBitmapReady(entry.getValue());
            return;
        }
        requestFrame(timeUs, index, callback);
    }

    private void cacheAndNotify(long time, Bitmap bitmap, int index, BitmapCallback callback) {
        frameCache.put(time, bitmap);
        // Fills only a thumb that has no picture yet, so a later load never replaces an image
        // already shown.
        if (thumbViews.containsKey(index) && thumbViews.get(index).getDrawable() == null)
            callback.onBitmapReady(bitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return super.onTouchEvent(event);
    }

    private void updateScroll() {
        if (seekBarRef != null && seekBarRef.get() != null) {
            VideoSeekBar videoSeekBar = seekBarRef.get();
            videoSeekBar.getScrollView().scrollToFrame(getWidth());
            if (videoSeekBar.isInteractive() && videoSeekBar.getDetectPView() != null) {
                videoSeekBar.getDetectPView().syncWidthToThumbnail();
            }
        }
    }
    private void loadFrame(long time, int index, BitmapCallback callback) {
        // Any exception is swallowed, so that index gets no callback.
        try {
            // OPTION_PREVIOUS_SYNC returns the sync frame at or before the given time.
            Bitmap frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            Bitmap bmp;
            if (frame == null) {
                // With no frame, falls back to a blank RGB_565 bitmap of thumbnail size, replaced
                // by the nearest earlier cached frame if one exists.
                bmp = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
                if (frameCache.size() > 0) {
                    Map.Entry<Long, Bitmap> entry = frameCache.floorEntry(time);
                    if (entry != null && entry.getValue() != null)
                        bmp = entry.getValue();
                }
            } else {
                // Decoded frames are scaled to twice the thumbnail size.
                bmp = BitmapUtil.scaleBitmapTo(frame, thumbWidth*2, thumbHeight*2);
            }
            Bitmap finalBmp = bmp;
            ThreadUtils.runOnUiThread(() -> cacheAndNotify(time, finalBmp, index, callback));
        } catch (Exception ignored) {
        }
    }

    private void showThumb(int index, Bitmap bmp) {
        setThumbBitmap(index, bmp);
    }

    public final void setThumbBitmap(int index, Bitmap bmp) {
        if (thumbViews.get(index) == null) return;
        thumbViews.get(index).setImageBitmap(bmp);
    }



}

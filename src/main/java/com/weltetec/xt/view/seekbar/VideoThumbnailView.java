/*
 * Shows a row of video thumbnails across the view's width. setVideoSource sizes each thumbnail
 * from the view height and an aspect scale, works out how many fit and the time step between them,
 * and then calls loadThumbnails, which adds equally weighted ImageViews and requests one frame per
 * slot. Each frame comes first from DetectData's marked frames, then from frameCache, and
 * otherwise is decoded on a background thread. A decoded frame is handed back on the main thread,
 * where it is cached and shown only if its slot is still empty.
 */
package com.weltetec.xt.view.seekbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.util.BitmapUtil;

import app.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class VideoThumbnailView extends LinearLayout {
    public WeakReference<IVideoSeekBar> seekBarRef;
    public long totalDuration; // us
    public MediaMetadataRetriever retriever;
    public int thumbCount = 4; //缩略图数量
    public long frameInterval; //缩略图帧间隔
    public int thumbWidth;
    public int thumbHeight;
    public float scale = 1.0f; //缩略图宽高比
    public final long minInterval = 100_000; //最小帧间隔,us
    /**
     * Frames keyed by the requested time in microseconds, not the decoded frame's own time, so
     * floorEntry finds the nearest earlier request.
     */
    public final TreeMap<Long, Bitmap> frameCache = new TreeMap<>();
    public int leftOffset = 0;
    public final int defaultStep = 1;
    /**
     * Maps a slot index to its ImageView; a missing key means the slot was never added or has been
     * cleared, and a late decode result for it is then only cached.
     */
    public final Map<Integer, ImageView> thumbViews = new HashMap<>();
    public boolean enabled = true;


    public VideoThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return super.onTouchEvent(event);
    }

    public void setVideoSeekBar(IVideoSeekBar videoSeekBar) {
        seekBarRef = new WeakReference<>(videoSeekBar);
    }

    //view
    //==============================================================================================
    public final void addThumbView(int index) {
        ImageView thumbView = new ImageView(getContext());
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbView);
        LayoutParams layoutParams = (LayoutParams) thumbView.getLayoutParams();
        // Zero width with weight 1 makes every thumbnail share the row width equally, whatever
        // thumbWidth is.
        layoutParams.width = 0;
        layoutParams.height = thumbHeight;
        layoutParams.weight = 1.0f;
        thumbView.setLayoutParams(layoutParams);
        thumbViews.put(index, thumbView);
    }

    public final int getThumbCount() {
        // The extra slot covers a partly visible last thumbnail: with width 600 and thumbWidth 150
        // this gives 1 + 4 = 5.
        return 1 + (int) (getWidth() / (float) thumbWidth);
    }

    public void loadThumbnails() {
        if (retriever == null) {
            return;
        }
        long time = 0;
        for (int i = 0; i < Math.ceil(thumbCount); i++) {
            if (!thumbViews.containsKey(i)) {
                addThumbView(i); //加载阶段先添加view
            }
            final int thumbIndex = i;
            loadFrame(time, i, bitmap -> onThumbReady(thumbIndex, bitmap));
            time += frameInterval;
        }
    }



    private void onThumbReady(int thumbIndex, Bitmap bitmap) {
        setThumbBitmap(thumbIndex, bitmap);
    }

    public final void setThumbBitmap(int thumbIndex, Bitmap bitmap) {
        ImageView thumbView = thumbViews.get(thumbIndex);
        if (thumbView != null) {
            thumbView.setImageBitmap(bitmap);
        }
    }

    //video frame
    //==============================================================================================
    public void loadFrame(long time, int thumbIndex, BitmapCallback callback) {
        //优先查找标记帧
        Map.Entry<Long, Bitmap> entry = DetectData.frameBitmaps.floorEntry(time);
        // Only a frame less than one frame interval before the requested time is accepted.
        if (entry != null && entry.getValue() != null && time - entry.getKey() < frameInterval) {
            // A hit is used only when it is less than one interval earlier: with frameInterval
            // 1,666,666, a marked frame at 1,000,000 serves a request at 2,000,000 and skips both
            // the cache and the decoder.
            callback.onBitmapReady(entry.getValue());
            return;
        }

        //再查找解码缓存
        entry = frameCache.floorEntry(time);
        // The cache uses the same window; callbacks from both lookup branches run synchronously on
        // the caller's thread.
        if (entry != null && entry.getValue() != null && time - entry.getKey() < frameInterval) {
            callback.onBitmapReady(entry.getValue());
            return;
        }

        //最后异步解码
        decodeFrameAsync(time, thumbIndex, callback);
    }

    public void decodeFrameAsync(long time, int thumbIndex, BitmapCallback callback) {
        ThreadUtils.runInBackground(() -> decodeFrame(time, thumbIndex, callback));
    }

    private void decodeFrame(final long time, int thumbIndex, BitmapCallback callback) {
        try {
            // OPTION_PREVIOUS_SYNC returns the sync frame at or before the time, so the image can
            // come from somewhat earlier than requested.
            Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            //可能解码失败，使用最有可能的一帧图片
            if (bitmap == null) {
                // Fallback order is a blank RGB_565 bitmap of thumbnail size, replaced by the
                // nearest earlier cached frame if there is one, with no distance limit here.
                bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
                if (frameCache.size() > 0) {
                    Map.Entry<Long, Bitmap> entry = frameCache.floorEntry(time);
                    if (entry != null && entry.getValue() != null) {
                        bitmap = entry.getValue();
                    }
                }
            } else {
                //解码图片大小跟缩略图比率一致
                bitmap = BitmapUtil.fitBitmap(bitmap, thumbWidth * 2, thumbHeight * 2);
            }
            Bitmap finalBitmap = bitmap;
            // Any exception from decoding or fitting is swallowed, so no callback runs for that
            // slot.
            ThreadUtils.runOnMainThread(() -> deliverFrame(time, finalBitmap, thumbIndex, callback));
        } catch (Exception ignore) {

        }
    }

    private void deliverFrame(long time, Bitmap bitmap, int thumbIndex, BitmapCallback callback) {
        // The frame is cached before anything else; the callback runs only if the slot still
        // exists and has no drawable, so an image already shown is never replaced.
        frameCache.put(time, bitmap);
        if (thumbViews.containsKey(thumbIndex)) {
            if (thumbViews.get(thumbIndex).getDrawable() == null) {
                callback.onBitmapReady(bitmap);
            }
        }
    }

    public void setVideoSource(MediaMetadataRetriever mediaMetadataRetriever, long totalDuration, float scale) {
        this.totalDuration = totalDuration;
        this.retriever = mediaMetadataRetriever;
        // A NaN or non-positive scale keeps the previous value; otherwise it is clamped to 1..5,
        // so 0.5 becomes 1 and 8 becomes 5.
        if (!Float.isNaN(scale) && scale > 0) {
            this.scale = Math.max(1, Math.min(5.0f, scale));
        }
        // The view must already be laid out, since both sizes come from getHeight and the count
        // from getWidth.
        this.thumbWidth = (int) (getHeight() * this.scale);
        this.thumbHeight = getHeight();
        this.thumbCount = getThumbCount();
        // Splits the duration into thumbCount + 1 steps, with minInterval as the floor: 10,000,000
        // us over 5 slots gives 1,666,666, while 300,000 us gives 50,000, which is raised to
        // 100,000.
        this.frameInterval = Math.max(totalDuration / (thumbCount + 1), minInterval);
        if (this.frameInterval == minInterval) {
            // When the floor applies, the count is recomputed from the duration, e.g. ceil(300,000
            // / 100,000) = 3 slots, which the weighted layout stretches across the width.
            this.thumbCount = (int) Math.ceil(totalDuration / (float) frameInterval);
        }
        loadThumbnails();
    }

    public void release() {
        try {
            clearThumbViews();
            frameCache.clear();
        } catch (Exception ignore) {

        }

    }

    public final void clearThumbViews() {
        if (thumbViews != null) {
            for (ImageView thumbView : thumbViews.values()) {
                thumbView.setImageBitmap(null);
            }
            thumbViews.clear();
        }
    }


    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}

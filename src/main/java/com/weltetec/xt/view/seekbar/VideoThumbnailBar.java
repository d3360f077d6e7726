/*
 * A fixed-width strip of video thumbnails with a draggable play pole that maps the pole's screen x
 * to a time in microseconds. setDataPath or setDataUri starts loadMetadata on a background thread,
 * which reads the duration and aspect ratio. Back on the UI thread it runs onReady, which binds
 * the thumbnail and detect views, computes the pole's x bounds and reports true through
 * onDetectStateChanged; a failed load reports false. Dragging, through the pole's listener or this
 * view's touch methods, clamps x to those bounds and turns it into progress, seek and stop events,
 * and seekToTime does the reverse mapping.
 */
package com.weltetec.xt.view.seekbar;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;

import app.ui.binding.DetectProgressViewBinding;
import app.util.ThreadUtils;

import java.io.FileDescriptor;

/**
 * 简述：视频SeekBar
 */
@SuppressLint("NonConstantResourceId")
public class VideoThumbnailBar extends BaseTouchView implements IVideoSeekBar {
    /**
     * Receives true once the strip is ready to use and false when the video could not be loaded.
     */
    public interface VideoThumbnailCallback extends OnSeekListener {
        void onDetectStateChanged(boolean detectProgress);
    }

    // 全局变量
    public boolean detecting;
    public VideoThumbnailCallback callback;
    public DetectProgressViewBinding binding;
    public long duration;
    public ImageView playPole;
    public DetectProgressView detectView;

    public Uri dataUri;
    public String dataPath;
    /**
     * Only used when dataPath is empty; the descriptor is closed right after the retriever takes
     * it.
     */
    public ParcelFileDescriptor descriptor;
    public MediaMetadataRetriever retriever;
    public VideoThumbnailView thumbnailView;
    public float frameRate = 24;
    /**
     * Width divided by height; zero or less means unknown and gets filled in from the metadata.
     */
    public float aspect;
    public ProgressType progressType = ProgressType.FACE;

    /**
     * Screen-x bounds for the pole's left edge, set by computeBounds; every x-to-time mapping
     * divides by maxX - minX.
     */
    public int minX;
    public int maxX;


    @SuppressLint("ClickableViewAccessibility")
    public final OnTouchListener touchListener = (v, event) -> {
        float x = event.getRawX();
        // Subtracting half the pole's width puts the pole's centre under the finger.
        x = x - playPole.getWidth() / 2f;
        x = Math.max(minX, Math.min(x, maxX));
        long timeUs;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getCallback().onStart();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: minX 0, maxX 1000, x 250 and a duration of 8,000,000 µs give 2,000,000
                // µs.
                timeUs = (long) ((x - minX) * 1.0f / (maxX - minX) * duration);
                playPole.setX(x);
                getCallback().onProgress(timeUs);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                timeUs = (long) ((x - minX) * 1.0f / (maxX - minX) * duration);
                playPole.setX(x);
                getCallback().onSeek(timeUs);
                // Up and cancel both end with a seek and then a stop at the same time.
                getCallback().onStop(timeUs, false);
                break;
        }

        return true;
    };

    public VideoThumbnailBar(Context context) {
        this(context, null);
    }

    public VideoThumbnailBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);

        LayoutInflater.from(getContext()).inflate(R.layout.view_video_thumbnail_bar, this);
        setClipChildren(false);

        binding = DetectProgressViewBinding.bind(this.getChildAt(0));
        thumbnailView = binding.thumbnailView;
        detectView = binding.detectProgressView;
    }

    public DetectProgressView getDetectPView() {
        return detectView;
    }

    private void resetDetectView() {
        detectView.syncWidthToThumbnail();
    }

    private void onVideoReady() {
        thumbnailView.post(this::onReady);
    }

    /**
     * Runs on a background thread. Any exception, including parseInt on a missing metadata value,
     * ends in onDetectStateChanged(false), so setCallback must come first.
     */
    private void loadMetadata() {
        try {
            retriever = new MediaMetadataRetriever();
            // A non-empty path takes priority over the Uri.
            if (!TextUtils.isEmpty(dataPath)) {
                retriever.setDataSource(dataPath);
            } else {
                descriptor = openDescriptor(App.appContext, dataUri);
                FileDescriptor fd = descriptor.getFileDescriptor();
                retriever.setDataSource(fd);
                descriptor.close();
            }
            // 持续时间
            if (duration <= 0) {
                // The metadata gives milliseconds; multiplying by 1000 stores microseconds. A
                // duration already set through setDuration is kept.
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            }
            // 宽高比
            if (aspect <= 0) {
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // Leaves aspect at zero if the metadata reports a zero or negative size, which
                // avoids dividing by zero.
                if (width > 0 && height > 0) {
                    aspect = width * 1.0f / height;
                }
            }

            // The view work has to run on the UI thread; onVideoReady posts again on thumbnailView
            // so onReady runs after a layout pass.
            ThreadUtils.runUi(VideoThumbnailBar.this::onVideoReady);
        } catch (Exception e) {
            callback.onDetectStateChanged(false);
        }
    }

    /**
     * Opens the Uri read-only. A null result is turned into an exception, which loadMetadata
     * catches.
     */
    public final ParcelFileDescriptor openDescriptor(Context context, Uri uri) throws Exception {
        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
        if (parcelFileDescriptor == null) {
            throw new IllegalArgumentException("Uri is invalid");
        }

        return parcelFileDescriptor;
    }

    /**
     * The steps run in this order: the thumbnails get the retriever first, then the detect view is
     * hooked up, then the bounds are measured. Only after that is the callback told the strip is
     * ready.
     */
    public final void onReady() {
        bindThumbnailView();
        setupDetectView();
        computeBounds();

        callback.onDetectStateChanged(true);
    }

    public final void setupDetectView() {
        detectView.setVideoSeekBar(this);
        detectView.post(this::resetDetectView);
    }

    /**
     * Expects setIvPlayPole to have been called already, because the pole's width sets the bounds.
     */
    public final void computeBounds() {
        int[] location = new int[2];
        getLocationOnScreen(location);

        int startX = location[0];
        int x2 = startX + getWidth();

        int px = playPole.getWidth() / 2;

        // Example: a bar at screen x 40 with width 600 and a 20 px pole gives minX 30 and maxX
        // 630, so the pole's centre travels exactly from the bar's left edge to its right edge.
        minX = startX - px;
        maxX = x2 - px;

        // Moves the pole to the start once the bounds are known.
        seekToTime(0);
    }

    public final void loadAsync() {
        ThreadUtils.runBackground(this::loadMetadata);
    }

    public final void bindThumbnailView() {
        thumbnailView.setVideoSeekBar(this);
        thumbnailView.setVideoSource(retriever, duration, aspect);
    }

    /**
     * Each call starts a new background load, so aspect, duration, callback and pole should be set
     * before calling it.
     */
    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
        loadAsync();
    }

    public void setDataUri(Uri dataUri) {
        this.dataUri = dataUri;
        loadAsync();
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public void setCallback(VideoThumbnailCallback callback) {
        this.callback = callback;
    }

    public void setDetectProgressViewVisibility(boolean detectProgressViewVisibility) {
        detectView.setVisibility(detectProgressViewVisibility ? VISIBLE : INVISIBLE);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFrameRate(float fps) {
        if (fps > 0) {
            this.frameRate = fps;
        }
    }

    public IVideoSeekBar.ProgressType getProgressType() {
        return progressType;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public long getDuration() {
        return duration;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setIvPlayPole(ImageView playPole) {
        this.playPole = playPole;
        this.playPole.setOnTouchListener(touchListener);
    }

    @Override
    public boolean isReady() {
        return detecting;
    }

    public OnSeekListener getCallback() {
        return callback;
    }

    @Override
    public VideoThumbnailView getThumbnailView() {
        return thumbnailView;
    }

    /**
     * This bar has no mantles, mark overlays, shadow or containers, so these getters return null.
     */
    public MantleView getMantleView() {
        return null;
    }

    public VideoTimeMarkView getVideoMarkView() {
        return null;
    }

    public VideoColorMarkView getColorMarkView() {
        return null;
    }

    public View getVShadowView() {
        return null;
    }

    public RelativeLayout getRlContainerView() {
        return null;
    }

    public RelativeLayout getRlScrollView() {
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public boolean onActionDown(MotionEvent event) {
        getCallback().onStart();
        return true;
    }

    @Override
    public boolean onActionMove(MotionEvent event) {
        float x = event.getRawX();
        x = x - playPole.getWidth() / 2f;
        x = Math.max(minX, Math.min(x, maxX));
        long timeUs = (long) ((x - minX) * 1.0f / (maxX - minX) * duration);
        playPole.setX(x);
        getCallback().onProgress(timeUs);
        return true;
    }

    @Override
    public void onActionUp(MotionEvent event) {
        float x = event.getRawX();
        x = x - playPole.getWidth() / 2f;
        x = Math.max(minX, Math.min(x, maxX));
        long timeUs = (long) ((x - minX) * 1.0f / (maxX - minX) * duration);
        playPole.setX(x);
        getCallback().onSeek(timeUs);
        getCallback().onStop(timeUs, false);
    }

    /**
     * Frees the retriever and clears it to null so it is released only once, then releases the
     * thumbnails and clears the detect view's sets. Failures are only printed.
     */
    public void release() {
        try {
            if (retriever != null) {
                retriever.release();
                retriever = null;
            }

            thumbnailView.release();

            detectView.clearSets();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inverse of seekToTime, taken from the pole's current x.
     */
    public long getCurrentTimeUs() {
        float ranX = playPole.getX();
        return (long) ((ranX - minX) * 1.0f / (maxX - minX) * duration);
    }

    public void seekToTime(long timeUs) {
        // Times outside 0 to duration are ignored and leave the pole where it is.
        if (timeUs < 0 || timeUs > duration) {
            return;
        }

        // Example: 2,000,000 µs of 8,000,000 over a range of 600 px gives sp 150, so the pole is
        // placed at minX + 150.
        int sp = Math.round(1.0f * timeUs / duration * (maxX - minX));
        playPole.setX(minX + sp);
    }

    /**
     * The detecting flag also decides what isReady returns; the detect view is redrawn to show the
     * new state.
     */
    public void setProgressState(ProgressType progressType, boolean detecting) {
        this.progressType = progressType;
        this.detecting = detecting;

        invalidateDetect();
    }

    public void invalidateDetect() {
        detectView.invalidate();
    }
}

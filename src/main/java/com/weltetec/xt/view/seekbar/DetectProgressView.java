/*
 * Draws a strip over a video seek bar that marks which frames have detection data. The seek bar is
 * held through a weak reference set by setVideoSeekBar. It supplies the progress type, duration
 * and frame rate. Keys come from the VideoDataCache singleton and are merged into per-type sets,
 * which keep growing until clearSets. onDraw picks the mark colour, then drawDetected scales each
 * key's time to an x position and fills a slot one frame wide.
 */
package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.video.detect.VideoDataCache;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class DetectProgressView extends FrameLayout {
    public final Paint backgroundPaint = new Paint();
    public final Paint progressPaint = new Paint();

    public WeakReference<IVideoSeekBar> seekBarRef;

    /**
     * These sets only accumulate across draws, since getDetectedSet adds keys without clearing.
     * clearSets empties all three.
     */
    public final Set<Long> faceSet = new HashSet<>();
    public final Set<Long> bodySet = new HashSet<>();
    public final Set<Long> segmentSet = new HashSet<>();
    public final RectF frameRect = new RectF();

    public DetectProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips onDraw by default, so this is needed for the strip to paint.
        setWillNotDraw(false);

        backgroundPaint.setColor(Color.parseColor("#e3e3e3"));
        progressPaint.setColor(Color.parseColor("#f2966f"));
    }

    private Set<Long> getDetectedSet() {
        IVideoSeekBar player = seekBarRef.get();
        Set<Long> set;
        // NONE falls to default and returns faceSet without loading anything, so it draws whatever
        // that set already holds.
        switch (player.getProgressType()) {
            default:
                set = faceSet;
                break;
            case FACE:
                faceSet.addAll(VideoDataCache.getInstance().getFaceKeys());
                set = faceSet;
                break;
            case BODY:
                // Body keys are converted from frames to microseconds so they share a unit with
                // the other key sets.
                bodySet.addAll(convertIds(VideoDataCache.getInstance().getBodyKeys()));
                set = bodySet;
                break;
            case SEGMENT:
                segmentSet.addAll(VideoDataCache.getInstance().getPortraitSegmentKeys());
                set = segmentSet;
                break;
            case FACE_SEGMENT:
                faceSet.addAll(VideoDataCache.getInstance().getFaceKeys());
                segmentSet.addAll(VideoDataCache.getInstance().getPortraitSegmentKeys());

                // Face and segment keys are compared as stored, so only identical values count as
                // matches.
                set = intersect(faceSet, segmentSet);
                break;
            case BODY_SEGMENT:
                bodySet.addAll(convertIds(VideoDataCache.getInstance().getBodyKeys()));
                segmentSet.addAll(VideoDataCache.getInstance().getPortraitSegmentKeys());

                // Segment keys are rounded through frames here before being matched against the
                // converted body keys.
                set = intersectConverted(bodySet, segmentSet);
                break;
        }
        return set;
    }

    public final boolean isDataReady() {
        IVideoSeekBar player = seekBarRef.get();
        switch (player.getProgressType()) {
            default:
                return false;
            case NONE:
                return true;
            case FACE:
                return VideoDataCache.getInstance().faceReady;
            case BODY:
                return VideoDataCache.getInstance().bodyReady;
            case SEGMENT:
                return VideoDataCache.getInstance().portraitSegmentReady;
            case FACE_SEGMENT:
                return VideoDataCache.getInstance().faceReady && VideoDataCache.getInstance().portraitSegmentReady;
            case BODY_SEGMENT:
                return VideoDataCache.getInstance().bodyReady && VideoDataCache.getInstance().portraitSegmentReady;
        }
    }

    /**
     * Any exception, such as a cleared weak reference, is caught and printed, so a failed draw
     * leaves the strip partly drawn instead of crashing.
     */
    public final void drawDetected(Canvas canvas) {
        try {
            IVideoSeekBar player = seekBarRef.get();
            frameRect.set(0, 0, getWidth(), getHeight());
            if (isDataReady()) {
                return;
            }
            canvas.drawRect(frameRect, backgroundPaint);

            long duration = player.getDuration();
            float frameRate = player.getFrameRate();
            // Duration is in microseconds, so dividing by 1E6 gives seconds, and seconds times
            // frame rate gives the frame count. For example, 10,000,000 µs at 30 fps is 300
            // frames, so a 600 px strip gives 2 px per frame.
            float itemWidth = getWidth() / (duration / 1E6f * frameRate);

            Set<Long> detectedSet = getDetectedSet();
            for (Long item : detectedSet) {
                // Places a key by its share of the duration. With the numbers above, key 5,000,000
                // starts at 300 px.
                float start = item / (float) duration * getWidth();
                frameRect.set(start, 0, start + itemWidth, getHeight());
                canvas.drawRect(frameRect, progressPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Set<Long> intersect(Set<Long> src1, Set<Long> src2) {
        Set<Long> set = new HashSet<>();
        for (Long item : src1) {
            if (src2.contains(item)) {
                set.add(item);
            }
        }
        return set;
    }

    /**
     * Each segment key is rounded to its frame and back to microseconds before the lookup. The
     * original segment key, not the rounded one, goes into the result.
     */
    public final Set<Long> intersectConverted(Set<Long> src1, Set<Long> src2) {
        Set<Long> set = new HashSet<>();
        for (Long item : src2) {
            long frame = VideoDataCache.microsToFrames(item);
            long result = VideoDataCache.framesToMicros(frame);
            if (src1.contains(result)) {
                set.add(item);
            }
        }
        return set;
    }

    public final Set<Long> convertIds(Set<Long> set) {
        Set<Long> fixed = new HashSet<>();

        for (Long item : set) {
            long fixedItem = VideoDataCache.framesToMicros(item);
            fixed.add(fixedItem);
        }
        return fixed;
    }

    /**
     * The cast requires the parent to be a RelativeLayout. It does nothing once the seek bar
     * reference is cleared.
     */
    public void syncWidthToThumbnail() {
        if (seekBarRef.get() == null) {
            return;
        }

        IVideoSeekBar player = seekBarRef.get();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = player.getThumbnailView().getWidth();
        setLayoutParams(params);
    }

    public void applyWidth(int width) {
        if (seekBarRef.get() == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = width;
        setLayoutParams(params);
    }

    public void clearSets() {
        bodySet.clear();
        faceSet.clear();
        segmentSet.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unlike isDataReady and getDetectedSet, this path checks both the reference and its
        // target before any use.
        if (seekBarRef == null || seekBarRef.get() == null) {
            return;
        }
        IVideoSeekBar player = seekBarRef.get();
        // Only the FACE type, while the seek bar reports not ready, uses the first colour. Every
        // other case uses the second.
        boolean warning = player.getProgressType() == IVideoSeekBar.ProgressType.FACE && !player.isReady();
        progressPaint.setColor(Color.parseColor(warning ? "#f2966f" : "#5069ff"));
        drawDetected(canvas);
    }

    public void setVideoSeekBar(IVideoSeekBar player) {
        this.seekBarRef = new WeakReference<>(player);
    }
}

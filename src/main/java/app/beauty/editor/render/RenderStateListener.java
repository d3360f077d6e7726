package app.beauty.editor.render;

/**
 * What the video engine reports while it opens, plays, seeks and draws a video. Times are in
 * microseconds.
 */
public interface RenderStateListener {

    /** The video was opened (or failed to open). */
    void onPrepared(boolean success);

    /** The GL surface exists and can be drawn on. */
    void onSurfaceReady();

    /** The first decoded frame reached the surface. */
    void onFirstFrameRendered();

    /** A frame was drawn; the count of frames drawn so far. */
    void onFrameRendered(long surfaceFrameCount);

    /** The play position moved to currentUs. */
    void onPlayTimeUpdate(long currentUs);

    /** A seek landed: target, landed time, duration, play range and whether it went backwards. */
    void onProgress(long currentUs, long originTimestampUs, long totalUs, long startUs, long endUs, boolean fastSeek);

    /** A frame was queued during playback: its time, the duration and the play range. */
    void onSeekProgress(long sizeUs, long framesCount, long fps, long frameUs);

    void onPlayStarted();

    void onPlayStopped();

    void onRenderReleased();
}

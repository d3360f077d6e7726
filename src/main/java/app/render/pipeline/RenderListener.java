package app.render.pipeline;

import app.beauty.editor.render.RenderStateListener;

/**
 * Listener base of the video engine, its export and the encoders: every callback does nothing
 * until a subclass overrides it.
 */
public abstract class RenderListener implements RenderStateListener {

    @Override
    public void onPrepared(boolean success) {
    }

    @Override
    public void onSurfaceReady() {
    }

    @Override
    public void onFirstFrameRendered() {
    }

    @Override
    public void onFrameRendered(long surfaceFrameCount) {
    }

    @Override
    public void onPlayTimeUpdate(long currentUs) {
    }

    @Override
    public void onProgress(long currentUs, long originTimestampUs, long totalUs, long startUs, long endUs, boolean fastSeek) {
    }

    @Override
    public void onSeekProgress(long sizeUs, long framesCount, long fps, long frameUs) {
    }

    @Override
    public void onPlayStarted() {
    }

    @Override
    public void onPlayStopped() {
    }

    @Override
    public void onRenderReleased() {
    }

    /** An export or encode is set up and can start. */
    public void onPrepared() {
    }

    public void onStart() {
    }

    /** Encode progress: the frame time, the duration and the encoded range. */
    public void onProgress(long timeUs, long durationUs, long doneUs, long totalUs) {
    }

    /** Decoding stopped before the end (paused or cancelled), at timeUs. */
    public void onStop(long timeUs) {
    }

    /** The output file is complete. */
    public void onFinished() {
    }

    public void onDrain(boolean drained) {
    }

    public void onPlayStateChanged(boolean smoothPlay) {
    }
}

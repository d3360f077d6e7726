package app.render.pipeline;

/**
 * Progress of a renderer that decodes a video and encodes or exports it. Every step does nothing
 * unless overridden.
 */
public abstract class RenderListener {
    public void onStart() {
    }

    public void onProgress(long timeUs, long durationUs, long doneUs, long totalUs) {
    }

    public void onFrameQueued(long frameTime, long queueSize, long maxSize, long minQueueSize) {
    }

    public void onSeekStart() {
    }

    public void onSeekComplete(long seekTime, long readTime, long currentTimestamp, long duration, long start, boolean seeking) {
    }

    public void onDecodeDone(long elapsedMs) {
    }

    public void onStopped(long timeUs) {
    }

    public void onFinish() {
    }

    public void onDrain(boolean drained) {
    }

    public void onPlayStateChanged(boolean smoothPlay) {
    }
}

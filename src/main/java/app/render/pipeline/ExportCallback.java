package app.render.pipeline;

/**
 * Result of reopening a video on the render thread (before and after an export).
 */
public interface ExportCallback {
    void onResult(boolean success);
}

package app.render.pipeline;

/**
 * What an image renderer (the photo editor's, the before/after compare's) reports to its screen:
 * its GL context and surface coming and going, the source loaded and its size. Every step does
 * nothing unless overridden.
 */
public interface CompareListener {
    default void onContextCreated() {
    }

    default void onContextShutdown() {
    }

    default void onSurfaceCreated() {
    }

    default void onSurfaceDestroyed() {
    }

    default void onSizeChanged(int width, int height) {
    }

    default void onSourceLoaded(boolean success) {
    }

    default void onBitmapLoaded() {
    }

    default void onBitmapsLoaded(boolean success) {
    }

    default void onImagesApplied() {
    }
}

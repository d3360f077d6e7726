package app.render.pipeline;

/**
 * Hears the life of a drawer that shows a still image (the photo editor's ImageDrawer, the
 * before/after CompareDrawer). GL events arrive on the render thread; a listener that touches
 * views must post to the UI thread itself. Every method has an empty default so a listener
 * overrides only what it needs.
 */
public interface CompareListener {

    /** The EGL context is up and the drawer's programs can be created. */
    default void onContextCreated() {
    }

    /** The EGL context is going away; GL objects are released after this. */
    default void onContextShutdown() {
    }

    /** A window surface was attached to the render thread. */
    default void onSurfaceCreated() {
    }

    /** The window surface was detached. */
    default void onSurfaceDestroyed() {
    }

    /** The image size changed to width x height (only sent when it differs from the last). */
    default void onSizeChanged(int width, int height) {
    }

    /** The source image finished loading; success false means it could not be read. */
    default void onSourceLoaded(boolean success) {
    }

    /** The loaded bitmaps are now textures and the next frame shows them. */
    default void onBitmapLoaded() {
    }
}

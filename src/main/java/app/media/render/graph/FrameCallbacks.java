package app.media.render.graph;

/**
 * The default answers of FrameCallback: a callback is valid, and enabled, while its program
 * exists.
 */
public final class FrameCallbacks {
    private FrameCallbacks() {
    }

    public static boolean isValid(FrameCallback callback) {
        return callback.getProgramId() != 0;
    }

    public static boolean isEnabled(FrameCallback callback) {
        return isValid(callback);
    }
}

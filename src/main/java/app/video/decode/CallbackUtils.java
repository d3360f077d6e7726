/*
 * Static helpers that take a VideoDecoder2 frame listener; neither body does any work.
 */
package app.video.decode;

public final class CallbackUtils {
    public static void clearCallback(VideoDecoder2.FrameListener listener) {
    }

    public static void notifyCallback(VideoDecoder2.FrameListener listener, long timestamp) {
    }
}

/*
 * Static hook that takes an acne detector listener; its body does nothing.
 */
package app.face.detect2;

public final class FaceCallbacks {
    public static void bindListener(AcneDetector.DetectListener listener) {
    }
}

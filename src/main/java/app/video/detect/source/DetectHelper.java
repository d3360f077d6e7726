/*
 * Holds one static method whose body is empty, so calling it does nothing.
 */
package app.video.detect.source;

public final class DetectHelper {

    public static void skipDetection(Detector detector, long duration) {
    }

}

package app.face.detect2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import app.face.detect.FaceLandmarkDetector;
import app.video.detect.source.DetectDecoder;
import app.video.detect.source.DetectRenderer;
import app.video.detect.source.DualMapCache;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video editor's face pass: frames are detected on the renderer's thread, which release waits for. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetectorTest {

    @Test
    public void releaseClosesTheTrackerOnlyAfterTheFrameInDetection() throws Exception {
        VideoDetector detector = new VideoDetector(new DualMapCache<>(), new DualMapCache<>());
        detector.decoder = new DetectDecoder("clip.mp4");
        detector.renderer = new DetectRenderer();
        HandlerThread renderThread = detector.renderer.thread;
        FaceLandmarkDetector tracker = detector.tracker;
        CountDownLatch inFrame = new CountDownLatch(1);
        CountDownLatch frameDone = new CountDownLatch(1);
        // a frame still running face detection on the render thread
        detector.renderer.postToThread(() -> {
            inFrame.countDown();
            try {
                frameDone.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(inFrame.await(5, TimeUnit.SECONDS));

        detector.release();

        assertSame("the frame keeps its tracker", tracker, detector.tracker);
        assertFalse(tracker.released);
        frameDone.countDown();
        renderThread.join(5000);
        assertNull(detector.tracker);
        assertTrue(tracker.released);
    }
}

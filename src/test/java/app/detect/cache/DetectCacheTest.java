package app.detect.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;

import app.pose.BodyKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.pose.TrackInfo;
import app.util.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The video editor's detection cache: results saved for a video come back from the Room database
 * when the same video is loaded again, and another video clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectCacheTest {
    private final List<Object[]> loads = new ArrayList<>();

    @Test
    public void detectionsSavedForAVideoAreReadBackForThatVideoOnly() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // the start-up steps the cache rests on (App.initMmkv, AppInitializer)
        MMKV.initialize(context);
        AppContextHolder.context = context;
        long time = 40_000L;

        load("/videos/first.mp4");
        assertEquals(Boolean.FALSE, loads.get(0)[0]);

        float[] landmarks = new float[212];
        for (int i = 0; i < landmarks.length; i++) {
            landmarks[i] = i / 212f;
        }
        float[] confidences = new float[106];
        Arrays.fill(confidences, 0.5f);
        FaceResult face = new FaceResult(1, new FaceData[]{new FaceData(1, landmarks, new float[]{0.1f, 0.2f, 0.7f, 0.8f}, confidences)});
        face.isTemp = false;
        float[] bodyPoints = new float[35];
        bodyPoints[0] = 1;
        for (int i = 1; i < bodyPoints.length; i++) {
            bodyPoints[i] = i * 3f;
        }
        TrackInfo person = new TrackInfo();
        person.name = "/cache/humansegment/40000.png";
        person.points = new float[]{0.25f, 0.5f, 0.75f, 1f};
        person.scores = new float[]{0.1f, 0.2f};
        person.width = 320;
        person.height = 320;
        DetectCache.saveFace(time, face);
        DetectCache.saveBody(time, new BodyKeypoints(bodyPoints));
        DetectCache.saveHumanSegment(time, person);

        Object[] reused = load("/videos/first.mp4");
        assertEquals(Boolean.TRUE, reused[0]);
        FaceResult faceBack = ((Map<Long, FaceResult>) reused[1]).get(time);
        assertEquals(1, faceBack.faceCount);
        assertFalse(faceBack.isTemp);
        assertArrayEquals(landmarks, faceBack.faces[0].landmarks, 0f);
        assertArrayEquals(confidences, faceBack.faces[0].confidences, 0f);
        assertArrayEquals(bodyPoints, ((Map<Long, BodyKeypoints>) reused[2]).get(time).points, 0f);
        TrackInfo personBack = ((Map<Long, TrackInfo>) reused[3]).get(time);
        assertEquals(person.name, personBack.name);
        assertArrayEquals(person.points, personBack.points, 0f);
        assertEquals(320, personBack.width);

        Object[] other = load("/videos/second.mp4");
        assertEquals(Boolean.FALSE, other[0]);
        assertNull(other[1]);
        Object[] cleared = load("/videos/second.mp4");
        assertEquals(Boolean.TRUE, cleared[0]);
        assertTrue(((Map<?, ?>) cleared[1]).isEmpty());
        assertTrue(((Map<?, ?>) cleared[2]).isEmpty());
    }

    private Object[] load(String path) throws InterruptedException {
        int before = loads.size();
        DetectCache.load(path, true, (success, faces, bodies, people) -> loads.add(new Object[]{success, faces, bodies, people}));
        long end = System.currentTimeMillis() + 10_000;
        while (loads.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("the load's callback ran", before + 1, loads.size());
        return loads.get(before);
    }
}

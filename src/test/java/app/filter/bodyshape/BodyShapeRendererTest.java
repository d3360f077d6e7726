package app.filter.bodyshape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.filter.stereo.StereoFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The body and face-contour passes place their warps and masks on the CPU: the torso warps from a
 * person's pose keypoints, the stereo region masks in the face-mesh texture.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyShapeRendererTest {

    @Test
    public void torsoWarpsSitOnTheChosenPersonsPose() {
        float[] points = new float[68];
        // person 1: nose, shoulders and hips
        set(points, 1, BodyShapeRenderer.NOSE, 0.5f, 0.15f);
        set(points, 1, BodyShapeRenderer.LEFT_SHOULDER, 0.4f, 0.3f);
        set(points, 1, BodyShapeRenderer.RIGHT_SHOULDER, 0.6f, 0.3f);
        set(points, 1, BodyShapeRenderer.LEFT_HIP, 0.42f, 0.6f);
        set(points, 1, BodyShapeRenderer.RIGHT_HIP, 0.58f, 0.6f);
        BodyShapeRenderer renderer = new BodyShapeRenderer(3);
        renderer.setSize(1000, 1000);

        renderer.updateFromPoints(points, 1);

        assertTrue(renderer.hasBody);
        assertArrayEquals(new float[]{500, 247.5f, 70, 500, 390, 80, 500, 510, 90, 0, 0, 0}, renderer.warps, 0.01f);
        assertArrayEquals(new float[]{400, 300, 60, 600, 300, 60}, renderer.shoulders, 0.01f);
        renderer.setBreastScale(0.5f);
        renderer.setBellyIntensity(0.25f);
        assertArrayEquals("breast enlarges, belly slims", new float[]{0, -0.5f, 0.25f, 0}, renderer.warpScales(), 0f);

        renderer.updateFromPoints(points, 2);
        assertFalse("no third person", renderer.hasBody);
        renderer.updateFromPoints(points, 1);
        renderer.resetParams();
        assertFalse(renderer.hasBody);
        assertEquals(0, renderer.breastScale, 0f);
    }

    @Test
    public void stereoRegionMaskCoversItsRegionOnly() {
        Bitmap nose = StereoFilter.createMask(5);
        assertEquals(StereoFilter.MASK_SIZE, nose.getWidth());
        assertEquals(255, nose.getPixel(128, 141) >>> 24);
        assertEquals(0, nose.getPixel(128, 20) >>> 24);
        Bitmap forehead = StereoFilter.createMask(2);
        assertEquals(255, forehead.getPixel(128, 41) >>> 24);
        assertEquals(0, forehead.getPixel(128, 141) >>> 24);
    }

    private static void set(float[] points, int person, int keypoint, float x, float y) {
        points[person * 34 + keypoint * 2] = x;
        points[person * 34 + keypoint * 2 + 1] = y;
    }
}

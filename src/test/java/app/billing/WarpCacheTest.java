package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop tool's perspective correction of the photo it holds. */
@RunWith(RobolectricTestRunner.class)
public class WarpCacheTest {

    @After
    public void release() {
        WarpCache.releaseCache();
    }

    private static Bitmap photo(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        return bitmap;
    }

    @Test
    public void aTiltedPhotoFilledToTheFrameHasNoEmptyCorners() {
        WarpCache.initCache(photo(400, 300), new Size(200, 150));
        Bitmap filled = WarpCache.warpImage(0.6f, 0f, 0.1f, true, true);
        assertEquals(400, filled.getWidth());
        assertEquals(300, filled.getHeight());
        for (int[] corner : new int[][]{{1, 1}, {398, 1}, {1, 298}, {398, 298}}) {
            assertEquals(255, Color.alpha(filled.getPixel(corner[0], corner[1])));
        }
        Bitmap kept = WarpCache.warpImage(0.6f, 0f, 0.1f, false, true);
        assertTrue(Color.alpha(kept.getPixel(1, 1)) < 255 || Color.alpha(kept.getPixel(398, 298)) < 255
                || Color.alpha(kept.getPixel(1, 298)) < 255 || Color.alpha(kept.getPixel(398, 1)) < 255);
    }

    @Test
    public void theZoomIsOneWithoutCorrectionAndGrowsWithTheTilt() {
        assertEquals(1f, WarpCache.fillScale(WarpCache.buildMatrix(0f, 0f, 0f, 400, 300, false), 400, 300), 1e-4f);
        float small = WarpCache.fillScale(WarpCache.buildMatrix(0.2f, 0f, 0f, 400, 300, false), 400, 300);
        float large = WarpCache.fillScale(WarpCache.buildMatrix(0.8f, 0f, 0f, 400, 300, false), 400, 300);
        assertTrue(small > 1f);
        assertTrue(large > small);
        Matrix turned = WarpCache.buildMatrix(0f, 0f, 0.5f, 400, 300, false);
        assertTrue(WarpCache.fillScale(turned, 400, 300) > 1f);
    }

    @Test
    public void theDragPreviewUsesTheViewSizedCopyAndNothingIsWarpedAfterRelease() {
        WarpCache.initCache(photo(400, 300), new Size(200, 150));
        assertEquals(200, WarpCache.warpImage(0f, 0.3f, 0f, true, false).getWidth());
        WarpCache.releaseCache();
        assertNull(WarpCache.warpImage(0f, 0.3f, 0f, true, true));
    }
}

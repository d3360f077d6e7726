package app.filter.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.filter2.feather.FeatherBlurFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The face sticker (landmarkType 6) cuts its mask along the forehead line and feathers it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceStickerMaskTest {

    @Test
    public void maskIsKeptAboveTheForeheadLineOnly() {
        // FaceStickerRenderer: level face, pivot (300, 200) top-down in a 1000 px high frame:
        // slope 0, intercept = outH - pivot.y - pivot.x * slope = 800 (bottom-up).
        float slope = 0f;
        float intercept = 1000f - 200f - 300f * slope;
        assertTrue(StickerMaskCropFilter.keeps(300f, 1000f - 100f, slope, intercept));
        assertFalse(StickerMaskCropFilter.keeps(300f, 1000f - 500f, slope, intercept));
        // a tilted face: the line follows the slope
        assertTrue(StickerMaskCropFilter.keeps(100f, 160f, 1.5f, 0f));
        assertFalse(StickerMaskCropFilter.keeps(100f, 140f, 1.5f, 0f));
    }

    @Test
    public void featherKernelKeepsAFlatMaskFlat() {
        float[] w = FeatherBlurFilter.weights();
        assertEquals(5, w.length);
        float sum = 0f;
        for (float v : w) sum += v;
        assertEquals(1f, sum, 1e-5f);
        assertEquals(w[0], w[4], 1e-6f);
        assertEquals(w[1], w[3], 1e-6f);
        assertTrue(w[2] > w[1] && w[1] > w[0]);
        // sigma 1: the neighbour weighs exp(-1/2) of the centre
        assertEquals(Math.exp(-0.5), w[1] / w[2], 1e-5);
    }

    @Test
    public void glPassesRunWithoutADriver() {
        StickerMaskCropFilter crop = new StickerMaskCropFilter();
        crop.applyMaskCrop(1, 2, 0f, 10f, new float[]{64f, 64f});
        crop.release();
        FeatherBlurFilter blur = new FeatherBlurFilter();
        blur.drawFeatherBlur(1, 1f / 64, 1f / 64);
        blur.release();
        assertEquals(null, blur.program);
    }
}

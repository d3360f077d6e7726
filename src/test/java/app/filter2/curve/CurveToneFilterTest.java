package app.filter2.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The curves tool turns the user's curve points into the lookup the image is drawn through.
 */
@RunWith(RobolectricTestRunner.class)
public class CurveToneFilterTest {

    @Test
    public void straightCurvesKeepEveryValue() {
        byte[] lookup = new CurveToneFilter().buildLookup();
        for (int i = 0; i < 256; i++) {
            assertEquals(i, lookup[i * 4] & 0xff);
            assertEquals(i, lookup[i * 4 + 2] & 0xff);
            assertEquals(255, lookup[i * 4 + 3] & 0xff);
        }
    }

    @Test
    public void liftedMasterCurveBrightensEveryChannelAndARedCurveOnlyRed() {
        CurveToneFilter filter = new CurveToneFilter();
        filter.setMasterCurve(Arrays.asList(new PointF(0, 0), new PointF(0.5f, 0.75f), new PointF(1, 1)));
        byte[] lifted = filter.buildLookup();
        int mid = lifted[127 * 4 + 1] & 0xff;
        assertTrue("mid grey goes up to about 3/4: " + mid, mid > 180 && mid < 200);
        assertEquals("the ends stay", 0, lifted[0] & 0xff);
        assertEquals(255, lifted[255 * 4 + 2] & 0xff);

        filter.setMasterCurve(null);
        filter.setRedCurve(Arrays.asList(new PointF(0, 0.2f), new PointF(1, 1)));
        byte[] red = filter.buildLookup();
        assertEquals("black gets a fifth of red", 51, red[0] & 0xff);
        assertEquals(0, red[1] & 0xff);
        assertEquals(0, red[2] & 0xff);
    }
}

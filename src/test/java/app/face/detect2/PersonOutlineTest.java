package app.face.detect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.util.SegmentModels;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The segmenters' person outline: SegmentModels traces the 320x320 mask through libcvJni, which
 * FaceMorph loads itself, into 150 points around it in 0..1.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonOutlineTest {

    @Test
    public void tracesTheLargestRegionOfTheMaskEvenlyAroundItsEdge() {
        Bitmap mask = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Canvas canvas = new Canvas(mask);
        canvas.drawCircle(160, 160, 80, paint);
        canvas.drawCircle(20, 20, 6, paint);  // a speck the outline leaves out
        float[] contours = new float[150 * 2];

        SegmentModels.getFaceContours(mask, 320, 320, contours);

        double perimeter = 0;
        for (int i = 0; i < 150; i++) {
            double dx = contours[2 * i] * 320 - 160, dy = contours[2 * i + 1] * 320 - 160;
            assertEquals("distance of point " + i + " from the centre", 80, Math.hypot(dx, dy), 1.5);
            int j = (i + 1) % 150;
            perimeter += Math.hypot((contours[2 * j] - contours[2 * i]) * 320, (contours[2 * j + 1] - contours[2 * i + 1]) * 320);
        }
        // evenly spread: the 150 chords go once around the circle
        assertEquals(2 * Math.PI * 80, perimeter, 10);
        assertTrue(contours[0] > 0);
    }
}

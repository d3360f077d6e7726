package com.prilaren.jni.retouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo editor's object removal (RemovePanel): what the brush covers is filled from around it. */
@RunWith(RobolectricTestRunner.class)
public class PMRetouchUtilTest {

    @Test
    public void removesThePaintedObjectFromItsSurroundings() {
        // green on the left, blue on the right, a red object across the border
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.GREEN);
        fill(photo, new RectF(20, 0, 40, 20), Color.BLUE);
        fill(photo, new RectF(14, 6, 26, 14), Color.RED);
        Bitmap brush = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        fill(brush, new RectF(13, 5, 27, 15), Color.WHITE);
        Bitmap protect = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

        // as RemovePanel calls it: the result goes back into the photo
        PMRetouchUtil.inpaint(photo, brush, protect, photo);

        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 40; x++) {
                assertEquals("pixel " + x + "," + y, x < 20 ? Color.GREEN : Color.BLUE, photo.getPixel(x, y));
            }
        }
    }

    @Test
    public void brushMasksCountAsBlankOrFilledByTheirPaintedPixels() {
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertTrue(PMRetouchUtil.isBlank(null));
        assertTrue(PMRetouchUtil.isBlank(mask));
        fill(mask, new RectF(0, 0, 5, 5), Color.WHITE);
        assertFalse(PMRetouchUtil.isBlank(mask));
        assertTrue(PMRetouchUtil.isRegionBlank(mask, new RectF(5, 5, 10, 10)));
        assertFalse(PMRetouchUtil.isRegionBlank(mask, new RectF(2, 2, 8, 8)));
        assertFalse(PMRetouchUtil.isFilled(mask));
        fill(mask, new RectF(0, 0, 10, 10), Color.WHITE);
        assertTrue(PMRetouchUtil.isFilled(mask));
        mask.recycle();
        assertTrue(PMRetouchUtil.isBlank(mask));
    }

    private static void fill(Bitmap bitmap, RectF rect, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(rect, paint);
    }
}

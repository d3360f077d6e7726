package com.weltetec.xt.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The boxes marked around the people found in a photo. */
@RunWith(RobolectricTestRunner.class)
public class PersonMarkViewTest {
    @Test
    public void theScreenBoxesAreWhereTheMarksAreDrawn() {
        PersonMarkView marks = new PersonMarkView(ApplicationProvider.getApplicationContext());
        marks.setViewSize(1000, 1000);
        marks.setRects(new RectF[]{new RectF(0.2f, 0.2f, 0.4f, 0.6f)});
        marks.updateRects();
        // The photo is shown at half size, 100px from the left and 50px from the top.
        marks.updateTransform(new Matrix(), new RectF(100, 50, 600, 550));

        assertEquals(new RectF(200, 150, 300, 350), marks.getFormatRects().get(0));
    }
}

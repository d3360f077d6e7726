package com.weltetec.xt.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's own check: the app's resources are found and a view of the app draws for real. */
@RunWith(RobolectricTestRunner.class)
public class CircleProgressBarTest {
    @Test
    public void drawsProgressArcInSelectedColour() {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        assertEquals("Beauty Editor", context.getString(R.string.app_name));

        CircleProgressBar bar = new CircleProgressBar(context);
        bar.setCircleFgColor(Color.RED);
        bar.setCircleFgSelectedColor(Color.BLUE);
        bar.setProgress(0.25f);
        bar.setSelected(true);
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));

        // The arc starts at 12 o'clock and runs a quarter turn clockwise: it covers 1:30, not 7:30.
        int r = 50 - 8;
        int d = (int) (r * 0.7071f);
        assertEquals(Color.BLUE, bitmap.getPixel(50 + d, 50 - d));
        assertEquals(bar.getCircleBgColor(), bitmap.getPixel(50 - d, 50 + d));
    }
}

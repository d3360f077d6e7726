package com.weltetec.xt.view.manual.mask;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import app.beauty.menu.ZoomController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskControlViewTest {

    @Test
    public void aNewStrokeClearsTheLiveStrokeLayer() {
        MaskControlView view = new MaskControlView(ApplicationProvider.getApplicationContext());
        view.setTransformHelper(new ZoomController());
        view.setOnDrawControlListener(new BaseMaskControlView.MaskControlListener() {
            @Override public void onDrawStart() { }
            @Override public void onDrawEnd() { }
            @Override public void onFinish() { }
            @Override public void onStart() { }
            @Override public void onDrawPreview(boolean show, float[] point) { }
        });
        view.maskBitmap2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.maskCanvas2 = new Canvas(view.maskBitmap2);
        // A stroke left over from the previous touch.
        view.maskBitmap2.setPixel(90, 90, Color.WHITE);
        view.isTouching = true;
        view.lastPoint = null;

        view.drawSegment(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), 10, 10, 20, 10);

        assertEquals(Color.TRANSPARENT, view.maskBitmap2.getPixel(90, 90));
    }
}

package com.weltetec.xt.view.manual.sticker;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import androidx.test.core.app.ApplicationProvider;

import com.weltetec.xt.bean.StickerBean;

import app.beauty.menu.ZoomController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {

    @Test
    public void rotateAfterATouchWarpsAboutTheStickerCentre() {
        ZoomController zoom = new ZoomController();
        zoom.fitMatrix.setScale(2f, 2f);
        StickerView view = new StickerView(ApplicationProvider.getApplicationContext(), new StickerBean(), false);
        view.setTransformHelper(zoom);
        float[] square = {100, 100, 200, 100, 100, 200, 200, 200};
        view.vertices = square.clone();
        view.warpedVerts = square.clone();
        view.originalVerts = square.clone();
        // A touch down leaves the pivot at the sticker centre in view coordinates.
        view.pivot = new PointF(300, 300);

        view.setRotateY(1f);

        float centerX = (view.vertices[0] + view.vertices[2] + view.vertices[4] + view.vertices[6]) / 4f;
        assertEquals(150f, centerX, 0.5f);
    }
}

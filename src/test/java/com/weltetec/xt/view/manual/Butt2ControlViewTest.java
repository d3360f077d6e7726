package com.weltetec.xt.view.manual;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.weltetec.xt.bean.ButtPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.beauty.menu.ZoomController;

@RunWith(RobolectricTestRunner.class)
public class Butt2ControlViewTest {

    @Test
    public void aResetBoxSitsAtTheImageCentreWhileZoomedIn() {
        ZoomController zoom = new ZoomController();
        zoom.imageWidth = 800;
        zoom.imageHeight = 600;
        zoom.offsetX = 100;
        zoom.offsetY = 200;
        zoom.displayMatrix.setScale(2f, 2f);
        Butt2ControlView view = new Butt2ControlView(ApplicationProvider.getApplicationContext());
        view.setTransformHelper(zoom);

        view.resetButt();
        ButtPos pos = view.getButtPos();

        assertEquals(0.5f, pos.centerX, 1e-4f);
        assertEquals(0.5f, pos.centerY, 1e-4f);
        assertEquals(180f / 800, pos.width, 1e-4f);
        assertEquals(150f / 600, pos.height, 1e-4f);
    }
}

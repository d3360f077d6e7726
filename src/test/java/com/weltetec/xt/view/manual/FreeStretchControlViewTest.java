package com.weltetec.xt.view.manual;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FreeStretchControlViewTest {

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void theLeftEdgeMovesWithTheFinger() {
        FreeStretchControlView view = new FreeStretchControlView(ApplicationProvider.getApplicationContext());
        // Bound 100..900, box 300..700.
        view.setBoxLayout(1000, 1000, 800, 800);
        view.touchDown(event(MotionEvent.ACTION_DOWN, 300, 500));
        // The first moves only pass the drag threshold.
        view.touchMove(event(MotionEvent.ACTION_MOVE, 320, 500));
        view.touchMove(event(MotionEvent.ACTION_MOVE, 330, 500));
        view.touchMove(event(MotionEvent.ACTION_MOVE, 340, 500));
        assertEquals(310f, view.boxLeft, 1e-3f);
    }
}

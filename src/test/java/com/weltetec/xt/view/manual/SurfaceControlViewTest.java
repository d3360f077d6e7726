package com.weltetec.xt.view.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceControlViewTest {
    private PosInfo posInfo;
    private SurfaceControlView view;
    private int changes;

    @Before
    public void setUp() {
        posInfo = new PosInfo();
        view = new SurfaceControlView(ApplicationProvider.getApplicationContext(), posInfo);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.resetPoints();
        view.setSingleDrag(true);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private void listen() {
        view.setControlListener(new SurfaceControlView.SurfaceControlListener() {
            @Override public void onDragChanged() { }
            @Override public void onTransformChanged() { changes++; }
            @Override public void onControlStart() { }
            @Override public void onPointerDown() { }
            @Override public void onPointerUp() { }
            @Override public void onScaleFinished() { }
        });
    }

    @Test
    public void aOneFingerDragMovesThePictureInViewUnits() {
        listen();
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 501, 501);
        assertEquals(0f, posInfo.getTranslateX(), 1e-6f);

        touch(MotionEvent.ACTION_MOVE, 550, 400);
        assertEquals(0.1f, posInfo.getTranslateX(), 1e-6f);
        assertEquals(0.2f, posInfo.getTranslateY(), 1e-6f);
        assertEquals(1, changes);
    }

    @Test
    public void aCancelledGestureLeavesTheViewTakingNewTouches() {
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_CANCEL, 500, 500);
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_CANCEL, 500, 500);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0);
        assertTrue(view.onTouchEvent(event));
        event.recycle();
    }

    @Test
    public void withoutAListenerADragLeavesThePictureWhereItIs() {
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 600, 600);
        assertEquals(0f, posInfo.getTranslateX(), 0f);
        assertEquals(0f, posInfo.getTranslateY(), 0f);
    }
}

package com.weltetec.xt.view.manual;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransformViewTest {

    private static List<String> gesture(boolean accept) {
        List<String> calls = new ArrayList<>();
        TransformView view = new TransformView(ApplicationProvider.getApplicationContext(), null);
        view.setOnTouchListener(new BaseTouchView.TouchEventListener() {
            @Override public void touchCancel(MotionEvent e) { calls.add("touchCancel"); }
            @Override public boolean touchDown(MotionEvent e) { calls.add("touchDown"); return accept; }
            @Override public void touchMove(MotionEvent e) { calls.add("touchMove"); }
            @Override public void pointerDown(MotionEvent e) { calls.add("pointerDown"); }
            @Override public void twoPointerMove(MotionEvent e) { calls.add("twoPointerMove"); }
            @Override public void pointerUp(MotionEvent e) { calls.add("pointerUp"); }
            @Override public void touchUp(MotionEvent e) { calls.add("touchUp"); }
        });
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
            view.onTouchEvent(event);
            event.recycle();
        }
        return calls;
    }

    @Test
    public void eachTouchReachesTheListenerUnderItsOwnName() {
        assertEquals(Arrays.asList("touchDown", "touchMove", "touchUp"), gesture(true));
    }

    @Test
    public void aDeclinedTouchDownKeepsTheRestOfTheGestureFromTheListener() {
        assertEquals(Arrays.asList("touchDown"), gesture(false));
    }
}

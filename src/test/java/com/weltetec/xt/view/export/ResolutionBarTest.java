package com.weltetec.xt.view.export;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResolutionBarTest {

    private static void touch(ResolutionBar bar, int action, float progress) {
        float x = bar.margin + progress * bar.trackWidth;
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, bar.centerY, 0);
        bar.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aTapAfterACancelledTouchPicksTheTappedStep() {
        ResolutionBar bar = new ResolutionBar(ApplicationProvider.getApplicationContext());
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 400);
        List<String> picked = new ArrayList<>();
        bar.setListener(picked::add);

        touch(bar, MotionEvent.ACTION_DOWN, 0.8f);
        touch(bar, MotionEvent.ACTION_CANCEL, 0.8f);
        touch(bar, MotionEvent.ACTION_DOWN, 0.2f);
        touch(bar, MotionEvent.ACTION_UP, 0.2f);
        bar.valueAnimator.end();

        assertEquals("720", picked.get(picked.size() - 1));
    }
}

package com.weltetec.xt.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.util.AppContextHolder;

/** The intensity sliders of the editors and the camera. */
@RunWith(RobolectricTestRunner.class)
public class AdjustBubbleSeekBarTest {
    private AdjustBubbleSeekBar slider;
    private final List<String> reports = new ArrayList<>();

    private void open(boolean centered) {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        AppCompatActivity panel = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(panel);
        panel.setContentView(root);
        slider = new AdjustBubbleSeekBar(panel, null, centered, false);
        root.addView(slider, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT));
        slider.setNotifyInterval(60_000);
        slider.setSeekBarListener(new AdjustBubbleSeekBar.ProgressListener() {
            @Override
            public void onProgressChanged(AdjustBubbleSeekBar bar, int progress, boolean fromUser) {
                reports.add(progress + (fromUser ? " user" : " code"));
            }

            @Override
            public String getProgressText(AdjustBubbleSeekBar bar, float progress) {
                return String.valueOf((int) progress);
            }

            @Override
            public void onStartTrackingTouch(AdjustBubbleSeekBar bar) {
                reports.add("start");
            }

            @Override
            public void onStopTrackingTouch(AdjustBubbleSeekBar bar) {
                reports.add("stop");
            }
        });
        ShadowLooper.idleMainLooper();
    }

    /** x as a fraction of the track (may lie outside it). */
    private void touch(int action, float fraction) {
        float x = slider.seekBar.getLeft() + fraction * slider.seekBar.getWidth();
        float y = slider.seekBar.getTop() + slider.seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        slider.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aCenteredSliderReportsSignedValuesClampedToItsEnds() {
        open(true);
        touch(MotionEvent.ACTION_DOWN, 0.75f);
        assertEquals(50, slider.getProgress());
        touch(MotionEvent.ACTION_MOVE, 1.5f);
        // Further moves inside the notify interval are not reported; the release is.
        touch(MotionEvent.ACTION_MOVE, 0.6f);
        touch(MotionEvent.ACTION_UP, -0.5f);
        assertEquals(List.of("start", "100 user", "-100 user", "stop"), reports);
        assertEquals(-100, slider.getProgress());

        slider.setProgress(30);
        assertEquals(30, slider.getProgress());
        assertEquals("30 code", reports.get(reports.size() - 1));
    }

    @Test
    public void aTouchNearTheMiddleSnapsToZero() {
        open(true);
        slider.setProgress(-40);
        float nearMiddle = 0.5f + 2f / slider.seekBar.getWidth();
        touch(MotionEvent.ACTION_DOWN, nearMiddle);
        touch(MotionEvent.ACTION_UP, nearMiddle);
        assertEquals("0 user", reports.get(reports.size() - 2));
        assertEquals(0, slider.getProgress());
    }

    @Test
    public void aPlainSliderRunsFromZeroToItsMax() {
        open(false);
        touch(MotionEvent.ACTION_DOWN, 0.25f);
        assertEquals(25, slider.getProgress());
        touch(MotionEvent.ACTION_UP, -1f);
        assertEquals(0, slider.getProgress());
        assertEquals(100, slider.getMax());
    }
}

package com.weltetec.xt.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cherisher.face.beauty.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The relight sliders, which report drags to their panel at most once per notify interval. */
@RunWith(RobolectricTestRunner.class)
public class AdjustSeekBar2Test {
    private final List<String> reports = new ArrayList<>();

    @Test
    public void theReleaseReportsTheFinalValueAfterAThrottledMove() {
        AppCompatActivity panel = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(panel);
        panel.setContentView(root);
        AdjustSeekBar2 slider = new AdjustSeekBar2(panel, null, false, true);
        root.addView(slider, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.WRAP_CONTENT));
        slider.setNotifyInterval(60_000);
        slider.setSeekBarListener(new AdjustSeekBar2.AdjustListener() {
            @Override
            public void onAdjustStart(AdjustSeekBar2 seek) {
                reports.add("start");
            }

            @Override
            public void onAdjustProgress(AdjustSeekBar2 seek, int progress, boolean touchByUser) {
                reports.add(String.valueOf(progress));
            }

            @Override
            public void onAdjustFinished(AdjustSeekBar2 seek) {
                reports.add("finished");
            }
        });
        ShadowLooper.idleMainLooper();

        View track = slider.findViewById(R.id.seek_bar);
        View thumb = slider.findViewById(R.id.iv_thumb);
        touch(slider, MotionEvent.ACTION_DOWN, thumb.getX() + thumb.getWidth() / 2f);
        touch(slider, MotionEvent.ACTION_MOVE, track.getLeft() + 0.3f * track.getWidth());
        touch(slider, MotionEvent.ACTION_MOVE, track.getLeft() + 0.6f * track.getWidth());
        touch(slider, MotionEvent.ACTION_UP, track.getLeft() + 0.6f * track.getWidth());
        assertEquals(60, slider.getProgress());
        assertEquals("60", reports.get(reports.size() - 2));
    }

    private static void touch(AdjustSeekBar2 slider, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 1f, 0);
        slider.onTouchEvent(event);
        event.recycle();
    }
}

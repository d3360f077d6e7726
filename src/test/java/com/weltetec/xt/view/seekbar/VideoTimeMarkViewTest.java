package com.weltetec.xt.view.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.test.core.app.ApplicationProvider;

import app.util.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class VideoTimeMarkViewTest {

    @Test
    public void aFiftyMinuteVideoOnAStripWithRoomForOneLabelDrawsItsTimeMarks() {
        Context context = ApplicationProvider.getApplicationContext();
        VideoSeekBar bar = new VideoSeekBar(context, null);
        bar.setDuration(50 * 60 * 1_000_000L);
        VideoTimeMarkView marks = bar.timeMarkView;
        marks.seekBarRef = new WeakReference<>(bar);
        // Room for one "00:00" label and its gap, so a single interval spans the whole video.
        marks.thumbViewWidth = (int) (marks.labelWidth + ScreenUtils.dpToPx(20)) + 1;

        marks.drawTimeMarks(new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)));
    }
}

package com.weltetec.xt.view.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The camera's mode bar: the label that stops in the middle is the mode chosen. */
@RunWith(RobolectricTestRunner.class)
public class CameraModeViewTest {
    @Test
    public void theModeStoppedInTheMiddleIsChosenOnceTheSpacerIsOffScreen() {
        CameraModeView bar = new CameraModeView(ApplicationProvider.getApplicationContext());
        List<CameraModeView.Mode> modes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            modes.add(new CameraModeView.Mode(i, "Mode " + i));
        }
        List<CameraModeView.Mode> chosen = new ArrayList<>();
        bar.setModeListener(new CameraModeView.ModeListener() {
            @Override
            public void onModeSelected(CameraModeView.Mode mode) {
                chosen.add(mode);
            }

            @Override
            public boolean checkModeAllowed(int modeValue) {
                return true;
            }
        });
        bar.setModes(modes);
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 60);
        shadowOf(Looper.getMainLooper()).idle();

        // Scrolled past the 150px leading spacer, then snapped as the bar does when it stops.
        bar.scrollBy(250, 0);
        int[] snap = bar.snapHelper.calculateDistanceToFinalSnap(bar.layoutManager,
                bar.snapHelper.findSnapView(bar.layoutManager));
        bar.scrollBy(snap[0], 0);
        bar.dispatchSelectionChange();

        TextView middle = (TextView) bar.findChildViewUnder(150, 10);
        assertEquals(middle.getText().toString(), chosen.get(chosen.size() - 1).title);
    }

    @Test
    public void setModeReportsTheModeItSets() {
        CameraModeView bar = new CameraModeView(ApplicationProvider.getApplicationContext());
        List<CameraModeView.Mode> chosen = new ArrayList<>();
        bar.setModeListener(new CameraModeView.ModeListener() {
            @Override
            public void onModeSelected(CameraModeView.Mode mode) {
                chosen.add(mode);
            }

            @Override
            public boolean checkModeAllowed(int modeValue) {
                return true;
            }
        });
        bar.setModes(Arrays.asList(new CameraModeView.Mode(0, "Photo"), new CameraModeView.Mode(1, "Video")));
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 300, 60);
        shadowOf(Looper.getMainLooper()).idle();

        bar.setMode(1);
        assertEquals("Video", chosen.get(0).title);
    }
}

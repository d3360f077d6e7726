package com.weltetec.xt.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.graphics.LinearGradient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The gradient titles of the pro and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class GradientTextViewTest {
    @Test
    public void newColorsOnALaidOutViewRebuildTheGradient() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout root = new FrameLayout(screen);
        screen.setContentView(root);
        GradientTextView title = new GradientTextView(screen);
        title.setText("Pro");
        root.addView(title, new FrameLayout.LayoutParams(300, 80));
        ShadowLooper.idleMainLooper();
        LinearGradient before = title.gradient;
        assertNotNull(before);

        title.setColors("#ffdb7114", "#ff914c0f");
        ShadowLooper.idleMainLooper();
        assertNotSame(before, title.gradient);
    }
}

package app.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.ui.toast.ToastHelper;
import app.util.AppContextHolder;
import app.util.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
public class ToastsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppContextHolder.context = activity.getApplication();
    }

    private static String text(Toast toast) {
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void messagesShowAsToastsAndShowAtPlacesThemAtItsHeight() {
        ToastUtils.showText("Saved to the album");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved to the album", text(toast));

        // show() puts the message at 60% of the screen height from the top.
        ToastUtils.show("No face found");
        Toast top = ShadowToast.getLatestToast();
        assertEquals("No face found", text(top));
        assertEquals(Gravity.TOP, top.getGravity());
        assertEquals((int) (ScreenUtils.getScreenHeight() * 0.6f), top.getYOffset());
    }

    @Test
    public void screenTipStaysUntilTheLatestTipHasHadItsTime() {
        ToastHelper tip = new ToastHelper(activity).setOffsetY(600);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        tip.show("Drag to adjust", 1000L);
        assertSame(decor, tip.view.getParent());
        assertEquals("Drag to adjust", tip.view.getText().toString());

        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        tip.show("Release to apply", 1000L);
        // The first tip's time is up, but the newer one keeps the view.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertSame(decor, tip.view.getParent());
        assertEquals("Release to apply", tip.view.getText().toString());

        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(tip.view.getParent());
    }

    @Test
    public void fadingTipShowsAgainAfterAnEarlierTipFadedOut() {
        ToastHelper tip = new ToastHelper(activity).setAnimated(true);
        tip.show("Drag to adjust", 1000L, true);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNull(tip.view.getParent());

        // The next tip's fade waits 400 ms to start; the tip is fully visible from the show on.
        tip.show("Release to apply", 1000L, true);
        assertSame(activity.getWindow().getDecorView(), tip.view.getParent());
        assertEquals(1f, tip.view.getAlpha(), 0f);
    }
}

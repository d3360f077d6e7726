package com.weltetec.xt.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.BannerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.BannerCache;
import app.prefs.TemporaryStore;
import app.util.AppContextHolder;

/** The home screen's banner pager with the shipped banner catalog (retouch, makeup, camera). */
@RunWith(RobolectricTestRunner.class)
public class MainDisplayViewTest {
    /** The first banner's page mid-way through the endless pager, so there are pages before it. */
    private static final int MID = Integer.MAX_VALUE / 3 / 2 * 3;
    private MainDisplayView banners;
    private final List<String> selected = new ArrayList<>();
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        MMKV.initialize(AppContextHolder.context);
        // A fresh start: no catalog in memory, no banner seen yet.
        BannerCache.bannerCache = null;
        TemporaryStore.writeInt("CUR_BANNER_POSITION", 0);
        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        banners = new MainDisplayView(home);
        banners.setPagerListener(new MainDisplayView.PagerListener() {
            @Override
            public void onBannerPageSelected(int position, BannerConfig.BannerBean bannerBean) {
                selected.add(bannerBean.name);
            }

            @Override
            public void onBannerClicked(BannerConfig.BannerBean bannerBean) {
                clicked.add(bannerBean.name);
            }
        });
        home.setContentView(banners, new ViewGroup.LayoutParams(1080, 1353));
        // The catalog loads in the background and the covers through Glide.
        waitFor(() -> banners.bannerBeans.size() == 3 && banners.bannerBeans.get(1).ready);
        selected.clear();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets time pass in frames, as the page animation sees it on a device. */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private View currentPage() {
        RecyclerView pages = (RecyclerView) banners.viewPager.getChildAt(0);
        return pages.findViewHolderForAdapterPosition(banners.viewPager.getCurrentItem()).itemView;
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 500, 500, 0);
        banners.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void thePagerTurnsAfter2_8sAndATapOpensTheBannerShown() {
        assertEquals(MID, banners.viewPager.getCurrentItem());
        idle(2800 + 1000);
        assertEquals(MID + 1, banners.viewPager.getCurrentItem());
        assertEquals("makeup", selected.get(selected.size() - 1));

        currentPage().performClick();
        assertEquals(List.of("makeup"), clicked);
    }

    @Test
    public void aFingerOnThePagerHoldsItUntil2_8sAfterItLifts() {
        touch(MotionEvent.ACTION_DOWN);
        idle(6000);
        assertEquals(MID, banners.viewPager.getCurrentItem());
        assertFalse(banners.autoScrollEnabled);

        touch(MotionEvent.ACTION_UP);
        idle(2000);
        assertEquals(MID, banners.viewPager.getCurrentItem());
        idle(800 + 1000);
        assertEquals(MID + 1, banners.viewPager.getCurrentItem());
    }
}

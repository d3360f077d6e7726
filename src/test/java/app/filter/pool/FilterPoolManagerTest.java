package app.filter.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.prilaren.utils.EncryptShaderUtil;

import app.editor.core.edit.drawer.BodyFilter;
import app.editor.core.util.FilterState;
import app.util.AppContextHolder;
import app.filter2.ShrinkFilter;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App.onCreate starts the shared filter pool: a pool thread with its own EGL context builds the
 * filters the camera and editors borrow. It must come up without stopping the app, hand out
 * pooled instances on its thread only, and free them only when nobody holds one.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPoolManagerTest {
    FilterPoolManager pool;

    @Before
    public void setUp() {
        // App.onCreate sets these (AppInitializer) before it starts the pool
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        EncryptShaderUtil.instance.init(ApplicationProvider.getApplicationContext());
        pool = new FilterPoolManager();
    }

    void onPool(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        pool.postToPool(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error.set(t);
            } finally {
                done.countDown();
            }
        });
        assertTrue("pool thread stalled", done.await(20, TimeUnit.SECONDS));
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
    }

    @Test
    public void startsOnItsThreadAndBuildsEveryPool() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        pool.init(app);
        onPool(() -> { });
        assertNotNull(pool.getEglContext());
        assertTrue(FilterState.filtersLoaded);
        for (String key : new String[]{FilterPoolManager.KEY_BEAUTY, "BodyFilter", FilterPoolManager.KEY_FACE_RETOUCH, FilterPoolManager.KEY_TONE}) {
            List<Object> filters = pool.filterPool.get(key);
            assertNotNull(key, filters);
            assertFalse(key, filters.isEmpty());
        }
        // a second init is a no-op
        pool.init(app);
    }

    @Test
    public void filtersAreLentOnThePoolThreadAndFreedWhenNobodyHoldsOne() throws Exception {
        pool.init(ApplicationProvider.getApplicationContext());
        onPool(() -> { });
        try {
            pool.acquireFilter(BodyFilter.class, ShrinkFilter.class);
            fail("acquire off the pool thread");
        } catch (RuntimeException expected) {
        }
        AtomicReference<Object> first = new AtomicReference<>();
        onPool(() -> first.set(pool.acquireFilter(BodyFilter.class, ShrinkFilter.class)));
        onPool(() -> assertSame(first.get(), pool.acquireFilter(BodyFilter.class, ShrinkFilter.class)));
        assertEquals(2, pool.referenceMap.get("BodyFilter").size());

        // held: release is skipped
        onPool(pool::releaseFiltersSync);
        assertFalse(pool.filterPool.isEmpty());

        onPool(() -> pool.removeReferenceChecked(BodyFilter.class, ShrinkFilter.class));
        onPool(pool::releaseFiltersSync);
        assertFalse(pool.filterPool.isEmpty());
        onPool(() -> pool.removeReferenceChecked(BodyFilter.class, ShrinkFilter.class));
        assertTrue(pool.referenceMap.isEmpty());
        onPool(pool::releaseFiltersSync);
        assertTrue(pool.filterPool.isEmpty());
        assertFalse(FilterState.filtersLoaded);

        // the next init builds them again
        onPool(pool::doInit);
        assertFalse(pool.filterPool.isEmpty());
    }

    @Test
    public void screensStartAndStopThePoolByName() {
        assertTrue(pool.initActivities.contains("com.weltetec.xt.activity.XtMainActivity"));
        assertTrue(pool.releaseActivities.contains("com.weltetec.xt.activity.image.ImageEditActivity"));
        assertTrue(pool.releaseActivities.contains("com.weltetec.xt.activity.video.VideoEditActivity"));
    }
}

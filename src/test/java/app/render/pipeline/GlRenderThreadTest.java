package app.render.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editors draw on a GlRenderThread: the callback hears its context and window come and go
 * and draws each redraw, all on that one thread, in the order the drawers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class GlRenderThreadTest {

    @Test
    public void contextWindowAndRedrawsReachTheCallbackInOrderOnTheGlThread() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch shutdown = new CountDownLatch(1);
        GlRenderThread thread = new GlRenderThread();
        thread.setCallback(new GlRenderThread.GlRenderCallback() {
            @Override
            public void onGlContextCreated() {
                events.add("context");
                threads.add(Thread.currentThread());
            }

            @Override
            public void onGlSurfaceCreated() {
                events.add("surface");
                threads.add(Thread.currentThread());
            }

            @Override
            public void onGlSurfaceDestroyed() {
                events.add("surface gone");
            }

            @Override
            public void onGlContextShutdown() {
                events.add("shutdown");
            }

            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                events.add("draw");
                threads.add(Thread.currentThread());
            }
        });

        thread.redraw(null);
        thread.start();
        thread.redraw(() -> events.add("no window yet"));
        thread.setSurface(new Surface(new SurfaceTexture(0)));
        thread.redraw(() -> events.add("drawn"));
        thread.pause();
        thread.redraw(() -> events.add("paused"));
        thread.stop(shutdown::countDown);

        assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("context", "no window yet", "surface", "draw", "drawn", "paused",
                "surface gone", "shutdown"), events);
        assertNotNull(threads.get(0));
        assertTrue("one GL thread", threads.stream().allMatch(t -> t == threads.get(0)));
        assertTrue(threads.get(0) != Thread.currentThread());
    }
}

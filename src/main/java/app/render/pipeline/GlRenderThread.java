package app.render.pipeline;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.filter.egl.EglCore;

/**
 * A thread that owns an EGL context and draws into the window surface it is given. Everything
 * posted to it runs in order with its context current (on a 1x1 pbuffer while it has no window).
 * The callback hears when the context and the window come and go, and draws each frame: a texture
 * frame through setSurfaceTexture, a redraw through onFrameAvailable; the window is then swapped.
 */
public class GlRenderThread {

    public interface GlRenderCallback {
        void onGlContextCreated();

        void onGlSurfaceCreated();

        void onGlSurfaceDestroyed();

        void onGlContextShutdown();

        /**
         * Draws a redraw (surfaceTexture null) or a new frame of surfaceTexture.
         */
        default void onFrameAvailable(SurfaceTexture surfaceTexture) {
        }

        /**
         * Draws the frame just latched from surfaceTexture.
         */
        default void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            onFrameAvailable(surfaceTexture);
        }

        /**
         * A texture frame has been drawn into the window.
         */
        default void onDrawFinished() {
        }
    }

    public final EGLContext sharedContext;
    public GlRenderCallback callback;
    public HandlerThread thread;
    public Handler handler;
    public EglCore eglCore;
    public EGLSurface pbufferSurface;
    public EGLSurface windowSurface;
    public volatile boolean paused;
    private HandlerThread stoppingThread;

    public GlRenderThread() {
        this(null);
    }

    public GlRenderThread(EGLContext sharedContext) {
        this.sharedContext = sharedContext;
    }

    public void setCallback(GlRenderCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts the thread; its first task makes the context and tells the callback.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        final HandlerThread previous = stoppingThread;
        thread = new HandlerThread("GlRenderThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            awaitEnd(previous);
            createContext();
        });
    }

    private static void awaitEnd(HandlerThread previous) {
        if (previous == null) {
            return;
        }
        try {
            previous.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void createContext() {
        eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
        pbufferSurface = eglCore.createOffscreenSurface(1, 1);
        eglCore.makeCurrent(pbufferSurface);
        if (callback != null) {
            callback.onGlContextCreated();
        }
    }

    public synchronized void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    public void postRunnable(Runnable task) {
        post(task);
    }

    /**
     * Drops task if it is still queued.
     */
    public synchronized void removeTask(Runnable task) {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    public synchronized void postDelayed(Runnable task, long delayMs) {
        if (handler != null) {
            handler.postDelayed(task, delayMs);
        }
    }

    public boolean isCurrentThread(Thread t) {
        return thread != null && thread == t;
    }

    public boolean isGlThread() {
        return thread != null && Looper.myLooper() == thread.getLooper();
    }

    /**
     * Makes the window (or the pbuffer while there is none) current on the calling thread.
     */
    public void makeCurrent() {
        if (eglCore != null) {
            eglCore.makeCurrent(windowSurface != null ? windowSurface : pbufferSurface);
        }
    }

    /**
     * Draws into the given window surface (a Surface or SurfaceTexture) from now on.
     */
    public void setSurface(Object surface) {
        post(() -> attachWindow(surface));
    }

    public void attachSurface(Object surface) {
        setSurface(surface);
    }

    private void attachWindow(Object surface) {
        if (eglCore == null) {
            return;
        }
        detachWindow();
        windowSurface = eglCore.createWindowSurface(surface);
        eglCore.makeCurrent(windowSurface);
        if (callback != null) {
            callback.onGlSurfaceCreated();
        }
    }

    public void clearSurface() {
        post(this::detachWindow);
    }

    public void detachSurface() {
        clearSurface();
    }

    public void releaseSurface() {
        clearSurface();
    }

    public void onSurfaceDestroyed() {
        clearSurface();
    }

    private void detachWindow() {
        if (windowSurface == null) {
            return;
        }
        if (callback != null) {
            callback.onGlSurfaceDestroyed();
        }
        eglCore.makeCurrent(pbufferSurface);
        eglCore.releaseSurface(windowSurface);
        windowSurface = null;
    }

    /**
     * Takes effect after the tasks already queued, so draws posted before a pause still run.
     */
    public synchronized void setPaused(boolean paused) {
        if (handler != null) {
            handler.post(() -> this.paused = paused);
        } else {
            this.paused = paused;
        }
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    public void stopDrawing() {
        pause();
    }

    public void setRenderEnabled(boolean enabled) {
        setPaused(!enabled);
    }

    /**
     * Latches the newest frame of surfaceTexture and draws it into the window.
     */
    public void renderTexture(SurfaceTexture surfaceTexture) {
        post(() -> drawTexture(surfaceTexture));
    }

    public void setTexture(SurfaceTexture surfaceTexture) {
        renderTexture(surfaceTexture);
    }

    public void requestDraw(SurfaceTexture surfaceTexture) {
        renderTexture(surfaceTexture);
    }

    private void drawTexture(SurfaceTexture surfaceTexture) {
        if (windowSurface == null || paused || surfaceTexture == null) {
            return;
        }
        eglCore.makeCurrent(windowSurface);
        surfaceTexture.updateTexImage();
        if (callback != null) {
            callback.setSurfaceTexture(surfaceTexture);
        }
        eglCore.swapBuffers(windowSurface);
        if (callback != null) {
            callback.onDrawFinished();
        }
    }

    /**
     * Draws the current content into the window again, then runs done (may be null).
     */
    public void redraw(Runnable done) {
        post(() -> drawAgain(done));
    }

    public void requestRender(Runnable done) {
        redraw(done);
    }

    private void drawAgain(Runnable done) {
        if (windowSurface != null && !paused) {
            eglCore.makeCurrent(windowSurface);
            if (callback != null) {
                callback.onFrameAvailable(null);
            }
            eglCore.swapBuffers(windowSurface);
        }
        if (done != null) {
            done.run();
        }
    }

    /**
     * Queues a glFlush of what was drawn so far.
     */
    public void flush() {
        post(GLES20::glFlush);
    }

    /**
     * This thread while it runs, else null.
     */
    public GlRenderThread getRenderer() {
        return handler != null ? this : null;
    }

    public EglCore getEglCore() {
        return eglCore;
    }

    public EglCore getGlCore() {
        return eglCore;
    }

    public EglCore getEglHolder() {
        return eglCore;
    }

    /**
     * Lets the window go, shuts the context down and ends the thread after the tasks queued
     * before it; done (may be null) runs last on the thread.
     */
    public synchronized void stop(Runnable done) {
        if (handler == null) {
            return;
        }
        handler.post(() -> shutdown(done));
        thread.quitSafely();
        stoppingThread = thread;
        handler = null;
        thread = null;
    }

    private void shutdown(Runnable done) {
        detachWindow();
        if (eglCore != null) {
            if (callback != null) {
                callback.onGlContextShutdown();
            }
            eglCore.makeNothingCurrent();
            eglCore.releaseSurface(pbufferSurface);
            eglCore.release();
            eglCore = null;
        }
        if (done != null) {
            done.run();
        }
    }

    public void release() {
        stop(null);
    }

    public void quit() {
        stop(null);
    }

    public void shutdown() {
        stop(null);
    }

    public void quitThread() {
        stop(null);
    }
}

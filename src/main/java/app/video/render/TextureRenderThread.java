/*
 * Runs a Looper thread that owns an EGL pbuffer context sharing the given context, plus a
 * SurfaceTexture and its Surface for a producer to write frames into. The constructor starts the
 * thread. run prepares the looper and handler, and initGl then builds the EGL objects, texture,
 * drawer and framebuffer and reports readiness. Each new frame is drawn by resize into the
 * framebuffer, whose texture id getFilteredTexture publishes. GL work has to reach this thread
 * through post, and release tears everything down and quits the looper.
 */
package app.video.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.filter.egl.EglCore;
import app.gl.TextureFramebuffer;
import app.filter2.TextureDrawer;
import app.gl.GlUtil;

public class TextureRenderThread implements Runnable {
    public EGLContext sharedContext;
    public EglCore eglCore;
    public EGLSurface eglSurface;

    public int textureId = -1;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public TextureDrawer renderer;
    /**
     * The frame transform passed to the drawer by resize; callers fill it from the SurfaceTexture
     * before calling resize.
     */
    public float[] transformMatrix = new float[16];

    public TextureFramebuffer filter;
    /**
     * Stays -1 until the first resize.
     */
    public int filteredTexture = -1;

    public SurfaceTexture.OnFrameAvailableListener frameListener;
    public ReadyListener readyListener;
    public Handler handler;

    public TextureRenderThread(EGLContext sharedContext) {
        this.sharedContext = sharedContext;
        // The thread starts here. Listeners set after construction still apply, whether or not the
        // new thread has reached initGl.
        new Thread(this).start();
    }

    /**
     * Must run on this thread with the context current. It sizes the framebuffer to width×height,
     * draws the latest frame through transformMatrix, calls restoreFramebuffer and then publishes
     * the framebuffer's texture.
     */
    public void resize(int width, int height) {
        filter.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
        renderer.draw(textureId, GlUtil.identityMatrix, transformMatrix);
        filter.restoreFramebuffer();
        filteredTexture = filter.getTextureId();
    }

    public int getFilteredTexture() {
        return filteredTexture;
    }

    /**
     * Synchronized with both listener setters, so a listener set before this runs is attached
     * here, and one set afterwards is applied by its setter because surfaceTexture is then
     * non-null.
     */
    public final synchronized void initGl(EGLContext sharedContext) {
        eglCore = new EglCore(sharedContext, 1);
        // The 2×2 pbuffer only lets the context become current; visible output goes through
        // filter.
        eglSurface = eglCore.createPbufferSurface(2, 2);
        eglCore.makeCurrent(eglSurface);
        textureId = GlUtil.generateTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
        renderer = new TextureDrawer();
        filter = new TextureFramebuffer();
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    /**
     * Needs this thread's current context to delete GL objects, so it unbinds the context only
     * after them. Each field is nulled, so a repeated call skips work already done.
     */
    public void release() {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }

        if (filter != null) {
            filter.release();
            filter = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (eglCore != null) {
            eglCore.makeNothingCurrent();
            eglCore.destroySurface(eglSurface);
            eglCore.release();
            eglCore = null;

        }

        if (handler != null) {
            // quitSafely lets messages already queued run before Looper.loop returns and run ends.
            handler.getLooper().quitSafely();
            handler = null;
        }
    }

    /**
     * Dropped when run has not yet created the handler, or after release.
     */
    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public synchronized void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        this.frameListener = listener;
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(listener);
        }
    }

    public synchronized void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
        // Once initGl has run it will not call onReady again, so onReady is posted here instead.
        // The handler is non-null whenever surfaceTexture is, because run creates it before
        // initGl.
        if (listener != null && surfaceTexture != null && handler != null) {
            handler.post(listener::onReady);
        }
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            handler = new Handler();
            initGl(sharedContext);
            // Blocks until release quits the looper.
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ReadyListener {
        void onReady();
    }
}

/*
 * Owns an EGL context on a private HandlerThread and an external texture whose SurfaceTexture
 * Surface the decoder renders into. init builds these on that thread, registers the frame
 * listener, then runs the callback; the Surface is null until then. Each read draws the texture
 * with the current transformMatrix into an offscreen framebuffer of the requested size and copies
 * it back as RGBA with glReadPixels. Reads need this context current.
 */
package app.video.detect.source;

import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.filter.egl.EglCore;
import app.filter2.TextureDrawer;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DetectRenderer {

    /**
     * Target for readPixelBytes; scaleBuffer is a separate target created lazily by
     * readPixelBuffer.
     */
    public TextureFramebuffer frameBuffer;
    public ByteBuffer pixelBuffer;

    /**
     * Reused across reads and reallocated only when w*h*4 changes.
     */
    public byte[] pixelBytes;
    public ByteBuffer readBuffer;

    public int textureId;
    public Surface surface;
    public SurfaceTexture surfaceTexture;
    public EglCore eglCore;
    public EGLSurface eglSurface;

    /**
     * Filled by the caller from SurfaceTexture.getTransformMatrix before each read and applied
     * when drawing the external texture.
     */
    public float[] transformMatrix = new float[16];

    public HandlerThread thread;
    public Handler handler;
    public TextureDrawer drawer;
    public TextureFramebuffer scaleBuffer;

    public DetectRenderer() {
        thread = new HandlerThread("DetectRenderer_Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * The callback runs in finally even on failure, when getSurface may still return null.
     */
    private void initGlResources(SurfaceTexture.OnFrameAvailableListener listener, Runnable callback) {
        try {
            eglCore = new EglCore(null, 1);
            textureId = GlUtil.generateTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);

            // A 2x2 offscreen surface gives the context something to be current on; reads go
            // through framebuffer objects instead.
            eglSurface = eglCore.createOffscreenSurface(2, 2);
            eglCore.makeCurrent(eglSurface);

            drawer = new TextureDrawer();
            frameBuffer = new TextureFramebuffer();

            surfaceTexture.setOnFrameAvailableListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) callback.run();
        }
    }

    /**
     * Posted work runs only while handler is set; releaseGlResources clears it, so messages still
     * queued afterwards do nothing.
     */
    private void runOnThread(Runnable runnable) {
        if(handler == null) return;
        runnable.run();
    }

    public void init(SurfaceTexture.OnFrameAvailableListener listener, Runnable callback) {
        postToThread(() -> initGlResources(listener, callback));
    }

    public void postToThread(Runnable runnable) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(() -> runOnThread(runnable));
        }
    }

    /**
     * The context is made non-current before its surface and itself are released, and the thread
     * quits last.
     */
    private void releaseGlResources() {
        GlUtil.deleteTexture(textureId);

        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        if (scaleBuffer != null) {
            scaleBuffer.release();
            scaleBuffer = null;
        }

        if (eglCore != null) {
            eglCore.makeNothingCurrent();
            eglCore.releaseSurface(eglSurface);
            eglCore.release();
            eglCore = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
        handler = null;
    }

    public void release() {
        postToThread(this::releaseGlResources);
    }

    /**
     * Returns the shared direct buffer, overwritten by the next call. Scale factors are the given
     * size over the output, e.g. scaleX 512 with w 256 gives 2.0.
     */
    public ByteBuffer readPixelBuffer(int w, int h, int scaleX, int scaleY) {
        int byteBufferSize = w * h * 4;
        if (pixelBuffer == null || pixelBuffer.capacity() != byteBufferSize) {
            pixelBuffer = ByteBuffer.allocateDirect(byteBufferSize).order(ByteOrder.nativeOrder());
        }
        if (scaleBuffer == null) {
            scaleBuffer = new TextureFramebuffer();
        }
        drawer.setScale(true, (float) scaleX / w, (float) scaleY / h);
        scaleBuffer.setup(w, h);
        GLES20.glViewport(0, 0, w, h);
        drawer.draw(textureId, GlUtil.colorMatrixIdentity, transformMatrix);
        // read pixels
        pixelBuffer.position(0);

        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        scaleBuffer.restoreFramebuffer();

        return pixelBuffer;
    }

    /**
     * Example: 1080x1920 gives 8,294,400 bytes. Pixels pass through a direct buffer into the
     * reused array, so callers must finish with it before the next read.
     */
    public byte[] readPixelBytes(int w, int h) {
        int byteBufferSize = w * h * 4;
        if (pixelBytes == null || pixelBytes.length != byteBufferSize) {
            readBuffer = ByteBuffer.allocateDirect(byteBufferSize).order(ByteOrder.nativeOrder());
            pixelBytes = new byte[byteBufferSize];
        }
        // Turns scaling off, which readPixelBuffer may have left on.
        drawer.setScale(false, 0.0f, 0.0f);
        frameBuffer.setup(w, h);
        GLES20.glViewport(0, 0, w, h);
        drawer.draw(textureId, GlUtil.colorMatrixIdentity, transformMatrix);
        // read pixels
        readBuffer.position(0);

        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        frameBuffer.restoreFramebuffer();

        readBuffer.get(pixelBytes);

        return pixelBytes;
    }

}

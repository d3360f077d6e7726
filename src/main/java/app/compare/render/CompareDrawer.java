/*
 * Drives a before/after comparison preview on a TextureView. A GL render thread owns the context
 * and runs every texture and frame task, while a separate seek thread advances progress in steps
 * of 40 and asks for a redraw. Surface callbacks record the surface size. Once that size is
 * nonzero and the two image paths are set, both bitmaps are loaded on the render thread and
 * uploaded as lutTexture and maskTexture, and the view size is derived from them. Each frame
 * passes both textures through the pre-pass, blends them with progress as strength, then runs the
 * remaining passes.
 */
package app.compare.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.weltetec.xt.activity.compare.module.BeforeAfterModule;
import com.weltetec.xt.util.BitmapUtil;

import app.filter.egl.EglCore;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.util.AppContextHolder;
import app.prefs.DebugConfig;
import app.render.pipeline.CompareListener;
import app.render.pipeline.GlRenderThread;
import app.render.pipeline.RenderPass;
import app.startup.device.AppConfig;
import app.util.Assertions;
import app.util.RectFUtils;
import app.util.UriUtils;

public class CompareDrawer extends ExportRenderBase implements TextureView.SurfaceTextureListener, GlRenderThread.GlRenderCallback {

    public GlRenderThread renderThread;

    public int requestedWidth;
    public int requestedHeight;

    public TextureView textureView;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Written from render-thread callbacks and read by isReady from other threads, hence volatile.
     */
    public volatile boolean glSurfaceReady = false;
    /**
     * Set when the GL surface goes away, so that the next onGlSurfaceCreated forces one redraw of
     * the restored surface.
     */
    public volatile boolean needsRestore = false;

    public String beforePath;
    public String afterPath;
    /**
     * Upper bound on the longer side of the size computed in computeViewSize. applyBitmaps
     * replaces it with the GL maximum texture size whenever that is positive.
     */
    public int maxPixelCount = 4000;
    /**
     * Upper limit on upscaling in computeViewSize.
     */
    public final float maxScale = AppConfig.highScaleEnabled ? 3.0f : 2.0f;

    public CompareListener listener;
    public BeforeAfterModule module;

    // 图片尺寸
    public int imageWidth = -1;
    /**
     * Both stay -1 until applyBitmaps takes the after bitmap's size. Once both are positive,
     * scheduleBitmapLoad and reloadBitmaps load nothing more.
     */
    public int imageHeight = -1;
    /**
     * Built in applyBitmaps and applied only to the before texture in renderFrame.
     */
    public final float[] imageMatrix = GlUtil.createIdentityMatrix();


    /**
     * Advances by 40 on each 40 ms seek tick. setProgress keeps it within 0..duration, and
     * renderFrame uses it over duration as the blend strength.
     */
    public volatile long progress;
    public volatile long duration;
    public HandlerThread seekThread;
    public Handler seekHandler;
    public volatile boolean seekPlaying;
    /**
     * Runs on the seek thread and loops the progress. For example, with duration 1000, progress
     * 960 becomes 1000 and is kept, then the next tick gives 1040, which wraps to 0. It re-posts
     * itself only while seekPlaying is set.
     */
    public final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            long newTime = progress + 40;
            if (newTime > duration) {
                newTime = 0;
            }
            setProgress(newTime);
            requestRender();
            if (seekPlaying) {
                seekHandler.postDelayed(seekRunnable, 40);
            }
        }
    };
    /**
     * Scratch matrix that renderFrame rebuilds twice per frame, once for each texture.
     */
    public final float[] previewMatrix = GlUtil.createIdentityMatrix();

    /**
     * Both threads start here, so every instance must later be torn down through destroy.
     */
    public CompareDrawer() {
        initRenderer();
    }

    public final void initRenderer() {
        renderThread = new GlRenderThread();
        renderThread.setCallback(this);
        renderThread.start();
        seekThread = new HandlerThread("SeekThread");
        seekThread.start();
        seekHandler = new Handler(seekThread.getLooper());
    }

    public boolean isReady() {
        return glSurfaceReady && imageWidth > 0 && imageHeight > 0;
    }

    /**
     * The load starts only if a nonzero surface size is already known; otherwise updateSize
     * triggers it later.
     */
    public void setImagePaths(String beforePath, String afterPath) {
        this.beforePath = beforePath;
        this.afterPath = afterPath;
        scheduleBitmapLoad();
    }

    /**
     * Called from both setImagePaths and updateSize, so whichever of the two arrives last starts
     * the load. Nothing is scheduled while the surface area is zero or an image is already loaded.
     */
    public final void scheduleBitmapLoad() {
        if (surfaceWidth * surfaceHeight == 0 || imageWidth > 0 && imageHeight > 0) {
            return;
        }

        postToThread(this::reloadBitmaps);
    }

    /**
     * Repeats the guard because size or image state may change between posting and running on the
     * render thread.
     */
    private void reloadBitmaps() {
        if (surfaceWidth * surfaceHeight == 0 || (imageWidth > 0 && imageHeight > 0)) {
            return;
        }

        // Runs on the render thread, so the textures that applyBitmaps creates belong to that
        // thread's GL context.
        initialize(true);

        boolean successResult = loadBitmapPair();
        if (listener != null) {
            listener.onSourceLoaded(successResult);
        }
    }


    /// ////////////////////////////////////////////////////////////////////////////////////
    // GLContext 和 surface 控制
    /// ////////////////////////////////////////////////////////////////////////////////////
    public void setTextureView(TextureView textureView) {
        // Detaches the previous view so its surface callbacks no longer reach this drawer.
        if (this.textureView != textureView && this.textureView != null) {
            this.textureView.setSurfaceTextureListener(null);
        }
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this);
    }

    public void setListener(CompareListener listener) {
        this.listener = listener;
    }

    /**
     * Records the size both as the requested size, which getRequestedSize returns, and as the
     * surface size used by loading and computeViewSize.
     */
    public final void updateSize(int surfaceWidth, int surfaceHeight) {
        requestedWidth = surfaceWidth;
        requestedHeight = surfaceHeight;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        scheduleBitmapLoad();
    }

    ///////////////////// 播放进度控制!!!1
    public void startSeek() {
        // Removing pending callbacks before posting keeps a single tick chain, even when startSeek
        // is called again while playing.
        seekPlaying = true;
        progress = 0;
        seekHandler.removeCallbacks(seekRunnable);
        seekHandler.post(seekRunnable);
    }

    public void stopSeek() {
        seekPlaying = false;
        seekHandler.removeCallbacks(seekRunnable);
    }

    /**
     * Stores a copy of the module, takes its duration and stops playback, so progress is not
     * advanced past the new duration by an old tick chain.
     */
    public void setModule(BeforeAfterModule module) {
        this.module = new BeforeAfterModule(module);
        this.duration = module.getDuration();
        stopSeek();
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Records the new size, then hands the base both the view size derived from the current image
     * size and the raw surface size.
     */
    @Override
    public void resize(int w, int h) {
        updateSize(w, h);
        Size viewSize = computeViewSize(imageWidth, imageHeight);
        super.updateSize(viewSize.getWidth(), viewSize.getHeight(), w, h);
    }

    public synchronized void setProgress(long progress) {
        // Clamps the value, for example with duration 1000, -5 becomes 0 and 1200 becomes 1000.
        this.progress = Math.min(Math.max(0, progress), duration);
        requestRender();
    }

    ///////////////////// 生命周期!!!!!!!!!!!!!!
    private void stopRenderer() {
        renderThread.stopDrawing();
    }

    public void stopRendering() {
        postToThread(this::stopRenderer);
    }

    public void getOutputWidth() {

    }

    @Override
    public void onGlSurfaceCreated() {
        Log.d("CompareDrawer", "onGLSurfaceCreated: ");
        glSurfaceReady = true;

        // Only the first creation after a destruction triggers the extra redraw.
        if (needsRestore) {
            needsRestore = false;
            refreshSurface();
        }

        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    @Override
    public void onGlSurfaceDestroyed() {
        Log.d("CompareDrawer", "onGLSurfaceDestroyed: ");
        glSurfaceReady = false;
        needsRestore = true;
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    @Override
    public void onGlContextCreated() {
        Log.d("CompareDrawer", "onGLContextCreated: ");
        if (listener != null) {
            listener.onContextCreated();
        }
    }

    public void refreshSurface() {
        if (renderThread != null) {
            renderThread.redraw(null);
        }
    }

    public void pauseRenderer() {
        if (renderThread != null) {
            renderThread.pause();
        }
    }

    public void resumeRenderer() {
        if (renderThread != null) {
            renderThread.resume();
        }
    }

    @Override
    public void onGlContextShutdown() {
        Log.d("CompareDrawer", "onGLContextShutdown: ");
        if (listener != null) {
            listener.onContextShutdown();
        }
    }

    /**
     * Clears the listener first so no callbacks fire during teardown, and drops queued seek ticks.
     * It then posts the release to the render thread, the same thread that created the textures.
     */
    public void destroy() {
        listener = null;
        pauseRenderer();
        if (seekHandler != null) {
            seekHandler.removeCallbacksAndMessages(null);
        }
        postToThread(this::releaseResources);
    }

    /**
     * Quits the seek thread and drops its handler, releases base resources, and finally ends the
     * render thread itself.
     */
    private void releaseResources() {
        if (seekThread != null) {
            seekThread.quit();
            seekThread = null;
            seekHandler = null;
        }
        super.release();
        if (renderThread != null) {
            renderThread.quitThread();
        }
    }

    ////////////////////////////// 渲染线程与渲染控制  /////////////////////////////////////////////////
    private void runThenUpdate(Runnable task) {
        task.run();
        renderThread.redraw(null);
    }

    private void runThenDraw(Runnable task) {
        // Draws synchronously at contentWidth x contentHeight. runThenUpdate and runThenPresent instead ask
        // the thread to redraw.
        task.run();
        renderFrame(contentWidth, contentHeight);
    }

    /**
     * Same as runThenUpdate: runs the task, then asks the thread to redraw.
     */
    private void runThenPresent(Runnable task) {
        task.run();
        renderThread.redraw(null);
    }

    /**
     * Renders directly at content size on the calling thread. Exceptions are swallowed and logged
     * only in debug builds.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            renderFrame(contentWidth, contentHeight);
        } catch (Exception exception) {
            if (DebugConfig.isDebugEnabled()) {
                Assertions.logThrowable(exception);
            }
        }
    }

    public EglCore getRenderContext() {
        return renderThread != null ? renderThread.getEglCore() : null;
    }

    /// ////////////////////////////////////////////////////////////////////////////////////
    // GL 操作线程接口
    /// ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void postToThread(Runnable task) {
        // Tasks are silently dropped when no render thread exists.
        if (renderThread != null) {
            renderThread.postRunnable(task);
        }
    }

    /**
     * The task runs on the render thread followed by an immediate renderFrame.
     */
    public void runOnRenderThread(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.postRunnable(() -> runThenDraw(task));
        }
    }

    @Override
    public void onReady() {
        if (renderThread != null) {
            renderThread.requestRender(null);
        }
    }

    /**
     * The task runs on the render thread followed by a redraw request.
     */
    public void runOnGlSurface(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.postRunnable(() -> runThenPresent(task));
        }
    }

    /**
     * Posts the task to the render thread, wrapped so that a redraw request follows it.
     */
    @Override
    public void postToGl(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.postRunnable(() -> runThenUpdate(task));
        }
    }

    public GlRenderThread getRenderThread() {
        return renderThread;
    }

    @Override
    public EGLContext getEglContext() {
        return renderThread != null && renderThread.getEglCore() != null ? renderThread.getEglCore().getEglContext() : null;
    }


    /// ////////////////////////////////////////////////////////////////////////////////////
    // GL 渲染
    /// ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void renderFrame(int w, int h) {
        // Skips frames before the base is initialized or when either size is zero.
        if (!initialized || w <= 0 || h <= 0) {
            return;
        }

        // For example, progress 500 of duration 1000 gives 0.5, so scale is 1.05 and the blend
        // strength is 0.5.
        float progress = (float) this.progress / duration;

        float scale = 1 + progress * 0.1f;

        // 通知所有 pass 帧开始
        for (RenderPass pass : passes) {
            // Every pass is told a frame starts, and the used ids are cleared before any texture
            // of this frame is taken.
            pass.onFrameStart();
        }
        passManager.clearUsedIds();

        // Wraps the before texture (lutTexture) and the after texture (maskTexture) at frame size.
        GlTexture lut01 = GlTexture.fromTextureId(lutTexture, w, h);
        GlTexture lut02 = GlTexture.fromTextureId(maskTexture, w, h);

        // The same pre-pass layer processes both textures in turn, with its matrix replaced
        // between the two calls.
        LutFilterLayer lutFilterLayer = getPrePass();
        lutFilterLayer.onFrameStart();

        // The before texture gets the zoom times imageMatrix, which maps the before image into the
        // after image's aspect.
        Matrix.setIdentityM(previewMatrix, 0);
        Matrix.scaleM(previewMatrix, 0, scale, scale, 1.0f);
        Matrix.multiplyMM(previewMatrix, 0, previewMatrix, 0, imageMatrix, 0);

        lutFilterLayer.setMatrix(previewMatrix);
        GlTexture beforeTarget = lutFilterLayer.process(lut01, w, h);

        // The after texture gets the same zoom times a plain Y flip.
        Matrix.setIdentityM(previewMatrix, 0);
        Matrix.scaleM(previewMatrix, 0, scale, scale, 1.0f);
        Matrix.multiplyMM(previewMatrix, 0, previewMatrix, 0, GlUtil.flipYMatrix, 0);

        lutFilterLayer.setMatrix(previewMatrix);
        GlTexture afterTarget = lutFilterLayer.process(lut02, w, h);

        beautyStage.onFrameStart();
        beautyStage.setCurveType(module != null ? module.getName() : "");
        beautyStage.setStrength(progress);
        // afterTarget is passed as the first argument. The blend returns a new texture, so both
        // pre-pass outputs are released right after it.
        GlTexture renderTexture = beautyStage.blendTextures(afterTarget, beforeTarget, w, h);
        beforeTarget.release();
        afterTarget.release();

        // 依次执行各个 pass
        for (RenderPass pass : passes) {
            // Each pass receives the current texture and returns its output, and the caller then
            // drops its own reference to the input.
            GlTexture inputTexture = renderTexture;
            // A pass that returns a different texture must leave its input's reference count
            // unchanged. A rise or a drop is reported through an assertion naming the pass.
            int refCountBeforePass = inputTexture.getRefCount();
            GlTexture outputTexture = pass.process(inputTexture, w, h);
            if (!inputTexture.equals(outputTexture)) {
                int refCountAfterPass = inputTexture.getRefCount();
                if (refCountAfterPass > refCountBeforePass) {
                    Assertions.assertTrueWithMessage(false, "!!! FBOAdapter 输入纹理可能存在内存泄漏，请检查#" + pass.getClass().getName());
                } else if (refCountAfterPass < refCountBeforePass) {
                    Assertions.assertTrueWithMessage(false, "!!! FBOAdapter 输入纹理在pass内被释放了，请检查#" + pass.getClass().getName());
                }
            }
            // Also runs when a pass returns its input after retaining it, so that texture ends
            // with the same count it had before the pass.
            renderTexture.release();
            renderTexture = outputTexture;
        }
        // Drops the final pass output and grows the pool for the next frame.
        renderTexture.release();
        passManager.growPool();
    }

    /// ////////////////////////////////////////////////////////////////////////////////////
    // 图片处理
    /// ////////////////////////////////////////////////////////////////////////////////////
    public final boolean loadBitmapPair() {
        // Nothing is decoded while the surface area is zero. Each path may be a URI string or a
        // file path and is decoded with 1024 bounds, then converted to ARGB_8888. A null path
        // leaves its bitmap null, which applyBitmaps rejects.
        if (surfaceWidth * surfaceHeight == 0) {
            return false;
        }
        Bitmap beforeBitmap = null;
        Bitmap afterBitmap = null;

        if (UriUtils.isUriString(beforePath)) {
            beforeBitmap = BitmapUtil.loadUriBitmapFull(AppContextHolder.context, Uri.parse(beforePath), 1024, 1024, false, true);
        } else {
            if (beforePath != null) {
                beforeBitmap = BitmapUtil.loadBitmapFull(beforePath, 1024, 1024, false, true);
            }
        }
        beforeBitmap = BitmapUtil.toArgb8888(beforeBitmap);
        if (UriUtils.isUriString(afterPath)) {
            afterBitmap = BitmapUtil.loadUriBitmapFull(AppContextHolder.context, Uri.parse(afterPath), 1024, 1024, false, true);
        } else {
            if (afterPath != null) {
                afterBitmap = BitmapUtil.loadBitmapFull(afterPath, 1024, 1024, false, true);
            }
        }
        afterBitmap = BitmapUtil.toArgb8888(afterBitmap);
        return applyBitmaps(beforeBitmap, afterBitmap);
    }

    /**
     * Takes ownership of both bitmaps: each return path recycles them, including the upload path
     * through finally. The image size is taken from the after bitmap, and the listener hears of it
     * only when it changes.
     */
    public final boolean applyBitmaps(Bitmap beforeBitmap, Bitmap afterBitmap) {
        if (surfaceWidth * surfaceHeight == 0) {
            BitmapUtil.recycleBitmap(beforeBitmap);
            BitmapUtil.recycleBitmap(afterBitmap);
            return false;
        }

        if (beforeBitmap == null || beforeBitmap.isRecycled() || afterBitmap == null || afterBitmap.isRecycled()) {
            BitmapUtil.recycleBitmap(beforeBitmap);
            BitmapUtil.recycleBitmap(afterBitmap);
            return false;
        }

        int maxSupportedPixel = GlUtil.getMaxTextureSize();
        // A nonpositive result from the GL query keeps the previous cap.
        maxPixelCount = maxSupportedPixel <= 0 ? maxPixelCount : maxSupportedPixel;

        int inputWidth = beforeBitmap.getWidth();
        int inputHeight = beforeBitmap.getHeight();


        int newWidth = afterBitmap.getWidth();
        int newHeight = afterBitmap.getHeight();
        if (imageWidth != newWidth || imageHeight != newHeight) {
            if (listener != null) {
                listener.onSizeChanged(newWidth, newHeight);
            }
        }
        imageWidth = newWidth;
        imageHeight = newHeight;

        // Deletes each old texture before uploading its replacement, so a reload does not keep the
        // previous GL textures.
        try {
            // 销毁旧的纹理
            if (lutTexture != -1) {
                GlUtil.deleteTexture(lutTexture);
                lutTexture = -1;
            }
            lutTexture = GlUtil.loadTexture(beforeBitmap);

            if (maskTexture != -1) {
                GlUtil.deleteTexture(maskTexture);
                maskTexture = -1;
            }
            maskTexture = GlUtil.loadTexture(afterBitmap);
        } finally {
            BitmapUtil.recycleBitmap(beforeBitmap);
            BitmapUtil.recycleBitmap(afterBitmap);
        }

        // The view size and surface size go to the base before imageMatrix is rebuilt.
        Size viewSize = computeViewSize(imageWidth, imageHeight);
        super.updateSize(viewSize.getWidth(), viewSize.getHeight(), surfaceWidth, surfaceHeight);
        // Fits the after bitmap's aspect ratio into the before bitmap's size. The matrix then
        // scales by the before size over that rect's size on each axis and flips Y.
        RectF imageRect = RectFUtils.fitRect(inputWidth, inputHeight, (float) imageWidth / imageHeight);
        Matrix.setIdentityM(imageMatrix, 0);
        Matrix.scaleM(imageMatrix, 0, inputWidth / imageRect.width(), inputHeight / imageRect.height(), 1.0f);
        Matrix.multiplyMM(imageMatrix, 0, imageMatrix, 0, GlUtil.flipYMatrix, 0);
        if (listener != null) {
            listener.onBitmapLoaded();
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    // 视图尺寸
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public Size getRequestedSize() {
        // Returns the last size given to updateSize, which other passes read as the screen size.
        return new Size(requestedWidth, requestedHeight);
    }

    public Size getImageSize() {
        return new Size(imageWidth, imageHeight);
    }

    /**
     * Fits the image's aspect ratio into the surface, then upscales when the image is wider than
     * the fitted rect. For example, if a 3000x2000 image on a 1080x1920 surface fits as 1080x720
     * and maxScale is 2, the scale is min(2.78, 2) = 2, the long side is 2160 and at most 4000, so
     * the result is 2160x1440.
     */
    public final Size computeViewSize(int imageWidth, int imageHeight) {
        float rawWidth = imageWidth;
        float rawHeight = imageHeight;
        RectF rect = GlUtil.getCenterInsideRect(surfaceWidth, surfaceHeight, rawWidth / rawHeight, 1e-4f);
        float fittedWidth = rect.width();
        float fittedHeight = rect.height();
        // 图片比适配后的尺寸大时，放大渲染尺寸
        if ((float) imageWidth > fittedWidth) {
            // 将缩放控制在 maxScale 范围内，防止超出 opengl 最大贴图大小
            float scale = Math.min(rawWidth / fittedWidth, maxScale);
            int surfaceBoundSize = (int) (Math.max(fittedHeight, fittedWidth) * scale);
            // The cap applies only when maxPixelCount is positive. For example, a fitted long side
            // of 2000 with scale 2.5 gives 5000, so scale becomes 4000/2000 = 2.
            if (surfaceBoundSize > maxPixelCount && maxPixelCount > 0) {
                scale = maxPixelCount / Math.max(fittedHeight, fittedWidth);
            }
            rawHeight = scale * fittedHeight;
            rawWidth = fittedWidth * scale;
        }
        return new Size((int) rawWidth, (int) rawHeight);
    }


    /**
     * Gives the render thread a Surface wrapping the texture, then records the size, which may
     * start the bitmap load.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("CompareDrawer", "onSurfaceTextureAvailable: ");
        if (renderThread != null) {
            renderThread.setSurface(new Surface(surface));
        }
        updateSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("CompareDrawer", "onSurfaceTextureSizeChanged: ");
        updateSize(width, height);
        requestRender();
    }

    /**
     * Returning true tells TextureView that it releases the SurfaceTexture itself once the render
     * thread has let go of it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e("CompareDrawer", "onSurfaceTextureDestroyed: ");
        if (renderThread != null) {
            renderThread.releaseSurface();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.e("CompareDrawer", "onSurfaceTextureUpdated: ");
    }

    public void requestRender() {
        if (renderThread != null) {
            renderThread.requestRender(null);
        }
    }
}

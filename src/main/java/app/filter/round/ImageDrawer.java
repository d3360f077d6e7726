/*
 * Drives a photo-editing effect chain from a dedicated GL render thread. The SurfaceView holder
 * callbacks attach the surface to the thread and report its size; that size becomes the viewport
 * and triggers loading of the source image. Loading decodes a path or URI into an ARGB_8888
 * bitmap, records its pixel size, hands it to the pre pass, and resizes the chain to a size fitted
 * into the viewport. Work is posted to the render thread either bare or wrapped so that a frame is
 * rendered or a redraw is requested afterwards. The GL surface callbacks keep glReady and
 * needsRecreate so a surface that comes back gets a redraw.
 */
package app.filter.round;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGLContext;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.weltetec.xt.util.BitmapUtil;

import app.startup.device.AppConfig;
import app.prefs.DebugConfig;
import app.gl.GlUtil;
import app.render.pipeline.CompareListener;
import app.render.pipeline.GlRenderThread;
import app.util.Assertions;
import app.util.UriUtils;

public class ImageDrawer extends EffectChain implements GlRenderThread.GlRenderCallback, SurfaceHolder.Callback {
    public Context context;
    public String sourceUri;

    public GlRenderThread renderThread;

    /**
     * -1 marks that no image has been loaded yet; isReady and reloadSource only treat a positive
     * size as loaded.
     */
    public int imageWidth = -1;
    public int imageHeight = -1;
    /**
     * Zero until the surface size arrives; onSurfaceSize accepts new values only while one of them
     * is still 0, so the first non-zero pair sticks.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Size of the bitmap stored as the pre pass fallback (setBitmap with postCall true);
     * updateOriginalSize copies it back into imageWidth and imageHeight.
     */
    public int originalWidth = -1;
    public int originalHeight = -1;

    public int viewportWidth;
    public int viewportHeight;

    /**
     * Default cap in pixels for a fitted side; setBitmap replaces it with GlUtil's reported limit
     * whenever that limit is positive.
     */
    public int maxTextureSize = 4096 - 96;

    /**
     * Upper bound of the enlargement factor in fitSize: 3 on high-end devices, 2 otherwise.
     */
    public final float maxScale = AppConfig.highEndDevice ? 3f : 2f;

    public volatile boolean glReady = false;
    /**
     * Set when the GL surface is destroyed; the next onGlSurfaceCreated clears it and requests one
     * redraw.
     */
    public volatile boolean needsRecreate = false;

    public CompareListener drawListener;

    public ImageDrawer() {
        super();
        init();
    }

    public void onInit() {
    }

    /**
     * Runs from the constructor, so the render thread exists before any post; every posting method
     * silently drops tasks while renderThread is null.
     */
    public final void init() {
        renderThread = new GlRenderThread();
        renderThread.setCallback(this);
        renderThread.start();
    }

    public void setRenderSizeInternal(int width, int height) {
        super.resize(width, height);
    }

    /**
     * Uses the same size for the content and the view.
     */
    public void setViewportSize(int width, int height) {
        super.updateSize(width, height, width, height);
    }

    /**
     * Keeps the image width and recomputes the height from the content aspect, then caps the
     * longer side at maxTextureSize. Example: image 3000x2000, content aspect 1.0, cap 4000: the
     * height becomes 3000, no cap applies, and the result is 3000x3000.
     */
    public Size getFitSize() {
        Size size = getImageSize();
        float aspect = (float) size.getWidth() / size.getHeight();
        float aspectView = getAspect();
        if (Math.abs(aspect - aspectView) > 0.00001f) {
            size = new Size(size.getWidth(), (int) (size.getWidth() / aspectView));
        }
        // For landscape content the width is the longer side, so only it is capped and the method
        // returns at once.
        if (aspectView > 1f) {
            if (size.getWidth() > maxTextureSize) {
                return new Size(maxTextureSize, (int) (maxTextureSize / aspectView));
            }
        }
        // Otherwise the height is the longer side (width divided by an aspect of at most 1);
        // capping it derives the width from the aspect.
        if (size.getHeight() > maxTextureSize) {
            size = new Size((int) (maxTextureSize * aspectView), maxTextureSize);
        }
        return size;
    }

    // Fits the size into the viewport; a larger size is scaled up to maxScale, capped by maxTextureSize.
    public final Size fitSize(int w, int h) {
        float centerW = w;
        float centerH = h;
        // rect is GlUtil's viewport-fitted rectangle with the image's aspect.
        RectF rect = GlUtil.getCenterInsideRect(viewportWidth, viewportHeight, centerW / centerH, 0.0001f);
        float rectW = rect.width();
        float rectH = rect.height();
        // Only an image wider than rect is enlarged, by the image-to-rect ratio limited to
        // maxScale, and lowered further when the longer rect side times it would pass
        // maxTextureSize. Example: rect 1000x500, image 4000x2000, maxScale 2 gives factor min(4,
        // 2) = 2 and 2000x1000; an image no wider than rect keeps its own size.
        if (centerW > rectW) {
            float radio = Math.min(centerW / rectW, maxScale);
            float max = Math.max(rectH, rectW);
            if ((int) (radio * max) > maxTextureSize && maxTextureSize > 0) {
                radio = maxTextureSize / max;
            }
            centerH = radio * rectH;
            centerW = rectW * radio;
        }
        return new Size((int) centerW, (int) centerH);
    }

    public Size getImageSize() {
        return new Size(imageWidth, imageHeight);
    }

    public Size getRenderSize() {
        return new Size(contentWidth, contentHeight);
    }

    public float getAspect() {
        // While contentHeight is 0, the float division yields Infinity or NaN.
        return (float) contentWidth / contentHeight;
    }

    /**
     * Runs the task and then renders a frame directly on the render thread; runOnDraw instead asks
     * the thread for a redraw after the task.
     */
    public void runOnGlThread(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.post(() -> runAndRender(task));
        }
    }

    public void runOnDraw(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.post(() -> runAndRedraw(task));
        }
    }

    @Override
    public void onGlContextCreated() {
        Log.d("ImageDrawer", "onGLContextCreated: ");
        if (drawListener != null) {
            drawListener.onContextCreated();
        }
    }

    @Override
    public void onGlContextShutdown() {
        Log.d("ImageDrawer", "onGLContextShutdown: ");
        if (drawListener != null) {
            drawListener.onContextShutdown();
        }
    }

    @Override
    public void onGlSurfaceCreated() {
        Log.d("ImageDrawer", "onGLSurfaceCreated: ");
        glReady = true;
        // Redraws once if the surface was destroyed before, so the new surface gets a frame
        // without waiting for another request.
        if (needsRecreate) {
            needsRecreate = false;
            redrawNow();
        }

        if (drawListener != null) {
            drawListener.onSurfaceCreated();
        }
    }

    @Override
    public void onGlSurfaceDestroyed() {
        Log.d("ImageDrawer", "onGLSurfaceDestroyed: ");
        glReady = false;
        needsRecreate = true;

        if (drawListener != null) {
            drawListener.onSurfaceDestroyed();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Exceptions from a frame are swallowed here and logged only when debug mode is on.
        try {
            renderFrame(contentWidth, contentHeight);
        } catch (Exception e) {
            if (DebugConfig.isDebugEnabled()) {
                Assertions.logThrowable(e);
            }
        }
    }

    public interface FinishListener {
        void onFinish(boolean success);
    }

    private void runAndRender(Runnable task) {
        task.run();
        renderFrame(contentWidth, contentHeight);
    }

    private void runAndRedraw(Runnable task) {
        task.run();
        renderThread.redraw(null);
    }

    private void runAndRedrawAsync(Runnable task) {
        task.run();
        renderThread.redraw(null);
    }

    /**
     * Chain hook: on the render thread, runs the task and then requests a redraw; postToThread
     * below posts the task as is.
     */
    @Override
    public void postToGl(Runnable task) {
        if (renderThread != null && task != null) {
            renderThread.post(() -> runAndRedrawAsync(task));
        }
    }

    @Override
    public void postToThread(Runnable task) {
        if (renderThread != null) {
            renderThread.post(task);
        }
    }

    public Size getSurfaceSize() {
        return new Size(surfaceWidth, surfaceHeight);
    }

    public final void onSurfaceSize(int w, int h) {
        // Takes the size only while a side is still 0, so later surfaceChanged calls keep the
        // first size and viewport.
        if (surfaceWidth != 0 && surfaceHeight != 0) return;

        surfaceWidth = w;
        surfaceHeight = h;

        viewportWidth = surfaceWidth;
        viewportHeight = surfaceHeight;

        // Loads the source only if the viewport is now known and no image has a positive size yet
        // (see reloadSource).
        reloadAsync();
    }

    public void refresh() {
        refreshInternal(true);
    }

    /**
     * Restores the original image size on the render thread; post true also redraws after it,
     * false only runs it.
     */
    public void refreshInternal(boolean post) {
        Runnable task = () -> updateOriginalSize();

        if (post) {
            postToGl(task);
        } else {
            postToThread(task);
        }
    }

    /**
     * The panels call this after a value changes, before or in place of a redraw: the photo is
     * drawn again with the new values.
     */
    public void pauseRender() {
        if (renderThread != null) {
            renderThread.redraw(null);
        }
    }

    public void resumeRender() {
        if (renderThread != null) {
            renderThread.resume();
        }
    }

    public boolean isReady() {
        // Requires both the GL surface and a loaded image of positive size.
        return glReady && imageWidth > 0 && imageHeight > 0;
    }

    /**
     * Fits the original's aspect into the viewport, without the enlargement fitSize may add.
     */
    public Size getOriginalScaledSize() {
        float aspect = originalWidth / (float) originalHeight;
        RectF rect = GlUtil.getCenterInsideRect(viewportWidth, viewportHeight, aspect, 0.0001f);
        return new Size((int) rect.width(), (int) rect.height());
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    private void updateOriginalSize() {
        // The listener hears the original size only when it differs from the current image size.
        if (imageWidth != originalWidth || imageHeight != originalHeight) {
            if (drawListener != null) {
                drawListener.onSizeChanged(originalWidth, originalHeight);
            }
        }
        imageWidth = originalWidth;
        imageHeight = originalHeight;

        // Clears the texture set by setBitmap with postCall false, leaving the fallback bitmap as
        // the pre pass source.
        getPrePass().clearTexture();
    }

    public void fitOriginalRenderSize() {
        // Needs both a loaded original and a measured viewport; otherwise it logs and leaves all
        // sizes unchanged.
        if (originalWidth <= 0 || viewportWidth <= 0) {
            Log.e("ImageDrawer", "fitOriginalRenderSize: invalid size");
            return;
        }

        Size fitSize = fitSize(originalWidth, originalHeight);
        super.updateSize(fitSize.getWidth(), fitSize.getHeight(), viewportWidth, viewportHeight);
    }

    public void fitRenderSize(int fitW, int fitH) {
        if (fitW <= 0 || fitH <= 0 || viewportWidth <= 0) {
            Log.e("ImageDrawer", "fitRenderSize: invalid size");
            return;
        }

        Size fitSize = fitSize(fitW, fitH);
        super.updateSize(fitSize.getWidth(), fitSize.getHeight(), viewportWidth, viewportHeight);
    }

    /**
     * Same as redrawNow: one frame is drawn with the current state (the thread itself ends only
     * in destroy).
     */
    public void stopRendering() {
        if (renderThread != null) {
            renderThread.redraw(null);
        }
    }

    public void requestStop() {
        if (renderThread != null) {
            renderThread.stop(null);
        }
    }

    public void redrawNow() {
        if (renderThread != null) {
            renderThread.redraw(null);
        }
    }

    @Override
    public EGLContext getEglContext() {
        if (renderThread == null || renderThread.getGlCore() == null) return null;
        return renderThread.getGlCore().getContext();
    }

    public void bindSurfaceView(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("ImageDrawer", "surfaceCreated: ");
        if (renderThread != null) {
            renderThread.attachSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("ImageDrawer", "surfaceChanged: ");
        onSurfaceSize(width, height);

        redrawNow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("ImageDrawer", "surfaceDestroyed: ");
        if (renderThread != null) {
            renderThread.detachSurface();
        }
    }

    public void setListener(CompareListener listener) {
        this.drawListener = listener;
    }

    public void setFlipAndTransform(boolean original, float[] matrix) {
        // On the render thread, picks the fitted size of the original or of the current image, and
        // resizes both passes only when the content size actually changes.
        postToGl(() -> {
            int fitW, fitH;
            if (original) {
                Size fitSize = fitSize(originalWidth, originalHeight);
                fitW = fitSize.getWidth();
                fitH = fitSize.getHeight();
            } else {
                Size fitSize = fitSize(imageWidth, imageHeight);
                fitW = fitSize.getWidth();
                fitH = fitSize.getHeight();
            }
            if (contentWidth != fitW || contentHeight != fitH) {
                this.contentWidth = fitW;
                this.contentHeight = fitH;
                getPrePass().setSize(contentWidth, contentHeight, viewWidth, viewHeight);
                getPostPass().setSize(contentWidth, contentHeight, viewWidth, viewHeight);
            }
            // original true switches the pre pass to its fallback; dualPass records the same
            // choice for the chain.
            getPrePass().setFallback(original);
            getPostPass().queueQuad(matrix);

            dualPass = original;
        });
    }

    public void setSource(Object source, FinishListener listener) {
        setSourceInternal(source, true, listener);
    }

    public void setSourceInternal(Object source, boolean post, FinishListener listener) {
        // Any other source type is ignored and the listener is never called.
        if (source instanceof String || source instanceof Bitmap) {
            Runnable task = () -> loadSource(source, post, listener);

            if (post) {
                postToGl(task);
            } else {
                postToThread(task);
            }
        }
    }

    /**
     * post arrives as the notify argument of setPath or setBitmap, and postCall is false, so the
     * source replaces the pre pass texture and originalWidth/originalHeight are not touched.
     */
    private void loadSource(Object source, boolean post, FinishListener listener) {
        boolean success = false;
        if (source instanceof String) {
            String path = (String) source;
            success = setPath(path, false, post);
        } else if (source instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) source;
            success = setBitmap(bitmap, false, post);
        }
        if (listener != null) {
            listener.onFinish(success);
        }
    }

    public void setSourceUri(Context context, Uri uri) {
        // The context is kept for decoding content URIs in setPath.
        this.context = context;
        sourceUri = uri.toString();
        reloadAsync();
    }

    public void setSourcePath(String path) {
        this.sourceUri = path;
        reloadAsync();
    }

    private void reloadSource() {
        // Returns early while the viewport is unknown or an image already has a positive size.
        if (viewportWidth * viewportHeight == 0) return;
        if (imageWidth > 0 && imageHeight > 0) return;

        initialize(true);
        // Loads the source as the original: postCall true stores it as the pre pass fallback and
        // records originalWidth/originalHeight.
        boolean success = setPath(sourceUri, true, true);
        if (drawListener != null) {
            drawListener.onSourceLoaded(success);
        }
    }

    public final void reloadAsync() {
        postToThread(this::reloadSource);
    }

    public final boolean setPath(String path, boolean post, boolean notify) {
        // Needs a known viewport; strings that are URIs are decoded through the stored context,
        // other non-null strings as file paths.
        if (viewportWidth * viewportHeight == 0) return false;

        Bitmap bitmap = null;
        if (UriUtils.isUriString(path)) {
            bitmap = BitmapUtil.loadUriBitmapFull(context, Uri.parse(path), 0, 0, false, true);
        } else if (path != null) {
            bitmap = BitmapUtil.loadBitmapFull(path, 0, 0, false, true);
        }
        // Converts the decoded bitmap to ARGB_8888 before it is handed to the pre pass.
        bitmap = BitmapUtil.toArgb8888(bitmap);
        return setBitmap(bitmap, post, notify);
    }

    public final boolean setBitmap(Bitmap bitmap, boolean postCall, boolean notify) {
        // Returns false and changes nothing while the viewport is unknown or the bitmap is null or
        // recycled.
        if (viewportWidth * viewportHeight == 0 || bitmap == null || bitmap.isRecycled()) return false;

        int maxTextureSize = GlUtil.getMaxTextureSize();
        if (maxTextureSize > 0) {
            this.maxTextureSize = maxTextureSize;
        }

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        // Only a texture load (postCall false) reports a size change, and only when the size
        // differs from the current image.
        if (!postCall) {
            if (imageWidth != bw || imageHeight != bh) {
                if (drawListener != null) {
                    drawListener.onSizeChanged(bw, bh);
                }
            }
        }
        imageWidth = bw;
        imageHeight = bh;

        Size size = fitSize(bw, bh);
        // postCall true stores the bitmap as the fallback and records it as the original; false
        // replaces the pre pass texture.
        if (postCall) {
            originalWidth = imageWidth;
            originalHeight = imageHeight;
            getPrePass().setFallbackBitmap(bitmap);
        } else {
            getPrePass().setTextureBitmap(bitmap);
        }

        // Resizes the chain with the fitted size as content and the viewport as view.
        super.updateSize(size.getWidth(), size.getHeight(), viewportWidth, viewportHeight);

        if (drawListener != null) {
            if (notify) {
                drawListener.onBitmapLoaded();
            }
        }
        return true;
    }

    public void destroy() {
        // The listener is cleared first so teardown sends it no callbacks; a last redraw is
        // requested, then the chain and thread are released on the render thread.
        drawListener = null;
        pauseRender();
        postToThread(this::onRelease);
    }

    private void onRelease() {
        super.release();
        if (renderThread != null) {
            renderThread.release();
        }
    }
}

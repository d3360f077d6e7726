/*
 * Draws the incoming texture to the display surface, centred inside it on a white background, and
 * can grab one still frame as a Bitmap along the way. A capture is armed through requestCapture
 * (posted to the worker) or armCapture, which set callback and captureRequested. The next process
 * call then draws the input into a pooled FBO with a separate filter, reads the pixels back and
 * hands the Bitmap to the callback. It clears both fields before the on-screen draw. setSize
 * recomputes the centred quad only when one of the four sizes changes.
 */
package app.camera.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.render.pipeline.RenderContext;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;

/**
 * 最终上屏绘制 + 静帧抓拍。
 */
public class CapturePass extends BaseFilter {
    /**
     * Receives the captured frame; it is called on the thread that runs process, right after the
     * pixels are read back.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bmp);
    }

    /** 上屏绘制用 filter · 白色清屏，顶点按显示区域居中 */
    private ShowFilter filter;
    /** 静帧抓拍时把输入纹理绘制到 FBO 的独立 filter */
    private ShowFilter transformFilter;
    /** FBO 共享池 · 静帧抓拍的 FBO 从这里取 */
    private TextureManager fboPool;

    /** 静帧模式 · 下一帧渲染时需要额外做一次 FBO 抓拍 */
    private boolean captureRequested;
    /** 静帧回调 · 在渲染线程里完成 Bitmap 回读后通过此回调返回给调用方 */
    private BitmapCallback callback;

    /**
     * onInit runs from the constructor, so the display filter and FBO pool exist before any
     * process call.
     */
    public CapturePass(RenderContext renderer) {
        super(renderer);
        onInit();
    }

    /** 抓拍开始 · 在渲染线程上执行 · 写入 callback 并置位 captureRequested */
    private void runCapture(BitmapCallback cb) {
        armCapture(cb);
    }

    /**
     * 最终展示
     * <p>静帧抓拍模式下先用 fbo 做一次抓拍再上屏绘制。
     *
     * @return 输入纹理（已 retain）
     */
    @Override
    public GlTexture process(GlTexture src, int width, int height) {
        // 先做独立静帧抓拍，再上屏绘制
        if (captureRequested) {
            captureBitmap(src, width, height);
        }
        // The viewport is reset to the surface size on every frame because the capture path may
        // have just drawn into a differently sized FBO.
        float[] mc = getTransform().getVertexMatrix();
        GLES20.glViewport(0, 0, outWidth, outHeight);
        filter.draw(src.getTextureId(), mc, null);
        // The input is returned with one extra reference, so the caller releases it the same way
        // as any newly created output.
        return src.retain();
    }

    @Override
    public void onInit() {
        super.onInit();
        filter = new ShowFilter();
        filter.setClearColor(1, 1, 1, 1);
        fboPool = renderer.getTextureManager();
    }

    @Override
    public void setSize(int width, int height, int surfaceWidth, int surfaceHeight) {
        // Compares all four sizes with the values the base class holds; an unchanged call returns
        // without recomputing the quad.
        boolean changed = surfaceWidth != this.outWidth
                || width != this.inWidth
                || surfaceHeight != this.outHeight
                || height != this.inHeight;
        if (!changed) {
            return;
        }
        super.setSize(width, height, surfaceWidth, surfaceHeight);
        updateVertices();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (filter != null) {
            filter.release();
            filter = null;
        }
    }

    /**
     * 更新顶点坐标（显示区域在绘制面中居中）
     */
    public void updateVertices() {
        int fw = fitWidth; // 宽
        int surWidth = outWidth; // 绘制面宽
        int fh = fitHeight; // 高
        int surHeight = outHeight; // 绘制面高
        // Worked example: a 1080x1440 fit area on a 1080x1920 surface gives offsetX 0 and offsetY
        // (1920-1440)/2/1920 = 0.125, so the quad spans fractions 0..1 across and 0.125..0.875 up
        // before lerp maps them between -1 and 1.
        float offsetX = (surWidth - fw) * 0.5f;
        float offsetY = (surHeight - fh) * 0.5f;
        offsetX /= surWidth;
        offsetY /= surHeight;

        float left = GeometryUtil.lerp(offsetX, -1, 1);
        float bottom = GeometryUtil.lerp(offsetY, -1, 1);
        float right = GeometryUtil.lerp(offsetX + (float) fw / surWidth, -1, 1);
        float top = GeometryUtil.lerp(offsetY + (float) fh / surHeight, -1, 1);

        if (filter != null) {
            // Vertex order is bottom-left, bottom-right, top-left, top-right; if the filter has
            // been released the new positions are dropped.
            filter.setPositions(new float[]{
                    left, bottom,
                    right, bottom,
                    left, top,
                    right, top
            });
        }
    }

    /**
     * 拍照静帧抓拍实现 · 在渲染线程上执行
     * <p>用独立 transformFilter 再渲染一次 + 回读像素 + Bitmap 回调。
     */
    private void captureBitmap(GlTexture src, int width, int height) {
        // Any rotation that is not a multiple of 180 (90 or 270) swaps width and height so the
        // read-back Bitmap matches the rotated frame.
        if (getTransform().getRotation() % 180 != 0) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // Clamped to at least 1 so a zero size never reaches the FBO allocation or the pixel read.
        width = Math.max(1, width);
        height = Math.max(1, height);
        final float[] mvpMatrix = getTransform().getVertexMatrix();
        final GlTexture fbo = fboPool.createTextureSized(width, height);
        fboPool.bindOutput(fbo);
        transformFilter.draw(src.getTextureId(), mvpMatrix, null);

        if (callback != null && captureRequested) {
            // Pixels are read while the capture FBO is still bound, before it is unbound and
            // handed back to the pool.
            Bitmap bitmap = GlUtil.captureBitmap(width, height);
            fboPool.unbindFramebuffer();
            fboPool.releaseTexture(fbo);
            callback.onBitmap(bitmap);
        }
        // Cleared after every attempt, so one request yields at most one Bitmap and later frames
        // draw only to the screen.
        captureRequested = false;
        callback = null;
    }

    /**
     * 请求一次静帧抓拍
     *
     * @param cb 抓拍完成回调 · 在渲染线程里回调
     */
    public void requestCapture(BitmapCallback cb) {
        // The lambda runs on the worker, so callback and captureRequested are written on the same
        // thread that reads them in process.
        postToWorker(() -> runCapture(cb));
    }

    /**
     * 登记一次静帧抓拍 · 下一帧渲染时执行
     */
    public void armCapture(BitmapCallback cb) {
        // transformFilter is created on first arming, so captureBitmap can draw with it without
        // its own null check.
        ensureFilter();
        callback = cb;
        captureRequested = true;
    }

    /**
     * 惰性创建 transformFilter · 抓拍前确保可用
     */
    private void ensureFilter() {
        if (transformFilter == null) {
            transformFilter = new ShowFilter();
        }
    }
}

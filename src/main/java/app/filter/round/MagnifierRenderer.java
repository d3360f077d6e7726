/*
 * Draws a magnifier panel over the rendered frame: a crop of the input texture around the touch
 * point, enlarged into a fixed-size panel near the left edge, with an outline quad behind it and a
 * canvas layer on top. magnifyAt maps the touch into fitted-image pixels. It then recomputes the
 * panel quad and the source crop under drawLock, and process reads both. With a listener, a
 * background task paints onto a Surface whose SurfaceTexture feeds cameraTextureId, and
 * onFrameAvailable requests a frame so process can show it. initTextures, reached through
 * setEnabled(true), creates the filters and surface that the other methods use, and onRelease
 * frees them.
 */
package app.filter.round;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.filter2.ShowFilter;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.ScreenUtils;
import app.util.ThreadUtils;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 放大镜渲染器
 */
public class MagnifierRenderer extends RenderPass {
    /**
     * Zoom factor: the crop is the panel size divided by this and by the view matrix scale, so
     * content appears 1.2 times larger than on screen.
     */
    public static float magnifyScale = 1.2f;
    /**
     * Panel size in pixels; also the buffer size of the surface the listener paints on.
     */
    public static int magnifyWidth = ScreenUtils.dpToPx(150f);
    public static int magnifyHeight = ScreenUtils.dpToPx(150f);
    // 放大镜与屏幕边缘的距离
    public static int edgeGap = ScreenUtils.dpToPx(45f);

    /**
     * Panel placement: 0 after a reset, 2 moves the panel to the bottom-left, 1 leaves it at the
     * top-left; only updateLayout and resetZoom change it.
     */
    public int zoomState = 0;

    // 放大镜
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public ShowFilter frameDrawer;
    public boolean enabled = false;
    public boolean drawing = false;
    public final float[] touchPoint = new float[2];

    /**
     * Touch in fitted-image pixels, used as the centre of the source crop.
     */
    public final float[] mappedPoint = new float[2];
    /**
     * Y scale of the view matrix, used for both crop dimensions so the zoom stays relative to the
     * current view scale.
     */
    public float matrixScale = 1f;
    public final float[] matrixValues = new float[9];
    public final Matrix invertMatrix = new Matrix();

    /**
     * sourceRect is the crop in fitted-image pixels; targetRect is that crop mapped back to screen
     * space for the listener's indicator.
     */
    public final RectF sourceRect = new RectF();
    public final RectF targetRect = new RectF();
    /**
     * sourceTexture draws the cropped input into the panel and outlineTexture draws the outline
     * image on a slightly larger quad; onRelease nulls both and initTextures recreates them.
     */
    public ShowFilter sourceTexture = new ShowFilter(), outlineTexture = new ShowFilter();
    /**
     * GL texture ids, -1 while absent: zoomTextureId holds the outline image and cameraTextureId
     * receives the SurfaceTexture frames.
     */
    public int zoomTextureId = -1, cameraTextureId = -1;

    // 同步布局计算与 Surface 画布绘制
    public final ReentrantLock drawLock = new ReentrantLock();

    public MagnifierRenderer(RenderContext renderContext) {
        super(renderContext);

    }

    public interface MagnifierListener {
        /**
         * 放大镜的布局改变
         */
        default void onLayoutChanged(RectF outputRect) {
        }
        /**
         * 放大镜渲染内容
         */
        void onDrawMagnifier(Canvas canvas, float[] touchPoint, RectF indicatorRect);
    }

    /**
     * After the reset runs on the worker, the next updateLayout puts the panel at the top-left
     * again unless the touch pushes it down.
     */
    public void requestReset() {
        postToWorker(this::resetZoom);
    }

    private void resetZoom() {
        zoomState = 0;
    }

    /**
     * Disabling keeps all resources; it only makes magnifyAt and process return early.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            initTextures();
        }
    }

    public void magnify(final float[] matrixScaleMap, Matrix matrix, MagnifierListener listener) {
        magnifyAt(matrixScaleMap, matrixScaleMap, matrix, listener);
    }

    /**
     * matrixScaleMap is inverse-mapped through the view matrix to find the crop, while glScaleMap
     * is the touch used for panel placement. A disabled magnifier or malformed input only requests
     * a frame.
     */
    public void magnifyAt(final float[] matrixScaleMap, final float[] glScaleMap, final Matrix matrix, final MagnifierListener listener) {
        if (!enabled || matrixScaleMap == null || matrixScaleMap.length != 2 || glScaleMap == null || glScaleMap.length != 2 || matrix == null) {
            requestFrame();
            return;
        }

        // drawMagnifier reads sourceRect on another thread, so the layout and crop are changed
        // under the lock.
        drawLock.lock();
        touchPoint[0] = glScaleMap[0];
        touchPoint[1] = glScaleMap[1];
        // Offset that centres the fitted image in the output, e.g. output width 1080 and fitted
        // width 900 give 90.
        final float translateX = (outWidth - fitWidth) / 2f;
        final float translateY = (outHeight - fitHeight) / 2f;

        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(mappedPoint, matrixScaleMap);
        mappedPoint[0] -= translateX;
        mappedPoint[1] -= translateY;
        matrix.getValues(matrixValues);
        matrixScale = matrixValues[Matrix.MSCALE_Y];

        updateLayout(listener);
        updateSourceRect();
        drawLock.unlock();

        // drawing gates the canvas layer in process; without a listener nothing is painted, so
        // that layer is skipped.
        if (listener != null) {
            drawing = true;
            ThreadUtils.runOnThread(() -> drawMagnifier(translateX, translateY, matrix, listener, matrixScaleMap));
        } else {
            drawing = false;
        }
    }

    /**
     * 更新放大镜的位置大小等
     */
    public final void updateLayout(MagnifierListener listener) {
        // Top placement inset; e.g. at density 3, 15dp is 45px, so a 150dp (450px) panel spans x
        // 45..495.
        final float dx = ScreenUtils.dpToPx(15f);
        final float dy = ScreenUtils.dpToPx(15f);
        float top = dy;
        float left = dx;
        float right = left + magnifyWidth;
        float bottom = top + magnifyHeight;

        // With those numbers, a touch at (300, 600) is left of 545 and above 695, so the panel
        // moves to the bottom.
        if (touchPoint[0] < right + 50f && touchPoint[1] < bottom + 200f) {
            // 进入了放大镜距离边缘一点的区域
            zoomState = 2;
        }

        if (zoomState == 2) {
            bottom = outHeight - edgeGap;
            top = bottom - magnifyHeight;
        }

        // This test uses the possibly moved top. At the top placement any touch left of right+50
        // sets 1, because y+200 exceeds the small top. At the bottom placement the touch must be
        // below a point 200px above the panel, and the next call then shows the panel at the top
        // again.
        if (touchPoint[0] < right + 50f && touchPoint[1] + 200f > top) {
            // 进入了放大镜距离边缘一点的区域
            zoomState = 1;
        }

        if (listener != null) {
            listener.onLayoutChanged(new RectF(left, top, right, bottom));
        }

        // 左、上
        float l0 = left / outWidth * 2f - 1f;
        float t0 = (1f - top / outHeight) * 2f - 1f;
        // 右、下
        float r0 = right / outWidth * 2f - 1f;
        float b0 = (1f - bottom / outHeight) * 2f - 1f;
        // The same quad, ordered bottom-left, bottom-right, top-left, top-right, positions both
        // the crop and the canvas layer.
        float[] vertices01 = new float[]{
                l0, b0,     // 左下
                r0, b0,     // 右下
                l0, t0,     // 左上
                r0, t0,     // 右上
        };
        sourceTexture.setPositions(vertices01);
        frameDrawer.setFramePositions(vertices01);

        // The outline keeps the centre and scales each half-extent by 1.04, so it is 4% wider and
        // taller and shows as a border behind the crop.
        float cl0 = (l0 + r0) / 2f;
        float ct0 = (t0 + b0) / 2f;
        ShowFilter outlineRender = this.outlineTexture;
        float[] outlineRenderVertices = new float[8];
        outlineRenderVertices[0] = cl0 - 1.04f * (r0 - l0) / 2f;
        outlineRenderVertices[1] = ct0 + 1.04f * (b0 - t0) / 2f;
        outlineRenderVertices[2] = cl0 + 1.04f * (r0 - l0) / 2f;
        outlineRenderVertices[3] = ct0 + 1.04f * (b0 - t0) / 2f;
        outlineRenderVertices[4] = cl0 - 1.04f * (r0 - l0) / 2f;
        outlineRenderVertices[5] = ct0 - 1.04f * (b0 - t0) / 2f;
        outlineRenderVertices[6] = cl0 + 1.04f * (r0 - l0) / 2f;
        outlineRenderVertices[7] = ct0 - 1.04f * (b0 - t0) / 2f;
        outlineRender.setPositions(outlineRenderVertices);
    }

    public final void updateSourceRect() {
        float cx = mappedPoint[0];
        float cy = mappedPoint[1];
        // E.g. 450 / 1.2 / 1.5 = 250 at view scale 1.5: the 450px panel shows 250 image pixels,
        // which appear as 375 on screen.
        float rectWidth = magnifyWidth / magnifyScale / matrixScale;
        float rectHeight = magnifyHeight / magnifyScale / matrixScale;
        float halfWidth = rectWidth * .5f;
        float halfHeight = rectHeight * .5f;
        // The centre is clamped so the crop stays inside the image, e.g. x 50 with half-width 125
        // becomes 125, giving 0..250. Because min runs last, it wins when the crop is wider than
        // the image.
        float mappedX = Math.max(cx, halfWidth);
        mappedX = Math.min(mappedX, fitWidth - halfWidth);
        float mappedY = Math.max(cy, halfHeight);
        mappedY = Math.min(mappedY, fitHeight - halfHeight);
        sourceRect.set(
                mappedX - halfWidth,
                mappedY - halfHeight,
                mappedX + halfWidth,
                mappedY + halfHeight
        );
        float[] coords = new float[]{
                sourceRect.left / fitWidth, 1f - sourceRect.bottom / fitHeight, // 左下
                sourceRect.right / fitWidth, 1f - sourceRect.bottom / fitHeight, // 右下
                sourceRect.left / fitWidth, 1f - sourceRect.top / fitHeight, // 左上
                sourceRect.right / fitWidth, 1f - sourceRect.top / fitHeight, // 右上
        };
        sourceTexture.setTexCoords(coords);
    }

    /**
     * 在 Surface 画布上绘制放大镜内容
     */
    private void drawMagnifier(float translateX, float translateY, Matrix matrix, MagnifierListener listener, final float[] matrixScaleMap) {
        // If magnifyAt holds the lock, this paint is dropped rather than waiting, and the next
        // magnifyAt schedules a fresh one.
        boolean lockSuccess = drawLock.tryLock();
        if (lockSuccess) {
            targetRect.set(sourceRect);
            targetRect.offset(translateX, translateY);
            matrix.mapRect(targetRect);

            Canvas canvas = null;
            try {
                // Posting the canvas delivers a frame to the SurfaceTexture and so to
                // onFrameAvailable. Failures are logged, and the lock is released in finally.
                canvas = surface.lockCanvas(null);
                if (listener != null) {
                    listener.onDrawMagnifier(canvas, matrixScaleMap, targetRect);
                }
                surface.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                drawLock.unlock();
            }
        } else {
            Log.d("TAG", "updateMagnify: no lock");
        }
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        GlTexture result = texture.retain();
        if (!enabled) {
            return result;
        }

        outlineTexture.drawWithOptions(zoomTextureId, null,
                null, false, true);
        sourceTexture.drawWithOptions(result.getTextureId(), null,
                null, false, true);
        if (drawing) {
            frameDrawer.drawWithOptions(cameraTextureId, null, GlUtil.colorMatrix,
                    false, true);
        }
        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        enabled = false;
        drawing = false;
        if (sourceTexture != null) {
            sourceTexture.release();
            sourceTexture = null;
        }
        if (outlineTexture != null) {
            outlineTexture.release();
            outlineTexture = null;
        }
        if (zoomTextureId != -1) {
            GlUtil.deleteTexture(zoomTextureId);
            zoomTextureId = -1;
        }
        // The SurfaceTexture, Surface and frame drawer are only created together with
        // cameraTextureId, so they are freed only when it exists.
        if (cameraTextureId == -1) {
            return;
        }
        GlUtil.deleteTexture(cameraTextureId);
        cameraTextureId = -1;
        surfaceTexture.release();
        surfaceTexture = null;
        surface.release();
        surface = null;
        frameDrawer.release();
        frameDrawer = null;
    }

    /**
     * Creates each resource only while its field is null or -1, so it can rebuild whatever
     * onRelease cleared.
     */
    public void initTextures() {
        if (sourceTexture == null) {
            sourceTexture = new ShowFilter();
        }
        if (outlineTexture == null) {
            outlineTexture = new ShowFilter();
        }
        if (cameraTextureId == -1) {
            cameraTextureId = GlUtil.generateTexture();
            surfaceTexture = new SurfaceTexture(cameraTextureId);
            surfaceTexture.setDefaultBufferSize(magnifyWidth, magnifyHeight);
            surfaceTexture.setOnFrameAvailableListener(this::onFrameAvailable);
            surface = new Surface(surfaceTexture);
            frameDrawer = new ShowFilter();
        }

        if (zoomTextureId == -1) {
            // The bitmap is only needed for the upload and is recycled once the texture exists.
            Bitmap bmp = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/edit_def_zoom.png");
            zoomTextureId = GlUtil.loadTexture(bmp);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Runs for each posted canvas: latches the newest image into cameraTextureId, then requests a
     * frame, even if updateTexImage failed.
     */
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            surfaceTexture.updateTexImage();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        requestFrame();
    }

}

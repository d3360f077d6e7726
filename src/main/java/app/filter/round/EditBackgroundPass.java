/*
 * Draws a full-surface background behind the incoming frame and can capture that frame once on
 * request. process first serves any pending query through invokeCallback, then fills the whole
 * surface with the background texture at the current strength, and finally draws the input into an
 * output-sized viewport at the top of the surface, placed by the quad last given to applyQuad. The
 * queue methods defer their apply methods through the base class's post helpers, and the next
 * process call reads and clears any query state they set.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.util.BitmapUtil;

import app.filter.ProgressFilter;
import app.filter2.ShowFilter;
import app.face.contour.FloatGeometry;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class EditBackgroundPass extends RenderPass {
    public ShowFilter filter;
    public ProgressFilter frameRenderer;
    /**
     * A positive id makes invokeCallback scale the capture size by every matrix in that MatrixPool
     * list; -1 or zero leaves it at fitWidth by fitHeight.
     */
    public int matrixId = -1;

    public volatile boolean visible = false;
    public float[] lastQuad;
    public int viewWidth, viewHeight;
    public float strength = 1f;

    public int textureId = -1;

    //////// QUERY
    public boolean frameMode;
    /**
     * Each apply*Callback method sets exactly one of frameMode, rectMode and pointMode and clears
     * the others; invokeCallback clears all four and callback after use.
     */
    public boolean rectMode;
    public boolean pointMode;
    public PointF point;
    public Rect rect;
    public boolean bitmapMode;
    public ResultCallback callback;
    public ShowFilter tempFilter;

    public EditBackgroundPass(RenderContext context) {
        super(context);
        onInit();
    }

    /**
     * Every method defaults to doing nothing, so a caller overrides only the one its query
     * triggers; invokeCallback calls at most one per capture.
     */
    public static class ResultCallback {
        /**
         * In point mode this receives the packed pixel color from GlUtil.readPixelColor, not a
         * texture id.
         */
        public void onTextureReady(int textureId) {
        }

        public void onFrameReady(int textureId, int width, int height) {
        }

        public void onBitmapReady(Bitmap bitmap) {
        }

        public void onFramebufferReady(TextureFramebuffer framebuffer, int outWidth, int outHeight) {
        }
    }

    public void queueQuad(final float[] quad) {
        if (quad == null) {
            return;
        }
        postToIdle(() -> applyQuadOnGl(quad));
    }

    public final void applyQuad(float[] quad) {
        if (quad == null) {
            return;
        }
        if (filter == null) {
            return;
        }
        // The caller's array is stored and only a clone is converted, so lastQuad stays in pixels;
        // converting in place would normalize it again each time process re-applies it.
        lastQuad = quad;
        quad = quad.clone();

        // Convert pixel coordinates to normalized device coordinates
        float targetWidth = outWidth / 2f;
        float targetHeight = outHeight / 2f;
        // Every pair is converted but only the first four are passed on, so the array must hold at
        // least eight values.
        for (int i = 0; i < quad.length / 2; i++) {
            quad[i * 2] = (quad[i * 2] - targetWidth) / targetWidth;
            quad[i * 2 + 1] = (quad[i * 2 + 1] - targetHeight) / targetHeight;
        }
        filter.setPositions(new float[]{
                quad[6], quad[7],
                quad[4], quad[5],
                quad[0], quad[1],
                quad[2], quad[3],
        });
    }

    public void queueMatrixId(int matrixId) {
        postToWorker(() -> applyMatrixId(matrixId));
    }

    private void applyMatrixId(int matrixId) {
        this.matrixId = matrixId;
    }

    public void queuePoints(final float[] points) {
        if (points == null) {
            return;
        }
        postToGlThread(() -> runDeferredQuad(points));
    }

    public void applyQuadDirect(float[] points) {
        if (points == null) {
            return;
        }
        applyQuad(points);
    }

    private void runDeferredQuad(float[] points) {
        applyQuad(points);
    }

    public void queueStrength(float strength) {
        postToWorker(() -> applyStrength(strength));
    }

    private void applyStrength(float strength) {
        this.strength = strength;
    }

    @Override
    public GlTexture process(GlTexture texture, int texWidth, int texHeight) {
        // query mode
        if (rectMode || frameMode || pointMode || bitmapMode) {
            invokeCallback(texture.textureId());
        }

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        // When lastQuad is null applyQuad returns early, so the input is drawn with the positions
        // left by this reset.
        filter.resetPositions();
        frameRenderer.renderProgress(textureId, strength);

        // GL viewports start at the bottom-left, so a y of viewHeight - outHeight puts the output
        // area against the top edge of the surface.
        GLES20.glViewport(0, viewHeight - outHeight, outWidth, outHeight);
        applyQuad(lastQuad);
        filter.drawWithOptions(texture.textureId(), GlUtil.flipYMatrix, null, false, false);
        // No new texture is made; the input is returned with one more reference for the caller to
        // release.
        return texture.retain();
    }

    @Override
    public void onInit() {
        super.onInit();
        filter = new ShowFilter();
        filter.setClearColor(0.9529412F, 0.9098039F, 0.8666667F, 0.0F);
        frameRenderer = new ProgressFilter();

        if (textureId == -1) {
            Bitmap bitmap = BitmapUtil.decodeResourceScaled(App.appContext.getResources(), R.drawable.edit_bg, viewWidth, viewHeight);
            textureId = GlUtil.uploadBitmap(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
        }
    }

    @Override
    public void setSize(int width, int height, int outWidth, int outHeight) {
        super.setSize(width, height, outWidth, outHeight);
        // The background spans the whole surface, so the view size comes from GlResources rather
        // than from the width and height arguments.
        Size size = GlResources.getSurfaceSize();
        viewWidth = size.getWidth();
        viewHeight = size.getHeight();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (tempFilter != null) {
            tempFilter.release();
            tempFilter = null;
        }
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
        // Resetting to -1 lets a later onInit upload the background again.
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }

    public void queueRectCallback(Rect rect, Runnable task, ResultCallback callback) {
        postToPreview(() -> applyRectCallback(callback, rect, task));
    }

    /**
     * A null rect makes the rect-mode capture read the whole framebuffer.
     */
    public void queueCallback(ResultCallback callback) {
        queueCallbackWithTask(null, callback);
    }

    public void queueCallbackWithTask(final Runnable task, final ResultCallback callback) {
        queueRectCallback(null, task, callback);
    }

    public void queuePointCallback(PointF point, ResultCallback callback) {
        postToPreview(() -> applyPointCallback(callback, point));
    }

    public void queueFrameCallback(ResultCallback callback) {
        postToGlThread(() -> applyFrameCallback(callback));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Example: fitWidth 1000 with matrix scales 1.5 then 0.5 goes 1000, 1500, 750, giving a
     * 750-wide capture.
     */
    public final void invokeCallback(int textureId) {
        int w = fitWidth;
        int h = fitHeight;
        if (matrixId > 0) {
            for (EditMatrix matrix : MatrixPool.getInstance().getMatrixList(matrixId)) {
                float[] matrixScale = matrix.getMatrixScale();
                // Compound assignment truncates to int after each multiply, so 333 times 1.5
                // yields 499, and the loss repeats for each matrix.
                w *= matrixScale[0];
                h *= matrixScale[1];
            }
        }
        // A zero scale would give an empty framebuffer; the floor of 1 keeps it at least 1x1.
        w = Math.max(1, w);
        h = Math.max(1, h);

        TextureFramebuffer framebuffer = new TextureFramebuffer();
        framebuffer.setup(w, h);
        GLES20.glViewport(0, 0, w, h);
        // tempFilter comes from ensureTempFilter, which each apply*Callback method calls before
        // setting its mode.
        tempFilter.draw(textureId, GlUtil.flipYMatrix, null);

        if (callback != null && frameMode) {
            // The framebuffer is deleted as soon as onFrameReady returns, so the callback has to
            // use the texture within the call.
            framebuffer.restoreFramebuffer();
            callback.onFrameReady(framebuffer.getTextureId(), w, h);
            framebuffer.delete();
        } else if (callback != null && rectMode) {
            Bitmap bitmap;
            if (rect != null) {
                int width = Math.max(1, rect.width());
                int height = Math.max(1, rect.height());
                int left = rect.left;
                int top = rect.top;
                // Pixels are read while the capture framebuffer is still bound, before
                // restoreFramebuffer switches away from it.
                bitmap = GlUtil.readBitmap(left, top, width, height, false);
            } else {
                bitmap = GlUtil.readBitmapFromFramebuffer(w, h, false);
            }
            framebuffer.restoreFramebuffer();
            framebuffer.delete();
            callback.onBitmapReady(bitmap);
        } else if (callback != null && pointMode) {
            // Example: point (0.5, 1.0) on a 750 by 1000 capture gives x 375 and y 1000, which the
            // clamp pulls to 999.
            int x = Math.round(point.x * w);
            int y = Math.round(point.y * h);
            x = FloatGeometry.clampInt(x, 0, w - 1);
            y = FloatGeometry.clampInt(y, 0, h - 1);
            int color = GlUtil.readPixelColor(x, y);
            framebuffer.restoreFramebuffer();
            framebuffer.delete();
            callback.onTextureReady(color);
        } else if (callback != null && bitmapMode) {
            framebuffer.restoreFramebuffer();
            // The framebuffer is not deleted here; the callback receives it and with it the job of
            // deleting it.
            callback.onFramebufferReady(framebuffer, w, h);
        }

        // Clearing every flag makes each query one-shot, so later frames skip the capture until a
        // new query is posted.
        this.callback = null;
        this.frameMode = false;
        this.rectMode = false;
        this.pointMode = false;
        this.bitmapMode = false;
    }

    private void applyPointCallback(ResultCallback cb, PointF point) {
        ensureTempFilter();
        this.callback = cb;
        this.frameMode = false;
        this.rectMode = false;
        this.pointMode = true;
        this.bitmapMode = false;
        this.point = point;
    }

    private void applyFrameCallback(ResultCallback cb) {
        ensureTempFilter();
        this.callback = cb;
        this.frameMode = true;
        this.rectMode = false;
        this.pointMode = false;
        this.bitmapMode = false;
    }

    private void applyRectCallback(ResultCallback cb, Rect r, Runnable task) {
        ensureTempFilter();
        this.callback = cb;
        this.frameMode = false;
        this.rectMode = true;
        this.pointMode = false;
        this.bitmapMode = false;
        this.rect = r;
        if (task != null) {
            task.run();
        }
    }

    public final void ensureTempFilter() {
        if (tempFilter == null) {
            tempFilter = new ShowFilter();
        }
    }

    private void applyQuadOnGl(final float[] quad) {
        applyQuad(quad);
    }

    public Size getOutputSize() {
        return new Size(fitWidth, fitHeight);
    }

    public int[] getViewportInfo() {
        return new int[]{outWidth, outHeight, fitWidth, fitHeight};
    }

    public ShowFilter getFilter() {
        return filter;
    }
}

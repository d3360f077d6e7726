/*
 * Draws the editing background and the edited photo into the output viewport. Each process call
 * renders a background texture, decoded from a drawable resource, through a progress filter, then
 * draws the input texture on a quad placed over the fitted area. The quad's pixel corners in
 * vertexCoords are recomputed on resize to center the fitted rectangle and are converted to clip
 * space before each draw. readCropped sets up a request; the next process call first draws the
 * input into a pooled texture and reads back a bitmap or one pixel colour for the callback, then
 * clears the request.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.util.BitmapUtil;

import app.filter.ProgressFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.render.pipeline.RenderContext;
import app.util.GeometryUtil;

public class EditBgFilter extends EditDrawerBase {
    public ShowFilter quadDrawer;
    public ShowFilter maskDrawer;
    /**
     * Pixel corners of the fitted quad as four (x, y) pairs; updateVertices reads only indices 0,
     * 1, 2 and 5.
     */
    public float[] vertexCoords;

    public TextureManager fboPool;

    /**
     * -1 means no background texture; onInit loads it once and onRelease deletes it and resets it
     * to -1.
     */
    public int textureId = -1;

    public ProgressFilter processor;

    /**
     * One-shot read requests served by the next process call; readPixels clears both flags and the
     * callback.
     */
    public boolean readPixelsPending;
    public boolean readBitmapPending;

    public Point readPoint;

    // the expected cropped area
    public Rect cropRect;

    public float alpha = 1f;

    public ReadCallback readCallback;

    public EditBgFilter(RenderContext context) {
        super(context);
        onInit();
    }

    public int[] getViewport() {
        // Order: output width, output height, fitted width, fitted height.
        return new int[]{outWidth, outHeight, fitWidth, fitHeight};
    }

    public final void ensureMaskDrawer() {
        if (maskDrawer == null) {
            maskDrawer = new ShowFilter();
        }
    }

    public void setVerticesAsync(float[] vertices) {
        if (vertices == null) return;

        postToGlThread(() -> setVerticesSafe(vertices));
    }

    public void setVertices(float[] vertices) {
        if (vertices == null) return;

        postToIdle(() -> setVerticesNow(vertices));
    }

    private void setVerticesNow(float[] vertices) {
        updateVertices(vertices);
    }

    private void setVerticesSafe(float[] vertices) {
        updateVertices(vertices);
    }

    /**
     * Maps pixels to clip space as (x - W/2) / (W/2), where W is the output width for x values and
     * the output height for y values. Example with output width 1000: x 100 becomes -0.8 and x 900
     * becomes 0.8.
     */
    public void updateVertices(float[] vertices) {
        if (vertices == null) return;

        this.vertexCoords = vertices;
        final float right = (vertices[0] - outWidth / 2f) / (outWidth / 2f);
        final float left = (vertices[2] - outWidth / 2f) / (outWidth / 2f);
        final float bottom = (vertices[1] - outHeight / 2f) / (outHeight / 2f);
        final float top = (vertices[5] - outHeight / 2f) / (outHeight / 2f);
        if (quadDrawer != null) {
            quadDrawer.setPositions(new float[]{
                    right, top,
                    left, top,
                    right, bottom,
                    left, bottom,
            });
        }
    }

    public void setAlphaAsync(float alpha) {
        postToWorker(() -> setAlphaInternal(alpha));
    }

    private void setAlphaInternal(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public GlTexture process(GlTexture tex, int texWidth, int texHeight) {
        // Pending reads are served first, from the raw input texture, before the background and
        // photo are drawn.
        if (readPixelsPending || readBitmapPending) {
            readPixels(tex);
        }

        GLES20.glViewport(0, 0, outWidth, outHeight);
        // Positions are reset before the background pass and rebuilt from vertexCoords before the
        // photo is drawn with quadDrawer.
        quadDrawer.resetPositions();
        processor.renderProgress(textureId, alpha);

        GLES20.glViewport(0, 0, outWidth, outHeight);
        updateVertices(this.vertexCoords);
        quadDrawer.drawWithOptions(tex.getId(), GlUtil.flipYMatrix, null, false, false);
        // Returns the input texture itself, retained, not a new output.
        return tex.retain();
    }

    @Override
    public void onInit() {
        super.onInit();

        quadDrawer = new ShowFilter();
        quadDrawer.setClearColor(243f / 255f, 232f / 255f, 221f / 255f, 1f);

        processor = new ProgressFilter();

        fboPool = GlResources.getTextureManager();

        // The background is decoded at the output size, uploaded once and the bitmap recycled;
        // later onInit calls keep the existing texture.
        if (textureId == -1) {
            Bitmap bitmap = BitmapUtil.decodeResourceScaled(App.appContext.getResources(), R.drawable.edit_bg, outWidth, outHeight);
            textureId = GlUtil.loadTexture(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
        }
    }

    @Override
    public void setSize(int inWidth, int inHeight, int outWidth, int outHeight) {
        // Unchanged sizes return early, so vertexCoords and the quad positions are not rebuilt.
        if (outWidth == this.outWidth && inWidth == this.inWidth
                && outHeight == this.outHeight && inHeight == this.inHeight) return;

        super.setSize(inWidth, inHeight, outWidth, outHeight);

        recalcVertices();
    }

    @Override
    public void onRelease() {
        super.onRelease();

        if (quadDrawer != null) {
            quadDrawer.release();
            quadDrawer = null;
        }

        if (processor != null) {
            processor.release();
            processor = null;
        }

        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }

    /**
     * Centers the fitted area in the output. Example: output 1000x800, fit 600x400 gives fractions
     * left 0.2, top 0.25, right 0.8, bottom 0.75 and pixel origin (200, 200); GeometryUtil.lerp
     * then maps the fractions into the -1 to 1 range.
     */
    public void recalcVertices() {
        float left = (outWidth - fitWidth) * 0.5f / outWidth;
        float top = (outHeight - fitHeight) * 0.5f / outHeight;
        float right = fitWidth / (float) outWidth + left;
        float bottom = fitHeight / (float) outHeight + top;

        float orgX = (outWidth - fitWidth) * 0.5f;
        float orgY = (outHeight - fitHeight) * 0.5f;
        vertexCoords = new float[]{
                orgX, orgY,
                fitWidth + orgX, orgY,
                fitWidth + orgX, fitHeight + orgY,
                orgX, fitHeight + orgY,
        };

        float dx1 = GeometryUtil.lerp(left, -1f, 1f);
        float dy1 = GeometryUtil.lerp(top, -1f, 1f);
        float dx2 = GeometryUtil.lerp(right, -1f, 1f);
        float dy2 = GeometryUtil.lerp(bottom, -1f, 1f);
        if (quadDrawer != null) {
            quadDrawer.setPositions(new float[]{
                    dx1, dy2,
                    dx2, dy2,
                    dx1, dy1,
                    dx2, dy1
            });
        }
    }

    public final void readPixels(GlTexture tex) {
        // At least 1x1, so a zero fit size never requests a zero-sized texture.
        int w = Math.max(1, fitWidth);
        int h = Math.max(1, fitHeight);
        GlTexture outTexture = fboPool.createTextureSized(w, h);
        fboPool.bindOutput(outTexture);
        maskDrawer.draw(tex.getId(), GlUtil.flipYMatrix, null);

        if (readCallback != null && readBitmapPending) {
            Bitmap bitmap;
            // The crop rectangle is used only when cropRect is set and the output texture reports
            // non-zero crop offsets in both x and y; otherwise the whole w by h framebuffer is
            // read.
            if (cropRect != null && GeometryUtil.isNotEqual(outTexture.getCropX(), 0f)
                    && GeometryUtil.isNotEqual(outTexture.getCropY(), 0f)) {
                bitmap = GlUtil.readBitmap(cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), false);
            } else {
                bitmap = GlUtil.readBitmapFromFramebuffer(w, h, false);
            }

            // Unbinds the framebuffer and returns the texture to the pool before the callback
            // runs.
            fboPool.unbindFramebuffer();
            fboPool.releaseTexture(outTexture);

            readCallback.onBitmap(bitmap);
        } else if (readCallback != null && readPixelsPending) {
            int color = GlUtil.readPixelColor(readPoint.x, readPoint.y);

            fboPool.unbindFramebuffer();
            fboPool.releaseTexture(outTexture);

            readCallback.onTextureId(color);
        }

        // Requests are one-shot: the flags and the callback are cleared even when no callback was
        // set.
        readPixelsPending = false;
        readBitmapPending = false;
        readCallback = null;
    }

    public void readCropped(Rect cropRect, ReadCallback callback) {
        // Queued on the preview queue; the bitmap arrives through onBitmap during a later process
        // call.
        postToPreview(() -> prepareCrop(callback, cropRect));
    }

    private void prepareCrop(ReadCallback callback, Rect cropRect) {
        ensureMaskDrawer();
        this.readCallback = callback;
        readBitmapPending = true;
        readPixelsPending = false;
        this.cropRect = cropRect;
    }

    public Size getSize() {
        return new Size(fitWidth, fitHeight);
    }

    /**
     * The base onBitmap throws, so a callback used with readCropped must override it; onTextureId
     * receives the colour from GlUtil.readPixelColor.
     */
    public static class ReadCallback {
        public void onBitmap(Bitmap bitmap) {
            throw null;
        }

        public void onTextureId(int textureId) {
        }
    }
}

/*
 * A render pass that draws its input into a centred fit rectangle on a white-cleared screen,
 * optionally adds an overlay texture near the fit rectangle's bottom-right corner, and returns the
 * input with one more reference. setSize takes the screen size from the owning renderer and
 * rebuilds the pixel-space crop and overlay rectangles. Both rectangles are turned into normalized
 * device coordinates on a single shared quadRenderer, so each draw resets its positions just
 * before drawing. When any of the four flags is set, process first renders the input into a
 * temporary framebuffer through renderMask.
 */
package app.compare.render;

import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.MatrixPool;

import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.GeometryUtil;
import app.util.ScreenUtils;

public class CropCompareDrawer extends RenderPass {

    public static class Slot {

    }

    /**
     * Each flag makes the next process call run renderMask, and renderMask clears all four at the
     * end.
     */
    public boolean needsTransform;
    public boolean needsCropUpdate;
    public boolean needsPointUpdate;
    public boolean needsRefresh;

    /**
     * Draws both the input quad and the overlay, so its positions are overwritten before each
     * draw.
     */
    public ShowFilter quadRenderer;

    /**
     * Draws into the temporary framebuffer in renderMask.
     */
    public ShowFilter blitRenderer;
    public int screenWidth;
    public int screenHeight;

    /**
     * When positive, selects the MatrixPool list whose scales resize the mask framebuffer.
     */
    public int matrixId = -1;
    public Rect cropRect;
    public Point cropPoint;
    public float[] cropVertices;
    public float[] overlayVertices;

    /**
     * -1 means there is no overlay. onRelease deletes it otherwise.
     */
    public int overlayTexture = -1;

    public Slot slot;

    /**
     * Overlay box size in pixels, used by updateVertexBuffers.
     */
    public int marginX;
    public int marginY;

    public CropCompareDrawer(RenderContext context) {
        super(context);
        onInit();
    }

    private void applyCropVertices(float[] vertices) {
        updateCropVertices(vertices);
    }

    @Override
    public void onInit() {
        super.onInit();
        quadRenderer = new ShowFilter();
        blitRenderer = new ShowFilter();
        quadRenderer.setClearColor(
                0.9529412f,
                0.9098039f,
                0.8666667f,
                0
        );
    }

    @Override
    public void setSize(int width, int height, int outWidth, int outHeight) {
        // Nothing is rebuilt unless one of the four sizes differs from the stored values.
        boolean changed = outWidth != this.outWidth || width != inWidth || outHeight != this.outHeight || height != inHeight;
        if (!changed) {
            return;
        }
        super.setSize(width, height, outWidth, outHeight);
        // Assumes the owning renderer is an ExportRenderBase. Its requested size becomes the
        // screen size used for the viewport in process.
        Size size = ((ExportRenderBase) renderer).getRequestedSize();
        screenWidth = size.getWidth();
        screenHeight = size.getHeight();
        updateVertexBuffers();
    }

    public void updateVertexBuffers() {
        int outWidth = this.outWidth;
        int outHeight = this.outHeight;
        // Fraction of the output covered by the centred fit rect. For example, with outWidth 1080
        // and fitWidth 900, x runs from 90/1080 = 0.083 to 0.083 + 0.833 = 0.917.
        float startTextureX = (outWidth - fitWidth) * 0.5f / outWidth;
        float startTextureY = (outHeight - fitHeight) * 0.5f / outHeight;
        float endTextureX = startTextureX + fitWidth * 1.0f / outWidth;
        float endTextureY = startTextureY + fitHeight * 1.0f / outHeight;

        // The same centred rect in pixels, with y growing downward from the top edge.
        float startScreenX = (outWidth - fitWidth) * 0.5f;
        float startScreenY = (outHeight - fitHeight) * 0.5f;
        float endScreenX = startScreenX + fitWidth;
        float endScreenY = startScreenY + fitHeight;
        cropVertices = new float[]{
                startScreenX, startScreenY,
                endScreenX, startScreenY,
                endScreenX, endScreenY,
                startScreenX, endScreenY
        };

        // Moves the end corner inward by the margin plus 10 dp, so the overlay box spans marginX
        // by marginY and ends 10 dp inside the fit rect's bottom-right corner.
        endScreenX = endScreenX - marginX - ScreenUtils.dpToPx(10.0f);
        endScreenY = endScreenY - marginY - ScreenUtils.dpToPx(10.0f);

        overlayVertices = new float[]{
                endScreenX, endScreenY + marginY,
                endScreenX + marginX, endScreenY + marginY,
                endScreenX + marginX, endScreenY,
                endScreenX, endScreenY
        };

        startTextureX = GeometryUtil.lerp(startTextureX, -1, 1);
        startTextureY = GeometryUtil.lerp(startTextureY, -1, 1);
        endTextureX = GeometryUtil.lerp(endTextureX, -1, 1);
        endTextureY = GeometryUtil.lerp(endTextureY, -1, 1);
        // These positions last only until process calls updateCropVertices.
        if (quadRenderer != null) {
            quadRenderer.setPositions(new float[]{
                    startTextureX, endTextureY,
                    endTextureX, endTextureY,
                    startTextureX, startTextureY,
                    endTextureX, startTextureY,
            });
        }
    }

    @Override
    public GlTexture process(GlTexture input, int srcWidth, int srcHeight) {
        // Only frames with a pending flag pay for the extra framebuffer render.
        if (needsCropUpdate || needsTransform || needsPointUpdate || needsRefresh) {
            renderMask(input.getTextureId());
        }

        // Clears the whole screen to white first.
        GLES20.glViewport(0, 0, screenWidth, screenHeight);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // GL viewport y counts from the bottom, so y = screenHeight - outHeight pins the output
        // area to the top. For example, a 1920 screen with a 1440 output gives 480.
        GLES20.glViewport(0, screenHeight - outHeight, outWidth, outHeight);
        // Restores the crop quad, because a previous overlay draw left the overlay positions on
        // quadRenderer.
        updateCropVertices(cropVertices);

        quadRenderer.drawWithOptions(input.getTextureId(), GlUtil.flipYMatrix, null, false, false);
        if (overlayTexture != -1) {
            updateOverlayVertices(overlayVertices);
            quadRenderer.drawWithOptions(overlayTexture, GlUtil.flipYMatrix, null, false, true);
        }

        // input 依然是有效的
        return input.retain();
    }

    /**
     * The framebuffer size is the fit size multiplied by every scale in the matrix list, truncated
     * to int by the compound assignment and kept at least 1. For example, 900x600 with one (0.5,
     * 0.5) entry gives 450x300.
     */
    public final void renderMask(int textureId) {
        int width = fitWidth;
        int height = fitHeight;
        if (matrixId > 0) {
            for (EditMatrix matrix : MatrixPool.getInstance().getMatrixList(matrixId)) {
                float[] matrixScale = matrix.getMatrixScale();
                width *= matrixScale[0];
                height *= matrixScale[1];
            }
        }
        width = Math.max(1, width);
        height = Math.max(1, height);
        // A fresh framebuffer per call, restored and released before the method returns.
        TextureFramebuffer textureFramebuffer = new TextureFramebuffer();
        textureFramebuffer.setup(width, height);

        GLES20.glViewport(0, 0, width, height);
        blitRenderer.draw(textureId, GlUtil.flipYMatrix, null);

        if (slot != null && needsTransform) {

            textureFramebuffer.restoreFramebuffer();
            textureFramebuffer.getTextureId();
            textureFramebuffer.release();
            throw new NullPointerException();
        } else if (slot != null && needsCropUpdate) {
            if (cropRect != null) {
                // Keeps the read region at least one pixel on each side.
                int roiWidth = Math.max(1, cropRect.width());
                int roiHeight = Math.max(1, cropRect.height());
                GlUtil.readBitmap(cropRect.left, cropRect.top, roiWidth, roiHeight, false);
            } else {
                GlUtil.readBitmapFromFramebuffer(width, height, false);
            }
            textureFramebuffer.restoreFramebuffer();
            textureFramebuffer.release();

            throw new NullPointerException();
        } else if (slot != null && needsPointUpdate) {
            GlUtil.readPixelColor(cropPoint.x, cropPoint.y);

            textureFramebuffer.restoreFramebuffer();
            textureFramebuffer.release();

            throw new NullPointerException();
        } else if (slot != null && needsRefresh) {
            textureFramebuffer.restoreFramebuffer();
            textureFramebuffer.release();
            throw new NullPointerException();
        }

        textureFramebuffer.restoreFramebuffer();
        textureFramebuffer.release();

        // Clearing the flags makes later frames skip mask rendering until a flag is set again.
        needsTransform = false;
        needsCropUpdate = false;
        needsPointUpdate = false;
        needsRefresh = false;
    }

    /**
     * Frees the overlay texture and both renderers, and nulls them so the null checks in the
     * vertex setters stop further use.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        if (overlayTexture != -1) {
            GlUtil.deleteTexture(overlayTexture);
            overlayTexture = -1;
        }
        if (quadRenderer != null) {
            quadRenderer.release();
            quadRenderer = null;
        }
        if (blitRenderer != null) {
            blitRenderer.release();
            blitRenderer = null;
        }
    }

    /**
     * Order is outWidth, outHeight, fitWidth, fitHeight.
     */
    public int[] getViewRect() {
        return new int[]{outWidth, outHeight, fitWidth, fitHeight};
    }

    /**
     * Stores the pixel array as cropVertices and converts only a clone. The corners are emitted as
     * 3, 2, 0, 1, which for arrays built in updateVertexBuffers gives (start,end), (end,end),
     * (start,start), (end,start), the same order used there.
     */
    public final void updateCropVertices(float[] vertices) {
        if (vertices != null && quadRenderer != null) {
            cropVertices = vertices;
            vertices = vertices.clone();

            // 将屏幕坐标转换为 OpenGL 归一化设备坐标
            for (int i = 0; i < vertices.length / 2; i++) {
                // Maps pixels to -1..1 around the output centre. For example, with outWidth 1080,
                // x 90 becomes (90 - 540) / 540 = -0.833. Y is not flipped here.
                vertices[i * 2] = (vertices[i * 2] - outWidth / 2f) / (outWidth / 2f);
                vertices[i * 2 + 1] = (vertices[i * 2 + 1] - outHeight / 2f) / (outHeight / 2f);
            }

            quadRenderer.setPositions(new float[]{
                    vertices[6], vertices[7],
                    vertices[4], vertices[5],
                    vertices[0], vertices[1],
                    vertices[2], vertices[3]
            });
        }
    }

    /**
     * Null input is ignored. The array is applied on the GL thread, where cropVertices is read.
     */
    public void setCropArea(final float[] vertices) {
        if (vertices == null) {
            return;
        }
        // cropVertices是在 GL 线程里使用的
        postToGlThread(() -> applyCropVertices(vertices));
    }

    /**
     * Same conversion as updateCropVertices, except the pixel array is kept as overlayVertices.
     */
    public final void updateOverlayVertices(float[] vertices) {
        if (vertices != null && quadRenderer != null) {
            overlayVertices = vertices;
            vertices = vertices.clone();

            // 将屏幕坐标转换为 OpenGL 归一化设备坐标
            for (int i = 0; i < vertices.length / 2; i++) {
                vertices[i * 2] = (vertices[i * 2] - outWidth / 2f) / (outWidth / 2f);
                vertices[i * 2 + 1] = (vertices[i * 2 + 1] - outHeight / 2f) / (outHeight / 2f);
            }

            quadRenderer.setPositions(new float[]{
                    vertices[6], vertices[7],
                    vertices[4], vertices[5],
                    vertices[0], vertices[1],
                    vertices[2], vertices[3]
            });
        }
    }
}

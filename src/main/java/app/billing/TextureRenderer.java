/*
 * Uploads bitmaps as GL textures and redraws them into per-id offscreen framebuffers sized to the
 * view area of a ZoomController, returning the framebuffer's texture id, or -1 when not ready. All
 * state is static and shared: init must run with a live editor first, isReady gates each render,
 * and release frees every framebuffer, program and stored texture. Both render paths set
 * viewWidth, viewHeight and the offsets before drawing, and buildVertices turns them into the
 * quad. The GL calls need a current GL context on the calling thread.
 */
package app.billing;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Size;

import com.weltetec.xt.util.BitmapUtil;

import app.beauty.menu.ZoomController;
import app.filter2.ScaleFilter;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TextureRenderer {
    // 用于管理最终的绘画
    public static ShowFilter drawProgram;

    public static ScaleFilter filter;

    // key:srcId
    public static Map<Integer, TextureFramebuffer> renderers;

    // key:srcId
    public static Map<Integer, Integer> textureIds;

    public static int viewWidth, viewHeight;
    public static float offsetX, offsetY;

    /**
     * Held weakly so this static class does not keep the editor alive; once it is collected,
     * isReady turns false and rendering returns -1.
     */
    public static WeakReference<ZoomController> editorRef;

    public static boolean isReady() {
        return renderers != null && textureIds != null && editorRef != null && editorRef.get() != null;
    }

    /**
     * Lazily creates one framebuffer per srcId, which is reused by later draws for that id until
     * release.
     */
    public static TextureFramebuffer getRenderer(int id) {
        if (!renderers.containsKey(id)) {
            renderers.put(id, new TextureFramebuffer());
        }
        return renderers.get(id);
    }

    /**
     * @param bitmap 新的图片
     * @param scale  渲染到纹理缩放比例
     * @return 渲染到纹理
     */
    public static int renderBitmap(Bitmap bitmap, float scale) {
        return TextureRenderer.renderToTexture(bitmap, 0, scale, null);
    }

    public static int renderBitmapById(Bitmap bitmap, int id) {
        return TextureRenderer.renderToTexture(bitmap, id, 1f, null);
    }

    /**
     * 渲染到纹理
     *
     * @param bitmap 纹理
     * @param srcId  识别号
     * @param scale  渲染到纹理缩放比例
     * @return 渲染到纹理
     */
    public static int renderToTexture(Bitmap bitmap, int srcId, float scale, Size viewSize) {
        if (!isReady() || !BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }

        // Any earlier upload for this id is deleted first, so each srcId owns at most one source
        // texture in textureIds.
        if (textureIds.containsKey(srcId)) {
            GlUtil.deleteTexture(textureIds.get(srcId));
        }
        int srcTexture = GlUtil.loadTexture(bitmap);
        textureIds.put(srcId, srcTexture);

        ZoomController editor = editorRef.get();
        viewWidth = editor.getScaledWidth();
        viewHeight = editor.getScaledHeight();
        offsetX = editor.getPaddingX();
        offsetY = editor.getPaddingY();
        // With a viewSize, the area comes from GlUtil.getCenterInsideIntRect for that aspect
        // ratio, and the space left in editor.viewWidth and viewHeight is split evenly into the
        // offsets; a 1000x1000 rect in a 1000x2000 view gives offsetY 500.
        if (viewSize != null) {
            float ratio = viewSize.getWidth() / (viewSize.getHeight() * 1f);
            Rect rect = GlUtil.getCenterInsideIntRect(editor.viewWidth, editor.viewHeight, ratio);
            viewWidth = rect.width();
            viewHeight = rect.height();
            offsetX = (editor.viewWidth - viewWidth) / 2f;
            offsetY = (editor.viewHeight - viewHeight) / 2f;
        }

        return drawTexture(srcId, scale);
    }

    /**
     * @param bitmap 源Bitmap
     * @param srcId  识别号
     * @param scale  渲染到纹理缩放比例
     * @return 渲染到纹理
     */
    public static int renderOffscreen(Bitmap bitmap, int srcId, float scale, Size viewSize) {
        if (!isReady() || !BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        // Unlike renderToTexture, the uploaded texture is temporary: it is deleted after drawing
        // and textureIds is left untouched, so only the framebuffer for srcId keeps the result.
        int srcTexture = GlUtil.createTexture(bitmap, -1, false);
        int out = -1;
        ZoomController editor = editorRef.get();
        viewWidth = editor.getScaledWidth();
        viewHeight = editor.getScaledHeight();
        offsetX = editor.getPaddingX();
        offsetY = editor.getPaddingY();
        if (viewSize != null) {
            float ratio = viewSize.getWidth() / (viewSize.getHeight() * 1f);
            Rect rect = GlUtil.getCenterInsideIntRect(editor.viewWidth, editor.viewHeight, ratio);
            viewWidth = rect.width();
            viewHeight = rect.height();
            offsetX = (editor.viewWidth - viewWidth) / 2f;
            offsetY = (editor.viewHeight - viewHeight) / 2f;
        }
        out = drawBitmapTexture(srcTexture, srcId, scale);
        GlUtil.deleteTexture(srcTexture);
        return out;
    }

    public static int getTextureId(int srcId) {
        if (!textureIds.containsKey(srcId)) {
            // Unknown ids are recorded as -1, which release skips when deleting textures.
            textureIds.put(srcId, -1);
        }
        return textureIds.get(srcId);
    }

    public static float[] buildVertices() {
        // The offsets push the quad past clip space, so it spans viewWidth + 2*offsetX pixels
        // while the viewport covers only viewWidth, which crops the padding away. Example:
        // viewWidth 1000 and offsetX 100 give right 1.2 and left -1.2.
        float right = 1f + offsetX / (viewWidth / 2f), left = -1f - offsetX / (viewWidth / 2f);
        float top = 1f + offsetY / (viewHeight / 2f), bottom = -1f - offsetY / (viewHeight / 2f);
        return new float[]{
                left, bottom, right, bottom, left, top, right, top
        };
    }

    /**
     * A null editor leaves everything unchanged; existing maps and programs are kept, so a repeat
     * call only swaps the editor reference.
     */
    public static void init(ZoomController editor) {
        if (editor == null) {
            return;
        }
        editorRef = new WeakReference<>(editor);
        if (renderers == null) {
            renderers = new HashMap<>();
        }
        if (textureIds == null) {
            textureIds = new HashMap<>();
        }
        if (drawProgram == null) {
            drawProgram = new ShowFilter();
        }
        if (filter == null) {
            filter = new ScaleFilter();
        }
    }

    public static void release() {
        if (renderers != null) {
            for (TextureFramebuffer r : renderers.values()) {
                r.destroy();
            }
            renderers = null;
        }
        if (drawProgram != null) {
            drawProgram.release();
            drawProgram = null;
        }
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (textureIds != null) {
            for (int textureId : textureIds.values()) {
                if (textureId != -1) {
                    GlUtil.deleteTexture(textureId);
                }
            }
            textureIds = null;
        }
        editorRef = null;
    }

    public static int drawTexture(int srcId, float scale) {
        if (filter == null || drawProgram == null) {
            return -1;
        }
        int textureId = getTextureId(srcId);
        // Scaling uses the shared ScaleFilter, and its output replaces textureId as the texture
        // drawn below.
        if (scale != 1f) {
            textureId = filter.scaleTexture(textureId, viewWidth, viewHeight, scale);
        }

        TextureFramebuffer render = getRenderer(srcId);
        render.bindFrameBuffer(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        float[] vertexs = buildVertices();
        drawProgram.setVertices(vertexs);
        drawProgram.draw(textureId, GlUtil.identityMatrix, GlUtil.colorMatrix);
        render.unbindFrameBuffer();

        return render.getTexture();
    }

    public static int drawBitmapTexture(int textureId, int srcId, float scale) {
        if (drawProgram == null) {
            return -1;
        }
        // This path does not rely on the shared filter, since it creates its own ScaleFilter and
        // releases it after drawing.
        ScaleFilter filter = new ScaleFilter();
        if (scale != 1f) {
            textureId = filter.scaleTexture(textureId, viewWidth, viewHeight, scale);
        }
        TextureFramebuffer render = getRenderer(srcId);
        render.bindFrameBuffer(viewWidth, viewHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        float[] vertexs = buildVertices();
        drawProgram.setVertices(vertexs);
        drawProgram.draw(textureId, GlUtil.identityMatrix, GlUtil.colorMatrix);
        render.unbindFrameBuffer();
        filter.release();

        return render.getTexture();
    }
}

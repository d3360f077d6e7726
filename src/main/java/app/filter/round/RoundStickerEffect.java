/*
 * Composites a list of stickers onto a frame. computeOutput reads a RoundStickerInfo from
 * RoundPool at infoIndex and syncs the loaded sticker textures with loadStickers. For each item it
 * then warps, flips, transforms and blends that sticker over the running result, so later items
 * draw over earlier ones. stickerBeans, keyed by image name, holds each sticker's texture plus a
 * same-sized framebuffer layer that renderStickerBitmap and captureSticker write into.
 * indexByName, given through setIndexMap, maps the same names to texture ids that are drawn with
 * the inverse item matrix. ensureRenderers must have run before computeOutput or captureSticker
 * draw, and setEnabledSync's task runs it.
 */
package app.filter.round;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.weltetec.xt.bean.StickerBean;
import com.weltetec.xt.bean.StickerInfoBean;
import com.weltetec.xt.manager.config.StickerConfigManager;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundStickerInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.gl.FramebufferRing;
import app.gl.TextureFramebuffer;
import app.filter2.GaussianBlurFilter;
import app.filter2.ShowFilter;
import app.beauty.face2.BlendFilter;
import d.j.b.e0.k.sticker.StickerBlend2Filter;
import d.j.b.e0.k.sticker.StickerBlendFilter;
import d.j.b.e0.k.sticker.StickerShapeFilter;
import app.gl.GlUtil;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.billing.TextureRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoundStickerEffect extends RenderPass {
    public StickerBlendFilter blendRenderer;
    public GaussianBlurFilter textureRenderer;
    public FramebufferRing frameBufferStack;

    public ShowFilter copyRenderer;
    public boolean enabled;
    public int infoIndex = -1;
    /**
     * Keyed by sticker image name; computeOutput needs an entry for every item and returns the
     * source unchanged otherwise.
     */
    public Map<String, Integer> indexByName = new HashMap<>();
    /**
     * Owns each sticker's GL texture and framebuffer; entries leave only through releaseSticker or
     * releaseAllStickers.
     */
    public final Map<String, StickerInfoBean> stickerBeans = new HashMap<>();
    /**
     * Blurred copy of the source, made on the first drawing call and reused until onRelease resets
     * it to -1.
     */
    public int maskTextureId = -1;
    /**
     * Holds the current item's indexByName texture, or its inverse-transformed copy when
     * invertMask is set.
     */
    public int lastTextureId = -1;
    public boolean invertMask;
    public BlendFilter maskRenderer;
    public StickerShapeFilter warpRenderer;
    public StickerBlend2Filter compositor;

    public RoundStickerEffect(RenderContext env) {
        super(env);
    }

    /**
     * Both this and setTattooIndexAsync write infoIndex, this one through postToWorker and the
     * other through postToGlThread.
     */
    public void setInfoIndexAsync(int tattooIndex) {
        postToWorker(() -> setInfoIndex(tattooIndex));
    }

    private void setInfoIndex(int tattooIndex) {
        infoIndex = tattooIndex;
    }

    public void resetPending() {
        postToWorker(TextureRenderer::release);
    }

    public final void releaseAllStickers() {
        for (StickerInfoBean bean : stickerBeans.values()) {
            // Entries whose texture id is -1 get no deletion but are still dropped by the clear
            // below.
            if (bean.getTextureId() != -1) {
                GlUtil.deleteTexture(bean.getTextureId());
                bean.getGlFrameBuffer().release();
            }
        }
        stickerBeans.clear();
    }

    public final void releaseSticker(String stickerKey) {
        if (stickerBeans.containsKey(stickerKey)) {
            StickerInfoBean bean = stickerBeans.get(stickerKey);
            // An entry whose texture id is -1 stays in the map.
            if (bean != null && bean.getTextureId() != -1) {
                GlUtil.deleteTexture(bean.getTextureId());
                bean.getGlFrameBuffer().release();
                stickerBeans.remove(stickerKey);
            }
        }
    }

    @Override
    public void setSize(int materialWidth, int materialHeight, int layoutWidth, int layoutHeight) {
        super.setSize(materialWidth, materialHeight, layoutWidth, layoutHeight);
    }

    public void setInvertMaskAsync(boolean invert) {
        postToWorker(() -> setInvertMask(invert));
    }

    private void setInvertMask(boolean invert) {
        invertMask = invert;
    }

    public void setTattooIndexAsync(int index) {
        postToGlThread(() -> setTattooIndex(index));
    }

    private void setTattooIndex(int index) {
        this.infoIndex = index;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to it are seen by
     * computeOutput.
     */
    public void setIndexMap(Map<String, Integer> map) {
        indexByName = map;
    }

    public void setEnabledSync(boolean enabled) {
        postToGlThread(() -> setEnabled(enabled));
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
        ensureRenderers();
    }

    public void renderStickerAsync(RoundStickerInfo.StickerItemInfo item, Bitmap bitmap, Runnable callback) {
        postToWorker(() -> renderStickerBitmap(item, bitmap, callback));
    }

    private void renderStickerBitmap(RoundStickerInfo.StickerItemInfo item, Bitmap bitmap, Runnable callback) {
        StickerInfoBean infoBean = stickerBeans.get(item.stickerBean.imageName);
        if (infoBean != null) {
            // An invalid bitmap clears the sticker's layer to transparent, and a valid one is
            // uploaded into the layer's texture. The callback runs in every case, even when no
            // bean exists for the name.
            if (!BitmapUtil.isBitmapValid(bitmap)) {
                infoBean.getGlFrameBuffer().setup(infoBean.getWidth(), infoBean.getHeight());
                GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                infoBean.getGlFrameBuffer().restoreFramebuffer();
            } else {
                GlUtil.loadTexture(bitmap, infoBean.getGlFrameBuffer().getTextureId(), true);
            }
        }
        if (callback != null) {
            callback.run();
        }
    }

    public final void loadStickers(List<RoundStickerInfo.StickerItemInfo> items) {
        // An empty list drops every loaded sticker.
        if (items.isEmpty()) {
            releaseAllStickers();
            return;
        }
        // Starts as every loaded name; each name still in items is removed, and what is left is
        // released after the loop. E.g. loaded {a, b} with items [b, c] loads c and releases a.
        Set<String> stale = new HashSet<>(stickerBeans.keySet());
        for (RoundStickerInfo.StickerItemInfo item : items) {
            StickerBean sticker = item.stickerBean;
            if (!stickerBeans.containsKey(sticker.imageName)) {
                Bitmap bitmap = BitmapFactory.decodeFile(StickerConfigManager.getImageFile(sticker).getPath());
                // A failed decode ends the call here, so stale stickers are not released on this
                // pass.
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    return;
                }
                int textureId = GlUtil.loadTexture(bitmap);
                // Each sticker gets its own framebuffer of the bitmap's size, cleared to
                // transparent, as the layer that renderStickerBitmap and captureSticker draw into.
                TextureFramebuffer fb = new TextureFramebuffer();
                fb.setup(bitmap.getWidth(), bitmap.getHeight());
                GLES20.glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                fb.restoreFramebuffer();
                StickerInfoBean infoBean = new StickerInfoBean(bitmap.getWidth(), bitmap.getHeight(), textureId, fb);
                stickerBeans.put(sticker.imageName, infoBean);
                // The pixels now live in the GL texture, so the bitmap is recycled.
                BitmapUtil.recycleBitmap(bitmap);
            }
            stale.remove(sticker.imageName);
        }
        for (String key : stale) {
            releaseSticker(key);
        }
    }

    @Override
    public int computeOutput(int sourceTexture, int width, int height) {
        // enabled is set only in setEnabled, which also calls ensureRenderers, so enabling creates
        // the renderers used below.
        if (!enabled) {
            return sourceTexture;
        }
        RoundStickerInfo stickerInfo = RoundPool.getInstance().getRoundTattooInfo(infoIndex);
        if (stickerInfo == null) {
            return sourceTexture;
        }
        List<RoundStickerInfo.StickerItemInfo> items = stickerInfo.getStickerItemInfos();
        // Also returns the source when indexByName has fewer entries than there are items, before
        // anything is drawn.
        if (stickerInfo.stickerItemInfos.isEmpty() || indexByName.size() < stickerInfo.stickerItemInfos.size()) {
            return sourceTexture;
        }
        int maskTexture = sourceTexture;
        // The blur runs only once; later calls reuse this texture until onRelease.
        if (maskTextureId == -1) {
            maskTextureId = textureRenderer.blur(maskTexture, width, height, 4.0F);
        }
        loadStickers(items);
        // texture carries the running result: it starts as the source and becomes the renderer
        // output after each item, so item n blends over items 0 to n-1.
        int texture = maskTexture;
        for (int index = 0; index < items.size(); index++) {
            RoundStickerInfo.StickerItemInfo itemInfo = items.get(index);
            if (!indexByName.containsKey(itemInfo.stickerBean.imageName)) {
                // A return here or below drops the items already blended and hands back the
                // untouched source.
                return sourceTexture;
            }
            lastTextureId = indexByName.get(itemInfo.stickerBean.imageName);
            StickerInfoBean infoBean = null;
            if (itemInfo.stickerBean != null && stickerBeans.containsKey(itemInfo.stickerBean.imageName)) {
                infoBean = stickerBeans.get(itemInfo.stickerBean.imageName);
            }
            if (infoBean == null || infoBean.getTextureId() == -1) {
                return sourceTexture;
            }
            int stickerTexture = infoBean.getTextureId();
            // verticalFlip scales y by -1 and horizontalFlip scales x by -1; with both set the
            // matrix is a 180 degree rotation.
            float[] flipValues = GlUtil.identityMatrix.clone();
            if (itemInfo.verticalFlip) {
                Matrix.scaleM(flipValues, 0, 1.0f, -1.0f, 1.0f);
            }
            if (itemInfo.horizontalFlip) {
                Matrix.scaleM(flipValues, 0, -1.0f, 1.0f, 1.0f);
            }
            // Draws the sticker's layer through the flip at sticker size; the result becomes
            // flippedTexture.
            frameBufferStack.acquire(infoBean.getWidth(), infoBean.getHeight());
            GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
            copyRenderer.draw(infoBean.getGlFrameBuffer().getTextureId(), flipValues, null);
            int flippedTexture = frameBufferStack.getCurrentTexture();
            float[] values = itemInfo.matrixValues.clone();
            // The indexByName texture is drawn back by the inverse item matrix and then combined
            // with the flipped layer: an eraser item draws the layer and then that texture with
            // the extra options, other items go through compositor.renderBlend.
            if (invertMask) {
                frameBufferStack.acquire(infoBean.getWidth(), infoBean.getHeight());
                GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
                float[] inverseMatrix = new float[16];
                Matrix.invertM(inverseMatrix, 0, values, 0);
                copyRenderer.draw(lastTextureId, inverseMatrix, null);
                lastTextureId = frameBufferStack.getCurrentTexture();
                frameBufferStack.acquire(infoBean.getWidth(), infoBean.getHeight());
                GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
                if (itemInfo.eraser) {
                    copyRenderer.draw(flippedTexture, null, null);
                    copyRenderer.drawWithOptions(lastTextureId, null, null, false, true);
                } else {
                    compositor.renderBlend(flippedTexture, lastTextureId);
                }
                flippedTexture = frameBufferStack.getCurrentTexture();
            }
            // map the control point from [0, 1] to [-1, 1]
            float warpX = (itemInfo.controls[0] - 0.5f) * 2.0f;
            // E.g. controls of 0.75 and 0.25 give offsets 0.5 and -0.5, and 0.5 gives no offset.
            float warpY = (itemInfo.controls[1] - 0.5f) * 2.0f;
            frameBufferStack.acquire(infoBean.getWidth(), infoBean.getHeight());
            GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
            // Warps the sticker's original texture, not the layer, then flips it with the same
            // matrix so it lines up with flippedTexture.
            warpRenderer.drawShapeOffset(stickerTexture, warpX, warpY);
            stickerTexture = frameBufferStack.getCurrentTexture();
            frameBufferStack.acquire(infoBean.getWidth(), infoBean.getHeight());
            GLES20.glViewport(0, 0, infoBean.getWidth(), infoBean.getHeight());
            copyRenderer.draw(stickerTexture, flipValues, null);
            stickerTexture = frameBufferStack.getCurrentTexture();
            // From here drawing is at frame size, and the item matrix values go to the compositor
            // with the sticker and layer textures.
            frameBufferStack.acquire(width, height);
            GLES20.glViewport(0, 0, width, height);
            compositor.drawBlendWithMatrix(stickerTexture, flippedTexture, values);
            stickerTexture = frameBufferStack.getCurrentTexture();
            frameBufferStack.acquire(width, height);
            GLES20.glViewport(0, 0, width, height);
            // Combines the running result, the blurred source and the placed sticker with a 1.0
            // factor into maskedTexture.
            maskRenderer.drawBlendFlag(texture, maskTextureId, stickerTexture, 1.0F, false);
            int maskedTexture = frameBufferStack.getCurrentTexture();
            // Each item's final blend goes to the renderer output rather than the ring, and that
            // output becomes the next item's input.
            renderer.prepareOutput(width, height);
            GLES20.glViewport(0, 0, width, height);
            float brightness = 0.1f * itemInfo.brighten;
            float contrast = itemInfo.contrast;

            // Positive contrast is scaled by 0.28 and negative by 0.2, then offset by 1: contrast
            // 1 gives 1.28, -1 gives 0.8, 0 gives 1.0. Brightness is a tenth of brighten, and
            // alpha turns blend 0 into 0.7 and blend 1 into 1.0.
            contrast = contrast > 0.0f ? 0.28F * contrast : 0.2f * contrast;
            float glContrast = contrast + 1.0f;
            float alpha = 0.3f * itemInfo.blend + 0.7f;
            blendRenderer.drawBlendAdjusted(maskedTexture, stickerTexture, itemInfo.stickerBean.blendMode, alpha, brightness, glContrast);
            texture = renderer.getOutputTexture();
        }
        return texture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        // Reset so the next computeOutput makes a new blurred mask.
        maskTextureId = -1;
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }
        if (copyRenderer != null) {
            copyRenderer.release();
            copyRenderer = null;
        }
        if (frameBufferStack != null) {
            frameBufferStack.release();
            lastTextureId = -1;
            frameBufferStack = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        if (warpRenderer != null) {
            warpRenderer.release();
            warpRenderer = null;
        }
        releaseAllStickers();
    }

    public void captureStickerAsync(RoundStickerInfo.StickerItemInfo item, ResultCallback callback) {
        postToWorker(() -> captureSticker(item, callback));
    }

    public interface ResultCallback {
        void onResult(Bitmap result);
    }

    private void captureSticker(RoundStickerInfo.StickerItemInfo item, ResultCallback callback) {
        // Missing arguments return without calling the callback; a missing sticker or index entry
        // calls it with null.
        if (item == null || callback == null || item.stickerBean == null || item.matrixValues == null) {
            return;
        }
        StickerInfoBean stickerInfo = stickerBeans.get(item.stickerBean.imageName);
        if (stickerInfo == null || !indexByName.containsKey(item.stickerBean.imageName)) {
            callback.onResult(null);
            return;
        }
        int currentTextureId = indexByName.get(item.stickerBean.imageName);
        // Rebuilds the item's layer: the indexByName texture is drawn back by the inverse item
        // matrix, then through the flip, at sticker size.
        float[] tempMatrix = item.matrixValues.clone();
        frameBufferStack.acquire(stickerInfo.getWidth(), stickerInfo.getHeight());
        GLES20.glViewport(0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
        float[] inverseMatrix = new float[16];
        Matrix.invertM(inverseMatrix, 0, tempMatrix, 0);
        copyRenderer.draw(currentTextureId, inverseMatrix, null);
        currentTextureId = frameBufferStack.getCurrentTexture();
        float[] flipValues = GlUtil.identityMatrix.clone();
        if (item.verticalFlip) {
            Matrix.scaleM(flipValues, 0, 1.0f, -1.0f, 1.0f);
        }
        if (item.horizontalFlip) {
            Matrix.scaleM(flipValues, 0, -1.0f, 1.0f, 1.0f);
        }
        frameBufferStack.acquire(stickerInfo.getWidth(), stickerInfo.getHeight());
        GLES20.glViewport(0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
        copyRenderer.draw(currentTextureId, flipValues, null);
        currentTextureId = frameBufferStack.getCurrentTexture();
        // An eraser item draws straight into the sticker's own framebuffer. Otherwise the layer
        // and the new texture are blended into a ring buffer first and the result copied back,
        // because the layer texture is a blend input, and sampling a texture while drawing into
        // its own framebuffer is undefined in OpenGL ES.
        if (item.eraser) {
            stickerInfo.getGlFrameBuffer().setup(stickerInfo.getWidth(), stickerInfo.getHeight());
            GLES20.glViewport(0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
            copyRenderer.drawWithOptions(currentTextureId, null, null, false, true);
        } else {
            frameBufferStack.acquire(stickerInfo.getWidth(), stickerInfo.getHeight());
            GLES20.glViewport(0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
            compositor.drawBlendWithFlags(stickerInfo.getGlFrameBuffer().getTextureId(), currentTextureId, true, true);
            currentTextureId = frameBufferStack.getCurrentTexture();
            stickerInfo.getGlFrameBuffer().setup(stickerInfo.getWidth(), stickerInfo.getHeight());
            GLES20.glViewport(0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
            copyRenderer.draw(currentTextureId, null, null);
        }
        stickerInfo.getGlFrameBuffer().restoreFramebuffer();
        // Reads back the whole sticker-sized layer as the bitmap given to the callback.
        Bitmap result = GlUtil.readBitmap(stickerInfo.getGlFrameBuffer().getTextureId(), 0, 0, stickerInfo.getWidth(), stickerInfo.getHeight());
        callback.onResult(result);
    }

    /**
     * Creates only the renderers still null; existing ones are kept, so calls after the first do
     * nothing until onRelease nulls them.
     */
    public final void ensureRenderers() {
        if (blendRenderer == null) {
            blendRenderer = new StickerBlendFilter();
        }
        if (textureRenderer == null) {
            textureRenderer = new GaussianBlurFilter();
        }
        if (compositor == null) {
            compositor = new StickerBlend2Filter();
        }
        if (copyRenderer == null) {
            copyRenderer = new ShowFilter();
        }
        if (frameBufferStack == null) {
            frameBufferStack = new FramebufferRing(4);
        }
        if (maskRenderer == null) {
            maskRenderer = new BlendFilter();
        }
        if (warpRenderer == null) {
            warpRenderer = new StickerShapeFilter();
        }
    }
}

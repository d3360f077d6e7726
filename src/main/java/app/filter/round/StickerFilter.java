/*
 * Composites the stickers of the round selected by roundIndex over the input frame. computeOutput
 * keeps a GPU copy of each sticker image keyed by image name. For each item it builds the sticker
 * layer from a sticker texture, an optional mirrored draw layer and the item's matrix. It then
 * blends that layer over the frame with optional blur, adjusting brightness, contrast and opacity
 * in the final blend. Setters queue state changes on the GL or worker thread, and setEnabledSync
 * creates the helpers that computeOutput, handleSync and handleApply use. A reset request captures
 * the next input frame, which is returned without further work while the result is locked.
 */
package app.filter.round;

import app.gl.GlResources;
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

import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.gl.FramebufferRing;
import app.gl.TextureFramebuffer;
import app.filter2.GaussianBlurFilter;
import app.filter2.ShowFilter;
import app.beauty.face2.BlendFilter;
import d.j.b.e0.k.sticker.StickerBlend2Filter;
import d.j.b.e0.k.sticker.StickerBlendFilter;
import d.j.b.e0.k.sticker.StickerShapeFilter;
import app.gl.GlUtil;
import app.util.Assertions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StickerFilter extends RenderPass {
    public int roundIndex = -1;
    public StickerBlendFilter blendFilter;
    public StickerBlend2Filter blend2Filter;
    public StickerShapeFilter shapeFilter;
    /**
     * Holds the captured frame; lockedTextureId is its texture, or -1 when nothing has been
     * captured.
     */
    public TextureFramebuffer lockedFramebuffer;
    public int lockedTextureId = -1;
    public ShowFilter showFilter;
    public GaussianBlurFilter blurFilter;
    /**
     * Blurred copy of the input, computed on the first active frame and kept until onRelease
     * resets it to -1.
     */
    public int blurTextureId = -1;
    public BlendFilter blurBlendFilter;
    public FramebufferRing framebufferRing;
    /**
     * Per-item texture looked up from textureIds; the mirror path replaces it with its own
     * intermediate.
     */
    public int targetTextureId = -1;
    public boolean enabled;
    public boolean lockedResult;
    public boolean mirrorOutput;
    public boolean needsReset;
    /**
     * Loaded sticker images keyed by image name; syncStickerTextures adds and drops entries to
     * match the current round.
     */
    public Map<String, StickerInfoBean> stickerBeans = new HashMap<>();
    /**
     * Texture ids keyed by image name; computeOutput waits until this map has at least as many
     * entries as the round has items.
     */
    public Map<String, Integer> textureIds = new HashMap<>();

    public StickerFilter(RenderContext context) {
        super(context);
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it are seen by
     * computeOutput.
     */
    public void setTextureIds(Map<String, Integer> textureIds) {
        this.textureIds = textureIds;
    }

    /**
     * Runs on the GL thread and also creates all helpers, even when disabling.
     */
    public void setEnabledSync(boolean enabled) {
        postToGlThread(() -> handleSetEnabled(enabled));
    }

    /**
     * Only sets a flag; the capture happens in the next computeOutput call that gets past the
     * enabled and lock checks.
     */
    public void requestResetAsync() {
        postToGlThread(() -> handleRequestReset());
    }

    public void drawStickerAsync(RoundStickerInfo.StickerItemInfo stickerInfo, Bitmap img, Runnable onAllReady) {
        // onAllReady runs on the worker after the upload, whether or not a sticker exists for the
        // item.
        postToWorker(() -> handleSync(stickerInfo, img, onAllReady));
    }

    public void applyStickerAsync(RoundStickerInfo.StickerItemInfo stickerInfo, BitmapCallback callback) {
        postToWorker(() -> handleApply(stickerInfo, callback));
    }

    public void setMirrorOutputAsync(boolean mirror) {
        postToWorker(() -> handleSetMirror(mirror));
    }

    public void setRoundIndexAsync(int index) {
        postToWorker(() -> handleSetRoundIndex(index));
    }

    /**
     * Has the same effect as setRoundIndexAsync.
     */
    public void setRoundIndexAsyncInternal(int index) {
        postToWorker(() -> handleSetRoundIndex2(index));
    }

    public void setLockedResultAsync(boolean lockedResult) {
        postToGlThread(() -> handleSetLockedResult(lockedResult));
    }

    @Override
    public int computeOutput(int inputTex, int width, int height) {
        // Returns a texture id: the input, the locked capture, or a texture from the ring or from
        // GlResources.
        int current = inputTex;
        if (!enabled) {
            return current;
        }
        // A locked result short-circuits only once a capture exists; before that, frames are still
        // processed.
        if (lockedResult && lockedTextureId != -1) {
            return lockedTextureId;
        }
        if (blurTextureId == -1) {
            // Computed from the first frame that reaches this point; later frames reuse it until
            // onRelease.
            blurTextureId = blurFilter.blur(current, width, height, 2.0f);
        }
        // Captures the current input so it can be returned while the result is locked.
        if (needsReset) {
            // The flag is cleared first, so each request captures only one frame, and that frame
            // is returned unchanged.
            needsReset = false;
            lockedFramebuffer.setup(width, height);
            GLES20.glViewport(0, 0, width, height);
            showFilter.draw(current, null, null);
            lockedFramebuffer.restoreFramebuffer();
            lockedTextureId = lockedFramebuffer.getTextureId();
            return current;
        }
        RoundStickerInfo info = RoundPool.getInstance().getRoundStickerInfo(roundIndex);
        if (info == null) {
            return current;
        }
        List<RoundStickerInfo.StickerItemInfo> items = info.getStickerItemInfos();
        // Stays a pass-through until the round has items and textureIds covers at least their
        // count.
        if (info.stickerItemInfos.isEmpty() || textureIds.size() < info.stickerItemInfos.size()) {
            return current;
        }
        // Loads new images and frees ones no longer referenced before the loop reads stickerBeans.
        syncStickerTextures(items);
        for (int idx = 0; idx < items.size(); idx++) {
            RoundStickerInfo.StickerItemInfo item = items.get(idx);
            if (!textureIds.containsKey(item.stickerBean.imageName)) {
                // A missing texture or sticker ends the pass with the untouched input, dropping
                // the results of earlier items.
                return inputTex;
            }
            targetTextureId = textureIds.get(item.stickerBean.imageName);
            StickerInfoBean sticker = null;
            if (item.stickerBean != null && stickerBeans.containsKey(item.stickerBean.imageName)) {
                sticker = stickerBeans.get(item.stickerBean.imageName);
            }
            if (sticker == null || sticker.getTextureId() == -1) {
                return inputTex;
            }
            int stickerId = sticker.getTextureId();
            // Cloned so scaleM does not change the shared identity matrix; with both flips set, X
            // and Y are both scaled by -1.
            float[] flipMatrix = GlUtil.identityMatrix.clone();
            if (item.verticalFlip) {
                Matrix.scaleM(flipMatrix, 0, 1, -1, 1);
            }
            if (item.horizontalFlip) {
                Matrix.scaleM(flipMatrix, 0, -1, 1, 1);
            }
            framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            // Copies the sticker's framebuffer texture, which handleSync and handleApply write,
            // through the flip into the ring.
            showFilter.draw(sticker.getGlFrameBuffer().getTextureId(), flipMatrix, null);
            int flipped = framebufferRing.getCurrentTexture();
            // Used inverted for the mirror layer and as it is for the final placement.
            float[] matrix = item.matrixValues.clone();
            if (mirrorOutput) {
                framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
                GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
                float[] inv = new float[16];
                // Maps the target texture back through the inverse of the item matrix into sticker
                // space.
                Matrix.invertM(inv, 0, matrix, 0);
                showFilter.draw(targetTextureId, inv, null);
                targetTextureId = framebufferRing.getCurrentTexture();
                framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
                GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
                // An eraser draws the layer and then draws the target over it with
                // drawWithOptions; other items blend the layer with the target.
                if (item.eraser) {
                    showFilter.draw(flipped, null, null);
                    showFilter.drawWithOptions(targetTextureId, null, null, false, true);
                } else {
                    blend2Filter.drawBlendWithMatrix(flipped, targetTextureId, GlUtil.identityMatrix);
                }
                flipped = framebufferRing.getCurrentTexture();
            }
            // A control of 0.5 gives an offset of 0, 0.75 gives 0.5 and 0 gives -1.
            float offsetX = 2.0f * (item.controls[0] - 0.5f);
            float offsetY = 2.0f * (item.controls[1] - 0.5f);
            framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            // Uses the sticker bean's own texture id, while targetTextureId came from textureIds.
            shapeFilter.drawShapeOffset(stickerId, offsetX, offsetY);
            int shaped = framebufferRing.getCurrentTexture();
            framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            showFilter.draw(shaped, flipMatrix, null);
            int rotated = framebufferRing.getCurrentTexture();
            framebufferRing.acquire(width, height);
            GLES20.glViewport(0, 0, width, height);
            // Placed with the item matrix into a texture of full frame size.
            blend2Filter.drawBlendWithMatrix(rotated, flipped, matrix);
            int blended = framebufferRing.getCurrentTexture();
            if (item.blur) {
                framebufferRing.acquire(width, height);
                GLES20.glViewport(0, 0, width, height);
                // Mixes the frame and its blurred copy using the sticker layer, and that result
                // replaces current as the base for the final blend.
                blurBlendFilter.drawBlendFlag(current, blurTextureId, blended, 1.0f, false);
                current = framebufferRing.getCurrentTexture();
            }
            GlResources.setSize(width, height);
            GLES20.glViewport(0, 0, width, height);
            // For example, brighten 0.5 gives 0.05; contrast 1 gives 1.28, contrast -1 gives 0.8
            // and 0 gives 1; blend 0 gives alpha 0.7 and blend 1 gives 1.0.
            float brightness = item.brighten * 0.1f;
            float contrastAdj = item.contrast;
            float contrast = (contrastAdj > 0.0f ? contrastAdj * 0.28f : contrastAdj * 0.2f) + 1.0f;
            float alpha = 0.7f + 0.3f * item.blend;
            blendFilter.drawBlendAdjusted(current, blended, item.stickerBean.blendMode, alpha, brightness, contrast);
            // The next item composites on top of this output.
            current = GlResources.getOutputTexture();
        }
        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (blend2Filter != null) {
            blend2Filter.release();
            blend2Filter = null;
        }
        if (lockedFramebuffer != null) {
            lockedFramebuffer.release();
            lockedFramebuffer = null;
            // Resetting the id matters because computeOutput compares it with -1 to decide whether
            // a capture exists.
            lockedTextureId = -1;
        }
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        // Reset even when there is no blur filter, so the next active frame recomputes the blur.
        blurTextureId = -1;
        if (blurBlendFilter != null) {
            blurBlendFilter.release();
            blurBlendFilter = null;
        }
        if (framebufferRing != null) {
            framebufferRing.release();
            framebufferRing = null;
            targetTextureId = -1;
        }
        if (shapeFilter != null) {
            shapeFilter.release();
            shapeFilter = null;
        }
        // Deletes every loaded sticker texture and framebuffer and empties the map.
        releaseAllStickers();
    }

    public final void ensureHelpers() {
        if (blendFilter == null) {
            blendFilter = new StickerBlendFilter();
        }
        if (blend2Filter == null) {
            blend2Filter = new StickerBlend2Filter();
        }
        if (lockedFramebuffer == null) {
            lockedFramebuffer = new TextureFramebuffer();
        }
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (blurFilter == null) {
            blurFilter = new GaussianBlurFilter();
        }
        if (blurBlendFilter == null) {
            blurBlendFilter = new BlendFilter();
        }
        if (framebufferRing == null) {
            // Shared by every intermediate draw in computeOutput and handleApply.
            framebufferRing = new FramebufferRing(4);
        }
        if (shapeFilter == null) {
            shapeFilter = new StickerShapeFilter();
        }
    }

    public final void syncStickerTextures(List<RoundStickerInfo.StickerItemInfo> items) {
        if (items.isEmpty()) {
            releaseAllStickers();
            return;
        }
        // Starts as every loaded name; names still in use are taken out, and whatever remains is
        // released after the loop.
        Set<String> remove = new HashSet<>(stickerBeans.keySet());
        for (RoundStickerInfo.StickerItemInfo item : items) {
            StickerBean bean = item.stickerBean;
            // An image name repeated across items is loaded only once.
            if (!stickerBeans.containsKey(bean.imageName)) {
                Bitmap bitmap = BitmapFactory.decodeFile(StickerConfigManager.getImageFile(bean).getPath());
                // An unreadable file fails the assertion and is skipped, so its item later makes
                // computeOutput return the input.
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    Assertions.assertTrueWithMessage(false, "bitmap为空");
                    continue;
                }
                int textureId = GlUtil.loadTexture(bitmap);
                // Each sticker gets a framebuffer of the bitmap's size, cleared to transparent;
                // this is the layer that handleSync and handleApply write.
                TextureFramebuffer fb = new TextureFramebuffer();
                fb.setup(bitmap.getWidth(), bitmap.getHeight());
                GLES20.glViewport(0, 0, bitmap.getWidth(), bitmap.getHeight());
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                fb.restoreFramebuffer();
                StickerInfoBean info = new StickerInfoBean(bitmap.getWidth(), bitmap.getHeight(), textureId, fb);
                stickerBeans.put(bean.imageName, info);
                // The bitmap is recycled once its pixels are in the texture; only the sizes and GL
                // objects are kept.
                BitmapUtil.recycleBitmap(bitmap);
            }
            remove.remove(bean.imageName);
        }
        for (String key : remove) {
            releaseSticker(key);
        }
    }

    public final void releaseAllStickers() {
        for (StickerInfoBean info : stickerBeans.values()) {
            // Entries with id -1 have nothing to delete, but clear still removes them.
            if (info.getTextureId() != -1) {
                GlUtil.deleteTexture(info.getTextureId());
                info.getGlFrameBuffer().release();
            }
        }
        stickerBeans.clear();
    }

    public final void releaseSticker(String key) {
        if (!stickerBeans.containsKey(key)) {
            return;
        }
        StickerInfoBean info = stickerBeans.get(key);
        // Only entries whose texture id is not -1 are removed; others stay in the map.
        if (info != null && info.getTextureId() != -1) {
            GlUtil.deleteTexture(info.getTextureId());
            info.getGlFrameBuffer().release();
            stickerBeans.remove(key);
        }
    }

    private void handleSync(RoundStickerInfo.StickerItemInfo itemInfo, Bitmap bitmap, Runnable onReady) {
        StickerInfoBean sticker = stickerBeans.get(itemInfo.stickerBean.imageName);
        if (sticker != null) {
            // A missing or invalid bitmap clears the sticker layer to transparent; a valid one is
            // uploaded into the layer's texture.
            if (!BitmapUtil.isBitmapValid(bitmap)) {
                sticker.getGlFrameBuffer().setup(sticker.getWidth(), sticker.getHeight());
                GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                sticker.getGlFrameBuffer().restoreFramebuffer();
            } else {
                GlUtil.uploadTexture(bitmap, sticker.getGlFrameBuffer().getTextureId(), true);
            }
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    // Writes the item's transformed texture into the sticker framebuffer and reads it back as a bitmap.
    private void handleApply(RoundStickerInfo.StickerItemInfo item, BitmapCallback callback) {
        // Returns without calling back when the input is incomplete; a missing sticker or texture
        // calls back with null instead.
        if (item == null || callback == null || item.stickerBean == null || item.matrixValues == null) {
            return;
        }
        StickerInfoBean sticker = stickerBeans.get(item.stickerBean.imageName);
        if (sticker == null) {
            callback.onBitmap(null);
            return;
        }
        if (!textureIds.containsKey(item.stickerBean.imageName)) {
            callback.onBitmap(null);
            return;
        }
        // Unlike computeOutput, the source here is the textureIds entry, drawn back through the
        // inverse of the item matrix.
        int stickerId = textureIds.get(item.stickerBean.imageName);
        float[] matrix = item.matrixValues.clone();
        framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
        GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
        float[] inverse = new float[16];
        Matrix.invertM(inverse, 0, matrix, 0);
        showFilter.draw(stickerId, inverse, null);
        int base = framebufferRing.getCurrentTexture();
        float[] flipMatrix = GlUtil.identityMatrix.clone();
        if (item.verticalFlip) {
            Matrix.scaleM(flipMatrix, 0, 1, -1, 1);
        }
        if (item.horizontalFlip) {
            Matrix.scaleM(flipMatrix, 0, -1, 1, 1);
        }
        framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
        GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
        showFilter.draw(base, flipMatrix, null);
        int transformed = framebufferRing.getCurrentTexture();
        // An eraser writes the transformed texture straight into the sticker layer with
        // drawWithOptions. Otherwise the layer and the transformed texture are blended in the ring
        // and copied back, since the layer cannot be read and written in one draw.
        if (item.eraser) {
            sticker.getGlFrameBuffer().setup(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            showFilter.drawWithOptions(transformed, null, null, false, true);
        } else {
            framebufferRing.acquire(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            blend2Filter.drawBlendWithFlags(sticker.getGlFrameBuffer().getTextureId(), transformed, true, true);
            int blended = framebufferRing.getCurrentTexture();
            sticker.getGlFrameBuffer().setup(sticker.getWidth(), sticker.getHeight());
            GLES20.glViewport(0, 0, sticker.getWidth(), sticker.getHeight());
            showFilter.draw(blended, null, null);
        }
        // The framebuffer is restored before the read, and the bitmap covers the full sticker
        // size.
        sticker.getGlFrameBuffer().restoreFramebuffer();
        Bitmap result = GlUtil.readBitmap(sticker.getGlFrameBuffer().getTextureId(), 0, 0, sticker.getWidth(), sticker.getHeight());
        callback.onBitmap(result);
    }

    private void handleSetEnabled(boolean enabled) {
        this.enabled = enabled;
        ensureHelpers();
    }

    /**
     * computeOutput reads this flag and clears it.
     */
    private void handleRequestReset() {
        needsReset = true;
    }

    private void handleSetLockedResult(boolean lockedResult) {
        this.lockedResult = lockedResult;
    }

    private void handleSetMirror(boolean mirror) {
        this.mirrorOutput = mirror;
    }

    private void handleSetRoundIndex(int index) {
        this.roundIndex = index;
    }

    private void handleSetRoundIndex2(int index) {
        this.roundIndex = index;
    }
}

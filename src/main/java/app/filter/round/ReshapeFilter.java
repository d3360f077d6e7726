/*
 * Renders an interactive warp over the frame. Strokes and moves are queued into a warp filter,
 * which is MeshWarpFilter or WarpFragmentFilter depending on FeatureGate. process draws the warped
 * input into maskTex and, when a sub-type is set, blends warpTex and maskTex under previewTex
 * through TwoInputMaskFilter. The warp state can be read as bytes with getData, compared with
 * originBytes (a snapshot taken when the warp filter is created) and restored from that snapshot.
 * Each texture field holds one reference and is replaced by recycle-then-assign. Setters go
 * through postToWorker or postToGlThread instead of writing fields directly.
 */
package app.filter.round;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.weltetec.xt.enums.Reshape;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundReshapeInfo;

import app.beauty.menu.FeatureGate;
import app.filter2.ShowFilter;
import image.reshape.MeshWarpFilter;
import image.reshape.TwoInputMaskFilter;
import image.reshape.WarpFilterBase;
import image.reshape.WarpFragmentFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.Arrays;

public class ReshapeFilter extends RenderPass {

    public WarpFilterBase reshapeNative;// 重塑形滤镜
    public TwoInputMaskFilter reshapeWarp;// 蒙版融合滤镜
    public ShowFilter reshapeData;// 显示滤镜
    /**
     * A value of -1 means no round. Without round info, process returns after refreshing maskTex.
     */
    public int roundId = -1;
    /**
     * A value of -1 means no sub-type. Otherwise it is passed as the first argument to reshapeData
     * draws for the preview mask and the refine overlay.
     */
    public int subType = -1;

    public TextureManager texPool;

    /**
     * Last result of the masked blend in updateWarpTexture; it is fed back as the source of the
     * next blend.
     */
    public GlTexture warpTex;
    /**
     * Input drawn through the warp filter by renderWarp.
     */
    public GlTexture maskTex;
    /**
     * Copy of the input made in process whenever its id differs from the input's.
     */
    public GlTexture baseTex;
    /**
     * Mask drawn by renderWarpMask; a cleared texture when the sub-type is -1.
     */
    public GlTexture previewTex;

    /**
     * Clone of the warp bytes taken when reshapeNative is created; it is cleared together with
     * reshapeNative.
     */
    public byte[] originBytes;

    /**
     * A stored value of 0 means no size has been seen yet, so the first size never counts as a
     * change.
     */
    public int lastWidth;
    public int lastHeight;

    public boolean refined;
    public boolean enabled;

    public ReshapeFilter(RenderContext renderer) {
        super(renderer);
    }

    /**
     * Records the new size on every call and reports a change only against an earlier nonzero
     * size. Sizes of 0x0 then 720x1280 give false, a following 1080x1920 gives true, and 1080x1920
     * again gives false.
     */
    public final boolean sizeChanged(int width, int height) {
        boolean changed = width != lastWidth || height != lastHeight;
        changed = changed && lastWidth != 0 && lastHeight != 0;
        lastWidth = width;
        lastHeight = height;
        return changed;
    }

    /**
     * Stores the id through the worker queue; queueSetRoundId does the same through the GL queue.
     */
    public void queueRoundId(final int id) {
        postToWorker(() -> setRoundIdSync(id));
    }

    private void setRoundIdSync(final int id) {
        this.roundId = id;
    }

    public void queueSetRoundId(final int id) {
        postToGlThread(() -> setRoundId(id));
    }

    private void setRoundId(final int id) {
        this.roundId = id;
    }

    /**
     * refined is also set by queueRefineMode through the GL queue; whichever task runs last wins.
     */
    public void queueRefined(final boolean refined) {
        postToWorker(() -> setRefined(refined));
    }

    private void setRefined(boolean refined) {
        this.refined = refined;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    // 释放纹理与形变数据
    public void releaseResources() {
        // Resetting subType stops process from taking the preview-blend path.
        if (subType != -1) {
            subType = -1;
        }
        if (warpTex != null) {
            warpTex.recycle();
            warpTex = null;
        }
        if (maskTex != null) {
            maskTex.recycle();
            maskTex = null;
        }
        if (baseTex != null) {
            baseTex.recycle();
            baseTex = null;
        }
        if (previewTex != null) {
            previewTex.recycle();
            previewTex = null;
        }
        // originBytes is dropped with the filter, so the next initResources takes a fresh
        // snapshot.
        if (reshapeNative != null) {
            reshapeNative.release();
            reshapeNative = null;
            originBytes = null;
        }
    }

    public void queueRefineMode(boolean refine) {
        postToGlThread(() -> {
            setRefineMode(refine);
        });
    }

    private void setRefineMode(boolean refine) {
        this.refined = refine;
    }

    public void updateWarpTexture(int width, int height) {
        // Nothing to blend until renderWarp has produced a mask.
        if (maskTex == null) {
            return;
        }
        if (reshapeWarp == null || texPool == null) {
            initResources();
        }

        // A missing or invalid preview is first filled with a cleared mask, because type -1 draws
        // nothing.
        if (previewTex == null || previewTex.getId() < 0) {
            renderWarpMask(-1, width, height);
        }

        GlTexture sourceTex;
        // Prefers the previous blend result, so successive blends build on each other; baseTex,
        // the input copy, is the fallback.
        if (warpTex != null && warpTex.getId() >= 0) {
            sourceTex = warpTex;
        } else {
            sourceTex = baseTex;
        }
        if (sourceTex == null) {
            return;
        }

        GlTexture resultTex = texPool.createTextureSized(width, height);
        texPool.bindOutput(resultTex);
        reshapeWarp.drawMasked(sourceTex.getId(), maskTex.getId(), previewTex.getId(), width, height);
        texPool.unbindFramebuffer();
        // The old warpTex is recycled only after drawMasked has read it as the source.
        if (warpTex != null) {
            warpTex.recycle();
        }
        warpTex = resultTex;

        // The preview is rebuilt for the current subType after the blend used the old one.
        renderWarpMask(subType, width, height);
    }

    /**
     * Clears a new texture to transparent black and, unless type is -1, draws type through
     * reshapeData. The result replaces previewTex.
     */
    public final void renderWarpMask(int type, int width, int height) {
        GlTexture tempTex = texPool.createTextureSized(width, height);
        texPool.bindOutput(tempTex);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (type != -1) {
            reshapeData.draw(type, null, null);
        }
        texPool.unbindFramebuffer();

        if (previewTex != null) {
            previewTex.recycle();
        }
        previewTex = tempTex;
    }

    public boolean isModified() {
        // Before the warp filter exists, getData returns null, which equals originBytes only when
        // that is null too.
        return !Arrays.equals(getData(), originBytes);
    }

    public void queueRestoreOrigin() {
        postToWorker(() -> restoreOrigin());
    }

    private void restoreOrigin() {
        // initResources creates reshapeNative together with its snapshot when they are missing.
        if (originBytes == null) {
            initResources();
        }
        // A clone is queued, so setWarpTexture never receives the snapshot array itself.
        byte[] retData = originBytes.clone();
        queueData(retData);
    }

    public void queueMove(PointF startPoint, float lastX, float lastY) {
        postToGlThread(() -> applyMove(startPoint, lastX, lastY));
    }

    private void applyMove(PointF startPoint, float lastX, float lastY) {
        // Moves that arrive before the warp filter exists are ignored.
        if (reshapeNative == null) {
            return;
        }
        reshapeNative.applyRotate(startPoint, lastX, lastY);
    }

    public void queueReshape(PointF startPoint, PointF touchPoint, Reshape reshape, float reshapeRadius) {
        postToWorker(() -> applyReshape(reshape, startPoint, touchPoint, reshapeRadius));
    }

    private void applyReshape(Reshape reshape, PointF startPoint, PointF touchPoint, float reshapeRadius) {
        if (reshapeNative == null) {
            return;
        }
        // Each listed constant maps to one stroke call as written; any other constant does
        // nothing.
        switch (reshape) {
            case RESHAPE:
                reshapeNative.applySmoothStroke(startPoint, touchPoint, reshapeRadius);
                break;
            case REFINE:
                reshapeNative.applyShrinkStroke(startPoint, touchPoint, reshapeRadius);
                break;
            case RESTORE:
                reshapeNative.applyPushStroke(startPoint, touchPoint, reshapeRadius);
                break;
        }
    }

    public boolean isDifferentFrom(byte[] maskData) {
        // A null argument counts as not different.
        return maskData != null && !Arrays.equals(maskData, originBytes);
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture currentTex = input.retain();
        if (!enabled) {
            return currentTex;
        }
        // baseTex is redrawn from the input whenever its id differs from the input's.
        if (baseTex == null || baseTex.getId() != currentTex.getId()) {
            GlTexture tempTex = texPool.createTextureSized(width, height);
            texPool.bindOutput(tempTex);
            reshapeData.draw(currentTex.getId(), null, null);
            texPool.unbindFramebuffer();
            if (baseTex != null) {
                baseTex.recycle();
            }
            baseTex = tempTex;
        }
        // Called once per enabled frame so that lastWidth and lastHeight follow every size.
        boolean changed = sizeChanged(width, height);
        RoundReshapeInfo roundReshapeInfo = RoundPool.getInstance().getRoundReshapeInfo(roundId);
        // On the first frame or after a resize, maskTex is drawn before any use, so
        // updateWarpTexture has a mask.
        if (maskTex == null || maskTex.getId() < 0 || changed) {
            renderWarp(currentTex.getId(), width, height);
        }
        // Without round info, the retained input is returned even though maskTex was refreshed.
        if (roundReshapeInfo == null) {
            return currentTex;
        }
        // On a resize, warpTex and previewTex are rebuilt at the new size.
        if (changed) {
            updateWarpTexture(width, height);
        }

        // Redrawn on every frame so maskTex reflects the strokes queued so far.
        renderWarp(currentTex.getId(), width, height);
        // The blend path needs a sub-type and ids above 0 for both warpTex and previewTex;
        // otherwise the plain warped image is drawn below.
        if (subType != -1 && warpTex != null && warpTex.getId() > 0 && previewTex != null && previewTex.getId() > 0) {
            GlTexture tempTex = texPool.createTextureSized(width, height);
            texPool.bindOutput(tempTex);
            reshapeWarp.drawMasked(warpTex.getId(), maskTex.getId(), previewTex.getId(), width, height);
            // With refined set, the sub-type overlay is drawn into the same target before
            // unbinding.
            if (refined) {
                reshapeData.drawWithOptions(subType, null, null, false, true);
            }
            texPool.unbindFramebuffer();
            currentTex.recycle();
            return tempTex;
        }
        GlTexture tempTex = texPool.createTextureSized(width, height);
        texPool.bindOutput(tempTex);
        reshapeData.draw(maskTex.getId(), null, null);
        if (subType != -1 && refined) {
            reshapeData.drawWithOptions(subType, null, null, false, true);
        }
        texPool.unbindFramebuffer();
        currentTex.recycle();
        return tempTex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (reshapeWarp != null) {
            reshapeWarp.release();
            reshapeWarp = null;
        }
        if (reshapeData != null) {
            reshapeData.release();
            reshapeData = null;
        }
        // Zeroing the size makes the first sizeChanged after re-initialization report no change.
        lastWidth = 0;
        lastHeight = 0;
        if (texPool != null) {
            texPool.releasePool();
            texPool = null;
        }
    }

    public void setEnabled(boolean enabled) {
        // Initialization also happens on the GL queue here, so enabling is one way reshapeNative,
        // reshapeWarp and reshapeData get created.
        postToGlThread(() -> applyEnabled(enabled));
    }

    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        initResources();
    }

    public byte[] getData() {
        if (reshapeNative != null) {
            return reshapeNative.readWarpedBytes();
        }
        return null;
    }

    public void queueData(byte[] data) {
        postToWorker(() -> applyData(data));
    }

    private void applyData(byte[] data) {
        if (reshapeNative != null) {
            // Null data restores a clone of the snapshot taken when the warp filter was created.
            data = data == null ? originBytes.clone() : data;
            reshapeNative.setWarpTexture(data);
        }
    }

    @Override
    public void setSize(int width, int height, int displayWidth, int displayHeight) {
        super.setSize(width, height, displayWidth, displayHeight);
        if (reshapeNative != null) {
            // The aspect ratio only reaches a warp filter that already exists.
            reshapeNative.setAspectRatio(new int[]{width, height});
        }
    }

    public final void renderWarp(int textureId, int width, int height) {
        // Creates the helpers if they are missing, then draws textureId through the warp filter
        // into a new texture that replaces maskTex.
        if (reshapeNative == null || texPool == null) {
            initResources();
        }
        GlTexture maskTexTmp = texPool.createTextureSized(width, height);
        texPool.bindOutput(maskTexTmp);
        reshapeNative.drawWithTexture(textureId);
        texPool.unbindFramebuffer();
        if (maskTex != null) {
            maskTex.recycle();
        }
        maskTex = maskTexTmp;
    }

    public final void initResources() {
        if (reshapeNative == null) {
            // The variant is chosen once, when the filter is created: MeshWarpFilter when
            // FeatureGate.isAlwaysEnabled is true, otherwise WarpFragmentFilter.
            if (FeatureGate.isAlwaysEnabled()) {
                reshapeNative = new MeshWarpFilter();
            } else {
                reshapeNative = new WarpFragmentFilter();
            }
            // The snapshot is a clone, so later reads of the warp bytes cannot alter it.
            originBytes = reshapeNative.readWarpedBytes().clone();
        }
        if (reshapeWarp == null) {
            reshapeWarp = new TwoInputMaskFilter();
        }
        if (reshapeData == null) {
            reshapeData = new ShowFilter();
        }
        texPool = renderer.getTextureManager();
    }
}

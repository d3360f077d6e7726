/*
 * Applies a radial blur at each listed spot of the current round and can also replace the incoming
 * frame with an external texture. process reads the spot list for roundIndex from RoundPool,
 * either from the beauty info or from the acne info depending on beautyMode, and blurs the spots
 * one after another. Each result is copied into lastAcneResult and its entry id is kept in
 * lastAcneId. In manualMode, with a cache present, only the newest entry is blurred onto that
 * copy, or the copy is reused as is. Setters post their changes to the worker or GL thread, and
 * resetRoundIndex also creates the passes.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.image.RoundAcneInfo;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.beauty.face2.RadialBlurProgram;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.List;

public class RoundAcneFilter extends RenderPass {
    public RadialBlurProgram acneMask;
    public ShowFilter blendPass;
    public TextureManager framePool;
    /**
     * -1 means no round; while negative, process returns the input untouched.
     */
    public int roundIndex = -1;
    /**
     * Owned by this filter: a copy of the latest blur result, released when it is replaced or
     * cleared.
     */
    public GlTexture lastAcneResult;
    public long lastAcneId = -1;
    public boolean manualMode = false;

    /**
     * Raw GL texture id, -1 when unset; releaseAcneTexture deletes it and resets it to -1.
     */
    public int acneTextureId = -1;
    public final boolean beautyMode;

    public RoundAcneFilter(RenderContext rc, boolean beautyMode) {
        super(rc);
        this.beautyMode = beautyMode;
    }

    @Override
    public GlTexture process(GlTexture input, int originWidth, int originHeight) {
        // Retained so every return path hands back one reference for the caller; each replacement
        // below releases the previous chain before reassigning it.
        GlTexture chain = input.retain();

        if (roundIndex < 0) {
            return chain;
        }

        // When set, the frame is replaced by this texture drawn flipped vertically at originWidth
        // x originHeight, and the input reference is dropped.
        if (this.acneTextureId != -1) {
            GlTexture acneTexture = this.framePool.createTextureSized(originWidth, originHeight);
            {
                this.framePool.bindOutput(acneTexture);
                this.blendPass.draw(acneTextureId, GlUtil.flipYMatrix, null);
                this.framePool.unbindFramebuffer();
            }
            chain.release();
            chain = acneTexture;
        }

        RoundAcneInfo roundAcneInfo;
        if (beautyMode) {
            RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(this.roundIndex);
            roundAcneInfo = roundBeautyInfo == null ? null : roundBeautyInfo.roundAcneInfo;
        } else {
            roundAcneInfo = RoundPool.getInstance().getRoundAcneInfo(this.roundIndex);
        }
        // A missing info or an empty list returns the chain unchanged, which may already be the
        // redrawn external texture.
        List<RoundAcneInfo.ManualAcne> acneInfoBeans = roundAcneInfo == null ? null : roundAcneInfo.getAcneInfoBeans();
        if (acneInfoBeans == null || acneInfoBeans.isEmpty()) {
            return chain;
        }

        // Full replay: each entry blurs the previous result, so list order is blur order; with
        // three entries the chain runs input, then A, B and C, and the cache ends as a copy of C
        // with lastAcneId set to the third entry's id.
        if (lastAcneResult == null || lastAcneResult.id() == -1 || !manualMode) {
            // 需要处理多个acne
            for (RoundAcneInfo.ManualAcne bean : acneInfoBeans) {
                GlTexture acneResult = applyAcne(chain, bean, originWidth, originHeight, roundAcneInfo.iResolution);
                {
                    chain.release();
                    // Copied rather than retained, so the cache is a separate texture from the one
                    // returned down the chain.
                    storeAcneResult(acneResult, originWidth, originHeight);
                    chain = acneResult;
                }
            }
        } else {
            // 只处理最后一个acne
            RoundAcneInfo.ManualAcne bean = acneInfoBeans.get(acneInfoBeans.size() - 1);
            // Example: the cache holds entries 1 to 3 with lastAcneId 3; adding entry 4 blurs it
            // onto the cache, and the next frame sees id 4 again and reuses the cache.
            if (lastAcneId != bean.id) {
                // 之前没有处理过
                GlTexture acneResult = applyAcne(lastAcneResult, bean, originWidth, originHeight, roundAcneInfo.iResolution);
                {
                    // The current chain is dropped here because the blur was applied to the cache,
                    // not to it.
                    chain.release();
                    storeAcneResult(acneResult, originWidth, originHeight);
                    chain = acneResult;
                }
            } else {
                // 使用上次的缓存
                chain.release();
                // Retained so the cache keeps its own reference while the caller releases the
                // returned one.
                chain = lastAcneResult.retain();
            }
        }


        return chain;
    }


    /**
     * Draws input through blendPass with default matrices into a new texture and swaps it in as
     * the cache; the input reference is left to the caller.
     */
    public final void storeAcneResult(GlTexture input, int originWidth, int originHeight) {
        GlTexture acneTexture = this.framePool.createTextureSized(originWidth, originHeight);
        {
            this.framePool.bindOutput(acneTexture);
            this.blendPass.draw(input.id(), null, null);
            this.framePool.unbindFramebuffer();
        }
        if (this.lastAcneResult != null) {
            this.lastAcneResult.release();
        }
        this.lastAcneResult = acneTexture;
    }

    @Override
    public void onRelease() {
        // Releases the programs, the cache, the external texture and finally the pool; every field
        // is nulled or reset so a later initPasses can rebuild them.
        super.onRelease();
        if (acneMask != null) {
            acneMask.release();
            acneMask = null;
        }
        clearLastAcne();

        if (blendPass != null) {
            blendPass.release();
            blendPass = null;
        }

        releaseAcneTexture();

        if (framePool != null) {
            framePool.releasePool();
            framePool = null;
        }
    }

    public final void releaseAcneTexture() {
        if (acneTextureId != -1) {
            GlUtil.deleteTexture(acneTextureId);
            acneTextureId = -1;
        }
    }

    /**
     * Side effect: records bean.id in lastAcneId, which the manual branch of process compares
     * against.
     */
    public final GlTexture applyAcne(GlTexture input, RoundAcneInfo.ManualAcne bean, int originWidth, int originHeight,float iResolution) {
        GlTexture acneResult = this.framePool.createTextureSized(originWidth, originHeight);
        {
            this.framePool.bindOutput(acneResult);
            this.acneMask.drawRadialBlur(input.id(), bean.center, bean.radius * 1f,iResolution);
            this.framePool.unbindFramebuffer();
            lastAcneId = bean.id;
        }
        return acneResult;
    }


    /**
     * Programs are created only when null, but a fresh framePool is obtained on each call.
     */
    public final void initPasses() {
        if (acneMask == null) {
            acneMask = new RadialBlurProgram();
        }
        if (blendPass == null) {
            blendPass = new ShowFilter();
        }
        framePool = GlResources.obtainTextureManager();
    }

    /**
     * Runs on the worker and does not create the passes; resetRoundIndex does both on the GL
     * thread.
     */
    public void setRoundIndex(int index) {
        postToWorker(() -> {
            this.roundIndex = index;
        });
    }

    public void resetRoundIndex(int index) {
        postToGlThread(() -> {
            this.roundIndex = index;
            initPasses();
        });
    }

    /**
     * Resetting the id together with the cache forces the next process call into a full replay.
     */
    public void clearLastAcne() {
        if (lastAcneResult != null) {
            lastAcneResult.release();
            lastAcneResult = null;
        }
        lastAcneId = -1;
    }

    /**
     * Takes effect on the worker; when false, process replays every entry on each frame.
     */
    public void setManualMode(boolean manualMode) {
        postToWorker(() -> {
            this.manualMode = manualMode;
        });
    }
}

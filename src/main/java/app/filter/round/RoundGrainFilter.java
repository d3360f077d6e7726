/*
 * Adds film grain to the frame using the grain settings stored for the current round. process
 * returns the input unchanged when bypassed, when no round is set, when the round has no grain
 * settings, when the grain assets are not downloaded, or when the settings are not marked as
 * adjusted. When a target size is set, the frame is drawn at that size, grain is applied there and
 * the result is drawn back to the original size, so the grain scale follows the target size.
 * setRoundIndex and setRoundAndSize create the passes in the same task that sets the index.
 */
package app.filter.round;

import app.gl.GlResources;
import android.util.Size;

import com.weltetec.xt.model.image.RoundGrainInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.filter2.ShowFilter;
import app.filter.tone.ProGrainFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class RoundGrainFilter extends BaseFilter {
    public ShowFilter colorPass;
    public ProGrainFilter grainPass;
    public boolean bypass;
    public TextureManager framePool;

    public int roundIndex = -1;
    /**
     * -1 means no target size; the resize path runs only when both values are positive.
     */
    public int targetWidth = -1;
    public int targetHeight = -1;

    public RoundGrainFilter(RenderContext rc) {
        super(rc);
    }

    @Override
    public GlTexture process(GlTexture input, int originWidth, int originHeight) {
        // Retained so each early return still gives the caller its own reference.
        GlTexture chain = input.retain();
        if (bypass) {
            return chain;
        }
        if (this.roundIndex < 0) {
            return chain;
        }

        RoundGrainInfo grainRound = RoundPool.getInstance().getGrainRound(roundIndex);
        if (grainRound == null || grainRound.getGrainParam() == null) {
            return chain;
        }

        // Grain needs the downloaded GRAIN assets; until then the frame passes through.
        if (!AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.GRAIN)) {
            return chain;
        }

        RoundGrainInfo.GrainParam grainParam = grainRound.getGrainParam();
        if (!grainParam.isAdjust()) {
            return chain;
        }

        // 计算一下尺寸
        int rotateWidth = originWidth;
        int rotateHeight = originHeight;
        boolean performRotate = false;
        // Example: origin 4000x3000 with target 2000x1500 draws to 2000x1500, adds grain at
        // 2000x1500 and draws back to 4000x3000.
        if (targetWidth > 0 && targetHeight > 0) {
            performRotate = true;
            rotateWidth = targetWidth;
            rotateHeight = targetHeight;
        }

        // 先绘制到目标尺寸
        if (performRotate) {
            GlTexture rotateTexture = this.framePool.createTextureSized(rotateWidth, rotateHeight);
            {
                this.framePool.bindOutput(rotateTexture);
                // Identity matrices leave orientation unchanged, so this draw only changes the
                // texture size.
                this.colorPass.draw(chain.id(), GlUtil.identityMatrix, GlUtil.identityMatrix);
                this.framePool.unbindFramebuffer();
            }
            chain.release();
            chain = rotateTexture;
        }

        // process grain
        GlTexture grainTexture = this.framePool.createTextureSized(rotateWidth, rotateHeight);
        {
            this.framePool.bindOutput(grainTexture);
            // Parameters are packed in the order intensity, size, highlight, rough, and the
            // working size, not the origin size, is passed.
            this.grainPass.draw(chain.id(), new float[]{
                    grainParam.intensity, grainParam.size, grainParam.highlight, grainParam.rough},
                    rotateWidth, rotateHeight);
            this.framePool.unbindFramebuffer();
        }
        chain.release();
        chain = grainTexture;

        // Restores the origin size so later passes receive the same dimensions as the input.
        if (performRotate) {
            GlTexture rotateTexture = this.framePool.createTextureSized(originWidth, originHeight);
            {
                this.framePool.bindOutput(rotateTexture);
                this.colorPass.draw(chain.id(), GlUtil.identityMatrix, GlUtil.identityMatrix);
                this.framePool.unbindFramebuffer();
            }
            chain.release();
            chain = rotateTexture;
        }

        return chain;
    }

    @Override
    public void onRelease() {
        // Releases both programs and returns the texture pool.
        super.onRelease();
        if (colorPass != null) {
            colorPass.release();
            colorPass = null;
        }
        if (grainPass != null) {
            grainPass.release();
            grainPass = null;
        }
        if (framePool != null) {
            framePool.releasePool();
        }
    }

    public final void initPasses() {
        if (colorPass == null) {
            colorPass = new ShowFilter();
        }
        if (grainPass == null) {
            grainPass = new ProGrainFilter();
        }
        // Obtains a fresh pool on every call, while the programs are created only once.
        framePool = GlResources.obtainTextureManager();
    }

    /**
     * Creates the passes as well. process needs colorPass, grainPass and framePool whenever
     * roundIndex is non-negative.
     */
    public void setRoundIndex(int index) {
        postToWorker(() -> {
            initPasses();
            this.roundIndex = index;
        });
    }

    /**
     * Runs on the GL thread; a null size clears the target so grain is applied at the frame's own
     * size.
     */
    public void setRoundAndSize(int index, Size size) {
        postToGlThread(() -> {
            initPasses();
            this.roundIndex = index;
            if (size != null) {
                this.targetWidth = size.getWidth();
                this.targetHeight = size.getHeight();
            } else {
                this.targetWidth = -1;
                this.targetHeight = -1;
            }
        });
    }

    /**
     * Applied on the GL thread, so it takes effect from the next frame processed there.
     */
    public void setBypass(boolean bypass) {
        postToGlThread(() -> {
            this.bypass = bypass;
        });
    }
}

/*
 * Applies the HSL adjustment stored for the current round as one full-size pass. process returns
 * the input unchanged when bypassed, when no round is set or when the round reports no effect;
 * otherwise it loads the round's values into hslFilter and draws into a new texture from the pool.
 * Both index setters create the passes before setting the index.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.image.RoundHSLInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter2.ShowFilter;
import app.filter.hsl.HslFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class RoundHslFilter extends BaseFilter {
    public ShowFilter colorPass;
    public HslFilter hslFilter;
    public boolean bypass;
    public TextureManager framePool;

    public int roundIndex = -1;

    public RoundHslFilter(RenderContext rc) {
        super(rc);
    }

    @Override
    public GlTexture process(GlTexture input, int originWidth, int originHeight) {
        // Retained so each early return still hands the caller a reference of its own.
        GlTexture chain = input.retain();
        if (bypass) {
            return chain;
        }
        if (this.roundIndex < 0) {
            return chain;
        }

        RoundHSLInfo hslRound = RoundPool.getInstance().getHSLRound(this.roundIndex);
        // A round without an effect skips the extra full-size draw entirely.
        if (hslRound == null || !hslRound.hasEffect()) {
            return chain;
        }

        // apply hsl
        this.hslFilter.setParams(hslRound.hslValue);
        GlTexture hslTexture = this.framePool.createTextureSized(originWidth, originHeight);
        {
            this.framePool.bindOutput(hslTexture);
            this.hslFilter.draw(chain.id());
            this.framePool.unbindFramebuffer();
        }
        chain.release();
        chain = hslTexture;

        return chain;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (colorPass != null) {
            colorPass.release();
            colorPass = null;
        }
        if (hslFilter != null) {
            hslFilter.release();
            hslFilter = null;
        }
        // Releases both programs and returns the texture pool.
        if (framePool != null) {
            framePool.releasePool();
        }
    }

    public final void initPasses() {
        if (colorPass == null) {
            colorPass = new ShowFilter();
        }
        if (hslFilter == null) {
            hslFilter = new HslFilter();
        }
        // A new pool is obtained on each call; the programs are created only once.
        framePool = GlResources.obtainTextureManager();
    }

    public void setRoundIndex(int index) {
        // Creates the passes first. process needs hslFilter and framePool once roundIndex is
        // non-negative, so both are set in the same task.
        postToWorker(() -> {
            initPasses();
            this.roundIndex = index;
        });
    }

    /**
     * Does the same as setRoundIndex, but on the GL thread.
     */
    public void queueRoundIndex(int index) {
        postToGlThread(() -> {
            initPasses();
            this.roundIndex = index;
        });
    }

    public void setBypass(boolean bypass) {
        postToGlThread(() -> {
            this.bypass = bypass;
        });
    }

}

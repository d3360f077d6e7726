/*
 * Smooths wrinkles with FineSkinFilter for the current round when the filter is enabled. The
 * wrinkle settings come from the round's beauty info in beautyMode, or straight from RoundPool
 * otherwise. Both branches need an intensity above zero, a non-empty list and a wrinkle index
 * before calling the smoothing pass with this filter's pool. setEnabled creates the passes on the
 * GL thread, and setSize keeps the smoothing pass sized to the output.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundWrinkleInfo;

import app.filter.face.FineSkinFilter;
import app.filter2.GaussianBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class RoundWrinkleFilter extends RenderPass {
    public FineSkinFilter smoothPass;
    public TextureManager framePool;
    public GaussianBlurFilter auxPass;

    public int roundIndex = -1;
    /**
     * Gates all processing; setEnabled also builds the passes on the GL thread.
     */
    public boolean enabled;
    /**
     * Passed to smoothPass.process; -1 skips smoothing.
     */
    public int wrinkleIndex = -1;
    public final boolean beautyMode;


    public RoundWrinkleFilter(RenderContext rc, boolean beautyMode) {
        super(rc);
        this.beautyMode = beautyMode;
    }

    @Override
    public GlTexture process(GlTexture input, int originWidth, int originHeight) {
        // Retained so every return path gives the caller one reference.
        GlTexture chain = input.retain();

        if (!enabled) {
            return chain;
        }

        if (beautyMode) {

            RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundIndex);
            if (roundBeautyInfo == null) {
                return chain;
            }

            RoundWrinkleInfo roundWrinkleInfo = roundBeautyInfo.roundWrinkleInfo;
            // 是否有效果
            if (roundWrinkleInfo == null
                    || !(roundWrinkleInfo.intensity > 0)
                    || roundWrinkleInfo.wrinkleInfoBeans.isEmpty()) {
                return chain;
            }
            // -1 means no wrinkle index has been supplied yet, or onRelease has reset it.
            if (wrinkleIndex == -1) {
                return chain;
            }
            // The pool is handed over on each frame so smoothPass draws into this filter's
            // textures.
            smoothPass.setFramePool(framePool);
            GlTexture output = smoothPass.process(chain, wrinkleIndex, originWidth, originHeight, roundBeautyInfo.roundWrinkleInfo.intensity);
            {
                chain.release();
                chain = output;
            }

        } else {
            //非美颜模式
            RoundWrinkleInfo roundWrinkleInfo = RoundPool.getInstance().getRoundWrinkleInfo(roundIndex);
            // 是否有效果
            if (roundWrinkleInfo == null
                    || !(roundWrinkleInfo.intensity > 0)
                    || roundWrinkleInfo.wrinkleInfoBeans.isEmpty()) {
                return chain;
            }
            if (wrinkleIndex == -1) {
                return chain;
            }
            // Same call as the beauty branch, with intensity taken from the directly looked-up
            // info.
            smoothPass.setFramePool(framePool);
            GlTexture output = smoothPass.process(chain, wrinkleIndex, originWidth, originHeight, roundWrinkleInfo.intensity);
            {
                chain.release();
                chain = output;
            }
        }

        return chain;
    }

    @Override
    public void setSize(int outWidth, int outHeight, int inWidth, int inHeight) {
        // The smoothing pass follows the output size here, while initPasses sizes it from the
        // input size when it is created.
        super.setSize(outWidth, outHeight, inWidth, inHeight);
        if (smoothPass != null) {
            smoothPass.resize(outWidth, outHeight);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Resetting the index makes process pass frames through until a new index is supplied.
        if (wrinkleIndex != -1) {
            wrinkleIndex = -1;
        }
        if (smoothPass != null) {
            smoothPass.release();
            smoothPass = null;
        }
        if (auxPass != null) {
            auxPass.release();
            auxPass = null;
        }
        if (framePool != null) {
            framePool.releasePool();
            framePool = null;
        }
    }

    public final void initPasses() {
        // This guard means repeated setEnabled calls create the passes and pool only once.
        // onRelease nulls smoothPass, so the next call recreates them.
        if (smoothPass != null) {
            return;
        }

        smoothPass = new FineSkinFilter();
        // Uses the input size last stored by setSize.
        smoothPass.resize(this.inWidth, this.inHeight);
        auxPass = new GaussianBlurFilter();


        // The pool is obtained only when the passes are created, since the guard above returns
        // early otherwise.
        framePool = GlResources.obtainTextureManager();
    }

    public void setRoundIndex(int roundIndex) {
        postToWorker(() -> {
            this.roundIndex = roundIndex;
        });
    }

    /**
     * Same as setRoundIndex, but the change runs on the GL thread instead of the worker.
     */
    public void queueRoundIndex(int roundIndex) {
        postToGlThread(() -> {
            this.roundIndex = roundIndex;
        });
    }

    public void setWrinkleIndex(int wrinkleIndex) {
        // Assigned on the calling thread directly, unlike the other setters, which post their
        // changes.
        this.wrinkleIndex = wrinkleIndex;
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> {
            this.enabled = enabled;
            initPasses();
        });
    }

}

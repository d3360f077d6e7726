/*
 * Applies the even-tone pass for a round as a RenderPass that works on raw texture ids.
 * computeOutput takes its settings from the round's beauty info when beautyMode is set, or from
 * the round's even info otherwise. It runs evenFilter only when the intensity is positive and a
 * manual texture id has been set. evenFilter is created when the pass is enabled through
 * setEvenEnabledAsync, on the GL thread.
 */
package app.filter.round;

import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundEvenInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter.face.FacePipeline;
import app.gl.effect2.Bounds;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class EvenNode extends RenderPass {

    public FacePipeline evenFilter;

    public int roundIndex = -1;
    /**
     * Texture id handed to evenFilter. A value of -1 disables the pass.
     */
    public int manualEvenIndex = -1;
    public boolean evenEnabled;
    /**
     * Fixed at construction. It selects which RoundPool record supplies the settings.
     */
    public final boolean beautyMode;

    public EvenNode(RenderContext renderHost, boolean beautyMode) {
        super(renderHost);
        this.beautyMode = beautyMode;
    }

    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    private void resetAndSetRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    /**
     * Enabling creates the filter. Disabling keeps it until onRelease.
     */
    private void setEvenEnabled(boolean enabled) {
        this.evenEnabled = enabled;
        if (enabled) {
            ensureFilter();
        }
    }

    @Override
    public int computeOutput(int srcTexture, int dstW, int dstH) {
        // The returned id may be the same as srcTexture.
        if (!evenEnabled) {
            return srcTexture;
        }
        RoundEvenInfo roundEvenInfo = null;
        if (beautyMode) {
            RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundIndex);
            if (roundBeautyInfo != null && roundBeautyInfo.roundEvenInfo != null) {
                RoundEvenInfo evenInfo = roundBeautyInfo.roundEvenInfo;
                if (evenInfo.intensity > 0) {
                    roundEvenInfo = roundBeautyInfo.roundEvenInfo;
                }
            }
        } else {
            roundEvenInfo = RoundPool.getInstance().getRoundEvenInfo(roundIndex);
            // Written as !(intensity > 0), so a NaN intensity is rejected along with zero and
            // negative values.
            if (roundEvenInfo != null && !(roundEvenInfo.intensity > 0)) {
                roundEvenInfo = null;
            }
        }

        int tex = srcTexture;
        if (roundEvenInfo != null && manualEvenIndex != -1) {
            tex = evenFilter.render(tex, manualEvenIndex, dstW, dstH, roundEvenInfo.intensity);
        }
        return tex;
    }

    @Override
    public void setSize(int width, int height, int viewWidth, int viewHeight) {
        super.setSize(width, height, viewWidth, viewHeight);
        if (evenFilter != null) {
            evenFilter.resize(width, height);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (manualEvenIndex != -1) {
            manualEvenIndex = -1;
        }
        if (evenFilter != null) {
            evenFilter.release();
            evenFilter = null;
        }
    }

    public final void ensureFilter() {
        if (evenFilter == null) {
            // Sized from the input when first created. setSize resizes it after that.
            Bounds bounds = new Bounds();
            bounds.x = inWidth;
            bounds.y = inHeight;
            bounds.width = inWidth;
            bounds.height = inHeight;
            evenFilter = new FacePipeline(bounds);
        }
    }

    public void setRoundIndexAsync(int roundIndex) {
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    /**
     * Differs from setRoundIndexAsync only in posting to the GL thread instead of the worker.
     */
    public void resetAndSetRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> resetAndSetRoundIndex(roundIndex));
    }

    public void setManualEvenIndex(int index) {
        manualEvenIndex = index;
    }

    public void setEvenEnabledAsync(boolean enabled) {
        postToGlThread(() -> setEvenEnabled(enabled));
    }
}

/*
 * Applies skin smoothing for a round to GlTextures. The settings come from the round's beauty info
 * in beautyMode, or from its own smooth info otherwise, and are used only when the intensity is
 * positive and the bean list is not empty. Each private setter creates the renderer and fetches
 * smoothTarget from the renderer again. process runs FaceEffectRenderer at half the output size
 * with the manual texture id.
 */
package app.filter.round;

import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSmoothInfo;

import app.filter.face.FaceEffectRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class SmoothNode extends RenderPass {
    public TextureManager smoothTarget;

    public FaceEffectRenderer smoothFilter;
    public boolean smoothEnabled;
    public final boolean beautyMode;

    public int roundIndex = -1;
    /**
     * -1 skips smoothing even when the round's settings are active.
     */
    public int manualSmoothIndex = -1;

    public SmoothNode(RenderContext renderHost, boolean beautyMode) {
        super(renderHost);
        this.beautyMode = beautyMode;
    }
    
    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
        ensureRenderers();
    }
    
    private void resetAndSetRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
        ensureRenderers();
    }
    
    private void setSmoothEnabled(boolean enabled) {
        this.smoothEnabled = enabled;
        ensureRenderers();
    }

    @Override
    public GlTexture process(GlTexture input, int dstW, int dstH) {
        // Retained so that every path returns one reference for the caller to release.
        GlTexture tex = input.retain();
        if (!smoothEnabled) {
            return tex;
        }
        RoundSmoothInfo roundSmoothInfo = null;
        if (beautyMode) {
            RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundIndex);
            if (roundBeautyInfo != null && roundBeautyInfo.roundSmoothInfo != null) {
                RoundSmoothInfo smoothInfo = roundBeautyInfo.roundSmoothInfo;
                if (smoothInfo.intensity > 0 && !smoothInfo.smoothInfoBeans.isEmpty()) {
                    roundSmoothInfo = roundBeautyInfo.roundSmoothInfo;
                }
            }
        } else {
            roundSmoothInfo = RoundPool.getInstance().getRoundSmoothInfo(roundIndex);
            // A NaN intensity also fails the > 0 test, so it clears the settings.
            if (roundSmoothInfo != null
                    && (!(roundSmoothInfo.intensity > 0) || roundSmoothInfo.smoothInfoBeans.isEmpty())) {
                roundSmoothInfo = null;
            }
        }
        if (roundSmoothInfo != null && manualSmoothIndex != -1) {
            // The pool is set on every call because ensureRenderers can replace smoothTarget.
            smoothFilter.setFramePool(smoothTarget);
            // Half the output size, so 720x1280 gives 360x640.
            smoothFilter.setSize(dstW / 2f, dstH / 2f);
            GlTexture glTexture = smoothFilter.process(tex, manualSmoothIndex, dstW, dstH, roundSmoothInfo.intensity);
            // The retained input is dropped once the smoothed texture replaces it.
            tex.release();
            tex = glTexture;
        }
        return tex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (manualSmoothIndex != -1) {
            manualSmoothIndex = -1;
        }
        if (smoothFilter != null) {
            smoothFilter.release();
            smoothFilter = null;
        }
        if (smoothTarget != null) {
            smoothTarget.release();
            smoothTarget = null;
        }
    }

    public final void ensureRenderers() {
        if (smoothFilter == null) {
            smoothFilter = new FaceEffectRenderer();
        }
        // Reassigned on every call, so after onRelease nulls it, the next setter fetches it again.
        smoothTarget = renderer.getTextureManager();
    }

    public void setRoundIndexAsync(int roundIndex) {
        postToWorker(() -> setRoundIndex(roundIndex));
    }
    
    public void resetAndSetRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> resetAndSetRoundIndex(roundIndex));
    }
    
    public void setManualSmoothIndex(int index) {
        manualSmoothIndex = index;
    }
    
    public void setSmoothEnabledAsync(boolean enabled) {
        postToGlThread(() -> setSmoothEnabled(enabled));
    }
}

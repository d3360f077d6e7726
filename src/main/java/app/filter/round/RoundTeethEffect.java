/*
 * Applies teeth whitening to a frame. process reads a RoundTeethInfo from RoundPool, either nested
 * in a RoundBeautyInfo or stored directly depending on beautyMode, and runs TeethWhitenFilter with
 * its intensity and a mask texture given through setMaskTextureId. The filter and the texture pool
 * it draws from are created together in ensureRenderer, which runs whenever setEnabledAsync's task
 * sets the enabled flag, so process only gets past its first check after that. Every other case
 * returns the retained input unchanged.
 */
package app.filter.round;

import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundTeethInfo;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter.face.TeethWhitenFilter;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class RoundTeethEffect extends RenderPass {
    public final boolean beautyMode;
    public TeethWhitenFilter beautyRenderer;
    public TextureManager teethBuffer;

    public int beautyIndex = -1;
    public int maskTextureId = -1;
    public boolean enabled;

    public RoundTeethEffect(RenderContext env, boolean beautyMode) {
        super(env);
        this.beautyMode = beautyMode;
    }

    public void setBeautyIndexAsync(int index) {
        postToWorker(() -> applyBeautyIndex(index));
    }

    private void applyBeautyIndex(int index) {
        this.beautyIndex = index;
    }

    public void setBeautyIndexSync(int index) {
        postToGlThread(() -> storeBeautyIndex(index));
    }

    private void storeBeautyIndex(int index) {
        this.beautyIndex = index;
    }

    public void setMaskTextureId(int maskTextureId) {
        this.maskTextureId = maskTextureId;
    }

    public void setEnabledAsync(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        ensureRenderer();
    }

    public final void ensureRenderer() {
        if (beautyRenderer != null) {
            return;
        }
        beautyRenderer = new TeethWhitenFilter();
        teethBuffer = renderer.getTextureManager();
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // Retained so the pass-through paths can return it directly; the filter path releases it
        // after producing a new texture.
        GlTexture result = texture.retain();
        if (!enabled) {
            return result;
        }
        if (beautyIndex == -1) {
            return result;
        }
        RoundTeethInfo info = null;
        if (beautyMode) {
            RoundBeautyInfo beauty = RoundPool.getInstance().getRoundBeautyInfo(beautyIndex);
            if (beauty != null) {
                info = beauty.roundTeethInfo;
            }
        } else {
            info = RoundPool.getInstance().getRoundTeethInfo(beautyIndex);
        }
        // Zero or negative intensity, or no mask yet, skips the filter; e.g. intensity 0.0 returns
        // the input unchanged.
        if (info == null || info.intensity <= 0.0f || maskTextureId == -1) {
            return result;
        }
        beautyRenderer.setFramePool(teethBuffer);
        GlTexture output = beautyRenderer.process(result, maskTextureId, width, height, info.intensity);
        result.release();
        return output;
    }

    @Override
    public void setSize(int materialWidth, int materialHeight, int layoutWidth, int layoutHeight) {
        super.setSize(materialWidth, materialHeight, layoutWidth, layoutHeight);
        // Before ensureRenderer runs there is nothing to resize, and a filter created later gets
        // no size from this call.
        if (beautyRenderer != null) {
            beautyRenderer.resize(materialWidth, materialHeight);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Only forgets the mask id; no texture is deleted here, so setMaskTextureId must be called
        // again before whitening resumes.
        if (maskTextureId != -1) {
            maskTextureId = -1;
        }
        if (beautyRenderer != null) {
            beautyRenderer.release();
            beautyRenderer = null;
        }
        if (teethBuffer != null) {
            teethBuffer.releasePool();
            teethBuffer = null;
        }
    }
}

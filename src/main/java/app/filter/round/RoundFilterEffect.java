/*
 * Runs one filter step in a render pipeline: process takes an input texture and, when the
 * RoundPool filter entry at filterIndex is set, downloaded and has nonzero progress, returns that
 * filter's rendered output, otherwise the input passed through. The setters put their assignments
 * inside lambdas given to postToWorker or postToGlThread, so fields change only when those tasks
 * run. gpuContext is assigned only by setFilterIndexSync, and process passes input through while
 * it is null, so that setter must run before any filtering happens.
 */
package app.filter.round;

import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.model.image.RoundFilterInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter.effect.FilterRenderer;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.config.FilterResources;

public class RoundFilterEffect extends RenderPass {
    public TextureManager gpuContext;
    public FilterRenderer filterEffect;
    public int filterIndex = -1;
    public boolean bypass;
    public boolean frozen;

    public RoundFilterEffect(RenderContext env) {
        super(env);
    }

    public void setFilterIndexAsync(int index) {
        postToWorker(() -> applyFilterIndex(index));
    }

    private void applyFilterIndex(int index) {
        this.filterIndex = index;
    }

    public void setFilterIndexSync(int index) {
        postToGlThread(() -> applyFilterIndexAndContext(index));
    }

    private void applyFilterIndexAndContext(int index) {
        this.gpuContext = renderer.getTextureManager();
        this.filterIndex = index;
    }

    public void setBypassSync(boolean bypass) {
        postToGlThread(() -> setBypass(bypass));
    }

    private void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public void setFrozenSync(boolean frozen) {
        postToGlThread(() -> setFrozen(frozen));
    }

    private void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // Every return path hands back a texture the caller owns: either this retained reference,
        // or the filter output after this retain is released.
        GlTexture result = texture.retain();
        if (bypass || frozen || gpuContext == null) {
            return result;
        }
        RoundFilterInfo info = RoundPool.getInstance().getRoundFilterInfo(filterIndex);
        if (info == null || info.getFilterBean() == null || info.progress == 0.0f) {
            return result;
        }
        FilterBean filterBean = info.getFilterBean();
        if (!FilterResources.isDownloaded(filterBean)) {
            return result;
        }
        // Created on first use with gpuContext and kept across frames until onRelease.
        if (filterEffect == null) {
            filterEffect = new FilterRenderer(gpuContext, false);
        }
        filterEffect.setFilter(filterBean, info.progress, 0L);
        GlTexture output = filterEffect.renderFilter(result, width, height);
        result.release();
        return output;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (filterEffect != null) {
            filterEffect.release();
            filterEffect = null;
        }
        // The pool is released after the renderer that drew from it.
        if (gpuContext != null) {
            gpuContext.releasePool();
            gpuContext = null;
        }
    }
}

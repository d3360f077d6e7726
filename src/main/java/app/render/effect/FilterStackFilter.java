/*
 * Runs the filter edits active at timeUs over a frame one after another, with each output feeding
 * the next. setEnabled applies its value on the GL thread, where ensureBuffers builds the renderer
 * before enabled turns on.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.model.video.FilterEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter.effect.FilterRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterStackFilter extends EditDrawerBase {
    public FilterRenderer filterEffect;
    public boolean enabled;
    public TextureManager bufferPool;

    public List<FilterEditInfo> filterEdits = new ArrayList<>(5);

    private boolean requestedEnabled;

    public FilterStackFilter(RenderContext c) {
        super(c);
    }

    public void setEnabled(boolean enabled) {
        // Returns early only when both the applied value and the last requested value already
        // match the argument. requestedEnabled records what was posted.
        if (this.enabled == enabled && requestedEnabled == enabled) {
            return;
        }
        requestedEnabled = enabled;
        postToGlThread(() -> applyEnabled(enabled));
    }

    private void applyEnabled(boolean newEnabled) {
        if (newEnabled) {
            ensureBuffers();
        }
        enabled = newEnabled;
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        if (!enabled) {
            return input.retain();
        }
        // lastTex holds one reference at a time; each stage's result replaces it and the previous
        // texture is released.
        GlTexture lastTex = input.retain();
        SegmentPool pool = SegmentPool.getInstance();
        pool.getFilterEditInfo(filterEdits, timeUs);
        for (FilterEditInfo e : filterEdits) {
            GlTexture t = applyFilter(lastTex, e, w, h);
            lastTex.release();
            lastTex = t;
        }
        return lastTex;
    }

    public final void ensureBuffers() {
        // The renderer is created only once, with the pool fetched on that first call.
        bufferPool = GlResources.getTextureManager();
        if (filterEffect == null) {
            filterEffect = new FilterRenderer(bufferPool, true);
        }
    }

    public final GlTexture applyFilter(GlTexture input, FilterEditInfo info, int w, int h) {
        // The extra reference means every return hands the caller a texture it must release. With
        // no bean or zero intensity, that texture is simply the input again.
        GlTexture lastTex = input.retain();
        FilterBean filterBean = info.getFilterBean();
        if (filterBean == null || GeometryUtil.isEqual(info.getIntensity(), 0f)) {
            return lastTex;
        }
        filterEffect.setFilter(filterBean, info.getIntensity(), timeUs);
        GlTexture t = filterEffect.renderFilter(lastTex, w, h);
        lastTex.release();
        return t;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (filterEffect != null) {
            filterEffect.release();
            filterEffect = null;
        }
    }
}

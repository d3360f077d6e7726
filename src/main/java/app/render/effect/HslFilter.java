/*
 * Applies per-frame HSL adjustment. When the pass is enabled and the HSL edit info at its current
 * time has an effect, the input is drawn through the HSL filter into a new view-sized texture;
 * otherwise the input is returned with one added reference. setEnabled posts to the GL thread,
 * where the filters are also created.
 */
package app.render.effect;

import com.weltetec.xt.model.video.HSLEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter2.ShowFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * hsl
 */
public class HslFilter extends EditDrawerBase {

    public final List<HSLEditInfo> editInfos = new ArrayList<>(1);

    public HslFilter(RenderContext renderer) {
        super(renderer);
    }

    public ShowFilter showFilter;
    public app.filter.hsl.HslFilter hslFilter;
    public TextureManager textureManager;

    public boolean enabled;

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture src, int viewWidth, int viewHeight) {
        // There is no ensureFilters call here; the filters are created by applyEnabled, which
        // setEnabled runs before turning the flag on.
        if (!enabled)
            return src.retain();

        SegmentPool.getInstance().getHSLEditInfo(editInfos, timeUs);
        // Only the first info found for timeUs is used.
        HSLEditInfo hslEditInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        if (hslEditInfo == null || !hslEditInfo.hasEffect())
            return src.retain();

        hslFilter.setParams(hslEditInfo.hslValue);
        GlTexture nextTexture = textureManager.createTextureSized(viewWidth, viewHeight);
        textureManager.bindOutput(nextTexture);
        hslFilter.draw(src.getTextureId());
        textureManager.unbindFramebuffer();
        // The new texture is returned without retaining or releasing src, so src's references stay
        // with the caller.
        return nextTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (hslFilter != null) {
            hslFilter.release();
            hslFilter = null;
        }
        if (textureManager != null) {
            textureManager.releasePool();
        }
    }

    public final void ensureFilters() {
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (hslFilter == null) {
            hslFilter = new app.filter.hsl.HslFilter();
        }
        textureManager = renderer.getPassManager();
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }
}

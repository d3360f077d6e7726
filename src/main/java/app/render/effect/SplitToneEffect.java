/*
 * Applies split toning in one pass from the first SplitToneEditInfo at timeUs. The shadow and
 * highlight settings are packed into four floats for ShadowHighlightFilter, which draws into a
 * pooled texture. setEnabled runs initPasses on the GL thread before enabling, and process calls
 * it again on every frame it draws.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.bean.splitTone.SplitToneBean;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SplitToneEditInfo;

import app.filter.tone.ShadowHighlightFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class SplitToneEffect extends EditDrawerBase {

    public ShadowHighlightFilter splitToneRenderer;
    public boolean enabled;
    public TextureManager framebuffer;
    public final List<SplitToneEditInfo> editInfoList = new ArrayList<>(1);

    public SplitToneEffect(RenderContext renderContext) {
        super(renderContext);
    }

    private void applyEnabled(boolean enabled) {
        initPasses();
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }


    @Override
    public GlTexture process(GlTexture inputTexture, int width, int height) {
        GlTexture resultTexture = inputTexture.retain();
        if (!enabled) {
            return resultTexture;
        }
        SegmentPool.getInstance().getSplitToneEditInfo(editInfoList, timeUs);
        SplitToneEditInfo editInfo = editInfoList.isEmpty() ? null : editInfoList.get(0);
        if (editInfo == null || editInfo.splitToneBeanMap.isEmpty()) {
            return resultTexture;
        }

        // Recreates the filter if onRelease cleared it, and fetches the texture pool again.
        initPasses();
        SplitToneBean shadowBean = editInfo.getShadowSplitToneBean();
        SplitToneBean highlightBean = editInfo.getHighlightSplitToneBean();
        // Layout is shadow strength, shadow color, highlight strength, highlight color; a missing
        // bean leaves its pair at zero. Strength is intensity times ratio, so 0.8 and 0.5 give
        // 0.4.
        float[] params = new float[4];
        if (shadowBean != null) {
            params[0] = shadowBean.intensity * shadowBean.ratio;
            params[1] = shadowBean.color;
        }
        if (highlightBean != null) {
            params[2] = highlightBean.intensity * highlightBean.ratio;
            params[3] = highlightBean.color;
        }
        GlTexture buffer1 = framebuffer.createTextureSized(width, height);
        framebuffer.bindOutput(buffer1);
        splitToneRenderer.apply(resultTexture.id(), params, width, height);
        framebuffer.unbindFramebuffer();
        // The retained input is released after the draw, leaving buffer1 as the one reference
        // returned.
        resultTexture.release();
        resultTexture = buffer1;
        return resultTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (splitToneRenderer != null) {
            splitToneRenderer.release();
            splitToneRenderer = null;
        }
    }

    public final void initPasses() {
        if (splitToneRenderer == null) {
            splitToneRenderer = new ShadowHighlightFilter();
        }
        framebuffer = GlResources.getTexturePool();
    }
}

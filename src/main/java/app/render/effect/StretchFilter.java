/*
 * Applies a free-stretch edit to the frame when the pass is enabled, not suppressed, and the last
 * free-stretch edit info at its current time is adjusted. The input is first copied into a fresh
 * view-sized texture and stretched by FreeStretchFilter2 using the face contours for that time.
 * The result is then copied into another new texture, which is returned. setEnabled and
 * setSuppressed post their changes to the GL thread; setSuppressed does not create the filters.
 */
package app.render.effect;

import com.weltetec.xt.model.video.FreeStretchEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.edit.freestretch.FreeStretchFilter2;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class StretchFilter extends EditDrawerBase {

    /**
     * Unlike GrainFilter and HslFilter, process uses the last entry here, not the first.
     */
    public final List<FreeStretchEditInfo> editInfos = new ArrayList<>(5);

    public StretchFilter(RenderContext renderer) {
        super(renderer);
    }

    public FreeStretchFilter2 freeStretchFilter;
    public ShowFilter showFilter;
    public TextureManager textureManager;

    public boolean enabled;
    public boolean suppressed;

    /**
     * Refills editInfos for timeUs, the same list process reads.
     */
    public boolean hasEditInfo() {
        SegmentPool.getInstance().getFreeStretchEditInfo(editInfos, timeUs);
        return !editInfos.isEmpty();
    }
    
    /**
     * Suppression overrides enabled without creating or releasing anything.
     */
    public void setSuppressed(boolean suppressed) {
        postToGlThread(() -> applySuppressed(suppressed));
    }

    /**
     * The field is compared and written only on the GL thread, so requests apply in the order made.
     */
    public void setEnabled(boolean enabled) {
        postToGlThread(() -> {
            if (this.enabled != enabled) applyEnabled(enabled);
        });
    }

    @Override
    public GlTexture process(GlTexture textureIn, int viewWidth, int viewHeight) {
        if (!enabled || suppressed)
            return textureIn.retain();

        SegmentPool.getInstance().getFreeStretchEditInfo(editInfos, timeUs);
        if (editInfos.isEmpty())
            return textureIn.retain();

        FreeStretchEditInfo stretchInfo = editInfos.get(editInfos.size() - 1);
        if (!stretchInfo.adjusted())
            return textureIn.retain();

        // copy input texture
        GlTexture texIn;
        {
            // Stretching works on this copy, so the filter is handed texIn rather than textureIn
            // itself.
            texIn = textureManager.createTextureSized(viewWidth, viewHeight);
            textureManager.bindOutput(texIn);
            showFilter.draw(textureIn.getTextureId(), null, GlUtil.colorMatrix);
            textureManager.unbindFramebuffer();
        }

        float[] lastFrameContours = getFaceContours(timeUs);

        // The filter is reconfigured on every frame, so a change of view size takes effect
        // immediately.
        freeStretchFilter.setViewSize(viewWidth, viewHeight);
        freeStretchFilter.setListener(showFilter);
        freeStretchFilter.setFramebuffer(textureManager);

        GlTexture stretchOut = freeStretchFilter.applyStretch(texIn, viewWidth, viewHeight, stretchInfo, lastFrameContours);

        // texIn is returned to the manager once applyStretch is done with it.
        if (!texIn.equals(textureIn))
            textureManager.releaseTexture(texIn);

        // copy stretch result to textureOut
        GlTexture textureOut = textureManager.createTextureSized(viewWidth, viewHeight);
        textureManager.bindOutput(textureOut);
        showFilter.draw(stretchOut.getTextureId(), null, GlUtil.colorMatrix);
        textureManager.unbindFramebuffer();
        // stretchOut is released after its copy. textureIn is neither retained nor released here,
        // so its references stay with the caller.
        if (!stretchOut.equals(textureIn))
            textureManager.releaseTexture(stretchOut);

        return textureOut;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (freeStretchFilter != null) {
            freeStretchFilter.release();
            freeStretchFilter = null;
        }
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
    }

    public final void ensureFilters() {
        if (freeStretchFilter == null) {
            freeStretchFilter = new FreeStretchFilter2();
        }
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        textureManager = renderer.getPassManager();
    }

    private void applySuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }
}

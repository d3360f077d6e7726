/*
 * Adds film grain to a frame when the pass is enabled and the grain edit info found for its
 * current time has adjusted parameters; otherwise the input comes back with one added reference.
 * setEnabled and setOverrideSize post their work to the GL thread, where the filters are also
 * created. With an override size set, the frame is drawn into a texture of that size, grained
 * there, and drawn back to the view size.
 */
package app.render.effect;

import android.util.Size;

import com.weltetec.xt.model.image.RoundGrainInfo;
import com.weltetec.xt.model.video.GrainEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter.tone.ProGrainFilter;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 颗粒
 */
public class GrainFilter extends EditDrawerBase {
    public GrainFilter(RenderContext renderer) {
        super(renderer);
    }

    /**
     * Refilled by SegmentPool on each frame; only the first entry is used.
     */
    public final List<GrainEditInfo> editInfos = new ArrayList<>(1);

    public ShowFilter showFilter;
    public ProGrainFilter grainFilter;
    public TextureManager textureManager;

    public boolean enabled;

    /**
     * -1 means no override; the override path runs only when both values are above zero.
     */
    public int overrideWidth = -1;
    public int overrideHeight = -1;

    public void setOverrideSize(Size size) {
        postToGlThread(() -> applySize(size));
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture src, int viewWidth, int viewHeight) {
        // Every return hands back a texture holding one reference for the caller, and each later
        // step releases the texture it replaces.
        GlTexture outTexture = src.retain();
        if (!enabled)
            return outTexture;

        ensureFilters();

        SegmentPool.getInstance().getGrainEditInfo(editInfos, timeUs);
        GrainEditInfo grainEditInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        if (grainEditInfo == null || grainEditInfo.getGrainParam() == null)
            return outTexture;

        RoundGrainInfo.GrainParam grainParam = grainEditInfo.getGrainParam();
        if (!grainParam.isAdjust())
            return outTexture;

        boolean shouldFlip = false;
        int grainWidth = viewWidth;
        int grainHeight = viewHeight;

        // Example: an override of 2160x3840 on a 1080x1920 view grains at 2160x3840, then the
        // result is drawn back into a 1080x1920 texture.
        if (overrideWidth > 0 && overrideHeight > 0) {
            grainWidth = overrideWidth;
            grainHeight = overrideHeight;
            GlTexture nextTexture = textureManager.createTextureSized(grainWidth, grainHeight);
            textureManager.bindOutput(nextTexture);
            showFilter.draw(outTexture.getTextureId(), GlUtil.identityMatrix, GlUtil.identityMatrix);
            textureManager.unbindFramebuffer();
            outTexture.release();
            outTexture = nextTexture;
            shouldFlip = true;
        }

        GlTexture nextTexture = textureManager.createTextureSized(grainWidth, grainHeight);
        textureManager.bindOutput(nextTexture);

        // The four parameters go to ProGrainFilter as one float array in this order, together with
        // the target size.
        grainFilter.apply(outTexture.getTextureId(), new float[]{
                grainParam.intensity,
                grainParam.size,
                grainParam.highlight,
                grainParam.rough
        }, grainWidth, grainHeight);

        textureManager.unbindFramebuffer();
        outTexture.release();
        outTexture = nextTexture;

        // shouldFlip only marks that the override path ran, so the grained texture must be drawn
        // back to view size with identity matrices.
        if (shouldFlip) {
            nextTexture = textureManager.createTextureSized(viewWidth, viewHeight);
            textureManager.bindOutput(nextTexture);
            showFilter.draw(outTexture.getTextureId(), GlUtil.identityMatrix, GlUtil.identityMatrix);
            textureManager.unbindFramebuffer();
            outTexture.release();
            outTexture = nextTexture;
        }

        return outTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (grainFilter != null) {
            grainFilter.release();
            grainFilter = null;
        }
        // The pool is released but the reference is kept; ensureFilters fetches the manager again
        // before its next use.
        if (textureManager != null) {
            textureManager.releasePool();
        }
    }

    public final void ensureFilters() {
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (grainFilter == null) {
            grainFilter = new ProGrainFilter();
        }
        textureManager = renderer.getPassManager();
    }

    private void applySize(Size size) {
        ensureFilters();
        if (size != null) {
            overrideWidth = size.getWidth();
            overrideHeight = size.getHeight();
        } else {
            // A null size clears the override, so process returns to working at the view size.
            overrideWidth = -1;
            overrideHeight = -1;
        }
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }
}

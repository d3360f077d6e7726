package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.image.RoundFreeStretchInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter2.ShowFilter;
import app.edit.freestretch.FreeStretchProcessor;
import app.gl.GlUtil;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class RoundStretchFilter extends RenderPass {
    public FreeStretchProcessor stretchProcessor;
    public ShowFilter drawer;
    /** On from the start: with no round index set the pass draws nothing anyway. */
    public boolean stretchEnabled = true;
    public int roundIndex = -1;
    /**
     * Edit-mode state of the box outlines the panel shows over the stretch (which round's outline
     * is previewed, and whether outlines are shown at all).
     */
    public volatile boolean showOutline;
    public volatile int previewRoundId = -1;
    /** The stretched image's bounds in the last frame: left, top, right, bottom in pixels. */
    public volatile int[] outputRegion = new int[4];

    public RoundStretchFilter(RenderContext renderContext) {
        super(renderContext);
    }

    @Override
    public int computeOutput(int inputTex, int width, int height) {
        // When stretching is disabled or there is no info, the input id is returned unchanged.
        if (!stretchEnabled) {
            outputRegion = new int[]{0, 0, width, height};
            return inputTex;
        }

        // Runs before the info lookup so the drawer and processor exist even after onRelease.
        ensureResources();
        RoundFreeStretchInfo stretchInfo = RoundPool.getInstance().getRoundFreeStretchInfo(roundIndex);
        if (stretchInfo == null) {
            outputRegion = new int[]{0, 0, width, height};
            return inputTex;
        }
        // applyItems works on this offscreen copy of the input, not on inputTex itself.
        GlResources.beginOffscreen(width, height);
        drawer.draw(inputTex, null, GlUtil.textureMatrix);
        final int copyTextureId = GlResources.endOffscreen();

        stretchProcessor.setSize(width, height);
        // Set on every call because drawer may have been recreated after a release.
        stretchProcessor.setListener(drawer);
        final int currentTextureId = stretchProcessor.applyItems(copyTextureId, stretchInfo.getItemInfos());
        outputRegion = stretchProcessor.getOutputRegion();

        // The stretched result is copied into a fresh offscreen target, and that copy is what this
        // pass returns.
        GlResources.beginOffscreen(width, height);
        drawer.draw(currentTextureId, null, GlUtil.textureMatrix);
        return GlResources.endOffscreen();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (stretchProcessor != null) {
            stretchProcessor.release();
            stretchProcessor = null;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }

    public final void ensureResources() {
        if (stretchProcessor == null) {
            stretchProcessor = new FreeStretchProcessor();
        }
        if (drawer == null) {
            drawer = new ShowFilter();
        }
    }

    /*-----------------public-----------------*/

    public void setRoundIndexAsync(int roundIndex) {
        postToWorker(() -> this.roundIndex = roundIndex);
    }

    public void updateRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> this.roundIndex = roundIndex);
    }

    public void setStretchEnabledAsync(boolean stretchEnabled) {
        postToGlThread(() -> {
            this.stretchEnabled = stretchEnabled;
            ensureResources();
        });
    }

    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;
    }

    public void setPreviewRoundId(int previewRoundId) {
        this.previewRoundId = previewRoundId;
    }

    /** Drops the outline state: no preview round and no outline shown. */
    public void clear() {
        showOutline = false;
        previewRoundId = -1;
    }

    /**
     * The stretched image's bounds (left, top, right, bottom) in pixels of the last frame drawn;
     * the whole input when nothing was stretched.
     */
    public int[] getFaceRegion() {
        return outputRegion.clone();
    }
}

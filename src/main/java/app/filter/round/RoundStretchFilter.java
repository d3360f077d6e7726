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
    public boolean stretchEnabled;
    public int roundIndex = -1;

    public RoundStretchFilter(RenderContext renderContext) {
        super(renderContext);
    }

    @Override
    public int computeOutput(int inputTex, int width, int height) {
        // When stretching is disabled or there is no info, the input id is returned unchanged.
        if (!stretchEnabled) {
            return inputTex;
        }

        // Runs before the info lookup so the drawer and processor exist even after onRelease.
        ensureResources();
        RoundFreeStretchInfo stretchInfo = RoundPool.getInstance().getRoundFreeStretchInfo(roundIndex);
        if (stretchInfo == null) {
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
}

/*
 * Applies split toning to shadows and highlights for a round. getSplitToneParams reads the round's
 * shadow and highlight beans from RoundPool and scales each intensity by its ratio. process skips
 * rendering when there are no params or they are inactive. Otherwise it draws through
 * ShadowHighlightFilter into a new texture from the manager fetched at construction, and the
 * filter is created on the first frame that needs it.
 */
package app.filter.round;

import com.weltetec.xt.bean.splitTone.SplitToneBean;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSplitToneInfo;

import app.filter.tone.ShadowHighlightFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.GeometryUtil;

public class SplitToneNode extends BaseFilter {
    public ShadowHighlightFilter splitToneFilter;

    public final TextureManager renderTarget;
    /**
     * A negative value means no round, and process returns the input.
     */
    public int roundIndex = -1;

    public SplitToneNode(RenderContext renderHost) {
        super(renderHost);
        renderTarget = renderHost.getTextureManager();
    }

    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    private void resetAndSetRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    @Override
    public GlTexture process(GlTexture input, int dstW, int dstH) {
        // Retained so that the caller always gets one reference to release.
        GlTexture tex = input.retain();
        if (roundIndex < 0) {
            return tex;
        }
        SplitToneParams splitToneParams = getSplitToneParams();

        if (splitToneParams == null || !splitToneParams.isActive()) {
            return tex;
        }

        ensureFilter();

        GlTexture temp = renderTarget.createTextureSized(dstW, dstH);
        renderTarget.bindOutput(temp);
        // The result is drawn into a new pooled texture at the destination size, and the retained
        // input is released afterwards.
        splitToneFilter.apply(tex.id(), splitToneParams.toArray(), dstW, dstH);
        renderTarget.unbindFramebuffer();
        tex.release();
        tex = temp;

        return tex;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (splitToneFilter != null) {
            splitToneFilter.release();
            splitToneFilter = null;
        }
    }

    public SplitToneParams getSplitToneParams() {
        RoundSplitToneInfo roundSplitToneInfo = RoundPool.getInstance().getRoundSplitToneInfo(roundIndex);
        // A missing info record or an empty bean map gives null, which process treats as nothing
        // to apply.
        if (roundSplitToneInfo == null || roundSplitToneInfo.splitToneBeanMap.isEmpty()) {
            return null;
        }
        
        SplitToneParams params = new SplitToneParams();
        
        SplitToneBean shadowBean = roundSplitToneInfo.getShadowSplitToneBean();
        if (shadowBean != null) {
            // The effective intensity is intensity times ratio, so 0.8 and 0.5 give 0.4. A missing
            // bean leaves that side at zero.
            params.shadowIntensity = shadowBean.intensity * shadowBean.ratio;
            params.shadowColor = shadowBean.color;
        }
        
        SplitToneBean highlightBean = roundSplitToneInfo.getHighlightSplitToneBean();
        if (highlightBean != null) {
            params.highlightIntensity = highlightBean.intensity * highlightBean.ratio;
            params.highlightColor = highlightBean.color;
        }
        
        return params;
    }

    public final void ensureFilter() {
        if (splitToneFilter == null) {
            splitToneFilter = new ShadowHighlightFilter();
        }
    }

    public void setRoundIndexAsync(int roundIndex) {
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    /**
     * Same as setRoundIndexAsync except that it runs on the GL thread.
     */
    public void resetAndSetRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> resetAndSetRoundIndex(roundIndex));
    }

    
    /**
     * 分离色调参数类
     */
    public static class SplitToneParams {
        public float shadowIntensity;
        public int shadowColor;
        public float highlightIntensity;
        public int highlightColor;

        /**
         * Packs the fields in the order shadow intensity, shadow color, highlight intensity,
         * highlight color, with the color ints widened to float.
         */
        public float[] toArray() {
            return new float[]{shadowIntensity, shadowColor, highlightIntensity, highlightColor};
        }
        
        public boolean isActive() {
            return GeometryUtil.isNotEqual(shadowIntensity, 0) || GeometryUtil.isNotEqual(highlightColor, 0);
        }
    }
}

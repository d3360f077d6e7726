/*
 * Render pass that applies highlight and matt face makeup through FaceMaskFilter2. It uses a face
 * texture given by id and intensities read from RoundPool for the active round. setEnabled runs on
 * the GL thread and creates the mask filter and framebuffer pool, so process can draw once the
 * pass is enabled and a texture id is set. beautyMode and matMode, fixed at construction, decide
 * where the intensities come from.
 */
package app.filter.round;

import app.gl.GlResources;
import app.beauty.effect.FaceMaskFilter2;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.GeometryUtil;

import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundHighlightInfo;
import com.weltetec.xt.model.image.RoundMattInfo;
import com.weltetec.xt.model.image.RoundPool;

public class RoundBeautyFilter extends RenderPass {

    /**
     * When true, one RoundBeautyInfo is read and matMode picks its highlight part (0) or its matt
     * part (1). When false, the separate highlight and matt infos are both read.
     */
    public final boolean beautyMode;
    public final int matMode;

    public int roundIndex = -1;
    /**
     * Face texture id, set directly rather than posted to a thread; -1 disables the pass.
     */
    public int textureId = -1;

    public FaceMaskFilter2 maskFilter;
    public TextureManager buffer;

    public boolean enabled;

    public RoundBeautyFilter(RenderContext context) {
        super(context);
        this.beautyMode = false;
        matMode = 0;
    }

    public RoundBeautyFilter(RenderContext context, boolean beautyMode, int matMode) {
        super(context);
        this.beautyMode = beautyMode;
        this.matMode = matMode;
    }

    private void applyRoundIndex(int idx) {
        this.roundIndex = idx;
    }

    public void setRoundIndex(int roundIndex) {
        postToWorker(() -> {
            applyRoundIndex(roundIndex);
        });
    }

    private void applyRoundIndexAsync(int idx) {
        this.roundIndex = idx;
    }

    public void setRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> {
            applyRoundIndexAsync(roundIndex);
        });
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Shaders are created even when disabling, so the filter and pool exist before process can see
     * the flag set to true.
     */
    private void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        initShaders();
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> {
            applyEnabled(enabled);
        });
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        GlTexture output = input.retain();
        if (!enabled) {
            return output;
        }
        if (textureId == -1) {
            return output;
        }

        float blusherIntensity = 0f;
        float foundationIntensity = 0f;
        if (beautyMode) {
            RoundBeautyInfo roundBeautyInfo = RoundPool.getInstance().getRoundBeautyInfo(roundIndex);
            // Any matMode other than 0 or 1 leaves both intensities at zero, so the pass returns
            // its input.
            if (matMode == 0) {
                // highlight
                if (roundBeautyInfo != null && roundBeautyInfo.roundHighlightInfo != null) {
                    blusherIntensity = roundBeautyInfo.roundHighlightInfo.intensity;
                }
            } else if (matMode == 1) {
                // matt
                if (roundBeautyInfo != null && roundBeautyInfo.roundMattInfo != null) {
                    foundationIntensity = roundBeautyInfo.roundMattInfo.intensity;
                }
            }
        } else {
            // 判断是否是有效美妆
            RoundHighlightInfo roundHighlightInfo = RoundPool.getInstance().getRoundHighlightInfo(roundIndex);
            RoundMattInfo roundMattInfo = RoundPool.getInstance().getRoundMattInfo(roundIndex);
            // Outside beautyMode an intensity only counts when it is positive and its list of
            // beans is non-empty.
            if (roundHighlightInfo != null && roundHighlightInfo.intensity > 0f && !roundHighlightInfo.highlightInfoBeans.isEmpty()) {
                blusherIntensity = roundHighlightInfo.intensity;
            }
            if (roundMattInfo != null && roundMattInfo.intensity > 0f && !roundMattInfo.mattInfoBeans.isEmpty()) {
                foundationIntensity = roundMattInfo.intensity;
            }
        }

        // Drawing happens when either intensity differs from zero. The pool is passed on every
        // draw because initShaders fetches it again each time it runs.
        if (GeometryUtil.isNotEqual(blusherIntensity, 0) || GeometryUtil.isNotEqual(foundationIntensity, 0)) {
            maskFilter.setFramebufferPool(buffer);
            GlTexture masked = maskFilter.renderMasked(output, textureId, w, h, foundationIntensity, blusherIntensity);
            output.release();
            output = masked;
        }

        return output;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
        // Only the id is forgotten here; no GL texture is deleted.
        if (textureId != -1) {
            textureId = -1;
        }
        if (buffer != null) {
            buffer.releasePool();
            buffer = null;
        }
    }

    public final void initShaders() {
        if (maskFilter == null) {
            maskFilter = new FaceMaskFilter2();
        }
        buffer = GlResources.getFramebufferPool();
    }
}

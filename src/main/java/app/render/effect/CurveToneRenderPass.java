/*
 * Applies a curve tone adjustment per frame. When enabled and the edit for the current time uses
 * curves, the master curve and three colour-channel curves are loaded into the filter, and the
 * input is drawn through it into a new texture. Otherwise the input passes through with an added
 * reference.
 */
package app.render.effect;

import app.gl.GlResources;
import app.filter2.curve.CurveToneFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import com.weltetec.xt.model.image.CurveValueForEdit;
import com.weltetec.xt.model.video.CurveToneEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 曲线调色渲染通道
 */
public class CurveToneRenderPass extends EditDrawerBase {

    public TextureManager textureManager;
    public final List<CurveToneEditInfo> editInfos = new ArrayList<>(1);
    public boolean enabled;
    public CurveToneFilter curveFilter;

    public CurveToneRenderPass(RenderContext renderContext) {
        super(renderContext);
    }

    @Override
    public GlTexture process(GlTexture input, int srcFrame, int dstFrame) {
        if (!enabled) {
            return input.retain();
        }
        // The reused list is filled for the current time and only its first entry is read; an
        // empty list means no edit.
        SegmentPool.getInstance().getCurveToneEditInfo(editInfos, timeUs);
        CurveToneEditInfo edit = editInfos.isEmpty() ? null : editInfos.get(0);
        if (edit != null && edit.isCurveAdjustUsed()) {
            CurveValueForEdit curve = edit.curveValueForEdit;
            curveFilter.setMasterCurve(curve.getRgbValue().getAllPoints());
            curveFilter.setRedCurve(curve.getRedValue().getAllPoints());
            curveFilter.setGreenCurve(curve.getGreenValue().getAllPoints());
            curveFilter.setBlueCurve(curve.getBlueValue().getAllPoints());
            // The new texture is bound as the target for the tone draw, and the framebuffer is
            // unbound before returning.
            GlTexture result = textureManager.createTextureSized(srcFrame, dstFrame);
            textureManager.bindOutput(result);
            curveFilter.applyTone(input.getId());
            textureManager.unbindFramebuffer();
            return result;
        } else {
            return input.retain();
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
    }

    public final void initRenderer() {
        if (curveFilter == null) {
            curveFilter = new CurveToneFilter();
        }
        textureManager = GlResources.getTextureManager();
    }

    public void setCurveEnabled(boolean curveEnabled) {
        // Setup runs on the GL thread. The filter and texture manager are set before enabled, so
        // process sees enabled only with a filter in place.
        postToGlThread(() -> {
            initRenderer();
            this.enabled = curveEnabled;
        });
    }
}

/*
 * Blends two textures into a new one through a DualInputIntensityFilter; process only throws, so
 * the pass is driven through blendTextures. The filter depends on curveType and is rebuilt
 * whenever setCurveType receives a different value, while setStrength only stores the weight used
 * by the next blend.
 */
package app.compare.render;

import android.text.TextUtils;

import app.gl.filter.blend.DualInputIntensityFilter;
import app.gl.filter.curve.HighlightCurve;
import app.gl.filter.curve.IdentityCurve;
import app.gl.filter.curve.SmoothstepCurve;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class CurveCompareDrawer extends RenderPass {
    public DualInputIntensityFilter curveFilter;
    public String curveType;

    /**
     * Blend weight passed to the filter on each blendTextures call.
     */
    public float strength = 0.5f;

    public CurveCompareDrawer(RenderContext context) {
        super(context);

        createCurveFilter();
    }

    @Override
    public GlTexture process(GlTexture input, int srcWidth, int srcHeight) {
        throw new IllegalStateException("不应该调用这个方法");
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
    }

    /**
     * Allocates a frame-sized texture from the shared TextureManager, draws into it and unbinds.
     * The caller owns the returned texture, and neither input is released here.
     */
    public GlTexture blendTextures(GlTexture beforeTexture, GlTexture afterTexture, int width, int height) {
        TextureManager tm = renderer.getTextureManager();
        GlTexture resultFrameBuffer = tm.createTextureSized(width, height);
        tm.bindOutput(resultFrameBuffer);

        curveFilter.applyBlend(beforeTexture.getTextureId(), afterTexture.getTextureId(), width, height, strength);

        tm.unbindFramebuffer();
        return resultFrameBuffer;
    }

    /**
     * Does nothing while a filter exists. A null or unknown type, as in the constructor, gets the
     * same filter as OpenCenterHorizontally.
     */
    public final void createCurveFilter() {
        if (curveFilter == null) {
            if ("OpenCenterHorizontally".equals(curveType)) {
                curveFilter = new DualInputIntensityFilter("830001ae698579a4fb93c4c68f476bab", new IdentityCurve());
            } else if ("OpenCircle".equals(curveType)) {
                curveFilter = new DualInputIntensityFilter("b6b877859277de0bc6f2902c671c6aff", new HighlightCurve());
            } else if ("OpenHorizontally".equals(curveType)) {
                curveFilter = new DualInputIntensityFilter("0ebb2d352a8816c39b1d2b981bf86537", new SmoothstepCurve());
            } else {
                curveFilter = new DualInputIntensityFilter("830001ae698579a4fb93c4c68f476bab", new IdentityCurve());
            }
        }
    }

    public final void releaseCurveFilter() {
        if (curveFilter != null) {
            curveFilter.release();
            curveFilter = null;
        }
    }

    /**
     * TextUtils.equals also handles nulls. The old filter is released first because
     * createCurveFilter builds nothing while one exists.
     */
    public void setCurveType(String configId) {
        if (!TextUtils.equals(configId, curveType)) {
            curveType = configId;
            releaseCurveFilter();
            createCurveFilter();
        }
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }
}

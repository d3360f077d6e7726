/*
 * Applies the selected color filter, then any camera patterns its bean carries, to each frame.
 * Setters post their changes instead of writing fields directly: intensity and filter go to the
 * worker, the disabled flag to the GL thread. process skips the work when disabled, when intensity
 * is within 1e-5 of zero, or when the filter's resources are not downloaded; otherwise the
 * renderers are created lazily on first use and freed in onRelease.
 */
package app.camera.drawer;

import app.gl.GlResources;
import com.weltetec.xt.bean.FilterBean;

import app.render.pipeline.RenderContext;
import app.config.FilterResources;
import app.filter.effect.FilterRenderer;
import d.j.b.e0.k.pattern.CameraPatternRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FilterPass extends BaseFilter {

    public TextureManager filterTarget;

    public float intensity;
    public boolean filterDisabled;
    public FilterRenderer filterPass;
    public CameraPatternRenderer patternPass;
    public FilterBean filterBean;

    public FilterPass(RenderContext renderContext) {
        super(renderContext);
    }

    public void setIntensity(float intensity) {
        postToWorker(() -> setIntensityValue(intensity));
    }

    public void setDisabled(boolean disabled) {
        postToGlThread(() -> setDisabledValue(disabled));
    }

    public void setFilter(FilterBean b, float intensity) {
        // The bean is copied now so later edits by the caller do not reach the posted update.
        FilterBean snapshot = b == null ? null : b.instanceCopy();
        postToWorker(() -> applyFilter(intensity, snapshot));
    }

    private void setIntensityValue(float v) {
        this.intensity = v;
    }

    private void setDisabledValue(boolean v) {
        this.filterDisabled = v;
    }

    private void applyFilter(float intensity, FilterBean b) {
        this.intensity = intensity;
        if (b == null) {
            filterBean = null;
        } else {
            filterBean = b;
        }
    }

    public boolean isActive() {
        // Intensity must exceed 1e-5, so zero and negative values both count as inactive.
        return !filterDisabled && intensity > 1e-5f;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture result = input.retain();
        // This test uses the distance from zero, so a negative intensity such as -0.5 still goes
        // on to render here.
        if (filterDisabled || !isDifferent(intensity, 0f)) {
            return result;
        }
        if (filterBean == null || !FilterResources.isDownloaded(filterBean)) {
            return result;
        }

        ensureFilterTarget();
        filterPass.setFilter(filterBean, intensity, 0L);
        GlTexture out = filterPass.renderFilter(result, width, height);
        // The input retain is dropped once the filtered texture exists; out is then the only
        // texture this method holds.
        result.release();

        if (filterBean != null && filterBean.cameraPatternBeans != null) {
            if (patternPass == null) {
                // Built once, with the texture manager current at that moment.
                patternPass = new CameraPatternRenderer(filterTarget);
            }
            patternPass.setPatterns(filterBean.cameraPatternBeans);
            patternPass.setStrength(filterBean.intensityPro);
            GlTexture patternOut = patternPass.applyPatterns(out, width, height);
            out.release();
            out = patternOut;
        }
        return out;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (filterPass != null) {
            filterPass.release();
            filterPass = null;
        }
        if (patternPass != null) {
            patternPass.release();
            patternPass = null;
        }
        if (filterTarget != null) {
            filterTarget.releasePool();
            filterTarget = null;
        }
    }

    public final void ensureFilterTarget() {
        // The manager is fetched again on every call, while the FilterRenderer keeps the one it
        // was built with.
        filterTarget = GlResources.getTextureManager();
        if (filterPass == null) {
            filterPass = new FilterRenderer(filterTarget, false);
        }
    }

    public final boolean isDifferent(float a, float b) {
        return Math.abs(a - b) > 1e-5f;
    }
}

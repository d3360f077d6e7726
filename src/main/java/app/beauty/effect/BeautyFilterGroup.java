/*
 * Runs a three-stage skin pass in which the source is first drawn into a smaller texture and then
 * processed by two stride filters at full size. The reduction factor is the strength set through
 * setStrength, which is at least 1 and is also passed as the stride to both stride filters. Call
 * setFrameCache and setStrength before renderBeauty, because the first pass divides by strength
 * and every pass allocates from frameCache. Each intermediate texture is released as soon as the
 * next stage has read it, and the caller owns the returned texture.
 */
package app.beauty.effect;

import android.opengl.GLES20;

import app.filter2.ShowFilter;
import filter.skin.SkinBlendStrideFilter;
import filter.skin.SkinStrideFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class BeautyFilterGroup {
    public SkinBlendStrideFilter beautyFilter;
    public SkinStrideFilter smoothFilter;
    public ShowFilter eyeBagFilter;
    /**
     * Reduction factor for the first pass and stride for both stride filters; setStrength keeps it
     * at or above 1.
     */
    public float strength;
    public TextureManager frameCache;

    public BeautyFilterGroup() {
        if (this.beautyFilter == null) {
            this.beautyFilter = new SkinBlendStrideFilter();
        }
        if (this.smoothFilter == null) {
            this.smoothFilter = new SkinStrideFilter();
        }
        if (this.eyeBagFilter == null) {
            this.eyeBagFilter = new ShowFilter();
        }
    }

    /**
     * Returns a new width-by-height texture, and the source is not released. For example, 720x1280
     * with strength 2.0 first draws into a 360x640 texture. The cast truncates, so a strength of
     * 3.0 on a width of 1000 gives 333.
     */
    public GlTexture renderBeauty(GlTexture source, int width, int height) {
        float s = this.strength;
        // Downscaled copy of the source, sized by the stride.
        GlTexture bagTex = frameCache.createTextureSized((int) (width / s), (int) (height / s));
        frameCache.bindOutput(bagTex);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clearing to transparent stops earlier pixels from showing through reused textures.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.eyeBagFilter.draw(source.getTextureId(), null, null);
        frameCache.unbindFramebuffer();

        // The full-size beauty pass samples the reduced texture, so bagTex may be released only
        // after this draw.
        GlTexture beautyTex = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(beautyTex);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        this.beautyFilter.setSize(width, height);
        this.beautyFilter.renderWithTexture(bagTex.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(bagTex);

        // The last stage reads beautyTex and writes a fresh texture that is handed to the caller.
        GlTexture output = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(output);
        this.smoothFilter.setSize(width, height);
        this.smoothFilter.renderWithTexture(beautyTex.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(beautyTex);
        return output;
    }

    /**
     * Each filter field is set to null after its release, so a second call does nothing and later
     * setStrength calls skip the released filters.
     */
    public void releaseFilters() {
        ShowFilter showFilter = this.eyeBagFilter;
        if (showFilter != null) {
            showFilter.release();
            this.eyeBagFilter = null;
        }
        SkinBlendStrideFilter skinBlendStrideFilter = this.beautyFilter;
        if (skinBlendStrideFilter != null) {
            skinBlendStrideFilter.release();
            this.beautyFilter = null;
        }
        SkinStrideFilter skinStrideFilter = this.smoothFilter;
        if (skinStrideFilter != null) {
            skinStrideFilter.release();
            this.smoothFilter = null;
        }
    }

    public void setFrameCache(TextureManager cache) {
        this.frameCache = cache;
    }

    /**
     * Values below 1 are raised to 1, so 0.5 becomes 1.0 and the first pass of renderBeauty is
     * never larger than the source. The filters are updated only while they are non-null.
     */
    public void setStrength(float value) {
        this.strength = Math.max(value, 1.0f);
        SkinBlendStrideFilter skinBlendStrideFilter = this.beautyFilter;
        if (skinBlendStrideFilter != null) {
            skinBlendStrideFilter.setStride(this.strength);
        }
        SkinStrideFilter skinStrideFilter = this.smoothFilter;
        if (skinStrideFilter != null) {
            skinStrideFilter.setStride(this.strength);
        }
    }
}

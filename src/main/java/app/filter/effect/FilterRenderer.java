/*
 * Applies one chosen filter to a frame in up to three render passes: a LUT pass through
 * ExposureIntensityFilter, an optional overlay-image blend, and for composite beans a
 * CompositeFilter chain. setFilter loads the LUT and overlay bitmaps into GL textures and builds
 * the blend and composite helpers only when isFilterChanged reports a different filter, while
 * strength and time are refreshed on every call. renderFilter then reads that shared state,
 * drawing each pass into a texture from fboPool. All methods issue GL calls, so the GL context
 * must be current on the calling thread.
 */
package app.filter.effect;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weltetec.xt.bean.CompositeFilterBean;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.config.FilterResources;
import app.filter.effect2.CompositeFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.sticker.face2.BlendFilter;

import java.io.File;

public class FilterRenderer {
    public final TextureManager fboPool;

    public final ExposureIntensityFilter intensityFilter;
    public int lutTextureId = -1;
    public int overlayTextureId = -1;
    public BlendFilter lutFilter;
    /**
     * Raw strength from the last setFilter call; the LUT pass uses it as is and the overlay pass
     * scales it by filterBean.max.
     */
    public float intensity;

    public FilterBean filterBean;
    public CompositeFilter compositeFilter;
    public long timeUs;
    public final boolean previewMode;

    public FilterRenderer(TextureManager fboPool, boolean previewMode) {
        this.fboPool = fboPool;
        this.previewMode = previewMode;

        this.intensityFilter = new ExposureIntensityFilter();
    }

    /**
     * Resets each id to -1 after deleting it, so a second call does nothing and renderFilter
     * treats the filter as unloaded.
     */
    public final void releaseTextures() {
        if (this.lutTextureId != -1) {
            GlUtil.deleteTexture(this.lutTextureId);
            this.lutTextureId = -1;
        }

        if (this.overlayTextureId != -1) {
            app.gl.GlUtil.deleteTexture(this.overlayTextureId);
            this.overlayTextureId = -1;
        }
    }

    /**
     * Frees textures first, then the composite chain, the intensity program and the blend helper;
     * the nulled composite and blend fields let setFilter build new ones later.
     */
    public void release() {
        releaseTextures();

        if (this.compositeFilter != null) {
            this.compositeFilter.release();
            this.compositeFilter = null;
        }

        this.intensityFilter.release();

        if (this.lutFilter != null) {
            this.lutFilter.release();
            this.lutFilter = null;
        }
    }

    public GlTexture renderFilter(GlTexture inputTexture, int width, int height) {
        // With no bean or no loaded LUT nothing is drawn, so a composite bean without a loaded LUT
        // also comes back unfiltered, handed back through retain().
        if (this.filterBean == null || this.lutTextureId <= -1) {
            return inputTexture.retain();
        }

        float intensity = this.intensity;
        // Only the overlay blend uses this: with max 0.8 and intensity 0.5 it draws at 0.4.
        float resIntensity = this.filterBean.max * intensity;

        // Sent to the LUT shader as -5 / 100 = -0.05.
        int exposure = -5;
        // Each pass releases dstTexture once its output exists and then takes that output, so one
        // intermediate is held between passes and the retained input is released after the LUT
        // pass.
        GlTexture dstTexture = inputTexture.retain();
        GlTexture outTexture = this.fboPool.createTextureSized(width, height);
        // draw lut
        this.fboPool.bindOutput(outTexture);
        this.intensityFilter.drawDual(dstTexture.getTextureId(), this.lutTextureId,
            intensity, exposure / 100.0f);
        this.fboPool.unbindFramebuffer();
        dstTexture.release();
        dstTexture = outTexture;

        // draw overlay texture
        if (this.overlayTextureId > -1) {
            // lutFilter is set here because overlayTextureId is only assigned inside the imageName
            // branch of setFilter, which also calls updateLutFilter.
            outTexture = this.fboPool.createTextureSized(width, height);
            this.fboPool.bindOutput(outTexture);
            this.lutFilter.render(dstTexture.getTextureId(), this.overlayTextureId, resIntensity);
            this.fboPool.unbindFramebuffer();
            dstTexture.release();
            dstTexture = outTexture;
        }

        if (this.filterBean instanceof CompositeFilterBean && this.compositeFilter != null) {
            // Time and strength are pushed before each applyFilters call, so the chain draws with
            // this frame's values.
            this.compositeFilter.setTimestamp(this.timeUs);
            this.compositeFilter.setIntensity(this.intensity);
            outTexture = this.compositeFilter.applyFilters(dstTexture);
            dstTexture.release();
            dstTexture = outTexture;
        }
        return dstTexture;
    }

    public void setFilter(FilterBean filterBean, float intensity, long timeUs) {
        // A null bean clears the filter and its textures but keeps the blend helper and composite
        // chain until a later change or release().
        if (filterBean == null) {
            this.filterBean = null;
            releaseTextures();
            return;
        }
        // Stored before the change check, so repeated calls with the same bean still update
        // strength and time each frame.
        this.intensity = intensity;
        this.timeUs = timeUs;

        if (!isFilterChanged(filterBean, this.filterBean)) {
            return;
        }

        // From here every resource is rebuilt; old textures go first so a failed load leaves its
        // id at -1 and renderFilter skips that pass.
        this.filterBean = filterBean.instanceCopy();
        releaseTextures();

        if (!TextUtils.isEmpty(this.filterBean.lutName)) {
            File lutFile = FilterResources.getLutFile(this.filterBean);
            String lutPath = lutFile.getPath();
            Bitmap lutBitmap = EncryptShaderUtil.instance.getImageFromFullPath(lutPath);
            if (BitmapUtil.isBitmapValid(lutBitmap)) {
                this.lutTextureId = GlUtil.loadTexture(lutBitmap);
                if (!lutBitmap.isRecycled()) {
                    lutBitmap.recycle();
                }
            }
        }

        if (!TextUtils.isEmpty(this.filterBean.imageName)) {
            File imageFile = FilterResources.getImageFile(this.filterBean);
            String overlayImagePath = imageFile != null ? imageFile.getPath() : null;
            if (overlayImagePath != null) {
                Bitmap overlayImage = EncryptShaderUtil.instance.getImageFromFullPath(overlayImagePath);
                if (BitmapUtil.isBitmapValid(overlayImage)) {
                    this.overlayTextureId = GlUtil.loadTexture(overlayImage);
                    if (!overlayImage.isRecycled()) {
                        overlayImage.recycle();
                    }
                }
            }
            // Runs even when the overlay image failed to load, so the blend helper follows the
            // bean's blendMode.
            updateLutFilter(this.filterBean.blendMode);
        }

        if (this.filterBean instanceof CompositeFilterBean) {
            CompositeFilterBean compositeBean = (CompositeFilterBean) this.filterBean;
            // A new chain is built for every changed composite bean; a plain bean leaves any old
            // chain in place, and renderFilter's instanceof check skips it.
            if (this.compositeFilter != null) {
                this.compositeFilter.release();
                this.compositeFilter = null;
            }
            this.compositeFilter = new CompositeFilter(this.fboPool);
            this.compositeFilter.setSequenceEnabled(this.previewMode);
            this.compositeFilter.setFilterBean(compositeBean);
        }
    }

    /**
     * Returns false for the same instance and true when exactly one is null. Two composites
     * compare only by composite id, a composite and a plain bean always differ, and plain beans
     * differ on LUT name, image name, name or blend mode, where TextUtils.equals counts two nulls
     * as equal.
     */
    public final boolean isFilterChanged(FilterBean filterBean, FilterBean curFilterBean) {
        if (filterBean == curFilterBean) {
            return false;
        }
        if (filterBean == null || curFilterBean == null) {
            return true;
        }
        if (filterBean instanceof CompositeFilterBean && curFilterBean instanceof CompositeFilterBean) {
            CompositeFilterBean compositeBean = (CompositeFilterBean) filterBean;
            CompositeFilterBean currFilterBean = (CompositeFilterBean) curFilterBean;
            return !TextUtils.equals(compositeBean.getCompositeId(), currFilterBean.getCompositeId());
        }
        if (filterBean instanceof CompositeFilterBean || curFilterBean instanceof CompositeFilterBean) {
            return true;
        }
        return !TextUtils.equals(filterBean.lutName, curFilterBean.lutName)
            || !TextUtils.equals(filterBean.imageName, curFilterBean.imageName)
            || !TextUtils.equals(filterBean.name, curFilterBean.name)
            || filterBean.blendMode != curFilterBean.blendMode;
    }

    public final void updateLutFilter(int blendMode) {
        // Reuses the current helper while the blend mode matches, otherwise releases it before
        // building one for the new mode.
        if (this.lutFilter == null || this.lutFilter.blendMode != blendMode) {
            if (this.lutFilter != null) {
                this.lutFilter.release();
                this.lutFilter = null;
            }
            this.lutFilter = new BlendFilter(blendMode);
        }
    }
}

/*
 * Runs skin retouching on GL textures as a chain of filter passes chosen by renderMode. Both
 * white-balance modes run a white-balance pass, an optional skin blur and optional beauty
 * smoothing, then blend the result with the input and one of two lookup textures. The skin-color
 * mode tints or HSL-adjusts skin and mixes that with the input by intensity. prepareMode builds
 * filters lazily and release drops them. Callers set frameBufferPool and prepare a mode before
 * applySkin, on a thread with a current GL context.
 */
package com.weltetec.xt.media.shader.beauty.tmp;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.utils.EncryptShaderUtil;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.effect.BeautyFilterGroup;
import filter.skin.BaseSkinFilter;
import filter.skin.ColorSpaceUtil;
import filter.skin.DualTextureSkinFilter;
import filter.skin.HslSkinFilter;
import filter.skin.SingleTextureSkinFilter;
import filter.skin.SkinPassFilter;
import filter.skin.SkinStrengthFilter;
import filter.skin.SkinToneFilter;
import filter.skin.TripleTextureSkinFilter;
import app.util.FileLoader;

public class SkinRenderer2 {
    public BaseSkinFilter wbFilter;
    public SingleTextureSkinFilter toneFilter;
    public SkinPassFilter wbToneFilter;
    public TripleTextureSkinFilter wbBlendFilter;
    public SkinToneFilter tintFilter;
    public BeautyFilterGroup smoothFilter;
    public HslSkinFilter colorMatrixFilter;
    public DualTextureSkinFilter skinBlurFilter;
    public SkinStrengthFilter blendFilter;
    /**
     * Level passed with the source texture to the skin blur and tint filters.
     */
    public int skinLevel;
    /**
     * In the white-balance modes 1 turns on beauty smoothing; in the skin-color mode 0 picks the
     * tint path and any other value the HSL path.
     */
    public int detailMode;
    public SkinRenderMode renderMode;
    /**
     * Above 0.5 the white-balance modes use wbFilter and the first lookup texture, otherwise
     * wbToneFilter and the second; the skin-color mode passes it on as skin strength.
     */
    public float intensity;
    /**
     * Triple from ColorSpaceUtil.rgbToHsl, set by setColorIndex; the tint path reads only index 0,
     * the HSL path the whole array.
     */
    public float[] colorParams = new float[3];
    /**
     * Supplies sized textures and binds them as render targets; it must be set before applySkin
     * draws anything.
     */
    public TextureManager frameBufferPool;

    /**
     * Lookup loading repeats for each mode but only fills slots still at -1.
     */
    public void prepareModes(SkinRenderMode... mode) {
        for (SkinRenderMode renderMode : mode) {
            prepareMode(renderMode);
        }
    }

    /**
     * Only null filters are created, so calling again keeps existing filters and their settings.
     * Blur, strength and smoothing filters are built for every mode, and smoothing strength 8 is
     * set only when the group is first created.
     */
    public final void prepareMode(SkinRenderMode mode) {
        switch (mode) {
            case MODE_SKIN_WB:
            case MODE_WB:
                if (wbFilter == null) {
                    wbFilter = new BaseSkinFilter();
                }
                if (wbToneFilter == null) {
                    wbToneFilter = new SkinPassFilter();
                }
                if (wbBlendFilter == null) {
                    wbBlendFilter = new TripleTextureSkinFilter();
                }
                break;
            case MODE_SKIN_COLOR:
                if (toneFilter == null) {
                    toneFilter = new SingleTextureSkinFilter();
                }
                if (colorMatrixFilter == null) {
                    colorMatrixFilter = new HslSkinFilter();
                }
                if (tintFilter == null) {
                    tintFilter = new SkinToneFilter();
                }
                break;
        }

        if (skinBlurFilter == null) {
            skinBlurFilter = new DualTextureSkinFilter();
        }
        if (blendFilter == null) {
            blendFilter = new SkinStrengthFilter();
        }
        if (smoothFilter == null) {
            smoothFilter = new BeautyFilterGroup();
            smoothFilter.setStrength(8);
        }
        loadTextures();
    }

    /**
     * Fills each lookup slot only while it holds -1: slot 0 from a delivered file path, slot 1
     * from a bundled asset through EncryptShaderUtil. A null bitmap leaves the slot at -1, so the
     * next call retries; each bitmap is recycled once loadTexture returns.
     */
    public final void loadTextures() {
        if (lutTextures[0] == -1) {
            String wbMap = AssetsDeliveryManager.getInstance().getFilePath("texture/cold_white.jpg");
            Bitmap wbBitmap = FileLoader.instance.loadBitmap(wbMap);
            if (wbBitmap != null) {
                lutTextures[0] = GlUtil.loadTexture(wbBitmap);
                wbBitmap.recycle();
            }
        }
        if (lutTextures[1] == -1) {
            Bitmap toneBitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/black_golden.jpg");
            if (toneBitmap != null) {
                lutTextures[1] = GlUtil.loadTexture(toneBitmap);
                toneBitmap.recycle();
            }
        }
    }

    /**
     * Nulls every filter after releasing it so prepareMode rebuilds it, then deletes both lookup
     * textures in one call and marks the slots -1 so loadTextures reloads them.
     */
    public void release() {
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (toneFilter != null) {
            toneFilter.release();
            toneFilter = null;
        }
        if (colorMatrixFilter != null) {
            colorMatrixFilter.release();
            colorMatrixFilter = null;
        }
        if (skinBlurFilter != null) {
            skinBlurFilter.release();
            skinBlurFilter = null;
        }
        if (smoothFilter != null) {
            smoothFilter.releaseFilters();
            smoothFilter = null;
        }
        if (tintFilter != null) {
            tintFilter.release();
            tintFilter = null;
        }
        if (wbFilter != null) {
            wbFilter.release();
            wbFilter = null;
        }
        if (wbToneFilter != null) {
            wbToneFilter.release();
            wbToneFilter = null;
        }
        if (wbBlendFilter != null) {
            wbBlendFilter.release();
            wbBlendFilter = null;
        }
        GLES20.glDeleteTextures(2, lutTextures, 0);
        lutTextures[0] = -1;
        lutTextures[1] = -1;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Index 0 serves intensity above 0.5, index 1 the rest; -1 marks a slot not loaded.
     */
    public int[] lutTextures = {-1, -1};

    /**
     * The caller owns the returned texture: the retained input when nothing is drawn, otherwise
     * the last pass output. Each pooled intermediate is released right after the next pass reads
     * it. Final passes still read texture.id(), so the caller keeps its own reference alive until
     * this returns.
     */
    public GlTexture applySkin(GlTexture texture, int width, int height) {
        GlTexture wbTex = null;
        GlTexture toneTexture = null;
        GlTexture blurTexture = null;
        GlTexture smoothTexture = null;
        GlTexture outputTexture = null;
        GlTexture temp = null;
        GlTexture adjustTexture = null;
        GlTexture cropOrigin = null;
        // The extra reference means the early and default returns still hand the caller a texture
        // it must release.
        cropOrigin = texture.retain();

        // LUT textures not loaded yet: hand back the input unchanged
        if (lutTextures[0] == -1) return cropOrigin;

        // renderMode must be set; switching on a null enum throws NullPointerException.
        switch (renderMode) {
            case MODE_SKIN_WB:
            case MODE_WB:
                wbTex = frameBufferPool.createTextureSized(width, height);
                frameBufferPool.bindOutput(wbTex);
                // Same 0.5 split as the lookup choice below, so the first pass and the lookup
                // texture come from the same side.
                if (intensity > 0.5) {
                    wbFilter.renderWithTexture(cropOrigin.id());
                } else {
                    wbToneFilter.renderWithTexture(cropOrigin.id());
                }
                frameBufferPool.unbindFramebuffer();
                // The retained reference ends here; later passes read the input through
                // texture.id().
                cropOrigin.release();

                // Only MODE_SKIN_WB adds the skin blur; MODE_WB aliases wbTex, which is then
                // released through blurTexture.
                if (renderMode == SkinRenderMode.MODE_SKIN_WB) {
                    blurTexture = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(blurTexture);
                    skinBlurFilter.setTextures(wbTex.id(), skinLevel);
                    frameBufferPool.unbindFramebuffer();
                    wbTex.release();
                } else {
                    blurTexture = wbTex;
                }

                // The smoothing group draws through the pool itself, so the pool is handed over
                // before each render.
                if (detailMode == 1) {
                    smoothFilter.setFrameCache(frameBufferPool);
                    adjustTexture = smoothFilter.renderBeauty(blurTexture, width, height);
                    blurTexture.release();
                } else {
                    adjustTexture = blurTexture;
                }

                outputTexture = frameBufferPool.createTextureSized(width, height);
                frameBufferPool.bindOutput(outputTexture);

                // above 0.5 blends towards the first LUT, otherwise the second; strength grows away from 0.5
                int lutTexture = lutTextures[intensity > 0.5 ? 0 : 1];
                // Weight is |4 * intensity - 2|: 1.0 gives 2 with the first lookup, 0.75 gives 1,
                // 0.5 gives 0, and 0.2 gives 1.2 with the second.
                wbBlendFilter.renderWithTextures(texture.id(), lutTexture, adjustTexture.id(), Math.abs(intensity * 4 - 2));
                frameBufferPool.unbindFramebuffer();
                adjustTexture.release();
                break;
            case MODE_SKIN_COLOR:
                // Tint path: tint skin at luminance 0 into toneTexture, then mix it with the input
                // at the current intensity.
                if (detailMode == 0) {
                    toneTexture = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(toneTexture);
                    tintFilter.setSkinHue(colorParams[0]);
                    tintFilter.setLuminance(0f);
                    tintFilter.setTextures(texture.id(), skinLevel);
                    frameBufferPool.unbindFramebuffer();

                    blurTexture = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(blurTexture);
                    blendFilter.setSkinStrength(intensity);
                    blendFilter.setTextures(texture.id(), toneTexture.id());
                    frameBufferPool.unbindFramebuffer();
                    toneTexture.release();
                    cropOrigin.release();
                } else {
                    // HSL path: tone pass, skin blur, beauty smoothing, HSL adjustment of the
                    // input against the smoothed result, then the same strength blend as the tint
                    // path.
                    temp = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(temp);
                    toneFilter.setTexture(texture.id());
                    frameBufferPool.unbindFramebuffer();

                    wbTex = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(wbTex);
                    skinBlurFilter.setTextures(temp.id(), skinLevel);
                    frameBufferPool.unbindFramebuffer();
                    temp.release();

                    smoothFilter.setFrameCache(frameBufferPool);
                    smoothTexture = smoothFilter.renderBeauty(wbTex, width, height);
                    wbTex.release();

                    toneTexture = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(toneTexture);
                    colorMatrixFilter.setHslAdjustment(colorParams);
                    colorMatrixFilter.setTextures(texture.id(), smoothTexture.id());
                    frameBufferPool.unbindFramebuffer();
                    smoothTexture.release();

                    blurTexture = frameBufferPool.createTextureSized(width, height);
                    frameBufferPool.bindOutput(blurTexture);
                    blendFilter.setSkinStrength(intensity);
                    blendFilter.setTextures(texture.id(), toneTexture.id());
                    frameBufferPool.unbindFramebuffer();
                    toneTexture.release();
                    cropOrigin.release();
                }

                // In both paths blurTexture holds the final strength blend.
                outputTexture = blurTexture;
                break;
            default:
                // Any mode not handled above gets the retained input back unchanged.
                outputTexture = cropOrigin;
                break;
        }

        return outputTexture;
    }

    public void setColorIndex(int colorIndex) {
        // Replaces the whole triple, which takes effect on the next applySkin.
        colorParams = ColorSpaceUtil.rgbToHsl(colorIndex);
    }

    public void setFrameBufferPool(TextureManager frameBufferPool) {
        this.frameBufferPool = frameBufferPool;
    }

    public void setSkinLevel(int skinLevel) {
        this.skinLevel = skinLevel;
    }

    public void setDetailMode(int detailMode) {
        this.detailMode = detailMode;
    }

    /**
     * Unlike setRenderMode, this also builds the mode's filters and loads the lookup textures.
     */
    public void setRenderModeAndDetail(SkinRenderMode renderMode, int detail) {
        this.renderMode = renderMode;
        this.detailMode = detail;
        prepareMode(renderMode);
    }

    /**
     * Does not prepare filters, so the mode must already be prepared or applySkin calls methods on
     * null filters.
     */
    public void setRenderMode(SkinRenderMode renderMode) {
        this.renderMode = renderMode;
    }

    public enum SkinRenderMode {
        MODE_WB,
        MODE_SKIN_WB,
        MODE_SKIN_COLOR
    }
}

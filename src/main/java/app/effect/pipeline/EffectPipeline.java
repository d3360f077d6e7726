/*
 * Holds the GL resources one render pipeline reuses across frames: a path-keyed texture cache,
 * filters and effect programs keyed by numeric id or by name, lookup framebuffers keyed by id, and
 * single filter instances that a getter creates on first use. findOrLoadTexture keeps the texture
 * cache in most-recently-used order. releaseUnusedTextures prunes the cache down to the textures
 * that a list of effect layers still references. The constructor fills inputsByEffect with the
 * input names of several named effects, and releaseAll tears everything down.
 */
package app.effect.pipeline;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectImage;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectLut;
import com.weltetec.xt.effect.bean.EffectPrequel;
import com.weltetec.xt.effect.bean.TextureBean;
import com.weltetec.xt.effect.bean.VariableEffectLayer;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.sticker.face2.AspectFitFilter;
import app.sticker.face2.BlendFilter;
import app.sticker.face2.FaceStickerRenderer;
import app.sticker.face2.FlareEffect;
import app.sticker.face2.PrequelFilter;
import app.sticker.face2.ShaderFilter;
import app.sticker.face2.StickerMaskFilter;
import app.sticker.face2.StickerMergeFilter;
import app.sticker.face2.glow.BloomFilter;
import app.blur.filter.BlurEffectProcessor;
import app.gpu.motion.ContourCurveFilter;
import app.filter.tone.BrightnessFilter;
import app.filter.tone.DynamicGrainFilter;
import app.filter.tone.GrainFilter;
import app.filter.tone.GrainFilter2;
import app.filter.tone.MotionBlurFilter;
import app.filter.tone.ProGrainFilter;
import app.filter.tone.SaturationFilter;
import app.filter.tone.VhsEmbossFilter;
import app.filter.tone.VhsMosaicFilter;
import app.filter.tone.VhsRgbShiftFilter;
import app.gl.TextureFramebuffer;
import app.filter2.ShowFilter;
import app.beauty.face2.TwoInputStrengthFilter;
import app.filter.effect.ExposureIntensityFilter;
import app.filter2.feather.FeatherBlurFilter;
import app.filter.sticker.StickerMaskCropFilter;
import app.gl.GlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作用：效果处理链
 */

public class EffectPipeline {

    /**
     * Mode passed to the face sticker renderer when getFaceStickerRenderer first builds it; a
     * later change to this field does not reach a renderer that is already built.
     */
    public EffectManager.EffectMode effectMode;

    /**
     * One BlendFilter per effect id, filled by getOrCreateEffect; releaseAll releases each one and
     * clears the map.
     */
    public Map<Integer, BlendFilter> effectsById = new HashMap<>(); // blend effects

    /**
     * Texture cache ordered most recently used first, because findOrLoadTexture inserts new
     * entries and moves hits to index 0; entries are matched by exact path.
     */
    public List<TextureBean> textures = new ArrayList<>(4); // texture cache

    // shader
    public BrightnessFilter brightnessFilter;
    public ContourCurveFilter contourCurveFilter;
    public GrainFilter grainFilter;
    public BloomFilter bloomFilter;
    public DynamicGrainFilter dynamicGrainFilter;
    public SaturationFilter saturationFilter;
    public VhsEmbossFilter vhsEmbossFilter;
    public VhsMosaicFilter vhsMosaicFilter;
    public VhsRgbShiftFilter vhsRgbShiftFilter;
    public MotionBlurFilter toneMotionBlurFilter;
    public ProGrainFilter proGrainFilter;
    public BlurEffectProcessor blurProcessor;
    public TwoInputStrengthFilter twoInputStrengthFilter;
    public ShaderFilter glitchEffect;
    public GrainFilter2 nomoGrainFilter;
    public StickerMaskFilter stickerMaskFilter;
    public effect.shader.MotionBlurFilter motionBlurFilter;
    public ShowFilter showFilter;
    public ExposureIntensityFilter filterEffect;
    public FeatherBlurFilter featherBlurFilter;
    public StickerMergeFilter stickerMergeFilter;
    public FaceStickerRenderer faceStickerRenderer;
    public StickerMaskCropFilter stickerMaskCropFilter;
    public FlareEffect flareEffect;
    public AspectFitFilter aspectFitFilter;

    /**
     * One PrequelFilter per effect name, created by getOrCreateNamedEffect and released by
     * releaseAll.
     */
    public Map<String, PrequelFilter> effectsByName = new HashMap<>();
    /**
     * Maps an effect name to the ordered list of its input names; filled by initInputs and emptied
     * by releaseAll.
     */
    public HashMap<String, List<String>> inputsByEffect = new HashMap<>();
    /**
     * One TextureFramebuffer per lookup id, created by getOrCreateLookup; releaseAll destroys each
     * one.
     */
    public Map<Integer, TextureFramebuffer> lookupsById = new HashMap<>();

    public EffectPipeline(EffectManager.EffectMode effectMode) {
        initInputs();
        this.effectMode = effectMode;
    }

    /**
     * Built lazily with the pipeline's effectMode; releaseAll nulls it, so the next call builds a
     * new renderer.
     */
    public FaceStickerRenderer getFaceStickerRenderer() {
        if (faceStickerRenderer == null) {
            faceStickerRenderer = new FaceStickerRenderer(effectMode);
        }
        return faceStickerRenderer;
    }

    /**
     * Returns a GL texture id for the image file, decoding and caching it on a miss. Returns -1
     * when the path is empty, when the file does not decode to a valid bitmap, or when decoding
     * runs out of memory. A hit costs no decode and only reorders the cache.
     */
    public int findOrLoadTexture(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return -1;
        }
        try {
            TextureBean exist = null;
            // Linear scan by exact path; entries with an empty path never match.
            for (TextureBean texture : textures) {
                if (!TextUtils.isEmpty(texture.getPath()) && texture.getPath().equals(imagePath)) {
                    exist = texture;
                    break;
                }
            }
            if (exist == null) {
                TextureBean texture = new TextureBean();
                texture.setPath(imagePath);

                // An invalid bitmap returns before the entry is added, so the cache only holds
                // entries that were given a texture id.
                Bitmap bitmap = BitmapUtil.decodeFileBitmap(imagePath);
                if (!BitmapUtil.isBitmapValid(bitmap)) {
                    return -1;
                }
                int texId = GlUtil.loadTexture(bitmap);
                texture.setTextureId(texId);
                texture.setWidth(bitmap.getWidth());
                texture.setHeight(bitmap.getHeight());
                // Index 0 keeps the newest texture first; width and height were copied from the
                // bitmap before it is recycled below.
                textures.add(0, texture);
                // The pixels now live in the GL texture, so the bitmap is recycled right after
                // upload.
                BitmapUtil.recycleBitmap(bitmap);
                return texture.getTextureId();
            } else {
                // Moving the hit to the front keeps most-recently-used order: with cache [a, b,
                // c], a request for c leaves [c, a, b].
                textures.remove(exist);
                textures.add(0, exist);
                return exist.getTextureId();
            }
        } catch (OutOfMemoryError er) {
            // Out of memory is swallowed and a collection is requested; the method then falls
            // through to -1.
            er.printStackTrace();
            System.gc();
        }
        return -1;
    }

    /**
     * Uses the same path match as findOrLoadTexture but never loads and never reorders. Returns
     * null when no cached entry has this path, which includes a null path.
     */
    public TextureBean findTexture(String path) {
        TextureBean found = null;
        for (TextureBean texture : textures) {
            if (!TextUtils.isEmpty(texture.getPath()) && texture.getPath().equals(path)) {
                found = texture;
                break;
            }
        }
        return found;
    }

    /**
     * Registers the ordered input names for seven named effects. put overwrites, so calling this
     * again after releaseAll restores the same lists.
     */
    public final void initInputs() {
        inputsByEffect.put("aroundBlur", Arrays.asList("prequel_around_blur_fs", "prequel_around_blur_fs_0", "prequel_around_blur_fs_1"));
        inputsByEffect.put("radialBlur", Arrays.asList("prequel_radial_blur_fs", "prequel_radial_blur_fs_0"));
        inputsByEffect.put("softFocusBlur", Arrays.asList("prequel_soft_focus_fs", "prequel_sub_fastgauss_blur_fs"));
        inputsByEffect.put("VHS2", Arrays.asList("prequel_vhs2_fs", "prequel_vhs2_fs_0"));
        inputsByEffect.put("film", Arrays.asList("prequel_film_fs", "prequel_film_fs_0", "prequel_film_fs_1", "prequel_film_fs_2"));
        inputsByEffect.put("hazy", Arrays.asList("hazy_fs", "hazy_fs_0"));
        inputsByEffect.put("VHS", Arrays.asList("prequel_vhs_fs", "prequel_vhs_fs_0", "prequel_vhs_fs_1", "prequel_vhs_fs_2", "prequel_vhs_fs_3", "prequel_vhs_fs_4"));
    }

    /**
     * Ignores a null info and one whose effect layers are null; otherwise its only work is pruning
     * the texture cache to those layers.
     */
    public void applyRoundEffect(RoundEffectInfo roundEffectInfo) {
        if (roundEffectInfo == null) {
            return;
        }
        if (roundEffectInfo.effectInfo.getEffectLayers() == null) {
            return;
        }
        // 释放不需要的纹理
        releaseUnusedTextures(roundEffectInfo.effectInfo.getEffectLayers());
    }

    // 释放不需要的纹理
    public void releaseUnusedTextures(List<EffectLayer> effectLayers) {
        // A null list is ignored and keeps every cached texture, while an empty list frees all of
        // them.
        if (effectLayers == null) {
            return;
        }
        // Collect the material path of each texture the layers reference. Image and LUT layers
        // contribute their imageName, prequel layers each input name, and variable layers their
        // textureName when it is set.
        List<String> neededPaths = new ArrayList<>();
        for (EffectLayer layer : effectLayers) {
            if (layer instanceof EffectImage) {
                neededPaths.add(((EffectImage) layer).getMaterialPath(((EffectImage) layer).imageName));
            } else if (layer instanceof EffectLut) {
                neededPaths.add(((EffectLut) layer).getMaterialPath(((EffectLut) layer).imageName));
            } else if (layer instanceof EffectPrequel) {
                EffectPrequel pq = (EffectPrequel) layer;
                if (pq.inputs != null && pq.inputs.length > 0) {
                    for (int index = 0; index < pq.inputs.length; index++) {
                        neededPaths.add(pq.getMaterialPath(pq.inputs[index]));
                    }
                }
            } else if (layer instanceof VariableEffectLayer) {
                VariableEffectLayer vel = (VariableEffectLayer) layer;
                if (!TextUtils.isEmpty(vel.textureName)) {
                    neededPaths.add(vel.getMaterialPath(vel.textureName));
                }
            }
        }
        // Textures to free are gathered in a second list, because removing from textures inside
        // this for-each would throw ConcurrentModificationException. Example: cache [a, b, c] with
        // layers that need only a frees b and c.
        List<TextureBean> unmatched = new ArrayList<>();
        for (TextureBean bean : textures) {
            if (!neededPaths.contains(bean.getPath())) {
                unmatched.add(bean);
            }
        }
        for (TextureBean textureBean : unmatched) {
            GlUtil.deleteTexture(textureBean.getTextureId());
            // glFinish blocks until GL has executed every queued command, including this delete,
            // before the next texture is handled.
            GLES20.glFinish();
            textures.remove(textureBean);
        }
    }

    /**
     * Resets the face sticker renderer only if it has been built.
     */
    public void resetFaceStickerRenderer() {
        if (faceStickerRenderer != null)
            faceStickerRenderer.reset();
    }

    /**
     * Frees every GL object the pipeline holds and resets each field to null or an empty
     * collection, so later getters build fresh objects. inputsByEffect is cleared as well and
     * stays empty until initInputs runs again.
     */
    public void releaseAll() {
        // blend effects
        for (BlendFilter effectTransition : effectsById.values()) {
            effectTransition.release();
        }
        effectsById.clear();
        for (TextureBean bean : textures) {
            GlUtil.deleteTexture(bean.getTextureId());
        }
        textures.clear();

        if (filterEffect != null) {
            filterEffect.release();
            filterEffect = null;
        }
        if (aspectFitFilter != null) {
            aspectFitFilter.release();
            aspectFitFilter = null;
        }
        if (glitchEffect != null) {
            glitchEffect.release();
            glitchEffect = null;
        }
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (twoInputStrengthFilter != null) {
            twoInputStrengthFilter.release();
            twoInputStrengthFilter = null;
        }
        if (stickerMaskCropFilter != null) {
            stickerMaskCropFilter.release();
            stickerMaskCropFilter = null;
        }
        if (faceStickerRenderer != null) {
            faceStickerRenderer.release();
            faceStickerRenderer = null;
        }

        if (featherBlurFilter != null) {
            featherBlurFilter.release();
            featherBlurFilter = null;
        }
        if (stickerMergeFilter != null) {
            stickerMergeFilter.release();
            stickerMergeFilter = null;
        }
        if (stickerMaskFilter != null) {
            stickerMaskFilter.release();
            stickerMaskFilter = null;
        }

        // Values are null-checked here before release, unlike in the other maps.
        for (PrequelFilter program : effectsByName.values()) {
            if (program != null) {
                program.release();
            }
        }
        effectsByName.clear();

        inputsByEffect.clear();

        // Lookup framebuffers are destroyed rather than released, and so is the flare effect
        // below.
        for (TextureFramebuffer lookupFramebuffer : lookupsById.values()) {
            lookupFramebuffer.destroy();
        }
        lookupsById.clear();

        if (contourCurveFilter != null) {
            contourCurveFilter.release();
            contourCurveFilter = null;
        }
        if (grainFilter != null) {
            grainFilter.release();
            grainFilter = null;
        }
        if (brightnessFilter != null) {
            brightnessFilter.release();
            brightnessFilter = null;
        }
        if (saturationFilter != null) {
            saturationFilter.release();
            saturationFilter = null;
        }
        if (nomoGrainFilter != null) {
            nomoGrainFilter.release();
            nomoGrainFilter = null;
        }
        if (dynamicGrainFilter != null) {
            dynamicGrainFilter.release();
            dynamicGrainFilter = null;
        }
        if (vhsEmbossFilter != null) {
            vhsEmbossFilter.release();
            vhsEmbossFilter = null;
        }
        if (vhsRgbShiftFilter != null) {
            vhsRgbShiftFilter.release();
            vhsRgbShiftFilter = null;
        }
        if (vhsMosaicFilter != null) {
            vhsMosaicFilter.release();
            vhsMosaicFilter = null;
        }
        if (toneMotionBlurFilter != null) {
            toneMotionBlurFilter.release();
            toneMotionBlurFilter = null;
        }
        if (proGrainFilter != null) {
            proGrainFilter.release();
            proGrainFilter = null;
        }
        if (blurProcessor != null) {
            blurProcessor.release();
            blurProcessor = null;
        }
        if (bloomFilter != null) {
            bloomFilter.release();
            bloomFilter = null;
        }
        if (motionBlurFilter != null) {
            motionBlurFilter.release();
            motionBlurFilter = null;
        }
        if (flareEffect != null) {
            flareEffect.destroy();
            flareEffect = null;
        }
    }

    /**
     * Creates the filter on the first request for an id and returns the same instance for that id
     * afterward, until releaseAll clears the map.
     */
    public BlendFilter getOrCreateEffect(int effectId) {
        BlendFilter effect;
        if (effectsById.containsKey(effectId)) {
            effect = effectsById.get(effectId);
        } else {
            effect = new BlendFilter(effectId);
            effectsById.put(effectId, effect);
        }
        return effect;
    }

    public FeatherBlurFilter getFeatherBlurFilter() {
        if (featherBlurFilter == null) {
            featherBlurFilter = new FeatherBlurFilter();
        }
        return featherBlurFilter;
    }

    public BrightnessFilter getBrightnessFilter() {
        if (brightnessFilter == null) {
            brightnessFilter = new BrightnessFilter();
        }
        return brightnessFilter;
    }

    public ContourCurveFilter getContourCurveFilter() {
        if (contourCurveFilter == null) {
            contourCurveFilter = new ContourCurveFilter();
        }
        return contourCurveFilter;
    }

    public AspectFitFilter getAspectFitFilter() {
        if (aspectFitFilter == null) {
            aspectFitFilter = new AspectFitFilter();
        }
        return aspectFitFilter;
    }

    /**
     * One processor is shared by every blur type. Each call switches its type to blurType, so a
     * reference obtained earlier now runs the type given in the latest call.
     */
    public BlurEffectProcessor getBlurProcessor(String blurType) {
        if (blurProcessor == null) {
            blurProcessor = new BlurEffectProcessor();
        }
        blurProcessor.setEffectType(blurType);
        return blurProcessor;
    }

    public FlareEffect getFlareEffect() {
        if (flareEffect == null) {
            flareEffect = new FlareEffect();
        }
        return flareEffect;
    }

    public BloomFilter getBloomFilter() {
        if (bloomFilter == null) {
            bloomFilter = new BloomFilter();
        }
        return bloomFilter;
    }

    public GrainFilter getGrainFilter() {
        if (grainFilter == null) {
            grainFilter = new GrainFilter();
        }
        return grainFilter;
    }

    public VhsEmbossFilter getVhsEmbossFilter() {
        if (vhsEmbossFilter == null) {
            vhsEmbossFilter = new VhsEmbossFilter();
        }
        return vhsEmbossFilter;
    }

    public DynamicGrainFilter getDynamicGrainFilter() {
        if (dynamicGrainFilter == null) {
            dynamicGrainFilter = new DynamicGrainFilter();
        }
        return dynamicGrainFilter;
    }

    public VhsMosaicFilter getVhsMosaicFilter() {
        if (vhsMosaicFilter == null) {
            vhsMosaicFilter = new VhsMosaicFilter();
        }
        return vhsMosaicFilter;
    }

    public VhsRgbShiftFilter getVhsRgbShiftFilter() {
        if (vhsRgbShiftFilter == null) {
            vhsRgbShiftFilter = new VhsRgbShiftFilter();
        }
        return vhsRgbShiftFilter;
    }

    public MotionBlurFilter getToneMotionBlurFilter() {
        if (toneMotionBlurFilter == null) {
            toneMotionBlurFilter = new MotionBlurFilter();
        }
        return toneMotionBlurFilter;
    }

    public ProGrainFilter getProGrainFilter() {
        if (proGrainFilter == null) {
            proGrainFilter = new ProGrainFilter();
        }
        return proGrainFilter;
    }

    public ExposureIntensityFilter getFilterEffect() {
        if (filterEffect == null) {
            filterEffect = new ExposureIntensityFilter();
        }
        return filterEffect;
    }

    public StickerMaskFilter getStickerMaskFilter() {
        if (stickerMaskFilter == null) {
            stickerMaskFilter = new StickerMaskFilter();
        }
        return stickerMaskFilter;
    }

    public TwoInputStrengthFilter getTwoInputStrengthFilter() {
        if (twoInputStrengthFilter == null) {
            twoInputStrengthFilter = new TwoInputStrengthFilter();
        }
        return twoInputStrengthFilter;
    }

    public effect.shader.MotionBlurFilter getMotionBlurFilter() {
        if (motionBlurFilter == null) {
            motionBlurFilter = new effect.shader.MotionBlurFilter();
        }
        return motionBlurFilter;
    }

    public GrainFilter2 getNomoGrainFilter() {
        if (nomoGrainFilter == null) {
            nomoGrainFilter = new GrainFilter2();
        }
        return nomoGrainFilter;
    }

    /**
     * Same create-once-per-key rule as getOrCreateEffect, keyed by effect name instead of id.
     */
    public PrequelFilter getOrCreateNamedEffect(String effectName) {
        PrequelFilter effect;
        if (effectsByName.containsKey(effectName)) {
            effect = effectsByName.get(effectName);
        } else {
            effect = new PrequelFilter(effectName);
            effectsByName.put(effectName, effect);
        }
        return effect;
    }

    public SaturationFilter getSaturationFilter() {
        if (saturationFilter == null) {
            saturationFilter = new SaturationFilter();
        }
        return saturationFilter;
    }

    public StickerMergeFilter getStickerMergeFilter() {
        if (stickerMergeFilter == null) {
            stickerMergeFilter = new StickerMergeFilter();
        }
        return stickerMergeFilter;
    }

    /**
     * Keeps a single shader filter. When the requested name differs from its current shaderName,
     * the old program is released and setShader is called with the new name, so alternating
     * between two names releases on every switch.
     */
    public ShaderFilter getGlitchEffect(String effectName) {
        if (glitchEffect == null) {
            glitchEffect = new ShaderFilter(effectName);
        }
        if (!effectName.equals(glitchEffect.shaderName)) {
            glitchEffect.release();
            glitchEffect.setShader(effectName);
        }
        return glitchEffect;
    }

    /**
     * Creates the framebuffer with its no-argument constructor on the first request for an id and
     * returns that same instance afterward.
     */
    public TextureFramebuffer getOrCreateLookup(int lookupId) {
        TextureFramebuffer lookupFramebuffer;
        if (lookupsById.containsKey(lookupId)) {
            lookupFramebuffer = lookupsById.get(lookupId);
        } else {
            lookupFramebuffer = new TextureFramebuffer();
            lookupsById.put(lookupId, lookupFramebuffer);
        }
        return lookupFramebuffer;
    }

    public ShowFilter getShowFilter() {
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        return showFilter;
    }
}

/*
 * Renders one face-magic look onto a GL texture, driven by the RoundPool entry that faceMagicId
 * selects. process checks the id, the entry, its bean and the cache flags, then renderFaceEffects
 * runs these stages in order: skin tint, face reshape, per-person beauty, skin smoothing, per-face
 * makeup plus one lookup makeup pass, shrink, stereo region masks, and a LUT filter with an
 * optional image blend. Each stage takes a texture, returns a texture the caller owns, and the
 * caller then releases its own input reference. Face count and landmarks come from
 * DetectData.faceData at DetectData.currentIndex. The makeup and beauty stages also need the
 * LutTextureManager built by addStage. Renderers are created in onInit and freed in onRelease or
 * releaseAll, and the filter LUT and blend image are reloaded only when their names change.
 */
package app.filter.round;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Size;

import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FaceMagicSkinBean;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.bean.cosmetic.MakeupShrinkBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundFaceMagicInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundShrinkInfo;
import com.weltetec.xt.model.image.RoundStereoInfo;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.render.pipeline.RenderContext;
import app.sticker.face2.BlendFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.beauty.face2.FaceBeautyRenderer;
import app.beauty.face2.QuadFilter;
import app.filter.effect.ExposureIntensityFilter;
import app.gl.effect2.MaskBlendRenderer;
import app.gl.effect2.TexturedRect;
import app.face.contour.FaceAlignUtil;
import app.face.contour.FloatGeometry;
import app.face.reshape.FaceReshapeFilter;
import app.gl.effect.MakeupRenderer;
import image.filter.GpuFilter;
import app.gl.effect.makeup.MakeupShrinkStep;
import app.graphics.filter.tone.LevelFilter;
import app.graphics.filter.tone.SkinToneFilter;
import app.gl.face.LutTextureManager;
import app.filter.stereo.StereoFilter;
import app.config.CosmeticResources;
import app.config.FilterResources;
import app.config.SkinToneManager;
import app.util.FaceRectUtils;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.SceneResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaceMagicRenderer extends BaseFilter {
    /**
     * Any value below zero makes process hand back the input unchanged. setFaceIndex and
     * applyFaceIndexDeferred change it later.
     */
    public int faceMagicId = -1;
    /**
     * Set by renderFaceEffects before any stage runs. Its makeupIntensity scales every makeup
     * intensity in buildMakeupMap and findTriggerMakeup, so a stale value carries over if those
     * are called on their own.
     */
    public RoundFaceMagicInfo currentFaceInfo;
    /**
     * Holds a rendered result while cacheResult is on. When useCache is on, process returns it
     * retained instead of rendering again. It is released in onRelease and releaseAll.
     */
    public GlTexture cachedOutput;
    public boolean useCache;
    public boolean cacheResult;
    public TextureManager glContext;
    public ShowFilter drawer;
    public QuadFilter stereoRenderer;
    public FaceReshapeFilter reshaper;
    public SkinToneFilter lutFilter;
    public GlTexture skinTexture;
    public LevelFilter toneFilter;
    public StereoFilter retouchFilter;
    public MakeupRenderer makeupRenderer;
    public MaskBlendRenderer blendRenderer;
    public FaceBeautyRenderer cosmeticRenderer;
    public MakeupShrinkStep shrinkFilter;
    public SkinRenderer2 skinRenderer;
    /**
     * -1 means not loaded. The warm, cold and tone LUT ids are replaced together by applySkinTone,
     * and isSkinToneReady needs all three.
     */
    public int warmLutTexture = -1;
    public int coldLutTexture = -1;
    public int toneLutTexture = -1;
    public ExposureIntensityFilter filterRenderer;
    /**
     * Texture of the filter LUT named by lutName. -1 means none is loaded, and applyFilter then
     * skips filtering.
     */
    public int lutTextureId = -1;
    public BlendFilter imageFilterRenderer;
    /**
     * Texture for the filter's image blend, or -1. releaseImageBlend resets it together with
     * imageName.
     */
    public int imageTextureId = -1;
    /**
     * Built by createStage. It supplies face results, eye keypoints, frame and scene data, and
     * per-face mask rects to the beauty and makeup stages. Without it those stages pass their
     * input through.
     */
    public LutTextureManager stageState;
    /**
     * Name of the LUT now in lutTextureId. It is set to null when loading fails, so the next
     * applyFilter retries the load.
     */
    public String lutName;
    /**
     * Name of the image now in imageTextureId. It is cleared whenever releaseImageBlend runs.
     */
    public String imageName;

    public FaceMagicRenderer(RenderContext rc) {
        super(rc);
        // Read early so cosmeticRenderer can be built before onInit. onInit reads it again from
        // renderer and replaces it.
        glContext = rc.getTextureManager();
        // Created here, not only in onInit, so setFaceIndex can forward a target index before the
        // GL setup has run.
        if (null == cosmeticRenderer) {
            cosmeticRenderer = new FaceBeautyRenderer(glContext);
        }
    }

    /**
     * Runs through setFaceIndex. It stores the index that process looks up in RoundPool and passes
     * the same index to cosmeticRenderer as its target.
     */
    private void setFaceIndexNow(int index) {
        faceMagicId = index;
        if (null != cosmeticRenderer) {
            cosmeticRenderer.setTargetIndex(index);
        }
    }

    /**
     * Calls onInit first so every renderer exists before cosmeticRenderer.initAndSetTarget runs.
     * It is queued through postToGlThread by applyFaceIndexDeferred.
     */
    private void applyFaceIndex(int index) {
        onInit();
        faceMagicId = index;
        if (null != cosmeticRenderer) {
            cosmeticRenderer.initAndSetTarget(index);
        }
    }

    /**
     * Any earlier stage is released before the new one replaces it. drawer can still be null if
     * this runs before onInit; onInit then re-points the stage's textureManager and renderer.
     */
    private void createStage(FaceResult faceResult,
                             EyeKeypoints eyeKeypoints,
                             FrameResult frameResult,
                             SceneResult sceneResult) {
        releaseStage();
        LutTextureManager stage = new LutTextureManager();
        stage.framebufferManager = glContext;
        stage.drawer = drawer;
        stage.faceResult = faceResult;
        stage.eyeKeypoints = eyeKeypoints;
        stage.frameResult = frameResult;
        // The scene data goes through loadBundle rather than a direct field write like the other
        // inputs.
        stage.loadBundle(sceneResult);
        stageState = stage;
    }

    /**
     * Builds the makeup settings for one face, keyed by effect type. Only items whose targetIndex
     * equals faceIndex and that have effect beans are used. Disabled effects and type 10 effects
     * are skipped. Each effect's intensity is item.intensity times
     * currentFaceInfo.makeupIntensity, then mapped into the effect's min to max range. For
     * example, 0.5 times 0.8 gives 0.4, which is passed as lerpFloat(min, max, 0.4). An empty map
     * makes renderMakeupFace return its input.
     */
    public final HashMap<Integer, MakeupRenderer.EffectConfig> buildMakeupMap(RoundCosmeticInfo cosmeticInfo, int faceIndex) {
        HashMap<Integer, MakeupRenderer.EffectConfig> configMap = new HashMap<>();
        HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> groupedCosmetic = cosmeticInfo.getMakeupMapInfos();
        for (Integer groupId : groupedCosmetic.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> cosmeticList = groupedCosmetic.get(groupId);
            if (null == cosmeticList) {
                continue;
            }
            for (RoundCosmeticInfo.MakeupInfo item : cosmeticList) {
                if (item.targetIndex != faceIndex) {
                    continue;
                }
                if (null == item.makeupBean || null == item.makeupBean.effectBeans) {
                    continue;
                }
                // This writes onto the shared MakeupBean, not onto a copy. findTriggerMakeup reads
                // bean.groupId without setting it, so its group 3600 check sees this value or one
                // the bean already had.
                item.makeupBean.groupId = groupId;
                MakeupBean bean = item.makeupBean;
                // The item intensity is also stored back on the bean, so the bean keeps the value
                // from the last item processed.
                bean.intensity = item.intensity;
                // Group 3600 uses the two-segment curve in interpolateMakeup, passing through
                // effectBean.intensity. Every other group maps linearly from min to max.
                boolean specialMode = bean.groupId == 3600;
                for (MakeupEffectBean effectBean : bean.effectBeans) {
                    if (effectBean.disable) {
                        continue;
                    }
                    // Type 10 is rendered in a separate pass after all faces
                    if (effectBean.type == 10) {
                        continue;
                    }
                    MakeupRenderer.EffectConfig cfg = new MakeupRenderer.EffectConfig();
                    cfg.path = CosmeticResources.getMaterialsDir(effectBean.resDir);

                    float intensity = item.intensity;
                    if (null != currentFaceInfo) {
                        intensity *= currentFaceInfo.makeupIntensity;
                    }
                    if (specialMode) {
                        cfg.intensity = interpolateMakeup(intensity, effectBean.min, effectBean.max, effectBean.intensity);
                    } else {
                        cfg.intensity = FloatGeometry.lerpFloat(effectBean.min, effectBean.max, intensity);
                    }
                    // Keyed by effect type, so a later item with an effect of the same type
                    // replaces the earlier config for this face.
                    configMap.put(effectBean.type, cfg);
                }
            }
        }
        return configMap;
    }

    /**
     * Splits intensity at 0.5 and uses mid as the value at the split. Below 0.5 the input is
     * doubled into lerpFloat(min, mid, ·). Otherwise (intensity - 0.5) times 2 goes into
     * lerpFloat(mid, max, ·). For example, 0.25 becomes lerpFloat(min, mid, 0.5) and 0.75 becomes
     * lerpFloat(mid, max, 0.5). Exactly 0.5 takes the second branch with t = 0.
     */
    public final float interpolateMakeup(float intensity, float min, float max, float mid) {
        return intensity < 0.5f
                ? FloatGeometry.lerpFloat(min, mid, intensity * 2f)
                : FloatGeometry.lerpFloat(mid, max, (intensity - 0.5f) * 2f);
    }

    /**
     * Returns the config of the first enabled type 10 effect in any group, without filtering by
     * face index. The search follows HashMap key order and list order. Intensity is worked out as
     * in buildMakeupMap. It returns null when no such effect exists, and that null goes straight
     * to applyLookupConfig.
     */
    public final MakeupRenderer.EffectConfig findTriggerMakeup(RoundCosmeticInfo cosmeticInfo) {
        HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> groupedCosmetic = cosmeticInfo.getMakeupMapInfos();
        for (Integer groupId : groupedCosmetic.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> cosmeticList = groupedCosmetic.get(groupId);
            if (null == cosmeticList) {
                continue;
            }
            for (RoundCosmeticInfo.MakeupInfo item : cosmeticList) {
                if (null == item.makeupBean || null == item.makeupBean.effectBeans) {
                    continue;
                }
                MakeupBean bean = item.makeupBean;
                boolean specialMode = bean.groupId == 3600;
                for (MakeupEffectBean effectBean : bean.effectBeans) {
                    if (effectBean.disable) {
                        continue;
                    }
                    if (effectBean.type == 10) {
                        MakeupRenderer.EffectConfig cfg = new MakeupRenderer.EffectConfig();
                        cfg.path = CosmeticResources.getMaterialsDir(effectBean.resDir);
                        float intensity = item.intensity;
                        if (null != currentFaceInfo) {
                            intensity *= currentFaceInfo.makeupIntensity;
                        }
                        if (specialMode) {
                            cfg.intensity = interpolateMakeup(intensity, effectBean.min, effectBean.max, effectBean.intensity);
                        } else {
                            cfg.intensity = FloatGeometry.lerpFloat(effectBean.min, effectBean.max, intensity);
                        }
                        return cfg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * All three skin-tone LUT ids must be loaded. A single failed load in applySkinTone makes
     * applySkinTint skip its passes.
     */
    public final boolean isSkinToneReady() {
        return warmLutTexture != -1 && coldLutTexture != -1 && toneLutTexture != -1;
    }

    /**
     * Returns -1 when the decoded bitmap is not valid. Otherwise the bitmap is uploaded, recycled
     * straight away, and the new GL texture id is returned. The caller must delete that id.
     */
    public final int loadLutTexture(String path) {
        Bitmap bmp = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!BitmapUtil.isBitmapValid(bmp)) {
            return -1;
        }
        int texId = GlUtil.loadTexture(bmp);
        BitmapUtil.recycleBitmap(bmp);
        return texId;
    }

    /**
     * Kept after the first success and not reloaded when DetectData.currentIndex changes, until
     * onRelease or releaseAll drops it. Returns null when there is no portrait, no skin path, or
     * the file cannot be decoded. It needs drawer, so it must run after onInit.
     */
    public final GlTexture loadSkinTexture() {
        if (skinTexture != null) {
            return skinTexture;
        }
        Portrait info = DetectData.portraits.get(DetectData.currentIndex);
        if (null == info || TextUtils.isEmpty(info.skinPath)) {
            return null;
        }
        Bitmap skinBmp = BitmapFactory.decodeFile(info.skinPath);
        if (null == skinBmp) {
            return null;
        }
        int w = skinBmp.getWidth();
        int h = skinBmp.getHeight();
        int texId = GlUtil.loadTexture(skinBmp);
        // The pixels are already in the GL texture, so the bitmap can go before the draw. The
        // isRecycled check guards a second recycle.
        if (!skinBmp.isRecycled()) {
            skinBmp.recycle();
        }
        // The uploaded image is redrawn through drawer with flipYMatrix into a framebuffer texture
        // that glContext owns. The temporary upload is then deleted, and only the framebuffer copy
        // is kept.
        skinTexture = glContext.createTextureSized(w, h);
        glContext.bindOutput(skinTexture);
        drawer.draw(texId, GlUtil.flipYMatrix, null);
        glContext.unbindFramebuffer();
        GlUtil.deleteTexture(texId);
        return skinTexture;
    }

    /**
     * Reloads all three LUTs on every call, deleting each old texture first. A failed load leaves
     * that slot at -1. A null bean leaves the current LUTs as they are.
     */
    public final void applySkinTone(SkinToneBean bean) {
        if (null == bean) {
            return;
        }
        releaseTexture(warmLutTexture);
        warmLutTexture = -1;
        warmLutTexture = loadLutTexture(SkinToneManager.getInstance().getWarmLutPath(bean));
        releaseTexture(coldLutTexture);
        coldLutTexture = -1;
        coldLutTexture = loadLutTexture(SkinToneManager.getInstance().getColdLutPath(bean));
        releaseTexture(toneLutTexture);
        toneLutTexture = -1;
        toneLutTexture = loadLutTexture(SkinToneManager.getInstance().getToneLutPath(bean));
    }

    /**
     * The old LUT is always released first, so an empty path leaves no LUT and applyFilter then
     * skips filtering. filterRenderer is created even when the bitmap turns out to be invalid.
     */
    public final void loadLut(String lutPath) {
        releaseLut();
        if (TextUtils.isEmpty(lutPath)) {
            return;
        }
        if (null == filterRenderer) {
            filterRenderer = new ExposureIntensityFilter();
        }
        Bitmap bmp = EncryptShaderUtil.instance.getImageFromFullPath(lutPath);
        if (!BitmapUtil.isBitmapValid(bmp)) {
            lutTextureId = -1;
            return;
        }
        lutTextureId = GlUtil.loadTexture(bmp);
        BitmapUtil.recycleBitmap(bmp);
    }

    /**
     * The BlendFilter is rebuilt only when none exists or its blendMode differs. On an invalid
     * bitmap, imageTextureId stays -1 from releaseImageBlend, and applyFilter then sets imageName
     * to null.
     */
    public final void loadImageBlend(String imagePath, int blendMode) {
        releaseImageBlend();
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        if (null == imageFilterRenderer || imageFilterRenderer.blendMode != blendMode) {
            imageFilterRenderer = new BlendFilter(blendMode);
        }
        Bitmap bmp = EncryptShaderUtil.instance.getImageFromFullPath(imagePath);
        if (!BitmapUtil.isBitmapValid(bmp)) {
            return;
        }
        imageTextureId = GlUtil.loadTexture(bmp);
        BitmapUtil.recycleBitmap(bmp);
    }

    /**
     * Queues the index change through postToWorker instead of applying it inline.
     * applyFaceIndexDeferred uses postToGlThread and also runs onInit.
     */
    public void setFaceIndex(int index) {
        postToWorker(() -> {
            setFaceIndexNow(index);
        });
    }

    public void applyFaceIndexDeferred(int index) {
        postToGlThread(() -> {
            applyFaceIndex(index);
        });
    }

    /**
     * The stage is built later through postToWorker. Until then, stageState keeps any earlier
     * stage, or null.
     */
    public void addStage(FaceResult faceResult, EyeKeypoints eyeKeypoints, FrameResult frameResult, SceneResult sceneResult) {
        postToWorker(() -> {
            createStage(faceResult, eyeKeypoints, frameResult, sceneResult);
        });
    }

    /**
     * Takes ownership of input. It copies input into a new framebuffer texture through drawer with
     * flipYMatrix, then releases input, so callers must not release the argument again.
     */
    public final GlTexture copyThrough(GlTexture input) {
        GlTexture passthrough = glContext.createTextureSized(input.width(), input.height());
        glContext.bindOutput(passthrough);
        drawer.draw(input.textureId(), GlUtil.flipYMatrix, null);
        glContext.unbindFramebuffer();
        input.release();
        return passthrough;
    }

    /**
     * Returns the input retained when faceMagicId is negative, when the pool has no entry, or when
     * the bean is missing or TYPE_NONE. The stages scale bean fields in place (multi, *=), and
     * they do so on the object returned by instanceCopy, not on rfi.
     */
    @Override
    public GlTexture process(GlTexture src, int frameIndex, int totalFrames) {
        if (faceMagicId < 0) {
            return src.retain();
        }
        RoundFaceMagicInfo rfi = RoundPool.getInstance().getRoundFaceMagicInfo(faceMagicId);
        if (rfi == null) {
            return src.retain();
        }
        RoundFaceMagicInfo effectInfo = rfi.instanceCopy();
        FaceMagicBean fmb = effectInfo.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return src.retain();
        }
        GlTexture result;
        // With useCache set, the cached texture is returned before any rendering happens and is
        // not released. Otherwise a stale cache is dropped here so it is not kept beside the new
        // result.
        if (useCache && null != cachedOutput) {
            return cachedOutput.retain();
        }
        if (null != cachedOutput) {
            cachedOutput.release();
            cachedOutput = null;
        }
        result = renderFaceEffects(src, frameIndex, totalFrames, effectInfo);
        // When caching, the rendered result is kept and the untouched input is returned
        if (cacheResult) {
            cachedOutput = result;
            return src.retain();
        }
        return result;
    }

    /**
     * Each renderer is created only when null. This lets applyFaceIndex call onInit again without
     * replacing live objects. glContext is re-read from renderer on every call.
     */
    @Override
    public void onInit() {
        super.onInit();
        glContext = renderer.getTextureManager();
        if (drawer == null) {
            drawer = new ShowFilter();
        }
        if (reshaper == null) {
            reshaper = new FaceReshapeFilter();
        }
        if (lutFilter == null) {
            lutFilter = new SkinToneFilter();
        }
        if (stereoRenderer == null) {
            stereoRenderer = new QuadFilter();
        }
        if (toneFilter == null) {
            toneFilter = new LevelFilter();
        }
        if (retouchFilter == null) {
            retouchFilter = new StereoFilter();
        }
        if (null == makeupRenderer) {
            makeupRenderer = new MakeupRenderer();
            makeupRenderer.setLoader(glContext);
        }
        if (null == blendRenderer) {
            blendRenderer = new MaskBlendRenderer();
        }
        if (null == cosmeticRenderer) {
            cosmeticRenderer = new FaceBeautyRenderer(glContext);
        }
        if (null == shrinkFilter) {
            // The shrink step gets the renderer, and also the texture manager set on its field
            // just below.
            shrinkFilter = new MakeupShrinkStep(renderer);
            shrinkFilter.textureManager = glContext;
        }
        // A stage built earlier may hold a drawer or glContext that was null or has since been
        // replaced, so both are re-pointed here.
        if (null != stageState) {
            stageState.framebufferManager = glContext;
            stageState.drawer = drawer;
        }
        // Runs on every onInit call, not only when cosmeticRenderer was just created.
        cosmeticRenderer.initRenderers();
    }

    @Override
    public void setSize(int frameWidth, int frameHeight, int canvasWidth, int canvasHeight) {
        super.setSize(frameWidth, frameHeight, canvasWidth, canvasHeight);
        if (null != cosmeticRenderer) {
            cosmeticRenderer.onSizeChanged(frameWidth, frameHeight, canvasWidth, canvasHeight);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (cosmeticRenderer != null) {
            cosmeticRenderer.releaseAll();
            cosmeticRenderer = null;
        }
        if (skinTexture != null) {
            skinTexture.release();
            skinTexture = null;
        }
        releaseTexture(warmLutTexture);
        warmLutTexture = -1;
        releaseTexture(coldLutTexture);
        coldLutTexture = -1;
        releaseTexture(toneLutTexture);
        toneLutTexture = -1;
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (stereoRenderer != null) {
            stereoRenderer.release();
            stereoRenderer = null;
        }
        if (reshaper != null) {
            reshaper.release();
            reshaper = null;
        }
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (toneFilter != null) {
            toneFilter.release();
            toneFilter = null;
        }
        if (retouchFilter != null) {
            retouchFilter.release();
            retouchFilter = null;
        }
        if (makeupRenderer != null) {
            makeupRenderer.release();
            makeupRenderer = null;
        }
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        if (shrinkFilter != null) {
            shrinkFilter.onRelease();
            shrinkFilter = null;
        }
        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }
        releaseLut();
        releaseImageBlend();
        if (filterRenderer != null) {
            filterRenderer.release();
            filterRenderer = null;
        }
        lutName = null;
        releaseStage();
        if (null != cachedOutput) {
            cachedOutput.release();
            cachedOutput = null;
        }
        // Goes last, after every texture taken from glContext has been released.
        if (null != glContext) {
            glContext.releasePool();
            glContext = null;
        }
    }

    /**
     * Returns the input retained when there are no faces, no bean, the bean is TYPE_NONE,
     * beautifyIntensity is not positive, there are no beauty params, or there is no stage.
     * faceBeauty is scaled in place by beautifyIntensity. Then one copy of the params is made per
     * face, each with its own targetIndex. For example, faceCount 2 gives two entries with
     * targetIndex 0 and 1. cosmeticRenderer gets the stage's frame and scene data before
     * applyBeauty.
     */
    public final GlTexture applyPersonBeauty(GlTexture src, int w, int h, int faceCount, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (faceCount <= 0 || fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return current;
        }
        float intensity = rfi.beautifyIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        RoundBeautyInfo.PersonBeauty beauty = fmb.faceBeauty;
        if (beauty != null) {
            beauty.multi(intensity);
        }
        FaceBeautyRenderer.BeautyParams baseBeauty = FaceBeautyRenderer.BeautyParams.fromPersonBeauty(fmb.faceBeauty);
        if (baseBeauty == null) {
            return current;
        }
        List<FaceBeautyRenderer.BeautyParams> beautyList = new ArrayList<>();
        for (int i = 0; i < faceCount; i++) {
            FaceBeautyRenderer.BeautyParams p = baseBeauty.copy();
            p.targetIndex = i;
            beautyList.add(p);
        }
        LutTextureManager stage = this.stageState;
        if (null == stage) {
            return current;
        }
        if (null != cosmeticRenderer) {
            cosmeticRenderer.setFaceData(stage.frameResult);
            cosmeticRenderer.setLayers(this.stageState.sceneResult);
            GlTexture beautyResult = cosmeticRenderer.applyBeauty(current, w, h, beautyList);
            current.release();
            current = beautyResult;
        }
        return current;
    }

    /**
     * faceData[0] holds the face count, and values below 1 mean no face, so the input is returned
     * retained. Each stage returns a new reference and the previous one is released. The two
     * copyThrough calls release their own input, so no release follows them. currentFaceInfo is
     * set first because buildMakeupMap and findTriggerMakeup read it.
     */
    public final GlTexture renderFaceEffects(GlTexture src, int frameIndex, int totalFrames, RoundFaceMagicInfo rfi) {
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (null == faceData || faceData.length <= 0 || faceData[0] < 1.0f) {
            return src.retain();
        }
        currentFaceInfo = rfi;
        GlTexture current = src.retain();

        GlTexture afterSkinTone = applySkinTint(current, frameIndex, totalFrames, rfi);
        current.release();
        current = afterSkinTone;

        GlTexture afterReshape = applyFaceReshape(current, frameIndex, totalFrames, rfi);
        current.release();
        current = afterReshape;

        GlTexture afterBeauty = applyPersonBeauty(current, frameIndex, totalFrames, (int) faceData[0], rfi);
        current.release();
        current = afterBeauty;

        GlTexture afterSkinRender = applySkinSmooth(current, frameIndex, totalFrames, rfi);
        current.release();
        current = afterSkinRender;

        current = copyThrough(current);

        GlTexture afterCosmetics = applyCosmetics(current, rfi);
        current.release();
        current = afterCosmetics;

        current = copyThrough(current);

        GlTexture afterShrink = applyShrink(current, rfi);
        current.release();
        current = afterShrink;

        GlTexture afterStereo = applyStereo(current, frameIndex, totalFrames, rfi);
        current.release();
        current = afterStereo;

        GlTexture afterFilter = applyFilter(current, frameIndex, totalFrames, rfi);
        current.release();
        current = afterFilter;

        return current;
    }

    /**
     * Returns the input retained when the bean is TYPE_NONE, retouchIntensity is not positive,
     * there is no reshape data, or no face is present. faceReshape is scaled in place by
     * retouchIntensity. For each face whose points copyFacePoints can fill, the reshaper renders
     * from current, and the result is redrawn into a fresh glContext texture with no matrix. That
     * fresh texture becomes the input for the next face.
     */
    public GlTexture applyFaceReshape(GlTexture src, int w, int h, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return current;
        }
        float intensity = rfi.retouchIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        RoundFaceInfo.PersonFace faceInfo = fmb.faceReshape;
        if (faceInfo == null) {
            return current;
        }
        // Reused for every face. copyFacePoints refills them, and a face it rejects is skipped.
        float[] points = new float[212];
        float[] bounds = new float[4];
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (null == faceData || faceData[0] <= 0.0f) {
            return current;
        }
        // The float count is truncated, so for example 2.0 gives two faces.
        int faceCount = (int) faceData[0];
        faceInfo.multi(rfi.retouchIntensity);
        for (int fi = 0; fi < faceCount; fi++) {
            if (!FaceRectUtils.copyFacePoints(faceData, fi, points, bounds)) {
                continue;
            }
            reshaper.setFace(points, w, h, faceInfo.shapeMode, faceInfo.leftIntensities, faceInfo.rightIntensities);
            reshaper.setTextureManager(glContext);
            GlTexture reshapeResult = reshaper.render(current, w, h, faceInfo.leftIntensities, faceInfo.rightIntensities);
            current.release();
            current = glContext.createTextureSized(w, h);
            glContext.bindOutput(current);
            drawer.draw(reshapeResult.textureId(), null, null);
            glContext.unbindFramebuffer();
            reshapeResult.release();
        }
        return current;
    }

    /**
     * Scales filterLutIntensity and filterImageIntensity in place by filterIntensity before
     * checking that the filter is downloaded. For example, a LUT intensity of 0.8 and a
     * filterIntensity of 0.5 give 0.4. The LUT and blend image are reloaded only when their names
     * differ from lutName and imageName. It returns a retained input when no LUT is loaded.
     * Otherwise the result is the LUT pass, with the image blend on top when it applies.
     */
    public GlTexture applyFilter(GlTexture src, int w, int h, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return current;
        }
        FilterBean filterBean = fmb.filterBean;
        if (filterBean == null) {
            return current;
        }
        float intensity = rfi.filterIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        float finalLutIntensity = fmb.filterLutIntensity * intensity;
        fmb.filterLutIntensity = finalLutIntensity;
        fmb.filterImageIntensity = fmb.filterImageIntensity * intensity;
        if (!FilterResources.isDownloaded(filterBean)) {
            return current;
        }
        if (!filterBean.lutName.equals(lutName)) {
            loadLut(FilterResources.getLutFile(filterBean).getPath());
            // On a failed load, lutName is set to null so the next call compares unequal and
            // retries.
            lutName = lutTextureId == -1 ? null : filterBean.lutName;
        }
        if (!TextUtils.isEmpty(filterBean.imageName) && !filterBean.imageName.equals(imageName)) {
            loadImageBlend(FilterResources.getImageFile(filterBean).getPath(), filterBean.blendMode);
            imageName = imageTextureId == -1 ? null : filterBean.imageName;
        }
        if (lutTextureId == -1) {
            return current;
        }
        GlTexture lutResult = glContext.createTextureSized(w, h);
        glContext.bindOutput(lutResult);
        // The second pass in drawDual uses the scaled intensity and a fixed -0.05f. current is
        // released only after this draw has read it.
        filterRenderer.drawDual(current.textureId(), lutTextureId, finalLutIntensity, -0.05f);
        glContext.unbindFramebuffer();
        current.release();
        // The blend also needs a non-empty imageName in the current bean, so a leftover
        // imageTextureId from an earlier filter is not applied to a filter without an image.
        if (imageTextureId != -1 && !TextUtils.isEmpty(filterBean.imageName)) {
            GlTexture tempOut = glContext.createTextureSized(w, h);
            glContext.bindOutput(tempOut);
            imageFilterRenderer.render(lutResult.textureId(), imageTextureId, fmb.filterImageIntensity);
            glContext.unbindFramebuffer();
            lutResult.release();
            lutResult = tempOut;
        }
        return lutResult;
    }

    /**
     * Returns a retained input when there is no stage, faceIndex is not below the stage's
     * faceCount, or there is no config for this face. Otherwise it loads the configs, feeds in the
     * face's landmarks, 80 eye keypoint floats and the texture size, and runs each enabled
     * non-lookup effect in sequence. The output is a new reference, and the caller releases
     * current.
     */
    public final GlTexture renderMakeupFace(GlTexture current, RoundCosmeticInfo cosmeticInfo, int faceIndex) {
        LutTextureManager stage = this.stageState;
        if (null == stage) {
            return current.retain();
        }
        FaceResult fd = stage.faceResult;
        if (null == fd || faceIndex >= fd.faceCount) {
            return current.retain();
        }
        HashMap<Integer, MakeupRenderer.EffectConfig> configMap = buildMakeupMap(cosmeticInfo, faceIndex);
        if (configMap.isEmpty()) {
            return current.retain();
        }
        makeupRenderer.applyEffectMap(configMap);

        FaceData face = fd.faces[faceIndex];
        float[] eyePoints = new float[80];
        this.stageState.eyeKeypoints.getEye(faceIndex, eyePoints);
        makeupRenderer.updateFaceData(face, eyePoints, new Size(current.width(), current.height()), faceIndex);

        GlTexture tempIn = current.retain();
        for (GpuFilter effect : makeupRenderer.getEffectsExceptLookup()) {
            if (!effect.isEnabled()) {
                continue;
            }
            // Each effect gets glContext through its mask field before apply, then returns a new
            // texture that replaces the chain's current one.
            effect.mask = glContext;
            GlTexture nextTemp = effect.apply(tempIn);
            tempIn.release();
            tempIn = nextTemp;
        }
        // Blend the made-up result back through the face mask when any effect ran
        if (current != tempIn) {
            // The blend draws the original current, the made-up texture and this face's mask
            // within the rect's bounds. If the stage has no rect for the face, the made-up texture
            // is returned without masking.
            TexturedRect rect = this.stageState.getTexture(faceIndex);
            if (null != rect) {
                GlTexture maskTex = rect.getTexture();
                GlTexture blendOut = glContext.createTextureSized(tempIn.width(), tempIn.height());
                glContext.bindOutput(blendOut);
                blendRenderer.draw(current.textureId(), tempIn.textureId(), maskTex.textureId(), rect.toRectF());
                glContext.unbindFramebuffer();
                tempIn.release();
                tempIn = blendOut;
            }
        }
        current = tempIn;
        return current;
    }

    /**
     * Runs the lookup effects once across the whole texture, with no mask and no face index. The
     * config from findTriggerMakeup may be null. Each enabled effect replaces tempIn, and the
     * previous reference is released.
     */
    public final GlTexture renderTriggerMakeup(GlTexture current, RoundCosmeticInfo cosmeticInfo) {
        MakeupRenderer.EffectConfig triggerCfg = findTriggerMakeup(cosmeticInfo);
        makeupRenderer.applyLookupConfig(triggerCfg);
        GlTexture tempIn = current.retain();
        for (GpuFilter effect : makeupRenderer.getLookupEffects()) {
            if (!effect.isEnabled()) {
                continue;
            }
            effect.mask = glContext;
            GlTexture nextTemp = effect.apply(tempIn);
            tempIn.release();
            tempIn = nextTemp;
        }
        current = tempIn;
        return current;
    }

    /**
     * Returns the input retained when there is no cosmetic data, makeupIntensity is not positive,
     * or there is no face. Makeup is layered face by face, each face starting from the previous
     * face's output. The single lookup pass then runs over the full image. Faces past the stage's
     * faceCount are passed through by renderMakeupFace.
     */
    public GlTexture applyCosmetics(GlTexture src, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE || fmb.cosmeticInfo == null) {
            return current;
        }
        float intensity = rfi.makeupIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        RoundCosmeticInfo cosmeticInfo = fmb.cosmeticInfo;
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (null == faceData || faceData[0] <= 0.0f) {
            return current;
        }
        int faceCount = (int) faceData[0];
        for (int fi = 0; fi < faceCount; fi++) {
            GlTexture prev = current;
            current = renderMakeupFace(prev, cosmeticInfo, fi);
            prev.release();
        }
        GlTexture beforeChain = current;
        GlTexture chainResult = renderTriggerMakeup(beforeChain, cosmeticInfo);
        beforeChain.release();
        current = chainResult;
        return current;
    }

    /**
     * Returns the input retained when retouchIntensity is not positive or there is no shrink bean
     * or auto-shrink list. Each non-null AutoShrink is scaled in place by retouchIntensity. The
     * bean is set on shrinkFilter before applyShrink, which produces the new texture.
     */
    public final GlTexture applyShrink(GlTexture src, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        float intensity = rfi.retouchIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null) {
            return current;
        }
        MakeupShrinkBean msb = fmb.shrinkBean;
        if (msb == null) {
            return current;
        }
        if (msb.autoShrinks == null) {
            return current;
        }
        for (RoundShrinkInfo.AutoShrink as : msb.autoShrinks) {
            if (as == null) {
                continue;
            }
            as.multi(rfi.retouchIntensity);
        }
        shrinkFilter.shrinkBean = msb;
        GlTexture prev = current;
        current = shrinkFilter.applyShrink(prev);
        prev.release();
        return current;
    }

    /**
     * Needs a positive skinIntensity, a skin bean and a loaded skin texture. The strength is the
     * bean's intensity times skinIntensity, so 0.6 and 0.5 give 0.3. skinRenderer is created once,
     * but its mode, intensity, color, skin level texture and pool are set on every call.
     * Color.parseColor throws IllegalArgumentException for a color string it does not recognise.
     */
    public final GlTexture applySkinSmooth(GlTexture src, int w, int h, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        float intensity = rfi.skinIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null) {
            return current;
        }
        if (fmb.skinBean == null) {
            return current;
        }
        GlTexture sk = loadSkinTexture();
        if (sk == null || sk.textureId() < 0) {
            return current;
        }
        FaceMagicSkinBean sb = rfi.faceMagicBean.skinBean;
        float finalSkin = sb.intensity * rfi.skinIntensity;
        if (null == skinRenderer) {
            skinRenderer = new SkinRenderer2();
            skinRenderer.prepareModes(SkinRenderer2.SkinRenderMode.MODE_SKIN_COLOR);
            skinRenderer.setDetailMode(1);
        }
        skinRenderer.setRenderMode(SkinRenderer2.SkinRenderMode.MODE_SKIN_COLOR);
        skinRenderer.setIntensity(finalSkin);
        skinRenderer.setColorIndex(Color.parseColor(sb.colorString));
        skinRenderer.setSkinLevel(sk.textureId());
        skinRenderer.setFrameBufferPool(glContext);
        GlTexture prev = current;
        current = skinRenderer.applySkin(prev, w, h);
        prev.release();
        return current;
    }

    /**
     * Needs a non-TYPE_NONE bean, a positive skinIntensity, a skin texture, a skin tone bean with
     * ready resources, and all three LUTs. level and tone are scaled in place, so a level of 1.0
     * with skinIntensity 0.5 becomes 0.5. The first pass blends the warm and cold LUTs by tone
     * using the skin texture. The second pass applies the tone LUT by level. applySkinTone reloads
     * the LUTs on every call.
     */
    public GlTexture applySkinTint(GlTexture src, int w, int h, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return current;
        }
        float intensity = rfi.skinIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        GlTexture sk = loadSkinTexture();
        if (sk == null || sk.textureId() < 0) {
            return current;
        }
        SkinToneBean stb = fmb.skinToneBean;
        if (stb == null) {
            return current;
        }
        stb.level *= rfi.skinIntensity;
        stb.tone *= rfi.skinIntensity;
        if (!SkinToneManager.getInstance().isResourceReady(stb)) {
            return current;
        }
        applySkinTone(stb);
        if (!isSkinToneReady()) {
            return current;
        }
        GlTexture tempTarget = glContext.createTextureSized(w, h);
        glContext.bindOutput(tempTarget);
        lutFilter.apply(current.textureId(), warmLutTexture, coldLutTexture, sk.textureId(), stb.tone);
        glContext.unbindFramebuffer();
        current.release();
        // The tone pass reads tempTarget, so it needs a fresh output texture. tempTarget is
        // released only after this draw.
        current = glContext.createTextureSized(w, h);
        glContext.bindOutput(current);
        toneFilter.apply(tempTarget.textureId(), toneLutTexture, sk.textureId(), stb.level, stb.toneLut.is512);
        glContext.unbindFramebuffer();
        tempTarget.release();
        return current;
    }

    /**
     * For each face whose points load, FaceAlignUtil builds a mesh that is set on stereoRenderer
     * once and reused for all six regions. For each region with a positive intensity, mask texture
     * 0 to 5 (brow, cheek, forehead, jaw, mouth, nose) is drawn through the mesh into warpedMask.
     * retouchFilter then combines current with that mask at the region's intensity. faceStereo is
     * scaled in place by retouchIntensity first.
     */
    public GlTexture applyStereo(GlTexture src, int w, int h, RoundFaceMagicInfo rfi) {
        GlTexture current = src.retain();
        FaceMagicBean fmb = rfi.faceMagicBean;
        if (fmb == null || fmb.type == FaceMagicBean.TYPE_NONE) {
            return current;
        }
        if (fmb.faceStereo == null) {
            return current;
        }
        float intensity = rfi.retouchIntensity;
        if (intensity <= 0.0f) {
            return current;
        }
        float[] points = new float[212];
        float[] bounds = new float[4];
        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
        if (null == faceData || faceData[0] <= 0.0f) {
            return current;
        }
        int faceCount = (int) faceData[0];
        RoundStereoInfo.PersonStereo stereo = fmb.faceStereo;
        stereo.multi(rfi.retouchIntensity);
        for (int fi = 0; fi < faceCount; fi++) {
            if (!FaceRectUtils.copyFacePoints(faceData, fi, points, bounds)) {
                continue;
            }
            FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(points, bounds, w, h);
            stereoRenderer.setPositionCoords(alignResult.positionCoords);
            stereoRenderer.setTexCoords(alignResult.texCoords);
            stereoRenderer.setIndices(alignResult.indices);
            if (stereo.browIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(0);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.browIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
            if (stereo.cheekIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(1);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.cheekIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
            if (stereo.foreheadIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(2);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.foreheadIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
            if (stereo.jawIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(3);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.jawIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
            if (stereo.mouthIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(4);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.mouthIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
            if (stereo.noseIntensity > 0.0f) {
                int maskTexId = retouchFilter.getMaskTexture(5);
                GlTexture warpedMask = glContext.createTextureSized(w, h);
                glContext.bindOutput(warpedMask);
                stereoRenderer.draw(maskTexId, GlUtil.flipYMatrix);
                glContext.unbindFramebuffer();
                GlTexture tempOut = glContext.createTextureSized(w, h);
                glContext.bindOutput(tempOut);
                retouchFilter.apply(current.textureId(), warpedMask.textureId(), stereo.noseIntensity);
                glContext.unbindFramebuffer();
                current.release();
                warpedMask.release();
                current = tempOut;
            }
        }
        return current;
    }

    /**
     * Releases the current stage and sets it to null. createStage calls it before building a new
     * stage, and onRelease calls it during teardown.
     */
    public final void releaseStage() {
        if (null != stageState) {
            stageState.release();
            stageState = null;
        }
    }

    /**
     * Leaves lutName as it is. applyFilter resets the name after reloading, and onRelease clears
     * it after calling this.
     */
    public final void releaseLut() {
        if (lutTextureId != -1) {
            GlUtil.deleteTexture(lutTextureId);
            lutTextureId = -1;
        }
    }

    /**
     * Clears imageName as well, so the next applyFilter with an image loads it again.
     */
    public final void releaseImageBlend() {
        if (imageTextureId != -1) {
            GlUtil.deleteTexture(imageTextureId);
            imageTextureId = -1;
        }
        imageName = null;
    }

    /**
     * Deletes the texture only when the id is not -1. It does not reset the caller's field, so
     * every caller sets it to -1 afterwards.
     */
    public final void releaseTexture(int texId) {
        if (texId != -1) {
            GlUtil.deleteTexture(texId);
        }
    }

    /**
     * Performs the same teardown as onRelease, except that shrinkFilter, skinRenderer and
     * stageState stay in place.
     */
    public void releaseAll() {
        super.onRelease();
        if (cosmeticRenderer != null) {
            cosmeticRenderer.releaseAll();
            cosmeticRenderer = null;
        }
        if (skinTexture != null) {
            skinTexture.release();
            skinTexture = null;
        }
        releaseTexture(warmLutTexture);
        warmLutTexture = -1;
        releaseTexture(coldLutTexture);
        coldLutTexture = -1;
        releaseTexture(toneLutTexture);
        toneLutTexture = -1;
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (stereoRenderer != null) {
            stereoRenderer.release();
            stereoRenderer = null;
        }
        if (reshaper != null) {
            reshaper.release();
            reshaper = null;
        }
        if (lutFilter != null) {
            lutFilter.release();
            lutFilter = null;
        }
        if (toneFilter != null) {
            toneFilter.release();
            toneFilter = null;
        }
        if (retouchFilter != null) {
            retouchFilter.release();
            retouchFilter = null;
        }
        if (makeupRenderer != null) {
            makeupRenderer.release();
            makeupRenderer = null;
        }
        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }
        releaseLut();
        releaseImageBlend();
        if (filterRenderer != null) {
            filterRenderer.release();
            filterRenderer = null;
        }
        lutName = null;
        if (null != cachedOutput) {
            cachedOutput.release();
            cachedOutput = null;
        }
        if (null != glContext) {
            glContext.releasePool();
            glContext = null;
        }
    }
}

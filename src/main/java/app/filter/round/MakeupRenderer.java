/*
 * Runs the makeup pass for one frame on a GL texture: face-beauty retouching, per-face cosmetic
 * effects, a global lookup effect, shrink, face reshape and stereo, in that order. Each step looks
 * up the chosen makeup id in RoundPool and reads the per-face entries of the resulting
 * RoundCosmeticInfo. Callers change state through the queue and setter methods, which post work to
 * the worker or GL thread instead of writing fields directly. Every stage takes a texture and
 * returns a new reference that the caller must release. Two texture caches skip re-rendering the
 * beauty step and the other faces' effects while their inputs stay the same.
 */
package app.filter.round;

import android.util.Pair;
import android.util.Size;

import com.weltetec.xt.bean.MoleInfoBean;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupBeautyBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.bean.cosmetic.MakeupFaceBean;
import com.weltetec.xt.bean.cosmetic.MakeupShrinkBean;
import com.weltetec.xt.bean.cosmetic.MakeupStereoBean;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundShrinkInfo;
import com.weltetec.xt.model.image.RoundStereoInfo;

import app.beauty.menu.FeatureGate;
import app.config.CosmeticResources;
import app.face.contour.FloatGeometry;
import app.face.reshape.FaceReshapeFilter;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.effect.MakeupRenderer.EffectConfig;
import app.gl.effect.makeup.FaceBeautyPipeline;
import app.gl.effect.makeup.MakeupShrinkStep;
import app.gl.effect.makeup.MakeupStereoStep;
import app.gl.effect2.MaskBlendRenderer;
import app.gl.effect2.TexturedRect;
import app.gl.face.LutTextureManager;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.pose.FrameResult;
import app.pose.SceneResult;
import app.render.pipeline.RenderContext;
import app.util.FaceArrayUtils;
import image.filter.GpuFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

public class MakeupRenderer extends BaseFilter {

    /**
     * Shared pool that every intermediate texture in the pass is created from and bound through;
     * it is also handed to each sub-step.
     */
    public final TextureManager texturePool;
    public final RenderContext renderContext;

    /**
     * Plain textured-quad drawer, used by drawFrame for copies and given to the face-data manager
     * as its drawer.
     */
    public ShowFilter showFilter;
    public MaskBlendRenderer blendRenderer;
    public app.gl.effect.MakeupRenderer effectRenderer;
    public FaceBeautyPipeline beautyPipeline;
    public FaceReshapeFilter faceReshapeFilter;
    public MakeupShrinkStep shrinkStep;
    public MakeupStereoStep stereoStep;

    /**
     * Holds the current face result, eye keypoints and per-face mask textures; process does
     * nothing while it is null or reports no faces.
     */
    public LutTextureManager lutManager;

    /**
     * Beauty-step output cached together with the per-face params it was built from, so an
     * unchanged frame can reuse it. It holds one texture reference, released in clearCachedAll.
     */
    public Pair<FaceBeautyPipeline.FaceBeautyParams[], GlTexture> cachedAllResult;
    /**
     * The other-faces effect output cached for one target index and the other faces' effect params.
     * It holds one texture reference, released in clearCachedSingle.
     */
    public Pair<String, GlTexture> cachedSingleResult;

    /**
     * Selects the RoundCosmeticInfo in RoundPool; a negative value makes process return its input
     * unchanged.
     */
    public int makeupId;

    /**
     * Face index that gets the target-only effects, shrink and stereo; the other faces are handled
     * as a group by applyOtherTargets.
     */
    public int targetIndex;
    public RoundCosmeticInfo roundCosmeticInfo;
    /**
     * The map owns the mask texture of each entry, which is released when the map is replaced or
     * the renderer is released.
     */
    public final ConcurrentHashMap<Integer, MoleInfoBean> moleInfoMap = new ConcurrentHashMap<>();
    /**
     * Scene result from the last initFaceData call, passed to the beauty pipeline's
     * updateRenderLayers when non-null.
     */
    public SceneResult imageFrame;

    public MakeupRenderer(RenderContext renderContext) {
        super(renderContext);
        this.renderContext = renderContext;
        this.texturePool = renderContext.getTexturePool();
    }

    // ---- Queue 方法（外部调用）----

    public void queueMakeupId(final int id) {
        // Only records the id on the worker; unlike setMakeupIdSync it does not create the filters
        // that process needs.
        postToWorker(() -> applyMakeupId(id));
    }

    public void queueTargetIndex(final int index) {
        postToWorker(() -> setTargetIndex(index));
    }

    public void queueFaceInfo(final FaceResult faceInfo) {
        postToWorker(() -> setFaceInfo(faceInfo));
    }

    public void setFaceData(FaceResult faceResult, EyeKeypoints eyeKeypoints, FrameResult mergedFrame, SceneResult srcFrame) {
        // The arguments are reordered for initFaceData, which takes the source frame first.
        postToWorker(() -> initFaceData(srcFrame, faceResult, eyeKeypoints, mergedFrame));
    }

    /**
     * Unlike queueMakeupId, this goes through postToGlThread and also creates the filters that process
     * needs.
     */
    public void setMakeupIdSync(int makeupId) {
        postToGlThread(() -> setMakeupId(makeupId));
    }

    /**
     * Unlike onRelease, this keeps the face-data manager and the mole masks, so new face data is
     * not needed after the filters are rebuilt.
     */
    public void releaseAsync() {
        renderContext.post(() -> {
            releaseFilters();
        });
    }

    // ---- Setter ----

    private void setMakeupId(int makeupId) {
        // Creating the filters first means process can use them as soon as a non-negative id is
        // set.
        ensureFilters();
        this.makeupId = makeupId;
    }

    private void applyMakeupId(int makeupId) {
        this.makeupId = makeupId;
    }

    private void setTargetIndex(int index) {
        this.targetIndex = index;
    }


    /**
     * Face info that arrives before any face data has been loaded is dropped, because there is no
     * manager to hold it yet.
     */
    private void setFaceInfo(FaceResult faceInfo) {
        if (lutManager != null) {
            lutManager.faceResult = faceInfo;
        }
    }

    public void setMoleInfos(ConcurrentHashMap<Integer, MoleInfoBean> moleInfoMap) {
        postToWorker(() -> replaceMoleInfos(moleInfoMap));
    }

    private void replaceMoleInfos(ConcurrentHashMap<Integer, MoleInfoBean> newMap) {
        // Old masks are released and the map is emptied first, so keys that are missing from the
        // new map do not keep stale entries.
        releaseMoleMasks();
        moleInfoMap.putAll(newMap);
    }

    // ---- 管线入口 ----

    @Override
    public void onRelease() {
        // Full teardown: besides the filters and caches, it also drops the face-data manager and
        // all mole masks.
        super.onRelease();
        if (effectRenderer != null) { effectRenderer.release(); effectRenderer = null; }
        if (showFilter != null) { showFilter.release(); showFilter = null; }
        if (blendRenderer != null) { blendRenderer.release(); blendRenderer = null; }
        if (beautyPipeline != null) { beautyPipeline.release(); beautyPipeline = null; }
        if (faceReshapeFilter != null) { faceReshapeFilter.release(); faceReshapeFilter = null; }
        if (shrinkStep != null) { shrinkStep.onRelease(); shrinkStep = null; }
        if (stereoStep != null) { stereoStep.onRelease(); stereoStep = null; }
        clearCachedSingle();
        clearCachedAll();
        releaseFaceData();
        releaseMoleMasks();
    }

    private void releaseFilters() {
        super.onRelease();
        if (effectRenderer != null) { effectRenderer.release(); effectRenderer = null; }
        if (showFilter != null) { showFilter.release(); showFilter = null; }
        if (blendRenderer != null) { blendRenderer.release(); blendRenderer = null; }
        if (beautyPipeline != null) { beautyPipeline.release(); beautyPipeline = null; }
        if (faceReshapeFilter != null) { faceReshapeFilter.release(); faceReshapeFilter = null; }
        if (shrinkStep != null) { shrinkStep.onRelease(); shrinkStep = null; }
        if (stereoStep != null) { stereoStep.onRelease(); stereoStep = null; }
        clearCachedSingle();
        clearCachedAll();
    }

    /**
     * Each early return hands back a retained input, so the caller always owns exactly one
     * reference to whatever comes back and must release it.
     */
    @Override
    public GlTexture process(GlTexture input, int frameWidth, int frameHeight) {
        // A negative id leaves the frame untouched.
        if (makeupId < 0) {
            return input.retain();
        }
        // With no face data or no detected face, there is nothing to make up.
        if (lutManager == null || lutManager.faceResult == null || lutManager.faceResult.faceCount <= 0) {
            return input.retain();
        }

        // Fetched again on every frame; every helper below reads this field, so it must be set
        // before any of them runs.
        roundCosmeticInfo = RoundPool.getInstance().getRoundCosmeticInfo(makeupId);
        if (roundCosmeticInfo == null) {
            return input.retain();
        }

        // The extra reference is released right after the beauty step, so the caller's own
        // reference to input is never consumed.
        GlTexture retainedInput = input.retain();
        GlTexture beautyOutput = applyBeautyPipeline(retainedInput);
        retainedInput.release();

        // drawFrame releases the texture it is given, so beautyOutput needs no separate release
        // here.
        GlTexture drawnBeauty = drawFrame(beautyOutput);
        GlTexture effectsOutput = applyEffects(drawnBeauty);
        drawnBeauty.release();

        // The same applies to effectsOutput, which is consumed by this copy.
        GlTexture drawnEffects = drawFrame(effectsOutput);
        GlTexture shrinkOutput = applyShrink(drawnEffects);
        drawnEffects.release();
        GlTexture reshapeOutput = applyFaceReshape(shrinkOutput);
        shrinkOutput.release();

        GlTexture stereoOutput = applyStereo(reshapeOutput);
        reshapeOutput.release();

        // Stage order: beauty, effects, shrink, reshape, stereo; every intermediate texture is
        // released as soon as the next stage has produced its output.
        return stereoOutput;
    }

    // ---- 工具方法 ----

    public final float interpolateIntensity(float intensity, float min, float max, float defVal) {
        // Piecewise blend around the default value. The lower half of intensity runs from min to
        // defVal and the upper half from defVal to max. Example: intensity 0.25 gives weight 0.5
        // between min and defVal; intensity 0.75 gives weight 0.5 between defVal and max;
        // intensity 0.5 lands on defVal.
        return intensity < 0.5f ? FloatGeometry.lerpFloat(min, defVal, intensity * 2) :
                FloatGeometry.lerpFloat(defVal, max, (intensity - 0.5f) * 2);
    }

    /**
     * Releases the cache's own reference; a caller that got the texture through retain keeps its
     * own reference alive.
     */
    public final void clearCachedAll() {
        if (cachedAllResult != null) {
            cachedAllResult.second.release();
            cachedAllResult = null;
        }
    }

    public final void clearCachedSingle() {
        if (cachedSingleResult != null) {
            cachedSingleResult.second.release();
            cachedSingleResult = null;
        }
    }

    /**
     * Also releases the masks the manager loaded; process then returns its input until
     * initFaceData installs a new manager.
     */
    public final void releaseFaceData() {
        if (lutManager != null) {
            lutManager.release();
            lutManager = null;
        }
    }

    /**
     * Releases each mask texture before the map is cleared, because this map is the only holder of
     * those references shown here.
     */
    public final void releaseMoleMasks() {
        for (MoleInfoBean moleInfoBean : moleInfoMap.values()) {
            //noinspection resource
            moleInfoBean.getMaskTexture().release();
        }
        moleInfoMap.clear();
    }

    public final GlTexture applyBeautyPipeline(GlTexture input) {
        // Params are built for every face first, so the cache check can compare the whole frame
        // before any drawing happens.
        int faceCount = lutManager.faceResult.faceCount;
        FaceBeautyPipeline.FaceBeautyParams[] beautyParams = new FaceBeautyPipeline.FaceBeautyParams[faceCount];
        for (int i = 0; i < faceCount; i++) {
            beautyParams[i] = buildBeautyParams(i);
        }

        // Reuse the cached result while the per-face params and the size are unchanged
        if (cachedAllResult != null && cachedAllResult.first.length == faceCount
                && IntStream.range(0, faceCount).allMatch(idx ->
                FaceBeautyPipeline.FaceBeautyParams.isSame(cachedAllResult.first[idx], beautyParams[idx]))) {
            GlTexture cached = cachedAllResult.second;
            if (cached.getWidth() == input.getWidth() && cached.getHeight() == input.getHeight()) {
                return cached.retain();
            }
        }

        // The other-faces cache is built on top of this output, so it must be dropped together
        // with it.
        clearCachedAll();
        clearCachedSingle();

        // Each face's pass releases the previous texture; the starting retain keeps the caller's
        // input reference intact.
        GlTexture face = input.retain();
        for (int i = 0; i < faceCount; i++) {
            if (beautyParams[i] != null) {
                FaceData faceData = lutManager.faceResult.faces[i];
                beautyPipeline.landmarks = faceData.landmarks;
                beautyPipeline.boxPoints = faceData.faceRect;
                // The buffer is filled with this face's eye keypoints on every pass.
                float[] eyeKeyPoints = new float[80];
                lutManager.eyeKeypoints.getEye(i, eyeKeyPoints);
                beautyPipeline.irisLandmarks = eyeKeyPoints;
                beautyPipeline.params = beautyParams[i];
                beautyPipeline.faceMaskTexture = lutManager.loadTexture(i);
                beautyPipeline.cacheKey = i;

                // Faces are retouched one after another on the same texture, so face 1 sees the
                // result of face 0.
                GlTexture previousFace = face;
                face = beautyPipeline.applyFaceBeauty(face);
                previousFace.release();
            }
        }

        // Render layers are refreshed only when a scene frame was supplied through setFaceData.
        if (imageFrame != null) {
            beautyPipeline.updateRenderLayers(imageFrame);
        }
        // The pipeline takes no mole mask: moles are removed by FaceBeautyFilter's renderer.

        GlTexture result = beautyPipeline.applyToneAndLight(face, faceCount, beautyParams);
        // Tone and light run once over all faces after the per-face loop, using the whole params
        // array.
        face.release();

        // A result that is the input itself is not cached, so the cache never holds a reference to
        // the caller's texture. Otherwise the cache keeps one reference and the caller gets the
        // other.
        if (!result.equals(input)) {
            cachedAllResult = new Pair<>(beautyParams, result.retain());
        }

        return result;
    }

    // ================================================================
    //  effects: applyOtherTargets -> applyFaceEffects -> applyGlobalEffects
    // ================================================================
    public final GlTexture applyEffects(GlTexture input) {
        // Read once, so all three steps use the same index within a frame.
        int targetIdx = this.targetIndex;

        // Other faces go first, then the target face on top of their result, then the global
        // lookup over the whole frame.
        GlTexture afterOtherTarget = applyOtherTargets(input, targetIdx);
        GlTexture afterTargetFace = applyFaceEffects(afterOtherTarget, targetIdx);
        afterOtherTarget.release();

        GlTexture result = applyGlobalEffects(afterTargetFace);
        afterTargetFace.release();

        return result;
    }


    public final GlTexture applyFaceEffects(GlTexture input, int index) {
        FaceResult info = lutManager.faceResult;
        // An index with no detected face returns the input unchanged.
        if (index >= info.faceCount) {
            return input.retain();
        }

        // No enabled non-lookup effect targets this face, so nothing is drawn.
        HashMap<Integer, EffectConfig> params = collectCosmeticParams(index);
        if (params.isEmpty()) {
            return input.retain();
        }

        // The effect map and face data are loaded into the shared renderer before its filter list
        // is read, because the same renderer serves every face.
        effectRenderer.applyEffectMap(params);

        FaceData faceData = info.faces[index];
        float[] eyeKeyPoints = new float[80];
        lutManager.eyeKeypoints.getEye(index, eyeKeyPoints);
        // Face geometry, the eye keypoints and the current texture size are passed along with the
        // face index.
        effectRenderer.updateFaceData(faceData, eyeKeyPoints, new Size(input.getWidth(), input.getHeight()), index);

        // The chain applies only the enabled effects; each step releases the texture it replaced.
        GlTexture cur = input.retain();
        for (GpuFilter effect : effectRenderer.getEffectsExceptLookup()) {
            if (effect.isEnabled()) {
                effect.mask = texturePool;
                GlTexture prev = cur;
                cur = effect.apply(cur);
                prev.release();
            }
        }

        // Blend the made-up face back into the input through the face mask
        if (input != cur) {
            TexturedRect texturedRect = lutManager.getTexture(index);
            // The blend draws the original input, the made-up texture and the face mask into a
            // fresh pool texture of the same size, confined to the mask's rectangle.
            if (texturedRect != null) {
                GlTexture mask = texturedRect.getTexture();
                GlTexture blended = texturePool.createTextureSized(cur.getWidth(), cur.getHeight());
                texturePool.bindOutput(blended);
                blendRenderer.draw(input.getTextureId(), cur.getTextureId(), mask.getTextureId(), texturedRect.toRectF());
                texturePool.unbindFramebuffer();
                cur.release();
                return blended;
            }
        }
        return cur;
    }

    /**
     * Runs only the lookup effects, over the whole frame and for every face at once.
     */
    public final GlTexture applyGlobalEffects(GlTexture input) {
        // A null config is passed through when no lookup effect is enabled.
        EffectConfig lookupParam = findOverlayParam();
        effectRenderer.applyLookupConfig(lookupParam);

        GlTexture cur = input.retain();
        for (GpuFilter effect : effectRenderer.getLookupEffects()) {
            if (effect.isEnabled()) {
                effect.mask = texturePool;
                GlTexture prev = cur;
                cur = effect.apply(cur);
                prev.release();
            }
        }
        return cur;
    }


    public final GlTexture applyOtherTargets(GlTexture input, int targetIdx) {
        int faceCount = lutManager.faceResult.faceCount;
        // With fewer than two faces there are no other faces to draw.
        if (faceCount < 2) {
            return input.retain();
        }

        // Keyed by target index, the other faces' effect params and texture size. Any rebuild in
        // applyBeautyPipeline clears this cache first, so it cannot outlive the beauty output it
        // was built from.
        StringBuilder key = new StringBuilder().append(targetIdx);
        for (int i = 0; i < faceCount; i++) {
            if (i != targetIdx) {
                for (Map.Entry<Integer, EffectConfig> entry : collectCosmeticParams(i).entrySet()) {
                    key.append(';').append(i).append(':').append(entry.getKey()).append(':')
                            .append(entry.getValue().path).append(':').append(entry.getValue().intensity);
                }
            }
        }
        // A key match alone is not enough: the size is also checked, because the key does not
        // include it.
        if (cachedSingleResult != null && cachedSingleResult.first.equals(key.toString())) {
            GlTexture cached = cachedSingleResult.second;
            if (cached.getWidth() == input.getWidth() && cached.getHeight() == input.getHeight()) {
                return cached.retain();
            }
        }

        // A miss drops the old texture before the new one is built.
        clearCachedSingle();

        // Every face except the target goes through applyFaceEffects in turn, each starting from
        // the previous face's output.
        GlTexture cur = input.retain();
        for (int i = 0; i < faceCount; i++) {
            if (i != targetIdx) {
                GlTexture prev = cur;
                cur = applyFaceEffects(prev, i);
                prev.release();
            }
        }

        // As in the beauty cache, the input itself is never stored; the cache keeps one reference
        // and returns the other.
        if (!cur.equals(input)) {
            cachedSingleResult = new Pair<>(key.toString(), cur.retain());
        }

        return cur;
    }

    // ================================================================
    //  faceReshape
    // ================================================================
    public final GlTexture applyFaceReshape(GlTexture input) {
        // Reads this manager's face result directly; process has already ensured it is non-null.
        FaceResult info = lutManager.faceResult;
        if (info.faceCount <= 0) {
            return input.retain();
        }

        int w = input.getWidth();
        int h = input.getHeight();
        GlTexture cur = input.retain();

        // One key-point buffer is refilled for each face; getFace writes the face's points into
        // it, and toSignedRange then converts them in place.
        float[] faceKeyPoints = new float[212];
        int faceCount = info.faceCount;
        for (int i = 0; i < faceCount; i++) {
            MakeupFaceBean faceBean = findFaceBean(i);
            if (faceBean == null || faceBean.faceBeanList == null || faceBean.faceBeanList.isEmpty()) {
                continue;
            }

            info.getFace(i, faceKeyPoints, null);
            FaceArrayUtils.toSignedRange(faceKeyPoints);

            // Clones keep the shared default table untouched while this face's values are written
            // in.
            float[] leftIntensities = FaceReshape.defaultIntensities.clone();
            float[] rightIntensities = FaceReshape.defaultIntensities.clone();
            applyFaceIntensities(faceBean, leftIntensities, rightIntensities);

            // Created lazily on first use, so a makeup without reshape entries never creates the
            // filter.
            if (faceReshapeFilter == null) {
                faceReshapeFilter = new FaceReshapeFilter();
            }

            faceReshapeFilter.setFace(faceKeyPoints, w, h, faceBean.shapeMode, leftIntensities, rightIntensities);
            faceReshapeFilter.setTextureManager(texturePool);

            GlTexture prev = cur;
            cur = faceReshapeFilter.render(prev, w, h, leftIntensities, rightIntensities);
            prev.release();
        }

        return cur;
    }

    // ================================================================
    //  shrink / stereo
    // ================================================================
    public final GlTexture applyShrink(GlTexture input) {
        // Shrink uses only the target face's entry; a null bean is still passed to the step.
        MakeupShrinkBean shrinkBean = findShrinkBean(targetIndex);
        shrinkStep.shrinkBean = shrinkBean;
        // This extra reference keeps input alive during the step and is dropped afterwards; the
        // caller still releases its own.
        GlTexture retained = input.retain();
        GlTexture result = shrinkStep.applyShrink(input);
        retained.release();
        return result;
    }

    /**
     * Same pattern as applyShrink, with the target face's stereo entry.
     */
    public final GlTexture applyStereo(GlTexture input) {
        MakeupStereoBean stereoBean = findStereoBean(targetIndex);
        stereoStep.setStereoBean(stereoBean);
        GlTexture retained = input.retain();
        GlTexture result = stereoStep.applyStereo(input);
        retained.release();
        return result;
    }

    // ================================================================
    //  Helpers
    // ================================================================
    public final void applyFaceIntensities(MakeupFaceBean faceBean, float[] leftIntensities, float[] rightIntensities) {
        // Entries whose index falls outside the intensity arrays are skipped, not written.
        for (MakeupFaceBean.FaceBean bean : faceBean.faceBeanList) {
            int index = bean.index;
            if (index >= leftIntensities.length) {
                continue;
            }
            // Unidirectional entries take the raw intensity on both sides.
            if (FaceReshape.isUnidirectional(index)) {
                leftIntensities[index] = bean.intensity;
                rightIntensities[index] = bean.intensity;
            } else {
                // Other entries are mapped around a centre of 0.5. Example: intensity 0 gives 0.5,
                // 1 gives 1.0 and -1 gives 0.0.
                leftIntensities[index] = 0.5f + bean.intensity * 0.5f;
                rightIntensities[index] = 0.5f + bean.intensity * 0.5f;
            }
        }
    }

    // ---- 滤镜初始化 ----

    public void ensureFilters() {
        // Each filter is created only when missing, so repeated calls do not replace working
        // filters; every one shares texturePool.
        if (effectRenderer == null) {
            effectRenderer = new app.gl.effect.MakeupRenderer();
            effectRenderer.setLoader(texturePool);
        }
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (blendRenderer == null) {
            blendRenderer = new MaskBlendRenderer();
        }
        if (beautyPipeline == null) {
            beautyPipeline = new FaceBeautyPipeline();
            beautyPipeline.textureManager = texturePool;
        }
        if (shrinkStep == null) {
            shrinkStep = new MakeupShrinkStep(renderContext);
            shrinkStep.textureManager = texturePool;
        }
        if (stereoStep == null) {
            stereoStep = new MakeupStereoStep(renderContext);
            stereoStep.textureManager = texturePool;
        }
        // A manager built earlier is rewired to the current pool and drawer.
        if (lutManager != null) {
            lutManager.framebufferManager = texturePool;
            lutManager.drawer = showFilter;
        }
    }

    /**
     * Copies input into a new pool texture of the same size through showFilter with the Y-flip
     * matrix, then releases input. The caller therefore gives up its reference and owns the
     * returned one.
     */
    public final GlTexture drawFrame(GlTexture input) {
        GlTexture output = texturePool.createTextureSized(input.getWidth(), input.getHeight());
        texturePool.bindOutput(output);
        showFilter.draw(input.getTextureId(), GlUtil.flipYMatrix, null);
        texturePool.unbindFramebuffer();
        input.release();
        return output;
    }

    // ================================================================
    //  Cosmetic data collection
    // ================================================================
    public final HashMap<Integer, EffectConfig> collectCosmeticParams(int index) {
        // Gathers every enabled non-lookup effect aimed at this face, keyed by effect type, across
        // all groups.
        HashMap<Integer, EffectConfig> result = new HashMap<>();

        // When several entries share a type, the one put last wins, because put overwrites the
        // earlier config.
        HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> makeupMapInfos = roundCosmeticInfo.getMakeupMapInfos();
        for (Integer key : makeupMapInfos.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = makeupMapInfos.get(key);
            if (makeupInfoList == null) {
                continue;
            }
            for (RoundCosmeticInfo.MakeupInfo makeupInfo : makeupInfoList) {
                // Only entries whose targetIndex matches the face are used.
                if (makeupInfo.targetIndex != index) {
                    continue;
                }
                if (makeupInfo.makeupBean == null || makeupInfo.makeupBean.effectBeans == null) {
                    continue;
                }
                // Group 3600 uses the piecewise default-centred blend; group 3614 and every other
                // group use the effect's min and max as plain lerp bounds.
                boolean is3600 = makeupInfo.makeupBean.groupId == 3600;
                for (MakeupEffectBean effectBean : makeupInfo.makeupBean.effectBeans) {
                    // Type 10 is left out here; findOverlayParam handles it.
                    if (effectBean.disable || effectBean.type == 10) {
                        continue;
                    }
                    EffectConfig param = new EffectConfig();
                    param.path = CosmeticResources.getMaterialsDir(effectBean.resDir);
                    if (is3600) {
                        param.intensity = interpolateIntensity(makeupInfo.intensity, effectBean.min, effectBean.max, effectBean.intensity);
                    } else if (makeupInfo.makeupBean.groupId == 3614) {
                        // Example: effect intensity 0.3 with makeup intensity 0.8 gives 0.3 / 0.6
                        // * 0.8 = 0.4, which is clamped with the effect's bounds and then used as
                        // the lerp weight.
                        float clampedIntensity = FloatGeometry.clampFloat(effectBean.min, effectBean.max, effectBean.intensity / 0.6f * makeupInfo.intensity);
                        param.intensity = FloatGeometry.lerpFloat(effectBean.min, effectBean.max, clampedIntensity);
                    } else {
                        // The makeup intensity itself is used as the lerp weight.
                        param.intensity = FloatGeometry.lerpFloat(effectBean.min, effectBean.max, makeupInfo.intensity);
                    }
                    result.put(effectBean.type, param);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first enabled type-10 effect found in any group, whatever face it targets, or
     * null when there is none.
     */
    public final EffectConfig findOverlayParam() {
        HashMap<Integer, List<RoundCosmeticInfo.MakeupInfo>> makeupMapInfos = roundCosmeticInfo.getMakeupMapInfos();
        for (Integer key : makeupMapInfos.keySet()) {
            List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = makeupMapInfos.get(key);
            if (makeupInfoList == null) {
                continue;
            }
            for (RoundCosmeticInfo.MakeupInfo info : makeupInfoList) {
                MakeupBean bean = info.makeupBean;
                if (bean == null || bean.effectBeans == null) {
                    continue;
                }
                boolean is3600 = bean.groupId == 3600;
                for (MakeupEffectBean effect : bean.effectBeans) {
                    if (effect.disable || effect.type != 10) {
                        continue;
                    }
                    EffectConfig param = new EffectConfig();
                    param.path = CosmeticResources.getMaterialsDir(effect.resDir);
                    if (is3600) {
                        param.intensity = interpolateIntensity(info.intensity, effect.min, effect.max, effect.intensity);
                    } else {
                        param.intensity = FloatGeometry.lerpFloat(effect.min, effect.max, info.intensity);
                    }
                    // Only one lookup config is ever returned; later type-10 effects are not read.
                    return param;
                }
            }
        }
        return null;
    }

    // ================================================================
    //  Beauty param builder
    // ================================================================
    public final FaceBeautyPipeline.FaceBeautyParams buildBeautyParams(int index) {
        // Combines the group 3600 and group 3614 params for this face; either may be null when
        // that group has nothing for the face.
        return FaceBeautyPipeline.FaceBeautyParams.merge(buildBeautyParam(index, 3600), buildBeautyParam(index, 3614));
    }

    public final FaceBeautyPipeline.FaceBeautyParams buildBeautyParam(int index, int groupId) {
        float beautifyIntensity = 0.0f;
        MakeupBean makeupBean = null;

        // Takes the first entry in the group that targets this face and ignores the rest.
        List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = roundCosmeticInfo.getMakeupMapInfos().get(groupId);
        if (makeupInfoList != null && !makeupInfoList.isEmpty()) {
            for (RoundCosmeticInfo.MakeupInfo info : makeupInfoList) {
                if (info.targetIndex == index) {
                    makeupBean = info.makeupBean;
                    // A bean of group 3614 takes the info's intensity; any other bean takes its
                    // beautifyIntensity.
                    beautifyIntensity = makeupBean != null && makeupBean.groupId == 3614 ? info.intensity : info.beautifyIntensity;
                    break;
                }
            }
        }

        // Returns null when the face has no entry or the bean lists no beauty entries;
        // applyBeautyPipeline skips such a face.
        if (makeupBean == null || makeupBean.beautyBeans == null || makeupBean.beautyBeans.isEmpty()) {
            return null;
        }

        FaceBeautyPipeline.FaceBeautyParams params = new FaceBeautyPipeline.FaceBeautyParams();
        for (MakeupBeautyBean bean : makeupBean.beautyBeans) {
            // Gated devices only get beauty types 1, 2 and 5
            if (FeatureGate.isSpecialDevice()) {
                if (bean.type != 1 && bean.type != 2 && bean.type != 5) {
                    continue;
                }
            }
            // For group 3614 the value is scaled by 1/0.6 and clamped to the bean's bounds.
            // Example: bean intensity 0.6 with beautify intensity 0.8 gives 0.8. Otherwise it is a
            // plain product, so 0.5 and 0.8 give 0.4.
            float value = makeupBean.groupId == 3614
                    ? FloatGeometry.clampFloat(bean.intensity / 0.6f * beautifyIntensity, bean.min, bean.max)
                    : beautifyIntensity * bean.intensity;

            // A type without a case leaves the params unchanged; a later bean of the same type
            // overwrites the earlier value.
            switch (bean.type) {
                case 1: params.teethWhiten = value; break;
                case 2: params.eyeBag = value; break;
                case 3: params.nasolabial = value; break;
                case 4: params.slimFace = value; break;
                case 5: params.faceMask = value; break;
                case 6: params.eyeShape = value; break;
                case 7: params.managedMask = value; break;
                case 8: params.derivedMask = value; break;
                case 9: params.whiteBalance = value; break;
                case 10: params.slimOverlay = value; break;
                case 11: params.smooth = value; break;
                case 12: params.smoothDetail = value; break;
                case 13: params.lipsBrighten = value; break;
                case 14: params.relight = value; break;
                case 15: params.tone = value; break;
                case 16: params.spare = value; break;
                case 17: params.toneCurve = value; break;
                case 18: params.maskOverlay = value; break;
            }
        }
        return params;
    }

    // ================================================================
    //  FaceBean / ShrinkBean / StereoBean lookup
    // ================================================================
    public final MakeupFaceBean findFaceBean(int index) {
        // Reshape entries are read only from group 3600.
        List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = roundCosmeticInfo.getMakeupMapInfos().get(3600);
        if (makeupInfoList == null || makeupInfoList.isEmpty()) {
            return null;
        }

        for (RoundCosmeticInfo.MakeupInfo info : makeupInfoList) {
            if (info.targetIndex != index) {
                continue;
            }
            MakeupBean bean = info.makeupBean;
            if (bean == null) {
                continue;
            }

            MakeupFaceBean faceBeans = bean.faceBeans;
            if (faceBeans != null && faceBeans.faceBeanList != null) {
                for (MakeupFaceBean.FaceBean faceBean : faceBeans.faceBeanList) {
                    if (faceBean == null) {
                        continue;
                    }
                    // The retouch intensity is multiplied into the bean's own entries, so the
                    // object that is returned already carries the scaled values.
                    faceBean.intensity *= info.retouchIntensity;
                }
            }

            // The first matching entry with a bean is returned even when its faceBeans is null;
            // applyFaceReshape then skips the face.
            return faceBeans;
        }

        return null;
    }

    /**
     * Same lookup as findFaceBean, but it returns the shrink bean and scales each auto-shrink
     * entry by the retouch intensity through multi.
     */
    public final MakeupShrinkBean findShrinkBean(int index) {
        List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = roundCosmeticInfo.getMakeupMapInfos().get(3600);
        if (makeupInfoList == null || makeupInfoList.isEmpty()) {
            return null;
        }

        for (RoundCosmeticInfo.MakeupInfo info : makeupInfoList) {
            if (info.targetIndex != index) {
                continue;
            }
            MakeupBean bean = info.makeupBean;
            if (bean == null) {
                continue;
            }

            MakeupShrinkBean shrinkBean = bean.shrinkBean;
            if (shrinkBean != null && shrinkBean.autoShrinks != null) {
                for (RoundShrinkInfo.AutoShrink autoShrink : shrinkBean.autoShrinks) {
                    if (autoShrink == null) {
                        continue;
                    }
                    // Scaled in place on the bean that is returned.
                    autoShrink.multi(info.retouchIntensity);
                }
            }

            return shrinkBean;
        }

        return null;
    }

    /**
     * Same lookup as findShrinkBean, for the stereo bean and its person entries.
     */
    public final MakeupStereoBean findStereoBean(int index) {
        List<RoundCosmeticInfo.MakeupInfo> makeupInfoList = roundCosmeticInfo.getMakeupMapInfos().get(3600);
        if (makeupInfoList == null || makeupInfoList.isEmpty()) {
            return null;
        }

        for (RoundCosmeticInfo.MakeupInfo info : makeupInfoList) {
            if (info.targetIndex != index) {
                continue;
            }
            MakeupBean bean = info.makeupBean;
            if (bean == null) {
                continue;
            }

            MakeupStereoBean stereoBean = bean.stereoBean;
            if (stereoBean != null && stereoBean.personStereos != null) {
                for (RoundStereoInfo.PersonStereo personStereo : stereoBean.personStereos) {
                    if (personStereo == null) {
                        continue;
                    }
                    // Scaled in place on the bean that is returned.
                    personStereo.multi(info.retouchIntensity);
                }
            }

            return stereoBean;
        }

        return null;
    }

    private void initFaceData(SceneResult imageFrame, FaceResult faceInfo, EyeKeypoints eyeKeypoints, FrameResult frameResult) {
        this.imageFrame = imageFrame;
        // The previous manager and its masks are released before the new one is built.
        releaseFaceData();
        LutTextureManager newManager = new LutTextureManager();
        newManager.framebufferManager = texturePool;
        newManager.drawer = showFilter;
        newManager.faceResult = faceInfo;
        newManager.eyeKeypoints = eyeKeypoints;
        newManager.frameResult = frameResult;
        newManager.loadBundle(imageFrame);
        // The new manager is assigned only after all of its fields are set and loadBundle has run,
        // so process never reads a manager that is only partly set up.
        lutManager = newManager;
    }
}

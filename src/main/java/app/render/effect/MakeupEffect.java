/*
 * Applies per-face makeup, and derives per-face skin and face-shape parameters, from the cosmetic
 * edits that SegmentPool holds for a timestamp. onFrameStart loads the current edits into
 * cosmeticInfos, and process reads that list. process wraps applyMakeup between two passes through
 * the ShowFilter stage, each of which redraws the frame with a Y-flip matrix. applyMakeup builds
 * an effect map for each face with buildMakeupMap, gives it and the face and eye keypoints to
 * MakeupRenderer, and chains every enabled GPU effect. getBeautyParams and getFaceShapeParams
 * query SegmentPool themselves and read only the entry keyed 3600, returning arrays indexed by
 * target index.
 */
package app.render.effect;

import android.util.Size;

import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupBeautyBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.bean.cosmetic.MakeupFaceBean;
import com.weltetec.xt.model.image.FaceReshape;
import com.weltetec.xt.model.video.CosmeticEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.beauty.menu.FeatureGate;
import app.config.CosmeticResources;
import app.detect.cache.DetectUtils;
import app.face.contour.FloatGeometry;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.effect.MakeupRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.render.pipeline.RenderContext;
import app.util.Assertions;
import app.video.detect.VideoDataCache;
import image.filter.GpuFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Makeup effect wrapper.
 */
public class MakeupEffect extends EditDrawerBase {

    public boolean makeupEnabled;

    /**
     * Makeup renderer.
     */
    public MakeupRenderer makeupRenderer;

    public ShowFilter makeupStage;

    /**
     * Filled by onFrameStart; process, hasCosmeticEffect and buildMakeupMap read it without
     * refreshing it.
     */
    public final List<CosmeticEditInfo> cosmeticInfos = new ArrayList<>();

    // Texture pool of the render context
    public final TextureManager frameCache;

    public MakeupEffect(RenderContext context) {
        super(context);
        frameCache = context.getTextureManager();
    }

    public boolean hasCosmeticEffect() {
        return makeupEnabled && !cosmeticInfos.isEmpty();
    }

    @Override
    public GlTexture process(GlTexture frame, int width, int height) {
        // Nothing is drawn unless makeup is on and onFrameStart found edits; the retained input
        // keeps the caller's release count balanced.
        if (!makeupEnabled || cosmeticInfos.isEmpty()) {
            return frame.retain();
        }

        ensureMakeupRenderer();

        // The first pass receives the extra reference from retain and releases it, so frame itself
        // is left alone. applyMakeup returns a reference of its own, so resultFrame is released
        // after it, and the final pass consumes the makeup output.
        GlTexture resultFrame = applyBeautyPass(frame.retain());
        GlTexture tempFrame = applyMakeup(resultFrame);
        resultFrame.release();
        resultFrame = tempFrame;
        tempFrame = applyBeautyPass(resultFrame);
        return tempFrame;
    }

    @Override
    public void onFrameStart() {
        // Get all the makeups that need to be used in the current frame
        SegmentPool.getInstance().getCosmeticEditInfo(cosmeticInfos, timeUs);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (makeupRenderer != null) {
            makeupRenderer.release();
            makeupRenderer = null;
        }
        if (makeupStage != null) {
            makeupStage.release();
            makeupStage = null;
        }
    }

    /**
     * Draws the frame into a new texture through the show filter and releases the given frame.
     */
    public final GlTexture applyBeautyPass(GlTexture frame) {
        // The copy keeps the input's size; frame is released here, so callers pass a reference
        // they own and must not use it afterwards.
        GlTexture modifiedFrame = frameCache.createTextureSized(frame.getWidth(), frame.getHeight());
        frameCache.bindOutput(modifiedFrame);
        makeupStage.draw(frame.getTextureId(), GlUtil.flipYMatrix,null);
        frameCache.unbindFramebuffer();
        frame.release();
        return modifiedFrame;
    }

    /**
     * Get the beauty parameters from the makeup entry, and set the skin parameters for each face (support multiple people).
     * @param timeUs The timestamp
     * @return Skin parameters array
     */
    public SlimFaceFilter2.SlimParams[] getBeautyParams(long timeUs) {
        // Slots are indexed by target index; a slot stays null when makeup is off, there are no
        // edits, the index is too large, or the 3600 entry has no beauty beans.
        int allLimit = DetectUtils.getTargetWidth();
        SlimFaceFilter2.SlimParams[] slimParamsArray = new SlimFaceFilter2.SlimParams[allLimit];
        if (!makeupEnabled) {
            return slimParamsArray;
        }
        // A local list is used so that cosmeticInfos, which applyMakeup reads, is not overwritten.
        List<CosmeticEditInfo> editInfoList = new ArrayList<>();
        SegmentPool.getInstance().getCosmeticEditInfo(editInfoList, timeUs);
        if (editInfoList.isEmpty()) {
            return slimParamsArray;
        }
        for (CosmeticEditInfo x : editInfoList) {
            int faceIndex = x.targetIndex;
            if (faceIndex >= allLimit) {
                // the target index is out of range
                Assertions.assertTrue(false);
                continue;
            }
            // Only the makeup entry keyed 3600 feeds these parameters; all other entries are
            // ignored here.
            CosmeticEditInfo.MakeupInfo makeupInfo = x.getMakeupInfoMap().get(3600);
            if (makeupInfo == null) {
                continue;
            }
            MakeupBean makeupBean = makeupInfo.makeupBean;
            if (makeupBean == null || makeupBean.beautyBeans == null || makeupBean.beautyBeans.isEmpty()) {
                continue;
            }
            SlimFaceFilter2.SlimParams slimParams = new SlimFaceFilter2.SlimParams();

            for (MakeupBeautyBean beautyBean : makeupBean.beautyBeans) {
                // On special devices only types 1, 2 and 5 get past this check; types without a
                // case below set nothing.
                if (FeatureGate.isSpecialDevice() && (beautyBean.type != 1 && beautyBean.type != 2 && beautyBean.type != 5)) {
                    continue;
                }
                switch (beautyBean.type) {
                    case 1: {
                        slimParams.smoothIntensity = beautyBean.intensity;
                        break;
                    }
                    case 3: {
                        slimParams.skinTextureIntensity = beautyBean.intensity;
                        break;
                    }
                    case 4: {
                        slimParams.acneIntensity = beautyBean.intensity;
                        break;
                    }
                    case 5: {
                        slimParams.eyebagIntensity = beautyBean.intensity;
                        break;
                    }
                    case 6: {
                        slimParams.teethIntensity = beautyBean.intensity;
                        break;
                    }
                    case 7: {
                        slimParams.skinIntensity = beautyBean.intensity;
                        break;
                    }
                    case 8: {
                        slimParams.nasolabialIntensity = beautyBean.intensity;
                        break;
                    }
                    case 9: {
                        slimParams.eyesBrightenIntensity = beautyBean.intensity;
                        break;
                    }
                }
            }

            // If two edits share a target index, the later one replaces the earlier slot.
            slimParamsArray[faceIndex] = slimParams;
        }

        return slimParamsArray;
    }

    /**
     * Get the face shape parameters from the makeup entry, and set the face shape parameters for each face (support multiple people).
     *
     * @param timeUs Timestamp
     * @return Face shape parameters array
     */
    public FaceReshapeFilter.ReshapeState[] getFaceShapeParams(long timeUs) {
        int allLimit = DetectUtils.getTargetWidth();
        FaceReshapeFilter.ReshapeState[] reshapeStates = new FaceReshapeFilter.ReshapeState[allLimit];

        // Device capability is checked before the enabled flag; both exits return the same
        // all-null array.
        if (!FeatureGate.isDeviceCapable()) {
            return reshapeStates;
        }

        if (!makeupEnabled) {
            return reshapeStates;
        }

        List<CosmeticEditInfo> editInfoList = new ArrayList<>();
        SegmentPool.getInstance().getCosmeticEditInfo(editInfoList, timeUs);
        if (editInfoList.isEmpty()) {
            return reshapeStates;
        }

        for (CosmeticEditInfo x : editInfoList) {
            int faceIndex = x.targetIndex;
            if (faceIndex >= allLimit) {
                // the target index is out of range
                Assertions.assertTrue(false);
                continue;
            }
            CosmeticEditInfo.MakeupInfo makeupInfo = x.getMakeupInfoMap().get(3600);
            if (makeupInfo == null) {
                continue;
            }
            MakeupBean makeupBean = makeupInfo.makeupBean;
            if (makeupBean == null || makeupBean.faceBeans == null) {
                continue;
            }

            FaceReshapeFilter.ReshapeState faceState = new FaceReshapeFilter.ReshapeState();
            MakeupFaceBean faceBeanList = makeupBean.faceBeans;
            for (MakeupFaceBean.FaceBean bean : faceBeanList.faceBeanList) {
                // Bean indices outside the intensity arrays are skipped instead of failing.
                if (bean.index < faceState.leftIntensities.length) {
                    if (FaceReshape.isUnidirectional(bean.index)) {
                        faceState.leftIntensities[bean.index] = bean.intensity;
                        faceState.rightIntensities[bean.index] = bean.intensity;
                    } else {
                        // Two-way adjustments map the intensity to 0.5 plus half of it on both
                        // sides, e.g. 0 gives 0.5, 1 gives 1.0 and -1 gives 0.0; one-way
                        // adjustments keep the raw value.
                        faceState.leftIntensities[bean.index] = 0.5f + 0.5f * bean.intensity;
                        faceState.rightIntensities[bean.index] = 0.5f + 0.5f * bean.intensity;
                    }
                }
            }
            faceState.shapeMode = faceBeanList.shapeMode;
            reshapeStates[faceIndex] = faceState;
        }
        return reshapeStates;
    }

    /**
     * Interpolation function for intensity values.
     * @param mappingIntensity Intensity value, range [0,1]
     * @param min Minimum value
     * @param max Maximum value
     * @param mid Middle value (intensity value 0.5)
     * @return Interpolation result
     */
    public final float interpolateIntensity(float mappingIntensity, float min, float max, float mid) {
        // Input below 0.5 is doubled into a fraction between min and mid, and the rest into a
        // fraction between mid and max. E.g. 0.25 gives fraction 0.5 from min to mid, 0.75 gives
        // fraction 0.5 from mid to max, and 0.5 gives fraction 0 from mid.
        if (mappingIntensity < 0.5f) {
            return FloatGeometry.lerpFloat(min, mid, 2 * mappingIntensity);
        }
        return FloatGeometry.lerpFloat(mid, max, 2 * (mappingIntensity - 0.5f));
    }

    /**
     * Apply the makeup of every face to the frame.
     */
    public final GlTexture applyMakeup(GlTexture textureToBeModified) {
        FaceResult faceResult = VideoDataCache.getInstance().getFaceOrDefault(timeUs);
        EyeKeypoints eyeKeypoints = VideoDataCache.getInstance().getEyeOrDefault(timeUs);
        // Only faces that have both face and eye data, and that fit under the target limit, are
        // drawn.
        int faceCount = Math.min(Math.min(faceResult.faceCount, eyeKeypoints.eyeCount), DetectUtils.getTargetWidth());
        // The input is retained so the chain below can release temp the same way each time; the
        // caller keeps and releases its own reference.
        GlTexture temp = textureToBeModified.retain();
        // One buffer of 80 floats is refilled by getEye for each face.
        float[] eyes = new float[10 * 8];
        for (int i = 0; i < faceCount; i++) {
            // A face with no configured effects is skipped without touching the renderer.
            HashMap<Integer, MakeupRenderer.EffectConfig> effectMap = buildMakeupMap(i);
            if (effectMap.isEmpty()) {
                continue;
            }
            // Set all makeup effects on the renderer
            makeupRenderer.applyEffectMap(effectMap);
            // Update details about the specified face
            FaceData faceData = faceResult.faces[i];
            eyeKeypoints.getEye(i, eyes);
            // The renderer's state is overwritten for each face, so a face's effects are all drawn
            // before the next face is configured.
            makeupRenderer.updateFaceData(faceData.convertToType3(), eyes, new Size(textureToBeModified.getWidth(), textureToBeModified.getHeight()), i);
            // Apply the enabled makeup effects one after another
            for (GpuFilter effect : makeupRenderer.getAllEffects()) {
                // Each enabled effect reads the previous output, which is then released, so all
                // faces build up on one chain.
                if (effect.isEnabled()) {
                    // Share the texture pool
                    effect.mask = frameCache;
                    GlTexture modifiedFrame = effect.apply(temp);
                    temp.release();
                    temp = modifiedFrame;
                }
            }
        }
        return temp;
    }

    /**
     * Builds the makeup effects of one face, keyed by effect type.
     */
    public final HashMap<Integer, MakeupRenderer.EffectConfig> buildMakeupMap(int targetIndex) {
        // The map is keyed by effect type, so when several makeups of a face carry the same type,
        // the last one put wins, and the iteration order of the map values decides which that is.
        HashMap<Integer, MakeupRenderer.EffectConfig> effectMap = new HashMap<>();
        // Select only the cosmetics for the specified person
        for (CosmeticEditInfo info : cosmeticInfos) {
            if (info.targetIndex != targetIndex) {
                continue;
            }
            // Select all makeups of the specified person, a makeup may contain multiple effect filters
            for (CosmeticEditInfo.MakeupInfo makeupInfo : info.getMakeupInfoMap().values()) {
                if (makeupInfo.makeupBean == null) {
                    continue;
                }
                List<MakeupEffectBean> effectBeanList = makeupInfo.makeupBean.effectBeans;
                if (effectBeanList == null) {
                    continue;
                }
                boolean isNewMakeupGroup = makeupInfo.makeupBean.groupId == 3600;  // group 3600 maps intensity through the bean's middle value
                for (MakeupEffectBean effectBean : effectBeanList) {
                    // Disabled beans and beans of type 10 never reach the renderer.
                    if (effectBean.disable || effectBean.type == 10) {
                        continue;
                    }
                    // Create an effect configuration and store it in the effect mapping
                    MakeupRenderer.EffectConfig effectConfig = new MakeupRenderer.EffectConfig();
                    effectConfig.path = CosmeticResources.getMaterialsDir(effectBean.resDir);
                    if (isNewMakeupGroup) {
                        effectConfig.intensity = interpolateIntensity(makeupInfo.intensity, effectBean.min, effectBean.max, effectBean.intensity);
                    } else {
                        // Other groups interpolate straight from min to max by the makeup's
                        // intensity.
                        effectConfig.intensity = FloatGeometry.lerpFloat(effectBean.min, effectBean.max, makeupInfo.intensity);
                    }
                    effectMap.put(effectBean.type, effectConfig);
                }
            }
        }
        return effectMap;
    }

    /**
     * The renderer gets the shared pool as its loader when it is created; the renderer and the
     * stage both persist until onRelease.
     */
    public final void ensureMakeupRenderer() {
        if (makeupRenderer == null) {
            makeupRenderer = new MakeupRenderer();
            makeupRenderer.setLoader(frameCache);
        }
        if (makeupStage == null) {
            makeupStage = new ShowFilter();
        }
    }
}

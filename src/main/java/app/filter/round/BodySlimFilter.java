/*
 * Applies a fixed chain of body-reshaping passes to a GL texture for the body brush chosen by
 * brushId, reading the current frame's body keypoints and face points from DetectData.
 * renderBodyEffects runs nine stages in order, each taking the previous stage's result and
 * returning a new texture; a stage that returns early hands back its input with one more
 * reference. Stages share a few filter objects, reset them before configuring, and allocate their
 * outputs from the shared textureManager. ensureFilters builds the filters when a brush id is
 * applied on the worker, and onRelease frees them and clears the id.
 */
package app.filter.round;

import app.billing.SettingsStore;
import app.gl.GlResources;
import com.weltetec.xt.bean.BodyMagicBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundBodyMagicInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.face.landmark2.FaceTemplateData;
import app.face.landmark2.ShrinkMath;
import app.filter.bodyshape.BodyShapeRenderer;
import app.filter.bodyshape.BodyShaper;
import app.filter.bodyshape.CenterSwirlFilter;
import app.filter.bodyshape.DistanceScaleShader;
import app.filter.bodyshape.DualIntensitySwirlFilter;
import app.filter.bodyshape.HipShapeFilter;
import app.filter.bodyshape.PoseClipFilter;
import app.filter.bodyshape.RadianCropFilter;
import app.filter.bodyshape.RectWarpShader;
import app.filter.bodyshape.SlimArmWarp;
import app.filter2.ShrinkFilter;
import app.gl.draw.TextureQuadProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.BodyKeypoints;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.List;

public class BodySlimFilter extends BaseFilter {

    /**
     * A value of -1 means no brush: renderBodyEffects then returns its input with an extra
     * reference and draws nothing. applyBrushId sets it and onRelease puts it back to -1.
     */
    public int brushId = -1;

    /**
     * Shared by slimBody, slimLegs and stretchLegs. Each of them calls reset() before setting its
     * own parameters, so settings from one stage or target do not carry into the next.
     */
    public BodyShaper slimLegFilter;

    public RadianCropFilter slimHeadFilter;

    public DistanceScaleShader slimBodyFilter;

    public RectWarpShader slimArmFilter;

    //长腿磨笔
    public PoseClipFilter slimHipFilter;

    //丰盈
    public BodyShapeRenderer bodyShapeFilter;

    //提臀
    public HipShapeFilter liftHipFilter;

    public CenterSwirlFilter bellyFilter;

    public DualIntensitySwirlFilter neckFilter;

    /**
     * Drives the arm warp in slimArms. Its renderWarp call returns a new texture built through the
     * shared textureManager.
     */
    public SlimArmWarp shoulderFilter;

    public TextureQuadProgram textureQuadProgram;

    /**
     * Draws the triangle mesh that shrinkHead builds with ShrinkMath.
     */
    public ShrinkFilter shrinkFilter;

    /**
     * Obtained from GlResources in ensureFilters. Every stage allocates its output textures here,
     * and onRelease releases it and drops the reference.
     */
    public TextureManager textureManager;


    /**
     * Caps the person count that stretchLegs hands to the leg and hip passes. This class never
     * assigns it.
     */
    public int maxBodyCount;

    /**
     * No filters are built here. ensureFilters creates them on the first applyBrushId.
     */
    public BodySlimFilter(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * Lengthens the legs of each targeted person with a non-zero longLegIntensity. Each target
     * gets one leg pass, plus a hip pass when the filter's resulting strength is below 1, so one
     * target can cost two new textures.
     */
    public final GlTexture stretchLegs(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        // Returns a texture carrying its own reference, even on early exit. The caller releases
        // its input separately, as renderBodyEffects does.
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        // Element 0 of the frame's body array holds the person count. The rest are keypoint
        // values, 34 per person, as slimArms reads them.
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        // Writing the test as !(body[0] > 0) also treats a NaN count as no persons.
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        // Drops the count so index 0 is the first keypoint value. With one person, a 35-float
        // array becomes 34 floats.
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        for (int j = 0; j < bodyMagicBeans.size(); j++) {
            BodyMagicBean bodyMagicBean = bodyMagicBeans.get(j);
            // Targets outside the detected persons are skipped. With 2 persons, targetIndex 2 is
            // ignored.
            if (bodyMagicBean.targetIndex < personCount) {
                // Intensities within 1e-5 of zero count as off, so no texture is allocated for
                // them.
                if (Math.abs(bodyMagicBean.longLegIntensity - 0.0f) < 1e-5f) {
                    continue;
                }
                // Example: with maxBodyCount 3 and a frame count of 4, only 3 persons are passed
                // to computeAll.
                int validPersonCount = Math.min(maxBodyCount, (int) body[0]);
                float value = bodyMagicBean.longLegIntensity;
                slimLegFilter.reset();
                slimLegFilter.setViewSize(width, height);
                slimLegFilter.setStrength(value);
                slimLegFilter.computeAll(normalizedBody, bodyMagicBean.targetIndex, validPersonCount);
                // Renders into a fresh texture, then releases the previous result. ret always
                // holds exactly one reference the method owns.
                GlTexture t = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(t);
                slimLegFilter.draw(ret.getTextureId());
                textureManager.unbindFramebuffer();
                ret.release();
                ret = t;
                // 长腿磨皮
                float longLegRatio = slimLegFilter.getStrength();
                if (longLegRatio < 1) {
                    slimHipFilter.updateRatio(normalizedBody, validPersonCount, width, height, longLegRatio);
                    GlTexture preRatioTex = textureManager.createTextureSized(width, height);
                    textureManager.bindOutput(preRatioTex);
                    slimHipFilter.draw(t.getTextureId());
                    textureManager.unbindFramebuffer();
                    // t is the texture just assigned to ret, so releasing it here and replacing
                    // ret keeps the single owned reference.
                    t.release();
                    ret = preRatioTex;
                }
            }
        }
        return ret;
    }

    /**
     * Narrows the waist of each targeted person with a non-zero slimBodyIntensity, using the
     * shared slimLegFilter in the waist shape mode the bean selects.
     */
    public final GlTexture slimBody(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        float value;
        for (int j = 0; j < bodyMagicBeans.size(); j++) {
            BodyMagicBean bodyMagicBean = bodyMagicBeans.get(j);
            if (bodyMagicBean.targetIndex < personCount) {
                // Uses a 1e-6 tolerance, compared as a double, unlike the 1e-5f used by the leg
                // and bust stages.
                if (Math.abs(bodyMagicBean.slimBodyIntensity) < 1e-6) {
                    continue;
                }
                value = bodyMagicBean.slimBodyIntensity;
                slimLegFilter.reset();
                slimLegFilter.setViewSize(width, height);
                slimLegFilter.setShapeMode(bodyMagicBean.slimBodyMode);
                slimLegFilter.setWaistScale(bodyMagicBean.targetIndex, value);
                // Passes 0 as the person count, where stretchLegs passes the capped count.
                slimLegFilter.computeAll(normalizedBody, bodyMagicBean.targetIndex, 0);
                GlTexture t = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(t);
                slimLegFilter.draw(ret.getTextureId());
                textureManager.unbindFramebuffer();
                ret.release();
                ret = t;
            }
        }
        return ret;
    }

    /**
     * Delegates to the full chain. Its result always carries a reference that the caller must
     * release.
     */
    @Override
    public GlTexture process(final GlTexture render, int width, int height) {
        return renderBodyEffects(render, width, height);
    }

    /**
     * Releases each filter and nulls it, so a later applyBrushId sees null fields and
     * ensureFilters rebuilds them. Clearing brushId first makes process a pass-through until a new
     * id is applied.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        // release filters
        brushId = -1;
        if (slimLegFilter != null) {
            slimLegFilter.release();
            slimLegFilter = null;
        }
        if (slimHeadFilter != null) {
            slimHeadFilter.release();
            slimHeadFilter = null;
        }
        if (slimBodyFilter != null) {
            slimBodyFilter.release();
            slimBodyFilter = null;
        }
        if (slimArmFilter != null) {
            slimArmFilter.release();
            slimArmFilter = null;
        }
        if (bodyShapeFilter != null) {
            bodyShapeFilter.release();
            bodyShapeFilter = null;
        }
        if (liftHipFilter != null) {
            liftHipFilter.release();
            liftHipFilter = null;
        }
        if (bellyFilter != null) {
            bellyFilter.release();
            bellyFilter = null;
        }
        if (neckFilter != null) {
            neckFilter.release();
            neckFilter = null;
        }
        if (shoulderFilter != null) {
            // This filter is freed through releasePrograms rather than release.
            shoulderFilter.releasePrograms();
            shoulderFilter = null;
        }
        if (shrinkFilter != null) {
            shrinkFilter.release();
            shrinkFilter = null;
        }
        if (textureQuadProgram != null) {
            textureQuadProgram.releaseProgram();
            textureQuadProgram = null;
        }
        if (slimHipFilter != null) {
            slimHipFilter.release();
            slimHipFilter = null;
        }
        if (textureManager != null) {
            textureManager.release();
            textureManager = null;
        }
    }

    /**
     * Slims the arms of each targeted person, copying only that person's 34 keypoint values into a
     * reused buffer before warping.
     */
    public final GlTexture slimArms(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        // 每个人 34 个关键点数值
        float[] keypoints = new float[34];
        for (BodyMagicBean bodyMagicBean : bodyMagicBeans) {
            // An exact zero or a target beyond the detected count skips here, unlike the 1e-5
            // tolerance in the other stages.
            if (bodyMagicBean.slimArmsIntensity == 0 || bodyMagicBean.targetIndex >= (int) body[0]) {
                continue;
            }
            // Each person's block starts after the count. targetIndex 1 reads body[35] to
            // body[68].
            System.arraycopy(body, 1 + bodyMagicBean.targetIndex * 34, keypoints, 0, 34);

            shoulderFilter.resetArmScale();
            shoulderFilter.setSize(width, height);
            // Both slim factors are fixed at 0.5, and the bean's intensity feeds all four arm
            // scales.
            shoulderFilter.setSlimX(bodyMagicBean.targetIndex, 0.5f);
            shoulderFilter.setSlimY(bodyMagicBean.targetIndex, 0.5f);
            shoulderFilter.setArmScaleY(bodyMagicBean.slimArmsIntensity);
            shoulderFilter.setArmScaleX(bodyMagicBean.slimArmsIntensity);
            shoulderFilter.setArmScaleW(bodyMagicBean.slimArmsIntensity);
            shoulderFilter.setArmScaleZ(bodyMagicBean.slimArmsIntensity);
            shoulderFilter.updateWarp(keypoints);

            // renderWarp allocates the output itself from textureManager, so no framebuffer
            // binding is done here.
            GlTexture t = shoulderFilter.renderWarp(ret.getTextureId(), width, height, textureManager);
            ret.release();
            ret = t;
        }
        return ret;
    }

    /**
     * Applies the belly intensity to every valid target. There is no zero-intensity skip, so each
     * in-range bean costs a draw even at zero.
     */
    public final GlTexture enlargeBelly(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        for (BodyMagicBean bodyMagicBean : bodyMagicBeans) {
            if (bodyMagicBean.targetIndex >= personCount) {
                continue;
            }

            // The shared bodyShapeFilter is also used by enlargeBoobs and adjustNeckShoulder. The
            // reset clears their settings.
            bodyShapeFilter.reset();
            bodyShapeFilter.setSize(width, height);
            bodyShapeFilter.setBellyIntensity(bodyMagicBean.bellyIntensity);
            bodyShapeFilter.setBodyPoints(normalizedBody, bodyMagicBean.targetIndex);

            GlTexture t = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(t);
            bodyShapeFilter.draw(ret.getTextureId());
            textureManager.unbindFramebuffer();
            ret.release();
            ret = t;
        }
        return ret;
    }

    /**
     * Enlarges the bust of each targeted person whose boobIntensity is not within 1e-5 of zero,
     * one bodyShapeFilter pass per target.
     */
    public final GlTexture enlargeBoobs(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        float value;
        for (int j = 0; j < bodyMagicBeans.size(); j++) {
            BodyMagicBean bodyMagicBean = bodyMagicBeans.get(j);
            if (bodyMagicBean.targetIndex < personCount) {
                if (Math.abs(bodyMagicBean.boobIntensity - 0.0f) < 1e-5f) {
                    continue;
                }
                value = bodyMagicBean.boobIntensity;
                bodyShapeFilter.reset();
                bodyShapeFilter.setSize(width, height);
                bodyShapeFilter.setBoobIntensity(value);
                bodyShapeFilter.setBodyPoints(normalizedBody, bodyMagicBean.targetIndex);

                GlTexture t = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(t);
                bodyShapeFilter.draw(ret.getTextureId());
                textureManager.unbindFramebuffer();
                ret.release();
                ret = t;
            }
        }
        return ret;
    }

    /**
     * Sets lift and hip scales for every bean, then draws all of them in a single pass. This stage
     * always allocates one new texture once the body data and bean list exist.
     */
    public final GlTexture adjustHips(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        // Only null body data returns early. A zero person count is not tested here.
        if (body == null) {
            return ret;
        }
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        // Receives the whole array, count included, unlike the other stages, which strip element
        // 0.
        BodyKeypoints keypoints = new BodyKeypoints(body);

        // Reset and setup run once, before the loop, so the scale setters only add per-target
        // values.
        liftHipFilter.resetScales();
        liftHipFilter.setup(keypoints, width, height);

        for (BodyMagicBean bodyMagicBean : bodyMagicBeans) {
            // No targetIndex range check is done here, so every bean's values reach the filter.
            liftHipFilter.setHip1Scale(bodyMagicBean.liftIntensity, bodyMagicBean.targetIndex);
            // hipIntensity is passed for both of the hip scale arguments.
            liftHipFilter.setHip2Scale(bodyMagicBean.hipIntensity, bodyMagicBean.hipIntensity, bodyMagicBean.targetIndex);
        }

        GlTexture t = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(t);
        liftHipFilter.draw(ret.getTextureId());
        textureManager.unbindFramebuffer();
        ret.release();
        return t;
    }

    /**
     * Runs the stages in a fixed order: waist, legs, leg length, bust, neck and shoulders, belly,
     * hips, arms, head. Each stage sees the previous stage's output, so reordering changes the
     * result.
     */
    public final GlTexture renderBodyEffects(final GlTexture render, int width, int height) {
        // With no brush, nothing is looked up and the caller gets its input back with one added
        // reference.
        if (brushId < 0) {
            return render.retain();
        }
        GlTexture prev = render.retain();
        RoundBodyMagicInfo roundBodyMagicInfo = RoundPool.getInstance().getRoundBodyMagicInfo(brushId);
        // A missing brush, or one without beans, returns the retained input unchanged.
        if (roundBodyMagicInfo == null || roundBodyMagicInfo.bodyMagicBeans == null) {
            return prev;
        }
        GlTexture cur = slimBody(prev, width, height, roundBodyMagicInfo);
        // Each stage retains its own input, so releasing prev right after the call drops only this
        // method's reference. The previous texture stays alive only if the stage returned it
        // unchanged.
        prev.release();
        prev = cur;
        cur = slimLegs(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = stretchLegs(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = enlargeBoobs(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = adjustNeckShoulder(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = enlargeBelly(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = adjustHips(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = slimArms(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        cur = shrinkHead(prev, width, height, roundBodyMagicInfo);
        prev.release();
        prev = cur;
        return prev;
    }

    public final void ensureFilters() {
        if (slimLegFilter == null) {
            // The leg shaper is sized by SettingsStore.maxBody at construction. A later change to
            // that value does not affect an existing instance.
            slimLegFilter = new BodyShaper(SettingsStore.maxBody);
        }
        if (slimBodyFilter == null) {
            slimBodyFilter = new DistanceScaleShader();
        }
        if (slimArmFilter == null) {
            slimArmFilter = new RectWarpShader();
        }
        if (slimHeadFilter == null) {
            slimHeadFilter = new RadianCropFilter();
        }
        if (slimHipFilter == null) {
            slimHipFilter = new PoseClipFilter();
        }

        if (bodyShapeFilter == null) {
            // Takes the renderer inherited from BaseFilter.
            bodyShapeFilter = new BodyShapeRenderer(renderer);
        }
        if (liftHipFilter == null) {
            liftHipFilter = new HipShapeFilter();
        }
        if (bellyFilter == null) {
            bellyFilter = new CenterSwirlFilter();
        }
        if (neckFilter == null) {
            neckFilter = new DualIntensitySwirlFilter();
        }
        if (shoulderFilter == null) {
            shoulderFilter = new SlimArmWarp();
        }

        if (textureQuadProgram == null) {
            textureQuadProgram = new TextureQuadProgram();
        }
        if (shrinkFilter == null) {
            shrinkFilter = new ShrinkFilter();
        }
        if (textureManager == null) {
            textureManager = GlResources.getTextureManager();
        }
    }

    /**
     * Thins the legs of each targeted person with a non-zero slimLegIntensity, through the shared
     * slimLegFilter with a person count of 0.
     */
    public final GlTexture slimLegs(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        for (int j = 0; j < bodyMagicBeans.size(); j++) {
            BodyMagicBean bodyMagicBean = bodyMagicBeans.get(j);
            if (bodyMagicBean.targetIndex < personCount) {
                if (Math.abs(bodyMagicBean.slimLegIntensity - 0.0f) < 1e-5f) {
                    continue;
                }
                slimLegFilter.reset();
                slimLegFilter.setViewSize(width, height);
                slimLegFilter.setLegsScale(bodyMagicBean.targetIndex, bodyMagicBean.slimLegIntensity);
                slimLegFilter.computeAll(normalizedBody, bodyMagicBean.targetIndex, 0);
                GlTexture t = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(t);
                slimLegFilter.draw(ret.getTextureId());
                textureManager.unbindFramebuffer();
                ret.release();
                ret = t;
            }
        }
        return ret;
    }

    /**
     * Adjusts neck, shoulder slope and shoulder width for each valid target in one bodyShapeFilter
     * pass per target.
     */
    public final GlTexture adjustNeckShoulder(final GlTexture render, int width, int height, RoundBodyMagicInfo roundBodyMagicInfo) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = roundBodyMagicInfo.bodyMagicBeans;
        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }
        float[] body = DetectData.bodyData.get(DetectData.currentIndex);
        if (body == null || !(body[0] > 0)) {
            return ret;
        }
        int personCount = (int) body[0];
        float[] normalizedBody = new float[body.length - 1];
        System.arraycopy(body, 1, normalizedBody, 0, normalizedBody.length);
        float neckIntensityValue;
        float shoulderIntensity;
        float broadShoulder;
        for (int j = 0; j < bodyMagicBeans.size(); j++) {
            BodyMagicBean bodyMagicBean = bodyMagicBeans.get(j);
            if (bodyMagicBean.targetIndex < personCount) {
                // The skip test looks at the neck, long-neck, broad and shoulder values.
                if (bodyMagicBean.neckIntensity == 0.0f && bodyMagicBean.longNeckIntensity == 0.0f && bodyMagicBean.broadIntensity == 0.0f
                        && bodyMagicBean.shoulderIntensity == 0.0f) {
                    continue;
                }
                // longNeckIntensity is not handed to bodyShapeFilter here. shrinkHead feeds it to
                // ShrinkMath instead.
                neckIntensityValue = bodyMagicBean.neckIntensity;
                shoulderIntensity = bodyMagicBean.shoulderIntensity;
                broadShoulder = bodyMagicBean.broadIntensity;
                bodyShapeFilter.reset();
                bodyShapeFilter.setSize(width, height);
                bodyShapeFilter.setNeckIntensity(neckIntensityValue);
                bodyShapeFilter.setShoulderIntensity(shoulderIntensity);
                bodyShapeFilter.setBroadIntensity(broadShoulder);
                bodyShapeFilter.setBodyPoints(normalizedBody, bodyMagicBean.targetIndex);

                GlTexture t = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(t);
                bodyShapeFilter.draw(ret.getTextureId());
                textureManager.unbindFramebuffer();
                ret.release();
                ret = t;
            }
        }
        return ret;
    }

    /**
     * Does not touch state directly: the id and filter creation happen later on the worker through
     * applyBrushId.
     */
    public void setBrushIdQueued(int brushId) {
        postToWorker(() -> BodySlimFilter.this.applyBrushId(brushId));
    }

    /**
     * Builds the filters before storing the id. Once renderBodyEffects sees an id set this way,
     * the filters it uses already exist.
     */
    private void applyBrushId(final int brushId) {
        ensureFilters();
        this.brushId = brushId;
    }


    /**
     * Reshapes each targeted face with a mesh from ShrinkMath, driven by the head-shrink and
     * long-neck intensities. There is no zero-intensity skip, so every face found costs a draw.
     */
    public GlTexture shrinkHead(final GlTexture render, int width, int height, RoundBodyMagicInfo info) {
        GlTexture ret = render.retain();
        List<BodyMagicBean> bodyMagicBeans = info.bodyMagicBeans;

        if (bodyMagicBeans == null || bodyMagicBeans.isEmpty()) {
            return ret;
        }


        float[] pts = new float[212];
        float[] rect = new float[4];
        // Face data for the current frame, indexed the same way as the body data.
        float[] faces = DetectData.faceData.get(DetectData.currentIndex);
        for (BodyMagicBean bodyMagicBean : bodyMagicBeans) {
            // Checked inside the loop, so the early return only happens when the bean list is
            // non-empty. It returns the texture as it is at that point.
            if (faces == null) {
                return ret;
            }

            // A bean whose target has no face points is skipped, and the others are still
            // processed.
            if (!FaceRectUtils.copyFacePoints(faces, bodyMagicBean.targetIndex, pts, rect)) {
                continue;
            }
            FaceTemplateData template = ShrinkMath
                    .buildTemplate(pts, width, height,
                            bodyMagicBean.shrinkHeadIntensity, bodyMagicBean.longNeckIntensity, 0);

            shrinkFilter.setVertices(template.getYCoords());
            shrinkFilter.setTexCoords(template.getXCoords());
            shrinkFilter.setIndices(template.getTriangles());

            // Same ownership pattern as the other stages: draw into a new texture, release the old
            // one, and keep the new one.
            GlTexture t = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(t);

            shrinkFilter.draw(ret.getTextureId(), width, height);

            textureManager.unbindFramebuffer();

            ret.release();
            ret = t;
        }
        return ret;
    }
}

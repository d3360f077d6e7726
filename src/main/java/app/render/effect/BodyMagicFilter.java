/*
 * Reshapes the people in a video frame texture on the GL thread. applyEffects loads this frame's
 * edit entries into bodyInfos from SegmentPool using timeUs. It then runs the body passes and the
 * head pass in a fixed order, and each pass's output becomes the next pass's input. Each pass
 * reads this frame's body or face points, draws into a new texture from textureManager, and
 * returns a texture that the caller must release. Helpers are built by initHelpers when setEnabled
 * runs on the GL thread, and onRelease destroys them.
 */
package app.render.effect;

import app.billing.SettingsStore;
import app.gl.GlResources;
import com.weltetec.xt.model.video.BodyMagicInfo;
import com.weltetec.xt.model.video.SegmentPool;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 视频身体塑形渲染：
 *  - 按当前时间点读取身体编辑参数；
 *  - 依次应用瘦身、瘦腿、长腿、胸部、颈肩、腹部、臀部、瘦臂与缩头效果。
 */
public class BodyMagicFilter extends EditDrawerBase {
    // 功能开关
    public boolean enabled;
    /**
     * Supplies every output texture and framebuffer binding for the passes. It is null after
     * onRelease until initHelpers runs again.
     */
    public TextureManager textureManager;
    /**
     * Shared by the slim body, slim legs and long legs passes. Each use starts with reset(), so
     * scales set for one pass or person do not carry into the next.
     */
    public BodyShaper legWarper;
    public DistanceScaleShader faceWarper;
    public RectWarpShader waistWarper;
    public RadianCropFilter slimWarper;
    /**
     * Second stage of applyLongLegs. It is drawn only when legWarper reports a strength below 1.
     */
    public PoseClipFilter longLegWarper;
    /**
     * Created with the base class's renderer. The chest, neck/shoulder and belly passes share it,
     * and each resets it before configuring it.
     */
    public BodyShapeRenderer torsoWarper;
    /**
     * Used by applyHipLift, which configures it once for all people and draws it once.
     */
    public HipShapeFilter liftWarper;
    public CenterSwirlFilter shoulderWarper;
    public DualIntensitySwirlFilter thighWarper;
    /**
     * Draws into a texture it obtains from textureManager itself, instead of through bindOutput as
     * the other passes do.
     */
    public SlimArmWarp armWarper;
    public TextureQuadProgram textureHelper;
    /**
     * Passed as the offset to computeAll in applyLongLegs after being capped at the pose count. It
     * keeps Java's default of 0 unless a caller assigns it.
     */
    public int legOffset;
    public ShrinkFilter headWarper;

    /**
     * No helpers are created here. They appear only once setEnabled changes the flag on the GL
     * thread and applyEnabled calls initHelpers.
     */
    public BodyMagicFilter(RenderContext ctx) {
        super(ctx);
    }

    public boolean isReady() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Compared and changed on the GL thread, where initHelpers creates GL objects, so requests
     * apply in the order made.
     */
    public void setEnabled(boolean enabled) {
        // 资源在 GL 线程初始化后再切换开关
        postToGlThread(() -> {
            if (enabled != this.enabled) applyEnabled(enabled);
        });
    }

    /**
     * Helpers are built before the flag flips, so the first frame that sees enabled true finds
     * them in place. This runs for both directions, so disabling also creates any missing helpers.
     */
    private void applyEnabled(boolean enabled) {
        initHelpers();
        this.enabled = enabled;
    }

    /**
     * Pipeline entry point. The returned texture carries a reference that the caller releases.
     */
    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        return applyEffects(input, w, h);
    }

    /**
     * Refilled by SegmentPool on every frame in applyEffects and read by every pass. Each entry
     * selects one person through targetIndex. The capacity of 5 only sizes the list at first.
     */
    public final List<BodyMagicInfo> bodyInfos = new ArrayList<BodyMagicInfo>(5);

    /**
     * Only missing helpers are created, so repeated calls are harmless, and after onRelease nulls
     * the fields the next enable rebuilds them.
     */
    public final void initHelpers() {
        if (legWarper == null) legWarper = new BodyShaper(SettingsStore.maxBody);
        if (faceWarper == null) faceWarper = new DistanceScaleShader();
        if (waistWarper == null) waistWarper = new RectWarpShader();
        if (slimWarper == null) slimWarper = new RadianCropFilter();
        if (longLegWarper == null) longLegWarper = new PoseClipFilter();
        if (torsoWarper == null) torsoWarper = new BodyShapeRenderer(renderer);
        if (liftWarper == null) liftWarper = new HipShapeFilter();
        if (shoulderWarper == null) shoulderWarper = new CenterSwirlFilter();
        if (thighWarper == null) thighWarper = new DualIntensitySwirlFilter();
        if (armWarper == null) armWarper = new SlimArmWarp();
        if (textureHelper == null) textureHelper = new TextureQuadProgram();
        if (headWarper == null) headWarper = new ShrinkFilter();
        if (textureManager == null) textureManager = GlResources.obtainTextureManager();
    }

    /**
     * Uses face contours, not body points. A missing array or a first value below 1 returns the
     * input with one extra reference. Each person that copyFacePoints accepts gets one mesh draw,
     * from current into a new texture.
     */
    public GlTexture applyHeadShrink(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] faceContours = getFaceContours(timeUs);
        if (faceContours == null || faceContours[0] < 1) return current;

        GlTexture next = null;
        // These buffers are reused for each person and overwritten by copyFacePoints; a false return
        // skips that person.
        float[] facePoints = new float[212];
        float[] faceBox = new float[4];
        for (BodyMagicInfo magicInfo : bodyInfos) {
            if (!FaceRectUtils.copyFacePoints(faceContours, magicInfo.targetIndex, facePoints, faceBox)) {
                continue;
            }
            // The template comes from the copied face points, the frame size, and this person's
            // head-shrink and long-neck intensities. Its coordinate and triangle arrays become the
            // mesh set on headWarper below.
            FaceTemplateData data = ShrinkMath.buildTemplate(facePoints, w, h, magicInfo.shrinkHeadIntensity, magicInfo.longNeckIntensity, 0f);
            headWarper.setVertices(data.getYCoords());
            headWarper.setTexCoords(data.getXCoords());
            headWarper.setIndices(data.getTriangles());
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            headWarper.draw(current.textureId(), w, h);
            textureManager.unbindFramebuffer();
            // Releasing the previous texture after each draw means this method holds exactly one
            // reference at a time. The last one is handed to the caller.
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * Draws once per person whose targetIndex is below the pose count and whose slim intensity is
     * non-zero. For example, entries with targetIndex 0, 1 and 4 and poseCount 2 give at most two
     * draws.
     */
    public final GlTexture applySlimBody(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        // bodyPoints[0] is the pose count, so a value of 0 or less means no detected body and the
        // input comes back untouched.
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        // The first float is the pose count and the rest are points; for example {2, p0,
        // p1, …} gives poseCount 2, and points holds everything after the count.
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            // Skipping indexes at or above poseCount keeps computeAll from addressing poses this
            // frame does not contain.
            if (info.targetIndex >= poseCount) continue;
            // An intensity within 1e-6 of zero counts as off, so no texture is allocated for that
            // person.
            if (Math.abs(info.slimBodyIntensity) < 1e-6) continue;
            GlTexture next = null;
            legWarper.reset();
            legWarper.setViewSize(w, h);
            legWarper.setShapeMode(info.slimBodyMode);
            legWarper.setWaistScale(info.targetIndex, info.slimBodyIntensity);
            // The mode, view size and waist scale set above must already be in place when
            // computeAll runs. The final 0 is the offset argument.
            legWarper.computeAll(points, info.targetIndex, 0);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            legWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * Same flow as applySlimBody, but it sets the legs scale instead of the waist scale and mode,
     * and treats intensities within 1e-5 of zero as off.
     */
    public final GlTexture applySlimLegs(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            if (info.targetIndex >= poseCount) continue;
            if (Math.abs(info.slimLegIntensity - 0f) < 1e-5f) continue;
            GlTexture next = null;
            legWarper.reset();
            legWarper.setViewSize(w, h);
            legWarper.setLegsScale(info.targetIndex, info.slimLegIntensity);
            legWarper.computeAll(points, info.targetIndex, 0);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            legWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * Each person gets one or two draws. legWarper draws first, then longLegWarper adds a draw
     * when the strength read back is below 1. For example, a read-back of 0.6 passes 0.6 to
     * updateRatio and adds a second texture.
     */
    public final GlTexture applyLongLegs(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            if (info.targetIndex >= poseCount) continue;
            if (Math.abs(info.longLegIntensity - 0f) < 1e-5f) continue;

            GlTexture next = current;
            float appliedRatio = 0f;
            legWarper.reset();
            legWarper.setViewSize(w, h);
            legWarper.setStrength(info.longLegIntensity);
            // The offset is capped at the pose count; legOffset 5 with bodyPoints[0] = 2 gives 2.
            final int mappedLongOffset = Math.min(legOffset, (int) bodyPoints[0]);
            legWarper.computeAll(points, info.targetIndex, mappedLongOffset);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            legWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
            // Read back after computeAll and draw. Only a value below 1 leads to the second-stage
            // draw.
            appliedRatio = legWarper.getStrength();
            // 拉伸未完全生效时再做一次补充渲染
            if (appliedRatio < 1f) {
                longLegWarper.updateRatio(points, mappedLongOffset, w, h, appliedRatio);
                next = textureManager.createTextureSized(w, h);
                textureManager.bindOutput(next);
                longLegWarper.draw(current.textureId());
                textureManager.unbindFramebuffer();
                current.release();
                current = next;
            }
        }
        return current;
    }

    /**
     * Each qualifying person gets a freshly reset torsoWarper with only the breast scale set,
     * followed by one draw.
     */
    public final GlTexture applyBoobs(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            if (info.targetIndex >= poseCount) continue;
            if (Math.abs(info.boobIntensity - 0f) < 1e-5f) continue;
            GlTexture next = null;
            torsoWarper.reset();
            torsoWarper.setSize(w, h);
            torsoWarper.setBreastScale(info.boobIntensity);
            torsoWarper.updateFromPoints(points, info.targetIndex);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            torsoWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * The neck, shoulder and broad scales are set together, so one draw per person applies all
     * three.
     */
    public final GlTexture applyNeckWarp(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            if (info.targetIndex >= poseCount) continue;
            // The pass runs only when neck, shoulder or broad intensity is non-zero.
            if (info.neckIntensity == 0f && info.shoulderIntensity == 0f && info.broadIntensity == 0f) {
                continue;
            }
            GlTexture next = null;
            torsoWarper.reset();
            torsoWarper.setSize(w, h);
            torsoWarper.setNeckScale(info.neckIntensity);
            torsoWarper.setShoulderScale(info.shoulderIntensity);
            torsoWarper.setAngleShoulderScale(info.broadIntensity);
            torsoWarper.updateFromPoints(points, info.targetIndex);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            torsoWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * Unlike the other torso passes, this one has no intensity check. Every person with an
     * in-range targetIndex costs one draw, even when bellyIntensity is 0.
     */
    public final GlTexture applyBelly(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0.0f;
        if (!hasBodies) return current;
        final int poseCount = (int) bodyPoints[0];
        final float[] points = new float[bodyPoints.length - 1];
        System.arraycopy(bodyPoints, 1, points, 0, points.length);
        for (int i = 0; i < bodyInfos.size(); ++i) {
            BodyMagicInfo info = bodyInfos.get(i);
            if (info.targetIndex >= poseCount) continue;
            GlTexture next = null;
            torsoWarper.reset();
            torsoWarper.setSize(w, h);
            torsoWarper.setBellyScale(info.bellyIntensity);
            torsoWarper.updateFromPoints(points, info.targetIndex);
            next = textureManager.createTextureSized(w, h);
            textureManager.bindOutput(next);
            torsoWarper.draw(current.textureId());
            textureManager.unbindFramebuffer();
            current.release();
            current = next;
        }
        return current;
    }

    public final GlTexture applyHipLift(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        // !(x <= 0) differs from x > 0 only for NaN, which this test counts as having bodies.
        boolean hasBodies = bodyPoints != null && !(bodyPoints[0] <= 0);
        if (!hasBodies) return current;
        // Keypoints for all poses come from the whole array; scales are reset once and then set per
        // person by targetIndex.
        BodyKeypoints body = new BodyKeypoints(bodyPoints);
        liftWarper.resetScales();
        liftWarper.setup(body, w, h);
        for (BodyMagicInfo info : bodyInfos) {
            liftWarper.setHip1Scale(info.liftIntensity, info.targetIndex);
            liftWarper.setHip2Scale(info.hipIntensity, info.hipIntensity, info.targetIndex);
        }
        // One draw covers every person and runs whenever body points exist, even if all hip
        // intensities are zero.
        GlTexture next = textureManager.createTextureSized(w, h);
        textureManager.bindOutput(next);
        liftWarper.draw(current.textureId());
        textureManager.unbindFramebuffer();
        current.release();
        current = next;
        return current;
    }

    /**
     * Slices keypoints straight out of bodyPoints instead of a copied points array, so every
     * offset starts after the leading count.
     */
    public final GlTexture applyArmSlim(GlTexture src, int w, int h) {
        GlTexture current = src.retain();
        float[] bodyPoints = getBodyPointsAt(timeUs);
        boolean hasBodies = bodyPoints != null && bodyPoints[0] > 0;
        if (!hasBodies) return current;
        // Each pose occupies 34 floats after the leading count; targetIndex 2 reads bodyPoints[69]
        // through bodyPoints[102].
        final int POINTS = 34;
        final float[] keypointsBuffer = new float[POINTS];
        for (BodyMagicInfo info : bodyInfos) {
            if (info.slimArmsIntensity == 0f) continue;
            int offset = 1 + info.targetIndex * POINTS;
            // Slices that would run past the array are skipped. For example, a length of 69 with
            // targetIndex 2 gives offset 69, which fails the first test, and a length of 80 fails
            // the second because 69 + 34 = 103.
            if (offset >= bodyPoints.length || offset + POINTS > bodyPoints.length) continue;
            System.arraycopy(bodyPoints, offset, keypointsBuffer, 0, POINTS);
            armWarper.resetArmScale();
            armWarper.setSize(w, h);
            // Both slim centres are fixed at 0.5, and the same slimArmsIntensity drives all four
            // arm scales.
            armWarper.setSlimX(info.targetIndex, 0.5f);
            armWarper.setSlimY(info.targetIndex, 0.5f);
            armWarper.setArmScaleY(info.slimArmsIntensity);
            armWarper.setArmScaleX(info.slimArmsIntensity);
            armWarper.setArmScaleW(info.slimArmsIntensity);
            armWarper.setArmScaleZ(info.slimArmsIntensity);
            armWarper.updateWarp(keypointsBuffer);
            // renderWarp returns a new texture it drew with textureManager's help. This method
            // then swaps it in exactly as the other passes do.
            GlTexture next = armWarper.renderWarp(current.textureId(), w, h, textureManager);
            current.release();
            current = next;
        }
        return current;
    }

    /**
     * Every path returns a retained texture, so the caller always has exactly one reference to
     * release.
     */
    public final GlTexture applyEffects(GlTexture textureIn, int w, int h) {
        if (!enabled) return textureIn.retain();
        GlTexture current = textureIn.retain();

        // 取当前时间点的身体编辑参数
        SegmentPool.getInstance().getBodyMagicEditInfo(bodyInfos, timeUs);
        // No edit for this time means every pass is skipped and the input passes through with one
        // added reference.
        if (bodyInfos.isEmpty()) {
            return current;
        }

        // 整体瘦身
        GlTexture next = applySlimBody(current, w, h);
        // Each pass retains its own input, so this release drops only the reference this method
        // held. The pass's returned texture becomes the new current.
        current.release();
        current = next;

        // 瘦腿
        next = applySlimLegs(current, w, h);
        current.release();
        current = next;

        // 长腿
        next = applyLongLegs(current, w, h);
        current.release();
        current = next;

        // 胸部
        next = applyBoobs(current, w, h);
        current.release();
        current = next;

        // 颈肩
        next = applyNeckWarp(current, w, h);
        current.release();
        current = next;

        // 腹部与臀部
        next = applyBelly(current, w, h);
        current.release();
        current = next;
        // This draw happens whenever body points exist, even when the earlier passes skipped every
        // person.
        next = applyHipLift(current, w, h);
        current.release();
        current = next;

        // 瘦臂
        next = applyArmSlim(current, w, h);
        current.release();
        current = next;

        // 缩头
        next = applyHeadShrink(current, w, h);
        current.release();
        current = next;

        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (legWarper != null) {
            legWarper.release();
            legWarper = null;
        }
        if (slimWarper != null) {
            slimWarper.release();
            slimWarper = null;
        }
        if (faceWarper != null) {
            faceWarper.release();
            faceWarper = null;
        }
        if (waistWarper != null) {
            waistWarper.release();
            waistWarper = null;
        }
        if (torsoWarper != null) {
            torsoWarper.release();
            torsoWarper = null;
        }
        if (liftWarper != null) {
            liftWarper.release();
            liftWarper = null;
        }
        if (shoulderWarper != null) {
            shoulderWarper.release();
            shoulderWarper = null;
        }
        if (thighWarper != null) {
            thighWarper.release();
            thighWarper = null;
        }
        if (armWarper != null) {
            armWarper.releasePrograms();
            armWarper = null;
        }
        if (headWarper != null) {
            headWarper.release();
            headWarper = null;
        }
        if (textureHelper != null) {
            textureHelper.releaseProgram();
            textureHelper = null;
        }
        if (longLegWarper != null) {
            longLegWarper.release();
            longLegWarper = null;
        }
        // The texture pool is released last, after every helper that drew into its textures has
        // been freed.
        if (textureManager != null) {
            textureManager.releasePool();
            textureManager = null;
        }

    }
}

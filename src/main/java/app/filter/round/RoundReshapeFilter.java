/*
 * Applies the body adjustments stored for one round to an input texture and returns the reshaped
 * image, running four stages in a fixed order: slim, leg slim, stretch, then straight legs. Each
 * stage looks up its round info in RoundPool and runs automatic passes driven by the detected body
 * points, when the current detection has any, followed by manual passes. Every pass draws into a
 * new texture from the texture manager. Textures are reference counted: each stage retains its
 * input, releases the previous intermediate after drawing, and hands back one reference that the
 * caller owns. Until setRound has run on the GL thread, roundId stays negative and the input
 * passes through unchanged.
 */
package app.filter.round;

import app.billing.SettingsStore;
import app.gl.GlResources;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.EditMatrix;
import com.weltetec.xt.model.image.MatrixPool;
import com.weltetec.xt.model.image.RoundLegsInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundSlimInfo;
import com.weltetec.xt.model.image.RoundStraightInfo;
import com.weltetec.xt.model.image.RoundStretchInfo;

import app.filter.bodyshape.BodyShaper;
import app.filter.bodyshape.DistanceScaleShader;
import app.filter.bodyshape.PoseClipFilter;
import app.filter.bodyshape.RadianCropFilter;
import app.filter.bodyshape.RectWarpShader;
import app.filter.bodyshape.StraightLegShader;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.Iterator;
import java.util.List;

/**
 * 应用轮次创建的调整记录，生成最终的图片。
 */
public class RoundReshapeFilter extends RenderPass {
    // 变形滤镜
    /** 自动美型：拉伸点滤镜 */
    public PoseClipFilter autoStretchFilter;
    /** 自动美型变形滤镜 */
    public BodyShaper autoWarpFilter;
    /** 直筒腿滤镜 */
    public StraightLegShader straightFilter;
    /** 手动拉伸滤镜 */
    public DistanceScaleShader manualStretchFilter;
    /** 手动收腿滤镜 */
    public RectWarpShader manualLegFilter;
    /** 纹理管理，提供各滤镜的输出纹理 */
    public TextureManager renderTargetPool;
    /**
     * Manual slim filter used only by applySlim. It is reconfigured for each manual entry from
     * that entry's rectangle, radian and intensity.
     */
    public RadianCropFilter manualSlimFilter;

    /** 当前轮次 id */
    public int roundId = -1;
    /** 自动拉伸计算时的上限，与检测数据中的数量取较小值 */
    public int passCount;


    /**
     * No filter is built here. They are created in setRoundId, which setRound runs through
     * postToGlThread, so roundId only becomes valid once the filters exist.
     */
    public RoundReshapeFilter(RenderContext context) {
        super(context);
    }


    /**
     * ensureFilters must run before the id is stored: applyReshape treats any roundId >= 0 as
     * permission to use every filter field.
     */
    private void setRoundId(int roundId) {
        ensureFilters();
        this.roundId = roundId;
    }


    /**
     * The returned texture carries its own reference, so the caller must release it even when it
     * is the same texture as the input.
     */
    @Override
    public GlTexture process(GlTexture inputTexture, int frameW, int frameH) {
        return applyReshape(inputTexture, frameW, frameH);
    }

    /**
     * Resetting roundId to -1 makes any later applyReshape return its input instead of touching
     * the filters nulled below. The null checks let this run more than once.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        roundId = -1;

        if (autoWarpFilter != null) {
            autoWarpFilter.release();
            autoWarpFilter = null;
        }
        if (manualSlimFilter != null) {
            manualSlimFilter.release();
            manualSlimFilter = null;
        }
        if (manualStretchFilter != null) {
            manualStretchFilter.release();
            manualStretchFilter = null;
        }
        if (manualLegFilter != null) {
            manualLegFilter.release();
            manualLegFilter = null;
        }
        if (straightFilter != null) {
            straightFilter.release();
            straightFilter = null;
        }
        if (autoStretchFilter != null) {
            autoStretchFilter.release();
            autoStretchFilter = null;
        }
        if (renderTargetPool != null) {
            renderTargetPool.releasePool();
            renderTargetPool = null;
        }
    }

    /**
     * The stage order matters: each stage warps the output of the one before it. For example, with
     * roundId -1 the result is just textureIn with one extra reference.
     */
    public final GlTexture applyReshape(GlTexture textureIn, int frameW, int frameH) {
        if (roundId < 0) {
            return textureIn.retain();
        }
        // This extra reference is balanced by the release after applySlim, so the caller's own
        // reference to textureIn is never consumed.
        GlTexture currentTexture = textureIn.retain();
        // 变形
        GlTexture textureAfterSmallReshape = applySlim(
            currentTexture,
            frameW,
            frameH
        );
        // Each stage returns a separately retained texture, so the intermediate can be released as
        // soon as the next stage has produced its result.
        currentTexture.release();

        // 收腿
        GlTexture textureAfterManualSlim = applyLegSlim(
            textureAfterSmallReshape,
            frameW, frameH
        );
        textureAfterSmallReshape.release();

        // 拉腿
        GlTexture textureAfterManualStretch = applyStretch(
            textureAfterManualSlim, frameW, frameH
        );
        textureAfterManualSlim.release();

        // 直筒腿
        GlTexture textureAfterStraight = applyStraight(
            textureAfterManualStretch,
            frameW, frameH
        );
        textureAfterManualStretch.release();
        // The last stage's output still holds the single reference that the caller now owns.
        return textureAfterStraight;
    }

    /**
     * Creates only the filters that are missing, so repeated calls keep the existing instances.
     * autoWarpFilter is shared by the slim, leg and stretch stages.
     */
    public final void ensureFilters() {
        if (autoWarpFilter == null) {
            autoWarpFilter = new BodyShaper(SettingsStore.maxBody);
        }

        if (manualStretchFilter == null) {
            manualStretchFilter = new DistanceScaleShader();
        }

        if (manualLegFilter == null) {
            manualLegFilter = new RectWarpShader();
        }

        if (manualSlimFilter == null) {
            manualSlimFilter = new RadianCropFilter();
        }

        if (straightFilter == null) {
            straightFilter = new StraightLegShader();
        }

        if (autoStretchFilter == null) {
            autoStretchFilter = new PoseClipFilter();
        }

        if (renderTargetPool == null) {
            renderTargetPool = GlResources.getTextureManager();
        }
    }

    /**
     * Runs one automatic pass per AutoSlim entry that has a usable target and a non-zero
     * intensity, then one pass per manual entry. Each pass replaces currentTexture with a newly
     * drawn texture.
     */
    public final GlTexture applyLegSlim(GlTexture textureIn, int frameW, int frameH) {
        GlTexture currentTexture = textureIn.retain();

        // With no info, or empty info, for this round, the retained input is returned, which keeps
        // the caller's release balanced.
        RoundLegsInfo info = RoundPool.getInstance().getRoundLegsInfo(roundId);
        if (info == null || info.isInfosEmpty()) {
            return currentTexture;
        }

        List<RoundLegsInfo.AutoSlim> autoInfos = info.getAutoInfos();
        List<RoundLegsInfo.ManualSlim> manualInfos = info.getManualInfos();

        // The body data for the current index stores the point count in element 0, followed by the
        // coordinates.
        float[] pointsData = DetectData.bodyData.get(DetectData.currentIndex);
        // Without detected points only the automatic passes are skipped. Manual entries still run
        // below.
        boolean hasFace = pointsData != null && pointsData[0] > 0;

        // 美型
        if (hasFace) {
            int pointCount = (int) pointsData[0];
            // Strips the leading count. For example, {2, x0, y0, x1, y1} gives pointCount 2 and a
            // points array of length 4.
            float[] points = new float[pointsData.length - 1];
            System.arraycopy(pointsData, 1, points, 0, points.length);

            for (int i = 0; i < autoInfos.size(); i++) {
                RoundLegsInfo.AutoSlim autoSlim = autoInfos.get(i);
                // Targets beyond the detected count are skipped. With pointCount 2, targetIndex 2
                // is ignored.
                if (autoSlim.targetIndex >= pointCount) {
                    continue;
                }
                // Entries with an intensity within 1e-5 of zero get no pass and no texture.
                if (Math.abs(autoSlim.autoIntensity - 0.f) < 1e-5f) {
                    continue;
                }
                // The warp filter is shared with the other stages and keeps its settings between
                // calls, so it is reset before each target is configured.
                autoWarpFilter.reset();
                autoWarpFilter.setViewSize(frameW, frameH);
                autoWarpFilter.setLegsScale(autoSlim.targetIndex, autoSlim.autoIntensity);
                // The last argument is 0 here. applyStretch passes its clamped point count
                // instead.
                autoWarpFilter.computeAll(points, autoSlim.targetIndex, 0);

                // Draws into a new frame-sized texture bound as the output. The framebuffer is
                // unbound again before the source texture is released.
                GlTexture outTexture = renderTargetPool.createTextureSized(frameW, frameH);
                renderTargetPool.bindOutput(outTexture);
                autoWarpFilter.draw(currentTexture.textureId());
                renderTargetPool.unbindFramebuffer();

                // The source is released only after the draw has read it, and the new texture
                // takes over as the current one.
                currentTexture.release();
                currentTexture = outTexture;
            }
        }

        // 手动
        Iterator<RoundLegsInfo.ManualSlim> iterator = manualInfos.iterator();
        while (iterator.hasNext()) {
            RoundLegsInfo.ManualSlim manualSlim = iterator.next();
            // The negated test also skips a NaN intensity, because every comparison with NaN is
            // false.
            if (!(Math.abs(manualSlim.intensity - 0.f) > 1e-5f)) {
                continue;
            }
            manualLegFilter.setParams(
                frameW, frameH, manualSlim.rect, manualSlim.radian, manualSlim.intensity
            );
            GlTexture outTexture = renderTargetPool.createTextureSized(
                frameW, frameH
            );
            renderTargetPool.bindOutput(outTexture);
            manualLegFilter.drawRect(currentTexture.textureId());
            renderTargetPool.unbindFramebuffer();

            currentTexture.release();
            currentTexture = outTexture;
        }

        return currentTexture;
    }

    /**
     * The round switch is posted to the GL thread, so filter creation happens on the same thread
     * that later draws with the filters.
     */
    public void setRound(int roundId) {
        postToGlThread(() -> setRoundId(roundId));
    }

    /**
     * The single straightFilter serves both the automatic and the manual passes. Size and strength
     * are set again before every pass, so no setting carries over from the previous entry.
     */
    public final GlTexture applyStraight(GlTexture textureIn, int frameW, int frameH) {
        GlTexture currentTexture = textureIn.retain();

        RoundStraightInfo info = RoundPool.getInstance().getRoundStraightInfo(roundId);
        if (info == null || info.isInfosEmpty()) {
            return currentTexture;
        }

        List<RoundStraightInfo.AutoStraight> autoInfos = info.getAutoInfos();
        List<RoundStraightInfo.ManualStraight> manualInfos = info.getManualInfos();

        float[] pointsData = DetectData.bodyData.get(DetectData.currentIndex);
        boolean hasFace = pointsData != null && pointsData[0] > 0;

        // 美型
        if (hasFace) {
            int pointCount = (int) pointsData[0];
            float[] points = new float[pointsData.length - 1];
            System.arraycopy(pointsData, 1, points, 0, points.length);

            for (int i = 0; i < autoInfos.size(); i++) {
                RoundStraightInfo.AutoStraight autoStraight = autoInfos.get(i);
                if (autoStraight.targetIndex >= pointCount) {
                    continue;
                }
                if (Math.abs(autoStraight.autoIntensity - 0.f) < 1e-5f) {
                    continue;
                }
                straightFilter.setSize(frameW, frameH);
                straightFilter.setStrength(autoStraight.autoIntensity);
                // Automatic passes take their geometry from the detected points for the target,
                // while manual passes below use the entry's renderPos.
                straightFilter.setFromPoints(points, autoStraight.targetIndex);

                GlTexture outTexture = renderTargetPool.createTextureSized(frameW, frameH);
                renderTargetPool.bindOutput(outTexture);
                straightFilter.drawLegs(currentTexture.textureId());
                renderTargetPool.unbindFramebuffer();

                currentTexture.release();
                currentTexture = outTexture;
            }
        }

        // 手动
        for (RoundStraightInfo.ManualStraight manualStraight : manualInfos) {
            // Whether a manual entry applies is decided by adjusted(), not by an intensity
            // threshold as in the other stages.
            if(!manualStraight.adjusted()){
                continue;
            }
            straightFilter.setSize(frameW, frameH);
            straightFilter.setStrength(manualStraight.manualIntensity);
            straightFilter.setFromControl(manualStraight.renderPos);

            GlTexture outTexture = renderTargetPool.createTextureSized(
                frameW, frameH
            );
            renderTargetPool.bindOutput(outTexture);
            straightFilter.drawLegs(currentTexture.textureId());
            renderTargetPool.unbindFramebuffer();

            currentTexture.release();
            currentTexture = outTexture;
        }

        return currentTexture;
    }

    /**
     * Each automatic entry can produce two draws: the warp itself and, when the warp reports a
     * strength below 1, a second pass through autoStretchFilter.
     */
    public final GlTexture applyStretch(GlTexture textureIn, int frameW, int frameH) {
        GlTexture currentTexture = textureIn.retain();

        RoundStretchInfo info = RoundPool.getInstance().getRoundStretchInfo(roundId);
        if (info == null || info.isInfosEmpty()) {
            return currentTexture;
        }

        List<RoundStretchInfo.AutoStretch> autoInfos = info.getAutoInfos();
        List<RoundStretchInfo.ManualStretch> manualInfos = info.getManualInfos();

        float[] pointsData = DetectData.bodyData.get(DetectData.currentIndex);
        boolean hasFace = pointsData != null && pointsData[0] > 0;

        // 美型
        if (hasFace) {
            int pointCount = (int) pointsData[0];
            float[] points = new float[pointsData.length - 1];
            System.arraycopy(pointsData, 1, points, 0, points.length);

            for (int i = 0; i < autoInfos.size(); i++) {
                RoundStretchInfo.AutoStretch autoStretch = autoInfos.get(i);
                if (autoStretch.targetIndex >= pointCount) {
                    continue;
                }
                if (Math.abs(autoStretch.intensity - 0.f) < 1e-5f) {
                    continue;
                }
                // Limits the points used to passCount, which defaults to 0 unless it is set. For
                // example, passCount 10 with 14 detected points gives 10.
                int pCount = Math.min(passCount, (int) pointsData[0]);
                // The strength passed to the warp comes from getDrawIntensity, while the skip test
                // above uses the raw intensity.
                float intensity = autoStretch.getDrawIntensity();
                autoWarpFilter.reset();
                autoWarpFilter.setViewSize(frameW, frameH);
                autoWarpFilter.setStrength(intensity);
                autoWarpFilter.computeAll(points, autoStretch.targetIndex, pCount);

                GlTexture outTexture = renderTargetPool.createTextureSized(frameW, frameH);
                renderTargetPool.bindOutput(outTexture);
                autoWarpFilter.draw(currentTexture.textureId());
                renderTargetPool.unbindFramebuffer();

                currentTexture.release();
                currentTexture = outTexture;

                // The strength is read back after computeAll and draw. A value below 1 triggers
                // the second pass, which runs on the already warped texture.
                float intersectRatio = autoWarpFilter.getStrength();
                if (intersectRatio < 1.f) {
                    autoStretchFilter.updateRatio(
                        points, pCount, frameW, frameH, intersectRatio
                    );
                    // outTexture is reused for the second target. The first one is now
                    // currentTexture, so it is released below after being read.
                    outTexture = renderTargetPool.createTextureSized(frameW, frameH);
                    renderTargetPool.bindOutput(outTexture);
                    autoStretchFilter.draw(currentTexture.textureId());
                    renderTargetPool.unbindFramebuffer();

                    currentTexture.release();
                    currentTexture = outTexture;
                }
            }
        }

        // 手动
        for (RoundStretchInfo.ManualStretch manualStretch : manualInfos) {
            if (Math.abs(manualStretch.intensity - 0f) < 1e-5f) {
                continue;
            }
            // A manual entry needs an edit matrix registered under its id; entries without one are
            // skipped.
            EditMatrix matrix = MatrixPool.getInstance().getMatrixById(manualStretch.id);
            if (matrix == null) {
                continue;
            }
            float[] matrixScale = matrix.getMatrixScale();
            // The output is resized by the matrix scale. For example, a 1000x2000 frame with scale
            // {1, 1.2} gives a 1000x2400 texture.
            int targetW = (int) (frameW * matrixScale[0]);
            int targetH = (int) (frameH * matrixScale[1]);

            GlTexture outTexture = renderTargetPool.createTextureSized(targetW, targetH);
            renderTargetPool.bindOutput(outTexture);
            manualStretchFilter.drawScaled(
                currentTexture.textureId(),
                manualStretch.distanceTop,
                manualStretch.distanceBottom,
                manualStretch.intensity
            );
            renderTargetPool.unbindFramebuffer();

            currentTexture.release();
            currentTexture = outTexture;
        }

        return currentTexture;
    }

    /**
     * Each automatic entry selects one value from its intensity array, using its own mode as the
     * index, and passes the same mode to setShapeMode. Manual entries then run in list order.
     */
    public final GlTexture applySlim(GlTexture textureIn, int frameW, int frameH) {
        GlTexture currentTexture = textureIn.retain();

        RoundSlimInfo info = RoundPool.getInstance().getRoundSlimInfo(roundId);
        if (info == null || info.isInfosEmpty()) {
            return currentTexture;
        }

        List<RoundSlimInfo.AutoSlim> autoInfos = info.getAutoInfos();
        List<RoundSlimInfo.ManualSlim> manualInfos = info.getManualInfos();

        float[] pointsData = DetectData.bodyData.get(DetectData.currentIndex);
        boolean hasFace = pointsData != null && pointsData[0] > 0;

        // 美型
        if (hasFace) {
            int pointCount = (int) pointsData[0];
            float[] points = new float[pointsData.length - 1];
            System.arraycopy(pointsData, 1, points, 0, points.length);

            for (int i = 0; i < autoInfos.size(); i++) {
                RoundSlimInfo.AutoSlim autoSlim = autoInfos.get(i);
                if (autoSlim.targetIndex >= pointCount) {
                    continue;
                }
                // The mode picks which intensity applies. An entry whose value for that mode is
                // within 1e-6 of zero is skipped, whatever its other values are.
                if (Math.abs(autoSlim.getAutoIntensity()[autoSlim.getAutoMode()]) < 1e-6) {
                    continue;
                }
                autoWarpFilter.reset();
                autoWarpFilter.setViewSize(frameW, frameH);
                autoWarpFilter.setShapeMode(autoSlim.getAutoMode());
                autoWarpFilter.setWaistScale(
                    autoSlim.targetIndex,
                    autoSlim.getAutoIntensity()[autoSlim.getAutoMode()]
                );
                autoWarpFilter.computeAll(points, autoSlim.targetIndex, 0);

                GlTexture outTexture = renderTargetPool.createTextureSized(frameW, frameH);
                renderTargetPool.bindOutput(outTexture);
                autoWarpFilter.draw(currentTexture.textureId());
                renderTargetPool.unbindFramebuffer();

                currentTexture.release();
                currentTexture = outTexture;
            }
        }

        // 手动
        for (int i = 0; i < manualInfos.size(); i++) {
            RoundSlimInfo.ManualSlim manualSlim = manualInfos.get(i);
            // As in applyLegSlim, the negated test skips both near-zero and NaN intensities.
            if (!(Math.abs(manualSlim.intensity - 0.f) > 1e-5)) {
                continue;
            }
            manualSlimFilter.configure(
                frameW, frameH, manualSlim.slimRect, manualSlim.radian, manualSlim.intensity
            );

            GlTexture outTexture = renderTargetPool.createTextureSized(
                frameW, frameH
            );
            renderTargetPool.bindOutput(outTexture);
            manualSlimFilter.draw(currentTexture.textureId());
            renderTargetPool.unbindFramebuffer();

            currentTexture.release();
            currentTexture = outTexture;
        }

        return currentTexture;
    }
}

/*
 * Applies arm slimming for the round chosen by setRoundId. Automatic warps run on detected body
 * points for each adjusted person, then manual warps run for each region with non-zero intensity.
 * Each warp renders into a new texture, and the previous one is released. setRoundId posts to the
 * GL thread, where ensureResources creates the warpers before the id is stored. Until then roundId
 * stays -1 and process returns the input unchanged.
 */
package app.filter.round;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundArmsInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter.bodyshape.RadianCropFilter;
import app.filter.bodyshape.SlimArmWarp;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.List;

/**
 * 手臂瘦身
 */
public class ArmSlimFilter extends RenderPass {
    public SlimArmWarp armWarper;
    public RadianCropFilter manualSlimmer;
    public TextureManager armFilter;
    /**
     * -1 means no round is selected; onRelease resets it to -1.
     */
    public int roundId = -1;

    public ArmSlimFilter(RenderContext context) {
        super(context);
    }

    @Override
    public GlTexture process(GlTexture input, int inWidth, int inHeight) {
        // Retained so every return path hands the caller its own reference, and each step can
        // release current after replacing it.
        GlTexture current = input.retain();
        if (roundId < 0) {
            return current;
        }
        RoundArmsInfo armsInfo = RoundPool.getInstance().getRoundArmsInfo(roundId);
        if (armsInfo == null || armsInfo.isEmpty()) {
            return current;
        }
        List<RoundArmsInfo.AutoArmsInfo> autoInfos = armsInfo.getAutoInfos();
        List<RoundArmsInfo.ManualArmsInfo> manualInfos = armsInfo.getManualInfos();

        // 自动
        float[] bodyPoints = DetectData.bodyData.get(DetectData.currentIndex);
        // The first element of the detection array is used as a header, and a value of 0 or less
        // skips the automatic pass.
        if (bodyPoints != null && bodyPoints[0] > 0) {
            float[] points = new float[17 * 2];

            for (RoundArmsInfo.AutoArmsInfo autoInfo : autoInfos) {
                if (!autoInfo.isAdjusted()) {
                    continue;
                }

                // Each person takes 34 floats (17 points as x,y) after the leading header;
                // targetIndex 2 copies from index 69.
                System.arraycopy(bodyPoints, autoInfo.targetIndex * 34 + 1, points, 0, 34);
                // Scales are reset for each person so one person's settings do not carry over to
                // the next.
                armWarper.resetArmScale();
                armWarper.setSize(inWidth, inHeight);
                armWarper.setSlimX(autoInfo.targetIndex, autoInfo.leftArmRadius);
                armWarper.setSlimY(autoInfo.targetIndex, autoInfo.rightArmRadius);

                // 左臂伸展缩放
                armWarper.setArmScaleY(autoInfo.leftForearmIntensity);
                armWarper.setArmScaleX(autoInfo.leftUpperarmIntensity);

                // 右臂伸展缩放
                armWarper.setArmScaleW(autoInfo.rightForearmIntensity);
                armWarper.setArmScaleZ(autoInfo.rightUpperarmIntensity);

                armWarper.updateWarp(points);
                GlTexture output = armWarper.renderWarp(current.getTextureId(), inWidth, inHeight, armFilter);
                // The previous texture is released only after the warped output exists.
                current.release();
                current = output;
            }
        }

        // 手动
        for (RoundArmsInfo.ManualArmsInfo manualInfo : manualInfos) {
            // Regions with intensity within 0.00001 of zero are skipped and cost no draw.
            if (Math.abs(manualInfo.intensity - 0.0f) < 0.00001f) {
                continue;
            }

            manualSlimmer.configure(inWidth, inHeight, manualInfo.slimRect, manualInfo.radian, manualInfo.intensity);
            GlTexture output = armFilter.createTextureSized(inWidth, inHeight);
            armFilter.bindOutput(output);
            manualSlimmer.draw(current.getTextureId());
            armFilter.unbindFramebuffer();
            current.release();
            current = output;
        }

        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        roundId = -1;
        if (armWarper != null) {
            armWarper.releasePrograms();
            armWarper = null;
        }
        if (manualSlimmer != null) {
            manualSlimmer.release();
            manualSlimmer = null;
        }
        if (armFilter != null) {
            armFilter.releasePool();
            armFilter = null;
        }
    }

    /**
     * Each member is created only if null. armFilter is taken from the renderer's texture manager.
     */
    public void ensureResources() {
        if (armWarper == null) {
            armWarper = new SlimArmWarp();
        }
        if (manualSlimmer == null) {
            manualSlimmer = new RadianCropFilter();
        }
        if (armFilter == null) {
            armFilter = renderer.getTextureManager();
        }
    }

    private void applyRound(int roundId) {
        ensureResources();
        this.roundId = roundId;
    }

    public void setRoundId(int id) {
        postToGlThread(() -> applyRound(id));
    }
}

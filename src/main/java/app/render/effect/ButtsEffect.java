/*
 * Reshapes the hips in each frame from the edits that SegmentPool reports for the current timeUs.
 * process first runs at most one automatic pass, where HipShapeFilter gets per-target scales from
 * the body keypoints. It then makes one draw per manual edit, through a swirl filter picked by the
 * edit's mode. Each pass renders into a new texture from frameCache and releases the previous one.
 * The three filters are created lazily by ensureButtEffects and released in onRelease. buttInfos
 * is one list that both hasAutoButtEffect and process refill, so its contents reflect whichever of
 * them ran last.
 */
package app.render.effect;

import com.weltetec.xt.model.video.ButtsEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter.bodyshape.HipShapeFilter;
import app.filter.bodyshape.CenterSwirlFilter;
import app.filter.bodyshape.DualIntensitySwirlFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.BodyKeypoints;
import app.render.pipeline.RenderContext;
import app.util.Assertions;
import app.video.detect.VideoDataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Butt lifting and plumping effect with automatic and manual passes.
 */
public class ButtsEffect extends EditDrawerBase {

    public HipShapeFilter buttShaper;
    public CenterSwirlFilter liftEffect;
    public DualIntensitySwirlFilter plumpEffect;
    public boolean buttEnabled;
    /**
     * A capacity of 5 is only the initial size; the list grows if SegmentPool reports more edits.
     */
    public final List<ButtsEditInfo> buttInfos = new ArrayList<>(5);

    // Texture pool of the render context
    public final TextureManager frameCache;

    public ButtsEffect(RenderContext context) {
        super(context);
        frameCache = context.getTextureManager();
    }

    /**
     * Refills buttInfos for the current timeUs and returns true as soon as one edit has an
     * automatic effect; it returns false when there are no edits at all.
     */
    public boolean hasAutoButtEffect() {
        SegmentPool.getInstance().getButtEditInfo(buttInfos, timeUs);
        for (ButtsEditInfo buttInfo : buttInfos) {
            if (buttInfo.hasAutoEffect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables the butt effect.
     */
    public void setButtEnabled(boolean enable) {
        // The flag is not written here but inside a task given to postToGlThread, so the change
        // takes effect when that task runs.
        postToGlThread(() -> applyButtEnabled(enable));
    }

    private void applyButtEnabled(boolean enable) {
        buttEnabled = enable;
    }

    @Override
    public GlTexture process(GlTexture frame, int width, int height) {
        // Every return gives back a texture the caller must release; the input is retained on each
        // early exit so the caller's own reference stays valid.
        if (!buttEnabled) {
            return frame.retain();
        }
        // The filters are created on first use, so a process call after onRelease builds them
        // again.
        ensureButtEffects();

        // 1. Get all effects that need to be applied in the current frame
        SegmentPool.getInstance().getButtEditInfo(buttInfos, timeUs);
        if (buttInfos.isEmpty()) {
            return frame.retain();
        }

        // 2. Body keypoints of the current frame
        final BodyKeypoints bodyKeypoints = VideoDataCache.getInstance().getBodyOrDefault(timeUs);

        // result starts as an extra reference to the input, so each pass below can release it the
        // same way when replacing it.
        GlTexture result = frame.retain();

        // 3. Apply the automatic lifting/plumping effect
        boolean hasAutoEffect = false;
        for (ButtsEditInfo buttInfo : buttInfos) {
            if (buttInfo.hasAutoEffect()) {
                hasAutoEffect = true;
                break;
            }
        }
        if (hasAutoEffect) {
            // Scales are cleared before setup so that targets without a matching edit in this
            // frame keep nothing from the previous frame.
            buttShaper.resetScales();
            buttShaper.setup(bodyKeypoints, width, height);
            // For each keypoint index i, only edits whose targetIndex equals i set scales, so an
            // edit whose targetIndex is pointCount or higher sets nothing. The lift scale takes
            // only leftIntensity, and the plump scale takes both sides.
            for (int i = 0; i < bodyKeypoints.pointCount; i++) {
                for (ButtsEditInfo buttInfo : buttInfos) {
                    if (buttInfo.targetIndex != i) {
                        continue;
                    }
                    ButtsEditInfo.Effect autoLiftEffect = buttInfo.getAutoLiftEffect();
                    buttShaper.setHip1Scale(autoLiftEffect.leftIntensity, i);
                    ButtsEditInfo.Effect autoPlumpEffect = buttInfo.getAutoPlumpEffect();
                    buttShaper.setHip2Scale(autoPlumpEffect.leftIntensity, autoPlumpEffect.rightIntensity, i);
                }
            }
            // One draw covers all targets; after it, the input reference is released and the new
            // texture becomes result.
            GlTexture tempFrame = frameCache.createTextureSized(width, height);
            frameCache.bindOutput(tempFrame);
            buttShaper.draw(result.getTextureId());
            frameCache.unbindFramebuffer();
            result.release();
            result = tempFrame;
        }

        // 4. apply manual lifting/plumping effects
        for (ButtsEditInfo buttInfo : buttInfos) {
            // Get all manually added effects
            List<ButtsEditInfo.ManualEffect> manualEffects = buttInfo.getManualEffects();
            // Each manual edit gets its own draw, chained on the previous output, so the edits
            // stack in list order.
            for (ButtsEditInfo.ManualEffect manualEffect : manualEffects) {
                if (!manualEffect.hasEffect()) {
                    continue;
                }
                GlTexture tempFrame = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(tempFrame);
                // mode 0 lifts, mode 1 plumps
                if (manualEffect.mode == 0) {
                    liftEffect.centerX = manualEffect.centerX;
                    liftEffect.centerY = manualEffect.centerY;
                    // Both sizes are multiplied by 1.41 before drawing, e.g. a width of 0.2
                    // becomes 0.282; mode 1 uses the same factor.
                    liftEffect.hipWidth = manualEffect.width * 1.41f;
                    liftEffect.hipHeight = manualEffect.height * 1.41f;
                    liftEffect.radian = manualEffect.radian;
                    liftEffect.intensity = manualEffect.leftIntensity;
                    liftEffect.draw(result.getTextureId(), width, height);
                } else if (manualEffect.mode == 1) {
                    plumpEffect.centerX = manualEffect.centerX;
                    plumpEffect.centerY = manualEffect.centerY;
                    plumpEffect.hipWidth = manualEffect.width * 1.41f;
                    plumpEffect.hipHeight = manualEffect.height * 1.41f;
                    plumpEffect.radian = manualEffect.radian;
                    plumpEffect.leftIntensity = manualEffect.leftIntensity;
                    plumpEffect.rightIntensity = manualEffect.rightIntensity;
                    plumpEffect.draw(result.getTextureId(), width, height);
                } else {
                    Assertions.assertTrue(false);
                }
                // The previous result is released only after the draw that reads it has finished
                // and the framebuffer is unbound.
                frameCache.unbindFramebuffer();
                result.release();
                result = tempFrame;
            }
        }

        return result;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Each field is nulled after release so that ensureButtEffects makes a new filter if the
        // effect is used again.
        if (buttShaper != null) {
            buttShaper.release();
            buttShaper = null;
        }
        if (liftEffect != null) {
            liftEffect.release();
            liftEffect = null;
        }
        if (plumpEffect != null) {
            plumpEffect.release();
            plumpEffect = null;
        }
    }

    public final void ensureButtEffects() {
        if (buttShaper == null) {
            buttShaper = new HipShapeFilter();
        }
        if (liftEffect == null) {
            liftEffect = new CenterSwirlFilter();
        }
        if (plumpEffect == null) {
            plumpEffect = new DualIntensitySwirlFilter();
        }
    }
}

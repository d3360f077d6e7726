/*
 * Applies hip lift and plump deformations to a texture as one render pass. When the pass is off or
 * has no info, process returns the input with an extra reference. Otherwise it may run one
 * automatic step driven by body keypoints, then one step per manual effect. Each step draws the
 * current texture into a new one and releases the old. setInfo and setEnabled post their changes
 * to the GL thread and a worker respectively. Enabling creates the three helpers that process
 * draws with, and onRelease releases and clears them.
 */
package app.filter.round;

import app.filter.bodyshape.CenterSwirlFilter;
import app.filter.bodyshape.DualIntensitySwirlFilter;
import app.filter.bodyshape.HipShapeFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.BodyKeypoints;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;
import app.util.Assertions;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundButtInfo;

public class RoundButtFilter extends RenderPass {
    /**
     * Used only by the automatic step; its scales are reset and set again from the keypoints and
     * the info on each such call.
     */
    public HipShapeFilter maskHelper;
    public CenterSwirlFilter liftHelper;
    public DualIntensitySwirlFilter plumpHelper;
    public int frameIndex = -1;
    public boolean enabled;
    /**
     * Supplies every intermediate output texture and binds and unbinds the framebuffer around each
     * draw.
     */
    public final TextureManager renderTarget;
    /**
     * A null info makes process pass the input through even when enabled is true.
     */
    public RoundButtInfo buttInfo;

    public RoundButtFilter(RenderContext context) {
        super(context);
        this.renderTarget = context.getTextureManager();
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        if (!enabled || buttInfo == null) {
            // Returning retain() rather than texture means every branch hands the caller a
            // reference it must release.
            return texture.retain();
        }
        float[] keypoints = DetectData.bodyData.get(DetectData.currentIndex);
        // Without keypoints the automatic step cannot run. An info with auto effects then returns
        // the input untouched, skipping its manual effects too, while an info with only manual
        // effects falls through and still applies them.
        if (keypoints == null) {
            if (buttInfo.hasAutoEffect()) {
                return texture.retain();
            }
        }
        // current holds exactly one owned reference from here on, and each step releases it only
        // after drawing from it.
        GlTexture current = texture.retain();
        if (buttInfo.hasAutoEffect()) {
            BodyKeypoints bodyKeypoints = new BodyKeypoints(keypoints);
            maskHelper.resetScales();
            maskHelper.setup(bodyKeypoints, width, height);
            // Lift effects set the first hip scale from leftIntensity alone, per person index;
            // plump effects set the second scale from both intensities.
            for (RoundButtInfo.AutoEffect autoEffect : buttInfo.getAutoLiftEffects()) {
                maskHelper.setHip1Scale(autoEffect.leftIntensity, autoEffect.personIndex);
            }
            for (RoundButtInfo.AutoEffect autoEffect : buttInfo.getAutoPlumpEffects()) {
                maskHelper.setHip2Scale(autoEffect.leftIntensity, autoEffect.rightIntensity, autoEffect.personIndex);
            }
            GlTexture maskOutput = renderTarget.createTextureSized(width, height);
            renderTarget.bindOutput(maskOutput);
            maskHelper.draw(current.id());
            renderTarget.unbindFramebuffer();
            // The old texture is released only after draw has read its id; the mask output then
            // becomes the owned current.
            current.release();
            current = maskOutput;
        }
        
        // Effects run in list order, each drawing from the previous output. With two effects, the
        // second deforms the already deformed image.
        for (RoundButtInfo.ManualEffect manualEffect : buttInfo.getManualEffects()) {
            GlTexture effectOutput = renderTarget.createTextureSized(width, height);
            renderTarget.bindOutput(effectOutput);
            // Mode 0 uses the single-intensity lift helper and mode 1 the two-sided plump helper.
            // Any other mode reaches the assertion.
            if (manualEffect.mode == 0) {
                liftHelper.centerX = manualEffect.centerX;
                liftHelper.centerY = manualEffect.centerY;
                // The region is enlarged by 1.41 in both directions before drawing; for example, a
                // width of 0.2 becomes 0.282.
                liftHelper.hipWidth = manualEffect.width * 1.41f;
                liftHelper.hipHeight = manualEffect.height * 1.41f;
                liftHelper.radian = manualEffect.radian;
                liftHelper.intensity = manualEffect.leftIntensity;
                liftHelper.draw(current.id(), width, height);
            } else if (manualEffect.mode == 1) {
                plumpHelper.centerX = manualEffect.centerX;
                plumpHelper.centerY = manualEffect.centerY;
                plumpHelper.hipWidth = manualEffect.width * 1.41f;
                plumpHelper.hipHeight = manualEffect.height * 1.41f;
                plumpHelper.radian = manualEffect.radian;
                plumpHelper.leftIntensity = manualEffect.leftIntensity;
                plumpHelper.rightIntensity = manualEffect.rightIntensity;
                plumpHelper.draw(current.id(), width, height);
            } else {
                Assertions.assertTrue(false);
            }
            renderTarget.unbindFramebuffer();
            current.release();
            current = effectOutput;
        }
        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (maskHelper != null) {
            maskHelper.release();
            maskHelper = null;
        }
        if (liftHelper != null) {
            liftHelper.release();
            liftHelper = null;
        }
        if (plumpHelper != null) {
            plumpHelper.release();
            plumpHelper = null;
        }
    }

    /**
     * Creates only the missing helpers, so repeated calls keep the existing instances.
     */
    public final void ensureHelpers() {
        if (maskHelper == null) {
            maskHelper = new HipShapeFilter();
        }
        if (liftHelper == null) {
            liftHelper = new CenterSwirlFilter();
        }
        if (plumpHelper == null) {
            plumpHelper = new DualIntensitySwirlFilter();
        }
    }

    private void applyInfo(RoundButtInfo info) {
        this.buttInfo = info;
    }

    private void applyEnabled(boolean value) {
        this.enabled = value;
        if (value) {
            ensureHelpers();
        }
    }

    /**
     * buttInfo changes only when the posted task runs on the GL thread, so a process call made
     * before then still sees the previous info.
     */
    public void setInfo(RoundButtInfo info) {
        postToGlThread(() -> applyInfo(info));
    }

    /**
     * Applied on the worker queue, not the GL thread setInfo uses. Enabling there also creates any
     * missing helpers through ensureHelpers.
     */
    public void setEnabled(boolean value) {
        postToWorker(() -> {
            applyEnabled(value);
        });
    }
}

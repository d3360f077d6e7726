/*
 * Slims the belly for the round chosen by setBellyIndex. It applies an automatic warp for each
 * detected target, then a manual elliptical warp for each adjusted region. Each warp draws into a
 * new texture, and the previous one is released. setBellyIndex posts to the GL thread, which first
 * creates the warp programs. Until then bellyIndex is -1 and process passes the input through.
 */
package app.filter.round;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundBellyInfo;
import com.weltetec.xt.model.image.RoundPool;

import app.filter.bodyshape.BellyWarpProgram;
import app.filter.bodyshape.BodyShapeRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.List;

/**
 * 瘦腰
 */
public class BellyFilter extends RenderPass {
    public BodyShapeRenderer bellyWarp;
    public BellyWarpProgram manualBelly;
    public TextureManager bellyBuffer;
    public int bellyIndex = -1;

    public BellyFilter(RenderContext context) {
        super(context);
    }

    @Override
    public GlTexture process(GlTexture input, int inWidth, int inHeight) {
        // Retained so the caller always owns the returned texture, whether or not any warp runs.
        GlTexture current = input.retain();
        if (bellyIndex < 0) {
            return current;
        }
        RoundBellyInfo bellyInfo = RoundPool.getInstance().getRoundBellyInfo(bellyIndex);
        if (bellyInfo == null || bellyInfo.isEmpty()) {
            return current;
        }
        List<RoundBellyInfo.AutoBellyInfo> autoInfos = bellyInfo.getAutoInfos();
        List<RoundBellyInfo.ManualBellyInfo> manualInfos = bellyInfo.getManualInfos();

        // 自动
        float[] bodyPoints = DetectData.bodyData.get(DetectData.currentIndex);
        if (bodyPoints != null && bodyPoints[0] > 0) {
            // The first element is the number of detected bodies; the points follow it.
            final int count = (int) bodyPoints[0];
            // Strips the leading count so the point data starts at the first coordinate.
            float[] pointData = new float[bodyPoints.length - 1];
            System.arraycopy(bodyPoints, 1, pointData, 0, pointData.length);

            for (RoundBellyInfo.AutoBellyInfo autoInfo : autoInfos) {
                // Targets past the detected body count are skipped; with count 2, target 2 is
                // ignored.
                if (autoInfo.targetIndex >= count) {
                    continue;
                }
                // Parameters are reset for each target so the previous target's scale does not
                // leak through.
                bellyWarp.resetParams();
                bellyWarp.setSize(inWidth, inHeight);
                bellyWarp.setBellyScale(autoInfo.intensity);
                bellyWarp.updateFromPoints(pointData, autoInfo.targetIndex);
                GlTexture output = bellyBuffer.createTextureSized(inWidth, inHeight);
                bellyBuffer.bindOutput(output);
                bellyWarp.draw(current.getTextureId());
                bellyBuffer.unbindFramebuffer();
                current.release();
                current = output;
            }
        }

        // 手动
        for (RoundBellyInfo.ManualBellyInfo manualInfo : manualInfos) {
            if (!manualInfo.adjusted()) {
                continue;
            }
            manualBelly.setIntensity(manualInfo.intensity);
            // Y is flipped to the GL origin, and the vertical radius is 0.196 × radius; radius 0.5
            // gives 0.098.
            manualBelly.setCenterAndRadii(manualInfo.centerX, 1.0f - manualInfo.centerY, manualInfo.radius, manualInfo.radius * 0.196f);
            manualBelly.setResolution(inWidth, inHeight);
            GlTexture output = bellyBuffer.createTextureSized(inWidth, inHeight);
            bellyBuffer.bindOutput(output);
            manualBelly.draw(current.getTextureId(), null, null);
            bellyBuffer.unbindFramebuffer();
            current.release();
            current = output;
        }

        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        bellyIndex = -1;
        if (bellyWarp != null) {
            bellyWarp.release();
            bellyWarp = null;
        }
        if (manualBelly != null) {
            manualBelly.release();
            manualBelly = null;
        }
        if (bellyBuffer != null) {
            bellyBuffer.releasePool();
            bellyBuffer = null;
        }
    }

    public void ensureResources() {
        if (bellyWarp == null) {
            bellyWarp = new BodyShapeRenderer(minFilter);
        }
        if (manualBelly == null) {
            manualBelly = new BellyWarpProgram();
        }
        // Unlike the warp programs, the buffer is re-fetched on every call.
        bellyBuffer = renderer.getTextureManager();
    }

    private void applyBelly(int index) {
        ensureResources();
        bellyIndex = index;
    }

    public void setBellyIndex(int index) {
        postToGlThread(() -> applyBelly(index));
    }
}

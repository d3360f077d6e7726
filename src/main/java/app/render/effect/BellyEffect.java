/*
 * Warps the belly of detected bodies in the frame at timeUs, then paints any manual belly strokes
 * over the result. process reads the edits for timeUs from SegmentPool into editInfoList. It runs
 * one BodyShapeRenderer pass for each edit whose targetIndex names a detected body, then one
 * BellyWarpProgram pass for each non-zero manual stroke, and each pass draws into a fresh pooled
 * texture. The setters post their changes to the GL thread, and setAutoEnabled runs initPasses
 * there first, so autoEnabled only becomes true once the renderers exist.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.model.video.BellyEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter.bodyshape.BellyWarpProgram;
import app.filter.bodyshape.BodyShapeRenderer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class BellyEffect extends EditDrawerBase {

    public BodyShapeRenderer bellyWarpRenderer;
    public boolean manualEnabled;
    public boolean autoEnabled;
    public BellyWarpProgram manualBrush;
    public TextureManager framebuffer;
    /**
     * Passed to SegmentPool by both hasBellyEditInfo and process; process reads it right after its
     * own call, so it never depends on what hasBellyEditInfo left there.
     */
    public final List<BellyEditInfo> editInfoList = new ArrayList<>(5);
    public long lastTimestamp;

    public BellyEffect(RenderContext renderContext) {
        super(renderContext);
    }

    private void applyManualEnabled(boolean enabled) {
        this.manualEnabled = enabled;
    }

    private void applyAutoEnabled(boolean enabled) {
        initPasses();
        this.autoEnabled = enabled;
    }

    public boolean hasBellyEditInfo() {
        SegmentPool.getInstance().getBellyEditInfo(editInfoList, timeUs);
        return !editInfoList.isEmpty();
    }

    public void setManualEnabled(boolean enabled) {
        postToGlThread(() -> applyManualEnabled(enabled));
    }

    public void setAutoEnabled(boolean enabled) {
        postToGlThread(() -> applyAutoEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture inputTexture, int width, int height) {
        // While manualEnabled is true nothing is drawn, not even the manual strokes below; the
        // input is retained so the caller always gets one reference to release.
        if (manualEnabled || !autoEnabled) {
            return inputTexture.retain();
        }
        SegmentPool.getInstance().getBellyEditInfo(editInfoList, timeUs);
        if (editInfoList.isEmpty()) {
            return inputTexture.retain();
        }
        GlTexture resultTexture = inputTexture.retain();

        // Element 0 is the body count and the rest are points. For example, [2, a, b, ...] gives
        // bodyCount 2 and detectResults [a, b, ...].
        float[] bodyPoints = getBodyPointsAt(timeUs);
        if (bodyPoints != null && bodyPoints[0] > 0) {
            // 剔除人体个数的那个元素
            int bodyCount = (int) bodyPoints[0];
            // Keeps its old value when timeUs equals lastTimeUs and otherwise takes timeUs: with
            // lastTimeUs 100, a timeUs of 100 leaves it as is and 133 sets it to 133.
            lastTimestamp = timeUs == lastTimeUs ? lastTimestamp : timeUs;
            float[] detectResults = new float[bodyPoints.length - 1];
            System.arraycopy(bodyPoints, 1, detectResults, 0, detectResults.length);
            for (BellyEditInfo editInfo : editInfoList) {
                // targetIndex counts from zero, so with bodyCount 2 only indices 0 and 1 are drawn
                // and larger ones are skipped.
                if (editInfo.targetIndex >= bodyCount) {
                    continue;
                }
                // Reset first so the scale and points of the previous edit do not carry into this
                // one.
                bellyWarpRenderer.resetParams();
                bellyWarpRenderer.setSize(width, height);
                bellyWarpRenderer.setBellyScale(editInfo.intensity);
                bellyWarpRenderer.updateFromPoints(detectResults, editInfo.targetIndex);

                GlTexture buffer = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer);
                bellyWarpRenderer.draw(resultTexture.id());
                framebuffer.unbindFramebuffer();

                // The old texture is released only after it has been drawn from, so each pass
                // reads the prior output and one reference stays held.
                resultTexture.release();
                resultTexture = buffer;
            }
        }

        // Runs whether or not any body was found, on top of the warped texture.
        for (BellyEditInfo editInfo : editInfoList) {
            if (!editInfo.useManual()) {
                continue;
            }
            for (BellyEditInfo.ManualBellyInfo mcInfo : editInfo.manualBellyInfos) {
                // A stroke within 0.000001 of zero would change nothing, so it costs no pass.
                if (Math.abs(mcInfo.intensity - 0f) < 0.000001f) {
                    continue;
                }

                manualBrush.setIntensity(mcInfo.intensity);
                // Y is flipped and the second radius is 0.196 of the first: centerY 0.25 and
                // radius 0.5 give 0.75 and 0.098.
                manualBrush.setCenterAndRadii(mcInfo.centerX, 1f - mcInfo.centerY, mcInfo.radius, mcInfo.radius * 0.196f);
                manualBrush.setResolution(width, height);
                GlTexture buffer = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(buffer);
                manualBrush.draw(resultTexture.id(), null, null);
                framebuffer.unbindFramebuffer();

                resultTexture.release();
                resultTexture = buffer;
            }
        }
        return resultTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The renderer may be the shared instance from GlResources; only the effect that
        // registered it unregisters and releases it.
        if (bellyWarpRenderer != null && GlResources.getOwner(bellyWarpRenderer) == this) {
            GlResources.unregister(bellyWarpRenderer);
            bellyWarpRenderer.release();
            bellyWarpRenderer = null;
        }
        if (manualBrush != null) {
            manualBrush.release();
            manualBrush = null;
        }
    }

    public final void initPasses() {
        bellyWarpRenderer = GlResources.getShared(BodyShapeRenderer.class);
        if (bellyWarpRenderer == null) {
            bellyWarpRenderer = new BodyShapeRenderer(renderer);
            GlResources.register(bellyWarpRenderer, this);
        }
        if (manualBrush == null) {
            manualBrush = new BellyWarpProgram();
        }
        framebuffer = GlResources.getTexturePool();
    }
}

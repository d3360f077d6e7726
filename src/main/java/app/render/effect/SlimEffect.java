/*
 * Runs body slimming, leg slimming and stretching on a frame, in that order, for the edits
 * SegmentPool holds at timeUs. Each kind has an enabled flag and a suppressed flag, both changed
 * through tasks posted to the worker, and enabling a kind first creates the filters it needs.
 * applyEffects reads the body points once and passes them to the three apply methods. Each apply
 * method chains automatic and manual passes through fresh textures from frameCache and releases
 * the intermediates, but never the input. The BodyShaper and PoseInverseClipFilter are shared
 * through GlResources and are released only by the instance registered as their owner.
 */
package app.render.effect;

import app.billing.SettingsStore;
import app.gl.GlResources;
import com.weltetec.xt.model.video.LegsSlimEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SlimEditInfo;
import com.weltetec.xt.model.video.StretchEditInfo;

import app.filter.bodyshape.BodyShaper;
import app.filter.bodyshape.PoseInverseClipFilter;
import app.filter.bodyshape.RadianCropFilter;
import app.filter.bodyshape.RectWarpShader;
import app.filter.bodyshape.TopBottomClipFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Body slimming, leg slimming and stretch effects.
 */
public class SlimEffect extends EditDrawerBase {

    /** Shared body shaper used by the automatic slim, leg and stretch passes. */
    public BodyShaper slimNode;

    /** Manual slimming deformer. */
    public RadianCropFilter slimDeformer;

    /** Second pass for negative automatic stretching. */
    public PoseInverseClipFilter stretchNode;

    /** Manual stretch between a top and a bottom line. */
    public TopBottomClipFilter stretchHelper;

    /** Manual leg slimming shader. */
    public RectWarpShader slimHelper;

    /** Pool of intermediate textures. */
    public TextureManager frameCache;

    /**
     * Upper bound on the count passed to the automatic stretch. The pass uses min(stretchLimit,
     * bodyCount), so with the default 0 it always passes 0.
     */
    public int stretchLimit = 0;

    /**
     * A pass runs only when its enabled flag is true and its suppressed flag is false;
     * hasAnyEnabled looks only at the enabled flags.
     */
    public boolean slimEnabled;
    public boolean legsSlimEnabled;
    public boolean stretchEnabled;
    public boolean slimSuppressed;
    public boolean legsSlimSuppressed;
    public boolean stretchSuppressed;

    /**
     * These lists are refilled from SegmentPool for the current timeUs by hasEditInfo and by the
     * matching apply method.
     */
    public List<SlimEditInfo> slimInfos = new ArrayList<>(5);
    public List<StretchEditInfo> stretchInfos = new ArrayList<>(5);
    public List<LegsSlimEditInfo> legsSlimInfos = new ArrayList<>(5);

    public SlimEffect(RenderContext context) {
        super(context);
    }

    /**
     * Determines if there is shaping edit info.
     */
    public boolean hasEditInfo() {
        // Stops at the first kind that has edits, so the later lists are not refreshed in that
        // case; the enabled and suppressed flags are not checked.
        SegmentPool.getInstance().getSlimEditInfo(slimInfos, timeUs);
        if (!slimInfos.isEmpty()) {
            return true;
        }
        SegmentPool.getInstance().getLegsSlimEditInfo(legsSlimInfos, timeUs);
        if (!legsSlimInfos.isEmpty()) {
            return true;
        }
        SegmentPool.getInstance().getStretchEditInfo(stretchInfos, timeUs);
        return !stretchInfos.isEmpty();
    }

    public void setLegsSlimSuppressed(boolean suppressed) {
        // The suppressed flags are set later by a posted task and create no filters.
        postToWorker(() -> applyLegsSlimSuppressed(suppressed));
    }

    private void applyLegsSlimSuppressed(boolean suppressed) {
        this.legsSlimSuppressed = suppressed;
    }

    public void setStretchSuppressed(boolean suppressed) {
        postToWorker(() -> applyStretchSuppressed(suppressed));
    }

    private void applyStretchSuppressed(boolean suppressed) {
        this.stretchSuppressed = suppressed;
    }

    public void setSlimSuppressed(boolean suppressed) {
        postToWorker(() -> applySlimSuppressed(suppressed));
    }

    private void applySlimSuppressed(boolean suppressed) {
        this.slimSuppressed = suppressed;
    }

    public void setLegsSlimEnabled(boolean enabled) {
        // Compared on the worker, where the flag changes, so requests apply in the order made.
        postToWorker(() -> {
            if (legsSlimEnabled == enabled) {
                return;
            }
            applyLegsSlimEnabled(enabled);
        });
    }

    private void applyLegsSlimEnabled(boolean enabled) {
        // Resources are created before the flag is set, on disable as well as enable, so a pass
        // that sees the flag set through these methods finds its filters and pool in place.
        ensureSlimHelper();
        this.legsSlimEnabled = enabled;
    }

    public void setStretchEnabled(boolean enabled) {
        postToWorker(() -> {
            if (stretchEnabled == enabled) {
                return;
            }
            applyStretchEnabled(enabled);
        });
    }

    private void applyStretchEnabled(boolean enabled) {
        ensureStretchNode();
        this.stretchEnabled = enabled;
    }

    public void setSlimEnabled(boolean enabled) {
        postToWorker(() -> {
            if (slimEnabled == enabled) {
                return;
            }
            applySlimEnabled(enabled);
        });
    }

    private void applySlimEnabled(boolean enabled) {
        ensureSlimDeformer();
        this.slimEnabled = enabled;
    }

    @Override
    public GlTexture process(GlTexture base, int width, int height) {
        return applyEffects(base, width, height);
    }

    @Override
    public void onRelease() {
        super.onRelease();

        // Only the instance registered as owner removes and releases the shared shaper; any other
        // instance keeps its reference and leaves the object to its owner.
        if (slimNode != null && GlResources.ownerOf(slimNode) == this) {
            GlResources.remove(slimNode);
            slimNode.release();
            slimNode = null;
        }
        if (slimDeformer != null) {
            slimDeformer.release();
            slimDeformer = null;
        }
        if (stretchHelper != null) {
            stretchHelper.release();
            stretchHelper = null;
        }
        if (slimHelper != null) {
            slimHelper.release();
            slimHelper = null;
        }
        if (stretchNode != null && GlResources.ownerOf(stretchNode) == this) {
            GlResources.remove(stretchNode);
            stretchNode.release();
            stretchNode = null;
        }
    }

    /**
     * Applies the slim, leg slim and stretch passes in that order.
     */
    public final GlTexture applyEffects(GlTexture input, int width, int height) {
        // The early exit retains the input so that every return gives the caller a reference to
        // release.
        if (!hasAnyEnabled()) {
            return input.retain();
        }

        GlTexture result = input;

        // the first entry holds the target count, the rest are the points
        float[] bodyPoints = getBodyPointsAt(timeUs);
        float[] points = null;
        int bodyCount = 0;
        // Missing body points or a count of zero leaves points null and bodyCount 0, which turns off
        // every automatic pass. The count is truncated from float, so 2.0 gives 2.
        if (bodyPoints != null && bodyPoints[0] > 0) {
            bodyCount = (int) bodyPoints[0];
            points = new float[bodyPoints.length - 1];
            System.arraycopy(bodyPoints, 1, points, 0, points.length);
        }

        // After each pass the previous intermediate is released, unless it is the caller's input
        // or was passed through unchanged. E.g. slim draws A, leg slimming is off and returns A,
        // and stretch draws B: A is kept after the second pass, released after the third, and B is
        // returned.
        GlTexture temp = applySlim(result, width, height, points, bodyCount);
        if (!result.equals(input) && !result.equals(temp)) {
            frameCache.releaseTexture(result);
        }
        result = temp;

        temp = applyLegsSlim(result, width, height, points, bodyCount);
        if (!result.equals(input) && !result.equals(temp)) {
            frameCache.releaseTexture(result);
        }
        result = temp;

        temp = applyStretch(result, width, height, points, bodyCount);
        if (!result.equals(input) && !result.equals(temp)) {
            frameCache.releaseTexture(result);
        }
        result = temp;

        // When no pass drew anything, the input is retained so the caller can release the result
        // the same way as a new texture.
        if (result == input) {
            result.retain();
        }

        return result;
    }

    /**
     * Automatic and manual slimming.
     */
    public final GlTexture applySlim(GlTexture input, int width, int height, float[] points, int bodyCount) {
        if (!slimEnabled || slimSuppressed) {
            return input;
        }

        GlTexture textureResult = input;

        SegmentPool.getInstance().getSlimEditInfo(slimInfos, timeUs);
        for (SlimEditInfo item : slimInfos) {
            // 1, automatic image reshape
            if (points != null && bodyCount > 0 && item.targetIndex < bodyCount && Math.abs(item.autoIntensity[item.autoMode] - 0) > 1e-5) {
                // The shaper is shared with the leg and stretch passes, so it is reset and fully
                // reconfigured before each use.
                slimNode.reset();
                slimNode.setViewSize(width, height);
                slimNode.setShapeMode(item.autoMode);
                slimNode.setWaistScale(item.targetIndex, item.autoIntensity[item.autoMode]);
                slimNode.computeAll(points, item.targetIndex, 0);

                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                slimNode.draw(textureResult.getTextureId());
                frameCache.unbindFramebuffer();

                // The caller's input is never released here; only textures made in this method
                // are.
                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }

                textureResult = cacheTexture;
            }

            // 2, manual image reshape
            for (SlimEditInfo.ManualSlimInfo info : item.manualInfos) {
                // Manual edits whose intensity is within 0.00001 of zero draw nothing.
                if (Math.abs(info.intensity - 0.0) < 0.00001) {
                    continue;
                }

                // Each manual edit draws on the previous result, so the edits stack in list order.
                slimDeformer.configure(width, height, info.slimRect, info.radian, info.intensity);
                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                slimDeformer.draw(textureResult.getTextureId());
                frameCache.unbindFramebuffer();

                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }
                textureResult = cacheTexture;
            }
        }

        return textureResult;
    }

    /**
     * Leg slimming
     */
    public final GlTexture applyLegsSlim(GlTexture input, int width, int height, float[] points, int bodyCount) {
        if (legsSlimSuppressed || !legsSlimEnabled) {
            return input;
        }

        GlTexture textureResult = input;

        SegmentPool.getInstance().getLegsSlimEditInfo(legsSlimInfos, timeUs);
        for (LegsSlimEditInfo item : legsSlimInfos) {
            // 1, automatic leg slimming
            if (points != null && bodyCount > 0 && item.targetIndex < bodyCount && Math.abs(item.autoSlimIntensity - 0) > 1e-5) {
                slimNode.setViewSize(width, height);
                slimNode.reset();
                slimNode.setLegsScale(item.targetIndex, item.autoSlimIntensity);
                slimNode.computeAll(points, item.targetIndex, 0);

                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                slimNode.draw(textureResult.getTextureId());
                frameCache.unbindFramebuffer();

                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }
                textureResult = cacheTexture;
            }

            //2, manual slimming of legs
            for (LegsSlimEditInfo.ManualSlimInfo slimInfo : item.manualInfos) {
                // Only edits reported as adjusted are drawn.
                if (!slimInfo.adjusted()) {
                    continue;
                }

                slimHelper.setParams(width, height, slimInfo.rect, slimInfo.radian, slimInfo.intensity);
                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                slimHelper.drawRect(textureResult.getTextureId());
                frameCache.unbindFramebuffer();

                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }
                textureResult = cacheTexture;
            }
        }

        return textureResult;
    }

    /**
     * Stretching
     */
    public final GlTexture applyStretch(GlTexture input, int width, int height, float[] points, int bodyCount) {
        if (stretchSuppressed || !stretchEnabled) {
            return input;
        }

        GlTexture textureResult = input;
        // The list is refilled here, so it reflects this frame even if hasEditInfo stopped before
        // reaching it.
        SegmentPool.getInstance().getStretchEditInfo(stretchInfos, timeUs);
        for (StretchEditInfo item : stretchInfos) {
            // 1, automatic stretch
            if (points != null && bodyCount > 0 && item.targetIndex < bodyCount && Math.abs(item.autoStretchIntensity - 0) > 1e-5) {
                // For example, stretchLimit 3 with 2 bodies gives 2, and the default of 0 gives 0.
                int limit = Math.min(stretchLimit, bodyCount);
                // Negative intensity is scaled by 0.4, e.g. -0.5 becomes -0.2, while positive
                // values pass through unchanged.
                float strength = item.autoStretchIntensity < 0 ? item.autoStretchIntensity * 0.4f : item.autoStretchIntensity;
                slimNode.setViewSize(width, height);
                slimNode.reset();
                slimNode.setStrength(strength);
                slimNode.computeAll(points, item.targetIndex, limit);

                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                slimNode.draw(textureResult.getTextureId());
                frameCache.unbindFramebuffer();

                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }

                // Negative stretch gets a second pass through stretchNode, which is given the
                // strength the shaper holds and draws from the first pass's output; that output is
                // then released.
                if (item.autoStretchIntensity < 0) {
                    GlTexture cacheTexture1 = frameCache.createTextureSized(width, height);
                    frameCache.bindOutput(cacheTexture1);
                    stretchNode.updateRatio(points, limit, width, height, slimNode.getStrength());
                    stretchNode.draw(cacheTexture.getTextureId());
                    frameCache.unbindFramebuffer();

                    if (!cacheTexture.equals(input)) {
                        frameCache.releaseTexture(cacheTexture);
                    }

                    textureResult = cacheTexture1;
                } else {
                    textureResult = cacheTexture;
                }
            }

            // 2, adjust manually
            for (StretchEditInfo.ManualStretchInfo info : item.manualInfos) {
                if (Math.abs(info.manualIntensity - 0) < 1e-5) {
                    continue;
                }
                // Positive intensity adds half its value to 1 and negative intensity a tenth, e.g.
                // 0.4 gives 1.2 and -0.5 gives 0.95.
                float scale = info.manualIntensity > 0 ? 1.0f + 0.5f * info.manualIntensity : 1.0f + 0.1f * info.manualIntensity;
                GlTexture cacheTexture = frameCache.createTextureSized(width, height);
                frameCache.bindOutput(cacheTexture);
                // The scale applies between the edit's top and bottom lines, drawn on the current
                // result.
                stretchHelper.draw(textureResult.getTextureId(), info.adjustTop, info.adjustBottom, scale);
                frameCache.unbindFramebuffer();

                if (!textureResult.equals(input)) {
                    frameCache.releaseTexture(textureResult);
                }
                textureResult = cacheTexture;
            }
        }

        return textureResult;
    }

    public final boolean hasAnyEnabled() {
        return slimEnabled || legsSlimEnabled || stretchEnabled;
    }

    public final void ensureSlimNode() {
        if (slimNode == null) {
            // The BodyShaper is taken from GlResources if one is there; only a newly built one
            // registers this instance as owner, which onRelease checks before releasing it.
            slimNode = GlResources.get(BodyShaper.class);
            if (slimNode == null) {
                slimNode = new BodyShaper(SettingsStore.maxBody);
                GlResources.add(slimNode, this);
            }
        }
    }

    public final void ensureSlimHelper() {
        ensureSlimNode();
        if (slimHelper == null) {
            slimHelper = new RectWarpShader();
        }
        ensureFrameCache();
    }

    public final void ensureSlimDeformer() {
        ensureSlimNode();
        if (slimDeformer == null) {
            slimDeformer = new RadianCropFilter();
        }
        ensureFrameCache();
    }

    public final void ensureStretchNode() {
        ensureSlimNode();
        if (stretchNode == null) {
            // Same sharing rule as for the BodyShaper; the TopBottomClipFilter belongs to this
            // instance alone.
            stretchNode = GlResources.get(PoseInverseClipFilter.class);
            if (stretchNode == null) {
                stretchNode = new PoseInverseClipFilter();
                GlResources.add(stretchNode, this);
            }
        }
        if (stretchHelper == null) {
            stretchHelper = new TopBottomClipFilter();
        }
        ensureFrameCache();
    }

    public final void ensureFrameCache() {
        if (frameCache == null) {
            // The pool comes from GlResources here, while ButtsEffect and MakeupEffect take theirs
            // from the render context.
            frameCache = GlResources.getTextureManager();
        }
    }

}

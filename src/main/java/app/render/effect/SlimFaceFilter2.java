/*
 * Applies per-face retouching passes to a video frame on the GPU, and draws a tinted preview of
 * hand-painted retouch masks. Each frame, onFrameStart gathers the beauty segments that cover the
 * current time. process then merges their settings with those returned by the pipeline's slim-face
 * and makeup effects into one SlimParams per face slot, runs the enabled passes face by face, and
 * finishes with a frame-wide tone adjustment. Brush strokes live in a FaceMaskCache shared through
 * the renderer, and renderSlimMask rebuilds a missing mask by replaying recorded strokes, then
 * warps it onto the face's current landmarks. Textures are reference counted: every pass returns a
 * new texture and the previous one is released, so each retain must be matched by exactly one
 * release.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.video.BeautyEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SlimFaceInfo;
import com.weltetec.xt.util.BitmapUtil;

import app.detect.cache.DetectUtils;
import app.face.landmark2.FaceTracker;
import app.pose.FaceResult;
import app.beauty.menu.FeatureGate;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.beauty.face2.BeautyPipeline;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import app.beauty.effect.DirectionalBlurFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.EyeShapeFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.LipRenderer;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.TeethWhitener;
import app.beauty.mask.AcneMaskMaker;
import app.beauty.mask.FaceMaskRenderer;
import app.beauty.mask.LandmarkStore;
import app.gl.effect2.MaskFilter;
import app.filter.face.FaceTextureProgram;
import app.face.contour.FaceAlignUtil;
import app.face.contour.FloatGeometry;
import app.face.mask.FaceMaskCache;
import app.face.mask.FaceMesh;
import app.face.mask.FaceWarpFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;
import app.render.pipeline.RenderContext;
import app.util.Assertions;
import app.util.CollectionUtils;
import app.util.FaceArrayUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.MapUtils;
import app.util.RectFUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlimFaceFilter2 extends EditDrawerBase {
    /**
     * Kept alongside the base class's copy because buildParams queries it for the other effects'
     * per-face params, and updateAcneMask reads the timeline duration from it.
     */
    public final EffectPipeline pipeline;
    public QuadFilter quadFilter;
    public FaceMaskManager maskManager;
    public TeethWhitener teethWhitener;
    public EyeBagFilter eyeBagFilter;
    public NasolabialFilter nasolabialFilter;
    public FaceMaskFilter2 faceMaskFilter;
    public final AcneMaskMaker acneMaskMaker = new AcneMaskMaker();
    public LipsBrightenFilter lipsBrightenFilter;
    public EyeShapeFilter eyeShapeFilter;
    public SkinRenderer2 skinRenderer;
    public SkinSmoother skinSmoother;
    public SaturationFilter saturationFilter;
    public ContrastFilter contrastFilter;
    public ExposureFilter exposureFilter;
    public FaceWarpFilter warpRenderer;
    public FaceMesh meshHolder;
    /**
     * Shared with other drawers through renderer.getShared, so only the drawer registered as its
     * owner may resize or release it (see setSize and onRelease).
     */
    public FaceMaskCache slimRenderer;
    public ShowFilter showFilter;
    public TextureManager textureManager;
    public DirectionalBlurFilter directionalBlur;
    public BlendFilter warpLayer;
    public FaceTextureProgram faceTextureProgram;
    /**
     * An 8x8 blank texture that stands in for a mask texture when a pass needs one but no brush
     * strokes exist for that part.
     */
    public GlTexture placeholderTexture;
    public FaceMaskRenderer warpCache;
    public LandmarkStore landmarkStore;
    public BeautyPipeline beautyPipeline;
    public LipRenderer lipRenderer;
    /**
     * One slot per target face index, sized by DetectUtils.getTargetWidth(); a null slot means no
     * effect for that face this frame. buildParams rebuilds it every frame.
     */
    public final SlimParams[] slimParams = new SlimParams[DetectUtils.getTargetWidth()];
    /**
     * Refilled by onFrameStart with the beauty segments covering timeUs; initial capacity 5 only
     * avoids early growth.
     */
    public final List<EditSegment<BeautyEditInfo>> beautySegments = new ArrayList<>(5);
    /**
     * collectBeautyParams ignores beautySegments until this is set through setBeautyEnabledAsync.
     */
    public boolean beautyEnabled;
    /**
     * While true, collectBeautyParams skips this drawer's own segments, though the other effects'
     * params are still merged in.
     */
    public boolean segmentsLocked;
    /** The beauty part being picked in the panel, and whether its mask shows now. */
    public int activePartIndex = -1;
    public boolean activePartShown;

    public SlimFaceFilter2(EffectPipeline pipeline) {
        super(pipeline);
        this.pipeline = pipeline;
    }

    /**
     * Creates the placeholder lazily. The Bitmap is recycled right after the GlTexture is built
     * from it, so the texture must not depend on the Bitmap afterwards.
     */
    public final void ensurePlaceholder() {
        if (placeholderTexture == null) {
            Bitmap placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            placeholderTexture = new GlTexture(placeholder);
            BitmapUtil.recycleBitmap(placeholder);
        }
    }

    /**
     * A lighter form of the cache setup in initEffects, enough for mask edits that may arrive
     * before any frame has been processed. It fetches the shared FaceMaskCache or creates one at
     * outWidth x outHeight and registers this drawer as its owner.
     */
    public void ensureMaskCache() {
        textureManager = renderer.getTextureManager();
        if ((slimRenderer = renderer.getShared(FaceMaskCache.class)) == null) {
            slimRenderer = new FaceMaskCache();
            slimRenderer.setSize(outWidth, outHeight);
            slimRenderer.setPool(textureManager);
            renderer.putShared(slimRenderer, this);
        }
        if (directionalBlur == null) {
            directionalBlur = new DirectionalBlurFilter();
        }
        ensurePlaceholder();
    }

    /**
     * Both release calls defer the work through postToGlThread, so the cache entries are dropped
     * in order with the rendering work already queued.
     */
    public void releaseCache(int segmentId, int targetIndex) {
        postToGlThread(() -> doReleaseCache(segmentId, targetIndex));
    }

    public void releaseCacheKey(int key) {
        postToGlThread(() -> doReleaseCacheKey(key));
    }

    private void doReleaseCache(int segmentId, int targetIndex) {
        ensureMaskCache();
        slimRenderer.releaseEntries(segmentId, targetIndex);
    }

    private void doReleaseCacheKey(int key) {
        ensureMaskCache();
        slimRenderer.releaseKey(key);
    }

    /**
     * The landmarks and points are captured by the lambda as given, so the caller must not change
     * them before the posted task runs.
     */
    public void updateMaskAsync(int segmentId, int targetIndex, int partIndex, float[] landmarks, PointF pt1, PointF pt2, float radius, boolean pencil) {
        postToGlThread(() -> updateMask(segmentId, targetIndex, partIndex, landmarks, pt1, pt2, radius, pencil));
    }

    /**
     * Posts the whole stroke as one task so its segments reach the cache together.
     */
    public void updateMaskPointsAsync(int segmentId, int targetIndex, int partIndex, float[] landmarks, List<PointF> points, float radius, boolean pencil) {
        postToGlThread(() -> updateMaskPoints(points, segmentId, targetIndex, partIndex, landmarks, radius, pencil));
    }

    public void setBeautyEnabledAsync(boolean enabled) {
        postToGlThread(() -> setBeautyEnabled(enabled));
    }

    /**
     * Feeds the stroke to the cache as consecutive pairs: a list of n points gives n-1 segments,
     * e.g. points A,B,C give A-B and B-C. A list of 0 or 1 points changes nothing.
     */
    private void updateMaskPoints(List<PointF> pointFList, int segmentId, int targetIndex, int partIndex, float[] landmarks, float radius, boolean pencil) {
        ensureMaskCache();
        for (int i = 0; i < pointFList.size() - 1; i++) {
            PointF pt1 = pointFList.get(i);
            PointF pt2 = pointFList.get(i + 1);
            slimRenderer.updateMask(segmentId, targetIndex, partIndex, landmarks, pt1, pt2, radius, pencil);
        }
    }

    private void updateMask(int segmentId, int targetIndex, int partIndex, float[] landmarks, PointF pt1, PointF pt2, float radius, boolean pencil) {
        ensureMaskCache();
        slimRenderer.updateMask(segmentId, targetIndex, partIndex, landmarks, pt1, pt2, radius, pencil);
    }

    /**
     * initEffects runs first so the shared QuadFilter and mask cache exist before the flag lets
     * collectBeautyParams produce params.
     */
    private void setBeautyEnabled(boolean enabled) {
        initEffects();
        beautyEnabled = enabled;
    }

    /**
     * Called by the acne mask maker's listener once a mask is ready. It refreshes and redraws only
     * when the renderer is a VideoDrawer.
     */
    private void refreshVideoDrawer() {
        if (renderer instanceof VideoDrawer) {
            ((VideoDrawer) renderer).refreshEffects();
            ((VideoDrawer) renderer).requestRender();
        }
    }

    /**
     * Rebuilds slimParams for timeUs. The slots are cleared, this drawer's segments fill them, and
     * then the slim-face and makeup params are merged in per face. Merge is called with the
     * incoming params as left, so their secondary strengths, faceIndex and manual strokes win,
     * while start and end times stay those of the slot already there.
     */
    public final void buildParams() {
        Arrays.fill(slimParams, null);
        collectBeautyParams();

        SlimParams[] slimParams1 = pipeline.getSlimFaceFilter().getBeautyParams(timeUs);
        Assertions.assertTrue(slimParams1.length == slimParams.length);
        SlimParams[] slimParams2 = pipeline.getMakeupEffect().getBeautyParams(timeUs);
        Assertions.assertTrue(slimParams2.length == slimParams.length);

        // Bounding by the shorter array keeps the loop inside both arrays even if the assertion
        // above is disabled.
        int sameLength = Math.min(slimParams1.length, slimParams.length);

        for (int faceIndex = 0; faceIndex < sameLength; faceIndex++) {
            SlimParams slimParams3 = slimParams1[faceIndex];
            if (slimParams3 == null) {
                continue;
            }

            if (slimParams[faceIndex] == null) {
                slimParams[faceIndex] = slimParams3;
            } else {
                slimParams[faceIndex] = SlimParams.merge(slimParams3, slimParams[faceIndex]);
            }
        }

        // The second loop is bounded by all three lengths, since sameLength already holds the
        // shorter of the first pair.
        sameLength = Math.min(slimParams2.length, sameLength);

        for (int faceIndex = 0; faceIndex < sameLength; faceIndex++) {
            SlimParams slimParams3 = slimParams2[faceIndex];
            if (slimParams3 == null) {
                continue;
            }

            if (slimParams[faceIndex] == null) {
                slimParams[faceIndex] = slimParams3;
            } else {
                slimParams[faceIndex] = SlimParams.merge(slimParams3, slimParams[faceIndex]);
            }
        }
    }

    /**
     * Returns a new full-size texture holding the mask for one part of one face, warped onto
     * contours and blurred, or null when no mask exists. The cache's own texture is only read
     * here; every derived texture but the returned one is released, and the caller owns and must
     * release the result.
     */
    public GlTexture renderSlimMask(int segmentId, int targetIndex, int partIndex, Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> map, float[] contours, QuadFilter quad, int width, int height) {
        GlTexture tex = slimRenderer.getMask(segmentId, targetIndex, partIndex);
        if (tex == null) {
            // On a cache miss, the mask is rebuilt by replaying the recorded strokes of this part.
            // Part -1 means no part is selected, so nothing is replayed.
            if (map.size() != 0 && partIndex != -1) {
                List<SlimFaceInfo.ManualBeautyInfo> slimInfos = map.get(partIndex);
                if (slimInfos != null) {
                    for (int i = 0; i < slimInfos.size(); i++) {
                        SlimFaceInfo.ManualBeautyInfo slimInfo = slimInfos.get(i);
                        // Strokes with a negative edit time, or edited after lastTimeUs, are
                        // skipped, so only edits up to the last rendered time are rebuilt.
                        if (slimInfo.editTime < 0 || slimInfo.editTime > lastTimeUs) {
                            continue;
                        }

                        // Each stroke is replayed against the landmarks found at its own edit
                        // time, which places it relative to the face as it was when painted. A
                        // first contour value below 1 is treated as no usable face data.
                        float[] editContours = getFaceContours(slimInfo.editTime);
                        if (editContours == null || editContours[0] < 1) {
                            continue;
                        }

                        float[] points = new float[212];
                        float[] bounds = new float[4];
                        boolean alignSuccess = FaceRectUtils.copyFacePoints(editContours, targetIndex, points, bounds);
                        if (!alignSuccess) {
                            continue;
                        }

                        // Stroke data is stored normalized. The radius scales by width only, and
                        // points by width and height. For example, at 1080x1920, point (0.5, 0.25)
                        // becomes (540, 480) and radius 0.02 becomes 21.6 px.
                        float radius = slimInfo.radius * width;

                        boolean multiStroke = slimInfo.pencil;
                        for (int j = 0; j < slimInfo.pointFList.size() - 1; j++) {
                            PointF point1 = slimInfo.pointFList.get(j);
                            PointF point2 = slimInfo.pointFList.get(j + 1);
                            PointF adjustedPoint1 = new PointF(point1.x * width, point1.y * height);
                            PointF adjustedPoint2 = new PointF(point2.x * width, point2.y * height);
                            // tex is re-read only when the cache reports a change, so it ends up
                            // as the mask after the last successful segment.
                            if (slimRenderer.updateMask(segmentId, targetIndex, partIndex, points, adjustedPoint1, adjustedPoint2, radius, multiStroke)) {
                                tex = slimRenderer.getMask(segmentId, targetIndex, partIndex);
                            }
                        }
                    }
                }
            }

            // A texture id of 0 or below is treated as no mask, just like a null texture.
            if (tex == null) {
                return null;
            } else if (tex.getTextureId() <= 0) {
                return null;
            }
        }

        // Warps the mask from landmark space onto the face's contours at the current frame, so
        // painted areas follow the face as it moves.
        meshHolder.setLandmarks(contours, new Size(width, height));
        warpRenderer.setMesh(meshHolder);
        warpRenderer.setMaskFilter(quad);
        warpRenderer.setFrameBuffer(textureManager);
        tex = warpRenderer.render(tex, width, height, true);

        // Part 1 gets a wider blur (2.0) than the others (1.3).
        float sigma = partIndex == 1 ? 2.0F : 1.3F;
        GlTexture tmpTex = tex;
        tex = applyDirectionalBlur(tex, tex.getWidth(), tex.getHeight(), sigma);
        tmpTex.release();

        // The blurred mask is passed as both blend inputs over the blank placeholder into a
        // full-size texture, giving the returned width x height result whatever the size of the
        // blurred texture.
        ensurePlaceholder();
        tmpTex = tex;
        tex = textureManager.obtain(width, height);
        textureManager.bindFrameBuffer(tex);
        warpLayer.drawBlendFlag(placeholderTexture.getTextureId(), tmpTex.getTextureId(), tmpTex.getTextureId(), 1.0F, true);
        textureManager.unbindFrameBuffer();
        tmpTex.release();

        return tex;
    }

    /**
     * Returns a retained texture that the caller must release. When no face slot has params, the
     * input is returned retained and no effect objects are created. Otherwise the face passes run
     * first, and the tone adjustment then works on their output.
     */
    @Override
    public GlTexture process(GlTexture inputTex, int width, int height) {
        buildParams();

        boolean needApply = false;
        for (SlimParams slimParam : slimParams) {
            if (slimParam != null) {
                needApply = true;
                break;
            }
        }
        if (!needApply) {
            return inputTex.retain();
        }

        initEffects();
        // Runs every frame so the acne mask maker always works from the current segments and
        // timeline duration.
        updateAcneMask();

        // The extra retain balances the release below, so inputTex keeps its own reference for the
        // caller.
        GlTexture srcTex = inputTex.retain();
        GlTexture outTex = applyFaceEffects(srcTex, width, height);
        srcTex.release();

        srcTex = outTex;
        outTex = applyToneAdjust(srcTex, width, height);
        srcTex.release();

        return outTex;
    }


    /**
     * Runs the per-face passes in a fixed order: teeth, eye bags, nasolabial folds, eye shape,
     * lips, smoothing, acne, skin texture, correction, anti-red, then highlight and matte. Each
     * pass replaces outRender with a new texture and releases the old one. The result is always
     * retained, even with no faces, so the caller releases it in every case.
     */
    public final GlTexture applyFaceEffects(GlTexture srcRender, int width, int height) {
        FaceResult faceResult = getFaceAt(timeUs);
        if (faceResult.faceCount == 0) {
            return srcRender.retain();
        }
        float[] points = new float[212];
        float[] bounds = new float[4];
        GlTexture outRender = srcRender.retain();
        // Slots whose index is at or past the detected face count are skipped, so params for a
        // face that is not found in this frame have no effect.
        for (int targetIndex = 0; targetIndex < slimParams.length; ++targetIndex) {
            SlimParams param = slimParams[targetIndex];
            if (param == null) {
                continue;
            }

            if (targetIndex >= faceResult.faceCount) {
                continue;
            }
            faceResult.getFace(targetIndex, points, bounds);
            // Points and bounds are converted into the signed range that the quad maths below
            // works in. Later code that needs the other range clones them first.
            FaceArrayUtils.toSignedRange(points);
            FaceArrayUtils.toSignedRange(bounds);
            RectF clampedBounds = new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
            // The top edge is pushed down by 12% of the face height, then capped at 1. For
            // example, bounds top -0.5, bottom 0.5 give height 1.0, eyeExpand 0.12, and a new top
            // of -0.38.
            float eyeExpand = 0.12F * Math.abs(clampedBounds.height());

            clampedBounds.top = Math.min(clampedBounds.top + eyeExpand, 1.0F);

            // The box is widened by 15% of its width on each side, raised by 42% of its height and
            // lowered by 25%, all clamped to [-1, 1]. Continuing the example with left -0.4, right
            // 0.4: height 0.88 gives top-left (-0.52, -0.7496) and bottom-right (0.52, 0.72).
            PointF topLeft = new PointF(Math.max(-1.0F, clampedBounds.left - clampedBounds.width() * 0.15F),
                    Math.max(-1.0F, clampedBounds.top - clampedBounds.height() * 0.42F));
            PointF bottomRight = new PointF(Math.min(1.0F, clampedBounds.right + clampedBounds.width() * 0.15F),
                    Math.min(1.0F, clampedBounds.bottom + clampedBounds.height() * 0.25F));
            // The corners are stored in the order right-top, left-top, right-bottom, left-bottom.
            // The filters below receive the quad together with expandedTex, so both must keep this
            // order.
            float[] expandedQuad = new float[8];
            expandedQuad[0] = bottomRight.x;
            expandedQuad[1] = topLeft.y;
            expandedQuad[2] = topLeft.x;
            expandedQuad[3] = topLeft.y;
            expandedQuad[4] = bottomRight.x;
            expandedQuad[5] = bottomRight.y;
            expandedQuad[6] = topLeft.x;
            expandedQuad[7] = bottomRight.y;

            // Maps each quad coordinate from [-1, 1] to texture space [0, 1]. For example, -0.52
            // becomes 0.24 and 0.52 becomes 0.76.
            float[] expandedTex = new float[8];
            for (int i = 0; i < 8; ++i) {
                expandedTex[i] = (expandedQuad[i] + 1.0F) / 2.0F;
            }
            // The alignment is computed once per face and loaded into the shared quadFilter, which
            // most passes below are handed as their renderer.
            FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(points, bounds, width, height);
            quadFilter.setBuffers(alignResult);
            // Snapshot of the input, used to blend the face result back at the end.
            GlTexture startRender = outRender.retain();
            GlTexture tmpRender;
            GlTexture tmpRender1;
            // Teeth whitening also needs teethWhitener.canApply to accept the face's bounds and
            // points. It runs at 80% of the set intensity, so 1.0 becomes 0.8.
            if (param.teethIntensity > 0.0F && teethWhitener.canApply(bounds, points)) {
                teethWhitener.updateMatrices(expandedQuad, expandedTex);
                teethWhitener.setRenderer(quadFilter);
                teethWhitener.setTarget(textureManager);
                tmpRender1 = outRender;
                outRender = teethWhitener.applyWhitening(outRender, width, height, 0.8F * param.teethIntensity);
                tmpRender1.release();
            }

            if (param.eyebagIntensity > 0.0F) {
                eyeBagFilter.updateFilters(expandedQuad, expandedTex);
                eyeBagFilter.setOwner(quadFilter);
                eyeBagFilter.setFrameCache(textureManager);

                // Limits for the eye-bag pass are half the face box size, in the same signed units
                // as the points.
                float maxWidth = Math.abs(clampedBounds.width()) * 0.5F;
                float maxHeight = Math.abs(clampedBounds.height()) * 0.5F;
                tmpRender1 = outRender;
                outRender = eyeBagFilter.applyEyeBag(outRender, width, height, param.eyebagIntensity, points, new float[]{maxWidth, maxHeight});
                tmpRender1.release();
            }

            // Part 4 holds the hand-painted nasolabial strokes. Its mask is fetched before the
            // check because the secondary strength applies only where such a mask exists.
            tmpRender1 = renderSlimMask(param.faceIndex, targetIndex, 4, param.manualBeautyMap, points, quadFilter, width, height);
            // By operator precedence this reads as nasolabialIntensity > 0, or
            // (nasolabialSecondary > 0 and a mask exists). With only the primary strength set, the
            // placeholder stands in for the missing mask.
            if (param.nasolabialIntensity > 0.0F || param.nasolabialSecondary > 0.0F && tmpRender1 != null) {
                if (tmpRender1 == null) {
                    tmpRender1 = obtainPlaceholder();
                }

                nasolabialFilter.updateVertices(expandedQuad, expandedTex);
                nasolabialFilter.setFramebufferPool(textureManager);
                nasolabialFilter.setRenderer(quadFilter);
                nasolabialFilter.setSourceTexture(tmpRender1);
                tmpRender = outRender;
                outRender = nasolabialFilter.applyNasolabialFold(outRender, width, height, param.nasolabialIntensity, param.nasolabialSecondary);
                tmpRender.release();
            }

            // The mask texture is released whether or not the pass used it, since renderSlimMask
            // returned it owned.
            if (tmpRender1 != null) {
                tmpRender1.release();
            }

            if (param.eyesBrightenIntensity > 0.0F) {
                eyeShapeFilter.updateVertices(expandedQuad, expandedTex);
                eyeShapeFilter.setFrameCache(textureManager);
                tmpRender = outRender;
                outRender = eyeShapeFilter.applyEyeWarp(outRender, width, height, param.eyesBrightenIntensity, points);
                tmpRender.release();
            }

            if (param.lipsBrightenIntensity > 0.0F) {
                lipsBrightenFilter.setCoordinates(expandedQuad, expandedTex);
                lipsBrightenFilter.setRenderer(quadFilter);
                lipsBrightenFilter.setFramebufferPool(textureManager);
                tmpRender = outRender;
                outRender = lipsBrightenFilter.brighten(outRender, width, height, param.lipsBrightenIntensity);
                tmpRender.release();
            }

            tmpRender1 = renderSlimMask(param.faceIndex, targetIndex, 0, param.manualBeautyMap, points, quadFilter, width, height);
            // The same gating as the nasolabial pass, with part 0 strokes: smoothing runs on its
            // own strength, and the overlay strength only when a painted mask exists.
            if (param.smoothIntensity > 0.0F || param.overlayStrength > 0.0F && tmpRender1 != null) {
                if (tmpRender1 == null) {
                    tmpRender1 = obtainPlaceholder();
                }

                maskManager.setCoordinates(expandedQuad, expandedTex);
                maskManager.setRenderer(quadFilter);
                maskManager.setFramebufferPool(textureManager);
                maskManager.setInputTexture(tmpRender1);
                tmpRender = outRender;
                outRender = maskManager.renderWithOverlay(outRender, width, height, alignResult.faceMask, param.smoothIntensity, param.overlayStrength);
                tmpRender.release();
            }

            if (tmpRender1 != null) {
                tmpRender1.release();
            }

            // The acne pass and its part 3 mask run only when FeatureGate reports device support,
            // matching the gate in updateAcneMask.
            if (FeatureGate.isDeviceSupported()) {
                tmpRender1 = renderSlimMask(param.faceIndex, targetIndex, 3, param.manualBeautyMap, points, quadFilter, width, height);
                // The warp cache and landmark store are created here on first use, not in
                // initEffects, so they exist only on devices that reach this pass.
                if (param.acneIntensity > 0.0F || param.acneSecondaryIntensity > 0.0F && tmpRender1 != null) {
                    if (warpCache == null) {
                        warpCache = new FaceMaskRenderer();
                    }

                    if (landmarkStore == null) {
                        landmarkStore = new LandmarkStore();
                    }

                    // The mask comes from the background acne mask maker for this segment's time
                    // span and face. Until that mask is ready, the pass is skipped for this frame,
                    // and the maker's listener asks for a redraw later.
                    AcneMaskMaker.MaskTexture maskTexture = acneMaskMaker.findMask(param.startTime, param.endTime, targetIndex);
                    if (maskTexture != null) {
                        float[] tmpPoints = points.clone();
                        float[] matrix = new float[72 * 2];
                        float[] bounds1 = bounds.clone();
                        // Cloned copies are moved to the unit range for the landmark maths, so
                        // points and bounds stay in the signed range for the passes that follow.
                        FaceArrayUtils.toUnitRange(tmpPoints);
                        FaceArrayUtils.toUnitRange(bounds1);
                        FaceTracker.copyLandmarks(tmpPoints, matrix);
                        DetectUtils.expandBox(bounds1);
                        RectF rectF = RectFUtils.arrayToRectF(bounds1);
                        FaceRectUtils.normalizeAllPoints(matrix, rectF);
                        GlTexture src = maskTexture.texture;
                        GlTexture dst = textureManager.obtain(src.getWidth(), src.getHeight());
                        textureManager.bindFrameBuffer(dst);
                        landmarkStore.draw(src, maskTexture.transform, matrix);
                        textureManager.unbindFrameBuffer();
                        // The detected mask texture is released as soon as it has been redrawn
                        // into dst, which keeps the acne mask aligned with the current landmarks.
                        src.release();
                        if (tmpRender1 == null) {
                            tmpRender1 = obtainPlaceholder();
                        }

                        // The painted mask, or the placeholder, is copied through the flip-Y
                        // matrix into a texture the size of the frame before it is handed to the
                        // warp cache.
                        GlTexture copy = textureManager.obtain(outRender.getWidth(), outRender.getHeight());
                        textureManager.bindFrameBuffer(copy);
                        showFilter.draw(tmpRender1.getTextureId(), GlUtil.flipYMatrix, null);
                        textureManager.unbindFrameBuffer();

                        warpCache.setMaskTexture(copy);
                        warpCache.setInput(dst, rectF);
                        warpCache.renderer = textureManager;
                        warpCache.maskFilter = quadFilter;
                        // drawToTexture releases its input and returns a flipped copy. Flipping
                        // once before process and once after leaves the frame in its original
                        // orientation.
                        tmpRender = drawToTexture(outRender);
                        outRender = warpCache.process(tmpRender, param.acneIntensity, param.acneSecondaryIntensity);
                        copy.release();
                        dst.release();
                        tmpRender.release();
                        outRender = drawToTexture(outRender);
                    }
                }

                if (tmpRender1 != null) {
                    tmpRender1.release();
                }

            }

            // The skin-texture pass receives both the face alignment and a second alignment
            // derived from it.
            if (param.skinTextureIntensity > 0.0F) {
                FaceAlignUtil.AlignResult skinAlign = FaceAlignUtil.derive(alignResult);
                skinSmoother.updateMatrices(expandedQuad, expandedTex);
                skinSmoother.setRenderer(quadFilter);
                skinSmoother.setTarget(textureManager);
                tmpRender = outRender;
                outRender = skinSmoother.applySkin(outRender, width, height, param.skinTextureIntensity, alignResult, skinAlign);
                tmpRender.release();
            }

            // The correction pass runs for any nonzero strength, negative ones included, unlike
            // the other passes, which need a strength above zero.
            if (GeometryUtil.isNotEqual(param.correctionIntensity, 0.0F)) {
                beautyPipeline.setVertexCoords(expandedQuad, expandedTex);
                beautyPipeline.setOverlayProgram(quadFilter);
                tmpRender = outRender;
                outRender = beautyPipeline.process(outRender, width, height, param.correctionIntensity);
                tmpRender.release();
            }

            if (param.antiRedIntensity > 0.0F) {
                lipRenderer.setQuadFilter(quadFilter);
                tmpRender = outRender;
                outRender = lipRenderer.render(outRender, width, height, param.antiRedIntensity);
                tmpRender.release();
            }

            // Part 2 strokes go with the matte strengths and part 1 strokes with the highlight
            // strengths. Both masks are fetched first because each secondary strength needs its
            // own mask.
            GlTexture maskTex = renderSlimMask(param.faceIndex, targetIndex, 2, param.manualBeautyMap, points, quadFilter, width, height);
            tmpRender1 = renderSlimMask(param.faceIndex, targetIndex, 1, param.manualBeautyMap, points, quadFilter, width, height);
            // Primary highlight or matte strength alone triggers the pass. Each secondary strength
            // triggers it only when its mask exists, and placeholders fill in any missing mask.
            if (param.highlightIntensity > 0.0F
                    || param.highlightSecondary > 0.0F && tmpRender1 != null
                    || param.matteIntensity > 0.0F
                    || param.matteSecondary > 0.0F && maskTex != null) {
                faceMaskFilter.setCoordinates(expandedQuad, expandedTex);
                faceMaskFilter.setRenderer(quadFilter);
                faceMaskFilter.setFramebufferPool(textureManager);
                if (maskTex == null) {
                    maskTex = obtainPlaceholder();
                }

                if (tmpRender1 == null) {
                    tmpRender1 = obtainPlaceholder();
                }

                faceMaskFilter.setFaceTexture(maskTex);
                faceMaskFilter.setMaskTexture(tmpRender1);
                tmpRender = outRender;
                outRender = faceMaskFilter.renderDualMask(outRender, width, height, param.matteIntensity, param.highlightIntensity, param.matteSecondary, param.highlightSecondary);
                tmpRender.release();
            }

            if (maskTex != null) {
                maskTex.release();
            }

            if (tmpRender1 != null) {
                tmpRender1.release();
            }

            // When any pass ran, the result is composited with the snapshot taken before this
            // face's passes, using faceTextureProgram, into a new full-size texture. The pass
            // result is released and the snapshot is released either way.
            if (!outRender.equals(startRender)) {
                tmpRender1 = textureManager.obtain(width, height);
                textureManager.bindFrameBuffer(tmpRender1);
                faceTextureProgram.setFlipped(false);
                faceTextureProgram.drawTextures(startRender.getTextureId(), outRender.getTextureId(), null, null);
                textureManager.unbindFrameBuffer();
                outRender.release();
                outRender = tmpRender1;
            }

            startRender.release();
        }

        return outRender;
    }

    /**
     * Blurs in two passes at a size whose longer side is capped at 720. For example, 1920x1080
     * scales by 0.375 to 720x405, and a 1.3 offset becomes a step of 1.3/405 along y, then 1.3/720
     * along x. src is not released here; the caller owns it and the returned texture.
     */
    public final GlTexture applyDirectionalBlur(GlTexture src, int width, int height, float offset) {
        float scale = 1.0f;
        float max = Math.max(width, height);
        if (max > 720.0f) {
            scale = 720.0f / max;
        }
        int targetWidth = (int) (width * scale);
        int targetHeight = (int) (height * scale);
        GlTexture tmpXTex = textureManager.obtain(targetWidth, targetHeight);
        GlTexture tmpYTex = textureManager.obtain(targetWidth, targetHeight);

        textureManager.bindFrameBuffer(tmpXTex);
        // The first pass steps along y only, reading the source. The second pass steps along x
        // only, reading that result.
        directionalBlur.applyBlurPass(src.getTextureId(), 0.0f, offset / targetHeight);
        textureManager.unbindFrameBuffer();

        textureManager.bindFrameBuffer(tmpYTex);
        directionalBlur.applyBlurPass(tmpXTex.getTextureId(), offset / targetWidth, 0.0f);
        textureManager.unbindFrameBuffer();
        // The intermediate texture is handed back to the texture manager once the second pass has
        // read it.
        textureManager.recycle(tmpXTex);

        return tmpYTex;
    }

    /**
     * Returns a new reference to the shared placeholder, so callers can release it like any mask
     * without destroying the placeholder itself.
     */
    public final GlTexture obtainPlaceholder() {
        ensurePlaceholder();
        return placeholderTexture.retain();
    }

    /**
     * Copies src through the flip-Y matrix into a new texture of the same size and releases src,
     * so the caller gives up its reference and takes ownership of the copy.
     */
    public final GlTexture drawToTexture(GlTexture src) {
        GlTexture dest = textureManager.obtain(src.getWidth(), src.getHeight());
        textureManager.bindFrameBuffer(dest);
        showFilter.draw(src.getTextureId(), GlUtil.flipYMatrix, null);
        textureManager.unbindFrameBuffer();
        src.release();
        return dest;
    }

    /**
     * Applies frame-wide brightness, then contrast, exposure and saturation from sums over all
     * face slots. Each sum is divided by 5 and eased with 1 - (1 - x)^3. It always returns a
     * texture the caller must release, and it releases each intermediate texture along the way.
     */
    public final GlTexture applyToneAdjust(GlTexture src, int width, int height) {
        float sumBright = 0.0f;
        float sumContrast = 0.0f;
        for (SlimParams slimParam : slimParams) {
            if (slimParam != null) {
                sumBright += slimParam.skinIntensity;
                sumContrast += slimParam.tuningIntensity;
            }
        }

        float divisor = 5;
        sumBright /= divisor;
        // Brightness keeps the sign of the sum and eases its size. For example, skinIntensity 1
        // gives 0.2, then 1 - 0.8^3 = 0.488, so intensity 0.988. skinIntensity -1 gives -0.488, so
        // intensity 0.012. A sum of 0 skips the skin pass.
        float brightValue = sumBright < 0.0f ? -1 : 1;
        brightValue = brightValue * Math.abs((float) (1.0 - Math.pow(1.0f - Math.abs(sumBright), 3.0)));
        GlTexture outRender = src.retain();

        if (Math.abs(brightValue - 0.0f) > 0.00001f) {
            float intensity = brightValue + 0.5f;
            skinRenderer.setIntensity(intensity);
            skinRenderer.setFrameBufferPool(textureManager);
            GlTexture tmpRender1 = skinRenderer.applySkin(outRender, width, height);
            outRender.release();
            outRender = tmpRender1;
        }

        // The contrast sum is eased without a sign. A sum of 0 gives 1 - 1 = 0, and any negative
        // sum gives a negative value, so in both cases the three passes below are skipped. A sum
        // of 2.5 gives 0.5, then 1 - 0.125 = 0.875.
        float contrastValue = (float) (1.0 - Math.pow(1.0f - (sumContrast / divisor), 3.0));
        if (contrastValue > 0.0f) {
            // Contrast takes its factor from where the eased value falls between 0 and 0.5.
            // Exposure and saturation below use its position between 0.5 and 1.
            float contrastFactor = 0.5f - GeometryUtil.inverseLerp(contrastValue, 0.0f, 0.5f);
            contrastFilter.setContrastRange(contrastFactor, 1.0f, 0.81f, 1.28f);
            GlTexture tmpRender1 = textureManager.obtain(width, height);
            textureManager.bindFrameBuffer(tmpRender1);
            contrastFilter.drawQuad(outRender.getTextureId());
            textureManager.unbindFrameBuffer();
            outRender.release();

            float v2 = GeometryUtil.inverseLerp(contrastValue, 0.5f, 1.0f);
            exposureFilter.setExposureRange(v2, 0.0f, 2.0f);
            GlTexture tmpRender2 = textureManager.obtain(width, height);
            textureManager.bindFrameBuffer(tmpRender2);
            exposureFilter.drawQuad(tmpRender1.getTextureId());
            textureManager.unbindFrameBuffer();
            tmpRender1.release();

            float v3 = GeometryUtil.inverseLerp(contrastValue, 0.5f, 1.0f);
            saturationFilter.setSaturationRange(v3, -0.4f, 0.4f);
            outRender = textureManager.obtain(width, height);
            textureManager.bindFrameBuffer(outRender);
            saturationFilter.drawQuad(tmpRender2.getTextureId());
            textureManager.unbindFrameBuffer();
            tmpRender2.release();
        }

        return outRender;
    }

    /**
     * showFilter serves as the initialized flag: once it exists, every later call returns at once.
     * onRelease sets it back to null, so the next call after a release builds the effects again.
     */
    public void initEffects() {
        if (showFilter != null) {
            return;
        }

        showFilter = new ShowFilter();

        if (faceTextureProgram == null) {
            faceTextureProgram = new FaceTextureProgram();
        }

        // QuadFilter is shared through the renderer, and the drawer that first creates it
        // registers as owner. The other drawers only borrow it.
        if ((quadFilter = renderer.getShared(QuadFilter.class)) == null) {
            quadFilter = new QuadFilter();
            renderer.putShared(quadFilter, this);
        }

        if (maskManager == null) {
            maskManager = new FaceMaskManager();
        }

        if (teethWhitener == null) {
            teethWhitener = new TeethWhitener();
        }

        if (eyeBagFilter == null) {
            eyeBagFilter = new EyeBagFilter();
        }

        if (faceMaskFilter == null) {
            faceMaskFilter = new FaceMaskFilter2();
        }

        if (nasolabialFilter == null) {
            nasolabialFilter = new NasolabialFilter();
        }

        if (lipsBrightenFilter == null) {
            lipsBrightenFilter = new LipsBrightenFilter();
        }

        if (eyeShapeFilter == null) {
            eyeShapeFilter = new EyeShapeFilter(true);
        }

        if (saturationFilter == null) {
            saturationFilter = new SaturationFilter();
        }

        if (contrastFilter == null) {
            contrastFilter = new ContrastFilter();
        }

        if (exposureFilter == null) {
            exposureFilter = new ExposureFilter();
        }

        if (skinRenderer == null) {
            skinRenderer = new SkinRenderer2();
            skinRenderer.setRenderModeAndDetail(SkinRenderer2.SkinRenderMode.MODE_WB, 0);
        }

        if (skinSmoother == null) {
            skinSmoother = new SkinSmoother();
        }

        if (warpRenderer == null) {
            warpRenderer = new FaceWarpFilter();
        }

        if (meshHolder == null) {
            meshHolder = new FaceMesh();
        }

        if (warpLayer == null) {
            warpLayer = new BlendFilter();
        }

        // Builds the mask cache, blur and placeholder just as ensureMaskCache does. The lip
        // renderer and beauty pipeline then take the texture manager fetched here.
        textureManager = renderer.getTextureManager();

        if ((slimRenderer = renderer.getShared(FaceMaskCache.class)) == null) {
            slimRenderer = new FaceMaskCache();
            slimRenderer.setSize(outWidth, outHeight);
            slimRenderer.setPool(textureManager);
            renderer.putShared(slimRenderer, this);
        }

        if (directionalBlur == null) {
            directionalBlur = new DirectionalBlurFilter();
        }

        if (lipRenderer == null) {
            lipRenderer = new LipRenderer(textureManager);
        }

        if (beautyPipeline == null) {
            beautyPipeline = new BeautyPipeline(textureManager);
        }

        ensurePlaceholder();
    }

    /**
     * Lets a caller warm up the effect objects on the GL thread before the first frame needs them.
     */
    public void prepareEffects() {
        postToGlThread(this::initEffects);
    }

    /**
     * Runs before processing, so buildParams and the acne mask maker see the segments covering the
     * current timeUs.
     */
    @Override
    public void onFrameStart() {
        SegmentPool.getInstance().getContainTimeBeautySegments(beautySegments, timeUs);
    }

    /**
     * On supported devices, the mask maker is started and given its refresh listener once, the
     * first time it is not ready. The segments and duration are passed again on every call.
     */
    public final void updateAcneMask() {
        if (FeatureGate.isDeviceSupported()) {
            if (!acneMaskMaker.isReady()) {
                acneMaskMaker.start();
                acneMaskMaker.setListener(() -> refreshVideoDrawer());
            }
            acneMaskMaker.setSegments(beautySegments, pipeline.getDuration());
        }
    }

    /**
     * Releases every effect object and sets it to null, which lets initEffects rebuild them.
     * Shared objects are released only when this drawer is their registered owner. The acne mask
     * maker is final, so it is released but never replaced.
     */
    @Override
    public void onRelease() {
        super.onRelease();

        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }

        if (faceTextureProgram != null) {
            faceTextureProgram.release();
            faceTextureProgram = null;
        }

        if (quadFilter != null) {
            if (renderer.getSharedOwner(quadFilter) == this) {
                renderer.removeShared(quadFilter);
                quadFilter.release();
                quadFilter = null;
            }
        }

        if (maskManager != null) {
            maskManager.release();
            maskManager = null;
        }

        if (teethWhitener != null) {
            teethWhitener.releaseTextures();
            teethWhitener = null;
        }

        if (eyeBagFilter != null) {
            eyeBagFilter.release();
            eyeBagFilter = null;
        }

        if (nasolabialFilter != null) {
            nasolabialFilter.release();
            nasolabialFilter = null;
        }

        if (faceMaskFilter != null) {
            faceMaskFilter.release();
            faceMaskFilter = null;
        }

        if (lipsBrightenFilter != null) {
            lipsBrightenFilter.release();
            lipsBrightenFilter = null;
        }

        if (eyeShapeFilter != null) {
            eyeShapeFilter.release();
            eyeShapeFilter = null;
        }

        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }

        if (skinSmoother != null) {
            skinSmoother.releaseSkinResources();
            skinSmoother = null;
        }

        if (saturationFilter != null) {
            saturationFilter.release();
            saturationFilter = null;
        }

        if (contrastFilter != null) {
            contrastFilter.release();
            contrastFilter = null;
        }

        if (exposureFilter != null) {
            exposureFilter.release();
            exposureFilter = null;
        }

        if (warpCache != null) {
            warpCache.release();
            warpCache = null;
        }

        if (landmarkStore != null) {
            landmarkStore.release();
            landmarkStore = null;
        }

        if (quadFilter != null) {
            if (renderer.getSharedOwner(quadFilter) == this) {
                renderer.removeShared(quadFilter);
                quadFilter.release();
                quadFilter = null;
            }
        }

        // A cache owned by another drawer stays with it, and this drawer keeps its reference.
        if (slimRenderer != null) {
            if (renderer.getSharedOwner(slimRenderer) == this) {
                renderer.removeShared(slimRenderer);
                slimRenderer.release();
                slimRenderer = null;
            }
        }

        if (warpRenderer != null) {
            warpRenderer.release();
            warpRenderer = null;
        }

        if (meshHolder != null) {
            meshHolder.release();
            meshHolder = null;
        }

        if (directionalBlur != null) {
            directionalBlur.release();
            directionalBlur = null;
        }

        if (placeholderTexture != null) {
            placeholderTexture.release();
            placeholderTexture = null;
        }

        if (lipRenderer != null) {
            lipRenderer.release();
            lipRenderer = null;
        }

        if (beautyPipeline != null) {
            beautyPipeline.release();
            beautyPipeline = null;
        }
        acneMaskMaker.release();
    }

    /**
     * Both checks return true when onFrameStart found at least one beauty segment covering the
     * current time.
     */
    public boolean hasBeautySegments() {
        return !beautySegments.isEmpty();
    }

    public boolean hasActiveBeautySegments() {
        return !beautySegments.isEmpty();
    }

    /**
     * The selected part and its visibility are written on the GL thread through postToGlThread.
     */
    public void setActiveFeatureIndex(int partIndex) {
        postToGlThread(() -> activePartIndex = partIndex);
    }

    public void setEffectEnabled(boolean shown) {
        postToGlThread(() -> activePartShown = shown);
    }

    public void setSegmentsLockedAsync(boolean locked) {
        postToGlThread(() -> setSegmentsLocked(locked));
    }

    private void setSegmentsLocked(boolean locked) {
        segmentsLocked = locked;
    }

    /**
     * The shared mask cache is resized to the view size, and only by its owner, so drawers that
     * share it do not fight over its size.
     */
    @Override
    public void setSize(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        super.setSize(viewWidth, viewHeight, videoWidth, videoHeight);
        if (slimRenderer != null && renderer.getSharedOwner(slimRenderer) == this) {
            slimRenderer.setSize(viewWidth, viewHeight);
        }
    }

    public AcneMaskMaker getAcneMaskMaker() {
        return acneMaskMaker;
    }

    /**
     * Turns each beauty segment covering the current time into a fresh SlimParams in its face's
     * slot. When two segments target the same face, the later one in the list wins. faceIndex, the
     * secondary strengths and the manual strokes keep their defaults here, so they only take
     * values from a merge in buildParams.
     */
    public final void collectBeautyParams() {
        if (segmentsLocked || !beautyEnabled || beautySegments.isEmpty()) {
            return;
        }

        for (EditSegment<BeautyEditInfo> segment : beautySegments) {
            BeautyEditInfo editInfo = segment.editInfo;

            int targetIndex = editInfo.targetIndex;
            // An out-of-range face index trips the assertion, and the segment is skipped if
            // assertions do not stop execution.
            if (targetIndex >= slimParams.length) {
                Assertions.assertTrue(false);
                continue;
            }

            SlimParams slimParam = new SlimParams();
            slimParam.smoothIntensity = editInfo.smoothIntensity;
            slimParam.acneIntensity = editInfo.acneIntensity;
            slimParam.skinTextureIntensity = editInfo.skinTextureIntensity;

            slimParam.teethIntensity = editInfo.teethIntensity;
            slimParam.eyebagIntensity = editInfo.eyebagIntensity;
            slimParam.nasolabialIntensity = editInfo.nasolabialIntensity;

            slimParam.matteIntensity = editInfo.matteIntensity;
            slimParam.highlightIntensity = editInfo.highlightIntensity;
            slimParam.lipsBrightenIntensity = editInfo.lipsBrightenIntensity;
            slimParam.eyesBrightenIntensity = editInfo.eyesBrightenIntensity;

            slimParam.skinIntensity = editInfo.skinIntensity;
            slimParam.tuningIntensity = editInfo.tuningIntensity;
            slimParam.reflectorIntensity = editInfo.reflectorIntensity;


            slimParam.antiRedIntensity = editInfo.antiRedIntensity;
            slimParam.correctionIntensity = editInfo.correctionIntensity;

            slimParam.startTime = segment.startTime;
            slimParam.endTime = segment.endTime;

            slimParams[targetIndex] = slimParam;
        }
    }

    /**
     * Preview layer that tints the selected part's hand-painted mask onto the frame. It uses the
     * outer drawer's shared quad filter, mask cache, warp and blur objects, and calls the outer
     * initEffects before drawing.
     */
    public class SlimFaceLayer extends EditDrawerBase {
        public final List<EditSegment<SlimFaceInfo>> segments = new ArrayList<>(5);
        public MaskFilter maskFilter;
        /**
         * -1 means no part is selected, and no strokes are replayed for it.
         */
        public int partIndex = -1;
        public boolean enabled;

        public SlimFaceLayer(RenderContext renderContext) {
            super(renderContext);
        }

        /**
         * The mask filter is created on the GL thread before the part or the enabled flag changes,
         * so process has it by the time it reads the new state.
         */
        private void applyPartIndex(int partIndex) {
            ensureMaskFilter();
            this.partIndex = partIndex;
        }

        public void setPartIndex(int partIndex) {
            postToGlThread(() -> applyPartIndex(partIndex));
        }

        private void applyEnabled(boolean enabled) {
            ensureMaskFilter();
            this.enabled = enabled;
        }

        public void setEnabled(boolean enabled) {
            postToGlThread(() -> applyEnabled(enabled));
        }

        /**
         * For each slim-face segment covering timeUs, fetches or rebuilds the mask of the selected
         * part for that segment's face, warps it onto the current landmarks, tints and blurs it,
         * and draws it over outRender in outRender's own framebuffer.
         */
        @Override
        public GlTexture process(GlTexture inputTex, int width, int height) {
            GlTexture outRender = inputTex.retain();
            // Returns early when the layer is off or the outer drawer has no mask cache yet,
            // before any effect objects are created.
            if (!enabled || slimRenderer == null) {
                return outRender;
            }
            SlimFaceFilter2.this.initEffects();

            float[] contours = getFaceContours(timeUs);
            if (contours == null || contours[0] < 1) {
                return inputTex;
            }

            // Refills the reusable segment list in place for this frame's time.
            SegmentPool.getInstance().getContainTimeSlimFaceSegment(segments, timeUs);
            float[] pointsArray = new float[212];
            float[] boundsArray = new float[4];
            for (EditSegment<SlimFaceInfo> segment : segments) {
                if (segment == null || segment.editInfo == null) {
                    continue;
                }
                SlimFaceInfo slimFaceInfo = segment.editInfo;
                // Segments whose target face is not found in the current contours are skipped.
                boolean alignSuccess = FaceRectUtils.copyFacePoints(contours, slimFaceInfo.targetIndex, pointsArray, boundsArray);
                if (!alignSuccess) {
                    continue;
                }

                // The same cache-miss replay as renderSlimMask, but keyed by the segment's id and
                // using this layer's selected part.
                GlTexture tex = slimRenderer.getMask(segment.id, slimFaceInfo.targetIndex, partIndex);
                if (tex == null) {
                    if (slimFaceInfo.getManualBeautyMap().size() != 0 && partIndex != -1) {
                        List<SlimFaceInfo.ManualBeautyInfo> slimInfos = slimFaceInfo.getManualBeautyMap().get(partIndex);
                        if (slimInfos != null) {
                            for (int i = 0; i < slimInfos.size(); i++) {
                                SlimFaceInfo.ManualBeautyInfo slimInfo = slimInfos.get(i);
                                if (slimInfo.editTime < 0 || slimInfo.editTime > lastTimeUs) {
                                    continue;
                                }

                                float[] editContours = getFaceContours(slimInfo.editTime);
                                if (editContours == null || editContours[0] < 1) {
                                    continue;
                                }

                                float[] points = new float[212];
                                float[] bounds = new float[4];
                                boolean alignSuccess1 = FaceRectUtils.copyFacePoints(editContours, slimFaceInfo.targetIndex, points, bounds);
                                if (!alignSuccess1) {
                                    continue;
                                }

                                float brushRadius = slimInfo.radius * width;
                                boolean deform = slimInfo.pencil;
                                for (int k = 0; k < slimInfo.pointFList.size() - 1; k++) {
                                    PointF point1 = slimInfo.pointFList.get(k);
                                    PointF point2 = slimInfo.pointFList.get(k + 1);
                                    PointF beginPoint = new PointF(point1.x * width, point1.y * height);
                                    PointF endPoint = new PointF(point2.x * width, point2.y * height);
                                    if (slimRenderer.updateMask(segment.id, slimFaceInfo.targetIndex, partIndex, points, beginPoint, endPoint, brushRadius, deform)) {
                                        tex = slimRenderer.getMask(segment.id, slimFaceInfo.targetIndex, partIndex);
                                    }
                                }
                            }
                        }
                    }
                }

                if (tex == null) {
                    continue;
                }

                // The current face alignment goes to the shared quad filter before warping. The
                // false flag here differs from the true passed in renderSlimMask.
                FaceAlignUtil.AlignResult alignResult = FaceAlignUtil.align(pointsArray, boundsArray, width, height);
                quadFilter.setBuffers(alignResult);
                meshHolder.setLandmarks(pointsArray, new Size(width, height));
                warpRenderer.setMesh(meshHolder);
                warpRenderer.setMaskFilter(quadFilter);
                warpRenderer.setFrameBuffer(textureManager);
                GlTexture warpRenderTex = warpRenderer.render(tex, width, height, false);

                // The warped mask serves as both source and mask for a fixed-colour tint. The
                // untinted warped texture is also blurred, using the same per-part widths as
                // renderSlimMask.
                GlTexture outRender1 = applyMaskFilter(warpRenderTex, warpRenderTex, 0xCC735DF0, true, warpRenderTex.getWidth(), warpRenderTex.getHeight());
                GlTexture blured = applyDirectionalBlur(warpRenderTex, warpRenderTex.getWidth(), warpRenderTex.getHeight(),
                        partIndex == 1 ? 2.0f : 1.3f);
                warpRenderTex.release();

                ensurePlaceholder();
                GlTexture warpLayerTex = textureManager.obtain(width, height);
                textureManager.bindFrameBuffer(warpLayerTex);
                // The tinted layer and the blurred mask are blended over the placeholder into a
                // full-size texture, which is then drawn on top of outRender.
                warpLayer.drawBlendFlag(placeholderTexture.getTextureId(), outRender1.getTextureId(), blured.getTextureId(), 1.0f, true);
                textureManager.unbindFrameBuffer();
                outRender1.release();
                blured.release();

                textureManager.bindFrameBuffer(outRender);
                showFilter.drawWithOptions(warpLayerTex.getTextureId(), GlUtil.flipYMatrix, null, false, true);
                textureManager.unbindFrameBuffer();
                warpLayerTex.release();
            }
            return outRender;
        }

        @Override
        public void onRelease() {
            super.onRelease();
            if (maskFilter != null) {
                maskFilter.release();
                maskFilter = null;
            }
        }

        /**
         * Draws src masked by mask in the given colour into a new texture of the given size, which
         * the caller must release. maskFilter must already exist; applyEnabled and applyPartIndex
         * create it.
         */
        public final GlTexture applyMaskFilter(GlTexture src, GlTexture mask, int color, boolean over, int width, int height) {
            GlTexture dst = textureManager.obtain(width, height);
            textureManager.bindFrameBuffer(dst);
            maskFilter.draw(src.getTextureId(), mask.getTextureId(), color, over, false, false);
            textureManager.unbindFrameBuffer();
            return dst;
        }

        /**
         * Creates the mask filter lazily. onRelease sets it back to null.
         */
        public final void ensureMaskFilter() {
            if (maskFilter == null) {
                maskFilter = new MaskFilter();
            }
        }
    }

    /**
     * Per-face strengths for one frame, built from segments and merged across effects. Passes
     * treat 0 as off, and positive values as on for all but the signed correction and skin
     * strengths.
     */
    public static class SlimParams {
        public float smoothIntensity;
        public float acneIntensity;
        public float skinTextureIntensity;
        public float teethIntensity;
        public float eyebagIntensity;
        public float nasolabialIntensity;
        public float matteIntensity;
        public float highlightIntensity;
        public float lipsBrightenIntensity;
        public float eyesBrightenIntensity;
        public float skinIntensity;
        public float tuningIntensity;
        public float reflectorIntensity;
        public float antiRedIntensity;
        public float correctionIntensity;
        public float overlayStrength;
        public float highlightSecondary;
        public float matteSecondary;
        public float acneSecondaryIntensity;
        public float nasolabialSecondary;

        /**
         * -1 until a merge copies in another effect's face index. It is passed to renderSlimMask
         * as the mask cache key.
         */
        public int faceIndex = -1;
        public long startTime;
        public long endTime;
        public long timestamp;
        /**
         * Recorded strokes keyed by part index: 0 smoothing, 1 highlight, 2 matte, 3 acne, 4
         * nasolabial, as read in applyFaceEffects.
         */
        public Map<Integer, List<SlimFaceInfo.ManualBeautyInfo>> manualBeautyMap = new HashMap<>();

        /**
         * Combines two strengths through FloatGeometry.lerpFloat, with 1.0 as the fixed end and b
         * as the third argument.
         */
        public static float blend(float a, float b) {
            return FloatGeometry.lerpFloat(a, 1.0f, b);
        }

        /**
         * A non-negative intensity combines toward 1. A negative one combines toward -1 with its
         * magnitude, so a darkening skin strength stays negative after the merge.
         */
        public static float blendSigned(float value, float intensity) {
            if (intensity >= 0.0f) {
                return FloatGeometry.lerpFloat(value, 1.0f, intensity);
            }

            return FloatGeometry.lerpFloat(value, -1.0f, -intensity);
        }

        /**
         * Combines the main strengths pairwise. The secondary strengths, timestamp, faceIndex and
         * strokes come from left only, while the time span comes from right.
         */
        public static SlimParams merge(SlimParams left, SlimParams right) {
            SlimParams merged = new SlimParams();
            merged.smoothIntensity = blend(left.smoothIntensity, right.smoothIntensity);
            merged.acneIntensity = blend(left.acneIntensity, right.acneIntensity);
            merged.skinTextureIntensity = blend(left.skinTextureIntensity, right.skinTextureIntensity);
            merged.teethIntensity = blend(left.teethIntensity, right.teethIntensity);
            merged.eyebagIntensity = blend(left.eyebagIntensity, right.eyebagIntensity);
            merged.nasolabialIntensity = blend(left.nasolabialIntensity, right.nasolabialIntensity);
            merged.matteIntensity = blend(left.matteIntensity, right.matteIntensity);
            merged.highlightIntensity = blend(left.highlightIntensity, right.highlightIntensity);
            merged.lipsBrightenIntensity = blend(left.lipsBrightenIntensity, right.lipsBrightenIntensity);
            merged.eyesBrightenIntensity = blend(left.eyesBrightenIntensity, right.eyesBrightenIntensity);
            merged.skinIntensity = blendSigned(left.skinIntensity, right.skinIntensity);
            merged.tuningIntensity = blend(left.tuningIntensity, right.tuningIntensity);
            merged.reflectorIntensity = blend(left.reflectorIntensity, right.reflectorIntensity);

            merged.antiRedIntensity = blend(left.antiRedIntensity, right.antiRedIntensity);
            merged.correctionIntensity = blend(left.correctionIntensity, right.correctionIntensity);

            merged.overlayStrength = left.overlayStrength;
            merged.highlightSecondary = left.highlightSecondary;
            merged.matteSecondary = left.matteSecondary;
            merged.acneSecondaryIntensity = left.acneSecondaryIntensity;
            merged.nasolabialSecondary = left.nasolabialSecondary;
            merged.timestamp = left.timestamp;
            merged.faceIndex = left.faceIndex;
            merged.manualBeautyMap.clear();
            // The stroke map is cleared, then refilled from left, with each stroke list mapped
            // through ManualBeautyInfo::instanceCopy.
            merged.manualBeautyMap.putAll(MapUtils.mapValues(left.manualBeautyMap, (k, v) -> CollectionUtils.map(v, SlimFaceInfo.ManualBeautyInfo::instanceCopy)));
            // The time span comes from right, which in buildParams is this drawer's segment. The
            // acne pass uses it to look up its mask.
            merged.startTime = right.startTime;
            merged.endTime = right.endTime;
            return merged;
        }
    }
}

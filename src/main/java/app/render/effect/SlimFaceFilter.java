/*
 * Warps faces using brush-stroke masks painted from manual slim edits. Masks are cached in
 * brushTextures, keyed by segment id and then target face index. drawBrushStroke paints one stroke
 * on top of the cached mask for a key, or starts a new one, and stores the result. process walks
 * the slim face segments at timeUs and uses the cached mask for each target face, rebuilding it
 * from the segment's saved manual edits when needed, then runs the face-mask warp over the current
 * texture. setEnabled and applyStroke post to the GL thread, the remove and clear calls post to
 * the worker, and getBeautyParams turns the same segments into per-face parameter records.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.PointF;
import android.util.Size;

import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SlimFaceInfo;

import app.detect.cache.DetectUtils;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.face.contour.PointGeometry;
import app.face.mask.BrushStrokeAltFilter;
import app.face.mask.FaceMaskFilter;
import app.face.mask.FaceMesh;
import app.render.pipeline.RenderContext;
import app.util.Assertions;
import app.util.FaceRectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlimFaceFilter extends EditDrawerBase {

    public FaceMaskFilter warpFilter;

    public BrushStrokeAltFilter brushFilter;

    public FaceMesh warpParams;
    public ShowFilter blendFilter;

    public TextureManager textureManager;

    public boolean enabled;

    /**
     * Scratch list that process and hasSegments refill for timeUs.
     */
    public final List<EditSegment<SlimFaceInfo>> segments;

    /**
     * Values may be null after removeBrushTexture; every reader treats a null entry like a missing
     * one.
     */
    public final Map<Integer, Map<Integer, GlTexture>> brushTextures;

    public SlimFaceFilter(RenderContext context) {
        super(context);
        this.segments = new ArrayList<>(5);
        this.brushTextures = new HashMap<>();
    }

    /**
     * Releases the mask and leaves a null entry under the key, so process rebuilds it from the
     * saved manual edits next time.
     */
    private void removeBrushTexture(int segmentId, int targetIndex) {
        Map<Integer, GlTexture> map = brushTextures.get(segmentId);
        if (map == null) {
            return;
        }
        GlTexture tex = map.get(targetIndex);
        if (tex != null) {
            tex.release();
        }
        map.put(targetIndex, null);
    }

    /**
     * Releases every mask of one segment and empties its inner map; the segment key itself stays.
     */
    private void clearBrushTextures(int segmentId) {
        Map<Integer, GlTexture> map = brushTextures.get(segmentId);
        if (map == null) {
            return;
        }
        for (GlTexture tex : map.values()) {
            if (tex != null) {
                tex.release();
            }
        }
        map.clear();
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }

    /**
     * The boolean from drawBrushStroke is dropped here; a false result simply leaves the cache
     * unchanged.
     */
    private void applyBrushStroke(int segmentId, int targetFaceIndex, float[] landmarks, float[] faceRect, PointF fromTexCoord, PointF toTexCoord, float brushWidth) {
        drawBrushStroke(segmentId, targetFaceIndex, landmarks, faceRect, fromTexCoord, toTexCoord, brushWidth);
    }

    /**
     * The three owned objects are created only when missing, while the blend filter and texture
     * manager are looked up again on every call.
     */
    public final void ensureFilters() {
        if (warpFilter == null) {
            warpFilter = new FaceMaskFilter();
        }
        if (brushFilter == null) {
            brushFilter = new BrushStrokeAltFilter();
        }
        if (warpParams == null) {
            warpParams = new FaceMesh();
        }

        blendFilter = GlResources.get(ShowFilter.class);
        if (blendFilter == null) {
            blendFilter = new ShowFilter();
            GlResources.register(blendFilter, this);
        }

        textureManager = GlResources.getTextureManager();
    }

    public boolean hasSegments() {
        SegmentPool.getInstance().getContainTimeSlimFaceSegment(segments, timeUs);
        return !segments.isEmpty();
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    public void applyStroke(int segmentId, int targetFaceIndex, float[] landmarks, float[] faceRect, PointF fromTexCoord, PointF toTexCoord, float brushWidth) {
        postToGlThread(() -> applyBrushStroke(segmentId, targetFaceIndex, landmarks, faceRect, fromTexCoord, toTexCoord, brushWidth));
    }

    /**
     * Consumes the source: it draws it with the Y-flip matrix into a new texture of the same size,
     * then releases it, so the caller must not use it again.
     */
    public final GlTexture copyTexture(GlTexture source) {
        GlTexture target = textureManager.createTextureSized(source.getWidth(), source.getHeight());
        textureManager.bindOutput(target);
        blendFilter.draw(source.getId(), GlUtil.flipYMatrix, null);
        textureManager.unbindFramebuffer();
        source.release();
        return target;
    }

    @Override
    public GlTexture process(GlTexture textureIn, int width, int height) {
        GlTexture currentTexture = textureIn.retain();
        if (!enabled) {
            return currentTexture;
        }

        float[] landmarkData = getFaceContours(timeUs);
        if (landmarkData == null || landmarkData[0] < 1.0f) {
            return textureIn;
        }

        // Every frame refills the segment list for timeUs; with no segments, the retained input is
        // returned unchanged.
        SegmentPool.getInstance().getContainTimeSlimFaceSegment(segments, timeUs);

        // Scratch buffers for the current frame's target face; copyFacePoints refills them per
        // segment and a false result skips the segment.
        float[] tempPoints = new float[212];
        float[] tempRect = new float[4];
        for (EditSegment<SlimFaceInfo> segment : segments) {
            if (segment == null || segment.editInfo == null) {
                continue;
            }

            SlimFaceInfo slimFaceInfo = segment.editInfo;
            if (!FaceRectUtils.copyFacePoints(landmarkData, slimFaceInfo.targetIndex, tempPoints, tempRect)) {
                continue;
            }

            GlTexture strokeTexture = null;
            Map<Integer, GlTexture> strokeMap = brushTextures.get(segment.id);
            if (strokeMap != null) {
                strokeTexture = strokeMap.get(slimFaceInfo.targetIndex);
            }

            // rebuild the stroke mask from the saved manual edits when it is not cached
            if (strokeTexture == null && slimFaceInfo.getManualSlimFaceInfos().size() != 0) {
                for (int i = 0; i < slimFaceInfo.getManualSlimFaceInfos().size(); i++) {
                    SlimFaceInfo.ManualSlimFaceInfo manualSlimFaceInfo = slimFaceInfo.getManualSlimFaceInfos().get(i);
                    // Only edits with a time from zero up to lastTimeUs are replayed.
                    if (manualSlimFaceInfo.editTime < 0 || manualSlimFaceInfo.editTime > lastTimeUs) {
                        continue;
                    }

                    // Landmarks come from the edit's own time, so each stroke is placed against
                    // the face as it was when the edit was made.
                    float[] savedLandmarkData = getFaceContours(manualSlimFaceInfo.editTime);
                    if (savedLandmarkData == null || savedLandmarkData[0] < 1.0f) {
                        continue;
                    }

                    float[] savedTempPoints = new float[212];
                    float[] savedTempRect = new float[4];
                    if (!FaceRectUtils.copyFacePoints(savedLandmarkData, slimFaceInfo.targetIndex, savedTempPoints, savedTempRect)) {
                        continue;
                    }

                    // Points and radius are stored as fractions and scaled to pixels. For example,
                    // x 0.5 on a 1080-wide frame becomes 540, and radius 0.05 becomes a 54-pixel
                    // brush.
                    PointF fromPoint = new PointF(manualSlimFaceInfo.fromPoint.x * (float)width, manualSlimFaceInfo.fromPoint.y * (float)height);
                    PointF toPoint = new PointF(manualSlimFaceInfo.toPoint.x * (float)width, manualSlimFaceInfo.toPoint.y * (float)height);
                    float brushSize = manualSlimFaceInfo.radius * (float)width;
                    // drawBrushStroke reads and replaces the cached entry, so each replayed edit
                    // is layered on the previous ones and the final mask stays cached.
                    if (drawBrushStroke(segment.id, slimFaceInfo.targetIndex, savedTempPoints, savedTempRect, fromPoint, toPoint, brushSize)) {
                        strokeTexture = brushTextures.get(segment.id).get(slimFaceInfo.targetIndex);
                    }
                }
            }
            if (strokeTexture == null) {
                continue;
            }

            // The warp mesh uses the current frame's landmarks, while the mask was painted with
            // the landmarks of the edit times.
            warpParams.setLandmarks(tempPoints, new Size(width, height));
            warpFilter.setFaceMesh(warpParams);
            warpFilter.setPool(textureManager);

            // copyTexture releases currentTexture and returns a copy. The warp output is then
            // copied again and released inside copyTexture, so one owned texture carries over to
            // the next segment.
            GlTexture prevTexture = copyTexture(currentTexture);
            currentTexture = warpFilter.applyFaceMask(prevTexture, strokeTexture, width, height);
            prevTexture.release();
            currentTexture = copyTexture(currentTexture);
        }

        return currentTexture;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (warpFilter != null) {
            warpFilter.release();
            warpFilter = null;
        }
        if (brushFilter != null) {
            brushFilter.release();
            brushFilter = null;
        }
        if (warpParams != null) {
            warpParams.release();
            warpParams = null;
        }
        // The shared blend filter is freed only when this drawer registered it.
        if (blendFilter != null && GlResources.getOwner(blendFilter) == this) {
            GlResources.unregister(blendFilter);
            blendFilter.release();
            blendFilter = null;
        }
        if (textureManager != null) {
            textureManager.releasePool();
            textureManager = null;
        }
        // Every cached stroke mask is released before the maps are emptied.
        for (Map<Integer, GlTexture> map : brushTextures.values()) {
            if (map == null) {
                continue;
            }
            for (GlTexture tex : map.values()) {
                if (tex != null) {
                    tex.release();
                }
            }
            map.clear();
        }
        brushTextures.clear();
    }

    /**
     * Returns false for null landmarks or rect and for a zero-length stroke, leaving the cache
     * untouched; otherwise it stores a new mask and returns true.
     */
    public final boolean drawBrushStroke(int segmentId, int targetFaceIndex, float[] landmarks, float[] faceRect, PointF fromTexCoord, PointF toTexCoord, float brushWidth) {
        if (landmarks == null || faceRect == null) {
            return false;
        }
        float[] clonedLandmarks = landmarks.clone();
        float[] clonedRect = faceRect.clone();
        // Each rect x value v becomes 0.5 + 0.5v. With rect x values -0.4 and 0.4 and inWidth
        // 1000, faceLeft is 0.3, faceRight is 0.7 and maxFaceWidth is 400.
        float faceLeft = 0.5f + (0.5f * clonedRect[0]);
        float faceRight = 0.5f + (0.5f * clonedRect[2]);
        // the stroke is limited to the face width
        float maxFaceWidth = (faceRight * (float) inWidth) - (faceLeft * (float) inWidth);
        float strokeLength = PointGeometry.distanceBetween(fromTexCoord, toTexCoord);
        if (strokeLength <= 0.0f) {
            return false;
        }
        Size textureSize = new Size(inWidth, inHeight);
        warpParams.setLandmarks(clonedLandmarks, textureSize);
        brushFilter.setMesh(warpParams);
        brushFilter.setFrameBuffer(textureManager);
        GlTexture strokeTexture = null;
        // A missing segment map is created now, so the put at the end always has a map to write
        // into.
        Map<Integer, GlTexture> strokeMap = brushTextures.get(segmentId);
        if (strokeMap != null) {
            strokeTexture = strokeMap.get(targetFaceIndex);
        } else {
            strokeMap = new HashMap<>();
            brushTextures.put(segmentId, strokeMap);
        }
        // The first render draws on top of the cached mask, which is released only after the whole
        // stroke is done.
        brushFilter.setSrcTexture(strokeTexture);
        PointF endPoint = toTexCoord;
        float strokeStepCount;
        // A longer stroke has its end moved along the line to the face width; the step count is
        // twice the length divided by the brush width.
        if (strokeLength > maxFaceWidth) {
            endPoint = PointGeometry.lerpPoints(fromTexCoord, toTexCoord, maxFaceWidth / strokeLength);
            strokeLength = maxFaceWidth;
            strokeStepCount = (maxFaceWidth * 2.0f) / brushWidth;
        } else {
            strokeStepCount = (strokeLength * 2.0f) / brushWidth;
        }
        GlTexture curTexture = null;
        PointF nextFromPoint = fromTexCoord;
        PointF tempPoint = null;
        if (strokeStepCount >= 1.0f) {
            // draw the stroke in steps of half the brush width, each step on top of the previous result
            for (int step = 1; step < strokeStepCount; step++) {
                // Example: length 110 with brush 40 gives 5.5 steps. The loop draws to fractions
                // 0.18, 0.36, 0.55, 0.73 and 0.91, and the remainder below reaches 1.0, the end
                // point.
                tempPoint = PointGeometry.lerpPoints(fromTexCoord, endPoint, (brushWidth * step) / (2.0f * strokeLength));
                // Each render reads the previous step's texture as its source, so that texture is
                // released only after the new one exists.
                GlTexture stepTexture = brushFilter.render(nextFromPoint, tempPoint, brushWidth, textureSize);
                if (curTexture != null) {
                    curTexture.release();
                }
                brushFilter.setSrcTexture(stepTexture);
                curTexture = stepTexture;
                nextFromPoint = tempPoint;
            }
            if (tempPoint != null && strokeStepCount > Math.floor(strokeStepCount)) {
                PointF tempPoint2 = PointGeometry.lerpPoints(fromTexCoord, endPoint, (strokeStepCount * brushWidth) / (2.0f * strokeLength));
                GlTexture remainingTexture = brushFilter.render(nextFromPoint, tempPoint2, brushWidth, textureSize);
                if (curTexture != null) {
                    curTexture.release();
                }
                curTexture = remainingTexture;
            }
        } else {
            // A stroke shorter than half the brush width is drawn in a single render.
            curTexture = brushFilter.render(fromTexCoord, endPoint, brushWidth, textureSize);
        }
        if (strokeTexture != null) {
            strokeTexture.release();
        }
        strokeMap.put(targetFaceIndex, curTexture);
        return true;
    }

    /**
     * Both cache changes run on the worker rather than through postToGlThread.
     */
    public void queueRemoveBrushTexture(int segmentId, int targetFaceIndex) {
        postToWorker(() -> removeBrushTexture(segmentId, targetFaceIndex));
    }

    public void queueClearBrushTextures(int segmentId) {
        postToWorker(() -> clearBrushTextures(segmentId));
    }

    /**
     * Builds an array sized by DetectUtils.getTargetWidth and indexed by target face index. It
     * stays all null when the filter is disabled or no segments cover timeUs.
     */
    public SlimFaceFilter2.SlimParams[] getBeautyParams(long timeUs) {
        int maxFaceCount = DetectUtils.getTargetWidth();
        SlimFaceFilter2.SlimParams[] result = new SlimFaceFilter2.SlimParams[maxFaceCount];
        if (!enabled) {
            return result;
        }
        // A local list is used, so the segments field that process uses is left untouched.
        List<EditSegment<SlimFaceInfo>> containTimeSegments = new ArrayList<>();
        SegmentPool.getInstance().getContainTimeSlimFaceSegment(containTimeSegments, timeUs);
        if (containTimeSegments.isEmpty()) {
            return result;
        }
        for (EditSegment<SlimFaceInfo> containTimeSegment : containTimeSegments) {
            if (containTimeSegment == null || containTimeSegment.editInfo == null) {
                continue;
            }
            int i = containTimeSegment.editInfo.targetIndex;
            // A target index beyond the array trips the assertion and is otherwise skipped.
            if (i >= maxFaceCount) {
                Assertions.assertTrue(false);
            } else {
                SlimFaceFilter2.SlimParams params = new SlimFaceFilter2.SlimParams();
                params.smoothIntensity = containTimeSegment.editInfo.smoothIntensity;
                params.highlightIntensity = containTimeSegment.editInfo.highlightIntensity;
                params.matteIntensity = containTimeSegment.editInfo.matteIntensity;
                params.acneIntensity = containTimeSegment.editInfo.acneIntensity;
                params.nasolabialIntensity = containTimeSegment.editInfo.wrinkleIntensity;
                // faceIndex receives the segment id, and nasolabialIntensity is taken from
                // wrinkleIntensity.
                params.faceIndex = containTimeSegment.id;
                params.manualBeautyMap.clear();
                params.manualBeautyMap.put(0, containTimeSegment.editInfo.getManualBeautyInfo(0));
                params.manualBeautyMap.put(1, containTimeSegment.editInfo.getManualBeautyInfo(1));
                params.manualBeautyMap.put(2, containTimeSegment.editInfo.getManualBeautyInfo(2));
                params.manualBeautyMap.put(3, containTimeSegment.editInfo.getManualBeautyInfo(3));
                params.manualBeautyMap.put(4, containTimeSegment.editInfo.getManualBeautyInfo(4));
                // When two segments share a target index, the later one in the list overwrites the
                // earlier.
                result[i] = params;
            }
        }
        return result;
    }

}

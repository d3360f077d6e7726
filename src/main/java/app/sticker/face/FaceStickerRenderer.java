/*
 * Draws a sticker on each tracked face and composites the result over the input frame through
 * offscreen framebuffers. For each face, render converts its landmarks to pixels and draws the
 * sticker on a rotated quad. The quad is sized from the distance between landmarks 104 and 105 and
 * centered on landmark 43, and each face's sticker is accumulated into one target. Render also
 * crops the face copy along a line through landmark 43, feather-blurs it at reduced size and
 * accumulates it as a mask. Both layers are then merged and drawn over the frame, and the
 * smoothing map carries sizes across frames until release.
 */
package app.sticker.face;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.weltetec.xt.effect.bean.EffectSticker;

import app.gl.TextureFramebuffer;
import app.gl.GlUtil;
import app.effect.pipeline.EffectPipeline;
import app.filter.sticker.StickerMaskCropFilter;
import app.filter2.feather.FeatherBlurFilter;

import java.util.HashMap;
import java.util.Map;

public class FaceStickerRenderer {
    public StickerMaskCropFilter warpFilter;
    public TextureFramebuffer accumTarget;
    public TextureFramebuffer maskTarget;
    /**
     * Keyed by "38_2" plus the face index, so each face keeps its last smoothed 104-105 distance
     * from one frame to the next.
     */
    public Map<String, Float> smoothedValues = new HashMap<>();
    public Matrix transform = new Matrix();

    public int render(int frameId, int texId, int faceTexId, int outW, int outH, EffectSticker sticker, EffectPipeline libs, TextureFramebuffer output) {
        if (sticker.faceLandmarks == null || sticker.segmentPath == null) return frameId;
        ensureTargets();
        // The face texture is copied into lookup 1 once, before the loop; its id, faceBak, is what
        // every face's crop reads below.
        TextureFramebuffer face = libs.getOrCreateLookup(1);
        face.setup(outW, outH);
        GLES20.glViewport(0, 0, outW, outH);
        libs.getShowFilter().drawTexture(faceTexId, GlUtil.colorMatrixIdentity, null);
        face.restoreFramebuffer();
        int faceBak = face.getTextureId();
        float[] landmark = new float[212];
        for (int i = 0; i < sticker.faceLandmarks.length / 212; i++) {
            // skip the leading value and a 4-value header per face
            System.arraycopy(sticker.faceLandmarks, (i + 1) * 4 + 1 + i * 212, landmark, 0, 212);
            // Rewrites the record in place from -1..1 into pixels; every helper below expects
            // pixel coordinates.
            toPixelSpace(landmark, outW, outH);
            float[] vertex = computeQuad(i, landmark, outW, outH, sticker.width, sticker.height);
            libs.getFaceStickerRenderer().setVertexCoords(vertex);
            TextureFramebuffer faceMask = libs.getOrCreateLookup(0);
            faceMask.setup(outW, outH);
            GLES20.glViewport(0, 0, outW, outH);
            libs.getFaceStickerRenderer().draw(texId, true, true);
            faceMask.restoreFramebuffer();
            int maskId = faceMask.getTextureId();
            accumTarget.setup(outW, outH);
            GLES20.glViewport(0, 0, outW, outH);
            // Clearing only for the first face lets later faces draw on top of earlier ones
            // instead of erasing them.
            if (i == 0) {
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            libs.getShowFilter().drawWithOptions(maskId, null, null, false, true);
            accumTarget.restoreFramebuffer();
            float angle = faceAngle(landmark, outW, outH);
            PointF pivot = landmarkAt(landmark, 43);
            // Together slope and yInt give the line through landmark 43 at the face angle, in a
            // frame whose y grows up from the bottom edge (y' = outH - y), hence the negated
            // angle: slope * pivot.x + yInt equals outH - pivot.y.
            float slope = (float) Math.tan(-angle);
            float yInt = (float) outH - pivot.y - pivot.x * slope;
            TextureFramebuffer warped = libs.getOrCreateLookup(2);
            warped.setup(outW, outH);
            GLES20.glViewport(0, 0, outW, outH);
            warpFilter.applyMaskCrop(maskId, faceBak, slope, yInt, new float[]{outW, outH});
            warped.restoreFramebuffer();
            int warpedId = warped.getTextureId();
            // blur at a reduced size, 500 px on the longer side
            int bW = 500, bH = 500;
            // Example: 1920x1080 gives aspect 1.78 and a 500x281 target; 1080x1920 gives 281x500.
            float aspect = (float) outW / outH;
            if (aspect >= 1.0f) {
                bH = (int) (bW / aspect);
            } else {
                bW = (int) (bH * aspect);
            }
            PointF anchor = landmarkPoint(landmark, 104, outW, outH);
            PointF anchor2 = landmarkPoint(landmark, 105, outW, outH);
            float distance = (float) Math.sqrt(Math.pow(anchor2.x - anchor.x, 2) + Math.pow(anchor2.y - anchor.y, 2));
            // outW cancels, leaving min(5.5 * smoothed + 0.2, 1), so smoothed 0.1 gives 0.75.
            // computeQuad just stored a value under the same key from the same distance, so this
            // returns it when they are within 20% and moves halfway toward the distance otherwise.
            float blurScale = (float) Math.min(smooth("38_2" + i, distance) * outW * 5.5f / outW + 0.2, 1.0);
            // Lookup 0 is set up again here; maskId was already used by the accumulate and crop
            // draws above.
            TextureFramebuffer blured = libs.getOrCreateLookup(0);
            blured.setup(bW, bH);
            GLES20.glViewport(0, 0, bW, bH);
            FeatherBlurFilter stickerEffect = libs.getFeatherBlurFilter();
            // Both offsets are blurScale texels of the reduced target's height, e.g. 0.75 / 281.
            stickerEffect.drawFeatherBlur(warpedId, (1.0f / bH) * blurScale, (1.0f / bH) * blurScale);
            blured.restoreFramebuffer();
            int mask3Id = blured.getTextureId();
            maskTarget.setup(outW, outH);
            GLES20.glViewport(0, 0, outW, outH);
            if (i == 0) {
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
            libs.getShowFilter().drawWithOptions(mask3Id, null, null, false, true);
            maskTarget.restoreFramebuffer();
        }
        if (accumTarget.getTextureId() == -1 || maskTarget.getTextureId() == -1) {
            return frameId;
        }
        // Lookup 1 is reused for the merge; the face copy it held is no longer needed once the
        // loop ends.
        int blendedId = blendLayers(accumTarget.getTextureId(), maskTarget.getTextureId(), outW, outH, libs);
        output.setup(outW, outH);
        GLES20.glViewport(0, 0, outW, outH);
        libs.getShowFilter().drawWithOptions(frameId, null, null, true, true);
        libs.getShowFilter().drawWithOptions(blendedId, null, null, false, true);
        output.restoreFramebuffer();
        return output.getTextureId();
    }

    public final int blendLayers(int id1, int id2, int outW, int outH, EffectPipeline libs) {
        TextureFramebuffer blend = libs.getOrCreateLookup(1);
        blend.setup(outW, outH);
        GLES20.glViewport(0, 0, outW, outH);
        libs.getStickerMaskFilter().renderMaskMerge(id2, id1);
        blend.restoreFramebuffer();
        return blend.getTextureId();
    }

    public final float faceAngle(float[] landmark, int width, int height) {
        PointF leftTop = landmarkAt(landmark, 32);
        PointF leftBottom = landmarkAt(landmark, 0);
        return (float) Math.atan2(leftTop.y - leftBottom.y, leftTop.x - leftBottom.x);
    }

    /**
     * The first value for a key is stored as is; later values within 20% of the stored one are
     * ignored, and larger jumps move halfway. Example: stored 0.10 with input 0.11 keeps 0.10,
     * while input 0.15 yields and stores 0.125.
     */
    public final float smooth(String key, float value) {
        float previous = -1.0f;
        if (smoothedValues.containsKey(key)) {
            previous = smoothedValues.get(key);
        }
        if (!(previous < 0.0f)) {
            float ratio = value / previous;
            if (ratio > 1.2f || ratio < 0.8f) {
                value = (previous + value) / 2.0f;
            } else {
                value = previous;
            }
        }
        smoothedValues.put(key, value);
        return value;
    }

    public final PointF landmarkPoint(float[] landmark, int idx, int width, int height) {
        int b = idx * 2;
        return new PointF(landmark[b] / (float) width, landmark[b + 1] / (float) height);
    }

    public final PointF landmarkAt(float[] landmark, int idx) {
        int b = idx * 2;
        return new PointF(landmark[b], landmark[b + 1]);
    }

    /**
     * Builds a rectW by rectH box around a pixel point, rotates its four corners about the box
     * center by rotAngle radians, and scales them to -1..1 around the frame center without
     * flipping y. Example: a 200-wide box centered at x 500 in a 1000-wide frame spans -0.2..0.2.
     */
    public float[] buildRotatedRect(PointF center, float rectW, float rectH, float outW, float outH, float rotAngle) {
        float[] rect = new float[]{center.x - rectW / 2.0f, center.y - rectH / 2.0f, center.x + rectW / 2.0f, center.y + rectH / 2.0f};
        float x2 = rect[0] - (outW / 2.0f);
        float x1 = rect[2] - (outW / 2.0f);
        float y2 = rect[1] - (outH / 2.0f);
        float y1 = rect[3] - (outH / 2.0f);
        float[] result = new float[]{x2, y2, x1, y2, x1, y1, x2, y1};
        PointF pivot = new PointF((x2 + x1) / 2.0f, (y1 + y2) / 2.0f);
        result = rotatePoints(rotAngle, result, pivot);
        for (int i = 0; i < result.length; i++) {
            if (i % 2 == 0) {
                result[i] = result[i] / (outW / 2.0f);
            } else {
                result[i] = result[i] / (outH / 2.0f);
            }
        }
        return result;
    }

    /**
     * Creates the targets and crop filter on first use, so render works again after release has
     * nulled them.
     */
    public void ensureTargets() {
        if (accumTarget == null) accumTarget = new TextureFramebuffer();
        if (maskTarget == null) maskTarget = new TextureFramebuffer();
        if (warpFilter == null) warpFilter = new StickerMaskCropFilter();
    }

    public void release() {
        smoothedValues.clear();
        if (accumTarget != null) {
            accumTarget.release();
            accumTarget = null;
        }
        if (maskTarget != null) {
            maskTarget.release();
            maskTarget = null;
        }
        if (warpFilter != null) {
            warpFilter.release();
            warpFilter = null;
        }
    }

    /**
     * With width 1080, x -1 becomes 0, 0 becomes 540 and 0.5 becomes 810.
     */
    public final void toPixelSpace(float[] landmark, int width, int height) {
        for (int j = 0; j < landmark.length / 2; j++) {
            landmark[j * 2] = (float) width / 2 + landmark[j * 2] * width / 2;
            landmark[j * 2 + 1] = (float) height / 2 + landmark[j * 2 + 1] * height / 2;
        }
    }

    public final float[] rotatePoints(float angle, float[] points, PointF pivot) {
        transform.reset();
        transform.postRotate((float) Math.toDegrees(angle), pivot.x, pivot.y);
        transform.mapPoints(points);
        return points;
    }

    /**
     * Width is the smoothed distance times outW times 5.5, and height keeps the asset's aspect.
     * Example: 0.05 with outW 1080 gives 297 px, and a 400x200 asset makes it 148.5 px tall.
     */
    public float[] computeQuad(int i, float[] landmark, int outW, int outH, int assetW, int assetH) {
        PointF anchor = landmarkPoint(landmark, 104, outW, outH);
        PointF anchor2 = landmarkPoint(landmark, 105, outW, outH);
        float rotation = faceAngle(landmark, outW, outH);
        float distance = (float) Math.sqrt(Math.pow(anchor2.x - anchor.x, 2) + Math.pow(anchor2.y - anchor.y, 2));
        float normalized = smooth("38_2" + i, distance);
        float scale = normalized * outW * 5.5f;
        PointF forehead = landmarkAt(landmark, 43);
        PointF targetCenter = new PointF(forehead.x, forehead.y);
        return buildRotatedRect(targetCenter, scale, scale / ((float) assetW / (float) assetH), outW, outH, rotation);
    }
}

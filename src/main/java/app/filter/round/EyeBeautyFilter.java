/*
 * Retouches eyes (brightening, detail, whitening and colour) on GL textures for each detected
 * face, using landmark arrays from DetectData and settings from RoundPool. process picks one of
 * two paths. In manual mode it applies a single brighten pass from a RoundBeautyInfo. Otherwise it
 * runs applyAutoEyes, which builds per-face masks with Canvas paths and OpenCV morphology, then
 * applyManualEyeInfo. Masks, bounds and scales are cached per face index in concurrent maps until
 * clearCaches runs on resize or reset. The filter fields and textureManager are set by
 * ensureFilters, which must run before any pass draws. Each pass retains its input and releases
 * the texture it replaces, so callers release their own reference afterwards.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundEyesInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.util.BitmapUtil;

import app.beauty.face2.QuadFilter;
import app.eye.retouch.EyeDetailFilter;
import app.eye.retouch.EyeMaskFilter;
import app.eye.retouch.EyeRetouchProcessor;
import app.eye.retouch.EyeWhitenFilter;
import app.face.contour.FaceAlignUtil;
import app.face.contour.PointGeometry;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import app.util.FaceRectUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Intermediate textures come from textureManager. Mask textures are built lazily by the mask
 * getters, kept in the id maps keyed by face index, and deleted only through clearCaches.
 */
public class EyeBeautyFilter extends BaseFilter {
    /**
     * Holds a copy of the auto-processed frame. When hasCachedFrame is set, process draws this
     * copy instead of rerunning applyAutoEyes.
     */
    public GlTexture glTexture;
    public QuadFilter quadFilter;
    public ShowFilter showFilter;
    public EyeMaskFilter eyeMaskFilter;
    public EyeDetailFilter eyeDetailFilter;
    public EyeWhitenFilter eyeWhitenFilter;
    public EyeRetouchProcessor eyeRetouchProcessor;
    public TextureManager textureManager;
    /**
     * When true, process reuses glTexture if it exists, or stores a fresh copy of the auto result
     * into it. resetState sets it back to false.
     */
    public boolean hasCachedFrame = false;
    /**
     * A positive id makes process draw this texture, with a Y flip, as the starting frame.
     * resetState deletes it and stores -1.
     */
    public int lutTextureId = -1;
    /**
     * Mask texture ids used by the manual passes. Each pass runs only when its id is above zero.
     * resetIds sets all four back to -1.
     */
    public int brightenTextureId = -1;
    public int detailsTextureId = -1;
    public int whitenTextureId = -1;
    public int colorTextureId = -1;
    /**
     * Key of the RoundEyesInfo in RoundPool. A negative value makes process return the input
     * unchanged outside manual mode.
     */
    public int eyesInfoId = -1;
    /**
     * In manual mode this is the RoundPool key for a RoundBeautyInfo. Otherwise it selects a
     * ManualInfo through findManualInfo, and a negative value skips the manual passes.
     */
    public int manualEyeIndex = -1;
    public boolean autoEnabled = true;
    /**
     * Fixed at construction. It decides once for the life of the filter whether process takes the
     * manual-only branch.
     */
    public final boolean manualMode;

    /**
     * Each map links a face index to a GL texture id. A missing entry or 0 means the mask has not
     * been built yet. innerEyeBlurMaskIds is filled by getOuterEyeMask.
     */
    public ConcurrentHashMap<Integer, Integer> innerEyeMaskIds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Integer> innerEyeBlurMaskIds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Integer> mouthMaskIds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Integer> mouthHoleMaskIds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Integer> faceMaskIds = new ConcurrentHashMap<>();

    /**
     * Mean landmark distances in pixels, filled by getInnerEyeScale (lower) and getRightEyeScale
     * (upper). A NaN entry is recomputed.
     */
    public ConcurrentHashMap<Integer, Float> lowerContourDistances = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, Float> upperContourDistances = new ConcurrentHashMap<>();
    /**
     * Padded pixel bounding boxes per face index. An empty rect is recomputed on the next request.
     */
    public ConcurrentHashMap<Integer, RectF> innerEyeBounds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, RectF> rightEyeBounds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, RectF> outerEyeBounds = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, RectF> mouthBounds = new ConcurrentHashMap<>();

    /**
     * Landmark indices into a faceGroup array, where each point takes two floats (x, y). The inner
     * and right lists hold 19 entries each; the outer and mouth lists hold 22 each.
     */
    public final int[] innerEyeIndices = new int[]{240,241,242,243,244,245,246,247,248,249,250,251,252,253,254,255,256,257,258}; // 左眼
    public final int[] outerEyeIndices = new int[]{132,133,134,135,136,137,138,139,140,141,142,143,144,145,146,147,148,149,150,151,152,153};
    public final int[] rightEyeIndices = new int[]{260,261,262,263,264,265,266,267,268,269,270,271,272,273,274,275,276,277,278}; // 右眼
    public final int[] mouthIndices = new int[]{154,155,156,157,158,159,160,161,162,163,164,165,166,167,168,169,170,171,172,173,174,175};

    public EyeBeautyFilter(RenderContext renderContext, boolean manualMode) {
        super(renderContext);
        this.manualMode = manualMode;
    }

    //--------------------------------------------------------------------//

    private void storeEyeIndex(int index) {
        // Runs on the worker posted to by setManualEyeIndex, and only stores the index.
        manualEyeIndex = index;
    }

    /**
     * Runs on the GL thread posted to by setEyeIndex. It creates any missing filters before
     * storing the index.
     */
    private void applyEyeIndex(int newIndex) {
        ensureFilters();
        manualEyeIndex = newIndex;
    }

    /**
     * Maps a point given in unit coordinates into rect, with no Y flip and no image scaling. For
     * example, rect left 0.2 and width 0.4 with x 0.5 gives 0.2 + 0.5 × 0.4 = 0.4.
     */
    public final PointF normalizedPoint(float[] pts, int idx, RectF rect) {
        int ofs = idx * 2;
        float x = rect.left + pts[ofs] * rect.width();
        float y = rect.top + pts[ofs + 1] * rect.height();
        return new PointF(x, y);
    }

    /**
     * Caches the pixel box of rightEyeIndices, grown by 16 pixels on every side. For example, x
     * from 100 to 140 becomes 84 to 156. It returns the map entry, which is the cached instance.
     */
    public final RectF getRightEyeBounds(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        RectF rect = rightEyeBounds.get(faceIndex);
        if (rect == null || rect.isEmpty()) {
            rect = computeBounds(faceGroup, rightEyeIndices, faceRect, size);
            rect.inset(-16, -16);
            rightEyeBounds.put(faceIndex, rect);
        }
        return rightEyeBounds.get(faceIndex);
    }

    /**
     * Mean pixel distance from landmark 279 to landmarks 260 through 278, which are 19 points,
     * hence the division by 19. If every point lies 10 pixels away, the result is 10. The mask
     * code uses this value to size erosion and dilation.
     */
    public final Float getRightEyeScale(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Float result = upperContourDistances.get(faceIndex);
        if (result == null || result.isNaN()) {
            PointF center = landmarkToScreen(faceGroup, 279, faceRect, size);
            float sum = 0f;
            for (int i = 260; i <= 278; i++) {
                PointF pt = landmarkToScreen(faceGroup, i, faceRect, size);
                sum += PointGeometry.distanceBetween(center, pt);
            }
            result = sum / 19f;
            upperContourDistances.put(faceIndex, result);
        }
        return upperContourDistances.get(faceIndex);
    }

    /**
     * Builds and caches a soft mask the size of the right-eye bounds. It fills in white, on black,
     * only the area where the mouthIndices polygon and the rightEyeIndices polygon overlap.
     */
    public final Integer getMouthMask(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Integer texId = mouthMaskIds.get(faceIndex);
        if (texId != null && texId != 0) {
            return texId;
        }
        RectF rect = getRightEyeBounds(faceIndex, faceGroup, faceRect, size);
        Float scale = getRightEyeScale(faceIndex, faceGroup, faceRect, size);
        if (Objects.isNull(rect) || Objects.isNull(scale)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Path mouthPath = buildEyePath(faceGroup, faceRect, mouthIndices, rect, size);
        Path rightEyePath = buildEyePath(faceGroup, faceRect, rightEyeIndices, rect, size);
        // INTERSECT leaves mouthPath holding only the overlap of the two shapes.
        mouthPath.op(rightEyePath, Path.Op.INTERSECT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mouthPath, paint);
        Mat maskMat = new Mat();
        // The final flag un-premultiplies alpha, so the Mat holds plain RGBA values.
        Utils.bitmapToMat(bitmap, maskMat, true);
        Mat ele = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new org.opencv.core.Size(3, 3));
        // The erosion count grows with the scale. For example, a scale of 25 gives round(3.0) = 3
        // passes of the 3×3 rectangle, which shrinks the white area by about 3 pixels per side.
        // The blur that follows then uses a 7×7 kernel with sigma 1.0.
        int iteration = (int) Math.round(scale * 0.12D);
        Imgproc.erode(maskMat, maskMat, ele, new Point(-1, -1), iteration);
        // Using 2·iteration+1 keeps the kernel odd, as GaussianBlur requires.
        Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(2 * iteration + 1, 2 * iteration + 1), iteration / 3.0f);
        Bitmap blurBitmap = Bitmap.createBitmap(maskMat.width(), maskMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(maskMat, blurBitmap);
        // The source bitmap is recycled before the upload, and the blurred one right after it.
        // Only the GL texture id survives in the map.
        BitmapUtil.recycleBitmap(bitmap);
        texId = GlUtil.loadTexture(blurBitmap);
        BitmapUtil.recycleBitmap(blurBitmap);
        mouthMaskIds.put(faceIndex, texId);
        return mouthMaskIds.get(faceIndex);
    }

    /**
     * Same padding and caching as getRightEyeBounds, but over mouthIndices.
     */
    public final RectF getMouthBounds(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        RectF rect = mouthBounds.get(faceIndex);
        if (rect == null || rect.isEmpty()) {
            rect = computeBounds(faceGroup, mouthIndices, faceRect, size);
            rect.inset(-16, -16);
            mouthBounds.put(faceIndex, rect);
        }
        return mouthBounds.get(faceIndex);
    }

    /**
     * Caches a mask the size of the mouth bounds. It covers the mouthIndices polygon minus its
     * overlap with the rightEyeIndices polygon. There is no erosion, and the edge is softened with
     * a fixed 11×11 blur at sigma 5.5.
     */
    public final Integer getMouthHoleMask(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Integer texId = mouthHoleMaskIds.get(faceIndex);
        if (texId != null && texId != 0) {
            return texId;
        }
        RectF rect = getMouthBounds(faceIndex, faceGroup, faceRect, size);
        if (Objects.isNull(rect)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        final Path mouthPath = buildEyePath(faceGroup, faceRect, mouthIndices, rect, size);
        final Path rightEyePath = buildEyePath(faceGroup, faceRect, rightEyeIndices, rect, size);
        paint.setStyle(Paint.Style.FILL);
        // DIFFERENCE removes the right-eye polygon from mouthPath, the complement of the INTERSECT
        // used in getMouthMask.
        mouthPath.op(rightEyePath, Path.Op.DIFFERENCE);
        canvas.drawPath(mouthPath, paint);
        Mat maskMat = new Mat();
        Utils.bitmapToMat(bitmap, maskMat, true);
        int iteration = 11;
        Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(iteration, iteration), iteration / 2.0f);
        Bitmap blurBitmap = Bitmap.createBitmap(maskMat.width(), maskMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(maskMat, blurBitmap);
        BitmapUtil.recycleBitmap(bitmap);
        texId = GlUtil.loadTexture(blurBitmap);
        BitmapUtil.recycleBitmap(blurBitmap);
        mouthHoleMaskIds.put(faceIndex, texId);
        return mouthHoleMaskIds.get(faceIndex);
    }

    /**
     * Rejects null, which the mask getters return when bounds or scale are missing, and -1.
     */
    public final boolean isValidMask(Integer maskTexId) {
        return maskTexId != null && maskTexId != -1;
    }

    /**
     * Creates only the filters that are still null, so repeated calls are cheap. textureManager is
     * fetched again on every call.
     */
    public final void ensureFilters() {
        if (quadFilter == null) {
            quadFilter = new QuadFilter();
        }
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
        if (eyeMaskFilter == null) {
            eyeMaskFilter = new EyeMaskFilter();
        }
        if (eyeDetailFilter == null) {
            eyeDetailFilter = new EyeDetailFilter();
        }
        if (eyeWhitenFilter == null) {
            eyeWhitenFilter = new EyeWhitenFilter();
        }
        if (eyeRetouchProcessor == null) {
            eyeRetouchProcessor = new EyeRetouchProcessor();
        }
        textureManager = GlResources.getTextureManager();
    }

    public final boolean isLeftEyeOpen(float[] faceGroup, RectF faceRect) {
        // 72、73 两点距离的 6 倍与 104、105 两点距离之比大于 0.1 时视为睁眼
        final PointF upperPoint = normalizedPoint(faceGroup, 72, faceRect);
        // Works in face-rect coordinates through normalizedPoint rather than pixels. For example,
        // an opening of 0.01 and a width of 0.5 give 0.06 / 0.5 = 0.12, which counts as open. A
        // zero width with a nonzero opening divides to infinity and counts as open. Zero for both
        // gives NaN, which fails the comparison.
        final PointF lowerPoint = normalizedPoint(faceGroup, 73, faceRect);
        final float distance = (float) Math.sqrt(Math.pow(upperPoint.x - lowerPoint.x, 2) + Math.pow(upperPoint.y - lowerPoint.y, 2));
        final PointF leftCorner = normalizedPoint(faceGroup, 104, faceRect);
        final PointF rightCorner = normalizedPoint(faceGroup, 105, faceRect);
        final float eyeWidth = (float) Math.sqrt(Math.pow(rightCorner.x - leftCorner.x, 2) + Math.pow(rightCorner.y - leftCorner.y, 2));
        final float eyeAspectRatio = (6 * distance) / eyeWidth;
        return eyeAspectRatio > 0.1;
    }

    public final boolean isRightEyeOpen(float[] faceGroup, RectF faceRect) {
        // 75、76 两点距离的 6 倍与 104、105 两点距离之比大于 0.1 时视为睁眼
        final PointF upperPoint = normalizedPoint(faceGroup, 75, faceRect);
        // Uses the same 104–105 width as the left-eye check, so both eyes are judged against one
        // reference length.
        final PointF lowerPoint = normalizedPoint(faceGroup, 76, faceRect);
        final float distance = (float) Math.sqrt(Math.pow(upperPoint.x - lowerPoint.x, 2) + Math.pow(upperPoint.y - lowerPoint.y, 2));
        final PointF leftCorner = normalizedPoint(faceGroup, 104, faceRect);
        final PointF rightCorner = normalizedPoint(faceGroup, 105, faceRect);
        final float eyeWidth = (float) Math.sqrt(Math.pow(rightCorner.x - leftCorner.x, 2) + Math.pow(rightCorner.y - leftCorner.y, 2));
        final float eyeAspectRatio = (6 * distance) / eyeWidth;
        return eyeAspectRatio > 0.1;
    }

    //--------------------------------------------------------------------//

    public final GlTexture applyManualEyes(GlTexture current, int width, int height, RoundBeautyInfo.RoundEyesManualInfo info) {
        // Retains the input first, so the caller can release its own reference whatever happens
        // here. A null info returns that retained texture untouched.
        GlTexture result = current.retain();
        if (info == null) {
            return result;
        }
        // 亮眼
        if (info.brightenIntensity > 0.0f && brightenTextureId > 0) {
            // The mask rect spans the whole frame because the brighten mask texture covers the
            // full image in this path.
            eyeMaskFilter.setMaskRect(new RectF(0, 0, width, height));
            GlTexture temp = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(temp);
            // Draws into temp while it is bound as the output. The old result is released only
            // after the framebuffer is unbound, and temp takes over ownership.
            eyeMaskFilter.apply(result.textureId(), brightenTextureId, width, height, info.brightenIntensity);
            textureManager.unbindFramebuffer();
            result.release();
            result = temp;
        }
        return result;
    }

    public final GlTexture applyManualEyeInfo(GlTexture current, int width, int height, RoundEyesInfo eyesInfo) {
        // Retains first for the same reason as applyManualEyes. A negative index or a missing
        // ManualInfo returns the input unchanged.
        GlTexture result = current.retain();
        if (manualEyeIndex < 0) {
            return result;
        }
        RoundEyesInfo.ManualInfo info = eyesInfo.findManualInfo(manualEyeIndex);
        if (info == null) {
            return result;
        }
        // 亮眼
        if (info.brightenIntensity > 0.0f && brightenTextureId > 0) {
            // Brighten pass. Its output becomes the input of the detail pass.
            eyeMaskFilter.setMaskRect(new RectF(0, 0, width, height));
            GlTexture temp = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(temp);
            eyeMaskFilter.apply(result.textureId(), brightenTextureId, width, height, info.brightenIntensity);
            textureManager.unbindFramebuffer();
            result.release();
            result = temp;
        }
        // 细节
        if (info.detailsIntensity > 0.0f && detailsTextureId > 0) {
            // Detail pass. The cached detail texture is reset first, so a texture from an earlier
            // frame is not reused. processDetail returns a new texture, which replaces result.
            eyeDetailFilter.resetDetailTexture();
            eyeDetailFilter.setFramebufferPool(textureManager);
            GlTexture temp = eyeDetailFilter.processDetail(result, detailsTextureId, width, height, info.detailsIntensity);
            result.release();
            result = temp;
        }
        // 美白
        if (info.whitenIntensity > 0.0f && whitenTextureId > 0) {
            // Whiten pass. It renders through draw() into a fresh texture after setting the input,
            // mask, intensity and size.
            eyeWhitenFilter.setMaskRect(new RectF(0, 0, width, height));
            eyeWhitenFilter.setInputTexture(result.textureId());
            eyeWhitenFilter.setMaskTexture(whitenTextureId);
            eyeWhitenFilter.setIntensity(info.whitenIntensity);
            eyeWhitenFilter.setImageSize(width, height);
            GlTexture temp = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(temp);
            eyeWhitenFilter.draw();
            textureManager.unbindFramebuffer();
            result.release();
            result = temp;
        }
        // 增彩
        if (info.colorIntensity > 0.0f && colorTextureId > 0) {
            // Colour pass. It clears the processor's cache and hands it the pool before
            // processTexture returns the next texture.
            eyeRetouchProcessor.resetCache();
            eyeRetouchProcessor.setFramebufferPool(textureManager);
            GlTexture temp = eyeRetouchProcessor.processTexture(result, colorTextureId, width, height, info.colorIntensity);
            result.release();
            result = temp;
        }
        return result;
    }

    public void setManualEyeIndex(final int index) {
        // Posts to the worker, while setEyeIndex posts to the GL thread and also creates the
        // filters. The two setters write the same field from different threads.
        postToWorker(() -> storeEyeIndex(index));
    }

    public final void resetState() {
        // Deletes the LUT texture, drops the cached frame, resets the manual mask ids and clears
        // all per-face caches.
        if (lutTextureId > 0) {
            app.gl.GlUtil.deleteTexture(lutTextureId);
            lutTextureId = -1;
        }
        hasCachedFrame = false;
        if (glTexture != null) {
            glTexture.release();
            glTexture = null;
        }
        resetIds();
        clearCaches();
    }

    public final void clearCaches() {
        // Deletes every cached mask texture except the 0 placeholders, then empties all maps.
        // Bounds, scales and masks are therefore rebuilt on the next frame for the current
        // landmarks and size.
        for (Integer id : innerEyeMaskIds.values()) {
            if (id != null && id != 0) {
                GlUtil.deleteTexture(id);
            }
        }
        innerEyeMaskIds.clear();
        for (Integer id : mouthMaskIds.values()) {
            if (id != null && id != 0) {
                GlUtil.deleteTexture(id);
            }
        }
        mouthMaskIds.clear();
        for (Integer id : innerEyeBlurMaskIds.values()) {
            if (id != null && id != 0) {
                GlUtil.deleteTexture(id);
            }
        }
        innerEyeBlurMaskIds.clear();
        for (Integer id : mouthHoleMaskIds.values()) {
            if (id != null && id != 0) {
                GlUtil.deleteTexture(id);
            }
        }
        mouthHoleMaskIds.clear();
        for (Integer id : faceMaskIds.values()) {
            if (id != null && id != 0) {
                GlUtil.deleteTexture(id);
            }
        }
        faceMaskIds.clear();
        lowerContourDistances.clear();
        upperContourDistances.clear();
        innerEyeBounds.clear();
        rightEyeBounds.clear();
        outerEyeBounds.clear();
        mouthBounds.clear();
    }

    public void setBrightenTextureId(int id) {
        brightenTextureId = id;
    }

    public void setEyeIndex(final int index) {
        // Posted so that ensureFilters and the index update run on the GL thread.
        postToGlThread(() -> applyEyeIndex(index));
    }

    /**
     * Manual mode does only the brighten pass from RoundBeautyInfo. Otherwise the order is:
     * optional LUT frame, then the auto passes or the cached copy, then the manual passes. The
     * caller owns the returned texture.
     */
    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        GlTexture current = input.retain();
        if (manualMode) {
            RoundBeautyInfo info = RoundPool.getInstance().getRoundBeautyInfo(manualEyeIndex);
            if (info != null && info.roundEyesManualInfo != null) {
                GlTexture next = applyManualEyes(current, width, height, info.roundEyesManualInfo);
                current.release();
                current = next;
            }
            return current;
        }
        if (eyesInfoId < 0) {
            return current;
        }
        RoundEyesInfo eyesInfo = RoundPool.getInstance().getRoundEyesInfo(eyesInfoId);
        if (eyesInfo == null || eyesInfo.isInfosEmpty()) {
            return current;
        }
        // Replaces the working frame with lutTextureId drawn through flipYMatrix, and releases the
        // previous frame.
        if (lutTextureId > 0) {
            GlTexture temp = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(temp);
            showFilter.draw(lutTextureId, app.gl.GlUtil.flipYMatrix, null);
            textureManager.unbindFramebuffer();
            current.release();
            current = temp;
        }
        GlTexture afterAuto;
        // Cached branch: copies glTexture into a new output texture, so the auto passes are
        // skipped for this frame.
        if (hasCachedFrame && glTexture != null) {
            afterAuto = textureManager.createTextureSized(width, height);
            textureManager.bindOutput(afterAuto);
            showFilter.draw(glTexture.textureId(), null, null);
            textureManager.unbindFramebuffer();
            current.release();
        } else {
            afterAuto = applyAutoEyes(current, width, height, eyesInfo);
            current.release();
            // Reaches this point only when hasCachedFrame is set but glTexture is still null.
            // afterAuto is retained around the copy, and the matching release keeps its count
            // unchanged.
            if (hasCachedFrame) {
                afterAuto.retain();
                glTexture = textureManager.createTextureSized(width, height);
                textureManager.bindOutput(glTexture);
                showFilter.draw(afterAuto.textureId(), null, null);
                textureManager.unbindFramebuffer();
                afterAuto.release();
            }
        }
        // applyManualEyeInfo retains afterAuto itself, so the reference held here is released
        // right after.
        current = applyManualEyeInfo(afterAuto, width, height, eyesInfo);
        afterAuto.release();
        return current;
    }

    @Override
    public void setSize(int x, int y, int width, int height) {
        // Cached bounds and masks are in pixels of the size they were built for, so they are
        // cleared on every resize.
        super.setSize(x, y, width, height);
        clearCaches();
    }

    /**
     * Releases each filter and nulls it, then resetState deletes the LUT, the cached frame and the
     * mask textures.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        if (quadFilter != null) {
            quadFilter.release();
            quadFilter = null;
        }
        if (showFilter != null) {
            showFilter.release();
            showFilter = null;
        }
        if (eyeMaskFilter != null) {
            eyeMaskFilter.release();
            eyeMaskFilter = null;
        }
        if (eyeDetailFilter != null) {
            eyeDetailFilter.release();
            eyeDetailFilter = null;
        }
        if (eyeWhitenFilter != null) {
            eyeWhitenFilter.release();
            eyeWhitenFilter = null;
        }
        if (eyeRetouchProcessor != null) {
            eyeRetouchProcessor.release();
            eyeRetouchProcessor = null;
        }
        resetState();
    }

    public final GlTexture applyAutoEyes(GlTexture input, int width, int height, RoundEyesInfo eyesInfo) {
        // Loops over the AutoInfo entries, each naming a target face. An early return leaves the
        // remaining entries unprocessed and skips the cache resets at the end of the loop.
        GlTexture current = input.retain();
        if (!autoEnabled) {
            return current;
        }
        Size imageSize = new Size(width, height);
        float[] faceSegments = DetectData.segmentData.get(DetectData.currentIndex);
        // A first element above zero is required before any work is done. It is read again after
        // the detail and colour passes.
        boolean segmentEnabled = faceSegments != null && faceSegments[0] > 0.0f;
        List<RoundEyesInfo.AutoInfo> autoInfos = eyesInfo.getAutoInfos();
        if (segmentEnabled && !autoInfos.isEmpty()) {
            for (RoundEyesInfo.AutoInfo info : autoInfos) {
                int targetFaceIndex = info.targetIndex;
                float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
                boolean faceEnabled = faceData != null && faceData[0] > 0.0f;
                float[] frontAlignedFacePoints = new float[106 * 2];
                float[] rect = new float[4];
                if (faceEnabled) {
                    // The face points are copied into a fresh array on every iteration. A failed
                    // copy ends the whole auto pass.
                    if (!FaceRectUtils.copyFacePoints(faceData, info.targetIndex, frontAlignedFacePoints, rect)) {
                        return current;
                    }
                    // The aligned quad geometry feeds quadFilter, which the detail and colour
                    // passes then use as their mask blend.
                    FaceAlignUtil.AlignResult aligned = FaceAlignUtil.align(frontAlignedFacePoints, rect, width, height);
                    quadFilter.setPositionCoords(aligned.positionCoords);
                    quadFilter.setTexCoords(aligned.texCoords);
                    quadFilter.setIndices(aligned.indices);
                    if (info.detailsIntensity > 0.0f) {
                        eyeDetailFilter.setMaskBlend(quadFilter);
                        eyeDetailFilter.setFramebufferPool(textureManager);
                        GlTexture next = eyeDetailFilter.process(current, width, height, info.detailsIntensity);
                        current.release();
                        current = next;
                    }
                    if (info.colorIntensity > 0.0f) {
                        eyeRetouchProcessor.setEyeFilter(quadFilter);
                        eyeRetouchProcessor.setFramebufferPool(textureManager);
                        GlTexture next = eyeRetouchProcessor.process(current, width, height, info.colorIntensity);
                        current.release();
                        current = next;
                    }
                }
                faceSegments = DetectData.segmentData.get(DetectData.currentIndex);
                segmentEnabled = faceSegments != null && !(faceSegments[0] <= 0.0f);
                // The cast truncates. For example, a value of 2.0 with target index 2 continues,
                // while target index 3 returns.
                if (!segmentEnabled || (int) faceSegments[0] < targetFaceIndex) {
                    return current;
                }
                float[] faceGroup = new float[560];
                float[] center = new float[4];
                float[] inset = new float[4];
                if (!FaceRectUtils.copyFaceGroupWithOffsets(faceSegments, targetFaceIndex, faceGroup, center, inset)) {
                    return current;
                }
                // The inset values are clamped to the unit square, so landmarkToScreen never maps
                // them outside the image.
                RectF faceRect = toClampedRect(inset);
                // All five masks are built, or taken from the cache, before any drawing. If any
                // one is invalid, this face is skipped by returning early.
                Integer leftEyeMask = getInnerEyeMask(targetFaceIndex, faceGroup, faceRect, imageSize);
                Integer leftEyeRightEyeMask = getOuterEyeMask(targetFaceIndex, faceGroup, faceRect, imageSize);
                Integer mouthMask = getMouthMask(targetFaceIndex, faceGroup, faceRect, imageSize);
                Integer mouthHoleMask = getMouthHoleMask(targetFaceIndex, faceGroup, faceRect, imageSize);
                Integer faceMask = getFaceMask(targetFaceIndex, faceGroup, faceRect, imageSize);
                if (!isValidMask(leftEyeMask) || !isValidMask(leftEyeRightEyeMask) || !isValidMask(mouthMask) || !isValidMask(mouthHoleMask) || !isValidMask(faceMask)) {
                    return current;
                }
                // L
                boolean leftEyeOpening = isLeftEyeOpen(faceGroup, faceRect);
                // R
                boolean rightEyeOpening = isRightEyeOpen(faceGroup, faceRect);
                // next takes over the reference held by current without retaining it. Each pass
                // below releases it when it is replaced.
                GlTexture next = current;
                // 美白
                if (info.whitenIntensity > 0.0f) {
                    if (leftEyeOpening) {
                        // With the left check passing, whitening uses the outer-eye ring mask
                        // inside the outer-eye bounds.
                        eyeWhitenFilter.setMaskRect(getOuterEyeBounds(targetFaceIndex, faceGroup, faceRect, imageSize));
                        eyeWhitenFilter.setInputTexture(next.textureId());
                        eyeWhitenFilter.setMaskTexture(leftEyeRightEyeMask);
                        eyeWhitenFilter.setIntensity(info.whitenIntensity);
                        eyeWhitenFilter.setImageSize(width, height);
                        GlTexture temp = textureManager.createTextureSized(width, height);
                        textureManager.bindOutput(temp);
                        eyeWhitenFilter.draw();
                        textureManager.unbindFramebuffer();
                        next.release();
                        next = temp;
                    }
                    if (rightEyeOpening) {
                        // With the right check passing, whitening uses the mouth-hole mask inside
                        // the mouth bounds.
                        eyeWhitenFilter.setMaskRect(getMouthBounds(targetFaceIndex, faceGroup, faceRect, imageSize));
                        eyeWhitenFilter.setInputTexture(next.textureId());
                        eyeWhitenFilter.setMaskTexture(mouthHoleMask);
                        eyeWhitenFilter.setIntensity(info.whitenIntensity);
                        eyeWhitenFilter.setImageSize(width, height);
                        GlTexture temp = textureManager.createTextureSized(width, height);
                        textureManager.bindOutput(temp);
                        eyeWhitenFilter.draw();
                        textureManager.unbindFramebuffer();
                        next.release();
                        next = temp;
                    }
                }
                // 亮眼
                if (info.brightenIntensity > 0.0f) {
                    if (leftEyeOpening) {
                        // Brightening with the left check uses the eroded inner-eye mask inside
                        // the inner-eye bounds.
                        eyeMaskFilter.setMaskRect(getInnerEyeBounds(targetFaceIndex, faceGroup, faceRect, imageSize));
                        GlTexture temp = textureManager.createTextureSized(width, height);
                        textureManager.bindOutput(temp);
                        eyeMaskFilter.apply(next.textureId(), leftEyeMask, width, height, info.brightenIntensity);
                        textureManager.unbindFramebuffer();
                        next.release();
                        next = temp;
                    }
                    if (rightEyeOpening) {
                        // Brightening with the right check uses the mouth mask inside the
                        // right-eye bounds. Those are the bounds that mask was built at.
                        eyeMaskFilter.setMaskRect(getRightEyeBounds(targetFaceIndex, faceGroup, faceRect, imageSize));
                        GlTexture temp = textureManager.createTextureSized(width, height);
                        textureManager.bindOutput(temp);
                        eyeMaskFilter.apply(next.textureId(), mouthMask, width, height, info.brightenIntensity);
                        textureManager.unbindFramebuffer();
                        next.release();
                        next = temp;
                    }
                }
                current = next;
            }
            // Clears the per-frame caches of the two processors once all entries are done, so the
            // next frame starts fresh.
            eyeRetouchProcessor.resetCache();
            eyeDetailFilter.resetDetailTexture();
        }
        return current;
    }

    /**
     * Traces the listed landmarks as a closed shape, shifted by the top-left of bound into bitmap
     * coordinates. Each quadTo uses the previous point as its control point. A quadratic whose
     * control point equals its start lies on the straight segment, so the result is a polygon.
     */
    public final Path buildEyePath(float[] faceGroup, RectF faceRect, int[] mouthIndices, RectF bound, Size size) {
        Path mouthPath = new Path();
        for (int i = 0; i < mouthIndices.length; i++) {
            PointF currentPoint = landmarkToScreen(faceGroup, mouthIndices[i], faceRect, size);
            if (i == 0) {
                mouthPath.moveTo(currentPoint.x - bound.left, currentPoint.y - bound.top);
            } else {
                PointF prevPoint = landmarkToScreen(faceGroup, mouthIndices[i - 1], faceRect, size);
                float controlX = prevPoint.x;
                float controlY = prevPoint.y;
                float endX = currentPoint.x;
                float endY = currentPoint.y;
                mouthPath.quadTo(controlX - bound.left, controlY - bound.top, endX - bound.left, endY - bound.top);
            }
        }
        mouthPath.close();
        return mouthPath;
    }

    /**
     * Axis-aligned pixel box of the listed landmarks, found by taking the minimum and maximum of
     * each coordinate. For example, points (10,20) and (30,5) give left 10, top 5, right 30,
     * bottom 20.
     */
    public final RectF computeBounds(float[] indices, int[] indicesRegion, RectF faceRect, Size size) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        for (int i : indicesRegion) {
            PointF currentPoint = landmarkToScreen(indices, i, faceRect, size);
            minX = Math.min(currentPoint.x, minX);
            maxX = Math.max(currentPoint.x, maxX);
            minY = Math.min(currentPoint.y, minY);
            maxY = Math.max(currentPoint.y, maxY);
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    public void resetIds() {
        brightenTextureId = -1;
        detailsTextureId = -1;
        whitenTextureId = -1;
        colorTextureId = -1;
    }

    /**
     * Builds a whole-image mask at a reduced size fitted against 320×320. Both the outer-eye and
     * mouth polygons are filled, giving their union, then grown by dilation and softened with a
     * capped blur. The zero bound means the paths are not offset.
     */
    public final Integer getFaceMask(int faceIndex, final float[] faceGroup, final RectF faceRect, final Size originalSize) {
        Integer mask = faceMaskIds.get(faceIndex);
        if (mask == null || mask == 0) {
            Float innerEyeScale = getInnerEyeScale(faceIndex, faceGroup, faceRect, originalSize);
            Float rightEyeScale = getRightEyeScale(faceIndex, faceGroup, faceRect, originalSize);
            if (innerEyeScale == null || rightEyeScale == null) {
                return null;
            }
            org.opencv.core.Size originalSize2 = new org.opencv.core.Size(originalSize.getWidth(), originalSize.getHeight());
            org.opencv.core.Size targetSize2 = new org.opencv.core.Size(320, 320);
            org.opencv.core.Size maskSize = PointGeometry.fitAspectSize(originalSize2, new RectF(0, 0, (float) targetSize2.width, (float) targetSize2.height));
            Size buildMaskSize = new Size((int) maskSize.width, (int) maskSize.height);
            Bitmap bitmap = Bitmap.createBitmap(buildMaskSize.getWidth(), buildMaskSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            Path outerEyePath = buildEyePath(faceGroup, faceRect, outerEyeIndices, new RectF(0.0f, 0.0f, 0.0f, 0.0f), buildMaskSize);
            Path mouthPath = buildEyePath(faceGroup, faceRect, mouthIndices, new RectF(0.0f, 0.0f, 0.0f, 0.0f), buildMaskSize);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(outerEyePath, paint);
            canvas.drawPath(mouthPath, paint);
            Mat maskMat = new Mat();
            Utils.bitmapToMat(bitmap, maskMat, true);
            float scale = Math.max(rightEyeScale, innerEyeScale);
            // For example, a larger scale of 40 gives 6 dilations. The blur then uses min(6, 11) /
            // 2 = 3, which is already odd, so the kernel is 3×3 with sigma 3. A scale of 20 gives
            // 3 dilations and a radius of 1, so there is no blur.
            int iteration = (int) Math.round(0.15d * scale);
            if (iteration > 1) {
                Mat ele = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new org.opencv.core.Size(3, 3));
                Imgproc.dilate(maskMat, maskMat, ele, new Point(-1, -1), iteration);

                int smallScaleMax = 11;
                iteration = Math.min(iteration, smallScaleMax);
                int blurRadius = iteration / 2;
                if (blurRadius > 1) {
                    // An even radius drops by one, because GaussianBlur needs an odd kernel size.
                    // For example, 4 becomes 3.
                    if (blurRadius % 2 != 1) {
                        blurRadius -= 1;
                    }
                    Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(blurRadius, blurRadius), blurRadius);
                }
            }
            Bitmap blurBitmap = Bitmap.createBitmap(maskMat.width(), maskMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(maskMat, blurBitmap);
            BitmapUtil.recycleBitmap(bitmap);
            int maskTextureId = GlUtil.loadTexture(blurBitmap);
            BitmapUtil.recycleBitmap(blurBitmap);
            faceMaskIds.put(faceIndex, maskTextureId);
        }
        return faceMaskIds.get(faceIndex);
    }

    /**
     * Clamps each edge to the 0–1 range without reordering the edges. For example, (-0.1, 0.2,
     * 1.3, 0.9) becomes (0, 0.2, 1, 0.9).
     */
    public final RectF toClampedRect(float[] rectArr) {
        float left = rectArr[0];
        float top = rectArr[1];
        float right = rectArr[2];
        float bottom = rectArr[3];
        float regionLeft = Math.max(0.0f, left);
        float regionTop = Math.max(0.0f, top);
        float regionRight = Math.min(right, 1.0f);
        float regionBottom = Math.min(bottom, 1.0f);
        return new RectF(regionLeft, regionTop, regionRight, regionBottom);
    }

    /**
     * Converts a landmark to pixels and flips Y. For example, face rect (0.25, 0.25, 0.75, 0.75)
     * with point (0.5, 0.2) at size 400×800 gives x = 0.5 × 400 = 200 and y = (1 − 0.35) × 800 =
     * 520.
     */
    public final PointF landmarkToScreen(float[] faceGroup, int index, RectF faceRect, Size size) {
        int ofs = index * 2;
        float x = (faceRect.left + faceGroup[ofs] * faceRect.width()) * (float) size.getWidth();
        float y = (1.0f - (faceRect.top + faceGroup[ofs + 1] * faceRect.height())) * (float) size.getHeight();
        return new PointF(x, y);
    }

    /**
     * Same padding and caching as getRightEyeBounds, but over innerEyeIndices.
     */
    public final RectF getInnerEyeBounds(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        RectF rect = innerEyeBounds.get(faceIndex);
        if (rect == null || rect.isEmpty()) {
            rect = computeBounds(faceGroup, innerEyeIndices, faceRect, size);
            rect.inset(-16, -16);
            innerEyeBounds.put(faceIndex, rect);
        }
        return innerEyeBounds.get(faceIndex);
    }

    /**
     * Mean pixel distance from landmark 259 to landmarks 240 through 258. This counterpart of
     * getRightEyeScale sizes the erosion in getInnerEyeMask.
     */
    public final Float getInnerEyeScale(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Float result = lowerContourDistances.get(faceIndex);
        if (result == null || result.isNaN()) {
            PointF center = landmarkToScreen(faceGroup, 259, faceRect, size);
            float sum = 0f;
            for (int i = 240; i <= 258; i++) {
                PointF pt = landmarkToScreen(faceGroup, i, faceRect, size);
                sum += PointGeometry.distanceBetween(center, pt);
            }
            result = sum / 19f;
            lowerContourDistances.put(faceIndex, result);
        }
        return lowerContourDistances.get(faceIndex);
    }

    /**
     * Same steps as getMouthMask: the outer-eye polygon is intersected with the inner-eye polygon
     * inside the inner-eye bounds, then eroded and blurred by the inner-eye scale.
     */
    public final Integer getInnerEyeMask(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Integer texId = innerEyeMaskIds.get(faceIndex);
        if (texId != null && texId != 0) {
            return texId;
        }
        RectF rect = getInnerEyeBounds(faceIndex, faceGroup, faceRect, size);
        Float scale = getInnerEyeScale(faceIndex, faceGroup, faceRect, size);
        if (Objects.isNull(rect) || Objects.isNull(scale)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        Path outerEyePath = buildEyePath(faceGroup, faceRect, outerEyeIndices, rect, size);
        Path leftEyePath = buildEyePath(faceGroup, faceRect, innerEyeIndices, rect, size);
        outerEyePath.op(leftEyePath, Path.Op.INTERSECT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(outerEyePath, paint);
        Mat maskMat = new Mat();
        Utils.bitmapToMat(bitmap, maskMat, true);
        Mat ele = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new org.opencv.core.Size(3, 3));
        int iteration = (int) Math.round(scale * 0.12D);
        Imgproc.erode(maskMat, maskMat, ele, new Point(-1D, -1D), iteration);
        Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(2 * iteration + 1, 2 * iteration + 1), iteration / 3.0f);
        Bitmap blurBitmap = Bitmap.createBitmap(maskMat.width(), maskMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(maskMat, blurBitmap);
        BitmapUtil.recycleBitmap(bitmap);
        texId = GlUtil.loadTexture(blurBitmap);
        BitmapUtil.recycleBitmap(blurBitmap);
        innerEyeMaskIds.put(faceIndex, texId);
        return innerEyeMaskIds.get(faceIndex);
    }

    /**
     * Same padding and caching as getRightEyeBounds, but over outerEyeIndices.
     */
    public final RectF getOuterEyeBounds(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        RectF rect = outerEyeBounds.get(faceIndex);
        if (rect == null || rect.isEmpty()) {
            rect = computeBounds(faceGroup, outerEyeIndices, faceRect, size);
            rect.inset(-16, -16);
            outerEyeBounds.put(faceIndex, rect);
        }
        return outerEyeBounds.get(faceIndex);
    }

    /**
     * Builds a ring-shaped mask, the outer-eye polygon minus the inner-eye polygon, the size of
     * the outer-eye bounds. It uses the fixed 11×11 blur and is cached in innerEyeBlurMaskIds.
     */
    public final Integer getOuterEyeMask(int faceIndex, float[] faceGroup, RectF faceRect, Size size) {
        Integer texId = innerEyeBlurMaskIds.get(faceIndex);
        if (texId != null && texId != 0) {
            return texId;
        }
        RectF rect = getOuterEyeBounds(faceIndex, faceGroup, faceRect, size);
        if (Objects.isNull(rect)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        final Path outerEyePath = buildEyePath(faceGroup, faceRect, outerEyeIndices, rect, size);
        final Path leftEyePath = buildEyePath(faceGroup, faceRect, innerEyeIndices, rect, size);
        paint.setStyle(Paint.Style.FILL);
        outerEyePath.op(leftEyePath, Path.Op.DIFFERENCE);
        canvas.drawPath(outerEyePath, paint);
        Mat maskMat = new Mat();
        Utils.bitmapToMat(bitmap, maskMat, true);
        int iteration = 11;
        Imgproc.GaussianBlur(maskMat, maskMat, new org.opencv.core.Size(iteration, iteration), iteration / 2.0f);
        Bitmap blurBitmap = Bitmap.createBitmap(maskMat.width(), maskMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(maskMat, blurBitmap);
        BitmapUtil.recycleBitmap(bitmap);
        texId = GlUtil.loadTexture(blurBitmap);
        BitmapUtil.recycleBitmap(blurBitmap);
        innerEyeBlurMaskIds.put(faceIndex, texId);
        return innerEyeBlurMaskIds.get(faceIndex);
    }

}

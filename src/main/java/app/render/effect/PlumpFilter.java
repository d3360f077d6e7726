/*
 * Runs FacePlumpProcessor over each detected face named by the plump edit infos at the pass's
 * current time. For each face it aligns a quad to the face contour and feeds a skin segment
 * texture loaded from disk to the processor. It then runs up to three stages whose intensities
 * come from the edit info, chaining each result into the next. With caching on, the first
 * processed result is kept and returned on later frames instead of being recomputed. Filters are
 * created on the GL thread through setEnabled, and onRelease releases quadFilter and showFilter
 * only when the renderer lists this pass as their attachment.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weltetec.xt.model.video.PlumpEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.beauty.face2.QuadFilter;
import app.effect.highlight.FacePlumpProcessor;
import app.face.contour.FaceAlignUtil;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.pose.FaceResult;
import app.pose.ModelSpec;
import app.render.pipeline.RenderContext;
import app.util.FaceArrayUtils;
import app.util.GeometryUtil;
import app.video.detect.VideoDataCache;

import java.util.ArrayList;
import java.util.List;

public class PlumpFilter extends EditDrawerBase {
    public PlumpFilter(RenderContext renderer) {
        super(renderer);
    }

    /**
     * Refilled on each query and shared by process and the two adjust checks; process handles
     * every entry, each against its own targetIndex.
     */
    public final List<PlumpEditInfo> editInfos = new ArrayList<>(5);

    public FacePlumpProcessor plumpProcessor;
    public QuadFilter quadFilter;
    public ShowFilter showFilter;
    public TextureManager textureManager;

    public boolean enabled;
    public boolean cacheEnabled = false;
    public GlTexture cachedTexture = null;

    /**
     * Reads only the first info for timeUs, so a later entry that is adjusted does not make this
     * true.
     */
    public boolean hasAdjustedPlump() {
        SegmentPool.getInstance().getPlumpEditInfo(editInfos, timeUs);

        PlumpEditInfo plumpEditInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        return plumpEditInfo != null && plumpEditInfo.isAdjust();
    }

    /**
     * Same query and result as hasAdjustedPlump; both overwrite editInfos.
     */
    public boolean isPlumpAdjusted() {
        SegmentPool.getInstance().getPlumpEditInfo(editInfos, timeUs);

        PlumpEditInfo plumpEditInfo = editInfos.isEmpty() ? null : editInfos.get(0);
        return plumpEditInfo != null && plumpEditInfo.isAdjust();
    }

    /**
     * Unlike setEnabled, this writes the flag directly rather than through the GL thread.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setEnabled(boolean enabled) {
        postToGlThread(() -> applyEnabled(enabled));
    }

    @Override
    public GlTexture process(GlTexture textureIn, int viewWidth, int viewHeight) {
        if (!enabled) {
            return textureIn.retain();
        }

        // 获取特效信息
        SegmentPool.getInstance().getPlumpEditInfo(editInfos, timeUs);
        if (editInfos.isEmpty()) {
            return textureIn.retain();
        }

        FaceResult frameFace = getFaceAt(timeUs);
        if (frameFace.faceCount <= 0) {
            return textureIn.retain();
        }

        // While caching is on and a result is cached, that result is returned for every frame that
        // has edit infos and a face, whatever its timeUs. The cache is dropped on the next call
        // with caching off, or in onRelease.
        if (cacheEnabled && cachedTexture != null) {
            return cachedTexture.retain();
        }

        if (cachedTexture != null) {
            cachedTexture.release();
            cachedTexture = null;
        }

        // A missing or unreadable skin segment also passes the input through. The texture is
        // loaded once per call and shared by all faces.
        GlTexture targetTexture = loadSkinSegmentTexture();
        if (targetTexture == null) {
            return textureIn.retain();
        }

        // 处理
        ensureFilters();

        // textureOut starts as an extra reference to the input. Each stage below releases it once
        // the stage returns a new texture, so effects from all faces build on one chain.
        GlTexture textureOut = textureIn.retain();
        GlTexture nextTexture;
        // Both buffers are reused for every face and overwritten by getFace.
        float[] biggerContour = new float[212];
        float[] boundingBox = new float[4];
        for (PlumpEditInfo plumpInfo : editInfos) {
            int faceIndex = plumpInfo.targetIndex;
            // Infos whose targetIndex is past the detected face count, or whose face getFace
            // cannot supply, are skipped. Example: with faceCount 1, an info with targetIndex 1 is
            // skipped.
            if (faceIndex >= frameFace.faceCount || !frameFace.getFace(faceIndex, biggerContour, boundingBox)) {
                continue;
            }

            FaceArrayUtils.toSignedRange(biggerContour);
            FaceArrayUtils.toSignedRange(boundingBox);
            // The contour and box are converted in place before alignment, so later uses of
            // boundingBox, such as setCropRegion, see the converted values.
            FaceAlignUtil.AlignResult faceAlignResult = FaceAlignUtil.align(biggerContour, boundingBox, viewWidth, viewHeight);

            quadFilter.setBuffers(faceAlignResult);

            plumpProcessor.setSourceTexture(targetTexture);
            plumpProcessor.setRenderer(quadFilter);
            plumpProcessor.setCropRegion(boundingBox);

            boolean maxValue = false;
            boolean inverse = false;

            plumpProcessor.process(textureOut, faceIndex, viewWidth, viewHeight, maxValue, inverse);

            // Each stage runs only if one of its intensities is above zero; a zero or negative
            // value leaves that stage out.
            if (plumpInfo.foreheadIntensity > 0
                    || plumpInfo.eyebagsIntensity > 0
                    || plumpInfo.nasolabialIntensity > 0
            ) {
                // Forehead, eye-bag, nose, chin and cheek intensities are remapped through
                // GeometryUtil.lerp with their own upper values; nasolabial and corner intensities
                // go in as stored.
                float foreheadIntensity = GeometryUtil.lerp(plumpInfo.foreheadIntensity, 0.0f, 0.5f);
                float eyeBagIntensity = GeometryUtil.lerp(plumpInfo.eyebagsIntensity, 0.0f, 0.9f);
                float riseIntensity = plumpInfo.nasolabialIntensity;
                nextTexture = plumpProcessor.applyLeftToneFilter(textureOut, foreheadIntensity, eyeBagIntensity, riseIntensity);
                textureOut.release();
                textureOut = nextTexture;
            }

            if (plumpInfo.noseIntensity > 0
                    || plumpInfo.cornerIntensity > 0
                    || plumpInfo.chinIntensity > 0
            ) {
                float noseIntensity = GeometryUtil.lerp(plumpInfo.noseIntensity, 0.0f, 0.9f);
                float cornerIntensity = plumpInfo.cornerIntensity;
                float chinIntensity = GeometryUtil.lerp(plumpInfo.chinIntensity, 0.0f, 0.7f);
                nextTexture = plumpProcessor.applyRightToneFilter(textureOut, noseIntensity, cornerIntensity, chinIntensity);
                textureOut.release();
                textureOut = nextTexture;
            }

            if (plumpInfo.cheekIntensity > 0) {
                float cheekIntensity = GeometryUtil.lerp(plumpInfo.cheekIntensity, 0.0f, 0.7f);
                nextTexture = plumpProcessor.applyPlumpFilter(textureOut, cheekIntensity);
                textureOut.release();
                textureOut = nextTexture;
            }
        }

        // Released after all faces, since every face reuses the same skin texture.
        targetTexture.release();

        // With caching on, the processed frame is stored and the caller gets the input back. The
        // frame that fills the cache therefore shows unprocessed, and later frames get the cached
        // result.
        if (cacheEnabled) {
            cachedTexture = textureOut;
            textureOut = textureIn.retain();
        }

        return textureOut;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        enabled = false;
        if (plumpProcessor != null) {
            plumpProcessor.release();
            plumpProcessor = null;
        }
        // quadFilter and showFilter are detached and released only if the renderer lists this pass
        // as their attachment; otherwise the fields keep them.
        if (quadFilter != null && renderer.getAttachment(quadFilter) == this) {
            renderer.detach(quadFilter);
            quadFilter.release();
            quadFilter = null;
        }
        if (showFilter != null && renderer.getAttachment(showFilter) == this) {
            renderer.detach(showFilter);
            showFilter.release();
            showFilter = null;
        }
        if (cachedTexture != null) {
            cachedTexture.release();
            cachedTexture = null;
        }
    }

    public final void ensureFilters() {
        // Fetched first because FacePlumpProcessor takes it in its constructor; the processor is
        // built once, with the manager current at that time.
        textureManager = renderer.getPassManager();
        if (plumpProcessor == null) {
            plumpProcessor = new FacePlumpProcessor(textureManager);
        }
        if (quadFilter == null) {
            quadFilter = new QuadFilter();
        }
        if (showFilter == null) {
            showFilter = new ShowFilter();
        }
    }

    private void applyEnabled(boolean enabled) {
        ensureFilters();
        this.enabled = enabled;
    }

    /**
     * Returns null when there is no skin segment, the name is empty or decoding fails; process then
     * passes the input through. The size is cut to the input aspect ratio. For example, a 1000x1000
     * bitmap with a 1920x1080 input gives a height of (int)(1000 / 1.778) = 562, so the texture is
     * 1000x562. A ratio of exactly 1 keeps the bitmap size.
     */
    public final GlTexture loadSkinSegmentTexture() {
        ModelSpec skinSegment = VideoDataCache.getInstance().getSkinSegment(timeUs);
        if (skinSegment == null || TextUtils.isEmpty(skinSegment.name)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(skinSegment.name);
        if (bitmap == null) {
            return null;
        }
        int textureWidth = bitmap.getWidth();
        int textureHeight = bitmap.getHeight();
        float viewRatio = (float) inWidth / inHeight;
        if (viewRatio > 1.0f) {
            textureHeight = (int) (textureWidth / viewRatio);
        } else if (viewRatio < 1.0f) {
            textureWidth = (int) (textureHeight * viewRatio);
        }
        int bitmapTex = GlUtil.loadTexture(bitmap);
        // The Bitmap is recycled as soon as it is uploaded, and the upload texture is deleted once
        // drawn into the managed texture, so only targetTexture outlives this method.
        bitmap.recycle();

        GlTexture targetTexture = textureManager.createTextureSized(textureWidth, textureHeight);
        textureManager.bindOutput(targetTexture);
        showFilter.draw(bitmapTex, GlUtil.flipYMatrix, null);
        textureManager.unbindFramebuffer();
        GlUtil.deleteTexture(bitmapTex);

        return targetTexture;
    }
}

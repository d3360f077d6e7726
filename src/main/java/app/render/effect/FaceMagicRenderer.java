/*
 * Applies a face-magic preset to a video frame. process looks up the face-magic segment and edit
 * info that cover the inherited timeUs, copies the info, and sends the frame through
 * renderFaceMagic. That chain runs skin tone, face reshape, per-face beauty steps with whole-frame
 * skin tuning, per-face stereo shading, and finally a LUT and blend-image filter. Each stage draws
 * into textures taken from renderContext and returns a texture its caller owns; the caller then
 * releases the texture it passed in. Most helper filters are created lazily by ensureRenderers,
 * LUT and image textures are cached by id or name, and onRelease frees them.
 */
package app.render.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.weltetec.xt.bean.FaceMagicBean;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.bean.SkinToneBean;
import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundFaceInfo;
import com.weltetec.xt.model.image.RoundStereoInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FaceMagicEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import app.config.FilterResources;
import app.config.SkinToneManager;
import app.detect.cache.DetectUtils;
import app.pose.FaceResult;
import app.face.landmark2.FaceTracker;
import app.geometry.EditHistory;
import app.filter2.ShowFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;
import filter.render.pass.ToneCurvePipeline;
import app.beauty.face2.QuadFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.EyeShapeFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.TeethWhitener;
import app.filter.effect.ExposureIntensityFilter;
import app.beauty.mask.AcneMaskMaker;
import app.beauty.mask.FaceMaskRenderer;
import app.beauty.mask.LandmarkStore;
import app.filter.face.FaceTextureProgram;
import app.face.contour.FaceAlignUtil;
import app.face.reshape.FaceReshapeFilter;
import app.gl.effect.MakeupRenderer;
import app.filter.stereo.StereoFilter;
import app.graphics.filter.tone.LevelFilter;
import app.graphics.filter.tone.SkinToneFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.menu.FeatureGate;
import app.render.pipeline.RenderContext;
import app.sticker.face2.BlendFilter;
import app.util.FaceArrayUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;
import app.util.RectFUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceMagicRenderer extends EditDrawerBase {
    /**
     * Tracks the face-magic segments for the acne step: updateSegmentTracking feeds it the
     * segments each frame, and applyBeautyToFace asks it for a mask by segment time range and face
     * index.
     */
    public final AcneMaskMaker segmentTracker = new AcneMaskMaker();

    public boolean enabled;
    public FaceMagicEditInfo editInfo;

    /**
     * GL id of the uploaded portrait segmentation bitmap; -1 means nothing is uploaded.
     * createPortraitMask passes it back to GlUtil.loadTexture on every call, and onRelease deletes
     * it.
     */
    public int portraitTextureId = -1;
    /**
     * Skin-tone LUT texture ids, where -1 means not loaded. loadSkinToneLuts reloads all three on
     * each call, and hasSkinToneLuts needs all three to be set.
     */
    public int warmLutId = -1, coldLutId = -1, toneLutId = -1;
    public int filterLutId = -1, filterImageId = -1;
    /**
     * Names of the LUT and blend image now held in filterLutId and filterImageId. They are set to
     * null when a load fails, so the next applyFilter call loads again instead of reusing a
     * missing texture.
     */
    public String currentLutName, currentImageName;

    /**
     * Reused output list that SegmentPool refills for the current time on each process call; only
     * its first entry is rendered, and updateSegmentTracking passes the whole list on.
     */
    public final List<EditSegment<FaceMagicEditInfo>> segments = new ArrayList<>(5);
    /**
     * Reused list of edit infos for the current time. process, hasEditInfoCached and
     * hasFaceMagicEditInfo each overwrite it.
     */
    public final List<FaceMagicEditInfo> editInfos = new ArrayList<>(5);

    public ShowFilter renderHelper;
    public FaceTextureProgram blendProcessor;
    public QuadFilter faceWarper;
    public FaceMaskRenderer acneRenderer;
    public LandmarkStore acneMaskRenderer;
    public FaceMaskFilter2 highlightRenderer;
    public FaceMaskManager smoothRenderer;
    public TeethWhitener teethRenderer;
    public EyeBagFilter eyebagRenderer;
    public NasolabialFilter nasolabialRenderer;
    public SkinSmoother skinTextureRenderer;
    public LipsBrightenFilter lipsRenderer;
    public EyeShapeFilter eyesRenderer;
    public SaturationFilter warpRenderer;// saturate
    public ContrastFilter brightenRenderer;
    public ExposureFilter jawRenderer;
    public SkinRenderer2 skinRenderer;
    public FaceReshapeFilter reshapeRenderer;
    public SkinToneFilter skinToneRenderer;
    public LevelFilter lutRenderer;
    public StereoFilter faceStereoRenderer;
    public ToneCurvePipeline localAdjuster;
    /**
     * Downscaled snapshot of the frame for the local brightening step, sized snapshotWidth x
     * snapshotHeight.
     */
    public GlTexture outputTexture;
    public int snapshotWidth, snapshotHeight;
    public MakeupRenderer beautyHelper;
    /**
     * Texture pool taken from the inherited renderer in ensureRenderers. Every intermediate
     * texture in this class comes from it, and onRelease releases its pool last.
     */
    public TextureManager renderContext;

    /**
     * Created on first use by loadLutTexture; applyFilter draws with it only after filterLutId is
     * set.
     */
    public ExposureIntensityFilter filterLutRenderer;
    public BlendFilter filterImageRenderer;

    public FaceMagicRenderer(RenderContext context) {
        super(context);
    }

    /**
     * Returns a retained copy of input whenever nothing should change: the drawer is disabled, no
     * segment or edit info covers timeUs, or the preset type is TYPE_NONE. Otherwise it returns
     * the result of renderFaceMagic. Either way the caller owns one reference to the result.
     */
    @Override
    public GlTexture process(GlTexture input, int frameWidth, int frameHeight) {
        if (!enabled) {
            return input.retain();
        }
        // Called here as well as in applyEnabledState, so the helpers exist even if enabled was
        // set without that path.
        ensureRenderers();

        // Both lists are refilled for the same timeUs, so the segment and the info below describe
        // the same moment.
        SegmentPool.getInstance().getContainTimeFaceMagicSegments(segments, timeUs);
        SegmentPool.getInstance().getFaceMagicEditInfo(editInfos, timeUs);

        EditSegment<FaceMagicEditInfo> segment = segments.isEmpty() ? null : segments.get(0);
        FaceMagicEditInfo info = editInfos.isEmpty() ? null : editInfos.get(0);
        // Any missing piece falls back to the unchanged frame, so the stages below can assume a
        // segment, an info and a non-NONE bean.
        if (editInfos.isEmpty() || info == null || segment == null
                || info.faceMagicBean == null || info.faceMagicBean.type == FaceMagicBean.TYPE_NONE) {
            return input.retain();
        }

        // The later stages scale bean values in place by editInfo.intensity, and they read those
        // beans through this copy, not through the pooled info.
        editInfo = info.instanceCopy();
        // Runs before rendering so that the acne step in applyBeautyToFace looks masks up against
        // the segments fetched for this frame.
        updateSegmentTracking();

        return renderFaceMagic(input, frameWidth, frameHeight, segment, editInfo.faceMagicBean);
    }

    /**
     * Fixed stage order: skin tone, reshape, beauty, stereo, filter. Each stage's output feeds the
     * next, and the previous texture is released right after the next stage has consumed it. If no
     * face is found at timeUs, the whole chain is skipped, including the filter.
     */
    public final GlTexture renderFaceMagic(GlTexture input, int frameWidth, int frameHeight,
                                           EditSegment<FaceMagicEditInfo> segment, FaceMagicBean bean) {
        FaceResult faceMesh = getFaceAt(timeUs);
        if (faceMesh.faceCount == 0) return input.retain();

        // This extra reference is what the first release below gives back, so the caller's
        // reference to input stays intact.
        GlTexture current = input.retain();
        GlTexture toned = applySkinTone(current, frameWidth, frameHeight, bean);
        current.release();
        GlTexture reshaped = applyFaceReshape(toned, frameWidth, frameHeight, bean);
        toned.release();
        GlTexture beautified = applyBeautyToAllFaces(reshaped, frameWidth, frameHeight, faceMesh, segment, bean);
        reshaped.release();
        GlTexture stereo = applyFaceStereo(beautified, frameWidth, frameHeight, bean);
        beautified.release();
        GlTexture filtered = applyFilter(stereo, frameWidth, frameHeight, bean);
        stereo.release();

        return filtered;
    }

    /**
     * Runs applyBeautyToFace once per detected face, each pass starting from the previous pass's
     * output. It then runs applySkinTuning once over the whole frame. If there is no edit info, no
     * beauty data, or the intensity is zero or below, the retained input comes back without skin
     * tuning.
     */
    public final GlTexture applyBeautyToAllFaces(GlTexture input, int w, int h, FaceResult mesh,
                                                 EditSegment<FaceMagicEditInfo> segment, FaceMagicBean bean) {
        GlTexture processedFaces = input.retain();

        if (editInfo != null && !(editInfo.intensity <= 0f) && bean != null && bean.faceBeauty != null) {
            RoundBeautyInfo.PersonBeauty beauty = bean.faceBeauty;
            // Scales the beauty values in place by the edit intensity before any face uses them,
            // so every face and the skin tuning see the same scaled values.
            beauty.multi(editInfo.intensity);

            int count = mesh.faceCount;
            GlTexture current = processedFaces;

            for (int i = 0; i < count; i++) {
                GlTexture next = applyBeautyToFace(current, w, h, segment, bean, mesh, i);
                current.release();
                current = next;
            }

            // current is released after skin tuning because applySkinTuning takes its own
            // reference.
            processedFaces = applySkinTuning(current, bean, w, h);
            current.release();
        }

        return processedFaces;
    }

    /**
     * Applies the per-face beauty steps to one face. It builds an expanded face quad and its
     * texture coordinates, aligns a face mesh into faceWarper, and runs each step whose intensity
     * is positive on top of the previous one. Any change is then blended with the untouched input
     * through blendProcessor. Local brightening runs last, on the blended result. If getFace
     * reports the face index as invalid, the retained source is returned unchanged.
     */
    public final GlTexture applyBeautyToFace(GlTexture source, int width, int height, EditSegment<FaceMagicEditInfo> segment, FaceMagicBean magic, FaceResult applied, int index) {
        RoundBeautyInfo.PersonBeauty beauty = magic.faceBeauty;
        // The 212 floats hold landmark points as x,y pairs (106 points). coordinates holds the
        // face box as left, top, right, bottom, which is how the RectF below reads it.
        float[] landmarks = new float[212];
        float[] coordinates = new float[4];

        // This is the reference the function gives back. Every step below releases the old current
        // after replacing it.
        GlTexture current = source.retain();

        boolean valid = applied.getFace(index, landmarks, coordinates);
        if (!valid) {
            return current;
        }

        // 转到OpenGL坐标
        FaceArrayUtils.toSignedRange(landmarks);
        FaceArrayUtils.toSignedRange(coordinates);
        RectF faceRect = new RectF(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
        // The box is widened around the face. Example: left -0.4, top -0.5, right 0.4, bottom 0.5
        // gives skinExY 0.12, so top becomes -0.38 and height 0.88. leftTop is then (-0.52,
        // -0.7496) and rightBottom is (0.52, 0.72). Each corner is clamped to [-1, 1].
        float skinExY = Math.abs(faceRect.height()) * 0.12f;
        faceRect.top += skinExY;
        faceRect.top = Math.min(faceRect.top, 1.0f);
        PointF leftTop = new PointF(Math.max(-1.0f, faceRect.left - faceRect.width() * 0.15f),
                Math.max(-1.0f, faceRect.top - faceRect.height() * 0.42f));

        PointF rightBottom = new PointF(Math.min(1.0f, faceRect.right + faceRect.width() * 0.15f),
                Math.min(1.0f, faceRect.bottom + faceRect.height() * 0.25f));

        // 人脸在画面中的矩形坐标
        float[] rectF = new float[8];
        // Corner order is (right, top), (left, top), (right, bottom), (left, bottom). Each step
        // below receives the corners in this order together with rectTexCoord.
        rectF[0] = rightBottom.x;
        rectF[1] = leftTop.y;
        rectF[2] = leftTop.x;
        rectF[3] = leftTop.y;
        rectF[4] = rightBottom.x;
        rectF[5] = rightBottom.y;
        rectF[6] = leftTop.x;
        rectF[7] = rightBottom.y;

        // 转到纹理坐标
        float[] rectTexCoord = new float[8];
        // Maps each signed value into 0..1. From the example above, -0.52 becomes 0.24 and 0.72
        // becomes 0.86.
        for (int i = 0; i < 8; i++) {
            rectTexCoord[i] = (rectF[i] + 1.0F) / 2.0F;
        }

        // 人脸对齐
        FaceAlignUtil.AlignResult align = FaceAlignUtil.align(landmarks, coordinates, width, height);
        // The aligned mesh is loaded into the shared faceWarper once per face. The teeth, eye bag,
        // nasolabial, lips, smooth, acne, skin texture and highlight steps are handed this warper,
        // so it must be set before any of them run.
        faceWarper.setPositionCoords(align.positionCoords);
        faceWarper.setTexCoords(align.texCoords);
        faceWarper.setIndices(align.indices);

        // Kept unmodified as the base for the final blend at the end of the steps; it is released
        // once that blend is done.
        GlTexture originalInput = current.retain();
        // 美牙
        if (beauty.teethIntensity > 0f && teethRenderer.canApply(coordinates, landmarks)) {
            teethRenderer.updateMatrices(rectF, rectTexCoord);
            teethRenderer.setRenderer(faceWarper);
            teethRenderer.setTarget(renderContext);
            GlTexture output = teethRenderer.applyWhitening(current, width, height, beauty.teethIntensity * 0.8f);
            current.release();
            current = output;
        }

        // 眼袋
        if (beauty.eyebagIntensity > 0f) {
            eyebagRenderer.updateFilters(rectF, rectTexCoord);
            eyebagRenderer.setOwner(faceWarper);
            eyebagRenderer.setFrameCache(renderContext);

            // Half the face box size in signed units; a box width of 0.8 gives 0.4.
            float w1 = Math.abs(faceRect.width()) * 0.5f;
            float h1 = Math.abs(faceRect.height()) * 0.5f;

            GlTexture output = eyebagRenderer.applyEyeBag(current, width, height, beauty.eyebagIntensity, landmarks, new float[]{w1, h1});
            current.release();
            current = output;
        }

        // 法令纹
        if (beauty.nasolabialIntensity > 0f) {
            nasolabialRenderer.updateVertices(rectF, rectTexCoord);
            nasolabialRenderer.setRenderer(faceWarper);
            nasolabialRenderer.setFramebufferPool(renderContext);

            GlTexture output = nasolabialRenderer.applyDetail(current, width, height, beauty.nasolabialIntensity);
            current.release();
            current = output;
        }

        // 眼睛
        if (beauty.eyesBrightenIntensity > 0f) {
            eyesRenderer.updateVertices(rectF, rectTexCoord);
            eyesRenderer.setFrameCache(renderContext);

            GlTexture output = eyesRenderer.applyEyeWarp(current, width, height, beauty.eyesBrightenIntensity, landmarks);
            current.release();
            current = output;
        }

        // 唇部变亮
        if (beauty.lipsBrightenIntensity > 0f) {
            lipsRenderer.setCoordinates(rectF, rectTexCoord);
            lipsRenderer.setRenderer(faceWarper);
            lipsRenderer.setFramebufferPool(renderContext);

            GlTexture output = lipsRenderer.brighten(current, width, height, beauty.lipsBrightenIntensity);
            current.release();
            current = output;
        }

        // 美肤
        if (beauty.smoothIntensity > 0f) {
            smoothRenderer.setCoordinates(rectF, rectTexCoord);
            smoothRenderer.setRenderer(faceWarper);
            smoothRenderer.setFramebufferPool(renderContext);
            // Only this step receives the aligned face mask from FaceAlignUtil.
            GlTexture output = smoothRenderer.render(current, width, height, align.faceMask, beauty.smoothIntensity);
            current.release();
            current = output;
        }

        // 去痘印
        if (FeatureGate.isDeviceSupported() && beauty.acneIntensity > 0f) {
            // The acne helpers are created here, on first use, rather than in ensureRenderers.
            // onRelease frees them if they were made.
            if (acneRenderer == null) {
                acneRenderer = new FaceMaskRenderer();
            }
            if (acneMaskRenderer == null) {
                acneMaskRenderer = new LandmarkStore();
            }

            // The lookup needs the segment's start and end time and the face index. When it
            // returns null, acne removal is skipped for this frame and current is left as it is.
            AcneMaskMaker.MaskTexture maskTexture = segmentTracker.findMask(segment.startTime, segment.endTime, index);
            if (maskTexture != null) {
                // Works on clones so that landmarks and coordinates keep their signed
                // coordinates for the later steps.
                float[] unitLandmarks = landmarks.clone();
                // Filled by FaceTracker.copyLandmarks from the unit-space landmarks, then
                // normalized into the expanded unit box.
                float[] contour = new float[144];
                float[] unitBox = coordinates.clone();
                FaceRectUtils.toUnitPoints(unitLandmarks);
                FaceRectUtils.toUnitPoints(unitBox);
                FaceTracker.copyLandmarks(unitLandmarks, contour);
                // The box is expanded in unit space. The contour normalization and
                // acneRenderer.setInput both use this expanded box, so they agree on the same
                // region.
                DetectUtils.expandBox(unitBox);

                RectF unitBoxRect = RectFUtils.arrayToRectF(unitBox);
                FaceRectUtils.normalizeAllPoints(contour, unitBoxRect);

                GlTexture texture = maskTexture.texture;
                // The mask is drawn at the tracked mask texture's size, not at frame size.
                GlTexture mask = renderContext.createTextureSized(texture.getWidth(), texture.getHeight());

                renderContext.bindOutput(mask);
                acneMaskRenderer.draw(texture, maskTexture.transform, contour);
                renderContext.unbindFramebuffer();

                // The tracked texture is released here, after its contents have been drawn into
                // mask.
                texture.release();

                // Frame-sized and cleared to transparent black before it is handed to acneRenderer
                // as its mask texture.
                GlTexture blankMask = renderContext.createTextureSized(current.getWidth(), current.getHeight());

                renderContext.bindOutput(blankMask);
                GLES20.glClearColor(0F, 0F, 0F, 0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                renderContext.unbindFramebuffer();

                acneRenderer.setMaskTexture(blankMask);
                acneRenderer.setInput(mask, unitBoxRect);
                acneRenderer.renderer = renderContext;
                acneRenderer.maskFilter = faceWarper;

                // copyToNewTexture releases its argument, so current is consumed here and must not
                // be released again in this block.
                GlTexture copy = copyToNewTexture(current);
                GlTexture output = acneRenderer.process(copy, beauty.acneIntensity, 0);

                blankMask.release();
                mask.release();
                copy.release();

                // copyToNewTexture also consumes output, so current now holds the only remaining
                // reference from this step.
                current = copyToNewTexture(output);
            }
        }

        // 磨皮
        if (beauty.skinTextureIntensity > 0f) {
            // The skin texture step receives both the original alignment and the one derived from
            // it.
            FaceAlignUtil.AlignResult rescaledAlign = FaceAlignUtil.derive(align);

            skinTextureRenderer.updateMatrices(rectF, rectTexCoord);
            skinTextureRenderer.setRenderer(faceWarper);
            skinTextureRenderer.setTarget(renderContext);
            GlTexture output = skinTextureRenderer.applySkin(current, width, height, beauty.skinTextureIntensity, align, rescaledAlign);
            current.release();
            current = output;
        }

        // 高光、哑光
        if (beauty.highlightIntensity > 0f || beauty.matteIntensity > 0f) {
            // One pass handles both highlight and matte, so it runs when either intensity is
            // positive.
            highlightRenderer.setCoordinates(rectF, rectTexCoord);
            highlightRenderer.setRenderer(faceWarper);
            highlightRenderer.setFramebufferPool(renderContext);

            GlTexture output = highlightRenderer.renderFaceMask(current, width, height, beauty.matteIntensity, beauty.highlightIntensity);
            current.release();
            current = output;
        }

        // If any step replaced current, it is drawn together with the untouched input into a fresh
        // frame-sized texture through blendProcessor. If no step ran, current is still the same
        // retained texture and no blend pass happens.
        if (!current.equals(originalInput)) {
            GlTexture input = renderContext.createTextureSized(width, height);

            renderContext.bindOutput(input);
            blendProcessor.setFlipped(false);
            blendProcessor.drawTextures(originalInput.getId(), current.getId(), null, null);
            renderContext.unbindFramebuffer();

            current.release();
            current = input;
        }

        // Balances the retain taken before the steps began.
        originalInput.release();

        // 脸部区域局部提亮
        if (!GeometryUtil.isEqual(beauty.brightenIntensity, 0f)) {
            // Maps brightenIntensity onto a level around 0.5. For example, 1 gives 0.85, -1 gives
            // 0.15 and 0 skips the step.
            float brightenLevel = 0.5f + beauty.brightenIntensity * 0.5f * 0.7f;
            // Refreshes the downscaled snapshot from the blended frame, so localAdjuster reads the
            // current image through outputTexture.
            updateOutputSize(current, width, height);
            // updateOutputSize redraws the snapshot from current on every call, creating
            // outputTexture only when the size changes.
            if (outputTexture != null) {
                // Converts the signed box to a top-down unit rect. Example: left -0.5, top -0.2,
                // right 0.5, bottom 0.6 gives x 0.25, y 0.6, w1 0.5, h1 0.4, so dstRect is (0.25,
                // 0.6, 0.75, 0.2) and its center is (0.5, 0.4).
                RectF boxRect = new RectF(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
                float x = (boxRect.left + 1.0f) / 2.0f;
                float y = (1.0f - boxRect.top) / 2.0f;
                float w1 = boxRect.width() / 2.0f;
                float h1 = boxRect.height() / 2.0f;
                RectF dstRect = new RectF(x, y, x + w1, y - h1);
                EditHistory history = new EditHistory();
                EditHistory.EditItem brightenItem = new EditHistory.EditItem();
                // The item type and value key 1600 carry brightenLevel, and key 1704 carries the
                // larger of the rect's width and 0.8 times its height. In the example that is
                // max(0.5, -0.32) = 0.5.
                brightenItem.type = 1600;
                brightenItem.selected = true;
                brightenItem.point = new PointF(dstRect.left + dstRect.width() / 2.0f, dstRect.top + dstRect.height() / 2.0f);
                brightenItem.values.put(1600, brightenLevel);
                brightenItem.values.put(1704, Math.max(dstRect.width(), dstRect.height() * 0.8f));
                history.items.add(brightenItem);
                // The snapshot dimensions and the frame dimensions are set separately, because the
                // input texture is the snapshot while current is full size.
                localAdjuster.setViewSize(snapshotWidth, snapshotHeight);
                localAdjuster.setSize(width, height);
                localAdjuster.setInputTexture(outputTexture.getId());
                localAdjuster.setFrameRenderer(renderContext);
                GlTexture adjusted = localAdjuster.applyCurves(current, history);
                current.release();
                current = adjusted;
            }
        }
        return current;
    }

    /**
     * Picks a snapshot size with the long side at 700 and the frame's aspect ratio. Example:
     * 1920x1080 gives 700x393 and 1080x1920 gives 393x700; a square frame takes the else branch
     * and gives 700x700. The snapshot is then redrawn from input.
     */
    public final void updateOutputSize(GlTexture input, int width, int height) {
        float aspectRatio = width / (float) height;
        if (aspectRatio > 1.0f) {
            snapshotWidth = 700;
            snapshotHeight = (int) (snapshotWidth / aspectRatio);
        } else {
            snapshotHeight = 700;
            snapshotWidth = (int) (snapshotHeight * aspectRatio);
        }

        // The texture is reused while its size matches and recreated only when the aspect ratio
        // changes the snapshot size.
        if (outputTexture != null && (outputTexture.getWidth() != snapshotWidth || outputTexture.getHeight() != snapshotHeight)) {
            outputTexture.release();
            outputTexture = null;
        }
        if (outputTexture == null) {
            outputTexture = renderContext.createTextureSized(snapshotWidth, snapshotHeight);
        }
        // The temporary retain and release leave the caller's reference count unchanged.
        input.retain();
        renderContext.bindOutput(outputTexture);
        renderHelper.draw(input.getId(), null, null);
        renderContext.unbindFramebuffer();
        input.release();
    }

    /**
     * Adds region shading to each valid face. For every face it aligns the mesh into faceWarper,
     * then for each of six regions with a positive intensity it warps that region's mask onto the
     * face and blends it into the frame with faceStereoRenderer. Regions run in a fixed order and
     * each pass builds on the previous output.
     */
    public GlTexture applyFaceStereo(GlTexture input, int width, int height, FaceMagicBean magic) {
        GlTexture output = input.retain();

        // A missing stereo preset or a zero edit intensity returns the retained input unchanged.
        if (editInfo == null || editInfo.intensity <= 0 || magic == null || magic.faceStereo == null) {
            return output;
        }

        float[] landmarks = new float[212];
        float[] coordinates = new float[4];
        FaceResult mesh = getFaceAt(timeUs);
        if (mesh.faceCount == 0) {
            return input.retain();
        }

        RoundStereoInfo.PersonStereo stereoData = magic.faceStereo;
        // Scales the region intensities in place before the loop, so every face uses the same
        // scaled values.
        stereoData.multi(editInfo.intensity);
        int count = mesh.faceCount;

        // landmarks and coordinates are reused across faces; getFace overwrites them, and invalid
        // faces are skipped without touching output.
        for (int i = 0; i < count; i++) {
            boolean valid = mesh.getFace(i, landmarks, coordinates);
            if (!valid) {
                continue;
            }
            FaceArrayUtils.toSignedRange(landmarks);
            FaceArrayUtils.toSignedRange(coordinates);

            // 人脸对齐
            FaceAlignUtil.AlignResult align = FaceAlignUtil.align(landmarks, coordinates, width, height);
            faceWarper.setPositionCoords(align.positionCoords);
            faceWarper.setTexCoords(align.texCoords);
            faceWarper.setIndices(align.indices);

            {// 眉毛
                // Each region block follows the same pattern: warp mask index N through the face
                // mesh into a frame-sized texture, blend it into output with the region intensity,
                // then release the old output and the mask.
                if (stereoData.browIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(0);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    // The mask is drawn through the aligned mesh with GlUtil.flipYMatrix, which
                    // places the region mask over this face in frame space.
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    // Reads the previous output and the warped mask and writes into output1, which
                    // becomes the input of the next region.
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.browIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }

            {// 颧骨
                if (stereoData.cheekIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(1);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.cheekIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }

            {// 额头
                if (stereoData.foreheadIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(2);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.foreheadIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }

            {// 下颌
                if (stereoData.jawIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(3);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.jawIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }

            {// 嘴
                if (stereoData.mouthIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(4);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.mouthIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }

            {// 鼻子
                if (stereoData.noseIntensity > 0f) {
                    int texture = faceStereoRenderer.getMaskTexture(5);
                    GlTexture mask = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(mask);
                    faceWarper.draw(texture, GlUtil.flipYMatrix);
                    renderContext.unbindFramebuffer();

                    GlTexture output1 = renderContext.createTextureSized(width, height);
                    renderContext.bindOutput(output1);
                    faceStereoRenderer.apply(output.getId(), mask.getId(), stereoData.noseIntensity);
                    renderContext.unbindFramebuffer();

                    output.release();
                    mask.release();
                    output = output1;
                }
            }
        }

        return output;
    }

    /**
     * Warps each valid face in turn with reshapeRenderer, using the preset's shape mode and left
     * and right intensities scaled by the edit intensity. Each face starts from the previous
     * face's result, and the retained input comes back unchanged when there is no preset or no
     * face.
     */
    public GlTexture applyFaceReshape(GlTexture input, int frameWidth, int frameHeight, FaceMagicBean magic) {
        GlTexture output = input.retain();

        if (editInfo == null || editInfo.intensity <= 0 || magic == null || magic.faceReshape == null) {
            return output;
        }

        float[] landmarks = new float[212];
        float[] coordinates = new float[4];
        FaceResult mesh = getFaceAt(timeUs);
        if (mesh.faceCount == 0) {
            return output;
        }

        RoundFaceInfo.PersonFace face = magic.faceReshape;
        // Scaled in place once, before the face loop.
        face.multi(editInfo.intensity);

        int count = mesh.faceCount;
        for (int i = 0; i < count; i++) {
            boolean valid = mesh.getFace(i, landmarks, coordinates);
            if (!valid) {
                continue;
            }
            FaceArrayUtils.toSignedRange(landmarks);
            FaceArrayUtils.toSignedRange(coordinates);
            // The landmarks are in signed range at this point, and the frame size is passed along
            // with them.
            reshapeRenderer.setFace(landmarks, frameWidth, frameHeight, face.shapeMode, face.leftIntensities, face.rightIntensities);
            reshapeRenderer.setTextureManager(renderContext);

            GlTexture warped = reshapeRenderer.render(output, frameWidth, frameHeight,
                    face.leftIntensities, face.rightIntensities);

            output.release();
            // The warped result is copied into a fresh frame-sized texture, so output is always a
            // texture created here; warped is released right after the copy.
            output = renderContext.createTextureSized(frameWidth, frameHeight);

            renderContext.bindOutput(output);
            renderHelper.draw(warped.getId(), null, null);
            renderContext.unbindFramebuffer();

            warped.release();
        }

        return output;
    }

    /**
     * Applies the preset's colour filter over the whole frame: a LUT pass, then an optional
     * blend-image pass. Both textures are loaded only when their name differs from the cached one.
     * Without a downloaded filter or a loaded LUT, the retained input comes back, even if a blend
     * image is present.
     */
    public GlTexture applyFilter(GlTexture input, int frameWidth, int frameHeight, FaceMagicBean magic) {
        GlTexture output = input.retain();
        if (editInfo == null || editInfo.intensity <= 0 || magic == null || magic.filterBean == null) {
            return output;
        }

        FilterBean filter = magic.filterBean;
        // Nothing is loaded or drawn until the filter's resources are on disk.
        if (!FilterResources.isDownloaded(filter)) return output;

        float intensity = magic.filterLutIntensity;
        // Both filter intensities are scaled by the edit intensity; for example, a LUT intensity
        // of 0.8 at edit intensity 0.5 becomes 0.4.
        magic.filterLutIntensity = intensity * editInfo.intensity;
        magic.filterImageIntensity = magic.filterImageIntensity * editInfo.intensity;
        // load lut
        boolean isLut1 = filter.lutName.equals(currentLutName);
        if (!isLut1) {
            loadLutTexture(FilterResources.getLutFile(filter).getPath());
            // A failed load leaves filterLutId at -1 and clears the cached name, so the next frame
            // tries again.
            currentLutName = filterLutId == -1 ? null : filter.lutName;
        }
        // load blend image
        boolean isLut2 = !TextUtils.isEmpty(filter.imageName)
                && !filter.imageName.equals(currentImageName);
        // An empty imageName neither loads nor clears the blend image, and the draw below is
        // skipped in that case.
        if (isLut2) {
            loadBlendImage(FilterResources.getImageFile(filter).getPath(), filter.blendMode);
            currentImageName = filterImageId == -1 ? null : filter.imageName;
        }
        // Checked after both loads: without a LUT texture, no filter pass runs at all.
        if (filterLutId == -1) {
            return output;
        }
        // draw lut
        GlTexture texture = renderContext.createTextureSized(frameWidth, frameHeight);

        renderContext.bindOutput(texture);
        // Draws the frame through the LUT at the scaled intensity; the last argument is passed
        // through to the renderer as given.
        filterLutRenderer.drawDual(output.getId(), filterLutId, magic.filterLutIntensity, -0.05f);
        renderContext.unbindFramebuffer();

        output.release();
        output = texture;

        // The blend pass needs both a loaded image and a non-empty imageName, and it blends over
        // the LUT result.
        if (filterImageId != -1 && !TextUtils.isEmpty(filter.imageName)) {
            GlTexture texture2 = renderContext.createTextureSized(frameWidth, frameHeight);

            renderContext.bindOutput(texture2);
            filterImageRenderer.render(output.getId(), filterImageId, magic.filterImageIntensity);
            renderContext.unbindFramebuffer();

            output.release();
            output = texture2;
        }

        return output;
    }

    /**
     * Recolours the skin inside the portrait mask in two passes. First it applies the warm and
     * cold LUTs by tone, then the tone LUT at the bean's level. It returns the retained input when
     * there is no edit intensity, mask, skin-tone bean, ready resource or full LUT set. Each of
     * those early returns after the mask is made releases it.
     */
    public GlTexture applySkinTone(GlTexture input, int frameWidth, int frameHeight, FaceMagicBean magic) {
        GlTexture current = input.retain();
        if (editInfo == null || editInfo.intensity <= 0) {
            return current;
        }

        // The mask is built before the bean is checked, so every later early return has to release
        // it.
        GlTexture faceMask = createPortraitMask();
        if (faceMask == null || faceMask.getId() < 0) {
            return current;
        }
        if (magic == null || magic.skinToneBean == null) {
            faceMask.release();
            return current;
        }
        SkinToneBean skinToneBean = magic.skinToneBean;
        // The level is scaled in place by the edit intensity; a level of 0.6 at intensity 0.5
        // becomes 0.3.
        skinToneBean.level = skinToneBean.level * editInfo.intensity;

        if (!SkinToneManager.getInstance().isResourceReady(skinToneBean)) {
            faceMask.release();
            return current;
        }

        // All three LUTs are deleted and reloaded on every call, and any that fails to load stays
        // at -1.
        loadSkinToneLuts(skinToneBean);

        if (!hasSkinToneLuts()) {
            faceMask.release();
            return current;
        }

        // First pass: the warm and cold LUTs are applied by tone, limited by faceMask.
        GlTexture output = renderContext.createTextureSized(frameWidth, frameHeight);
        renderContext.bindOutput(output);
        skinToneRenderer.apply(current.getId(), warmLutId, coldLutId, faceMask.getId(), skinToneBean.tone);
        renderContext.unbindFramebuffer();

        current.release();
        current = output;

        GlTexture output2 = renderContext.createTextureSized(frameWidth, frameHeight);
        renderContext.bindOutput(output2);
        // Second pass: the tone LUT is applied at the scaled level within the same mask, with the
        // bean's is512 flag passed along.
        lutRenderer.apply(current.getId(), toneLutId, faceMask.getId(), skinToneBean.level,
                skinToneBean.toneLut.is512);
        renderContext.unbindFramebuffer();

        current.release();
        current = output2;
        // The mask is released only after both passes have sampled it.
        faceMask.release();

        return current;
    }

    /**
     * Draws input into a new texture of the same size with GlUtil.flipYMatrix, then releases
     * input. Callers hand over their reference and must not release input afterwards.
     */
    public final GlTexture copyToNewTexture(GlTexture input) {
        GlTexture texture = renderContext.createTextureSized(input.getWidth(), input.getHeight());
        renderContext.bindOutput(texture);
        renderHelper.draw(input.getId(), GlUtil.flipYMatrix, null);
        renderContext.unbindFramebuffer();
        input.release();
        return texture;
    }

    /**
     * Adjusts the whole frame after the per-face steps. A tuning intensity drives skinRenderer,
     * and a skin intensity drives contrast, saturation and exposure passes. Both values are eased
     * with a cubic curve over the range 0 to 5, and each pass is skipped when its eased value
     * gives no change.
     */
    public final GlTexture applySkinTuning(GlTexture input, FaceMagicBean magic, int frmWidth, int frmHeight) {
        GlTexture current = input.retain();

        if (magic == null || magic.faceBeauty == null) {
            return current;
        }

        RoundBeautyInfo.PersonBeauty beauty = magic.faceBeauty;
        {
            float s0 = beauty.skinIntensity;
            float tuningIntensity = beauty.tuningIntensity;
            // The ease keeps the sign. For example, 2.5 gives t0 0.5, then 1 - 0.5³ = 0.875, so t1
            // = 0.875; -2.5 gives t1 = -0.875.
            float t0 = tuningIntensity / 5;
            int sign = t0 < 0f ? -1 : 1;// Whether it's negative or not
            t0 = (float) (1.0 - Math.pow(1f - Math.abs(t0), 3));// Easing equation
            float t1 = sign * Math.abs(t0);// restore sign

            // A tuning value of 0 eases to 0 and skips the skin pass entirely.
            if (Math.abs(t1 - 0f) > 0.00001f) {

                // The result is centred on 0.5; for example, t1 0.875 gives 1.375 and -0.875 gives
                // -0.375.
                skinRenderer.setIntensity(0.5f + t1);
                skinRenderer.setFrameBufferPool(renderContext);

                GlTexture output = skinRenderer.applySkin(current, frmWidth, frmHeight);
                current.release();
                current = output;
            }

            // The same ease without the sign: a skin intensity of 2.5 gives s = 0.875, 5 gives 1,
            // and 0 gives 0, which skips all three passes below.
            float s = (float) (1.0 - Math.pow(1f - s0 / 5f, 3));
            if (s > 0) {
                float t;
                // contrast
                {
                    // Contrast is set from the eased skin value through GeometryUtil.lerp with
                    // bounds 0 and 0.5, and the pass draws into a fresh frame-sized texture.
                    t = 0.5f - GeometryUtil.lerp(s, 0f, 0.5f);
                    brightenRenderer.setContrastRange(t, 1.0f, 0.81f, 1.28f);
                    GlTexture output = renderContext.createTextureSized(frmWidth, frmHeight);
                    renderContext.bindOutput(output);
                    brightenRenderer.drawQuad(current.getId());
                    renderContext.unbindFramebuffer();
                    current.release();
                    current = output;
                }

                // saturation
                {
                    // warpRenderer holds the SaturationFilter; its value comes from lerp with
                    // bounds 0.5 and 1.0 and the range 0 to 2.
                    t = GeometryUtil.lerp(s, 0.5f, 1.0f);
                    warpRenderer.setSaturationRange(t, 0.00f, 2.0f);
                    GlTexture output = renderContext.createTextureSized(frmWidth, frmHeight);
                    renderContext.bindOutput(output);
                    warpRenderer.drawQuad(current.getId());
                    renderContext.unbindFramebuffer();
                    current.release();
                    current = output;
                }

                // exposure
                {
                    // jawRenderer holds the ExposureFilter; it uses the same lerp with bounds 0.5
                    // and 1.0 as saturation, with an exposure range of -0.4 to 0.4.
                    t = GeometryUtil.lerp(s, 0.5f, 1.0f);
                    jawRenderer.setExposureRange(t, -0.4f, 0.4f);
                    GlTexture output = renderContext.createTextureSized(frmWidth, frmHeight);
                    renderContext.bindOutput(output);
                    jawRenderer.drawQuad(current.getId());
                    renderContext.unbindFramebuffer();
                    current.release();
                    current = output;
                }
            }
        }
        return current;
    }

    /**
     * applySkinTone draws only when all three skin-tone LUTs loaded.
     */
    public final boolean hasSkinToneLuts() {
        return warmLutId != -1 && coldLutId != -1 && toneLutId != -1;
    }

    /**
     * On supported devices it starts the acne tracker once, with a listener, and then passes the
     * current segments and lastTimeUs every frame. On other devices it does nothing, and the acne
     * step is also gated by the same check.
     */
    public final void updateSegmentTracking() {
        if (!FeatureGate.isDeviceSupported()) {
            return;
        }

        // The listener is set only when the tracker is started, so it is not added again on later
        // frames.
        if (!segmentTracker.isReady()) {
            segmentTracker.start();
            segmentTracker.setListener(() -> resumeSkinRenderers());
        }
        // Called every frame, so the tracker follows segment edits and playback time.
        segmentTracker.setSegments(segments, lastTimeUs);
    }

    /**
     * When the renderer is a VideoDrawer, it refreshes effects and requests a new frame, so a mask
     * that arrives later is drawn without waiting for other input.
     */
    private void resumeSkinRenderers() {
        if (renderer instanceof VideoDrawer) {
            ((VideoDrawer) renderer).refreshEffects();
            ((VideoDrawer) renderer).requestRender();
        }
    }

    /**
     * this.enabled is compared and changed on the GL thread, so requests apply in the order made.
     */
    public void setEnabled(boolean enabled) {
        postToGlThread(() -> {
            // A request that matches the current state does nothing.
            if (enabled != this.enabled) applyEnabledState(enabled);
        });
    }

    /**
     * Builds the helpers before setting the flag, so a frame that sees enabled also finds the
     * renderers in place.
     */
    private void applyEnabledState(boolean enabled) {
        ensureRenderers();
        this.enabled = enabled;
    }

    /**
     * Builds every helper filter that is still null and takes renderContext from the renderer.
     * Acne helpers, LUT renderers and the blend renderer are created elsewhere, when they are
     * first needed.
     */
    public final void ensureRenderers() {
        // renderHelper is set only here and cleared in onRelease, so it marks whether setup has
        // run; after a release, the next call rebuilds everything that is null.
        if (renderHelper != null) {
            return;
        }

        renderHelper = new ShowFilter();
        if (blendProcessor == null) blendProcessor = new FaceTextureProgram();
        if (faceWarper == null) faceWarper = new QuadFilter();
        if (smoothRenderer == null) smoothRenderer = new FaceMaskManager();

        if (teethRenderer == null) teethRenderer = new TeethWhitener();
        if (eyebagRenderer == null) eyebagRenderer = new EyeBagFilter();
        if (nasolabialRenderer == null) nasolabialRenderer = new NasolabialFilter();
        if (skinTextureRenderer == null) skinTextureRenderer = new SkinSmoother();
        if (highlightRenderer == null) highlightRenderer = new FaceMaskFilter2();
        if (lipsRenderer == null) lipsRenderer = new LipsBrightenFilter();
        if (eyesRenderer == null) eyesRenderer = new EyeShapeFilter(false);
        if (warpRenderer == null) warpRenderer = new SaturationFilter();
        if (brightenRenderer == null) brightenRenderer = new ContrastFilter();
        if (jawRenderer == null) jawRenderer = new ExposureFilter();

        if (skinRenderer == null) {
            skinRenderer = new SkinRenderer2();
            skinRenderer.setRenderModeAndDetail(SkinRenderer2.SkinRenderMode.MODE_WB, 1);
        }

        if (reshapeRenderer == null) {
            reshapeRenderer = new FaceReshapeFilter();
        }

        if (skinToneRenderer == null) skinToneRenderer = new SkinToneFilter();
        if (lutRenderer == null) lutRenderer = new LevelFilter();
        if (faceStereoRenderer == null) faceStereoRenderer = new StereoFilter();
        if (localAdjuster == null) localAdjuster = new ToneCurvePipeline();

        // Taken from the renderer each time setup runs, so it is replaced after onRelease has
        // cleared it.
        renderContext = renderer.getTextureManager();
        if (beautyHelper == null) {
            beautyHelper = new MakeupRenderer();
            beautyHelper.setLoader(renderContext);
        }
    }

    /**
     * Frees the GL textures and the helper filters, resetting ids to -1 and fields to null.
     * ensureRenderers and the loaders can then rebuild them on later use.
     */
    @Override
    public void onRelease() {
        super.onRelease();

        // Deleted directly because it is a raw GL id, not a pooled GlTexture.
        if (portraitTextureId != -1) {
            GlUtil.deleteTexture(portraitTextureId);
            portraitTextureId = -1;
        }

        // Each id is reset to -1 after deletion, so hasSkinToneLuts reports false until the LUTs
        // are reloaded.
        releaseTexture(warmLutId);
        warmLutId = -1;
        releaseTexture(coldLutId);
        coldLutId = -1;
        releaseTexture(toneLutId);
        toneLutId = -1;

        if (renderHelper != null) {
            renderHelper.release();
            renderHelper = null;
        }
        if (blendProcessor != null) {
            blendProcessor.release();
            blendProcessor = null;
        }
        if (acneRenderer != null) {
            acneRenderer.release();
            acneRenderer = null;
        }
        if (acneMaskRenderer != null) {
            acneMaskRenderer.release();
            acneMaskRenderer = null;
        }
        if (highlightRenderer != null) {
            highlightRenderer.release();
            highlightRenderer = null;
        }
        if (skinTextureRenderer != null) {
            skinTextureRenderer.releaseSkinResources();
            skinTextureRenderer = null;
        }
        if (smoothRenderer != null) {
            smoothRenderer.release();
            smoothRenderer = null;
        }
        if (teethRenderer != null) {
            teethRenderer.releaseTextures();
            teethRenderer = null;
        }
        if (eyebagRenderer != null) {
            eyebagRenderer.release();
            eyebagRenderer = null;
        }
        if (nasolabialRenderer != null) {
            nasolabialRenderer.release();
            nasolabialRenderer = null;
        }
        if (lipsRenderer != null) {
            lipsRenderer.release();
            lipsRenderer = null;
        }
        if (eyesRenderer != null) {
            eyesRenderer.release();
            eyesRenderer = null;
        }
        if (faceWarper != null) {
            faceWarper.release();
            faceWarper = null;
        }
        if (warpRenderer != null) {
            warpRenderer.release();
            warpRenderer = null;
        }
        if (brightenRenderer != null) {
            brightenRenderer.release();
            brightenRenderer = null;
        }
        if (jawRenderer != null) {
            jawRenderer.release();
            jawRenderer = null;
        }
        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }
        if (reshapeRenderer != null) {
            reshapeRenderer.release();
            reshapeRenderer = null;
        }
        if (skinToneRenderer != null) {
            skinToneRenderer.release();
            skinToneRenderer = null;
        }
        if (lutRenderer != null) {
            lutRenderer.release();
            lutRenderer = null;
        }
        if (faceStereoRenderer != null) {
            faceStereoRenderer.release();
            faceStereoRenderer = null;
        }
        if (localAdjuster != null) {
            localAdjuster.release();
            localAdjuster = null;
        }
        if (outputTexture != null) {
            outputTexture.release();
            outputTexture = null;
        }
        if (beautyHelper != null) {
            beautyHelper.release();
            beautyHelper = null;
        }

        // These also reset filterLutId and filterImageId to -1.
        clearLutImage();
        clearBlendImage();

        if (filterLutRenderer != null) {
            filterLutRenderer.release();
            filterLutRenderer = null;
        }
        // Clearing the cached names makes the next applyFilter reload both textures instead of
        // trusting deleted ids.
        currentLutName = null;
        currentImageName = null;

        // The pool is released after the snapshot texture and the helpers have been released.
        if (renderContext != null) {
            renderContext.releasePool();
            renderContext = null;
        }

        // segmentTracker is final and not recreated here.
        segmentTracker.release();
    }

    /**
     * Ignores -1. Callers reset their own field to -1 afterwards.
     */
    public final void releaseTexture(int textureId) {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
        }
    }

    /**
     * Deletes the filter LUT and marks it as unloaded.
     */
    public final void clearLutImage() {
        if (filterLutId != -1) {
            GlUtil.deleteTexture(filterLutId);
            filterLutId = -1;
        }
    }

    public final void clearBlendImage() {
        if (filterImageId != -1) {
            GlUtil.deleteTexture(filterImageId);
            filterImageId = -1;
        }
    }

    /**
     * Clears the old image first, so an empty path or an unreadable bitmap leaves filterImageId at
     * -1. A valid bitmap is uploaded and then recycled.
     */
    public final void loadBlendImage(String path, int blendMode) {
        clearBlendImage();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The blend mode is fixed when BlendFilter is constructed, so a different mode needs a new
        // instance.
        if (filterImageRenderer == null || filterImageRenderer.blendMode != blendMode) {
            filterImageRenderer = new BlendFilter(blendMode);
        }
        Bitmap blend = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!BitmapUtil.isBitmapValid(blend)) return;
        filterImageId = GlUtil.loadTexture(blend);
        BitmapUtil.recycleBitmap(blend);
    }

    /**
     * Clears the old LUT first and creates the LUT renderer on first use. An unreadable bitmap
     * leaves filterLutId at -1, which applyFilter treats as no filter.
     */
    public final void loadLutTexture(String path) {
        clearLutImage();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (filterLutRenderer == null) {
            filterLutRenderer = new ExposureIntensityFilter();
        }
        Bitmap lut = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (!BitmapUtil.isBitmapValid(lut)) {
            filterLutId = -1;
            return;
        }
        filterLutId = GlUtil.loadTexture(lut);
        BitmapUtil.recycleBitmap(lut);
    }

    /**
     * Each of the three ids is deleted and set to -1 before its reload, so a failed load leaves
     * that id at -1 instead of pointing at a deleted texture.
     */
    public final void loadSkinToneLuts(SkinToneBean bean) {
        if (bean == null) return;

        releaseTexture(warmLutId);
        warmLutId = -1;
        String wp = SkinToneManager.getInstance().getWarmLutPath(bean);
        warmLutId = loadTextureFromPath(wp);
        releaseTexture(coldLutId);
        coldLutId = -1;

        String cp = SkinToneManager.getInstance().getColdLutPath(bean);
        coldLutId = loadTextureFromPath(cp);

        releaseTexture(toneLutId);
        toneLutId = -1;

        String tp = SkinToneManager.getInstance().getToneLutPath(bean);
        toneLutId = loadTextureFromPath(tp);
    }

    /**
     * Returns the new GL id, or -1 when the decoded bitmap is not valid. The bitmap is recycled
     * after upload.
     */
    public final int loadTextureFromPath(String path) {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromFullPath(path);
        if (BitmapUtil.isBitmapValid(bitmap)) {
            int i = GlUtil.loadTexture(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
            return i;
        }
        return -1;
    }

    /**
     * Builds the skin mask from the portrait segmentation file at timeUs. It returns null when
     * there is no portrait, no path, or the file does not decode. Otherwise the caller owns the
     * returned texture.
     */
    public final GlTexture createPortraitMask() {
        Portrait portrait = buildPortrait(timeUs);
        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
            return null;
        }

        Bitmap segment = BitmapFactory.decodeFile(portrait.segmentPath);
        if (segment == null) {
            return null;
        }
        int w = segment.getWidth();
        int h = segment.getHeight();
        // 根据屏幕比例调整
        float viewRatio = outWidth / (float) outHeight;
        // The mask size is cut to the output aspect ratio. For example, a 1000x1000 segment with
        // 1920x1080 output gives 1000x562, with 1080x1920 output gives 562x1000, and with square
        // output stays 1000x1000.
        if (viewRatio > 1) {
            h = (int) (w / viewRatio);
        } else if (viewRatio < 1) {
            w = (int) (h * viewRatio);
        }

        // The segment bitmap is uploaded into portraitTextureId, and the current id is passed in
        // with it.
        portraitTextureId = GlUtil.loadTexture(segment, portraitTextureId, true);
        GlTexture output = renderContext.createTextureSized(w, h);
        renderContext.bindOutput(output);
        renderHelper.draw(portraitTextureId, GlUtil.flipYMatrix, null);
        renderContext.unbindFramebuffer();
        return output;
    }

    /**
     * Refills the shared editInfos list for timeUs and reports whether it holds anything. It has
     * the same body as hasFaceMagicEditInfo.
     */
    public boolean hasEditInfoCached() {
        SegmentPool.getInstance().getFaceMagicEditInfo(editInfos, timeUs);
        return !editInfos.isEmpty();
    }

    /**
     * Overwrites the editInfos list that process also fills, using the inherited timeUs.
     */
    public boolean hasFaceMagicEditInfo() {
        SegmentPool.getInstance().getFaceMagicEditInfo(editInfos, timeUs);
        return !editInfos.isEmpty();
    }

    /**
     * Returns the tracker instance used by updateSegmentTracking and the acne step.
     */
    public AcneMaskMaker getSegmentTracker() {
        return segmentTracker;
    }
}

/*
 * Applies face retouching and a global tone pass to GL textures, using filters borrowed from a
 * shared pool under the BeautyFilter.class key. initialize sets renderTargets and queues
 * acquireFilters through the pool's async init, and onRelease clears the fields and queues
 * releaseFilters. process runs the per-face passes in applyFaceRetouch only when face data reports
 * a face, and then runs applyToneAdjust. Each step retains or creates the texture it returns and
 * releases the one it replaces, so the caller ends up owning exactly one texture. The BeautyInfo
 * intensities decide which passes run, and renderTargets supplies every offscreen texture.
 */
package app.camera.drawer;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.camera.BeautyInfo;
import com.prilaren.utils.EncryptShaderUtil;

import app.render.pipeline.RenderContext;
import app.prefs.CameraSetupStore;
import app.filter2.ShowFilter;
import app.filter.face.FaceTextureProgram;
import app.face.contour.FaceAlignUtil;
import app.beauty.face2.QuadFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.EyeShapeFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.TeethWhitener;
import app.gpu.filter.face.FaceMaskProcessor;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;
import app.filter.stereo.StereoFilter;
import app.texture.util.CountedTextureCache;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter.pool.FilterPoolManager;
import app.util.FaceArrayUtils;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

public class BeautyFilter
extends BaseFilter {
    /**
     * Pooled SkinSmoother, used only when it is non-null and skinTextureIntensity is positive.
     */
    public SkinSmoother skinTextureFilter;
    /**
     * Holds a pooled ContrastFilter; applyToneAdjust runs it first of its three tone passes.
     */
    public ContrastFilter levelsFilter;
    /**
     * Holds a pooled ExposureFilter, the third and last tone pass.
     */
    public ExposureFilter toneFilter;
    /**
     * Holds a pooled SaturationFilter, the second tone pass between the contrast and exposure
     * draws.
     */
    public SaturationFilter contrastFilter;
    public EyeShapeFilter eyesBrightenFilter;
    public LipsBrightenFilter lipsFilter;
    /**
     * Set only by initialize, and its being non-null is what makes repeated initialize calls
     * return early; onRelease nulls it so a later initialize acquires everything again.
     */
    public TextureManager renderTargets;
    /**
     * Built in initialize with decodeBitmap overridden, handed to evenSkinFilter as its texture
     * loader, and released in onRelease.
     */
    public CountedTextureCache assetBitmaps;
    public SkinRenderer2 skinRenderer;
    /**
     * May be null; process then returns the retained input untouched, as it does when isAdjusted()
     * is false.
     */
    public BeautyInfo beautyInfo;
    public FaceMaskManager smoothFilter;
    public TeethWhitener teethFilter;
    public EyeBagFilter eyebagFilter;
    public FaceMaskFilter2 matteHighlightFilter;
    public NasolabialFilter nasolabialFilter;
    /**
     * Becomes true only at the end of acquireFilters, which runs asynchronously after initialize,
     * so renderTargets can be set while the filter fields are still null; process checks this flag
     * before touching any filter.
     */
    public boolean initialized;
    /**
     * Written by setBeautyEnabled; process applies effects only when this and initialized are both
     * true.
     */
    public boolean beautyEnabled;
    public FaceTextureProgram blendFilter;
    public StereoFilter stereoFilter;
    public QuadFilter faceDataFilter;
    public FaceMaskProcessor evenSkinFilter;
    public ShowFilter overlayFilter;

    public BeautyFilter(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * Runs on the GL thread when posted by setEnabledDeferred.
     */
    private void applyBeautyEnabled(boolean value) {
        this.setBeautyEnabled(value);
    }

    /**
     * Fills every filter field from the pool under the BeautyFilter.class key; initialized is set
     * only after all seventeen assignments, so a true flag means every field has been assigned.
     */
    private void acquireFilters(Object ctx) {
        this.stereoFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, StereoFilter.class);
        this.blendFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, FaceTextureProgram.class);
        this.faceDataFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, QuadFilter.class);
        this.smoothFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, FaceMaskManager.class);
        // Seeds the smoothing path from the stored stable-mode setting; setSkinEnabled can
        // override it later on the GL thread.
        this.smoothFilter.setUseAltPath(CameraSetupStore.isStableMode());
        this.teethFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, TeethWhitener.class);
        this.eyebagFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, EyeBagFilter.class);
        this.matteHighlightFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, FaceMaskFilter2.class);
        this.nasolabialFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, NasolabialFilter.class);
        this.lipsFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, LipsBrightenFilter.class);
        this.eyesBrightenFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, EyeShapeFilter.class);
        this.contrastFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, SaturationFilter.class);
        this.levelsFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, ContrastFilter.class);
        this.toneFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, ExposureFilter.class);
        this.skinRenderer = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, SkinRenderer2.class);
        this.skinTextureFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, SkinSmoother.class);
        this.evenSkinFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, FaceMaskProcessor.class);
        this.overlayFilter = FilterPoolManager.getInstance().acquireFilter(BeautyFilter.class, ShowFilter.class);
        this.initialized = true;
    }

    /**
     * Drops one pool reference for each of the seventeen classes acquired in acquireFilters; any
     * filter added there needs a matching line here or its pooled reference is never returned.
     */
    private void releaseFilters(Object ctx) {
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, FaceTextureProgram.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, QuadFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, FaceMaskManager.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, TeethWhitener.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, EyeBagFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, FaceMaskFilter2.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, NasolabialFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, LipsBrightenFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, EyeShapeFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, SaturationFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, ContrastFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, ExposureFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, SkinRenderer2.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, SkinSmoother.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, StereoFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, FaceMaskProcessor.class);
        FilterPoolManager.getInstance().removeReferenceChecked(BeautyFilter.class, ShowFilter.class);
    }

    /**
     * If acquisition has not finished, this starts initialize and returns without applying the
     * value, so smoothFilter keeps the stable-mode flag set in acquireFilters.
     */
    private void applySkinEnabled(boolean value) {
        if (!this.initialized) {
            this.initialize();
            return;
        }
        this.smoothFilter.setUseAltPath(value);
    }

    public void setBeautyInfo(BeautyInfo info) {
        this.beautyInfo = info;
    }

    /**
     * Posted to the GL thread because it changes a pooled filter that the render pass uses.
     */
    public void setSkinEnabled(boolean value) {
        this.postToGlThread(() -> this.applySkinEnabled(value));
    }

    public void setEnabledDeferred(boolean value) {
        this.postToGlThread(() -> this.applyBeautyEnabled(value));
    }

    /**
     * Runs on the caller's thread; initialize is a no-op once renderTargets is set, and since
     * acquisition is asynchronous, frames pass through unchanged until initialized turns true.
     */
    public void setBeautyEnabled(boolean value) {
        if (value) {
            this.initialize();
        }
        this.beautyEnabled = value;
    }

    /**
     * Copies input into a new same-sized texture through overlayFilter with the flip-Y matrix and
     * releases input, so the caller gives up its reference and owns the returned texture instead.
     */
    public final GlTexture applyOverlay(GlTexture input) {
        GlTexture output = this.renderTargets.createTextureSized(input.getWidth(), input.getHeight());
        this.renderTargets.bindOutput(output);
        this.overlayFilter.draw(input.getTextureId(), GlUtil.flipYMatrix, null);
        this.renderTargets.unbindFramebuffer();
        input.release();
        return output;
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // Retaining first gives every return path a reference the caller owns, even when no effect
        // runs.
        GlTexture copy = input.retain();
        if (this.beautyEnabled && this.initialized) {
            if (this.beautyInfo == null || !this.beautyInfo.isAdjusted()) {
                return copy;
            }
            float[] faceData = this.getFaceData();
            // faceData[0] holds the face count; a null array or zero count skips the face passes
            // but still runs the tone pass.
            boolean hasFace = faceData != null && faceData[0] > 0.0f;
            GlTexture current = copy;
            if (hasFace) {
                GlTexture faceResult = this.applyFaceRetouch(current, width, height, faceData);
                // The face pass retained its own output, so the texture it was given is released
                // here.
                current.release();
                current = faceResult;
            }
            // Runs after the face passes whenever beauty is active, so tone changes cover the
            // whole frame, not only faces.
            GlTexture toneResult = this.applyToneAdjust(current, width, height);
            current.release();
            current = toneResult;
            return current;
        }
        return copy;
    }

    /**
     * Marks the filter uninitialized and drops every pooled field so process passes frames
     * through, and clears renderTargets so initialize can run again.
     */
    @Override
    public void onRelease() {
        super.onRelease();
        this.initialized = false;
        this.renderTargets = null;
        this.blendFilter = null;
        this.faceDataFilter = null;
        this.smoothFilter = null;
        this.teethFilter = null;
        this.eyebagFilter = null;
        this.nasolabialFilter = null;
        this.matteHighlightFilter = null;
        this.lipsFilter = null;
        this.eyesBrightenFilter = null;
        this.skinRenderer = null;
        this.skinTextureFilter = null;
        this.contrastFilter = null;
        this.levelsFilter = null;
        this.toneFilter = null;
        this.stereoFilter = null;
        this.evenSkinFilter = null;
        this.overlayFilter = null;
        // The pool references are returned in a queued pool callback rather than inline; the
        // fields are already null by the time it runs.
        FilterPoolManager.getInstance().notifyOnPool(ctx -> this.releaseFilters(ctx));
        // Releases the asset cache once and nulls it, so a repeated onRelease skips this block.
        if (this.assetBitmaps != null) {
            this.assetBitmaps.release();
            this.assetBitmaps = null;
        }
    }

    /**
     * Runs the enabled retouch passes for each face in turn, feeding each pass the previous pass's
     * output; the next face starts from this face's blended result, so edits accumulate across
     * faces. Returns a texture the caller owns and leaves input's own reference untouched.
     */
    public final GlTexture applyFaceRetouch(GlTexture input, int width, int height, float[] faceData) {
        GlTexture result = input.retain();
        // A count below 1.0 means no face; the retained input is returned as is.
        if (faceData == null || faceData[0] < 1.0f) {
            return result;
        }
        // Buffers reused for every face; copyFacePoints fills them and returns false to skip that
        // face.
        float[] landmarks = new float[212];
        float[] vertices = new float[4];
        int faceCount = (int)faceData[0];
        int faceIndex = 0;
        while (faceIndex < faceCount) {
            if (FaceRectUtils.copyFacePoints(faceData, faceIndex, landmarks, vertices)) {
                // vertices are read as left, top, right, bottom; the clamps to ±1 below imply
                // clip-space coordinates.
                RectF region = new RectF(vertices[0], vertices[1], vertices[2], vertices[3]);
                float faceHeight = Math.abs(region.height());
                float faceWidth = Math.abs(region.width());
                // Worked example: vertices [-0.5, -0.4, 0.5, 0.6] give height and width 1.0, top
                // becomes -0.28, topLeft (-0.82, 0.12) and bottomRight (0.82, 0.4); the widening
                // uses the height measured before top moved.
                region.top = Math.min(region.top + faceHeight * 0.12f, 1.0f);
                PointF topLeft = new PointF(Math.max(-1.0f, region.left - faceWidth * 0.32f), Math.max(-1.0f, region.top + faceHeight * 0.4f));
                PointF bottomRight = new PointF(Math.min(1.0f, region.right + faceWidth * 0.32f), Math.min(1.0f, region.bottom - faceHeight * 0.2f));
                // snap the corners to whole pixels
                topLeft.x = (float)((int)(topLeft.x / 2.0f * (float)width)) * 2.0f / (float)width;
                // Each value is mapped to half-size pixel units, truncated toward zero by the int
                // cast and mapped back; with width 720, x = -0.82 becomes -295.2, then -295, then
                // about -0.8194, a step of one pixel (2/width).
                topLeft.y = (float)((int)(topLeft.y / 2.0f * (float)height)) * 2.0f / (float)height;
                bottomRight.x = (float)((int)(bottomRight.x / 2.0f * (float)width)) * 2.0f / (float)width;
                bottomRight.y = (float)((int)(bottomRight.y / 2.0f * (float)height)) * 2.0f / (float)height;
                float[] bounds = new float[]{topLeft.x, topLeft.y, bottomRight.x, bottomRight.y};
                // bounds is converted in place by toUnitRange and only feeds evenSkinFilter's
                // region; coords below keep the snapped clip-space corners.
                FaceArrayUtils.toUnitRange(bounds);
                RectF boundsRect = new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
                // Quad corners in the order top-right, top-left, bottom-right, bottom-left,
                // matched one-to-one by texCoords.
                float[] coords = new float[]{bottomRight.x, topLeft.y, topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, topLeft.x, bottomRight.y};
                float[] texCoords = new float[8];
                int i = 0;
                while (i < 8) {
                    // Maps clip space to texture space, for example -0.82 to 0.09 and 0.4 to 0.7.
                    texCoords[i] = (coords[i] + 1.0f) / 2.0f;
                    ++i;
                }
                // One mesh per face, loaded into faceDataFilter, which every pass below uses as
                // its renderer.
                FaceAlignUtil.AlignResult mesh = FaceAlignUtil.align(landmarks, vertices, width, height);
                this.faceDataFilter.setPositionCoords(mesh.positionCoords);
                this.faceDataFilter.setTexCoords(mesh.texCoords);
                this.faceDataFilter.setIndices(mesh.indices);
                // Extra reference to the texture as it was before this face's passes; it is the
                // base for the final blend and is released at the end of the face.
                GlTexture holder = result.retain();
                // Teeth whitening also needs canApply to accept this face, and runs at 0.8 of the
                // configured intensity.
                if (this.beautyInfo.teethIntensity > 0.0f && this.teethFilter.canApply(vertices, landmarks)) {
                    this.teethFilter.updateMatrices(coords, texCoords);
                    this.teethFilter.setRenderer(this.faceDataFilter);
                    this.teethFilter.setTarget(this.renderTargets);
                    GlTexture beutyed3 = this.teethFilter.applyWhitening(result, width, height, this.beautyInfo.teethIntensity * 0.8f);
                    result.release();
                    result = beutyed3;
                }
                if (this.beautyInfo.eyebagIntensity > 0.0f) {
                    this.eyebagFilter.updateFilters(coords, texCoords);
                    this.eyebagFilter.setOwner(this.faceDataFilter);
                    this.eyebagFilter.setFrameCache(this.renderTargets);
                    // Half the face rect's size goes to the eye-bag pass, e.g. 0.5 and 0.5 for the
                    // 1.0 by 1.0 rect above.
                    float textureCoordLeft = Math.abs(region.width()) * 0.5f;
                    float textureCoordTop = Math.abs(region.height()) * 0.5f;
                    GlTexture tempBounds2 = this.eyebagFilter.applyEyeBag(result, width, height, this.beautyInfo.eyebagIntensity, landmarks, new float[]{textureCoordLeft, textureCoordTop});
                    result.release();
                    result = tempBounds2;
                }
                if (this.beautyInfo.nasolabialIntensity > 0.0f) {
                    this.nasolabialFilter.updateVertices(coords, texCoords);
                    this.nasolabialFilter.setRenderer(this.faceDataFilter);
                    this.nasolabialFilter.setFramebufferPool(this.renderTargets);
                    GlTexture tempBounds3 = this.nasolabialFilter.applyDetail(result, width, height, this.beautyInfo.nasolabialIntensity);
                    result.release();
                    result = tempBounds3;
                }
                if (this.beautyInfo.eyesBrightenIntensity > 0.0f) {
                    this.eyesBrightenFilter.updateVertices(coords, texCoords);
                    this.eyesBrightenFilter.setFrameCache(this.renderTargets);
                    GlTexture tempBounds = this.eyesBrightenFilter.applyEyeWarp(result, width, height, this.beautyInfo.eyesBrightenIntensity, landmarks);
                    result.release();
                    result = tempBounds;
                }
                if (this.beautyInfo.lipsBrightenIntensity > 0.0f) {
                    this.lipsFilter.setCoordinates(coords, texCoords);
                    this.lipsFilter.setRenderer(this.faceDataFilter);
                    this.lipsFilter.setFramebufferPool(this.renderTargets);
                    GlTexture tempBounds = this.lipsFilter.brighten(result, width, height, this.beautyInfo.lipsBrightenIntensity);
                    result.release();
                    result = tempBounds;
                }
                if (this.beautyInfo.smoothIntensity > 0.0f) {
                    this.smoothFilter.setCoordinates(coords, texCoords);
                    this.smoothFilter.setRenderer(this.faceDataFilter);
                    this.smoothFilter.setFramebufferPool(this.renderTargets);
                    // Smoothing is limited by mesh.faceMask, unlike the other passes.
                    GlTexture tempBounds = this.smoothFilter.render(result, width, height, mesh.faceMask, this.beautyInfo.smoothIntensity);
                    result.release();
                    result = tempBounds;
                }
                // applyOverlay releases the texture it is given, so result is not released
                // explicitly here: the first call consumes result, the second consumes the masked
                // texture, and only the intermediate tempBounds4 needs its own release.
                if (this.beautyInfo.evenIntensity > 0.0f) {
                    this.evenSkinFilter.setFramebufferPool(this.renderTargets);
                    this.evenSkinFilter.setTextureRenderer(this.faceDataFilter);
                    this.evenSkinFilter.setTextureLoader(this.assetBitmaps);
                    this.evenSkinFilter.setRegion(boundsRect);
                    GlTexture tempBounds4 = this.applyOverlay(result);
                    GlTexture beutyed3 = this.evenSkinFilter.applyFaceMask(tempBounds4, this.beautyInfo.evenIntensity);
                    tempBounds4.release();
                    result = this.applyOverlay(beutyed3);
                }
                // A null skinTextureFilter skips this pass; derive builds a second mesh from the
                // face mesh, and both are passed together.
                if (this.skinTextureFilter != null && this.beautyInfo.skinTextureIntensity > 0.0f) {
                    FaceAlignUtil.AlignResult meshCopy = FaceAlignUtil.derive(mesh);
                    this.skinTextureFilter.updateMatrices(coords, texCoords);
                    this.skinTextureFilter.setRenderer(this.faceDataFilter);
                    this.skinTextureFilter.setTarget(this.renderTargets);
                    GlTexture tempBounds5 = this.skinTextureFilter.applySkin(result, width, height, this.beautyInfo.skinTextureIntensity, mesh, meshCopy);
                    result.release();
                    result = tempBounds5;
                }
                // A single pass handles both matte and highlight, so either intensity above zero
                // runs it with both values.
                if (this.beautyInfo.highlightIntensity > 0.0f || this.beautyInfo.matteIntensity > 0.0f) {
                    this.matteHighlightFilter.setCoordinates(coords, texCoords);
                    this.matteHighlightFilter.setRenderer(this.faceDataFilter);
                    this.matteHighlightFilter.setFramebufferPool(this.renderTargets);
                    GlTexture beutyed2 = this.matteHighlightFilter.renderFaceMask(result, width, height, this.beautyInfo.matteIntensity, this.beautyInfo.highlightIntensity);
                    result.release();
                    result = beutyed2;
                }
                if (this.beautyInfo.stereoIntensity > 0.0f) {
                    // six passes, each blending one mask layer over the previous result
                    this.stereoFilter.setLandmarks(coords, texCoords);
                    // Stage 0 of six: draw mask i through the face mesh into a full-size layer,
                    // then blend the previous result with that layer into a fresh texture; each
                    // input and layer is released once the blend has read it.
                    int mask0 = this.stereoFilter.getMaskTexture(0);
                    GlTexture beutyed2 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(beutyed2);
                    this.faceDataFilter.draw(mask0, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    GlTexture beutyed = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(beutyed);
                    this.stereoFilter.apply(result.getTextureId(), beutyed2.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    // The texture coming into the stereo pass is released here, so only the stage
                    // outputs stay alive.
                    result.release();
                    beutyed2.release();
                    int mask1 = this.stereoFilter.getMaskTexture(1);
                    GlTexture layer1 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(layer1);
                    this.faceDataFilter.draw(mask1, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    GlTexture stereoDepth1 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(stereoDepth1);
                    this.stereoFilter.apply(beutyed.getTextureId(), layer1.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    beutyed.release();
                    layer1.release();
                    int mask2 = this.stereoFilter.getMaskTexture(2);
                    GlTexture layer2 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(layer2);
                    this.faceDataFilter.draw(mask2, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    GlTexture stereoDepth2 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(stereoDepth2);
                    this.stereoFilter.apply(stereoDepth1.getTextureId(), layer2.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    stereoDepth1.release();
                    layer2.release();
                    int mask3 = this.stereoFilter.getMaskTexture(3);
                    GlTexture layer3 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(layer3);
                    this.faceDataFilter.draw(mask3, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    GlTexture stereoDepth3 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(stereoDepth3);
                    this.stereoFilter.apply(stereoDepth2.getTextureId(), layer3.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    stereoDepth2.release();
                    layer3.release();
                    int mask4 = this.stereoFilter.getMaskTexture(4);
                    GlTexture layer4 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(layer4);
                    this.faceDataFilter.draw(mask4, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    GlTexture stereoDepth4 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(stereoDepth4);
                    this.stereoFilter.apply(stereoDepth3.getTextureId(), layer4.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    stereoDepth3.release();
                    layer4.release();
                    int mask5 = this.stereoFilter.getMaskTexture(5);
                    GlTexture layer5 = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(layer5);
                    this.faceDataFilter.draw(mask5, GlUtil.flipYMatrix);
                    this.renderTargets.unbindFramebuffer();
                    // The last stage writes straight into result, which already lost its old
                    // reference at the first stage.
                    result = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(result);
                    this.stereoFilter.apply(stereoDepth4.getTextureId(), layer5.getTextureId(), this.beautyInfo.stereoIntensity);
                    this.renderTargets.unbindFramebuffer();
                    stereoDepth4.release();
                    layer5.release();
                }
                // blend the retouched face back over the untouched copy
                if (!result.equals(holder)) {
                    GlTexture beutyed = this.renderTargets.createTextureSized(width, height);
                    this.renderTargets.bindOutput(beutyed);
                    this.blendFilter.setFlipped(false);
                    // Combines the pre-pass texture and the retouched result into a new texture,
                    // and the retouched one is then released.
                    this.blendFilter.drawTextures(holder.getTextureId(), result.getTextureId(), null, null);
                    this.renderTargets.unbindFramebuffer();
                    result.release();
                    result = beutyed;
                }
                // Drops the extra reference taken for this face; result carries on to the next
                // face.
                holder.release();
            }
            ++faceIndex;
        }
        return result;
    }

    /**
     * Runs an optional skin-tone pass and then an optional three-pass tone chain, each driven by a
     * BeautyInfo value divided by 5 and eased with a cubic curve; input is retained, so the caller
     * keeps its own reference.
     */
    public final GlTexture applyToneAdjust(GlTexture input, int width, int height) {
        float saturationValue;
        float intensity;
        GlTexture result = input.retain();
        float tuneIntensity = this.beautyInfo.tuningIntensity;
        float skinIntensity = this.beautyInfo.skinIntensity;
        int steps = 5;
        // Worked example: skinIntensity 2.5 gives normalized 0.5, curved 1 - 0.5^3 = 0.875, and
        // intensity 1.375; -2.5 keeps the magnitude and flips the sign, giving -0.375; 0 gives 0
        // and skips the pass.
        float normalized = skinIntensity / (float)steps;
        int sign = normalized < 0.0f ? -1 : 1;
        float curved = Math.abs((float)(1.0 - Math.pow(1.0f - Math.abs(normalized), 3.0))) * (float)sign;
        // Skips the skin pass when the curved value is zero within 1e-5, so an intensity of 0
        // costs no draw.
        if (Math.abs(curved - 0.0f) > 1.0E-5f) {
            intensity = curved + 0.5f;
            this.skinRenderer.setIntensity(intensity);
            this.skinRenderer.setFrameBufferPool(this.renderTargets);
            GlTexture result2 = this.skinRenderer.applySkin(result, width, height);
            result.release();
            result = result2;
        }
        // Unlike the skin curve there is no abs or sign here: tuningIntensity 2.5 gives 0.875, 0
        // gives 0, and -5 gives 1 - 8 = -7; the last two skip the chain.
        if ((intensity = (float)(1.0 - Math.pow(1.0f - tuneIntensity / (float)steps, 3.0))) > 0.0f) {
            GlTexture texture;
            // The contrast value uses lerp over 0 to 0.5 subtracted from 0.5, while saturation and
            // exposure both use lerp over 0.5 to 1, computed again with the same arguments.
            saturationValue = 0.5f - GeometryUtil.lerp(intensity, 0.0f, 0.5f);
            this.levelsFilter.setContrastRange(saturationValue, 1.0f, 0.81f, 1.28f);
            GlTexture result2 = this.renderTargets.createTextureSized(width, height);
            this.renderTargets.bindOutput(result2);
            // Each of the three passes draws into a new full-size texture and releases its source
            // right after drawing.
            this.levelsFilter.drawQuad(result.getTextureId());
            this.renderTargets.unbindFramebuffer();
            result.release();
            saturationValue = GeometryUtil.lerp(intensity, 0.5f, 1.0f);
            this.contrastFilter.setSaturationRange(saturationValue, 0.0f, 2.0f);
            GlTexture texture2 = this.renderTargets.createTextureSized(width, height);
            this.renderTargets.bindOutput(texture2);
            this.contrastFilter.drawQuad(result2.getTextureId());
            this.renderTargets.unbindFramebuffer();
            result2.release();
            saturationValue = GeometryUtil.lerp(intensity, 0.5f, 1.0f);
            this.toneFilter.setExposureRange(saturationValue, -0.4f, 0.4f);
            // result and texture name the same new texture, which becomes the return value after
            // texture2 is released.
            result = texture = this.renderTargets.createTextureSized(width, height);
            this.renderTargets.bindOutput(texture);
            this.toneFilter.drawQuad(texture2.getTextureId());
            this.renderTargets.unbindFramebuffer();
            texture2.release();
        }
        return result;
    }

    /**
     * Idempotent until onRelease clears renderTargets; filter acquisition is queued
     * asynchronously, so initialized becomes true only later on the pool's callback.
     */
    public void initialize() {
        if (this.renderTargets != null) {
            return;
        }
        this.renderTargets = GlResources.getTextureManager();
        FilterPoolManager.getInstance().initAsync(ctx -> this.acquireFilters(ctx));
        this.assetBitmaps = new CountedTextureCache(10, -1L){

            @Override
            public Bitmap decodeBitmap(String path) {
                // Loads bitmaps for the cache from app assets through the shader utility instance.
                return EncryptShaderUtil.instance.getImageFromAsset(path);
            }
        };
    }

}

/*
 * Applies per-face and whole-image retouching to an OpenGL ES texture by chaining effect filters,
 * each of which returns a new GlTexture. applyBeauty is the entry point. applyBeautyCached renders
 * every face except activeFaceIndex and keeps that image, applyPersonBeauty then renders the
 * active face on top, and applyGlobalEffects adds skin tone, blur, tuning and relighting from
 * intensities summed over all faces. Landmarks are read from the static DetectData maps at
 * DetectData.currentIndex. Per-face alignment, eye-region masks and face crops are cached in maps
 * keyed by face index until clearParamCaches, clearMoleCaches or clearFaceTextures drop them.
 * initRenderers must run before rendering, because the pipeline calls the filters it creates
 * without null checks.
 */
package app.beauty.face2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;

import com.demo.m3d.parse.ObjParser;
import com.weltetec.xt.bean.MoleInfoBean;
import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.relight3d.preset.contents.TemperatureLightPresetContents;
import com.weltetec.xt.util.BitmapUtil;
import com.prilaren.utils.EncryptShaderUtil;

import gl.mesh.MeshBuffers;
import gl.scene.HashModelRepository;
import gl.scene.Model;
import gl.scene.ModelRepository;
import app.beauty.conceal.TuningFilter;
import app.beauty.menu.FeatureGate;
import app.config.DevicePerformance;
import app.billing.Head3dFiles;
import app.beauty.effect.BlurMaskFilter2;
import app.beauty.effect.DualInputFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.EyeShapeFilter;
import app.beauty.effect.FaceMaskFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.LipRenderer;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.SlimFaceWarp;
import app.beauty.effect.TeethWhitener;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.ToneAdjuster;
import app.pose.FrameResult;
import app.pose.ObjectBox;
import app.pose.SceneResult;
import app.geometry.EditHistory;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.texture.util.CountedTextureCache;
import app.filter.face.FaceTextureProgram;
import app.face.contour.FaceAlignUtil;
import app.face.contour.FaceAlignUtil.AlignResult;
import app.face.contour.PointGeometry;
import filter.render.pass.ToneCurvePipeline;
import relight.layer.MaskData;
import relight.layer.RenderLayer;
import relight.render.RelightRenderer;
import gl.blur.TextureHolder;
import app.gl.effect2.TexturedRect;
import app.util.Assertions;
import app.util.FaceRectUtils;
import app.util.GeometryUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class FaceBeautyRenderer {

    /**
     * Holds one RenderLayer per detected object from buildLayers, in SceneResult order.
     * applyPersonBeauty uses the entry at a face's index as secondaryWarper's mask, and the
     * relight step is given the whole list. Each layer owns its TextureHolder, which clearLayers
     * releases.
     */
    public final List<RenderLayer> layers = new ArrayList<>();

    /**
     * Supplies the framebuffer textures for every pass and is handed to each filter before it
     * runs. It is set once in the constructor, and both release methods empty its pool.
     */
    public final TextureManager textureFactory;

    /**
     * Stores FaceAlignUtil.align results per face index, computed for the width and height of the
     * call that built them; onSizeChanged clears the map so that a new size rebuilds them.
     */
    public final Map<Integer, AlignResult> geometryCache = new HashMap<>(10);
    /**
     * Stores FaceAlignUtil.derive of the matching geometryCache entry. An entry is built only when
     * skin texture is requested, and the map is cleared together with geometryCache.
     */
    public final Map<Integer, AlignResult> shadingCache = new HashMap<>(10);

    /**
     * Stores face crops per face index from getOrLoadFaceTexture, with any mole mask already drawn
     * in; clearFaceTextures releases them.
     */
    public final Map<Integer, TexturedRect> faceTextureCache = new HashMap<>();
    /**
     * Set by ensureOutputSize to the downscaled size whose longer side is 700 pixels, then passed
     * to lightingRenderer as its view size.
     */
    public int outputWidth;
    public int outputHeight;
    /**
     * Curve pass for the brighten step, fed with resizedTexture and a one-item EditHistory per
     * face.
     */
    public ToneCurvePipeline lightingRenderer;
    /**
     * Downscaled copy of the image that serves as lightingRenderer's input. It is kept until the
     * computed output size changes or a release method runs.
     */
    public GlTexture resizedTexture;
    /**
     * Head mesh loaded on demand by loadFaceMesh for the relight step and shared across calls
     * until releaseFaceMesh runs.
     */
    public MeshBuffers faceMeshModel;

    /**
     * Runs the correction pass; it is created in initRenderers with the texture manager and is
     * released only by releaseRenderers.
     */
    public BeautyPipeline overlayRenderer;
    /**
     * Detection result with one box per face. The even-tone and conceal steps run only while it is
     * set, and getOrLoadFaceTexture reads its boxes; clearFaceTextures sets it back to null.
     */
    public FrameResult faceModel;
    /**
     * Both warpers get the same aligned mesh for each face in applyPersonBeauty. secondaryWarper
     * also carries that face's layer mask and is the one used by the even-tone, skin-texture and
     * correction steps.
     */
    public QuadFilter primaryWarper;
    public MaskedQuadFilter secondaryWarper;
    public FaceMaskManager smoothRenderer;

    public TeethWhitener teethRenderer;
    public EyeBagFilter eyebagRenderer;
    public NasolabialFilter nasolabialRenderer;
    public SkinSmoother textureLoader;
    public FaceMaskFilter2 matteRenderer;
    public SlimFaceWarp moleRenderer;
    public FaceMaskFilter evenToneRenderer;
    public LipsBrightenFilter lipBrightenRenderer;
    public EyeShapeFilter eyeBrightenRenderer;
    public BlurMaskFilter2 blurRenderer;
    public ToneAdjuster tuningRenderer;
    public TextureFramebuffer portraitMaskRenderer;
    public TuningFilter concealRenderer;
    /**
     * Two counted caches: this one decodes asset images through EncryptShaderUtil for the conceal
     * step, and imageLoader decodes file paths for the skin image.
     */
    public CountedTextureCache assetImageLoader;
    public CountedTextureCache imageLoader;
    public LipRenderer antiRedRenderer;

    /**
     * Plain texture draw used for copyRenderTexture, the downscale in ensureOutputSize and filling
     * the portrait mask.
     */
    public ShowFilter baseRenderer;
    /**
     * Draws the untouched source together with a face's processed result at the end of
     * applyPersonBeauty.
     */
    public FaceTextureProgram blendRenderer;
    /**
     * Draws a mole mask into a face crop in getOrLoadFaceTexture.
     */
    public RectDrawer moleBlender;
    public SkinRenderer2 skinRenderer;
    public RelightRenderer temperatureLightRenderer;
    /**
     * Eye-region mask textures, together with their pixel bounds and scales, each keyed by face
     * index. A texture id of 0, empty or missing bounds, and a NaN scale all count as absent and
     * are rebuilt. clearMoleCaches deletes the GL textures and empties all six maps.
     */
    public final ConcurrentHashMap<Integer, Integer> leftRegionTextureCache = new ConcurrentHashMap<Integer, Integer>();
    public final ConcurrentHashMap<Integer, Integer> rightRegionTextureCache = new ConcurrentHashMap<Integer, Integer>();
    public final ConcurrentHashMap<Integer, RectF> leftRegionBoundsCache = new ConcurrentHashMap<Integer, RectF>();
    public final ConcurrentHashMap<Integer, RectF> rightRegionBoundsCache = new ConcurrentHashMap<Integer, RectF>();
    public final ConcurrentHashMap<Integer, Float> leftRegionScaleCache = new ConcurrentHashMap<Integer, Float>();
    public final ConcurrentHashMap<Integer, Float> rightRegionScaleCache = new ConcurrentHashMap<Integer, Float>();
    /**
     * Mole mask per face index, set by setMoleInfos. The acne, mole and face-crop steps read it,
     * and clearMoleMasks releases each mask texture.
     */
    public final ConcurrentHashMap<Integer, MoleInfoBean> moleInfos = new ConcurrentHashMap<Integer, MoleInfoBean>();

    /**
     * Merges the acne warp texture with a face's mole mask into a pooled texture before warpSlim
     * runs.
     */
    public DualInputFilter moleMaskApplier;
    /**
     * Landmark indices for the left eye mask. The path through leftRegionIndices is intersected
     * with the path through leftMaskOutlineIndices, and leftRegionIndices alone set the mask's
     * bounds. The right pair in the next two fields works the same way.
     */
    public final int[] leftRegionIndices = new int[]{240, 241, 242, 243, 244, 245, 245, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258};
    public final int[] leftMaskOutlineIndices = new int[]{132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 153};
    public final int[] rightRegionIndices = new int[]{260, 261, 262, 263, 264, 265, 265, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278};
    public final int[] rightMaskOutlineIndices = new int[]{154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175};

    /**
     * Any negative value makes applyBeauty return its input untouched; setTargetIndex and
     * initAndSetTarget set it.
     */
    public int targetIndex = -1; // current target

    /**
     * Face rendered fresh on every applyBeauty call; every other face comes from
     * cachedFaceTexture, whose key is this value.
     */
    public int activeFaceIndex = 0;


    /**
     * Only stores the texture manager; no filter exists until initRenderers runs.
     */
    public FaceBeautyRenderer(TextureManager textureFactory) {
        this.textureFactory = textureFactory;
    }

    /**
     * The sizes are not read. The alignment caches and the eye-region caches hold size-dependent
     * values, so all of them are dropped and rebuilt on the next frame.
     */
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        clearParamCaches();
        clearMoleCaches();
    }


    public void setTargetIndex(int index) {
        this.targetIndex = index;
    }


    /**
     * Frees every GL resource this renderer holds and nulls each filter, so initRenderers must run
     * again before the next render. The cached face image goes first, then the filters, then face
     * crops, mesh, layers and mole masks, then the texture pool, and finally the eye-region
     * textures.
     */
    public void releaseAll() {
        geometryCache.clear();
        shadingCache.clear();

        if (cachedFaceTexture != null) {
            cachedFaceTexture.second.release();
            cachedFaceTexture = null;
        }

        if (baseRenderer != null) {
            baseRenderer.release();
            baseRenderer = null;
        }

        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }

        if (moleRenderer != null) {
            moleRenderer.release();
            moleRenderer = null;
        }

        if (matteRenderer != null) {
            matteRenderer.release();
            matteRenderer = null;
        }

        if (textureLoader != null) {
            textureLoader.releaseSkinResources();
            textureLoader = null;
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
        if (evenToneRenderer != null) {
            evenToneRenderer.release();
            evenToneRenderer = null;
        }
        if (lipBrightenRenderer != null) {
            lipBrightenRenderer.release();
            lipBrightenRenderer = null;
        }
        if (eyeBrightenRenderer != null) {
            eyeBrightenRenderer.release();
            eyeBrightenRenderer = null;
        }
        if (primaryWarper != null) {
            primaryWarper.release();
            primaryWarper = null;
        }

        if (secondaryWarper != null) {
            secondaryWarper.release();
            secondaryWarper = null;
        }

        // 模糊渲染器
        if (blurRenderer != null) {
            blurRenderer.release();
            blurRenderer = null;
        }
        // 皮肤 渲染器
        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }
        // 调色渲染器
        if (tuningRenderer != null) {
            tuningRenderer.releaseFilters();
            tuningRenderer = null;
        }

        if (moleBlender != null) {
            moleBlender.release();
            moleBlender = null;
        }
        if (moleMaskApplier != null) {
            moleMaskApplier.release();
            moleMaskApplier = null;
        }
        if (temperatureLightRenderer != null) {
            temperatureLightRenderer.reset();
            temperatureLightRenderer = null;
        }

        if (portraitMaskRenderer != null) {
            portraitMaskRenderer.release();
            portraitMaskRenderer = null;
        }

        if (concealRenderer != null) {
            concealRenderer.release();
            concealRenderer = null;
        }


        if (assetImageLoader != null) {
            assetImageLoader.release();
            assetImageLoader = null;
        }

        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }

        clearFaceTextures();
        releaseFaceMesh();
        clearLayers();
        clearMoleMasks();
        if (textureFactory != null) {
            textureFactory.releasePool();
        }

        if (lightingRenderer != null) {
            lightingRenderer.release();
            lightingRenderer = null;
        }

        if (resizedTexture != null) {
            resizedTexture.release();
            resizedTexture = null;
        }

        clearMoleCaches();
    }

    /**
     * Also clears faceModel, so the even-tone and conceal steps are skipped until setFaceData is
     * called again.
     */
    public final void clearFaceTextures() {
        faceModel = null;

        for (TexturedRect texture : faceTextureCache.values()) {
            texture.release();
        }

        faceTextureCache.clear();
    }

    /**
     * Id 0 is skipped because GL reserves 0 for no texture, and the getters treat 0 as a missing
     * entry.
     */
    public final void clearMoleCaches() {
        for (Integer ritem : leftRegionTextureCache.values()) {
            if (ritem != null && ritem != 0) {
                GlUtil.deleteTexture(ritem);
            }
        }
        leftRegionTextureCache.clear();

        for (Integer ritem : rightRegionTextureCache.values()) {
            if (ritem != null && ritem != 0) {
                GlUtil.deleteTexture(ritem);
            }
        }
        rightRegionTextureCache.clear();

        leftRegionScaleCache.clear();
        rightRegionScaleCache.clear();
        leftRegionBoundsCache.clear();
        rightRegionBoundsCache.clear();
    }

    public final void releaseFaceMesh() {
        if (faceMeshModel != null) {
            faceMeshModel.release();
            faceMeshModel = null;
        }
    }

    /**
     * Releases each bean's mask texture, so the mask textures of beans in this map are released by
     * this renderer.
     */
    public final void clearMoleMasks() {
        for (MoleInfoBean info : moleInfos.values()) {
            info.getMaskTexture().release();
        }

        moleInfos.clear();
    }

    /**
     * Performs the same teardown as releaseAll, except that face crops, layers and mole masks are
     * kept, and antiRedRenderer and overlayRenderer are released as well.
     */
    public void releaseRenderers() {
        geometryCache.clear();
        shadingCache.clear();
        if (cachedFaceTexture != null) {
            cachedFaceTexture.second.release();
            cachedFaceTexture = null;
        }

        if (baseRenderer != null) {
            baseRenderer.release();
            baseRenderer = null;
        }

        if (blendRenderer != null) {
            blendRenderer.release();
            blendRenderer = null;
        }

        if (moleRenderer != null) {
            moleRenderer.release();
            moleRenderer = null;
        }

        if (matteRenderer != null) {
            matteRenderer.release();
            matteRenderer = null;
        }

        if (textureLoader != null) {
            textureLoader.releaseSkinResources();
            textureLoader = null;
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
        if (evenToneRenderer != null) {
            evenToneRenderer.release();
            evenToneRenderer = null;
        }
        if (lipBrightenRenderer != null) {
            lipBrightenRenderer.release();
            lipBrightenRenderer = null;
        }
        if (eyeBrightenRenderer != null) {
            eyeBrightenRenderer.release();
            eyeBrightenRenderer = null;
        }
        if (primaryWarper != null) {
            primaryWarper.release();
            primaryWarper = null;
        }

        if (secondaryWarper != null) {
            secondaryWarper.release();
            secondaryWarper = null;
        }

        // 模糊渲染器
        if (blurRenderer != null) {
            blurRenderer.release();
            blurRenderer = null;
        }
        // 皮肤 渲染器
        if (skinRenderer != null) {
            skinRenderer.release();
            skinRenderer = null;
        }
        // 调色渲染器
        if (tuningRenderer != null) {
            tuningRenderer.releaseFilters();
            tuningRenderer = null;
        }

        if (moleBlender != null) {
            moleBlender.release();
            moleBlender = null;
        }
        if (moleMaskApplier != null) {
            moleMaskApplier.release();
            moleMaskApplier = null;
        }
        if (temperatureLightRenderer != null) {
            temperatureLightRenderer.reset();
            temperatureLightRenderer = null;
        }

        if (portraitMaskRenderer != null) {
            portraitMaskRenderer.release();
            portraitMaskRenderer = null;
        }

        if (concealRenderer != null) {
            concealRenderer.release();
            concealRenderer = null;
        }

        if (assetImageLoader != null) {
            assetImageLoader.release();
            assetImageLoader = null;
        }

        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }

        releaseFaceMesh();
        if (textureFactory != null) {
            textureFactory.releasePool();
        }

        if (lightingRenderer != null) {
            lightingRenderer.release();
            lightingRenderer = null;
        }

        if (resizedTexture != null) {
            resizedTexture.release();
            resizedTexture = null;
        }

        if (antiRedRenderer != null) {
            antiRedRenderer.release();
            antiRedRenderer = null;
        }

        if (overlayRenderer != null) {
            overlayRenderer.release();
            overlayRenderer = null;
        }

        clearMoleCaches();
    }

    /**
     * Changing the active face makes the next applyBeautyCached call rebuild cachedFaceTexture,
     * because the cached image is keyed by the old index.
     */
    public void setActiveFace(int index) {
        this.activeFaceIndex = index;
    }

    /**
     * Builds any missing filters before setting the target, so a non-negative target set this way
     * never meets null filters in applyBeauty.
     */
    public void initAndSetTarget(int index) {
        initRenderers();
        this.targetIndex = index;
    }

    /**
     * Old masks are released before the new entries are copied in. The caller's map still
     * references the same beans, whose masks this renderer will release on the next set or clear.
     */
    public void setMoleInfos(ConcurrentHashMap<Integer, MoleInfoBean> moleInfos) {
        clearMoleMasks();
        this.moleInfos.putAll(moleInfos);
    }

    /**
     * Enables the even-tone and conceal steps; face crops that are already cached are kept.
     */
    public void setFaceData(FrameResult face) {
        this.faceModel = face;
    }


    /**
     * Turns each detected object into a RenderLayer whose mask is a single-channel texture built
     * from that object's byte mask. Earlier layers are released first, and a null SceneResult
     * leaves the list empty.
     */
    public final void buildLayers(SceneResult data) {
        clearLayers();

        if (data != null) {
            for (int i = 0; i < data.count; i++) {
                MaskData mask = data.markers[i];
                ObjectBox object = data.boxes[i];

                // GL_R8 with GL_RED stores one byte per pixel, so object.mask must hold width ×
                // height bytes; the GL_R8 format needs OpenGL ES 3.0.
                GlTexture texture = new GlTexture(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES30.GL_R8,
                        object.width,
                        object.height,
                        0,
                        GLES30.GL_RED,
                        GLES20.GL_UNSIGNED_BYTE,
                        ByteBuffer.wrap(object.mask)
                );

                RenderLayer layer = new RenderLayer();
                layer.mask = mask;
                layer.transform = new TextureHolder(object.rect, texture);

                layers.add(layer);
            }
        }
    }



    public void setLayers(SceneResult data) {

        buildLayers(data);
    }

    /**
     * Draws oldTexture into a new texture of the same size through GlUtil.flipYMatrix, then
     * releases oldTexture's reference. The caller gives up that reference and owns the returned
     * one, so a texture that is still needed must be retained first, as the even-tone step does.
     */
    public final GlTexture copyRenderTexture(GlTexture oldTexture) {
        GlTexture newTexture = textureFactory.createTextureSized(oldTexture.width(), oldTexture.height());
        textureFactory.bindOutput(newTexture);
        baseRenderer.draw(oldTexture.textureId(), GlUtil.flipYMatrix, null);
        textureFactory.unbindFramebuffer();
        oldTexture.release();

        return newTexture;
    }

    /**
     * Builds a closed outline through the given landmarks in pixel space relative to
     * boundingRect's top-left, so it can be drawn directly onto a bitmap of the bounds' size. Each
     * quadTo uses the previous landmark as its control point, so every segment runs along the line
     * between consecutive landmarks.
     */
    public final Path buildRegionPath(float[] positions, RectF faceRect, int[] sourcePointIndices, RectF boundingRect, Size textureSize) {
        Path regionPath = new Path();
        for (int i = 0; i < sourcePointIndices.length; i++) {
            PointF point = getLandmarkPoint(positions, sourcePointIndices[i], faceRect, textureSize);
            if (i == 0) {
                regionPath.moveTo(point.x - boundingRect.left, point.y - boundingRect.top);
            } else {
                PointF previousPoint = getLandmarkPoint(positions, sourcePointIndices[i - 1], faceRect, textureSize);
                regionPath.quadTo(
                        previousPoint.x - boundingRect.left,
                        previousPoint.y - boundingRect.top,
                        point.x - boundingRect.left,
                        point.y - boundingRect.top
                );
            }
        }
        regionPath.close();
        return regionPath;
    }

    /**
     * Computes the pixel bounding box of the given landmarks as a min/max over getLandmarkPoint
     * results; for example, points (400, 560) and (450, 520) give left 400, top 520, right 450,
     * bottom 560.
     */
    public final RectF computeBounds(float[] positions, int[] sourcePointIndices, RectF faceRect, Size textureSize) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;
        for (int landmarkIndex : sourcePointIndices) {
            PointF point = getLandmarkPoint(positions, landmarkIndex, faceRect, textureSize);
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * Called on size change and by both release methods; per-face alignment is then recomputed on
     * next use.
     */
    public final void clearParamCaches() {
        geometryCache.clear();
        shadingCache.clear();
    }

    /**
     * Each layer's texture holder is released before the list is emptied, so the list owns those
     * textures.
     */
    public final void clearLayers() {
        for (RenderLayer ritem : layers) {
            ritem.transform.release();
        }
        layers.clear();
    }

    /**
     * 针对多张人脸的美颜
     */
    public GlTexture applyBeauty(GlTexture source, int width, int height, List<BeautyParams> beautyParams) {

        // No target or no parameters returns the input with one extra reference, so the caller
        // always owns, and must release, whatever this method returns.
        if (targetIndex < 0 || beautyParams == null || beautyParams.size() == 0) {
            return source.retain();
        }

        // result now holds every non-active face already rendered, either taken from
        // cachedFaceTexture or freshly built.
        GlTexture result = applyBeautyCached(source, width, height, beautyParams);

        float[] positions = DetectData.faceData.get(DetectData.currentIndex);
        float[] segments = DetectData.segmentData.get(DetectData.currentIndex);

        // Without landmarks or segments the active face is skipped, but the global effects below
        // still run.
        if (positions != null && positions.length > 0 && segments != null && segments.length > 0) {
            // 只处理当前选中的人脸，其余人脸已在缓存中处理。
            for (BeautyParams beautyParam : beautyParams) {
                // Only entries whose targetIndex equals activeFaceIndex are drawn here; if several
                // entries match, each is applied in turn on top of the last.
                if (activeFaceIndex != beautyParam.targetIndex) {
                    continue;
                }

                GlTexture temp = applyPersonBeauty(result, width, height, beautyParam, positions, segments);

                result.release();
                result = temp;
            }
        }

        // Global effects run once over the combined image, after every face has been rendered.
        GlTexture temp = applyGlobalEffects(result, width, height, beautyParams);
        result.release();
        result = temp;

        return result;
    }

    /**
     * Image with every face except the active one rendered, paired with the active index it was
     * built for. It holds its own reference, which is released when it is replaced or by either
     * release method.
     */
    public Pair<Integer, GlTexture> cachedFaceTexture;

    public final GlTexture applyBeautyCached(GlTexture source, int width, int height, List<BeautyParams> beautyParams) {
        float[] positions = DetectData.faceData.get(DetectData.currentIndex);
        float[] segments = DetectData.segmentData.get(DetectData.currentIndex);

        // Missing landmarks, or a first segment value below 1, return the input unrendered and
        // leave the cache untouched.
        if (positions == null || positions.length <= 0 || segments == null || segments.length <= 0 || segments[0] < 1.0f) {
            return source.retain();
        }

        // Reuse depends only on the active face index and the size, not on the BeautyParams passed
        // in.
        if (cachedFaceTexture != null && cachedFaceTexture.first == activeFaceIndex) {
            GlTexture faceTexture = cachedFaceTexture.second;
            if (faceTexture.width() == width && faceTexture.height() == height) {
                return faceTexture.retain();
            }
        }

        // A cached image for another index or size is released before a new one is built.
        if (cachedFaceTexture != null) {
            cachedFaceTexture.second.release();
            cachedFaceTexture = null;
        }

        GlTexture result = source.retain();
        for (BeautyParams beautyParam : beautyParams) {

            if (activeFaceIndex == beautyParam.targetIndex) {
                continue; // 当前选中的人脸不进缓存，单独处理。
            }

            GlTexture temp = applyPersonBeauty(result, width, height, beautyParam, positions, segments);

            result.release();
            result = temp;
        }

        // 缓存。
        if (!result.equals(source)) {
            // Nothing is cached when the result is still the source, that is, when every entry was
            // the active face. The cache keeps its own retained reference apart from the one that
            // is returned.
            cachedFaceTexture = new Pair<>(activeFaceIndex, result.retain());
        }

        return result;
    }

    /**
     * 针对单张人脸的美颜
     */
    public final GlTexture applyPersonBeauty(GlTexture source, int width, int height, BeautyParams beauty, float[] positions, float[] segments) {

        // FaceRectUtils fills faceGroup with 212 floats of this face's normalized contour points
        // and face with its four-value box. If either copy fails, the input is returned with an
        // extra reference.
        float[] faceGroup = new float[424 / 2]; // 暂存一个人脸
        float[] face = new float[4];

        int onePersonIndex = beauty.targetIndex;
        // 拷贝该人脸的关键点。
        boolean copied = FaceRectUtils.copyNormalizedFaceGroup(segments, onePersonIndex, faceGroup, null)
                && FaceRectUtils.copyFacePoints(positions, onePersonIndex, null, face);
        if (!copied) {
            return source.retain();
        }

        // face holds left, top, right and bottom in normalized device coordinates, with top above
        // bottom. The top is raised by 12% of the height, then the box is widened by 25% of its
        // width on each side and by 40% of the new height up and down, clamped to [-1, 1]. For
        // face (-0.4, 0.5, 0.4, -0.3), top becomes 0.596, newLT is (-0.6, 0.9544) and newRB is
        // (0.6, -0.6584).
        RectF boundsf = new RectF(face[0], face[1], face[2], face[3]);
        boundsf.top += (Math.abs(boundsf.height()) * 0.12f);
        boundsf.top = Math.min(boundsf.top, 1f);
        PointF newLT = new PointF(Math.max(-1f, boundsf.left - Math.abs(boundsf.width()) * 0.25f), Math.min(1f, boundsf.top + Math.abs(boundsf.height()) * 0.4f));
        PointF newRB = new PointF(Math.min(1f, boundsf.right + Math.abs(boundsf.width()) * 0.25f), Math.max(-1f, boundsf.bottom - Math.abs(boundsf.height()) * 0.4f));

        // 对齐到像素
        newLT.x = (2f * (int) ((newLT.x / 2f) * (float) width)) / (float) width;
        // Each of the four coordinates is snapped to a multiple of 2 / size, which is one pixel in
        // NDC, and the int cast truncates toward zero. For example, x = 0.3337 at width 1000 gives
        // 166.85, which truncates to 166 and becomes 0.332.
        newLT.y = (2f * (int) ((newLT.y / 2f) * (float) height)) / (float) height;
        newRB.x = (2f * (int) ((newRB.x / 2f) * (float) width)) / (float) width;
        newRB.y = (2f * (int) ((newRB.y / 2f) * (float) height)) / (float) height;

        // Quad corners in the order top-left, top-right, bottom-left, bottom-right. texCoordinates
        // maps each value from [-1, 1] to [0, 1], so -0.6 becomes 0.2.
        float[] coordinates = new float[]{newLT.x, newLT.y, newRB.x, newLT.y, newLT.x, newRB.y, newRB.x, newRB.y};
        float[] texCoordinates = new float[8];
        for (int i = 0; i < 8; i++) {
            texCoordinates[i] = (coordinates[i] + 1f) / 2f;
        }


        // Alignment is computed once per face index and reused by every step below and every later
        // frame until clearParamCaches runs.
        AlignResult result = geometryCache.get(onePersonIndex);
        if (result == null) {
            result = FaceAlignUtil.align(faceGroup, face, width, height);
            geometryCache.put(onePersonIndex, result);
        }

        primaryWarper.setPositionCoords(result.positionCoords);
        primaryWarper.setTexCoords(result.texCoords);
        primaryWarper.setIndices(result.indices);
        secondaryWarper.setPositionCoords(result.positionCoords);
        secondaryWarper.setTexCoords(result.texCoords);
        secondaryWarper.setIndices(result.indices);
        // Layers are matched to faces by index, and a face without a layer gets no mask.
        if (onePersonIndex < layers.size()) {
            secondaryWarper.setMaskFilter(layers.get(onePersonIndex).transform);
        } else {
            secondaryWarper.setMaskFilter(null);
        }

        // blendTexture holds this method's single reference to the current result. Each step below
        // renders into a new texture, releases the previous one and takes the output.
        GlTexture blendTexture = source.retain();

        // 美白牙齿
        if (beauty.teethIntensity > 0 && teethRenderer.canApply(face, faceGroup)) {
            // Runs only when teethRenderer accepts this face's landmarks; the intensity is scaled
            // by 0.9 before rendering.
            teethRenderer.updateMatrices(coordinates, texCoordinates);
            teethRenderer.setRenderer(primaryWarper);
            teethRenderer.setTarget(textureFactory);

            GlTexture output = teethRenderer.applyWhitening(
                    blendTexture, width, height,
                    0.9f * beauty.teethIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }

        // 去眼袋
        if (beauty.eyebagIntensity > 0) {
            // The half width and half height of the raised face box are passed along with the
            // contour points; for the example box these are 0.4 and 0.448.
            eyebagRenderer.updateFilters(coordinates, texCoordinates);
            eyebagRenderer.setOwner(primaryWarper);
            eyebagRenderer.setFrameCache(textureFactory);

            GlTexture output = eyebagRenderer.applyEyeBag(
                    blendTexture, width, height,
                    beauty.eyebagIntensity,
                    faceGroup, new float[]{Math.abs(boundsf.width()) * 0.5f, Math.abs(boundsf.height()) * 0.5f}
            );
            blendTexture.release();
            blendTexture = output;
        }

        if (beauty.nasolabialIntensity > 0) {
            nasolabialRenderer.updateVertices(coordinates, texCoordinates);
            nasolabialRenderer.setRenderer(primaryWarper);
            nasolabialRenderer.setFramebufferPool(textureFactory);

            GlTexture output = nasolabialRenderer.applyDetail(
                    blendTexture, width, height,
                    beauty.nasolabialIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }

        // 祛痘
        if(beauty.acneIntensity > 0)  {
            // moleRenderer serves both this step and the mole step below, so its coordinates,
            // filters and size are set again each time. The size comes from the alignment result,
            // not from the image.
            moleRenderer.setCoordinates(coordinates, texCoordinates);
            moleRenderer.setQuadFilter(primaryWarper);
            moleRenderer.setShowFilter(baseRenderer);
            moleRenderer.setTextureManager(textureFactory);
            moleRenderer.setSize(result.width, result.height);

            // Returns a raw texture id rather than a GlTexture. When a mole mask exists, the mask
            // is first combined with it into a temporary texture, which is released after
            // warpSlim.
            int output = moleRenderer.computeWarpTexture(
                    onePersonIndex, blendTexture.textureId(), width, height,
                    result.leftEyeMask, result.rightEyeMask,
                    coordinates, texCoordinates
            );

            MoleInfoBean moleInfo = moleInfos.get(onePersonIndex);
            GlTexture blendPicTexture;
            if (moleInfo != null) {
                GlTexture InImageTexture = textureFactory.createTextureSized(width, height);
                textureFactory.bindOutput(InImageTexture);
                moleMaskApplier.applyTextures(output, moleInfo.getMaskTexture().textureId());
                textureFactory.unbindFramebuffer();

                blendPicTexture = moleRenderer.warpSlim(
                        blendTexture, InImageTexture.textureId(), width, height,
                        beauty.acneIntensity
                );

                textureFactory.releaseTexture(InImageTexture);
            } else {
                blendPicTexture = moleRenderer.warpSlim(
                        blendTexture, output, width, height,
                        beauty.acneIntensity
                );
            }

            blendTexture.release();
            blendTexture = blendPicTexture;
        }

        // 祛痣
        if (beauty.moleIntensity > 0 && moleInfos.containsKey(onePersonIndex)) {
            // Runs only for faces that have a mole mask. Unlike the acne step, it passes that mask
            // directly as warpSlim's mask input.
            MoleInfoBean moleInfo = moleInfos.get(onePersonIndex);
            if (moleInfo != null) {
                moleRenderer.setCoordinates(coordinates, texCoordinates);
                moleRenderer.setQuadFilter(primaryWarper);
                moleRenderer.setShowFilter(baseRenderer);
                moleRenderer.setTextureManager(textureFactory);
                moleRenderer.setSize(result.width, result.height);

                GlTexture output = moleRenderer.warpSlim(
                        blendTexture,
                        moleInfo.getMaskTexture().textureId(),
                        width, height,
                        beauty.moleIntensity);
                blendTexture.release();
                blendTexture = output;
            }
        }

        // 均匀肤色
        if (beauty.evenIntensity > 0 && faceModel != null) {
            // The face crop is retained and then copied through copyRenderTexture, which drops the
            // extra reference. The cache entry stays intact, and this step owns the flipped copy
            // that it releases below.
            TexturedRect renderer = getOrLoadFaceTexture(onePersonIndex);

            GlTexture faceTexture = renderer.getTexture().retain();
            faceTexture = copyRenderTexture(faceTexture);

            // 上下颠倒
            RectF rect = renderer.toRectF();
            // The crop rectangle is mirrored to match the flipped copy; for example, top 0.2 and
            // bottom 0.6 become 0.8 and 0.4.
            rect.set(rect.left, 1f - rect.top, rect.right, 1f - rect.bottom);

            evenToneRenderer.onLandmarks(coordinates, texCoordinates);
            evenToneRenderer.setFaceRect(rect);
            evenToneRenderer.setOwner(secondaryWarper);
            evenToneRenderer.setFrameCache(textureFactory);

            GlTexture output = evenToneRenderer.applyFaceMask(
                    blendTexture, faceTexture.textureId(), width, height,
                    beauty.evenIntensity
            );
            faceTexture.release();

            blendTexture.release();
            blendTexture = output;
        }

        // 亮唇
        if (beauty.lipsBrightenIntensity > 0) {
            // Uses primaryWarper and the shared pool like the teeth and eyebag steps.
            lipBrightenRenderer.setCoordinates(coordinates, texCoordinates);
            lipBrightenRenderer.setRenderer(primaryWarper);
            lipBrightenRenderer.setFramebufferPool(textureFactory);

            GlTexture output = lipBrightenRenderer.brighten(
                    blendTexture, width, height,
                    beauty.lipsBrightenIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }

        // 亮眼
        if (beauty.eyesBrightenIntensity > 0) {
            // Eye masks are built from the full contour data, 560 floats per face, rather than
            // from faceGroup, and they need a first segment value above 0.
            eyeBrightenRenderer.updateVertices(coordinates, texCoordinates);
            eyeBrightenRenderer.setFrameCache(textureFactory);

            float[] eyeSegmentData = DetectData.segmentData.get(DetectData.currentIndex);

            float[] currentFaceData = new float[560]; // 暂存一个人的轮廓点
            float[] currentRect = new float[4]; // 暂存一个人的区域, 4 个值
            Size textureSize = new Size(width, height);

            int faceIndex = onePersonIndex;
            if (eyeSegmentData != null && eyeSegmentData[0] > 0) {
                boolean copiedGroup = FaceRectUtils.copyFaceGroup(eyeSegmentData, faceIndex, currentFaceData, currentRect);
                if (copiedGroup) {
                    // The face rectangle is clamped to [0, 1] first. The cached bounds, scale and
                    // mask for this face are built from these values on first use and reused
                    // afterwards.
                    RectF clampedRect = clampRect(currentRect);

                    Integer leftTextureId = getLeftRegionTexture(faceIndex, currentFaceData, clampedRect, textureSize);
                    Integer rightTextureId = getRightRegionTexture(faceIndex, currentFaceData, clampedRect, textureSize);
                    // Both masks must exist before either eye is touched. Each eye is then
                    // brightened only if it passes its openness test, using its own mask texture
                    // and pixel bounds.
                    if (leftTextureId != null && leftTextureId != -1 && rightTextureId != null && rightTextureId != -1) {
                        boolean isLeftOpen = isLeftEyeOpen(currentFaceData, clampedRect);
                        if (isLeftOpen) {
                            eyeBrightenRenderer.setFrameCache(textureFactory);
                            eyeBrightenRenderer.setMaskRect(getLeftRegionBounds(faceIndex, currentFaceData, clampedRect, textureSize));
                            GlTexture output = eyeBrightenRenderer.renderEyeMask(blendTexture, leftTextureId, width, height, beauty.eyesBrightenIntensity);
                            blendTexture.release();
                            blendTexture = output;
                        }

                        boolean isRightOpen = isRightEyeOpen(currentFaceData, clampedRect);
                        if (isRightOpen) {
                            eyeBrightenRenderer.setFrameCache(textureFactory);
                            eyeBrightenRenderer.setMaskRect(getRightRegionBounds(faceIndex, currentFaceData, clampedRect, textureSize));
                            GlTexture output = eyeBrightenRenderer.renderEyeMask(blendTexture, rightTextureId, width, height, beauty.eyesBrightenIntensity);
                            blendTexture.release();
                            blendTexture = output;
                        }
                    }
                }
            }
        }

        // 哑光 / 高光
        if (beauty.matteIntensity > 0 || beauty.highlightIntensity > 0) {
            // Matte intensity is scaled by 0.8 while highlight is passed unscaled, and a single
            // pass handles both.
            matteRenderer.setCoordinates(coordinates, texCoordinates);
            matteRenderer.setRenderer(primaryWarper);
            matteRenderer.setFramebufferPool(textureFactory);

            GlTexture output = matteRenderer.renderFaceMask(
                    blendTexture, width, height,
                    beauty.matteIntensity * 0.8f,
                    beauty.highlightIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }

        // Needs both the detection result and the skin image at the portrait's skinPath; without
        // the skin image the step is skipped.
        if (beauty.concealIntensity > 0 && faceModel != null) {
            GlTexture faceTexture = loadSkinTexture();
            if (faceTexture != null) {
                TexturedRect renderer = getOrLoadFaceTexture(onePersonIndex);

                concealRenderer.textureManager = textureFactory;
                concealRenderer.assetLoader = assetImageLoader;
                concealRenderer.warper = primaryWarper;
                concealRenderer.sourceTexture = faceTexture;
                concealRenderer.faceTexture = renderer.getTexture();
                concealRenderer.rect = renderer.toRectF();

                // copyRenderTexture releases its argument, so this hands over blendTexture's
                // reference and gives a copy drawn through the flip matrix. The tuned result is
                // copied back through the same matrix, and that second call releases output.
                GlTexture input = copyRenderTexture(blendTexture);
                GlTexture output = concealRenderer.applyTuning(
                        input, beauty.concealIntensity
                );
                input.release();

                blendTexture = copyRenderTexture(output);
                faceTexture.release();
            }
        }

        if (beauty.antiRedIntensity > 0) {
            // Only the quad filter is set here; the texture manager was given to antiRedRenderer
            // when initRenderers created it.
            antiRedRenderer.setQuadFilter(primaryWarper);
            GlTexture output = antiRedRenderer.render(blendTexture, width, height, beauty.antiRedIntensity);
            blendTexture.release();
            blendTexture = output;
        }


        // 磨皮
        if (beauty.smoothIntensity > 0) {


            // The alignment result's faceMask is passed to the smoothing pass along with the
            // intensity.
            smoothRenderer.setCoordinates(coordinates, texCoordinates);
            smoothRenderer.setRenderer(primaryWarper);
            smoothRenderer.setFramebufferPool(textureFactory);

            GlTexture output = smoothRenderer.render(
                    blendTexture, width, height,
                    result.faceMask, beauty.smoothIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }

        if (beauty.skinTextureIntensity > 0) {
            // The shading alignment is derived from this face's geometry once and cached under the
            // same face index.
            AlignResult shadingResult = shadingCache.get(onePersonIndex);
            if (shadingResult == null) {
                shadingResult = FaceAlignUtil.derive(result);
                shadingCache.put(onePersonIndex, shadingResult);
            }

            textureLoader.updateMatrices(coordinates, texCoordinates);
            textureLoader.setRenderer(secondaryWarper);
            textureLoader.setTarget(textureFactory);

            GlTexture output = textureLoader.applySkin(
                    blendTexture, width, height,
                    beauty.skinTextureIntensity,
                    result, shadingResult
            );
            blendTexture.release();
            blendTexture = output;
        }

        // Unlike the other steps, any non-zero correction intensity, including a negative one,
        // runs this pass.
        if (GeometryUtil.isNotEqual(beauty.correctionIntensity, 0f)) {
            overlayRenderer.setVertexCoords(coordinates, texCoordinates);
            overlayRenderer.setOverlayProgram(secondaryWarper);

            GlTexture output = overlayRenderer.process(
                    blendTexture, width, height,
                    beauty.correctionIntensity
            );
            blendTexture.release();
            blendTexture = output;
        }


        // When any step above changed the image, blendRenderer draws the untouched source and the
        // processed result into a fresh texture; when nothing changed, the source reference passes
        // through.
        if (!blendTexture.equals(source)) {
            GlTexture result1 = textureFactory.createTextureSized(width, height);
            textureFactory.bindOutput(result1);
            // 混合最原始的数据。
            blendRenderer.setFlipped(false);
            blendRenderer.drawTextures(source.textureId(), blendTexture.textureId(), null, null);
            textureFactory.unbindFramebuffer();
            blendTexture.release();

            blendTexture = result1;
        }

        // 亮肤
        if (!GeometryUtil.isEqual(beauty.brightenIntensity, 0f)) {
            // Maps brightenIntensity to 0.5 ± 0.35, so 1 gives 0.85 and -1 gives 0.15; any value
            // other than 0 runs the step.
            float brightenLevel = 0.5f + ((beauty.brightenIntensity) * 0.5f) * 0.7f;
            // Prepares resizedTexture, the lighting input, whose longer side is 700 pixels; the
            // step is skipped if it could not be made.
            ensureOutputSize(blendTexture, width, height);

            if (resizedTexture != null) {
                RectF textureRect = new RectF(face[0], face[1], face[2], face[3]);
                // Converts the NDC face box to top-down texture space, with x mapped to (x + 1) /
                // 2 and y to (1 - y) / 2. For (-0.4, 0.5, 0.4, -0.3) this gives left 0.3, top
                // 0.25, right 0.7 and bottom 0.65, with the centre at (0.5, 0.45).
                float LTx = (textureRect.left + 1f) / 2f;
                float LTy = (1f - textureRect.top) / 2f;
                float RBx = LTx + textureRect.width() / 2f;
                float RBy = LTy - textureRect.height() / 2f;
                textureRect = new RectF(LTx, LTy, RBx, RBy);

                // A single selected item centred on the face. The value under 1600 is
                // brightenLevel, and the value under 1704 is the larger of the width and 0.8 ×
                // height, which is 0.4 in the example.
                EditHistory history = new EditHistory();
                EditHistory.EditItem item = new EditHistory.EditItem();
                item.type = 1600;
                item.selected = true;
                item.point = new PointF(textureRect.left + textureRect.width() / 2f, textureRect.top + textureRect.height() / 2f);
                item.values.put(1600, brightenLevel);
                item.values.put(1704, Math.max(textureRect.width(), textureRect.height() * 0.8f));
                history.items.add(item);

                // The view size, image size, input texture and pool must all be set before
                // applyCurves runs.
                lightingRenderer.setViewSize(outputWidth, outputHeight);
                lightingRenderer.setSize(width, height);
                lightingRenderer.setInputTexture(resizedTexture.textureId());
                lightingRenderer.setFrameRenderer(textureFactory);
                GlTexture output = lightingRenderer.applyCurves(blendTexture, history);
                blendTexture.release();
                blendTexture = output;
            }

        }
        return blendTexture;
    }

    /**
     * Each global intensity is summed over all faces, divided by 5 and passed through 1 - (1 -
     * x)^3, which rises fast near 0 and reaches 1 at x = 1. For example, a sum of 2.5 gives 0.5,
     * which becomes 0.875.
     */
    public final GlTexture applyGlobalEffects(GlTexture source, int width, int height, List<BeautyParams> beautyParams) {
        GlTexture blendTexture = source.retain();

        float skinIntensity = 0f;
        float blurIntensity = 0f;
        float tuningIntensity = 0f;
        float reflectorIntensity = 0f;

        for (BeautyParams beautyParam : beautyParams) {
            skinIntensity += beautyParam.skinIntensity;
            blurIntensity += beautyParam.blurIntensity;
            tuningIntensity += beautyParam.tuningIntensity;
            reflectorIntensity += beautyParam.reflectorIntensity;
        }

        // 肤色
        {
            // Skin intensity keeps its sign, because the curve is applied to the absolute value
            // and the sign is put back; 0.2 after division becomes 0.488. The renderer gets the
            // result plus 0.5, so 0.988 for +0.2 and 0.012 for -0.2, and values within 1e-5 of 0
            // skip the pass.
            skinIntensity /= 5;
            float sign = (skinIntensity < 0 ? -1 : 1);
            skinIntensity = Math.abs((float) (1 - Math.pow(1 - Math.abs(skinIntensity), 3))) * sign;

            if (Math.abs(skinIntensity - 0) > 1e-05f) {
                skinRenderer.setIntensity(skinIntensity + 0.5f);
                skinRenderer.setFrameBufferPool(textureFactory);

                GlTexture output = skinRenderer.applySkin(
                        blendTexture, width, height
                );
                blendTexture.release();
                blendTexture = output;
            }
        }

        // 模糊
        {
            // Blur applies the curve without taking the absolute value, so a negative sum gives a
            // negative value, such as -0.728 for -0.2, and the pass is skipped.
            blurIntensity /= 5;
            blurIntensity = (float) (1 - Math.pow(1 - blurIntensity, 3));

            // Blur runs only when FeatureGate.isTabletCapable() is true and a portrait mask can be
            // loaded.
            if (FeatureGate.isTabletCapable() && blurIntensity > 0 && ensurePortraitMask()) {
                // portraitMaskRenderer was filled by ensurePortraitMask in the condition just
                // above, so its texture id is valid here.
                blurRenderer.setFramebufferPool(textureFactory);

                GlTexture output = blurRenderer.applyBlurMask(
                        blendTexture,
                        portraitMaskRenderer.getTextureId(),
                        blurIntensity, width, height
                );
                blendTexture.release();
                blendTexture = output;
            }
        }

        // 调色
        {
            // Tuning uses the same curve as blur, so only a positive result runs the pass, and it
            // is scaled by 0.7 afterwards.
            tuningIntensity /= 5;
            tuningIntensity = (float) (1 - Math.pow(1 - tuningIntensity, 3));

            if (tuningIntensity > 0) {
                tuningRenderer.setTarget(textureFactory);

                GlTexture output = tuningRenderer.applyTone(
                        blendTexture, width, height, 0.7f * tuningIntensity
                );
                blendTexture.release();
                blendTexture = output;
            }
        }

        // 补光。
        if (DevicePerformance.isGlVersionAtLeast3()) {
            // Relighting needs OpenGL ES 3. It loads the head mesh and creates the RelightRenderer
            // on first use; initRenderers does not create that renderer.
            reflectorIntensity /= 5;
            reflectorIntensity = (float) (1 - Math.pow(1 - reflectorIntensity, 3));
            if (reflectorIntensity > 0f) {

                loadFaceMesh();

                if (temperatureLightRenderer == null) {
                    temperatureLightRenderer = new RelightRenderer();
                }

                // Apart from intensity, the preset values are fixed: half softness, temperature
                // 6300 and full ambient strength. The intensity is half the curved value.
                TemperatureLightPresetContents preset = new TemperatureLightPresetContents();
                preset.intensity = reflectorIntensity * 0.5f;
                preset.softness = 0.5f;
                preset.temperature = 6300;
                preset.ambientStrength = 1f;

                // Input and output each go through copyRenderTexture, so the first call gives up
                // blendTexture's reference and the second gives up outputGl's.
                GlTexture inputGl = copyRenderTexture(blendTexture);

                temperatureLightRenderer.gl = inputGl;
                temperatureLightRenderer.context = faceMeshModel;
                temperatureLightRenderer.preset = preset;
                temperatureLightRenderer.layers = layers;
                temperatureLightRenderer.helper = textureFactory;
                GlTexture outputGl = temperatureLightRenderer.render();
                inputGl.release();

                blendTexture = copyRenderTexture(outputGl);
            }
        }
        return blendTexture;
    }

    /**
     * Needs faceModel to be set, which both callers check. Builds and caches a face crop for
     * index. The crop is a 10×10 placeholder over the whole unit rect when the index has no box or
     * the image at face.label cannot be decoded; otherwise it is the decoded image, with this
     * face's mole mask drawn in. Placeholders are cached too, so a failed decode is not retried
     * until clearFaceTextures runs.
     */
    public final TexturedRect getOrLoadFaceTexture(int index) {
        TexturedRect renderer = faceTextureCache.get(index);
        if (renderer == null) {
            ObjectBox[] boxes = faceModel.boxes;
            if (index >= boxes.length) {
                renderer = new TexturedRect(
                        new float[]{0, 0, 1f, 1f},
                        GlTexture.placeholder(0, 10, 10)
                );
                faceTextureCache.put(index, renderer);
            } else {
                ObjectBox face = boxes[index];

                GlTexture original1;
                Bitmap faceBitmap = BitmapFactory.decodeFile(face.label);
                if (faceBitmap != null) {
                    original1 = new GlTexture(faceBitmap);
                    faceBitmap.recycle();

                    // With a mole mask, moleBlender draws the crop and the mask over
                    // face.toRectF() into a pooled texture, which replaces the plain crop.
                    MoleInfoBean moleInfo = moleInfos.get(index);
                    if (moleInfo != null) {
                        GlTexture original = textureFactory.createTextureSized(original1.width(), original1.height());
                        textureFactory.bindOutput(original);
                        moleBlender.drawRects(original1.textureId(), null, moleInfo.getMaskTexture().textureId(), face.toRectF());
                        textureFactory.unbindFramebuffer();
                        original1.release();

                        original1 = original;
                    }

                    renderer = new TexturedRect(
                            face.rect, original1
                    );
                    faceTextureCache.put(index, renderer);
                } else {
                    renderer = new TexturedRect(
                            new float[]{0, 0, 1f, 1f},
                            GlTexture.placeholder(0, 10, 10)
                    );
                    faceTextureCache.put(index, renderer);

                    Assertions.assertTrueWithMessage(false, "为何为空");
                }
            }
        }

        return renderer;
    }

    /**
     * Clamps the left and top to at least 0 and the right and bottom to at most 1; for example,
     * (-0.1, 0.2, 1.3, 0.9) becomes (0, 0.2, 1, 0.9).
     */
    public final RectF clampRect(float[] sourceRect) {
        float left = sourceRect[0];
        float top = sourceRect[1];
        float right = sourceRect[2];
        float bottom = sourceRect[3];

        left = Math.max(0.0f, left);
        top = Math.max(0.0f, top);
        right = Math.min(right, 1.0f);
        bottom = Math.min(bottom, 1.0f);

        return new RectF(left, top, right, bottom);
    }

    /**
     * Maps a landmark, stored as normalized x, y pairs inside faceRect, to pixels with y flipped.
     * For faceRect (0.2, 0.1, 0.6, 0.5), point (0.5, 0.5) and a 1000×800 texture, x = (0.2 + 0.2)
     * × 1000 = 400 and y = (1 - 0.3) × 800 = 560.
     */
    public final PointF getLandmarkPoint(float[] positions, int index, RectF faceRect, Size textureSize) {
        int offset = index * 2;
        return new PointF(
                (faceRect.left + positions[offset] * faceRect.width()) * textureSize.getWidth(),
                (1.0f - (faceRect.top + positions[offset + 1] * faceRect.height())) * textureSize.getHeight()
        );
    }

    /**
     * Uses the same mapping without scaling to pixels or flipping y, so results stay in normalized
     * space; only the eye-openness tests call it.
     */
    public final PointF getNormalizedPoint(float[] positions, int index, RectF faceRect) {
        int offset = index * 2;
        return new PointF(
                faceRect.left + positions[offset] * faceRect.width(),
                faceRect.top + positions[offset + 1] * faceRect.height()
        );
    }


    /**
     * Returns the pixel bounds of the left region landmarks grown by 16 pixels on each side and
     * cached per face; for example, a 60×30 box becomes 92×62.
     */
    public final RectF getLeftRegionBounds(int index, float[] positions, RectF faceRect, Size textureSize) {
        RectF ensure = leftRegionBoundsCache.get(index);
        if (ensure == null || ensure.isEmpty()) {
            RectF rect = computeBounds(positions, leftRegionIndices, faceRect, textureSize);
            rect.inset(-16.0f, -16.0f);
            leftRegionBoundsCache.put(index, rect);
        }

        return leftRegionBoundsCache.get(index);
    }

    /**
     * Mean pixel distance from landmark 259 to each of landmarks 240 to 258, which are 19 points.
     * It sizes the erosion and blur of the left mask, and it is cached per face, with NaN treated
     * as absent.
     */
    public final Float getLeftRegionScale(int index, float[] positions, RectF faceRect, Size textureSize) {
        Float val = leftRegionScaleCache.get(index);

        if (val == null || val.isNaN()) {
            PointF first = getLandmarkPoint(positions, 259, faceRect, textureSize);

            float sum = 0;
            for (int i = 240; i <= 258; i++) {
                PointF ritem = getLandmarkPoint(positions, i, faceRect, textureSize);
                float distance = PointGeometry.distanceBetween(first, ritem);

                sum += distance;
            }

            sum /= 19;

            leftRegionScaleCache.put(index, sum);
        }

        return leftRegionScaleCache.get(index);
    }

    /**
     * Builds the left eye mask once per face. The intersected outline paths are filled white on a
     * black bitmap the size of the region bounds, then eroded and Gaussian-blurred with OpenCV and
     * uploaded as a GL texture whose id is cached.
     */
    public final Integer getLeftRegionTexture(int index, float[] positions, RectF currentRect, Size textureSize) {
        Integer val = leftRegionTextureCache.get(index);

        if (val == null || val == 0) {
            RectF region = getLeftRegionBounds(index, positions, currentRect, textureSize);
            Float scale = getLeftRegionScale(index, positions, currentRect, textureSize);
            if (region == null || scale == null) {
                return null;
            }

            // The bitmap size truncates the bounds to whole pixels, and buildRegionPath has
            // already offset the paths to the bounds' top-left.
            Bitmap mask = Bitmap.createBitmap((int) region.width(), (int) region.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            canvas.drawColor(Color.BLACK);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);

            Path path1 = buildRegionPath(positions, currentRect, leftMaskOutlineIndices, region, textureSize);
            Path path2 = buildRegionPath(positions, currentRect, leftRegionIndices, region, textureSize);
            path1.op(path2, Path.Op.INTERSECT);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path1, paint);

            Mat mat = new Mat();
            Utils.bitmapToMat(mask, mat, true);

            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));
            // 对 mat 进行腐蚀操作。
            int size = (int) Math.round(scale * 0.12);
            // Erosion and blur scale with the mask. A scale of 50 gives 6 iterations of a 3×3
            // erode, then a 13×13 Gaussian with sigma 2.
            Imgproc.erode(mat, mat, element, new Point(-1, -1), size);
            // 正方形的 size 为奇数。
            Imgproc.GaussianBlur(mat, mat, new org.opencv.core.Size(size * 2 + 1, size * 2 + 1), size / 3f);

            Bitmap blur = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, blur);

            BitmapUtil.recycleBitmap(mask);

            // Both bitmaps are recycled once the blurred pixels have been uploaded, and only the
            // texture id stays.
            int textureId = GlUtil.loadTexture(blur);

            BitmapUtil.recycleBitmap(blur);

            leftRegionTextureCache.put(index, textureId);
        }

        return leftRegionTextureCache.get(index);
    }


    /**
     * Returns the live map, not a copy, so changes made by callers affect the next render
     * directly.
     */
    public ConcurrentHashMap<Integer, MoleInfoBean> getMoleInfos() {
        return this.moleInfos;
    }

    /**
     * Mirror of getLeftRegionBounds for the right region landmarks, with its own cache.
     */
    public final RectF getRightRegionBounds(int index, float[] positions, RectF faceRect, Size textureSize) {
        RectF ensure = rightRegionBoundsCache.get(index);
        if (ensure == null || ensure.isEmpty()) {
            RectF rect = computeBounds(positions, rightRegionIndices, faceRect, textureSize);
            rect.inset(-16.0f, -16.0f);
            rightRegionBoundsCache.put(index, rect);
        }

        return rightRegionBoundsCache.get(index);
    }

    /**
     * Mirror of getLeftRegionScale, using the mean distance from landmark 279 to landmarks 260 to
     * 278.
     */
    public final Float getRightRegionScale(int index, float[] positions, RectF faceRect, Size textureSize) {
        Float val = rightRegionScaleCache.get(index);

        if (val == null || val.isNaN()) {
            PointF first = getLandmarkPoint(positions, 279, faceRect, textureSize);

            float sum = 0;
            for (int i = 260; i <= 278; i++) {
                PointF ritem = getLandmarkPoint(positions, i, faceRect, textureSize);
                float distance = PointGeometry.distanceBetween(first, ritem);

                sum += distance;
            }

            sum /= 19;

            rightRegionScaleCache.put(index, sum);
        }

        return rightRegionScaleCache.get(index);
    }

    /**
     * Mirror of getLeftRegionTexture, using the right outline and region lists and the right
     * caches.
     */
    public final Integer getRightRegionTexture(int index, float[] positions, RectF currentRect, Size textureSize) {
        Integer val = rightRegionTextureCache.get(index);

        if (val == null || val == 0) {
            RectF region = getRightRegionBounds(index, positions, currentRect, textureSize);
            Float scale = getRightRegionScale(index, positions, currentRect, textureSize);
            if (region == null || scale == null) {
                return null;
            }

            Bitmap mask = Bitmap.createBitmap((int) region.width(), (int) region.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            canvas.drawColor(Color.BLACK);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);

            Path path1 = buildRegionPath(positions, currentRect, rightMaskOutlineIndices, region, textureSize);
            Path path2 = buildRegionPath(positions, currentRect, rightRegionIndices, region, textureSize);
            path1.op(path2, Path.Op.INTERSECT);

            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path1, paint);

            Mat mat = new Mat();
            Utils.bitmapToMat(mask, mat, true);

            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3, 3));
            // 对 mat 进行腐蚀操作。
            int size = (int) Math.round(scale * 0.12);
            Imgproc.erode(mat, mat, element, new Point(-1, -1), size);
            // 正方形的 size 为奇数。
            Imgproc.GaussianBlur(mat, mat, new org.opencv.core.Size(size * 2 + 1, size * 2 + 1), size / 3f);

            Bitmap blur = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, blur);

            BitmapUtil.recycleBitmap(mask);

            int textureId = GlUtil.loadTexture(blur);

            BitmapUtil.recycleBitmap(blur);

            rightRegionTextureCache.put(index, textureId);
        }

        return rightRegionTextureCache.get(index);
    }


    /**
     * Creates each missing filter and loader and leaves existing ones in place, so repeated calls
     * are harmless. It must run before rendering, because applyPersonBeauty and applyGlobalEffects
     * call these objects without null checks.
     */
    public void initRenderers() {
        if (lightingRenderer == null) {
            lightingRenderer = new ToneCurvePipeline();
        }

        if (baseRenderer == null) {
            baseRenderer = new ShowFilter();
        }
        if (blendRenderer == null) {
            blendRenderer = new FaceTextureProgram();
        }

        if (primaryWarper == null) {
            primaryWarper = new QuadFilter();
        }
        if (secondaryWarper == null) {
            secondaryWarper = new MaskedQuadFilter();
        }

        if (smoothRenderer == null) {
            smoothRenderer = new FaceMaskManager();
        }

        if (teethRenderer == null) {
            teethRenderer = new TeethWhitener();
        }
        if (eyebagRenderer == null) {
            eyebagRenderer = new EyeBagFilter();
        }
        if (nasolabialRenderer == null) {
            nasolabialRenderer = new NasolabialFilter();
        }
        if (textureLoader == null) {
            textureLoader = new SkinSmoother();
        }
        if (matteRenderer == null) {
            matteRenderer = new FaceMaskFilter2();
        }
        if (moleRenderer == null) {
            moleRenderer = new SlimFaceWarp();
        }
        if (evenToneRenderer == null) {
            evenToneRenderer = new FaceMaskFilter();
        }
        if (lipBrightenRenderer == null) {
            lipBrightenRenderer = new LipsBrightenFilter();
        }
        if (eyeBrightenRenderer == null) {
            eyeBrightenRenderer = new EyeShapeFilter(false);
        }

        // 皮肤渲染器
        if (skinRenderer == null) {
            skinRenderer = new SkinRenderer2();
            skinRenderer.setRenderModeAndDetail(SkinRenderer2.SkinRenderMode.MODE_WB, 1);
        }

        // 模糊渲染器
        if (blurRenderer == null) {
            blurRenderer = new BlurMaskFilter2();
        }
        // 调色渲染器
        if (tuningRenderer == null) {
            tuningRenderer = new ToneAdjuster();
        }

        if (moleBlender == null) {
            moleBlender = new RectDrawer();
        }
        if (moleMaskApplier == null) {
            moleMaskApplier = new DualInputFilter();
        }
        if (concealRenderer == null) {
            concealRenderer = new TuningFilter();
        }
        if (antiRedRenderer == null) {
            antiRedRenderer = new LipRenderer(textureFactory);
        }
        if (overlayRenderer == null) {
            overlayRenderer = new BeautyPipeline(textureFactory);
        }
        if (assetImageLoader == null) {
            // Asset images are decoded through EncryptShaderUtil.instance, while the plain loader
            // below uses the base class's decoding.
            assetImageLoader = new CountedTextureCache() {
                @Override
                public Bitmap decodeBitmap(String path) {
                    return EncryptShaderUtil.instance.getImageFromAsset(path);
                }
            };
        }

        if (imageLoader == null) {
            imageLoader = new CountedTextureCache();
        }
    }

    /**
     * On first call, parses the OBJ file from the head model directory, collects every parsed
     * model and uploads them into one MeshBuffers; later calls reuse it until releaseFaceMesh
     * runs.
     */
    public final void loadFaceMesh() {
        if (faceMeshModel == null) {
            ModelRepository repository = new HashModelRepository();
            ObjParser objparse = new ObjParser(
                    Head3dFiles.getHead3dPath(),
                    "HEAD_5_face.obj",
                    repository
            );
            objparse.parse();

            Collection<Model> models = repository.getModels();

            Model[] list = new Model[models.size()];

            models.toArray(list);

            faceMeshModel = new MeshBuffers();
            faceMeshModel.upload(list, 0, 1, 2);
        }
    }

    /**
     * Scales the input so its longer side is 700 pixels. For example, 4000×3000 gives 700×525,
     * 3000×4000 gives 525×700, and a square gives 700×700. An existing texture of the matching
     * size is kept as it is, so its content comes from the first input drawn at that size. The
     * input is retained around the draw.
     */
    public final void ensureOutputSize(GlTexture input, int inputWidth, int inputHeight) {
        float ratio = (float) inputWidth / inputHeight;
        if (ratio > 1) {
            outputWidth = 700;
            outputHeight = (int) (700 / ratio);
        } else {
            outputHeight = 700;
            outputWidth = (int) (700 * ratio);
        }

        if (resizedTexture != null
                && (resizedTexture.width() != outputWidth
                || resizedTexture.height() != outputHeight)) {
            resizedTexture.release();
            resizedTexture = null;
        }

        if (resizedTexture == null) {
            input.retain();

            resizedTexture = textureFactory.createTextureSized(outputWidth, outputHeight);
            textureFactory.bindOutput(resizedTexture);
            baseRenderer.draw(input.textureId(), null, null);
            textureFactory.unbindFramebuffer();
            input.release();
        }
    }

    /**
     * Six times the distance between landmarks 72 and 73, divided by the distance between
     * landmarks 104 and 105, must exceed 0.1, so the gap must be more than one sixtieth of that
     * width. For example, a gap of 0.01 over a width of 0.5 gives 0.12, so the eye counts as open.
     */
    public final boolean isLeftEyeOpen(float[] positions, RectF faceRect) {
        PointF eyeStartPoint = getNormalizedPoint(positions, 72, faceRect);
        PointF eyeEndPoint = getNormalizedPoint(positions, 73, faceRect);
        float eyeOpenDistance = (float) Math.sqrt(Math.pow(eyeStartPoint.x - eyeEndPoint.x, 2.0) + Math.pow(eyeStartPoint.y - eyeEndPoint.y, 2.0));

        PointF leftEarEndPoint = getNormalizedPoint(positions, 104, faceRect);
        PointF rightEarEndPoint = getNormalizedPoint(positions, 105, faceRect);
        float faceWidth = (float) Math.sqrt(Math.pow(rightEarEndPoint.x - leftEarEndPoint.x, 2.0) + Math.pow(rightEarEndPoint.y - leftEarEndPoint.y, 2.0));

        return eyeOpenDistance * 6.0f / faceWidth > 0.1;
    }

    /**
     * Uses the same test as isLeftEyeOpen, with landmarks 75 and 76 giving the gap.
     */
    public final boolean isRightEyeOpen(float[] positions, RectF faceRect) {
        PointF eyeStartPoint = getNormalizedPoint(positions, 75, faceRect);
        PointF eyeEndPoint = getNormalizedPoint(positions, 76, faceRect);
        float eyeOpenDistance = (float) Math.sqrt(Math.pow(eyeStartPoint.x - eyeEndPoint.x, 2.0) + Math.pow(eyeStartPoint.y - eyeEndPoint.y, 2.0));

        PointF leftEarEndPoint = getNormalizedPoint(positions, 104, faceRect);
        PointF rightEarEndPoint = getNormalizedPoint(positions, 105, faceRect);
        float faceWidth = (float) Math.sqrt(Math.pow(rightEarEndPoint.x - leftEarEndPoint.x, 2.0) + Math.pow(rightEarEndPoint.y - leftEarEndPoint.y, 2.0));

        return eyeOpenDistance * 6.0f / faceWidth > 0.1;
    }


    /**
     * Builds the portrait mask once from the current portrait's mixedSegmentPath and then returns
     * true on every call until the mask is released, even after DetectData.currentIndex changes.
     * It returns false when the path is missing or the image cannot be decoded.
     */
    public final boolean ensurePortraitMask() {
        if (portraitMaskRenderer != null) {
            return true;
        }

        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        if (portrait == null || TextUtils.isEmpty(portrait.mixedSegmentPath)) {
            return false;
        }

        Bitmap groundMask = BitmapUtil.decodeScaledBitmap(portrait.mixedSegmentPath);
        if (groundMask == null) {
            return false;
        }

        int maskWidth = groundMask.getWidth();
        int maskHeight = groundMask.getHeight();
        // The image is uploaded to a temporary texture and drawn flipped into the framebuffer
        // between setup and restoreFramebuffer, with the viewport set to the mask size. The
        // temporary texture is then deleted, so only the framebuffer copy stays.
        int textureId = GlUtil.loadTexture(groundMask, -1, true);

        if (portraitMaskRenderer == null) {
            portraitMaskRenderer = new TextureFramebuffer();
        }
        portraitMaskRenderer.setup(maskWidth, maskHeight);

        GLES20.glViewport(0, 0, maskWidth, maskHeight);
        baseRenderer.draw(textureId, GlUtil.flipYMatrix, null);
        portraitMaskRenderer.restoreFramebuffer();

        GlUtil.deleteTexture(textureId);
        return true;
    }

    /**
     * Loads the current portrait's skin image through imageLoader, keyed by path, and returns null
     * with a failed assertion when there is none; the caller releases the returned texture.
     */
    public final GlTexture loadSkinTexture() {
        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        if (portrait == null || TextUtils.isEmpty(portrait.skinPath)) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            return null;
        }

        return imageLoader.get(portrait.skinPath);
    }

    /**
     * Per-face retouching strengths tied to a face by targetIndex. Most fields drive
     * applyPersonBeauty for that face alone, while skin, blur, tuning and reflector are summed
     * over all faces in applyGlobalEffects before the curve is applied.
     */
    public static class BeautyParams {
        // 磨皮
        public float smoothIntensity;

        // 美白牙齿
        public float teethIntensity;

        // 去眼袋
        public float eyebagIntensity;

        // 法令纹
        public float nasolabialIntensity;

        // 皮肤纹理
        public float skinTextureIntensity;

        // 哑光
        public float matteIntensity;

        // 祛痘
        public float acneIntensity;

        // 祛痣
        public float moleIntensity;

        // 高光
        public float highlightIntensity;
        // 均匀肤色
        public float evenIntensity;
        // 亮眼睛
        public float eyesBrightenIntensity;
        // 亮唇
        public float lipsBrightenIntensity;

        /**
         * Summed across faces, divided by 5 and curved; a non-positive result skips the blur.
         */
        public float blurIntensity;
        /**
         * Signed, so a negative or positive sum moves the skin renderer's intensity below or above
         * 0.5.
         */
        public float skinIntensity;

        public float tuningIntensity;
        /**
         * Used only on OpenGL ES 3 devices; a positive curved sum runs the relight pass.
         */
        public float reflectorIntensity;
        /**
         * Applies per face, and any non-zero value runs the brighten step at 0.5 + 0.35 × value.
         */
        public float brightenIntensity;

        // 目标人脸索引
        public int targetIndex;

        /**
         * Takes effect only when both the skin image and the detection result are present.
         */
        public float concealIntensity;
        // 去红
        public float antiRedIntensity;

        /**
         * Any non-zero value, including a negative one, runs the correction pass.
         */
        public float correctionIntensity;


        /**
         * Copies each field; a null input gives null.
         */
        static public BeautyParams fromPersonBeauty(RoundBeautyInfo.PersonBeauty personBeauty) {
            if (personBeauty == null) {
                return null;
            }

            BeautyParams params = new BeautyParams();
            params.targetIndex = personBeauty.targetIndex;

            // 磨皮
            params.smoothIntensity = personBeauty.smoothIntensity;

            // 美白牙齿
            params.teethIntensity = personBeauty.teethIntensity;

            // 去眼袋
            params.eyebagIntensity = personBeauty.eyebagIntensity;

            // 法令纹
            params.nasolabialIntensity = personBeauty.nasolabialIntensity;

            // 皮肤纹理
            params.skinTextureIntensity = personBeauty.skinTextureIntensity;

            // 哑光
            params.matteIntensity = personBeauty.matteIntensity;

            // 祛痘
            params.acneIntensity = personBeauty.acneIntensity;

            params.moleIntensity = personBeauty.moleIntensity;

            // 高光
            params.highlightIntensity = personBeauty.highlightIntensity;


            // 均匀肤色
            params.evenIntensity = personBeauty.evenIntensity;
            // 亮眼睛
            params.eyesBrightenIntensity = personBeauty.eyesBrightenIntensity;
            // 亮唇
            params.lipsBrightenIntensity = personBeauty.lipsBrightenIntensity;


            // 模糊
            params.blurIntensity = personBeauty.blurIntensity;

            // 肤色
            params.skinIntensity = personBeauty.skinIntensity;
            params.tuningIntensity = personBeauty.tuningIntensity;
            params.reflectorIntensity = personBeauty.reflectorIntensity;
            params.brightenIntensity = personBeauty.brightenIntensity;

            params.concealIntensity = personBeauty.concealIntensity;

            params.antiRedIntensity = personBeauty.antiRedIntensity;

            params.correctionIntensity = personBeauty.correctionIntensity;

            return params;
        }

        /**
         * A null or empty info gives a new empty list, which applyBeauty treats as nothing to
         * render; null entries are dropped.
         */
        static public List<BeautyParams> fromBeautyInfo(RoundBeautyInfo beautyInfo) {
            List<BeautyParams> oneList = new ArrayList<BeautyParams>();
            if (beautyInfo == null || beautyInfo.personInfos.size() == 0) {
                return oneList;
            }

            for (RoundBeautyInfo.PersonBeauty personBeauty : beautyInfo.personInfos) {
                BeautyParams params = fromPersonBeauty(personBeauty);
                if (params != null) {
                    oneList.add(params);
                }
            }

            return oneList;
        }

        /**
         * Creates an independent copy of every field, so the copy can be changed without affecting
         * the original.
         */
        public BeautyParams copy() {
            BeautyParams params = new BeautyParams();
            params.targetIndex = this.targetIndex;

            // 磨皮
            params.smoothIntensity = this.smoothIntensity;

            // 美白牙齿
            params.teethIntensity = this.teethIntensity;

            // 去眼袋
            params.eyebagIntensity = this.eyebagIntensity;

            // 法令纹
            params.nasolabialIntensity = this.nasolabialIntensity;

            // 皮肤纹理
            params.skinTextureIntensity = this.skinTextureIntensity;

            // 哑光
            params.matteIntensity = this.matteIntensity;

            // 祛痘
            params.acneIntensity = this.acneIntensity;

            params.moleIntensity = this.moleIntensity;

            // 高光
            params.highlightIntensity = this.highlightIntensity;

            // 均匀肤色
            params.evenIntensity = this.evenIntensity;
            // 亮眼睛
            params.eyesBrightenIntensity = this.eyesBrightenIntensity;
            // 亮唇
            params.lipsBrightenIntensity = this.lipsBrightenIntensity;

            // 模糊
            params.blurIntensity = this.blurIntensity;

            // 肤色
            params.skinIntensity = this.skinIntensity;
            params.tuningIntensity = this.tuningIntensity;
            params.reflectorIntensity = this.reflectorIntensity;
            params.brightenIntensity = this.brightenIntensity;

            params.concealIntensity = this.concealIntensity;

            // 去红
            params.antiRedIntensity = this.antiRedIntensity;

            params.correctionIntensity = this.correctionIntensity;

            return params;
        }
    }
}

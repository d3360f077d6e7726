/*
 * Runs a chain of GPU face-retouch passes over a GL texture, plus a second chain of white-balance,
 * tone and 3D relight passes. The retouch passes are each gated by a strength in FaceBeautyParams;
 * the second chain uses strengths averaged over several params objects. Both chains follow one
 * ownership pattern: the input is retained, each active pass renders into a new texture from
 * textureManager, the previous texture is released, and the caller owns the texture that is
 * returned. Face geometry (landmarks, irisLandmarks, boxPoints), an optional faceMaskTexture and
 * texturedRect are read from public fields, and alignment and eye-mask data are cached under
 * cacheKey. Helpers are created on first use and torn down together by release().
 */
package app.gl.effect.makeup;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import com.weltetec.xt.model.MenuConst;

import com.demo.m3d.parse.ObjParser;
import com.weltetec.xt.media.shader.beauty.tmp.SkinRenderer2;
import com.weltetec.xt.model.relight3d.preset.contents.TemperatureLightPresetContents;
import com.prilaren.utils.EncryptShaderUtil;

import gl.mesh.MeshBuffers;
import gl.scene.HashModelRepository;
import gl.scene.Model;
import app.geometry.EditHistory;
import app.geometry.EditHistory.EditItem;
import app.pose.ObjectBox;
import app.pose.SceneResult;
import app.filter2.ShaderProgram;
import app.filter2.ShowFilter;
import filter.render.pass.ToneCurvePipeline;
import app.eye.retouch.FaceEyeMasks;
import app.filter.face.FaceTextureProgram;
import app.face.contour.FaceAlignUtil;
import app.face.contour.FaceAlignUtil.AlignResult;
import app.face.contour.FloatGeometry;
import app.filter.round.BaseFilter;
import app.beauty.face2.QuadFilter;
import app.beauty.effect.DualInputFilter;
import app.beauty.effect.EyeBagFilter;
import app.beauty.effect.EyeShapeFilter;
import app.beauty.effect.FaceMaskFilter;
import app.beauty.effect.FaceMaskFilter2;
import app.beauty.effect.FaceMaskManager;
import app.beauty.effect.LipsBrightenFilter;
import app.beauty.effect.NasolabialFilter;
import app.beauty.effect.SkinSmoother;
import app.beauty.effect.SlimFaceWarp;
import app.beauty.effect.TeethWhitener;
import app.beauty.effect.ToneAdjuster;
import app.gl.effect2.TexturedRect;
import relight.layer.MaskData;
import relight.layer.RenderLayer;
import relight.render.RelightRenderer;
import gl.blur.TextureHolder;
import app.texture.util.CountedTextureCache;
import app.texture.mask.FaceMaskProcessor;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.billing.Head3dFiles;
import app.util.GeometryUtil;
import app.util.RectFUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds every GL helper and per-face cache used by both chains; all drawing methods need a current
 * GL context on the calling thread, since the GLES20 calls act on it.
 */
public class FaceBeautyPipeline {
    /**
     * Strengths read by applyFaceBeauty without a null check, so this must be set before that
     * call.
     */
    public FaceBeautyParams params;
    /**
     * Source of every render target created here; bindOutput and unbindFramebuffer bracket each
     * offscreen draw, and it is handed to each helper as its frame pool or target.
     */
    public TextureManager textureManager;
    /**
     * Size of maskTexture, recomputed by ensureMaskTexture so the longer side is 700 pixels and
     * the other keeps the input aspect.
     */
    public int maskWidth;
    public int maskHeight;
    /**
     * Alignment from FaceAlignUtil.align, computed once per cacheKey and reused on later calls
     * with the same key even if the landmarks have moved; cleared only by release().
     */
    public final Map<Integer, AlignResult> alignResults = new HashMap<>();
    /**
     * Results of FaceAlignUtil.derive on the cached alignment, keyed and reused the same way.
     */
    public final Map<Integer, AlignResult> alignResultsAlt = new HashMap<>();
    /**
     * Eye masks per cacheKey; entries are reused and given fresh landmarks on each eye-shape pass,
     * and are reset before removal in clearEyeMasks.
     */
    public final Map<Integer, FaceEyeMasks> eyeMasks = new HashMap<>();
    public FaceMaskManager faceMaskManager;
    public SkinSmoother skinSmoother;
    public SlimFaceWarp slimFaceWarp;
    public EyeBagFilter eyeBagFilter;
    public TeethWhitener teethWhitener;
    public LipsBrightenFilter lipsBrightenFilter;
    public NasolabialFilter nasolabialFilter;
    public EyeShapeFilter eyeShapeFilter;
    public FaceMaskFilter2 faceMaskFilter2;
    public FaceMaskFilter faceMaskFilter;
    /**
     * Mask layers handed to the relight renderer; each owns the texture inside its transform,
     * released in clearRenderLayers.
     */
    public final List<RenderLayer> renderLayers = new ArrayList<>();
    public SkinRenderer2 skinRenderer;
    public ToneAdjuster toneAdjuster;
    public RelightRenderer relightRenderer;
    public MeshBuffers meshBuffers;
    public GlTexture maskTexture;
    /**
     * Optional outside mask; when set it changes the inputs of the slim-face and face-mask passes
     * and enables the slim overlay pass.
     */
    public GlTexture faceMaskTexture;
    public ShowFilter showFilter = new ShowFilter();
    public FaceTextureProgram faceTextureProgram = new FaceTextureProgram();
    /**
     * Key for alignResults, alignResultsAlt and eyeMasks; a new value makes the next call compute
     * alignment data afresh.
     */
    public int cacheKey;
    /**
     * Read without a null check whenever params.faceMask is positive, for both its texture and its
     * rect.
     */
    public TexturedRect texturedRect;
    public ToneCurvePipeline toneCurvePipeline;
    /**
     * Bitmap cache handed to faceMaskProcessor; this subclass loads each bitmap by asset path
     * through getImageFromAsset.
     */
    public CountedTextureCache textureCache = new CountedTextureCache(10, -1L) {
        @Override
        public Bitmap decodeBitmap(String str) {
            return EncryptShaderUtil.instance.getImageFromAsset(str);
        }
    };
    public QuadFilter quadFilter;
    public FaceMaskProcessor faceMaskProcessor;
    /**
     * Normalized landmarks as x, y pairs in 0..1 with y growing downward; applyFaceBeauty reads
     * the first 106 pairs, and 240 pairs when the eye-shape pass runs.
     */
    public float[] landmarks;
    /**
     * Normalized iris points; the eye-shape pass reads 40 x, y pairs.
     */
    public float[] irisLandmarks;
    /**
     * Two normalized corner points of the face box, read as four floats.
     */
    public float[] boxPoints;
    public DualInputFilter dualInputFilter;


    /**
     * Averages the whiteBalance, tone and relight strengths of the first count entries and applies
     * a white-balance pass, a tone pass and a relight pass, in that order. Null entries add
     * nothing, count must not exceed the array length, and each sum is divided by 5, not by count.
     * The caller keeps its reference to the input and must release the returned texture.
     */
    public GlTexture applyToneAndLight(GlTexture glTexture, int count, FaceBeautyParams[] paramsArray) {
        int width = glTexture.getWidth();
        int height = glTexture.getHeight();
        // Retained so the first release in the chain drops this extra reference and the caller's
        // own stays valid.
        GlTexture current = glTexture.retain();
        float whiteBalanceSum = 0.0f;
        float relightSum = 0.0f;
        float toneSum = 0.0f;
        for (int i = 0; i < count; i++) {
            if (paramsArray[i] != null) {
                whiteBalanceSum += paramsArray[i].whiteBalance;
                relightSum += paramsArray[i].relight;
                toneSum += paramsArray[i].tone;
            }
        }
        // Example: two entries with whiteBalance 0.5 give 1.0 / 5 = 0.2, and the curve below gives
        // 1 - 0.8^3 = 0.488; an average of -0.2 gives -0.488.
        float whiteBalance = whiteBalanceSum / 5.0f;
        int sign = whiteBalance < 0.0f ? -1 : 1;
        // Ease-out cubic curve on the magnitude, keeping the sign.
        float whiteBalanceCurve = Math.abs((float) (1.0d - Math.pow(1.0f - Math.abs(whiteBalance), 3.0d))) * sign;
        if (FloatGeometry.isNotNearZero(whiteBalanceCurve)) {
            // Created on first use in white-balance mode and reused by later calls.
            if (this.skinRenderer == null) {
                SkinRenderer2 skinRenderer2 = new SkinRenderer2();
                this.skinRenderer = skinRenderer2;
                skinRenderer2.setRenderModeAndDetail(SkinRenderer2.SkinRenderMode.MODE_WB, 1);
            }
            // The renderer gets the curve shifted by 0.5, so 0.488 becomes 0.988 and -0.488
            // becomes 0.012; a curve near zero skips the pass altogether.
            this.skinRenderer.setIntensity(whiteBalanceCurve + 0.5f);
            this.skinRenderer.setFrameBufferPool(this.textureManager);
            GlTexture balanced = this.skinRenderer.applySkin(current, width, height);
            current.release();
            current = balanced;
        }
        // Only positive averages run, scaled by 0.7: a tone sum of 2 gives 0.4, passed as 0.28.
        float tone = toneSum / 5.0f;
        if (tone > 0.0f) {
            if (this.toneAdjuster == null) {
                this.toneAdjuster = new ToneAdjuster();
            }
            this.toneAdjuster.setTarget(this.textureManager);
            GlTexture toned = this.toneAdjuster.applyTone(current, width, height, tone * 0.7f);
            current.release();
            current = toned;
        }
        // Same ease-out curve without the sign handling: a sum of 1 gives 0.2 and then 0.488, so
        // the preset intensity is 0.244. A negative average gives 1 minus a cube above 1, which is
        // below zero and skips the pass.
        float relight = (float) (1.0d - Math.pow(1.0f - (relightSum / 5.0f), 3.0d));
        if (relight > 0.0f) {
            // The head mesh is parsed on the first relight only and then kept in meshBuffers.
            ensureHeadMesh();
            if (this.relightRenderer == null) {
                this.relightRenderer = new RelightRenderer();
            }
            // Fixed preset with softness 0.5, temperature 6300 and ambient strength 1; only the
            // intensity follows the averaged relight strength.
            TemperatureLightPresetContents temperatureLightPresetContents = new TemperatureLightPresetContents();
            temperatureLightPresetContents.intensity = relight * 0.5f;
            temperatureLightPresetContents.softness = 0.5f;
            temperatureLightPresetContents.temperature = 6300;
            temperatureLightPresetContents.ambientStrength = 1.0f;
            // copyToTexture releases its argument, so this hands over current's reference. The
            // copy is drawn with GlUtil.flipYMatrix, and the rendered result passes through
            // copyToTexture again on the way out, so the matrix is applied on both sides of
            // render.
            GlTexture copied = copyToTexture(current);
            RelightRenderer relightRenderer = this.relightRenderer;
            relightRenderer.gl = copied;
            relightRenderer.context = this.meshBuffers;
            relightRenderer.preset = temperatureLightPresetContents;
            relightRenderer.layers = this.renderLayers;
            relightRenderer.helper = this.textureManager;
            GlTexture rendered = relightRenderer.render();
            // The renderer's input is dropped right after render; the rendered texture is then
            // consumed by copyToTexture, and the second copy becomes the result.
            copied.release();
            current = copyToTexture(rendered);
        }
        return current;
    }

    /**
     * Loads HEAD_5_face.obj from the path in Head3dFiles into a HashModelRepository and uploads
     * all its models into one MeshBuffers. It does work only while meshBuffers is null, so the
     * file is parsed once until releaseMeshBuffers clears the field.
     */
    public final void ensureHeadMesh() {
        if (this.meshBuffers == null) {
            HashModelRepository hashModelRepository = new HashModelRepository();
            new ObjParser(Head3dFiles.getHead3dPath(), "HEAD_5_face.obj", hashModelRepository).parse();
            Collection<Model> models = hashModelRepository.getModels();
            Model[] modelArray = new Model[models.size()];
            models.toArray(modelArray);
            MeshBuffers meshBuffers = new MeshBuffers();
            this.meshBuffers = meshBuffers;
            meshBuffers.upload(modelArray, 0, 1, 2);
        }
    }

    /**
     * Returns the eye masks for key after giving them these landmarks, creating and storing an
     * entry on first use. A null array or one shorter than 280 floats returns null and leaves the
     * map untouched; applyFaceBeauty passes 560 floats.
     */
    public final FaceEyeMasks updateEyeMasks(int key, float[] points) {
        if (points == null || points.length < 280) {
            return null;
        }
        FaceEyeMasks faceEyeMasks = this.eyeMasks.get(key);
        if (faceEyeMasks == null) {
            FaceEyeMasks created = new FaceEyeMasks();
            created.setLandmarks(points);
            this.eyeMasks.put(key, created);
        } else {
            faceEyeMasks.setLandmarks(points);
        }
        return this.eyeMasks.get(key);
    }

    /**
     * Calls reset on each cached eye mask before dropping the map entries.
     */
    public final void clearEyeMasks() {
        Iterator<FaceEyeMasks> it = this.eyeMasks.values().iterator();
        while (it.hasNext()) {
            it.next().reset();
        }
        this.eyeMasks.clear();
    }

    /**
     * Releases the texture holder of each layer, then empties the list; on an empty list it does
     * nothing.
     */
    public final void clearRenderLayers() {
        Iterator<RenderLayer> it = this.renderLayers.iterator();
        while (it.hasNext()) {
            it.next().transform.release();
        }
        this.renderLayers.clear();
    }

    /**
     * Replaces renderLayers with one layer per detected object. Old layers are released first, so
     * a null result leaves the list empty rather than stale. markers and boxes must each hold at
     * least count entries.
     */
    public final void loadRenderLayers(SceneResult sceneResult) {
        clearRenderLayers();
        if (sceneResult == null) {
            return;
        }
        for (int i = 0; i < sceneResult.count; i++) {
            MaskData maskData = sceneResult.markers[i];
            ObjectBox objectBox = sceneResult.boxes[i];
            // Single-channel R8 texture filled from the box's mask bytes and sized to the box.
            GlTexture glTexture = new GlTexture(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R8, objectBox.width, objectBox.height, 0, GLES30.GL_RED, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(objectBox.mask));
            RenderLayer renderLayer = new RenderLayer();
            renderLayer.mask = maskData;
            renderLayer.transform = new TextureHolder(objectBox.rect, glTexture);
            this.renderLayers.add(renderLayer);
        }
    }

    /**
     * Keeps maskTexture as a downscaled copy of glTexture whose longer side is 700 pixels.
     * Example: 1920 x 1080 gives aspect 1.78 and 700 x 393 (700 / 1.78 = 393.75, truncated); 1080
     * x 1920 gives 393 x 700; a square input takes the else branch and gives 700 x 700.
     */
    public final void ensureMaskTexture(GlTexture glTexture, int width, int height) {
        float aspect = (float) width / height;
        if (aspect > 1.0f) {
            this.maskWidth = 700;
            this.maskHeight = (int) (700 / aspect);
        } else {
            this.maskHeight = 700;
            this.maskWidth = (int) (700 * aspect);
        }
        GlTexture current = this.maskTexture;
        // A texture of the wrong size is dropped and rebuilt; one of the right size is kept as is,
        // and its contents are not redrawn from this input.
        if (current != null && (current.getWidth() != this.maskWidth || this.maskTexture.getHeight() != this.maskHeight)) {
            this.maskTexture.release();
            this.maskTexture = null;
        }
        if (this.maskTexture == null) {
            // Retained around the draw and released after it, so the call leaves the input's count
            // as it found it; the input is drawn scaled into the new target by showFilter with no
            // matrices.
            glTexture.retain();
            this.maskTexture = this.textureManager.createTextureSized(this.maskWidth, this.maskHeight);
            this.textureManager.bindOutput(this.maskTexture);
            this.showFilter.draw(glTexture.getId(), null, null);
            this.textureManager.unbindFramebuffer();
            glTexture.release();
        }
    }

    /**
     * Runs the retouch passes in a fixed order: teeth, eye bags, nasolabial folds, slim face, slim
     * overlay, face mask, lips, eye shape, smoothing, managed mask, derived mask and mask overlay,
     * each gated by its strength in params. Each pass reads the previous result, so the order
     * decides what later passes see. If any pass ran, the result is merged with the input, and a
     * non-zero toneCurve then applies a local brightness curve. The caller keeps its input
     * reference and must release the returned texture.
     */
    public GlTexture applyFaceBeauty(GlTexture glTexture) {
        int width = glTexture.getWidth();
        int height = glTexture.getHeight();
        // Example: a landmark at (0.25, 0.25) becomes (-0.5, 0.5), since x maps 0..1 to -1..1 and
        // y is flipped first.
        float[] facePoints = new float[212];
        float[] boxCoords = new float[4];
        // Normalized points to clip space, with Y flipped.
        for (int i = 0; i < 106; i++) {
            int index = i * 2;
            float[] points = this.landmarks;
            facePoints[index] = (points[index] * 2.0f) - 1.0f;
            facePoints[index + 1] = ((1.0f - points[index + 1]) * 2.0f) - 1.0f;
        }
        for (int i = 0; i < 2; i++) {
            int index = i * 2;
            float[] points = this.boxPoints;
            boxCoords[index] = (points[index] * 2.0f) - 1.0f;
            boxCoords[index + 1] = ((1.0f - points[index + 1]) * 2.0f) - 1.0f;
        }
        // Expands the face box into the quad the passes draw into. The top value grows by 12% of
        // the height; the quad then reaches 40% of the new height beyond top and bottom and 25% of
        // the width beyond each side, clamped to -1..1. Example: top 0.6, bottom -0.2, left -0.4
        // and right 0.4 give top 0.696, then y from 1.0 (1.0544 clamped) down to -0.5584 and x
        // from -0.6 to 0.6.
        RectF faceRect = RectFUtils.arrayToRectF(boxCoords);
        faceRect.top = Math.min(faceRect.top + (Math.abs(faceRect.height()) * 0.12f), 1.0f);
        float topY = Math.min(1.0f, faceRect.top + (Math.abs(faceRect.height()) * 0.4f));
        PointF topLeft = new PointF(Math.max(-1.0f, faceRect.left - (Math.abs(faceRect.width()) * 0.25f)), topY);
        float bottomY = Math.max(-1.0f, faceRect.bottom - (Math.abs(faceRect.height()) * 0.4f));
        PointF bottomRight = new PointF(Math.min(1.0f, faceRect.right + (Math.abs(faceRect.width()) * 0.25f)), bottomY);
        // Snap the quad corners to whole pixels.
        float leftPixels = (topLeft.x / 2.0f) * width;
        // Half the clip coordinate times the size is the pixel offset from the centre; the int
        // cast truncates toward zero, so corners move toward the centre. Example: width 1000 and x
        // = 0.6013 give 300.65, then 300, then 0.6.
        topLeft.x = (((int) leftPixels) * 2.0f) / width;
        float topPixels = (topLeft.y / 2.0f) * height;
        topLeft.y = (((int) topPixels) * 2.0f) / height;
        float rightPixels = (bottomRight.x / 2.0f) * width;
        bottomRight.x = (((int) rightPixels) * 2.0f) / width;
        float bottomPixels = (bottomRight.y / 2.0f) * height;
        bottomRight.y = (((int) bottomPixels) * 2.0f) / height;
        // Corners in the order top-left, top-right, bottom-left, bottom-right; the texture
        // coordinates map each clip value v to (v + 1) / 2, so -0.6 becomes 0.2.
        float[] quadPositions = {topLeft.x, topLeft.y, bottomRight.x, topLeft.y, topLeft.x, bottomRight.y, bottomRight.x, bottomRight.y};
        float[] quadTexCoords = new float[8];
        for (int i = 0; i < 8; i++) {
            quadTexCoords[i] = (quadPositions[i] + 1.0f) / 2.0f;
        }
        // Looked up by cacheKey and computed only on a miss, so the alignment reflects the
        // landmarks of the first call made with that key.
        AlignResult alignResult = this.alignResults.get(Integer.valueOf(this.cacheKey));
        if (alignResult == null) {
            alignResult = FaceAlignUtil.align(facePoints, boxCoords, width, height);
            this.alignResults.put(Integer.valueOf(this.cacheKey), alignResult);
        }
        // One QuadFilter carries the aligned mesh and is shared as the renderer by every pass
        // below except eye shape.
        if (this.quadFilter == null) {
            this.quadFilter = new QuadFilter();
        }
        this.quadFilter.setPositionCoords(alignResult.positionCoords);
        this.quadFilter.setTexCoords(alignResult.texCoords);
        this.quadFilter.setIndices(alignResult.indices);
        // Retained so that releasing current after the first pass drops this extra reference, not
        // the caller's.
        GlTexture current = glTexture.retain();
        // Teeth whitening also needs hasTeethArea to accept the box and landmarks, and its
        // strength is scaled by 0.9.
        if (this.params.teethWhiten > 0.0f && TeethWhitener.hasTeethArea(boxCoords, facePoints)) {
            if (this.teethWhitener == null) {
                this.teethWhitener = new TeethWhitener();
            }
            this.teethWhitener.updateMatrices(quadPositions, quadTexCoords);
            this.teethWhitener.setRenderer(this.quadFilter);
            this.teethWhitener.setTarget(this.textureManager);
            GlTexture whitened = this.teethWhitener.applyWhitening(current, width, height, this.params.teethWhiten * 0.9f);
            current.release();
            current = whitened;
        }
        if (this.params.eyeBag > 0.0f) {
            if (this.eyeBagFilter == null) {
                this.eyeBagFilter = new EyeBagFilter();
            }
            this.eyeBagFilter.updateFilters(quadPositions, quadTexCoords);
            this.eyeBagFilter.setOwner(this.quadFilter);
            this.eyeBagFilter.setFrameCache(this.textureManager);
            // The last argument is half the width and half the height of faceRect after its top
            // was moved; in the example above, 0.8 and 0.896 give 0.4 and 0.448.
            GlTexture reducedBags = this.eyeBagFilter.applyEyeBag(current, width, height, this.params.eyeBag, facePoints, new float[]{Math.abs(faceRect.width()) * 0.5f, Math.abs(faceRect.height()) * 0.5f});
            current.release();
            current = reducedBags;
        }
        if (this.params.nasolabial > 0.0f) {
            if (this.nasolabialFilter == null) {
                this.nasolabialFilter = new NasolabialFilter();
            }
            this.nasolabialFilter.updateVertices(quadPositions, quadTexCoords);
            this.nasolabialFilter.setRenderer(this.quadFilter);
            this.nasolabialFilter.setFramebufferPool(this.textureManager);
            GlTexture smoothedFolds = this.nasolabialFilter.applyDetail(current, width, height, this.params.nasolabial);
            current.release();
            current = smoothedFolds;
        }
        if (this.params.slimFace > 0.0f) {
            if (this.slimFaceWarp == null) {
                this.slimFaceWarp = new SlimFaceWarp();
            }
            this.slimFaceWarp.setCoordinates(quadPositions, quadTexCoords);
            this.slimFaceWarp.setQuadFilter(this.quadFilter);
            this.slimFaceWarp.setShowFilter(this.showFilter);
            this.slimFaceWarp.setTextureManager(this.textureManager);
            this.slimFaceWarp.setEyeMasks(alignResult.leftEyeMask, alignResult.rightEyeMask);
            // Warp map id for this key, computed from the current image and the eye masks of the
            // alignment.
            int warpTexture = this.slimFaceWarp.computeWarpTexture(this.cacheKey, current.getId(), width, height, alignResult.leftEyeMask, alignResult.rightEyeMask, quadPositions, quadTexCoords);
            GlTexture warped;
            // With an outside face mask, DualInputFilter combines the warp map and that mask into
            // a temporary target for warpSlim to read; the target goes back to textureManager only
            // after warpSlim has finished with it.
            if (this.faceMaskTexture != null) {
                GlTexture combined = this.textureManager.createTextureSized(width, height);
                this.textureManager.bindOutput(combined);
                if (this.dualInputFilter == null) {
                    this.dualInputFilter = new DualInputFilter();
                }
                this.dualInputFilter.applyTextures(warpTexture, this.faceMaskTexture.getId());
                this.textureManager.unbindFramebuffer();
                warped = this.slimFaceWarp.warpSlim(current, combined.getId(), width, height, this.params.slimFace);
                this.textureManager.releaseTexture(combined);
            } else {
                warped = this.slimFaceWarp.warpSlim(current, warpTexture, width, height, this.params.slimFace);
            }
            current.release();
            current = warped;
        }
        // Runs only when faceMaskTexture is set, and warps with that mask in place of a computed
        // warp map. It reuses the slim-face helper, creating it here if the slim-face pass did not
        // run.
        if (this.params.slimOverlay > 0.0f && this.faceMaskTexture != null) {
            if (this.slimFaceWarp == null) {
                this.slimFaceWarp = new SlimFaceWarp();
            }
            this.slimFaceWarp.setCoordinates(quadPositions, quadTexCoords);
            this.slimFaceWarp.setQuadFilter(this.quadFilter);
            this.slimFaceWarp.setShowFilter(this.showFilter);
            this.slimFaceWarp.setTextureManager(this.textureManager);
            this.slimFaceWarp.setEyeMasks(alignResult.leftEyeMask, alignResult.rightEyeMask);
            GlTexture slimmed = this.slimFaceWarp.warpSlim(current, this.faceMaskTexture.getId(), width, height, this.params.slimOverlay);
            current.release();
            current = slimmed;
        }
        if (this.params.faceMask > 0.0f) {
            // Its texture is retained for the pass and released after it.
            GlTexture rectTexture = this.texturedRect.getTexture().retain();
            RectF maskRect = this.texturedRect.getRect();
            // Flips the rect's y values within 0..1: top 0.2 and bottom 0.6 become 0.8 and 0.4.
            // The object returned by getRect is changed in place.
            maskRect.set(maskRect.left, 1.0f - maskRect.top, maskRect.right, 1.0f - maskRect.bottom);
            if (this.faceMaskFilter == null) {
                this.faceMaskFilter = new FaceMaskFilter();
            }
            this.faceMaskFilter.onLandmarks(quadPositions, quadTexCoords);
            this.faceMaskFilter.setFaceRect(maskRect);
            this.faceMaskFilter.setOwner(this.quadFilter);
            this.faceMaskFilter.setFrameCache(this.textureManager);
            GlTexture masked;
            // With an outside face mask, the pass gets a fresh target cleared to opaque black
            // instead of the rect texture, and that target goes back to textureManager after the
            // pass.
            if (this.faceMaskTexture != null) {
                GlTexture cleared = this.textureManager.createTextureSized(width, height);
                this.textureManager.bindOutput(cleared);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                this.textureManager.unbindFramebuffer();
                masked = this.faceMaskFilter.applyFaceMask(current, cleared.getId(), width, height, this.params.faceMask);
                this.textureManager.releaseTexture(cleared);
            } else {
                masked = this.faceMaskFilter.applyFaceMask(current, rectTexture.getId(), width, height, this.params.faceMask);
            }
            rectTexture.release();
            current.release();
            current = masked;
        }
        if (this.params.lipsBrighten > 0.0f) {
            if (this.lipsBrightenFilter == null) {
                this.lipsBrightenFilter = new LipsBrightenFilter();
            }
            this.lipsBrightenFilter.setCoordinates(quadPositions, quadTexCoords);
            this.lipsBrightenFilter.setRenderer(this.quadFilter);
            this.lipsBrightenFilter.setFramebufferPool(this.textureManager);
            GlTexture brightened = this.lipsBrightenFilter.brighten(current, width, height, this.params.lipsBrighten);
            current.release();
            current = brightened;
        }
        // Unlike the other passes, eye shape draws with no QuadFilter, one eye at a time through a
        // mask texture and a pixel rectangle.
        if (this.params.eyeShape > 0.0f) {
            if (this.eyeShapeFilter == null) {
                this.eyeShapeFilter = new EyeShapeFilter(false);
            }
            this.eyeShapeFilter.updateVertices(quadPositions, quadTexCoords);
            this.eyeShapeFilter.setFrameCache(this.textureManager);
            // 240 face points followed by 40 iris points, in pixels.
            float[] eyePoints = new float[560];
            // Needs at least 480 floats in landmarks and 80 in irisLandmarks, or these loops run
            // past the arrays.
            for (int i = 0; i < 240; i++) {
                int index = i * 2;
                float[] points = this.landmarks;
                eyePoints[index] = points[index] * width;
                eyePoints[index + 1] = points[index + 1] * height;
            }
            for (int i = 240; i < 280; i++) {
                int index = i * 2;
                float[] iris = this.irisLandmarks;
                int irisIndex = (i - 240) * 2;
                eyePoints[index] = iris[irisIndex] * width;
                eyePoints[index + 1] = iris[irisIndex + 1] * height;
            }
            // Cached per cacheKey but given these landmarks on every call; 560 floats clear the
            // 280 minimum.
            FaceEyeMasks masks = updateEyeMasks(this.cacheKey, eyePoints);
            if (masks != null) {
                GlTexture leftMask = masks.leftEyeMaskBitmap();
                GlTexture rightMask = masks.rightEyeMaskBitmap();
                // Both mask textures must exist with an id other than -1; otherwise neither eye is
                // drawn.
                if (leftMask != null && leftMask.getId() != -1 && rightMask != null && rightMask.getId() != -1) {
                    if (masks.isLeftEyeOpen()) {
                        this.eyeShapeFilter.setFrameCache(this.textureManager);
                        RectF rectF = new RectF(masks.leftEyeBounds());
                        // Moves the bounds from a top-down to a bottom-up y axis: with height
                        // 1000, top 300 and bottom 340 become top 660 and bottom 700.
                        rectF.offsetTo(rectF.left, height - rectF.bottom);
                        this.eyeShapeFilter.setMaskRect(rectF);
                        GlTexture leftShaped = this.eyeShapeFilter.renderEyeMask(current, leftMask.getId(), width, height, this.params.eyeShape);
                        current.release();
                        current = leftShaped;
                    }
                    // The right eye is drawn over the output of the left-eye pass, so with both
                    // eyes open two textures are produced in turn.
                    if (masks.isRightEyeOpen()) {
                        this.eyeShapeFilter.setFrameCache(this.textureManager);
                        RectF rectF2 = new RectF(masks.rightEyeBounds());
                        rectF2.offsetTo(rectF2.left, height - rectF2.bottom);
                        this.eyeShapeFilter.setMaskRect(rectF2);
                        GlTexture rightShaped = this.eyeShapeFilter.renderEyeMask(current, rightMask.getId(), width, height, this.params.eyeShape);
                        current.release();
                        current = rightShaped;
                    }
                }
            }
        }
        FaceBeautyParams faceBeautyParams = this.params;
        // Runs when either strength is positive, so a zero smooth with a positive smoothDetail
        // still runs the pass.
        if (faceBeautyParams.smooth > 0.0f || faceBeautyParams.smoothDetail > 0.0f) {
            // The face matte pass (FaceMaskFilter2, the renderer's matte step): smoothing strength
            // scaled by 0.8, detail passed unchanged.
            if (this.faceMaskFilter2 == null) {
                this.faceMaskFilter2 = new FaceMaskFilter2();
            }
            this.faceMaskFilter2.setCoordinates(quadPositions, quadTexCoords);
            this.faceMaskFilter2.setRenderer(this.quadFilter);
            this.faceMaskFilter2.setFramebufferPool(this.textureManager);
            // Example: smooth 0.5 is passed as 0.4.
            GlTexture smoothed = this.faceMaskFilter2.renderFaceMask(current, width, height, this.params.smooth * 0.8f, this.params.smoothDetail);
            current.release();
            current = smoothed;
        }
        if (this.params.managedMask > 0.0f) {
            if (this.faceMaskManager == null) {
                this.faceMaskManager = new FaceMaskManager();
            }
            this.faceMaskManager.setCoordinates(quadPositions, quadTexCoords);
            this.faceMaskManager.setRenderer(this.quadFilter);
            this.faceMaskManager.setFramebufferPool(this.textureManager);
            // Draws with the face mask carried by the cached alignment.
            GlTexture managed = this.faceMaskManager.render(current, width, height, alignResult.faceMask, this.params.managedMask);
            current.release();
            current = managed;
        }
        if (this.params.derivedMask > 0.0f) {
            // Built from the cached alignment on the first derived-mask pass for this key and
            // reused afterwards.
            AlignResult derivedAlign = this.alignResultsAlt.get(Integer.valueOf(this.cacheKey));
            if (derivedAlign == null) {
                derivedAlign = FaceAlignUtil.derive(alignResult);
                this.alignResultsAlt.put(Integer.valueOf(this.cacheKey), derivedAlign);
            }
            // The skin detail pass (SkinSmoother, the renderer's skin texture step) over the face
            // mesh and the derived one.
            if (this.skinSmoother == null) {
                this.skinSmoother = new SkinSmoother();
            }
            this.skinSmoother.updateMatrices(quadPositions, quadTexCoords);
            this.skinSmoother.setRenderer(this.quadFilter);
            this.skinSmoother.setTarget(this.textureManager);
            GlTexture derivedMasked = this.skinSmoother.applySkin(current, width, height, this.params.derivedMask, alignResult, derivedAlign);
            current.release();
            current = derivedMasked;
        }
        if (this.params.maskOverlay > 0.0f) {
            if (this.faceMaskProcessor == null) {
                this.faceMaskProcessor = new FaceMaskProcessor();
            }
            // The processor's target, bitmap cache and renderer are reassigned on every call
            // before apply.
            FaceMaskProcessor faceMaskProcessor = this.faceMaskProcessor;
            faceMaskProcessor.renderTarget = this.textureManager;
            faceMaskProcessor.textureCache = this.textureCache;
            faceMaskProcessor.textureRenderer = this.quadFilter;
            GlTexture processed = faceMaskProcessor.apply(current, this.params.maskOverlay);
            current.release();
            current = processed;
        }
        // When any stage produced a new texture, the result is redrawn together with the untouched
        // input into a fresh target with blending off. When none ran, current is the retained input and
        // is returned as is.
        if (!current.equals(glTexture)) {
            GlTexture merged = this.textureManager.createTextureSized(width, height);
            this.textureManager.bindOutput(merged);
            this.faceTextureProgram.setFlipped(false);
            this.faceTextureProgram.drawTextures(glTexture.getId(), current.getId(), null, null);
            this.textureManager.unbindFramebuffer();
            // current is released only after the draw has read it, and merged becomes the single
            // reference passed on.
            current.release();
            current = merged;
        }
        // Compared against zero rather than tested for a positive value, so negative values run
        // the curve too.
        if (!GeometryUtil.isEqual(this.params.toneCurve, 0.0f)) {
            // Maps toneCurve to 0.5 plus 0.35 times its value: 1 gives 0.85 and -1 gives 0.15.
            float curveValue = (this.params.toneCurve * 0.5f * 0.7f) + 0.5f;
            // Sized from the merged result, so maskWidth and maskHeight follow the current image.
            ensureMaskTexture(current, width, height);
            // If no mask texture is available, the curve is skipped and current is returned unchanged.
            if (this.maskTexture != null) {
                // Turns the clip-space box back into normalized top-down coordinates. Example: box
                // points (0.3, 0.2) and (0.7, 0.6) give boxCoords -0.4, 0.6, 0.4, -0.2; then left
                // 0.3, top (1 - 0.6) / 2 = 0.2, right 0.3 + 0.4 = 0.7 and, since the clip height
                // is -0.8, bottom 0.2 + 0.4 = 0.6.
                float boxTop = boxCoords[1];
                RectF boxRect = new RectF(boxCoords[0], boxTop, boxCoords[2], boxCoords[3]);
                float left = (boxRect.left + 1.0f) / 2.0f;
                float top = (1.0f - boxRect.top) / 2.0f;
                float right = (boxRect.width() / 2.0f) + left;
                float bottom = top - (boxRect.height() / 2.0f);
                RectF normalizedRect = new RectF(left, top, right, bottom);
                EditHistory editHistory = new EditHistory();
                EditItem editItem = new EditItem();
                editItem.type = MenuConst.MENU_TONE_BRIGHTNESS;
                editItem.selected = true;
                // One selected brightness item centred on the box; the example gives centre (0.5,
                // 0.4).
                editItem.point = new PointF(left + (normalizedRect.width() / 2.0f), top + (normalizedRect.height() / 2.0f));
                editItem.values.put(MenuConst.MENU_TONE_BRIGHTNESS, Float.valueOf(curveValue));
                // Size entry: the larger of the box width and 0.8 times its height, so 0.4 and
                // 0.32 give 0.4.
                editItem.values.put(MenuConst.MENU_TONE_LARGE, Float.valueOf(Math.max(normalizedRect.width(), normalizedRect.height() * 0.8f)));
                editHistory.items.add(editItem);
                if (this.toneCurvePipeline == null) {
                    this.toneCurvePipeline = new ToneCurvePipeline();
                }
                this.toneCurvePipeline.setViewSize(this.maskWidth, this.maskHeight);
                this.toneCurvePipeline.setSize(width, height);
                this.toneCurvePipeline.setInputTexture(this.maskTexture.getId());
                this.toneCurvePipeline.setFrameRenderer(this.textureManager);
                // current is released after the curve pass, and the curve result is returned
                // directly.
                GlTexture curved = this.toneCurvePipeline.applyCurves(current, editHistory);
                current.release();
                return curved;
            }
            return current;
        }
        return current;
    }

    /**
     * Draws glTexture into a new texture of the same size using GlUtil.flipYMatrix, then releases
     * glTexture. The call consumes the caller's reference and returns one the caller owns.
     */
    public final GlTexture copyToTexture(GlTexture glTexture) {
        GlTexture copy = this.textureManager.createTextureSized(glTexture.getWidth(), glTexture.getHeight());
        this.textureManager.bindOutput(copy);
        this.showFilter.draw(glTexture.getId(), GlUtil.flipYMatrix, null);
        this.textureManager.unbindFramebuffer();
        glTexture.release();
        return copy;
    }

    /**
     * Frees the caches and every helper that was created, setting each field to null so that a
     * second call skips it. Lazily built helpers come back on next use, but showFilter,
     * faceTextureProgram and textureCache are only created at construction, so the methods that
     * draw through them need a new instance afterwards.
     */
    public void release() {
        this.alignResults.clear();
        this.alignResultsAlt.clear();
        clearEyeMasks();
        ShaderProgram showFilter = this.showFilter;
        if (showFilter != null) {
            showFilter.release();
            this.showFilter = null;
        }
        ShaderProgram faceTextureProgram = this.faceTextureProgram;
        if (faceTextureProgram != null) {
            faceTextureProgram.release();
            this.faceTextureProgram = null;
        }
        CountedTextureCache textureCache = this.textureCache;
        if (textureCache != null) {
            textureCache.release();
            this.textureCache = null;
        }
        FaceMaskManager faceMaskManager = this.faceMaskManager;
        if (faceMaskManager != null) {
            faceMaskManager.release();
            this.faceMaskManager = null;
        }
        FaceMaskFilter faceMaskFilter = this.faceMaskFilter;
        if (faceMaskFilter != null) {
            faceMaskFilter.release();
            this.faceMaskFilter = null;
        }
        FaceMaskFilter2 faceMaskFilter2 = this.faceMaskFilter2;
        if (faceMaskFilter2 != null) {
            faceMaskFilter2.release();
            this.faceMaskFilter2 = null;
        }
        SlimFaceWarp slimFaceWarp = this.slimFaceWarp;
        if (slimFaceWarp != null) {
            slimFaceWarp.release();
            this.slimFaceWarp = null;
        }
        EyeBagFilter eyeBagFilter = this.eyeBagFilter;
        if (eyeBagFilter != null) {
            eyeBagFilter.release();
            this.eyeBagFilter = null;
        }
        TeethWhitener teethWhitener = this.teethWhitener;
        if (teethWhitener != null) {
            teethWhitener.releaseTextures();
            this.teethWhitener = null;
        }
        SkinRenderer2 skinRenderer = this.skinRenderer;
        if (skinRenderer != null) {
            skinRenderer.release();
            this.skinRenderer = null;
        }
        NasolabialFilter nasolabialFilter = this.nasolabialFilter;
        if (nasolabialFilter != null) {
            nasolabialFilter.release();
            this.nasolabialFilter = null;
        }
        EyeShapeFilter eyeShapeFilter = this.eyeShapeFilter;
        if (eyeShapeFilter != null) {
            eyeShapeFilter.release();
            this.eyeShapeFilter = null;
        }
        QuadFilter quadFilter = this.quadFilter;
        if (quadFilter != null) {
            quadFilter.release();
            this.quadFilter = null;
        }
        DualInputFilter dualInputFilter = this.dualInputFilter;
        if (dualInputFilter != null) {
            dualInputFilter.release();
            this.dualInputFilter = null;
        }
        SkinSmoother skinSmoother = this.skinSmoother;
        if (skinSmoother != null) {
            skinSmoother.releaseSkinResources();
            this.skinSmoother = null;
        }
        LipsBrightenFilter lipsBrightenFilter = this.lipsBrightenFilter;
        if (lipsBrightenFilter != null) {
            lipsBrightenFilter.release();
            this.lipsBrightenFilter = null;
        }
        RelightRenderer relightRenderer = this.relightRenderer;
        if (relightRenderer != null) {
            relightRenderer.reset();
            this.relightRenderer = null;
        }
        ToneAdjuster toneAdjuster = this.toneAdjuster;
        if (toneAdjuster != null) {
            toneAdjuster.releaseFilters();
            this.toneAdjuster = null;
        }
        ToneCurvePipeline toneCurvePipeline = this.toneCurvePipeline;
        if (toneCurvePipeline != null) {
            toneCurvePipeline.release();
            this.toneCurvePipeline = null;
        }
        GlTexture maskTexture = this.maskTexture;
        if (maskTexture != null) {
            maskTexture.release();
            this.maskTexture = null;
        }
        FaceMaskProcessor faceMaskProcessor = this.faceMaskProcessor;
        if (faceMaskProcessor != null) {
            faceMaskProcessor.release();
            this.faceMaskProcessor = null;
        }
        // The head mesh and the relight mask layers, with their textures, are freed last.
        releaseMeshBuffers();
        clearRenderLayers();
    }

    /**
     * Frees the uploaded head mesh; ensureHeadMesh parses the file again on the next relight pass.
     */
    public final void releaseMeshBuffers() {
        MeshBuffers meshBuffers = this.meshBuffers;
        if (meshBuffers != null) {
            meshBuffers.release();
            this.meshBuffers = null;
        }
    }

    /**
     * Rebuilds the relight mask layers from a scene result; null clears them.
     */
    public void updateRenderLayers(SceneResult sceneResult) {
        loadRenderLayers(sceneResult);
    }

    /**
     * Per-pass strengths. applyFaceBeauty runs most passes only for values above zero, and the
     * tone curve for any non-zero value. applyToneAndLight averages whiteBalance, tone and relight
     * over several instances, and whiteBalance keeps its sign.
     */
    public static class FaceBeautyParams {
        public float teethWhiten;
        public float eyeBag;
        public float nasolabial;
        public float slimFace;
        public float faceMask;
        public float eyeShape;
        public float managedMask;
        public float derivedMask;
        public float whiteBalance;
        public float slimOverlay;
        public float smooth;
        public float smoothDetail;
        public float lipsBrighten;
        public float relight;
        public float tone;
        public float spare;
        public float toneCurve;
        public float maskOverlay;

        // Non-zero values of b take precedence over those of a.
        public static FaceBeautyParams merge(FaceBeautyParams a, FaceBeautyParams b) {
            // If either side is null, the other is returned as the same object rather than a copy,
            // and two nulls yield null.
            if (a == null) {
                return b;
            } else if (b == null) {
                return a;
            } else {
                FaceBeautyParams result = new FaceBeautyParams();
                // A zero in b cannot clear a value of a: a.teethWhiten 0.3 with b.teethWhiten 0
                // gives 0.3, and with b.teethWhiten 0.5 gives 0.5.
                result.teethWhiten = GeometryUtil.isEqual(b.teethWhiten, 0.0f) ? a.teethWhiten : b.teethWhiten;
                result.eyeBag = GeometryUtil.isEqual(b.eyeBag, 0.0f) ? a.eyeBag : b.eyeBag;
                result.nasolabial = GeometryUtil.isEqual(b.nasolabial, 0.0f) ? a.nasolabial : b.nasolabial;
                result.slimFace = GeometryUtil.isEqual(b.slimFace, 0.0f) ? a.slimFace : b.slimFace;
                result.faceMask = GeometryUtil.isEqual(b.faceMask, 0.0f) ? a.faceMask : b.faceMask;
                result.eyeShape = GeometryUtil.isEqual(b.eyeShape, 0.0f) ? a.eyeShape : b.eyeShape;
                result.managedMask = GeometryUtil.isEqual(b.managedMask, 0.0f) ? a.managedMask : b.managedMask;
                result.derivedMask = GeometryUtil.isEqual(b.derivedMask, 0.0f) ? a.derivedMask : b.derivedMask;
                result.whiteBalance = GeometryUtil.isEqual(b.whiteBalance, 0.0f) ? a.whiteBalance : b.whiteBalance;
                result.slimOverlay = GeometryUtil.isEqual(b.slimOverlay, 0.0f) ? a.slimOverlay : b.slimOverlay;
                result.smooth = GeometryUtil.isEqual(b.smooth, 0.0f) ? a.smooth : b.smooth;
                result.smoothDetail = GeometryUtil.isEqual(b.smoothDetail, 0.0f) ? a.smoothDetail : b.smoothDetail;
                result.lipsBrighten = GeometryUtil.isEqual(b.lipsBrighten, 0.0f) ? a.lipsBrighten : b.lipsBrighten;
                result.relight = GeometryUtil.isEqual(b.relight, 0.0f) ? a.relight : b.relight;
                result.tone = GeometryUtil.isEqual(b.tone, 0.0f) ? a.tone : b.tone;
                result.spare = GeometryUtil.isEqual(b.spare, 0.0f) ? a.spare : b.spare;
                result.toneCurve = GeometryUtil.isEqual(b.toneCurve, 0.0f) ? a.toneCurve : b.toneCurve;
                result.maskOverlay = GeometryUtil.isEqual(b.maskOverlay, 0.0f) ? a.maskOverlay : b.maskOverlay;
                return result;
            }
        }

        /**
         * Identical references, including two nulls, count as the same, and a single null does
         * not. Otherwise all 18 fields are compared with FloatGeometry.nearlyEqual, so values
         * within its tolerance still match.
         */
        public static boolean isSame(FaceBeautyParams a, FaceBeautyParams b) {
            if (a == b) {
                return true;
            } else if (a == null || b == null) {
                return false;
            } else {
                boolean areEqual = FloatGeometry.nearlyEqual(a.teethWhiten, b.teethWhiten);
                return areEqual && FloatGeometry.nearlyEqual(a.eyeBag, b.eyeBag) &&
                        FloatGeometry.nearlyEqual(a.nasolabial, b.nasolabial) &&
                        FloatGeometry.nearlyEqual(a.slimFace, b.slimFace) &&
                        FloatGeometry.nearlyEqual(a.faceMask, b.faceMask) &&
                        FloatGeometry.nearlyEqual(a.eyeShape, b.eyeShape) &&
                        FloatGeometry.nearlyEqual(a.managedMask, b.managedMask) &&
                        FloatGeometry.nearlyEqual(a.derivedMask, b.derivedMask) &&
                        FloatGeometry.nearlyEqual(a.whiteBalance, b.whiteBalance) &&
                        FloatGeometry.nearlyEqual(a.slimOverlay, b.slimOverlay) &&
                        FloatGeometry.nearlyEqual(a.smooth, b.smooth) &&
                        FloatGeometry.nearlyEqual(a.smoothDetail, b.smoothDetail) &&
                        FloatGeometry.nearlyEqual(a.lipsBrighten, b.lipsBrighten) &&
                        FloatGeometry.nearlyEqual(a.relight, b.relight) &&
                        FloatGeometry.nearlyEqual(a.tone, b.tone) &&
                        FloatGeometry.nearlyEqual(a.spare, b.spare) &&
                        FloatGeometry.nearlyEqual(a.toneCurve, b.toneCurve) &&
                        FloatGeometry.nearlyEqual(a.maskOverlay, b.maskOverlay);
            }
        }
    }
}

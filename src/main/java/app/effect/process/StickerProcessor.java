/*
 * Draws a sticker over every face recorded in the layer. renderLayerImpl finds the sticker track
 * and fills in a missing size before handing over to renderFaceSticker. That method copies the
 * frame into a flipped working texture and, for each face record, builds the face mesh and mask
 * with prepareLandmarkMesh, then blends the sticker with configureStickerBlend. Each face draws
 * over the previous face's result, and the last texture is drawn flipped into output.
 * prepareLandmarkMesh must run before configureStickerBlend, which reads the stickerFrame it
 * creates.
 */
package app.effect.process;

import android.graphics.PointF;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.manager.EffectManager;

import app.sticker.track.StickerTrack;
import app.effect.pipeline.EffectPipeline;
import app.effect.pipeline.EffectTimeline;
import app.filter2.ShowFilter;
import app.face.contour.PointBuffers;
import app.texture.util.BlendShaders;
import image.filter.effect.FaceMesh;
import app.beauty.face.BlendFaceFilter;
import app.beauty.face.FaceMaskBuilder;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.List;

public class StickerProcessor extends GlLayerRenderer {
    /**
     * Supplies the index and texture coordinate buffers that every face's blend pass uses.
     */
    public final FaceMesh faceMask = new FaceMesh();
    /**
     * Rebuilt for each face in prepareLandmarkMesh; it is null before the first face and after
     * releaseResources.
     */
    public FaceMaskBuilder stickerFrame;
    public BlendFaceFilter stickerFilter = new BlendFaceFilter();
    /**
     * Holds sticker tracks by resource directory and is given each layer before its track is
     * looked up.
     */
    public final EffectTimeline stickerManager;

    public StickerProcessor(EffectPipeline pipeline, TextureManager textureManager, EffectManager.EffectMode mode, EffectTimeline stickerManager) {
        super(pipeline, textureManager, mode);
        this.stickerManager = stickerManager;
    }

    @Override
    public int renderLayerImpl(int texture, int positionBuffer, int texCoordBuffer, int viewportWidth, int viewportHeight, EffectLayer layer, TextureFramebuffer output) {
        EffectSticker stickerLayer = (EffectSticker) layer;
        // The timeline is updated with this layer before findSticker reads from it.
        this.stickerManager.updateBestFrame(stickerLayer);
        StickerTrack track = this.stickerManager.findSticker(stickerLayer.resDir);
        if (track == null) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        int materialTexture = track.getTextureId();
        // A layer with frames whose track has no texture yet (-1) is passed through unchanged.
        if (stickerLayer.frames != null && materialTexture == -1) {
            return renderSolid(texture, viewportWidth, viewportHeight, output);
        }
        // A missing or non-positive size is filled from the track's frame size and written back
        // into the layer, so later frames reuse it.
        if (stickerLayer.width <= 0 || stickerLayer.height <= 0) {
            stickerLayer.width = track.getFrameWidth();
            stickerLayer.height = track.getFrameHeight();
        }
        return renderFaceSticker(texture, materialTexture, viewportWidth, viewportHeight, stickerLayer, output);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (this.stickerFrame != null) {
            this.stickerFrame.releaseAll();
            this.stickerFrame = null;
        }
        // stickerFilter stays null afterwards, so renderFaceSticker must not run after this call.
        if (this.stickerFilter != null) {
            this.stickerFilter.release();
            this.stickerFilter = null;
        }
    }

    public float[] mapLandmarksToScreen(float[] landmarks, int width, int height) {
        // Converts x,y pairs in -1..1 to pixels in place and flips y. With width 1080 and height
        // 1920, (0, 0) becomes (540, 960) and (-1, 1) becomes (0, 0). An odd trailing value is
        // left as is.
        for (int i = 0; i < landmarks.length / 2; i++) {
            int i2 = i * 2;
            landmarks[i2] = ((landmarks[i2] + 1.0f) / 2.0f) * width;
            int i3 = i2 + 1;
            landmarks[i3] = ((1.0f - landmarks[i3]) / 2.0f) * height;
        }
        return landmarks;
    }

    public final int renderFaceSticker(int texture, int stickerTexture, int width, int height, EffectSticker layer, TextureFramebuffer output) {
        // faceLandmarks[0] holds the face count. A missing array, a zero count or no sticker
        // texture copies the input through unchanged.
        if (layer.faceLandmarks == null || layer.faceLandmarks.length <= 1 || layer.faceLandmarks[0] == 0.0f || stickerTexture == -1) {
            return renderSolid(texture, width, height, output);
        }
        float[] faceLandmarks = layer.faceLandmarks;
        // renderStickerTexture releases one reference to the input while copying it into the
        // working texture.
        GlTexture glTex = GlTexture.wrap(texture, width, height).retain().retain();
        GlTexture submittedTexture = renderStickerTexture(glTex);
        // These buffers are reused for every face; prepareLandmarkMesh copies the landmarks before
        // mapping them, since mapLandmarksToScreen writes in place.
        float[] values = new float[212];
        float[] face = new float[4];
        // The strength is computed once and shared by all faces.
        float strength = layer.intensity * resolveStrength(layer);
        // The count is compared as a float. A record cut off by a short array is skipped because
        // extractLandmarks returns false for it.
        for (int i = 0; i < faceLandmarks[0]; i++) {
            if (extractLandmarks(faceLandmarks, i, values, face)) {
                float[] landmarks = values;
                prepareLandmarkMesh(this.stickerFilter, landmarks, width, height);
                GlTexture stickerTex = GlTexture.wrap(stickerTexture, layer.width, layer.height);
                GlTexture nextFrameTexture = configureStickerBlend(this.stickerFilter, layer, submittedTexture, stickerTex, strength);
                // Each face's blend result becomes the input for the next face, so the previous
                // texture is released once the new one exists.
                submittedTexture.release();
                // stickerFrame is rebuilt for each face. Here it gets release after each face, and
                // releaseAll when it is replaced or in releaseResources.
                if (this.stickerFrame != null) {
                    this.stickerFrame.release();
                }
                submittedTexture = nextFrameTexture;
            }
        }
        // After the last face, the working texture is drawn flipped into output and then released.
        applyViewport(width, height, output);
        this.context.getShowFilter().resetPositions();
        this.context.getShowFilter().draw(submittedTexture.getTextureId(), GlUtil.flipYMatrix, null);
        int result = finishRender(output);
        submittedTexture.release();
        return result;
    }

    // Each face record is 216 floats after the leading face count: 4 face values, then 212 landmark coordinates.
    public boolean extractLandmarks(float[] samples, int i, float[] values, float[] face) {
        boolean success = false;
        // Face i starts at 1 + 216 × i, so face 1 starts at 217 and needs the array to hold 433
        // floats. A negative index or a cut-off record leaves both arrays untouched and returns
        // false.
        if (i >= 0) {
            int index = (i * 216) + 1;
            if (index + 216 <= samples.length) {
                System.arraycopy(samples, index, face, 0, 4);
                System.arraycopy(samples, index + 4, values, 0, 212);
                success = true;
            }
        }
        return success;
    }

    public GlTexture configureStickerBlend(BlendFaceFilter alphaBlendFilter, EffectSticker layer, GlTexture output, GlTexture materialTexture, float strength) {
        // The overlay gets its own reference to the sticker texture. The face mask is read from
        // stickerFrame, so prepareLandmarkMesh must have run for this face first.
        alphaBlendFilter.setOverlay(materialTexture.retain());
        alphaBlendFilter.setFaceMask(this.stickerFrame.getMaskTexture(), this.stickerFrame.getFaceRect());
        alphaBlendFilter.blendMode = BlendShaders.getModeName(layer.blendMode);
        // scale receives the raw layer intensity, while strength receives intensity times resolved
        // strength as computed by the caller.
        alphaBlendFilter.scale = layer.intensity;
        alphaBlendFilter.strength = strength;
        alphaBlendFilter.mask = this.textureManager;
        return alphaBlendFilter.apply(output);
    }

    public void prepareLandmarkMesh(BlendFaceFilter alphaBlendFilter, float[] fromLandmarks, int width, int height) {
        alphaBlendFilter.indexBuffer = this.faceMask.getIndexBuffer();
        alphaBlendFilter.texCoordBuffer = this.faceMask.getVertexBuffer();
        // This copy is needed because mapLandmarksToScreen overwrites its argument, and the caller
        // reuses its landmark array for the next face.
        float[] landmarks = new float[fromLandmarks.length];
        System.arraycopy(fromLandmarks, 0, landmarks, 0, fromLandmarks.length);
        PointF[] faceBounds = FaceMesh.toPointArray(mapLandmarksToScreen(landmarks, width, height));
        if (this.stickerFrame != null) {
            // The previous face's builder is freed entirely before a new one replaces it.
            this.stickerFrame.releaseAll();
        }
        // The mask builder is created from the current face's bounds and sized to the current
        // width and height.
        this.stickerFrame = new FaceMaskBuilder(faceBounds, width, height, false);
        this.stickerFrame.setTexturePool(this.textureManager);
        // The vertex buffer comes from a contour built around the face points and is normalised to
        // the frame size.
        List<PointF> expandedFaceBounds = FaceMesh.buildContour(faceBounds, width, height);
        alphaBlendFilter.vertexBuffer = PointBuffers.toNormalizedBuffer(expandedFaceBounds, width, height, false);
    }

    public final GlTexture renderStickerTexture(GlTexture input) {
        // Creates a target the size of the input, copies the input into it flipped vertically, and
        // returns the new texture for the caller to own and release.
        GlTexture output = this.textureManager.createTextureSized(input.getWidth(), input.getHeight());
        this.textureManager.bindOutput(output);
        ShowFilter copy = this.context.getShowFilter();
        copy.resetPositions();
        this.context.getShowFilter().draw(input.getTextureId(), GlUtil.flipYMatrix, null);
        this.textureManager.unbindFramebuffer();
        input.release();
        return output;
    }
}

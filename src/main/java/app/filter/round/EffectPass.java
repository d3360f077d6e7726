/*
 * Applies the layered effect recorded for the current round to each frame. process looks up the
 * RoundEffectInfo for roundId, attaches the detection data each layer needs from DetectData at
 * currentIndex through prepareLayers, builds a segment mask when a layer uses one, lets the
 * EffectManager render the layers, and draws its result into a pool texture through outputFilter.
 * Whenever the round, its layers or the detection data are missing, the input comes back
 * unchanged. ensureEffectManager sets up the EffectManager, outputFilter and textureManager, and
 * onRelease drops each one that exists.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.effect.bean.DiscoStarLayer;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.effect.bean.EffectSegment;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.util.BitmapUtil;

import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.portrait.face.PortraitFaceUtil;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.List;

public class EffectPass extends RenderPass {
    public EffectManager effectManager;
    public ShowFilter outputFilter;
    /**
     * -1 makes process pass frames through; onRelease sets it back to -1.
     */
    public int roundId = -1;
    /**
     * Segment mask texture id, reused across frames by buildMaskTexture and deleted in onRelease;
     * -1 when none exists.
     */
    public int maskTexture = -1;
    public TextureManager textureManager;
    /**
     * Stickers with landmark type 7 are prepared only while this is true; otherwise the whole
     * effect is skipped for the frame.
     */
    public boolean hairEnabled = false;

    public EffectPass(RenderContext context) {
        super(context);
    }

    /**
     * Runs its body only while effectManager is null, so repeated calls keep the existing manager;
     * the listener routes the manager's notifications to requestFrame.
     */
    public void ensureEffectManager() {
        if (effectManager != null) {
            return;
        }
        if (outputFilter == null) {
            outputFilter = new ShowFilter();
        }
        effectManager = new EffectManager(GlResources.getGlContext(), GlResources.getTextureManager(), EffectManager.EffectMode.IMAGE);
        effectManager.setListener(EffectPass.this::requestFrame);
        textureManager = GlResources.getTextureManager();
    }

    /**
     * Unlike process, this applies the round info even when some layer lacks its detection data,
     * since the result of prepareLayers is ignored here.
     */
    private void applyRoundEffects() {
        if (effectManager == null) {
            return;
        }
        RoundEffectInfo effectInfo = RoundPool.getInstance().getRoundEffectInfo(roundId);
        if (effectInfo == null) {
            return;
        }
        List<EffectLayer> effectLayers = effectInfo.effectInfo.getEffectLayers();
        if (effectLayers != null) {
            prepareLayers(effectLayers);
        }
        effectManager.applyRoundInfo(effectInfo);
    }

    /**
     * The roundId check uses the value at call time; the posted step reads whatever roundId holds
     * when it runs.
     */
    public void queueApplyEffects(boolean immediate) {
        if (roundId < 0) {
            return;
        }
        postToGlThread(this::applyRoundEffects);
    }

    /**
     * Sets roundId without creating the EffectManager; process creates it lazily on first use.
     */
    public void queueRoundIdOnly(final int roundId) {
        postToWorker(() -> applyRoundIdOnly(roundId));
    }

    private void applyRoundIdOnly(int roundId) {
        this.roundId = roundId;
    }

    /**
     * Also makes sure the EffectManager exists before the new round is used.
     */
    public void queueRoundIdWithInit(final int roundId) {
        postToGlThread(() -> applyRoundIdWithInit(roundId));
    }

    private void applyRoundIdWithInit(int roundId) {
        ensureEffectManager();
        this.roundId = roundId;
    }

    public void setHairEnabled(boolean hairEnabled) {
        this.hairEnabled = hairEnabled;
    }

    @Override
    public GlTexture process(GlTexture texture, int texWidth, int texHeight) {
        // Taking an extra reference up front lets every early return hand the caller a counted
        // reference; on the full path it is released once the copy is made.
        GlTexture processed = texture.retain();
        if (roundId < 0) {
            return processed;
        }
        RoundEffectInfo effectInfo = RoundPool.getInstance().getRoundEffectInfo(roundId);
        if (effectInfo == null) {
            return processed;
        }
        // Needed here too, because queueRoundIdOnly can set roundId without creating the manager.
        ensureEffectManager();
        effectManager.setEffectInfo(effectInfo);
        List<EffectLayer> effectLayers = effectInfo.effectInfo.getEffectLayers();
        List<LayerAdjuster> adjusters = effectInfo.effectInfo.getAdjustersCopy();
        if (effectLayers == null) {
            return processed;
        }
        // Any layer missing its detection data skips the whole effect for this frame; layers
        // checked before it keep the data already attached.
        if (!prepareLayers(effectLayers)) {
            return processed;
        }
        effectManager.applyRoundInfo(effectInfo);
        // -1 when no layer needs the segment mask or it can't be built.
        int maskTex = buildMaskTexture(effectLayers, texWidth, texHeight);
        int tex = effectManager.applyLayers(
                processed.textureId(),
                maskTex,
                texWidth,
                texHeight,
                effectLayers,
                adjusters
        );
        // The manager's result is drawn into a pool texture of the input size, which is what the
        // next pass receives.
        GlTexture frame = textureManager.createTextureSized(texWidth, texHeight);
        textureManager.bindOutput(frame);
        outputFilter.draw(tex, null, null);
        textureManager.unbindFramebuffer();
        processed.releaseRef();
        return frame;
    }

    @Override
    public void setSize(int width, int height, int outWidth, int outHeight) {
        super.setSize(width, height, outWidth, outHeight);
        // The manager is resized with the input size, not with outWidth and outHeight.
        if (effectManager != null) {
            effectManager.resize(width, height);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Resetting roundId makes process pass frames through until a new round id arrives.
        roundId = -1;
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }
        if (outputFilter != null) {
            outputFilter.release();
            outputFilter = null;
        }
        if (maskTexture != -1) {
            GlUtil.deleteTexture(maskTexture);
            maskTexture = -1;
        }
        if (textureManager != null) {
            textureManager.releasePool();
            textureManager = null;
        }
    }

    /**
     * Stops at the first layer that fails, so later layers are not prepared in that call.
     */
    public final boolean prepareLayers(List<EffectLayer> effectLayers) {
        for (EffectLayer layer : effectLayers) {
            if (!prepareLayer(layer)) {
                return false;
            }
        }
        return true;
    }

    // Attaches the detection data each layer needs; false when that data is missing
    public final boolean prepareLayer(EffectLayer layer) {
        // Arrow cases do not fall through, so each type runs only its own block; unlisted types,
        // and unlisted landmark types within a block, succeed without attaching anything.
        switch (layer.type) {
            case 6 -> {
                EffectSticker sticker = (EffectSticker) layer;
                // Every sticker has its frames generated before its landmark type is checked, even
                // when preparation then fails.
                sticker.genFrames();
                switch (layer.landmarkType) {
                    case 2 -> {
                        // All detection data is read at DetectData.currentIndex; a face array
                        // whose first value is 0 or less is treated as missing.
                        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
                        if (faceData == null || faceData[0] <= 0) {
                            return false;
                        }
                        sticker.faceLandmarks = faceData;
                        if ("dressUp".equals(sticker.stickerType)) {
                            float[] irisData = DetectData.irisData.get(DetectData.currentIndex);
                            // For dressUp stickers the iris data is also required; here only a
                            // negative first value fails, so 0 passes.
                            if (irisData == null || irisData[0] < 0) {
                                return false;
                            }
                            sticker.pmFaceLandMarks = irisData;
                        }
                    }
                    case 3 -> {
                        float[] bodyData = DetectData.bodyData.get(DetectData.currentIndex);
                        if (bodyData == null || bodyData[0] <= 0) {
                            return false;
                        }
                        sticker.bodyLandmarks = bodyData;
                    }
                    case 4 -> {
                        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
                        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                            return false;
                        }
                        sticker.segmentPath = portrait.segmentPath;
                    }
                    case 5 -> {
                        // Needs both body landmarks and a segment path; the body data is attached
                        // before the portrait is checked.
                        float[] bodyData = DetectData.bodyData.get(DetectData.currentIndex);
                        if (bodyData == null || bodyData[0] <= 0) {
                            return false;
                        }
                        sticker.bodyLandmarks = bodyData;
                        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
                        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                            return false;
                        }
                        sticker.segmentPath = portrait.segmentPath;
                    }
                    case 6 -> {
                        float[] faceData = DetectData.faceData.get(DetectData.currentIndex);
                        if (faceData == null || faceData[0] <= 0) {
                            return false;
                        }
                        sticker.faceLandmarks = faceData;
                        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
                        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                            return false;
                        }
                        sticker.segmentPath = portrait.segmentPath;
                    }
                    case 7 -> {
                        Bitmap hairBitmap = DetectData.maskBitmaps.get(DetectData.currentIndex);
                        if (!BitmapUtil.isBitmapValid(hairBitmap) || !hairEnabled) {
                            return false;
                        }
                        sticker.hairMask = hairBitmap;
                        sticker.hasHair = hairEnabled;
                    }
                }
            }
            case 8 -> {
                EffectMotion adjustLayer = (EffectMotion) layer;
                switch (layer.landmarkType) {
                    case 4 -> {
                        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
                        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                            return false;
                        }
                        // The segment path is attached before rect and contours are checked, so it
                        // stays set when either of those is missing.
                        adjustLayer.segmentPath = portrait.segmentPath;
                        int[] maskRect = portrait.segmentRect;
                        if (maskRect == null) {
                            return false;
                        }
                        float[] contours = portrait.contours;
                        if (contours == null) {
                            return false;
                        }
                        adjustLayer.rect = maskRect;
                        adjustLayer.contours = contours;
                    }
                    case 2 -> {
                        float[] faceLandmarks = DetectData.faceData.get(DetectData.currentIndex);
                        if (faceLandmarks == null || faceLandmarks[0] <= 0) {
                            return false;
                        }
                        adjustLayer.faceLandmarks = faceLandmarks;
                    }
                }
                // Runs for every motion layer, whatever its landmark type, putting playback at
                // bestTime.
                adjustLayer.playTime = adjustLayer.bestTime;
            }
            case 7 -> {
                EffectSegment segmentLayer = (EffectSegment) layer;
                switch (layer.landmarkType) {
                    case 4 -> {
                        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
                        if (portrait == null || TextUtils.isEmpty(portrait.segmentPath)) {
                            return false;
                        }
                        segmentLayer.segmentPath = portrait.segmentPath;
                    }
                }
            }
            case 9 -> {
                EffectText effectText = (EffectText) layer;
                // The timestamp is set once; later preparations keep the first value because it is
                // no longer 0.
                if (effectText.timestamp == 0) {
                    effectText.timestamp = System.currentTimeMillis();
                }
            }
            case 23 -> {
                DiscoStarLayer discoLayer = (DiscoStarLayer) layer;
                switch (layer.landmarkType) {
                    case 2 -> {
                        float[] faceLandmarks = DetectData.faceData.get(DetectData.currentIndex);
                        // Face data is optional here: when it is missing the layer keeps its
                        // previous landmarks and preparation still succeeds.
                        if (faceLandmarks != null && faceLandmarks[0] > 0) {
                            discoLayer.faceLandmarks = faceLandmarks;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only landmark types 4, 5 and 6 call for the mask, the ones for which prepareLayer attaches a
     * segment path; the layer's type is not checked here.
     */
    public final int buildMaskTexture(List<EffectLayer> effectLayers, int texWidth, int texHeight) {
        boolean usesSegment = false;
        for (EffectLayer effectLayer : effectLayers) {
            if (effectLayer.landmarkType == 4
                || effectLayer.landmarkType == 5
                || effectLayer.landmarkType == 6) {
                usesSegment = true;
                break;
            }
        }
        if (!usesSegment) {
            return -1;
        }
        Portrait portrait = DetectData.portraits.get(DetectData.currentIndex);
        // The mask is built at the texture size; when makeAntiAliasSegment returns false the
        // layers render with no mask.
        if (PortraitFaceUtil.makeAntiAliasSegment(portrait, texWidth, texHeight)) {
            Bitmap maskBitmap = BitmapUtil.decodeScaledBitmap(portrait.antiAliasSegmentPath);
            if (maskBitmap == null) {
                return -1;
            }
            // The same texture id is updated and kept in maskTexture so onRelease can delete it.
            maskTexture = GlUtil.updateTexture(maskBitmap, maskTexture, true);
            return maskTexture;
        }
        return -1;
    }
}

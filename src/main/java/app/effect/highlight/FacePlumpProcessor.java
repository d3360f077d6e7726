/*
 * Measures skin tone inside a widened face box and applies three mask-driven GPU passes to a
 * frame. process() finds or creates the FaceRegionState for a face id and renders four mask assets
 * into textures shaped to the target. It also builds a small blur of sourceTexture, then reads
 * frame, mask and source pixels back to fill the state's lightness and per-channel lightness and
 * saturation statistics from trimmed histograms. applyLeftToneFilter, applyRightToneFilter and
 * applyPlumpFilter then read the state for currentFaceId and draw one shader pass each into a new
 * texture. setRenderer, setCropRegion and setSourceTexture must come before process, and every
 * call needs a current GL context.
 */
package app.effect.highlight;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.QuadFilter;
import app.face.contour.FloatGeometry;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import gl.blur.GaussianBlurFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.texture.util.CountedTextureCache;
import gl.framebuffer.FrameBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FacePlumpProcessor {
    /**
     * Turns mask asset names into GPU textures on demand; release() sets it to null, after which
     * ensureFaceMasks can no longer run.
     */
    public CountedTextureCache imageCache;
    /**
     * Allocates the sized textures and binds and unbinds them as render targets for the mask,
     * filter and blur passes.
     */
    public TextureManager context;
    public ToneRangeProgram toneProgram;
    public GaussianBlurFilter blurPass;
    public HighlightFilter lumaProgram;
    public QuadFilter renderer;
    public ShowFilter quadDrawer;
    /**
     * Offscreen target shared by every readback pass in the measure methods; each bind is paired
     * with restoreBinding before the next pass binds again.
     */
    public FrameBuffer frameBuffer;
    public GlTexture sourceTexture;
    /**
     * Blurred copy of sourceTexture, kept across calls until releaseBlurTexture; process drops it
     * unless lowPrecision is set.
     */
    public GlTexture blurTexture;
    /**
     * Face box as {x0, y0, x1, y1} in [-1, 1] clip space, with y0 the upper edge; both measure
     * methods read it, so it must be set before process.
     */
    public float[] cropRegion;


    public FacePlumpProcessor(TextureManager textureManager) {
        this.context = textureManager;
        lumaProgram = new HighlightFilter();
        toneProgram = new ToneRangeProgram();
        blurPass = new GaussianBlurFilter();
        quadDrawer = new ShowFilter();
        frameBuffer = new FrameBuffer();
        // Asset names passed to get() are resolved to a full path through AssetsDeliveryManager
        // and then decoded by EncryptShaderUtil.
        imageCache = new CountedTextureCache(10, -1L) {
            @Override
            public Bitmap decodeBitmap(String filename) {
                String path = AssetsDeliveryManager.getInstance().getFilePath(filename);
                return EncryptShaderUtil.instance.getImageFromFullPath(path);
            }
        };
    }

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    public void setCropRegion(float[] region) {
        this.cropRegion = region;
    }

    public void setSourceTexture(GlTexture texture) {
        this.sourceTexture = texture;
    }

    /**
     * Per-face cache of four rendered mask textures and the measured statistics. Every statistic
     * starts at -1, which the measure methods read as not yet measured; measured values are
     * histogram means divided by 255, so they are never negative and block re-measuring until
     * reset().
     */
    public static class FaceRegionState {

        public GlTexture plumpTexture;
        public GlTexture fenTexture;
        public GlTexture nmcTexture;
        public GlTexture highlightTexture;
        /**
         * HSL lightness of the plump-mask area, passed to the plump pass.
         */
        public float lightness = -1.0f;
        public float lightnessAlt = -1.0f;
        /**
         * Peak fields hold the trimmed mean lightness of the fen mask's red, green and blue
         * regions; Spread fields hold the trimmed mean saturation of the same regions.
         */
        public float redPeak = -1.0f;
        public float redSpread = -1.0f;
        public float greenPeak = -1.0f;
        public float greenSpread = -1.0f;
        public float bluePeak = -1.0f;
        public float blueSpread = -1.0f;
        /**
         * Alt fields hold the same measures taken over the nmc mask's channels and are read by
         * applyRightToneFilter.
         */
        public float redPeakAlt = -1.0f;
        public float redSpreadAlt = -1.0f;
        public float greenPeakAlt = -1.0f;
        public float greenSpreadAlt = -1.0f;
        public float bluePeakAlt = -1.0f;
        public float blueSpreadAlt = -1.0f;

        /**
         * Frees the mask textures and puts every statistic back to -1, so the next process call
         * re-renders the masks and re-measures all three sets.
         */
        public void reset() {
            releaseTextures();
            this.lightness = -1.0f;
            this.lightnessAlt = -1.0f;
            this.greenPeak = -1.0f;
            this.bluePeak = -1.0f;
            this.greenSpread = -1.0f;
            this.redSpread = -1.0f;
            this.redPeak = -1.0f;
            this.blueSpread = -1.0f;
            this.redPeakAlt = -1.0f;
            this.bluePeakAlt = -1.0f;
            this.redSpreadAlt = -1.0f;
            this.greenPeakAlt = -1.0f;
            this.greenSpreadAlt = -1.0f;
            this.blueSpreadAlt = -1.0f;
        }

        /**
         * Each texture is nulled after release, so a repeat call does nothing and ensureFaceMasks
         * knows to rebuild it.
         */
        public void releaseTextures() {
            if (plumpTexture != null) {
                plumpTexture.release();
                plumpTexture = null;
            }
            if (fenTexture != null) {
                fenTexture.release();
                fenTexture = null;
            }
            if (nmcTexture != null) {
                nmcTexture.release();
                nmcTexture = null;
            }
            if (highlightTexture != null) {
                highlightTexture.release();
                highlightTexture = null;
            }
        }
    }

    /**
     * Set by process; selects which state the three apply methods read, so they use the face
     * measured last.
     */
    public int currentFaceId = 0;
    /**
     * Keyed by face id; entries are never removed, only reset.
     */
    public final Map<Integer, FaceRegionState> faceStates = new HashMap<>();

    /**
     * For each mask still null, it fetches the asset from imageCache and sizes a target whose
     * shorter side equals the asset's longer side, in the width/height aspect. It draws the asset
     * into that target through renderer with a Y flip and drops the cache reference. Example: a
     * 512x512 asset for 720x1280 gives fitSize(512, 720, 1280) = 512x910. renderer must already be
     * set.
     */
    public final void ensureFaceMasks(FaceRegionState state, int width, int height) {
        if (state.plumpTexture == null) {
            GlTexture img = this.imageCache.get("face_plump/face.png");
            int[] dims = fitSize(Math.max(img.getWidth(), img.getHeight()), width, height);
            GlTexture asset = this.context.createTextureSized(dims[0], dims[1]);
            // Draws reach asset only between bindOutput and unbindFramebuffer; without the unbind,
            // later passes would keep drawing into this mask.
            this.context.bindOutput(asset);
            this.renderer.draw(img.getTextureId(), GlUtil.flipYMatrix);
            this.context.unbindFramebuffer();
            // The rendered copy now holds the pixels, so the cached image is released.
            img.release();
            state.plumpTexture = asset;
        }
        if (state.fenTexture == null) {
            GlTexture img = this.imageCache.get("face_plump/fen.png");
            int[] dims = fitSize(Math.max(img.getWidth(), img.getHeight()), width, height);
            GlTexture asset = this.context.createTextureSized(dims[0], dims[1]);
            this.context.bindOutput(asset);
            this.renderer.draw(img.getTextureId(), GlUtil.flipYMatrix);
            this.context.unbindFramebuffer();
            img.release();
            state.fenTexture = asset;
        }
        if (state.nmcTexture == null) {
            GlTexture img = this.imageCache.get("face_plump/nmc.png");
            int[] dims = fitSize(Math.max(img.getWidth(), img.getHeight()), width, height);
            GlTexture asset = this.context.createTextureSized(dims[0], dims[1]);
            this.context.bindOutput(asset);
            this.renderer.draw(img.getTextureId(), GlUtil.flipYMatrix);
            this.context.unbindFramebuffer();
            img.release();
            state.nmcTexture = asset;
        }
        if (state.highlightTexture == null) {
            GlTexture img = this.imageCache.get("face_plump/hightlight.png");
            int[] dims = fitSize(Math.max(img.getWidth(), img.getHeight()), width, height);
            GlTexture asset = this.context.createTextureSized(dims[0], dims[1]);
            this.context.bindOutput(asset);
            this.renderer.draw(img.getTextureId(), GlUtil.flipYMatrix);
            this.context.unbindFramebuffer();
            img.release();
            state.highlightTexture = asset;
        }
    }

    /**
     * Builds the blur of sourceTexture once, through a temporary middle texture, with radius 2,
     * sigma 1 and one-texel steps (1/srcW, 1/srcH). The middle texture is freed right after apply;
     * the result stays cached until releaseBlurTexture. sourceTexture must be set.
     */
    public final void ensureBlurTexture() {
        if (this.blurTexture == null) {
            int srcW = this.sourceTexture.getWidth();
            int srcH = this.sourceTexture.getHeight();
            GlTexture temp = this.context.createTextureSized(srcW, srcH);
            GlTexture blur = this.context.createTextureSized(srcW, srcH);
            this.blurPass.inputTexture = this.sourceTexture;
            this.blurPass.middleTexture = temp;
            this.blurPass.outputTexture = blur;
            this.blurPass.radius = 2;
            this.blurPass.sigma = 1.0f;
            this.blurPass.stepX = 1.0f / srcW;
            this.blurPass.stepY = 1.0f / srcH;
            this.blurPass.apply();
            temp.release();
            this.blurTexture = blur;
        }
    }

    /**
     * Draws one tone pass over frame into a new texture of the same size, using the fen mask, the
     * highlight texture and the blurred source with the primary statistics. The uniform triples
     * are (highlightAmt*0.5, 0, 0), (highlightAmt, rangeAmt, valueAmt), the three Peak values and
     * the three Spread values. If any input is missing, for example when process has not run for
     * currentFaceId, frame comes back through retain() and nothing is drawn.
     */
    public GlTexture applyLeftToneFilter(GlTexture frame, float highlightAmt, float rangeAmt, float valueAmt) {
        GlTexture result;
        FaceRegionState state = this.faceStates.get(Integer.valueOf(this.currentFaceId));
        if (state == null || state.fenTexture == null || state.highlightTexture == null || this.blurTexture == null) {
            return frame.retain();
        }
        result = this.context.createTextureSized(frame.getWidth(), frame.getHeight());
        // setToneParams draws at once, so the output must be bound before it and unbound right
        // after.
        this.context.bindOutput(result);
        this.toneProgram.setToneParams(frame.getTextureId(), state.fenTexture.getTextureId(), state.highlightTexture.getTextureId(), this.blurTexture.getTextureId(), highlightAmt * 0.5f, 0.0f, 0.0f, highlightAmt, rangeAmt, valueAmt, state.redPeak, state.greenPeak, state.bluePeak, state.redSpread, state.greenSpread, state.blueSpread);
        this.context.unbindFramebuffer();
        return result;
    }

    /**
     * Same pass as applyLeftToneFilter, but with the nmc mask, the unblurred sourceTexture and the
     * Alt statistics; the first triple becomes (0, 0, valueAmt*0.5).
     */
    public GlTexture applyRightToneFilter(GlTexture frame, float highlightAmt, float rangeAmt, float valueAmt) {
        GlTexture result;
        FaceRegionState state = this.faceStates.get(Integer.valueOf(this.currentFaceId));
        if (state == null || state.nmcTexture == null || state.highlightTexture == null || this.sourceTexture == null) {
            return frame.retain();
        }
        result = this.context.createTextureSized(frame.getWidth(), frame.getHeight());
        this.context.bindOutput(result);
        this.toneProgram.setToneParams(frame.getTextureId(), state.nmcTexture.getTextureId(), state.highlightTexture.getTextureId(), this.sourceTexture.getTextureId(), 0.0f, 0.0f, valueAmt * 0.5f, highlightAmt, rangeAmt, valueAmt, state.redPeakAlt, state.greenPeakAlt, state.bluePeakAlt, state.redSpreadAlt, state.greenSpreadAlt, state.blueSpreadAlt);
        this.context.unbindFramebuffer();
        return result;
    }

    /**
     * Draws the lightness pass with the plump mask, the highlight texture and sourceTexture. Its
     * scalars are intensity, half of intensity, the measured lightness and 0. It returns frame
     * through retain() when the state or an input is missing.
     */
    public GlTexture applyPlumpFilter(GlTexture frame, float intensity) {
        GlTexture result;
        FaceRegionState state = this.faceStates.get(Integer.valueOf(this.currentFaceId));
        if (state == null || state.plumpTexture == null || state.highlightTexture == null || this.sourceTexture == null) {
            return frame.retain();
        }
        result = this.context.createTextureSized(frame.getWidth(), frame.getHeight());
        this.context.bindOutput(result);
        this.lumaProgram.apply(frame.getTextureId(), state.plumpTexture.getTextureId(), state.highlightTexture.getTextureId(), this.sourceTexture.getTextureId(), intensity, intensity * 0.5f, state.lightness, 0.0f);
        this.context.unbindFramebuffer();
        return result;
    }

    /**
     * Nulling the field makes ensureBlurTexture rebuild from the current sourceTexture on the next
     * process.
     */
    public final void releaseBlurTexture() {
        if (this.blurTexture != null) {
            this.blurTexture.release();
            this.blurTexture = null;
        }
    }

    /**
     * Resets each state, freeing its textures and clearing its statistics; the map keeps its
     * entries, so states are reused by id.
     */
    public void releaseFaceStates() {
        for (Integer i : this.faceStates.keySet()) {
            FaceRegionState state = this.faceStates.get(i);
            if (state != null) {
                state.reset();
            }
        }
    }

    /**
     * Returns {w, h} with the shorter side equal to maxDim and the width/height aspect kept.
     * Example: fitSize(600, 1200, 900) has ratio 1.333, so h = 600 and w = 800; fitSize(600, 900,
     * 1200) has ratio 0.75, so w = 600 and h = 800. A square input gives maxDim x maxDim.
     */
    public final int[] fitSize(int maxDim, int width, int height) {
        float ratio = (float) width / height;
        int w = maxDim;
        int h = (int) (maxDim / ratio);
        if (ratio > 1.0f) {
            h = maxDim;
            w = (int) (maxDim * ratio);
        }
        return new int[]{w, h};
    }

    /**
     * lowPrecision keeps the previous blur; otherwise the blur is rebuilt from sourceTexture.
     * preserveState keeps earlier masks and statistics; otherwise they are rebuilt and
     * re-measured. Measuring runs only for values still at -1, so with preserveState set, repeated
     * calls for one face skip the readbacks. width and height only shape the mask textures.
     */
    public void process(GlTexture frame, int faceId, int width, int height, boolean lowPrecision, boolean preserveState) {
        this.currentFaceId = faceId;
        if (!lowPrecision) {
            releaseBlurTexture();
        }
        FaceRegionState state = this.faceStates.get(Integer.valueOf(faceId));
        if (state == null) {
            state = new FaceRegionState();
            this.faceStates.put(Integer.valueOf(faceId), state);
        }
        if (!preserveState) {
            state.reset();
        }
        ensureFaceMasks(state, width, height);
        ensureBlurTexture();
        // Lightness is measured first, then the fen (first) and nmc (second) statistics; each
        // measure sets quadDrawer's texture coordinates to the same widened box.
        measureFaceLightness(frame, this.sourceTexture, state);
        measureFaceHighlights(frame, this.sourceTexture, state, true);
        measureFaceHighlights(frame, this.sourceTexture, state, false);
    }

    /**
     * Computes state.lightness once per reset. The widened box is drawn three times: the frame and
     * the plump mask with the short side at most 600, sourceTexture at most 320, and each is read
     * back to bytes. Each source pixel whose alpha is above 1 is mapped onto the frame/mask grid.
     * Where the mask alpha is also above 1, the frame pixel's HSL lightness (max+min)/2 is binned
     * into 0..255, and histogramMeanWide turns the bins into the stored value.
     */
    public final void measureFaceLightness(GlTexture frame, GlTexture source, FaceRegionState state) {
        GlTexture plumpMask = state.plumpTexture;
        if (plumpMask == null || state.lightness >= 0.0f) {
            return;
        }
        int texW = frame.getWidth();
        int texH = frame.getHeight();
        float regionX0 = this.cropRegion[0];
        float regionY0 = this.cropRegion[1];
        float regionX1 = this.cropRegion[2];
        float regionY1 = this.cropRegion[3];
        float w = Math.abs(regionX1 - regionX0);
        float h = Math.abs(regionY1 - regionY0);
        // widen the crop box and map it from [-1, 1] to texture coordinates
        float x0 = Math.max(-1.0f, regionX0 - (0.24f * w));
        // The box grows by 24% of its width on each side, 52% of its height above and 14% below,
        // clamped to the clip range. Example: box (-0.5, 0.5, 0.5, -0.5) gives x0 = -0.74, x1 =
        // 0.74, y0 = 1 (clamped from 1.02) and y1 = -0.64, so u spans 0.13..0.87, v spans 0.18..1,
        // u2 = 0.74 and v2 = 0.82.
        float y0 = Math.min(1.0f, regionY0 + (0.52f * h));
        float x1 = Math.min(1.0f, regionX1 + (0.24f * w));
        float y1 = Math.max(-1.0f, regionY1 - (0.14f * h));
        float u0 = (x0 + 1.0f) / 2.0f;
        float v0 = (y0 + 1.0f) / 2.0f;
        float u1 = (x1 + 1.0f) / 2.0f;
        float v1 = (y1 + 1.0f) / 2.0f;
        float u2 = u1 - u0;
        float v2 = Math.abs(v1 - v0);
        // Corners run low-left, low-right, high-left, high-right of the box in texture space, so
        // the crop fills each target; they stay set on quadDrawer after this method.
        this.quadDrawer.setTexCoords(new float[]{u0, v1, u1, v1, u0, v0, u1, v0});
        int scaledW = (int) (texW * u2);
        int scaledH = (int) (texH * v2);
        // Only shrinks, capping the readback at 600 on its shorter side. Example: a 740x1640 crop
        // becomes about 600x1330.
        if (Math.min(scaledW, scaledH) > 600) {
            int[] size = fitSize(600, scaledW, scaledH);
            scaledW = size[0];
            scaledH = size[1];
        }
        // The offscreen buffer is bound at exactly the readback size, with a matching viewport, so
        // the whole crop fills it.
        this.frameBuffer.bind(scaledW, scaledH);
        GLES20.glViewport(0, 0, scaledW, scaledH);
        this.quadDrawer.draw(frame.getTextureId(), null, null);
        ByteBuffer pixelBuffer = GlUtil.readPixelBuffer(scaledW, scaledH);
        // readPixelBuffer must run while this buffer is bound; the previous binding is restored
        // before the next pass binds again.
        this.frameBuffer.restoreBinding();
        // Copied into a byte array; the indexing below assumes 4 bytes per pixel in R, G, B, A
        // order.
        byte[] framePixels = new byte[pixelBuffer.capacity()];
        pixelBuffer.get(framePixels);
        ((Buffer) pixelBuffer).clear();
        this.frameBuffer.bind(scaledW, scaledH);
        GLES20.glViewport(0, 0, scaledW, scaledH);
        this.quadDrawer.draw(plumpMask.getTextureId(), null, null);
        ByteBuffer maskBuffer = GlUtil.readPixelBuffer(scaledW, scaledH);
        this.frameBuffer.restoreBinding();
        byte[] maskPixels = new byte[maskBuffer.capacity()];
        maskBuffer.get(maskPixels);
        ((Buffer) maskBuffer).clear();
        // The source is read on a coarser grid, capped at 320, which sets the loop size and so the
        // number of samples.
        int sourceW = (int) (source.getWidth() * u2);
        int sourceH = (int) (source.getHeight() * v2);
        if (Math.min(sourceW, sourceH) > 320) {
            int[] next = fitSize(320, sourceW, sourceH);
            sourceW = next[0];
            sourceH = next[1];
        }
        this.frameBuffer.bind(sourceW, sourceH);
        GLES20.glViewport(0, 0, sourceW, sourceH);
        this.quadDrawer.draw(source.getTextureId(), null, null);
        ByteBuffer srcBuffer = GlUtil.readPixelBuffer(sourceW, sourceH);
        this.frameBuffer.restoreBinding();
        byte[] sourcePixels = new byte[srcBuffer.capacity()];
        srcBuffer.get(sourcePixels);
        ((Buffer) srcBuffer).clear();
        // Ratios that map source-grid pixel (j, i) onto the frame/mask grid. Example: a scaled
        // width of 600 over a source width of 320 gives scaleW 1.875, so source column 10 reads
        // frame column 18.
        float scaleH = (float) scaledH / sourceH;
        float scaleW = (float) scaledW / sourceW;
        int[] hist = new int[256];
        int total = 0;
        for (int i = 0; i < sourceH; i++) {
            for (int j = 0; j < sourceW; j++) {
                // Alpha byte of source pixel (j, i); only source pixels with alpha above 1 are
                // sampled.
                int maskIdx = i * 4 * sourceW + j * 4 + 3;
                if (maskIdx < sourcePixels.length && (sourcePixels[maskIdx] & 255) > 1) {
                    // Nearest frame/mask pixel, truncated toward zero; the bounds checks below
                    // stop reads past the end of either array.
                    int pixIdx = (((int) (j * scaleW)) * 4) + (((int) (i * scaleH)) * 4 * scaledW);
                    int gIdx = pixIdx + 1;
                    int bIdx = pixIdx + 2;
                    int aIdx = pixIdx + 3;
                    if (pixIdx < framePixels.length && gIdx < framePixels.length && bIdx < framePixels.length) {
                        if (pixIdx < maskPixels.length && gIdx < maskPixels.length && bIdx < maskPixels.length) {
                            float rVal = (framePixels[pixIdx] & 255) / 255.0f;
                            float gVal = (framePixels[gIdx] & 255) / 255.0f;
                            float bVal = (framePixels[bIdx] & 255) / 255.0f;
                            int maskA = maskPixels[aIdx] & 255;
                            if (maskA > 1) {
                                // bin stays within 0..255 because each channel lies in [0, 1].
                                int bin = (int) (255.0f * ((Math.max(rVal, Math.max(gVal, bVal)) + Math.min(rVal, Math.min(gVal, bVal))) / 2.0f));
                                hist[bin] = hist[bin] + 1;
                                total++;
                            }
                        } else {
                            Log.e(FacePlumpProcessor.class.getSimpleName(), "calculateValue: mask out of bounds");
                        }
                    } else {
                        Log.e(FacePlumpProcessor.class.getSimpleName(), "calculateValue: texture out of bounds");
                    }
                }
            }
        }
        // With no masked samples, total is 0 and lightness becomes 0, which still counts as
        // measured.
        state.lightness = histogramMeanWide(hist, total);
    }

    /**
     * Fills one set of six statistics: first=true uses the fen mask and the primary fields, false
     * uses the nmc mask and the Alt fields. It runs only while any value in that set is still
     * negative. Readback and grid mapping match measureFaceLightness, but here the mask's red,
     * green and blue bytes each select their own region. One frame pixel can therefore count
     * toward up to three regions, each with its own lightness and saturation histograms.
     */
    public final void measureFaceHighlights(GlTexture frame, GlTexture source, FaceRegionState state, boolean first) {
        GlTexture overlay = first ? state.fenTexture : state.nmcTexture;
        if (overlay == null) {
            return;
        }
        boolean needAnalysis = first
                ? (state.redPeak < 0.0f || state.redSpread < 0.0f || state.greenPeak < 0.0f || state.greenSpread < 0.0f || state.bluePeak < 0.0f || state.blueSpread < 0.0f)
                : (state.redPeakAlt < 0.0f || state.redSpreadAlt < 0.0f || state.greenPeakAlt < 0.0f || state.greenSpreadAlt < 0.0f || state.bluePeakAlt < 0.0f || state.blueSpreadAlt < 0.0f);
        if (!needAnalysis) {
            return;
        }
        int texW = frame.getWidth();
        int texH = frame.getHeight();
        float regionX0 = this.cropRegion[0];
        float regionY0 = this.cropRegion[1];
        float regionX1 = this.cropRegion[2];
        float regionY1 = this.cropRegion[3];
        float w = Math.abs(regionX1 - regionX0);
        float h = Math.abs(regionY1 - regionY0);
        // widen the crop box and map it from [-1, 1] to texture coordinates
        float x0 = Math.max(-1.0f, regionX0 - (0.24f * w));
        float y0 = Math.min(1.0f, regionY0 + (0.52f * h));
        float x1 = Math.min(1.0f, regionX1 + (0.24f * w));
        float y1 = Math.max(-1.0f, regionY1 - (0.14f * h));
        float u0 = (x0 + 1.0f) / 2.0f;
        float v0 = (y0 + 1.0f) / 2.0f;
        float u1 = (x1 + 1.0f) / 2.0f;
        float v1 = (y1 + 1.0f) / 2.0f;
        float u2 = u1 - u0;
        float v2 = Math.abs(v1 - v0);
        this.quadDrawer.setTexCoords(new float[]{u0, v1, u1, v1, u0, v0, u1, v0});
        int scaledW = (int) (texW * u2);
        int scaledH = (int) (texH * v2);
        if (Math.min(scaledW, scaledH) > 600) {
            int[] size = fitSize(600, scaledW, scaledH);
            scaledW = size[0];
            scaledH = size[1];
        }
        this.frameBuffer.bind(scaledW, scaledH);
        GLES20.glViewport(0, 0, scaledW, scaledH);
        this.quadDrawer.draw(frame.getTextureId(), null, null);
        ByteBuffer pixelBuffer = GlUtil.readPixelBuffer(scaledW, scaledH);
        this.frameBuffer.restoreBinding();
        byte[] framePixels = new byte[pixelBuffer.capacity()];
        pixelBuffer.get(framePixels);
        ((Buffer) pixelBuffer).clear();
        this.frameBuffer.bind(scaledW, scaledH);
        GLES20.glViewport(0, 0, scaledW, scaledH);
        this.quadDrawer.draw(overlay.getTextureId(), null, null);
        ByteBuffer maskBuffer = GlUtil.readPixelBuffer(scaledW, scaledH);
        this.frameBuffer.restoreBinding();
        byte[] maskPixels = new byte[maskBuffer.capacity()];
        maskBuffer.get(maskPixels);
        ((Buffer) maskBuffer).clear();
        int rW = (int) (source.getWidth() * u2);
        int rH = (int) (source.getHeight() * v2);
        if (Math.min(rW, rH) > 320) {
            int[] next = fitSize(320, rW, rH);
            rW = next[0];
            rH = next[1];
        }
        this.frameBuffer.bind(rW, rH);
        GLES20.glViewport(0, 0, rW, rH);
        this.quadDrawer.draw(source.getTextureId(), null, null);
        ByteBuffer srcBuffer = GlUtil.readPixelBuffer(rW, rH);
        this.frameBuffer.restoreBinding();
        byte[] sourcePixels = new byte[srcBuffer.capacity()];
        srcBuffer.get(sourcePixels);
        ((Buffer) srcBuffer).clear();
        float scaleH = (float) scaledH / rH;
        float scaleW = (float) scaledW / rW;
        int[] histR = new int[256];
        int[] histG = new int[256];
        int[] histB = new int[256];
        int[] histRS = new int[256];
        int[] histGS = new int[256];
        int[] histBS = new int[256];
        int countR = 0;
        int countG = 0;
        int countB = 0;
        for (int i = 0; i < rH; i++) {
            for (int j = 0; j < rW; j++) {
                int maskIdx = i * 4 * rW + j * 4 + 3;
                if (maskIdx < sourcePixels.length && (sourcePixels[maskIdx] & 255) > 1) {
                    int pixIdx = (((int) (j * scaleW)) * 4) + (((int) (i * scaleH)) * 4 * scaledW);
                    int gIdx = pixIdx + 1;
                    int bIdx = pixIdx + 2;
                    if (pixIdx < framePixels.length && gIdx < framePixels.length && bIdx < framePixels.length) {
                        if (pixIdx < maskPixels.length && gIdx < maskPixels.length && bIdx < maskPixels.length) {
                            float rVal = (framePixels[pixIdx] & 255) / 255.0f;
                            float gVal = (framePixels[gIdx] & 255) / 255.0f;
                            float bVal = (framePixels[bIdx] & 255) / 255.0f;
                            // Mask colour channels, not alpha, pick the regions; a byte above 1
                            // puts the pixel in that channel's region.
                            int rMask = maskPixels[pixIdx] & 255;
                            int gMask = maskPixels[gIdx] & 255;
                            int bMask = maskPixels[bIdx] & 255;
                            float maxVal = Math.max(rVal, Math.max(gVal, bVal));
                            float minVal = Math.min(rVal, Math.min(gVal, bVal));
                            float lum = (maxVal + minVal) / 2.0f;
                            float diff = maxVal - minVal;
                            // HSL saturation, picking the formula by lightness
                            float sat = FloatGeometry.lerpFloat(diff / ((2.0f - maxVal) - minVal), diff / (maxVal + minVal), lum <= 0.5d ? 1.0f : 0.0f);
                            // lumIdx stays within 0..255 because lum lies in [0, 1].
                            int lumIdx = (int) (lum * 255.0f);
                            int satIdx = (int) (sat * 255.0f);
                            if (rMask > 1) {
                                histR[lumIdx] = histR[lumIdx] + 1;
                                histRS[satIdx] = histRS[satIdx] + 1;
                                countR++;
                            }
                            if (gMask > 1) {
                                histG[lumIdx] = histG[lumIdx] + 1;
                                histGS[satIdx] = histGS[satIdx] + 1;
                                countG++;
                            }
                            if (bMask > 1) {
                                histB[lumIdx] = histB[lumIdx] + 1;
                                histBS[satIdx] = histBS[satIdx] + 1;
                                countB++;
                            }
                        } else {
                            Log.e(FacePlumpProcessor.class.getSimpleName(), "calculateValue: mask out of bounds");
                        }
                    } else {
                        Log.e(FacePlumpProcessor.class.getSimpleName(), "calculateValue: texture out of bounds");
                    }
                }
            }
        }
        // Lightness histograms go through histogramMeanWide into the Peak fields, and saturation
        // histograms through histogramMeanTrimmed into the Spread fields. Each channel uses its
        // own count, so an empty channel region yields 0.
        if (first) {
            state.redPeak = histogramMeanWide(histR, countR);
            state.greenPeak = histogramMeanWide(histG, countG);
            state.bluePeak = histogramMeanWide(histB, countB);
            state.redSpread = histogramMeanTrimmed(histRS, countR);
            state.greenSpread = histogramMeanTrimmed(histGS, countG);
            state.blueSpread = histogramMeanTrimmed(histBS, countB);
        } else {
            state.redPeakAlt = histogramMeanWide(histR, countR);
            state.greenPeakAlt = histogramMeanWide(histG, countG);
            state.bluePeakAlt = histogramMeanWide(histB, countB);
            state.redSpreadAlt = histogramMeanTrimmed(histRS, countR);
            state.greenSpreadAlt = histogramMeanTrimmed(histGS, countG);
            state.blueSpreadAlt = histogramMeanTrimmed(histBS, countB);
        }
    }

    // mean bin of the histogram, skipping 1/12 of the samples at each end, scaled to [0, 1]
    public final float histogramMeanTrimmed(int[] hist, int total) {
        // Trims whole bins: each trim counter is drained bin by bin from the outermost non-empty
        // bin, and the bin that takes it to 0 or below is dropped too, so loIdx and idx end as the
        // first and last kept bins. Example: total 24, with 2 in bin 10, 20 in bin 11 and 2 in bin
        // 12, gives trims of 2 each; bins 10 and 12 are dropped and the result is 11/255.
        if (total == 0) {
            return 0.0f;
        }
        int lo = 0;
        int hi = 255;
        // With fewer than 12 samples both trims are 0, so the loop breaks at once and the mean
        // covers all 256 bins.
        int loTrim = (int) ((total * 1.0f) / 12.0f);
        int hiTrim = (int) (total / 12.0f);
        int accum = 0;
        int idx = 255;
        int loIdx = 0;
        while (lo < hi) {
            while (hist[lo] == 0 && lo < hi) {
                lo++;
            }
            while (hist[hi] == 0 && hi > lo) {
                hi--;
            }
            if (loTrim > 0) {
                loTrim -= hist[lo];
                lo++;
                if (loTrim <= 0) {
                    loIdx = lo;
                }
            }
            if (hiTrim > 0) {
                hiTrim -= hist[hi];
                hi--;
                if (hiTrim <= 0) {
                    idx = hi;
                }
            }
            if (loTrim <= 0 && hiTrim <= 0) {
                break;
            }
        }
        // If the trims meet or cross, as when every sample lies in one bin, idx falls below loIdx
        // and 0 is returned.
        if (idx < loIdx) {
            return 0.0f;
        }
        float sum = 0.0f;
        while (loIdx <= idx) {
            accum += hist[loIdx];
            sum = (hist[loIdx] * loIdx) + sum;
            loIdx++;
        }
        // Mean bin index of the kept range, divided by 255 to land in [0, 1].
        return (accum > 0 ? sum / accum : 0.0f) / 255.0f;
    }

    // mean bin of the histogram, skipping 5/12 of the samples at the low end and 1/12 at the high end, scaled to [0, 1]
    public final float histogramMeanWide(int[] hist, int total) {
        // Same walk as histogramMeanTrimmed, but 5/12 of the samples are cut from the low end.
        // Example: total 24 in bins 10..13 holding 4, 6, 12 and 2 gives a low trim of 10, which
        // drains bins 10 and 11; the high trim of 2 drains bin 13. Only bin 12 is left, so the
        // result is 12/255.
        if (total == 0) {
            return 0.0f;
        }
        int lo = 0;
        int hi = 255;
        int loTrim = (int) ((total * 5.0f) / 12.0f);
        int hiTrim = (int) (total / 12.0f);
        int accum = 0;
        int idx = 255;
        int loIdx = 0;
        while (lo < hi) {
            while (hist[lo] == 0 && lo < hi) {
                lo++;
            }
            while (hist[hi] == 0 && hi > lo) {
                hi--;
            }
            if (loTrim > 0) {
                loTrim -= hist[lo];
                lo++;
                if (loTrim <= 0) {
                    loIdx = lo;
                }
            }
            if (hiTrim > 0) {
                hiTrim -= hist[hi];
                hi--;
                if (hiTrim <= 0) {
                    idx = hi;
                }
            }
            if (loTrim <= 0 && hiTrim <= 0) {
                break;
            }
        }
        if (idx < loIdx) {
            return 0.0f;
        }
        float sum = 0.0f;
        while (loIdx <= idx) {
            accum += hist[loIdx];
            sum = (hist[loIdx] * loIdx) + sum;
            loIdx++;
        }
        return (accum > 0 ? sum / accum : 0.0f) / 255.0f;
    }

    /**
     * Frees the face textures, the blur, and the shader programs and frame buffer this class
     * created; renderer, context and sourceTexture are left as they are. imageCache becomes null,
     * so the processor cannot build masks after this.
     */
    public void release() {
        releaseFaceStates();
        releaseBlurTexture();
        this.quadDrawer.release();
        this.lumaProgram.release();
        this.toneProgram.release();
        this.blurPass.release();
        if (this.imageCache != null) {
            this.imageCache.release();
            this.imageCache = null;
        }
        this.frameBuffer.release();
    }
}

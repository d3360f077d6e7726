/*
 * Applies timeline effect layers to video frames. process renders the common layers of the effect
 * segment at timeUs, and the inner PeakEffectFilter renders its peak layers with the same manager,
 * buffers and enabled flag. Before drawing, applyLayers gives each layer its elapsed time and the
 * detection data its type needs; if any data is missing, the frame passes through unchanged.
 * requestRender runs renderEffects on the GL thread or a worker to prepare segments ahead of time,
 * and it can block on lock until the manager's listener calls notifyWaiters or 200 ms pass.
 */
package app.render.effect;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.weltetec.xt.bean.Portrait;
import com.weltetec.xt.effect.bean.DiscoStarLayer;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.effect.bean.EffectSegment;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.effect.manager.EffectManager;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EffectEditInfo;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.util.BitmapUtil;

import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class VideoEffectFilter extends EditDrawerBase {
    /**
     * A reused list that findTimePeriodEffectSegments refills on each renderEffects call.
     */
    public final List<EditSegment<EffectEditInfo>> segments = new ArrayList<>(10);

    /**
     * The monitor that waitForFrame waits on and notifyWaiters signals.
     */
    public final Object lock = new Object();
    public boolean enabled;
    public ShowFilter showFilter;
    /**
     * Stays -1 until renderPortrait uploads a bitmap; later uploads reuse the same id.
     */
    public int portraitTexture = -1;
    public TextureManager bufferPool;
    public EffectManager effectManager;
    /**
     * Wall-clock milliseconds captured when the time is set to zero; text layers add frame time to
     * this value.
     */
    public long baseTimestamp = -1;

    public VideoEffectFilter(RenderContext c) {
        super(c);
    }

    /**
     * Listener for the effect manager. It wakes a caller blocked in waitForFrame when a refresh is
     * pending, then asks for a new frame.
     */
    private void onFrameReady() {
        if (pendingRefresh) {
            notifyWaiters();
        }
        requestFrame();
    }

    private void renderEffects(long time, boolean forceRefresh) {
        if (effectManager == null) {
            return;
        }
        SegmentPool pool = SegmentPool.getInstance();
        // Collects the segments in a fixed window starting at time, so their layers can be
        // prepared before they appear.
        pool.findTimePeriodEffectSegments(segments, time, time + 3000000L);
        for (EditSegment<EffectEditInfo> s : segments) {
            // Segments without edit info or layers are skipped. A layer that lacks its detection
            // data ends the whole call before updateSegments runs.
            if (s == null || s.editInfo == null) {
                continue;
            }
            EffectEditInfo editInfo = s.editInfo;
            List<EffectLayer> effectLayers = editInfo.getEffectLayers();
            if (effectLayers == null) {
                continue;
            }

            boolean success = applyLayers(s, effectLayers);
            if (!success) {
                return;
            }
        }

        // Passes both the caller's forceRefresh and the pendingRefresh flag to the manager.
        effectManager.updateSegments(segments, time, forceRefresh, pendingRefresh);
    }

    // layer types: 6 sticker, 7 segment, 8 motion, 9 text, 23 disco star
    // landmark types: 2 face, 3 body, 4 segment, 5 body + segment, 6 face + segment
    public final boolean applyLayer(EffectLayer layer) {
        // Returns false when a layer needs detection data this frame lacks; the caller then stops
        // and the frame is left as it is. Types not listed keep their fields and return true.
        switch (layer.type) {
            case 6: {
                EffectSticker sticker = (EffectSticker) layer;
                // generate image animation frames at first
                sticker.genFrames();
                // If generation yields no frames, there is nothing to draw, so the layer fails.
                if (!sticker.hasFrames()) {
                    return false;
                }

                if (layer.landmarkType == 2) {
                    float[] faceContours = getFaceContours(timeUs);
                    // A zero first value is treated the same as no detected face.
                    if (faceContours == null || faceContours[0] == 0) {
                        return false;
                    }
                    sticker.faceLandmarks = faceContours;
                } else if (layer.landmarkType == 3) {
                    float[] bodyPoints = getBodyPointsAt(timeUs);
                    if (bodyPoints == null || bodyPoints[0] == 0) {
                        return false;
                    }
                    sticker.bodyLandmarks = bodyPoints;
                } else if (layer.landmarkType == 4) {
                    Portrait portrait = buildPortrait(timeUs);
                    if (portrait == null) {
                        return false;
                    }
                    String segmentPath = portrait.segmentPath;
                    if (TextUtils.isEmpty(segmentPath)) {
                        return false;
                    }
                    sticker.segmentPath = segmentPath;
                } else if (layer.landmarkType == 5) {
                    float[] bodyPoints = getBodyPointsAt(timeUs);
                    if (bodyPoints == null || bodyPoints[0] == 0) {
                        return false;
                    }
                    sticker.bodyLandmarks = bodyPoints;
                    Portrait portrait = buildPortrait(timeUs);
                    if (portrait == null) {
                        return false;
                    }
                    String segmentPath = portrait.segmentPath;
                    if (TextUtils.isEmpty(segmentPath)) {
                        return false;
                    }
                    sticker.segmentPath = segmentPath;
                } else if (layer.landmarkType == 6) {
                    float[] faceContours = getFaceContours(timeUs);
                    if (faceContours == null || faceContours[0] == 0) {
                        return false;
                    }
                    sticker.faceLandmarks = faceContours;
                    Portrait portrait = buildPortrait(timeUs);
                    if (portrait == null) {
                        return false;
                    }
                    String segmentPath = portrait.segmentPath;
                    if (TextUtils.isEmpty(segmentPath)) {
                        return false;
                    }
                    sticker.segmentPath = segmentPath;
                }
                break;
            }
            case 9: {
                EffectText text = (EffectText) layer;
                // For example, timeUs 2,500,000 adds 2,500 to baseTimestamp.
                text.timestamp = baseTimestamp + (timeUs / 1000);
                break;
            }
            case 23: {
                DiscoStarLayer disco = (DiscoStarLayer) layer;
                // Unlike the other types, a missing face here does not fail. The layer keeps its
                // previous faceLandmarks and true is returned.
                if (layer.landmarkType == 2) {
                    float[] faceContours = getFaceContours(timeUs);
                    if (faceContours == null || faceContours[0] == 0) {
                        break;
                    }
                    disco.faceLandmarks = faceContours;
                }
                break;
            }
            case 8: {
                EffectMotion motion = (EffectMotion) layer;
                if (layer.landmarkType == 4) {
                    Portrait portrait = buildPortrait(timeUs);
                    if (portrait == null) {
                        return false;
                    }
                    String segmentPath = portrait.segmentPath;
                    if (TextUtils.isEmpty(segmentPath)) {
                        return false;
                    }
                    // Segment-based motion layers need the path, rect and contours together. None
                    // of the three is set until every check passes.
                    int[] segmentRect = portrait.segmentRect;
                    if (segmentRect == null) {
                        return false;
                    }
                    float[] contours = portrait.contours;
                    if (contours == null) {
                        return false;
                    }
                    motion.segmentPath = segmentPath;
                    motion.rect = segmentRect;
                    motion.contours = contours;
                } else if (layer.landmarkType == 2) {
                    float[] faceContours = getFaceContours(timeUs);
                    if (faceContours == null || faceContours[0] == 0) {
                        return false;
                    }
                    motion.faceLandmarks = faceContours;
                }
                // Set for every motion layer that reaches this point, whatever its landmark type.
                motion.playTime = timeUs;
                break;
            }
            case 7: {
                EffectSegment effect = (EffectSegment) layer;
                if (layer.landmarkType == 4) {
                    Portrait portrait = buildPortrait(timeUs);
                    if (portrait == null) {
                        return false;
                    }
                    String segmentPath = portrait.segmentPath;
                    if (TextUtils.isEmpty(segmentPath)) {
                        return false;
                    }
                    effect.segmentPath = segmentPath;
                }
                break;
            }
        }
        return true;
    }

    public final boolean applyLayers(EditSegment<EffectEditInfo> s, List<EffectLayer> effectLayers) {
        long startUs = s.startTime;
        // Elapsed time is measured from the segment start. For example, timeUs 5,000,000 in a
        // segment starting at 3,000,000 gives 2,000,000.
        long elapsedTimeUs = timeUs - startUs;
        for (EffectLayer l : effectLayers) {
            l.elapsedTimeUs = elapsedTimeUs;
            boolean success = applyLayer(l);
            // Stops at the first failing layer, so the layers after it keep the values from their
            // last update.
            if (!success) {
                return false;
            }
        }
        return true;
    }

    public final void initEffects() {
        // Later calls return at once until onRelease clears effectManager.
        if (effectManager != null) {
            return;
        }
        effectManager = new EffectManager(GlResources.getContext(), GlResources.getTextureManager(), EffectManager.EffectMode.VIDEO);
        effectManager.setListener(this::onFrameReady);
        showFilter = GlResources.getShared(ShowFilter.class);
        // One ShowFilter is shared through GlResources. The filter that creates it is recorded as
        // owner, and onRelease frees it only from that owner.
        if (showFilter == null) {
            showFilter = new ShowFilter();
            GlResources.putShared(showFilter, this);
        }
        bufferPool = GlResources.getTextureManager();
    }

    public final GlTexture renderPortrait(List<EffectLayer> layers) {
        boolean hasPortrait = false;
        // Only layers of types 4, 5 or 6 use the segmentation image. Any other set returns null,
        // and the manager then gets -1 as the portrait id.
        for (EffectLayer layer : layers) {
            if (layer.landmarkType == 5) {
                hasPortrait = true;
                break;
            } else if (layer.landmarkType == 4) {
                hasPortrait = true;
                break;
            } else if (layer.landmarkType == 6) {
                hasPortrait = true;
                break;
            }
        }
        if (!hasPortrait) {
            return null;
        }
        Portrait portrait = buildPortrait(timeUs);
        if (portrait == null) {
            return null;
        }
        String segmentPath = portrait.segmentPath;
        if (TextUtils.isEmpty(segmentPath)) {
            return null;
        }
        Bitmap bmp = BitmapUtil.decodeScaledBitmap(segmentPath);
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Trims the bitmap size to the input aspect ratio. A 1000 by 1000 bitmap with 1920 by 1080
        // input gives a ratio of about 1.78 and h = 562; with 1080 by 1920 input, the ratio 0.5625
        // gives w = 562.
        float ratio = (float) inWidth / inHeight;
        if (ratio > 1.0f) {
            h = (int) (w / ratio);
        } else if (ratio < 1.0f) {
            w = (int) (h * ratio);
        }
        // Uploads into the existing portraitTexture id when there is one, instead of creating a
        // new texture.
        portraitTexture = GlUtil.loadTexture(bmp, portraitTexture, true);
        // The caller owns the returned texture and returns it with bufferPool.releaseTexture.
        GlTexture portraitTex = bufferPool.createTextureSized(w, h);
        bufferPool.bindOutput(portraitTex);
        showFilter.draw(portraitTexture, null, null);
        bufferPool.unbindFramebuffer();
        return portraitTex;
    }

    /**
     * Looks only at getEffectLayers of the segment at timeUs, for layers that need body points.
     */
    public boolean hasBodyLayer() {
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<EffectEditInfo> segment = pool.getEffectSegment(timeUs);
        if (segment == null || segment.editInfo == null) {
            return false;
        }
        List<EffectLayer> effectLayers = segment.editInfo.getEffectLayers();
        if (effectLayers == null) {
            return false;
        }
        for (EffectLayer l : effectLayers) {
            if (l.landmarkType == 3 || l.landmarkType == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasBodyLayer, but for layers that need face contours.
     */
    public boolean hasFaceLayer() {
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<EffectEditInfo> segment = pool.getEffectSegment(timeUs);
        if (segment == null || segment.editInfo == null) {
            return false;
        }
        List<EffectLayer> effectLayers = segment.editInfo.getEffectLayers();
        if (effectLayers == null) {
            return false;
        }
        for (EffectLayer l : effectLayers) {
            if (l.landmarkType == 2 || l.landmarkType == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan, for any layer that needs the segmentation image.
     */
    public boolean hasSegmentLayer() {
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<EffectEditInfo> segment = pool.getEffectSegment(timeUs);
        if (segment == null || segment.editInfo == null) {
            return false;
        }
        List<EffectLayer> effectLayers = segment.editInfo.getEffectLayers();
        if (effectLayers == null) {
            return false;
        }
        for (EffectLayer l : effectLayers) {
            if (l.landmarkType == 4 || l.landmarkType == 5 || l.landmarkType == 6) {
                return true;
            }
        }
        return false;
    }

    public void requestRender(long time, boolean useGl) {
        // While disabled, nothing is scheduled and the caller never waits.
        if (!enabled) {
            return;
        }
        // useGl picks the thread and is also passed to renderEffects as forceRefresh.
        Runnable r = () -> renderEffects(time, useGl);
        if (useGl) {
            postToGlThread(r);
        } else {
            postToWorker(r);
        }
        // With a refresh pending, the caller blocks until onFrameReady signals or the wait times
        // out.
        if (pendingRefresh) {
            waitForFrame();
        }
    }

    public void renderCurrent(boolean useGl) {
        requestRender(timeUs, useGl);
    }

    public final void notifyWaiters() {
        // notifyAll wakes every caller waiting in waitForFrame, not just one.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void seekRender(long time) {
        requestRender(time, false);
    }

    public void seekRenderRange(long time, long rangeStartUs, long rangeEndUs, long exportFrameRate) {
        requestRender(time, false);
    }

    /**
     * The only seek variant that renders on the GL thread.
     */
    public void seekRenderSync(long time, long rangeStartUs, long rangeEndUs, long exportFrameRate) {
        requestRender(time, true);
    }

    public void renderAt(long time) {
        requestRender(time, false);
    }

    public void refreshRender() {
        requestRender(timeUs, false);
    }

    public void setEnabled(boolean enabled) {
        // Compared and applied on the GL thread so that initEffects builds its GL objects there
        // and requests apply in the order made. enabled changes only when the task runs.
        postToGlThread(() -> {
            if (this.enabled != enabled) applyEnabled(enabled);
        });
    }

    private void applyEnabled(boolean newEnabled) {
        // initEffects runs first, so the manager already exists by the time enabled turns on.
        if (newEnabled) {
            initEffects();
        }
        enabled = newEnabled;
    }

    public final void waitForFrame() {
        try {
            synchronized (lock) {
                // The 200 ms cap means a caller never blocks longer than that if no frame-ready
                // callback comes. An interrupt ends the wait early, and the exception is only
                // printed.
                lock.wait(200L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public GlTexture process(GlTexture input, int w, int h) {
        if (!enabled) {
            return input.retain();
        }
        SegmentPool pool = SegmentPool.getInstance();
        EditSegment<EffectEditInfo> segment = pool.getEffectSegment(timeUs);
        // Each missing piece returns the input with an extra reference, so the caller always
        // releases whatever comes back.
        if (segment == null || segment.editInfo == null) {
            return input.retain();
        }
        initEffects();
        EffectEditInfo editInfo = segment.editInfo;

        // This pass draws only the common layers; PeakEffectFilter handles the peak layers.
        List<EffectLayer> commonEffectLayers = editInfo.getCommonEffectLayers();
        if (commonEffectLayers == null || commonEffectLayers.size() == 0) {
            return input.retain();
        }
        boolean success = applyLayers(segment, commonEffectLayers);
        if (!success) {
            return input.retain();
        }
        GlTexture portraitTex = renderPortrait(commonEffectLayers);
        int portraitId = portraitTex != null ? portraitTex.getTextureId() : -1;
        // The manager takes raw texture ids and returns the id of its result, not a GlTexture the
        // caller could own.
        int result = effectManager.applyLayers(input.getTextureId(), portraitId, w, h, commonEffectLayers, editInfo.adjusters);
        // The portrait texture is needed only for this call and goes back to the pool right after
        // it.
        if (portraitTex != null) {
            bufferPool.releaseTexture(portraitTex);
        }
        // Copying the result through showFilter into a pool texture gives the caller an owned
        // texture to release.
        GlTexture output = bufferPool.createTextureSized(w, h);
        bufferPool.bindOutput(output);
        showFilter.draw(result, null, null);
        bufferPool.unbindFramebuffer();
        return output;
    }

    @Override
    public void setSize(int w, int h, int outW, int outH) {
        super.setSize(w, h, outW, outH);
        // Before initEffects has run, there is no manager to resize.
        if (effectManager != null) {
            effectManager.resize(w, h);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }
        // A filter that found the ShowFilter already shared leaves it for its owner to free.
        if (showFilter != null && GlResources.getOwner(showFilter) == this) {
            GlResources.removeShared(showFilter);
            showFilter.release();
            showFilter = null;
        }
        // Deletes the GL texture behind the portrait uploads and restores the -1 marker.
        if (portraitTexture != -1) {
            GlUtil.deleteTexture(portraitTexture);
            portraitTexture = -1;
        }
    }

    @Override
    public void setTimeUs(long timeUs) {
        super.setTimeUs(timeUs);
        // Only time zero resets the base; seeking to any other time keeps the earlier value.
        if (timeUs == 0) {
            baseTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Renders the segment's peak layers through the outer filter's manager, pool and ShowFilter.
     * It does not call initEffects and relies on the outer filter's setup.
     */
    public class PeakEffectFilter extends EditDrawerBase {
        public PeakEffectFilter(RenderContext c) {
            super(c);
        }

        @Override
        public GlTexture process(GlTexture input, int w, int h) {
            // Reads the outer filter's flag, so one setEnabled call switches both passes.
            if (!VideoEffectFilter.this.enabled) {
                return input.retain();
            }
            SegmentPool pool = SegmentPool.getInstance();
            EditSegment<EffectEditInfo> segment = pool.getEffectSegment(timeUs);
            if (segment == null || segment.editInfo == null) {
                return input.retain();
            }
            EffectEditInfo editInfo = segment.editInfo;

            List<EffectLayer> peakEffectLayers = editInfo.getPeakEffectLayers();
            if (peakEffectLayers == null || peakEffectLayers.size() == 0) {
                return input.retain();
            }
            boolean success = applyLayers(segment, peakEffectLayers);
            if (!success) {
                return input.retain();
            }
            GlTexture portraitTex = renderPortrait(peakEffectLayers);
            int portraitId = portraitTex != null ? portraitTex.getTextureId() : -1;
            int result = effectManager.applyLayers(input.getTextureId(), portraitId, w, h, peakEffectLayers, editInfo.adjusters);
            if (portraitTex != null) {
                bufferPool.releaseTexture(portraitTex);
            }
            GlTexture output = bufferPool.createTextureSized(w, h);
            bufferPool.bindOutput(output);
            showFilter.draw(result, null, null);
            bufferPool.unbindFramebuffer();
            return output;
        }
    }
}

/*
 * Applies breast and neck reshaping to a frame texture on the GL thread. process reads body
 * keypoints for the frame time, removes their leading count, and runs the breast pass and then the
 * neck pass. Each pass fetches the edit segments for timeUs from SegmentPool and draws one warp
 * per qualifying edit into a new texture. The async setters post flag changes to the GL thread,
 * and enabling a part first creates the renderers it needs, which onRelease frees. Each stage
 * retains its input before use and recycles the texture it replaces.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.model.video.BoobsEditInfo;
import com.weltetec.xt.model.video.NecksEditInfo;
import com.weltetec.xt.model.video.SegmentPool;

import app.filter.bodyshape.BodyShapeRenderer;
import app.filter.bodyshape.BreastWarpProgram;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class BreastNeckDrawer extends EditDrawerBase {

    /**
     * Set by ensureEditors; creates the output textures and binds them as the framebuffer for each
     * warp.
     */
    public TextureManager maskFilter;

    /**
     * Refilled by SegmentPool on each lookup, so frames reuse the same lists.
     */
    public final List<BoobsEditInfo> boobInfos = new ArrayList<>(5);
    public final List<NecksEditInfo> neckInfos = new ArrayList<>(5);

    public boolean boobEnabled;
    public boolean neckEnabled;

    /**
     * Skip flags bypass a pass while it stays enabled; the pass then returns its input retained.
     */
    public boolean boobSkip;
    public boolean neckSkip;

    /**
     * May be found in GlResources rather than created here, so it can be shared with other owners.
     */
    public BodyShapeRenderer segmentEditor;
    public BreastWarpProgram manualEditor;
    /**
     * Time at which body points were last read; used when the frame time has not moved.
     */
    public long lastBodyPointsTimeUs;

    public BreastNeckDrawer(RenderContext context) {
        super(context);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Only a renderer attached to this drawer is freed; a renderer found in GlResources but
        // attached elsewhere stays alive.
        if (segmentEditor != null && GlResources.getAttachment(segmentEditor) == this) {
            GlResources.detach(segmentEditor);
            segmentEditor.release();
            segmentEditor = null;
        }
        if (manualEditor != null) {
            manualEditor.release();
            manualEditor = null;
        }
    }

    private void setBoobSkip(boolean skip) {
        this.boobSkip = skip;
    }

    private void setNeckSkip(boolean skip) {
        this.neckSkip = skip;
    }

    private void setBoobEnabled(boolean enabled) {
        // The breast pass needs both renderers; ensureManualEditor also runs ensureEditors.
        ensureManualEditor();
        this.boobEnabled = enabled;
    }

    private void setNeckEnabled(boolean enabled) {
        ensureEditors();
        this.neckEnabled = enabled;
    }

    //检测是否 有编辑信息
    public boolean hasEditInfo() {
        //视频编辑信息List重复使用，节省资源
        SegmentPool.getInstance().getBoobEditInfo(boobInfos, timeUs);
        // The neck lookup runs only when there are no breast edits, so neckInfos may still hold an
        // earlier lookup's contents.
        if (!boobInfos.isEmpty()) {
            return true;
        } else {
            SegmentPool.getInstance().getNeckEditInfo(neckInfos, timeUs);
            return !neckInfos.isEmpty();
        }
    }

    public void setBoobSkipAsync(boolean skip) {
        postToGlThread(() -> setBoobSkip(skip));
    }

    public void setNeckSkipAsync(boolean skip) {
        postToGlThread(() -> setNeckSkip(skip));
    }

    /**
     * The field is compared and the flag is set on the GL thread, so requests apply in the order
     * they were made.
     */
    public void setBoobEnabledAsync(boolean enabled) {
        postToGlThread(() -> {
            if (boobEnabled != enabled) setBoobEnabled(enabled);
        });
    }

    public void setNeckEnabledAsync(boolean enabled) {
        postToGlThread(() -> {
            if (neckEnabled != enabled) setNeckEnabled(enabled);
        });
    }

    @Override
    public GlTexture process(GlTexture input, int width, int height) {
        // Returns a retained input even here, so the caller can always recycle what it gets.
        if (!boobEnabled && !neckEnabled) return input.retain();

        // When the time has not moved since the last frame, the body points are read at the last
        // time that gave them.
        long time = timeUs == lastTimeUs ? lastBodyPointsTimeUs : timeUs;
        float[] bodyPoints = getBodyPointsAt(time);
        int bodyCount = 0;
        float[] points = null;
        if (bodyPoints != null) {
            // bodyPoints[0] holds the count and the rest is passed on. An array of length 9 gives
            // bodyCount = (int) bodyPoints[0] and 8 values in points.
            bodyCount = (int) bodyPoints[0];
            points = new float[bodyPoints.length - 1];
            System.arraycopy(bodyPoints, 1, points, 0, points.length);
            // Moves only when the frame time changed and points were found; otherwise the earlier
            // time is kept.
            lastBodyPointsTimeUs = timeUs == lastTimeUs ? lastBodyPointsTimeUs : timeUs;
        }
        // dup is recycled after the breast pass and boob after the neck pass; each pass returns
        // its own retained texture, and the caller owns neck.
        GlTexture dup = input.retain();
        GlTexture boob = applyBoobEdits(dup, width, height, points, bodyCount);
        dup.recycle();
        GlTexture neck = applyNeckEdits(boob, width, height, points, bodyCount);
        boob.recycle();
        return neck;
    }

    //美体方法
    public final GlTexture applyBoobEdits(GlTexture input, int width, int height, float[] points, int bodyCount) {
        if (!boobEnabled || boobSkip) {
            return input.retain();
        }

        SegmentPool.getInstance().getBoobEditInfo(boobInfos, timeUs);

        // 按人体关键点自动调整
        GlTexture current = input.retain();
        if (boobEnabled && points != null && bodyCount > 0) {
            for (BoobsEditInfo info : boobInfos) {
                // An edit for a body that was not detected is skipped; with bodyCount 2,
                // targetIndex 2 is skipped.
                if (info.targetIndex >= bodyCount) continue;
                if (Math.abs(info.autoBoobIntensity - 0f) < .00001f) continue;

                // Reset before each body so values set for the previous edit do not carry over.
                segmentEditor.resetParams();
                segmentEditor.setSize(width, height);
                segmentEditor.setBreastScale(info.autoBoobIntensity);
                segmentEditor.updateFromPoints(points, info.targetIndex);

                // Each warp draws current into a fresh texture, and the old one is recycled, so
                // the edits stack in list order.
                GlTexture rectTag = maskFilter.createTextureSized(width, height);
                maskFilter.bindOutput(rectTag);

                segmentEditor.draw(current.getId());

                maskFilter.unbindFramebuffer();
                current.recycle();

                current = rectTag;
            }
        }

        // Manual edits run even when no body points were found.
        for (BoobsEditInfo info : boobInfos) {
            for (BoobsEditInfo.ManualBreastInfo point : info.manualBreastInfos) {
                if (Math.abs(point.intensity - 0f) < .00001f) continue;

                manualEditor.setIntensity(point.intensity);
                // The y centre is flipped: centerY 0.25 is passed as 0.75.
                manualEditor.setCenterAndRadius(point.centerX, 1f - point.centerY, point.radius);
                manualEditor.setResolution(width, height);

                GlTexture rectTag = maskFilter.createTextureSized(width, height);
                maskFilter.bindOutput(rectTag);

                manualEditor.draw(current.getId(), null, null);

                maskFilter.unbindFramebuffer();
                current.recycle();

                current = rectTag;
            }
        }

        // The caller owns the returned texture and must recycle it.
        return current;
    }

    //瘦颈方法
    public final GlTexture applyNeckEdits(GlTexture input, int width, int height, float[] points, int bodyCount) {
        if (!neckEnabled || neckSkip) {
            return input.retain();
        }

        SegmentPool.getInstance().getNeckEditInfo(neckInfos, timeUs);

        // 按人体关键点调整颈部与肩部
        GlTexture current = input.retain();
        if (neckEnabled && points != null && bodyCount > 0) {
            for (NecksEditInfo info : neckInfos) {
                if (info.targetIndex >= bodyCount) continue;
                // Edits whose adjusted() is false are skipped.
                if (!info.adjusted()) continue;

                segmentEditor.resetParams();
                segmentEditor.setSize(width, height);
                // intensity[0], [1] and [2] are the neck, shoulder and shoulder angle scales.
                segmentEditor.setNeckScale(info.intensity[0]);
                segmentEditor.setShoulderScale(info.intensity[1]);
                segmentEditor.setAngleShoulderScale(info.intensity[2]);
                segmentEditor.updateFromPoints(points, info.targetIndex);

                GlTexture rectTag = maskFilter.createTextureSized(width, height);
                maskFilter.bindOutput(rectTag);

                segmentEditor.draw(current.getId());

                maskFilter.unbindFramebuffer();
                current.recycle();

                current = rectTag;
            }
        }

        return current;
    }

    public final void ensureEditors() {
        if (segmentEditor != null) return;

        // Only a newly created renderer is attached to this drawer, which is what onRelease checks
        // before freeing it.
        segmentEditor = GlResources.findByClass(BodyShapeRenderer.class);
        if (segmentEditor == null) {
            segmentEditor = new BodyShapeRenderer(minFilter);
            GlResources.attach(segmentEditor, this);
        }

        if (maskFilter == null) {
            maskFilter = GlResources.getTextureManager();
        }
    }

    public final void ensureManualEditor() {
        ensureEditors();

        if (manualEditor != null) return;
        // Unlike segmentEditor, this program is created per drawer and is always released in
        // onRelease.
        manualEditor = new BreastWarpProgram();
    }
}

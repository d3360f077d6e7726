/*
 * Builds and holds the chain of render passes used to edit a video frame, and gives the rest of
 * the program typed access to each pass. createPasses constructs each pass with this pipeline as
 * its context and registers it through addPass. Except for the debug overlay, each pass is also
 * kept in a public field, and the two proxy passes are inner-class instances built from passes
 * created earlier. The bulk setters walk the registered pass list: filter modes go to every pass,
 * while times and pending flags go only to EditDrawerBase passes. Seek and render requests go only
 * to the VideoEffectFilter and do nothing while it is null. Each getter returns its field; for a
 * null field it calls Assertions.assertTrueWithMessage with false before building a new instance.
 */
package app.render.effect;

import app.prefs.DebugConfig;
import app.render.pipeline.BaseRenderer;
import app.render.pipeline.RenderPass;
import app.util.Assertions;

/**
 * The getters assume createPasses has run. A getter that finds its field null builds an instance
 * that is never passed to addPass, so the bulk setters, which walk the registered list, never
 * reach it.
 */
public abstract class EffectPipeline extends BaseRenderer {

    /** The video length in microseconds, the range the time-based passes cover. */
    public abstract long getDuration();

    // pre-pass
    public SurfaceTextureFilter surfaceTextureFilter;

    // cache-pass
    public FrameCachePass frameCachePass;

    // pre edit
    public VideoEffectFilter videoEffectFilter;
    /**
     * peakEffectFilter and slimFaceLayer are declared with this group, but createPasses builds
     * them only after the post-edit passes, as inner instances of videoEffectFilter and
     * slimFaceFilter2.
     */
    public VideoEffectFilter.PeakEffectFilter peakEffectFilter;
    public SlimFaceFilter2 slimFaceFilter2;
    public SlimFaceFilter2.SlimFaceLayer slimFaceLayer;
    public MakeupEffect makeupEffect;
    public BodyMagicFilter bodyMagicFilter;
    public SmoothBodyEffect smoothBodyEffect;
    public FaceSlimEffect faceSlimEffect;
    public FaceReshapeFilter faceReshapeFilter;
    public FaceMagicRenderer faceMagicRenderer;
    public ShrinkFilter shrinkFilter;
    public BreastNeckDrawer breastNeckDrawer;
    public ButtsEffect buttsEffect;
    public SlimEffect slimEffect;
    public BellyEffect bellyEffect;
    public SkinToneFilter skinToneFilter;
    public HslFilter hslFilter;
    public GrainFilter grainFilter;
    public SplitToneEffect splitToneEffect;
    public ToneEditEffect toneEditEffect;
    public CurveToneRenderPass curveToneRenderPass;
    public FilterStackFilter filterStackFilter;
    public EditBgFilter editBgFilter;
    public StretchFilter stretchFilter;

    // post edit
    public SlimFaceFilter slimFaceFilter;
    /**
     * slimFaceFilter and plumpFilter are registered after the whole pre-edit group.
     */
    public PlumpFilter plumpFilter;

    // final-pass
    public EditBgFilter bgFilter;

    /**
     * True once at least one pass is in the registered list.
     */
    public boolean hasPasses() {
        return passes.size() > 0;
    }

    /**
     * Applies the mode to every registered pass whatever its type, unlike the time and pending
     * setters below, which skip passes that are not EditDrawerBase.
     */
    public void setMinFilterAll(int minFilter) {
        for (RenderPass pass : passes) {
            pass.setMinFilter(minFilter);
        }
    }

    public void setMagFilterAll(int magFilter) {
        for (RenderPass pass : passes) {
            pass.setMagFilter(magFilter);
        }
    }

    /**
     * Only passes that are EditDrawerBase instances receive the value; other registered passes are
     * skipped.
     */
    public void setLastTimeUsAll(long lastTimeUs) {
        for (RenderPass pass : passes) {
            if (pass instanceof EditDrawerBase) {
                EditDrawerBase editPass = (EditDrawerBase) pass;
                editPass.setLastTimeUs(lastTimeUs);
            }
        }
    }

    /**
     * Same EditDrawerBase filter as setLastTimeUsAll.
     */
    public void setTimeUsAll(long timeUs) {
        for (RenderPass pass : passes) {
            if (pass instanceof EditDrawerBase) {
                EditDrawerBase editPass = (EditDrawerBase) pass;
                editPass.setTimeUs(timeUs);
            }
        }
    }

    /**
     * Pending edit and refresh flags also reach only EditDrawerBase passes.
     */
    public void setPendingEditAll(boolean pendingEdit) {
        for (RenderPass pass : passes) {
            if (pass instanceof EditDrawerBase) {
                EditDrawerBase editPass = (EditDrawerBase) pass;
                editPass.setPendingEdit(pendingEdit);
            }
        }
    }

    public void setPendingRefreshAll(boolean pendingRefresh) {
        for (RenderPass pass : passes) {
            if (pass instanceof EditDrawerBase) {
                EditDrawerBase editPass = (EditDrawerBase) pass;
                editPass.setPendingRefresh(pendingRefresh);
            }
        }
    }

    /**
     * Forwards to videoEffectFilter only; before createPasses has set that field, the call is
     * silently dropped.
     */
    public void seekRender(long timeUs) {
        if (videoEffectFilter != null) {
            videoEffectFilter.seekRender(timeUs);
        }
    }

    /**
     * The four timestamps are passed through unchanged, and no other pass hears about the seek.
     */
    public void seekRenderRange(long startTimeUs, long endTimeUs, long seekToTimeUs, long currTimeUs) {
        if (videoEffectFilter != null) {
            videoEffectFilter.seekRenderRange(startTimeUs, endTimeUs, seekToTimeUs, currTimeUs);
        }
    }

    /**
     * Takes the same arguments as seekRenderRange but routes them to the filter's seekRenderSync;
     * a null filter drops the request.
     */
    public void seekRenderSync(long startTimeUs, long endTimeUs, long seekToTimeUs, long currTimeUs) {
        if (videoEffectFilter != null) {
            videoEffectFilter.seekRenderSync(startTimeUs, endTimeUs, seekToTimeUs, currTimeUs);
        }
    }

    public void renderAt(long timeUs) {
        if (videoEffectFilter != null) {
            videoEffectFilter.renderAt(timeUs);
        }
    }

    /**
     * Like the seek methods, refresh reaches only videoEffectFilter, not the EditDrawerBase
     * pending-refresh flags set by setPendingRefreshAll.
     */
    public void refreshRender() {
        if (videoEffectFilter != null) {
            videoEffectFilter.refreshRender();
        }
    }

    @Override
    public void createPasses() {
        // pre-pass
        surfaceTextureFilter = new SurfaceTextureFilter(this);
        addPass(surfaceTextureFilter);

        // cache-pass
        frameCachePass = new FrameCachePass(this);
        addPass(frameCachePass);

        // The point overlay is added only when logging or mock mode is on. It is not kept in a
        // field, so it can be reached only through the registered pass list.
        if (DebugConfig.isLogEnabled() || DebugConfig.isMockEnabled()) {
            PointOverlayPass pointOverlayPass = new PointOverlayPass(this);
            addPass(pointOverlayPass);
        }

        // pre edit
        videoEffectFilter = new VideoEffectFilter(this);
        // Created here so the seek and render methods have a target, and so the proxy section can
        // build peakEffectFilter from it.
        addPass(videoEffectFilter);
        slimFaceFilter2 = new SlimFaceFilter2(this);
        addPass(slimFaceFilter2);
        makeupEffect = new MakeupEffect(this);
        addPass(makeupEffect);
        bodyMagicFilter = new BodyMagicFilter(this);
        addPass(bodyMagicFilter);
        smoothBodyEffect = new SmoothBodyEffect(this);
        addPass(smoothBodyEffect);
        faceSlimEffect = new FaceSlimEffect(this);
        addPass(faceSlimEffect);
        faceReshapeFilter = new FaceReshapeFilter(this);
        addPass(faceReshapeFilter);
        faceMagicRenderer = new FaceMagicRenderer(this);
        addPass(faceMagicRenderer);
        shrinkFilter = new ShrinkFilter(this);
        addPass(shrinkFilter);
        breastNeckDrawer = new BreastNeckDrawer(this);
        addPass(breastNeckDrawer);
        buttsEffect = new ButtsEffect(this);
        addPass(buttsEffect);
        slimEffect = new SlimEffect(this);
        addPass(slimEffect);
        bellyEffect = new BellyEffect(this);
        addPass(bellyEffect);
        skinToneFilter = new SkinToneFilter(this);
        addPass(skinToneFilter);
        hslFilter = new HslFilter(this);
        addPass(hslFilter);
        grainFilter = new GrainFilter(this);
        addPass(grainFilter);
        splitToneEffect = new SplitToneEffect(this);
        addPass(splitToneEffect);
        toneEditEffect = new ToneEditEffect(this);
        addPass(toneEditEffect);
        curveToneRenderPass = new CurveToneRenderPass(this);
        addPass(curveToneRenderPass);
        filterStackFilter = new FilterStackFilter(this);
        addPass(filterStackFilter);
        editBgFilter = new EditBgFilter(this);
        // editBgFilter is the EditBgFilter returned by getEditBgFilter; a second, separate
        // instance is created at the end for getPostPass.
        addPass(editBgFilter);
        stretchFilter = new StretchFilter(this);
        addPass(stretchFilter);

        // post edit
        slimFaceFilter = new SlimFaceFilter(this);
        addPass(slimFaceFilter);
        plumpFilter = new PlumpFilter(this);
        addPass(plumpFilter);

        // proxy pass
        slimFaceLayer = slimFaceFilter2.new SlimFaceLayer(this);
        // The qualified new ties slimFaceLayer to the current slimFaceFilter2, so these lines must
        // stay after that pass is created or they throw NullPointerException.
        addPass(slimFaceLayer);
        peakEffectFilter = videoEffectFilter.new PeakEffectFilter(this);
        // peakEffectFilter is bound the same way to videoEffectFilter, which is created at the
        // start of the pre-edit group.
        addPass(peakEffectFilter);

        // final pass
        bgFilter = new EditBgFilter(this);
        // bgFilter is registered last and is what getPostPass returns.
        addPass(bgFilter);
    }

    public SplitToneEffect getSplitToneEffect() {
        if (splitToneEffect == null) {
            // If assertTrueWithMessage returns, the next line builds a replacement that is stored
            // in the field but not registered with addPass; every getter below follows this
            // pattern.
            Assertions.assertTrueWithMessage(false, "不应为空");
            splitToneEffect = new SplitToneEffect(this);
        }
        return splitToneEffect;
    }

    public FaceSlimEffect getFaceSlimEffect() {
        if (faceSlimEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            faceSlimEffect = new FaceSlimEffect(this);
        }
        return faceSlimEffect;
    }

    public SlimFaceFilter2 getSlimFaceFilter2() {
        if (slimFaceFilter2 == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            slimFaceFilter2 = new SlimFaceFilter2(this);
        }
        return slimFaceFilter2;
    }

    public SlimFaceFilter2.SlimFaceLayer getSlimFaceLayer() {
        if (slimFaceLayer == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            // Goes through getSlimFaceFilter2 rather than the field, so a missing outer pass is
            // also created instead of causing a NullPointerException.
            slimFaceLayer = getSlimFaceFilter2().new SlimFaceLayer(this);
        }
        return slimFaceLayer;
    }

    public BellyEffect getBellyEffect() {
        if (bellyEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            bellyEffect = new BellyEffect(this);
        }
        return bellyEffect;
    }

    public BodyMagicFilter getBodyMagicFilter() {
        if (bodyMagicFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            bodyMagicFilter = new BodyMagicFilter(this);
        }
        return bodyMagicFilter;
    }

    public BreastNeckDrawer getBreastNeckDrawer() {
        if (breastNeckDrawer == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            breastNeckDrawer = new BreastNeckDrawer(this);
        }
        return breastNeckDrawer;
    }

    public SlimEffect getSlimEffect() {
        if (slimEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            slimEffect = new SlimEffect(this);
        }
        return slimEffect;
    }

    public ButtsEffect getButtsEffect() {
        if (buttsEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            buttsEffect = new ButtsEffect(this);
        }
        return buttsEffect;
    }

    public MakeupEffect getMakeupEffect() {
        if (makeupEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            makeupEffect = new MakeupEffect(this);
        }
        return makeupEffect;
    }

    public SmoothBodyEffect getSmoothBodyEffect() {
        if (smoothBodyEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            smoothBodyEffect = new SmoothBodyEffect(this);
        }
        return smoothBodyEffect;
    }

    public ToneEditEffect getToneEditEffect() {
        if (toneEditEffect == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            toneEditEffect = new ToneEditEffect(this);
        }
        return toneEditEffect;
    }

    public FilterStackFilter getFilterStackFilter() {
        if (filterStackFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            filterStackFilter = new FilterStackFilter(this);
        }
        return filterStackFilter;
    }

    /**
     * Returns the pre-edit background pass, not bgFilter; the two are different EditBgFilter
     * objects.
     */
    public EditBgFilter getEditBgFilter() {
        if (editBgFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            editBgFilter = new EditBgFilter(this);
        }
        return editBgFilter;
    }

    /**
     * Overrides the base renderer's post-pass hook and returns bgFilter, the EditBgFilter
     * registered last in createPasses.
     */
    @Override
    public EditBgFilter getPostPass() {
        if (bgFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            bgFilter = new EditBgFilter(this);
        }
        return bgFilter;
    }

    public CurveToneRenderPass getCurveToneRenderPass() {
        if (curveToneRenderPass == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            curveToneRenderPass = new CurveToneRenderPass(this);
        }
        return curveToneRenderPass;
    }

    /**
     * The fallback here also gives the seek and render methods a target, since they read the same
     * field.
     */
    public VideoEffectFilter getVideoEffectFilter() {
        if (videoEffectFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            videoEffectFilter = new VideoEffectFilter(this);
        }
        return videoEffectFilter;
    }

    public FaceMagicRenderer getFaceMagicRenderer() {
        if (faceMagicRenderer == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            faceMagicRenderer = new FaceMagicRenderer(this);
        }
        return faceMagicRenderer;
    }

    public FaceReshapeFilter getFaceReshapeFilter() {
        if (faceReshapeFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            faceReshapeFilter = new FaceReshapeFilter(this);
        }
        return faceReshapeFilter;
    }

    /**
     * Overrides the pre-pass hook with surfaceTextureFilter, the first pass registered in
     * createPasses.
     */
    @Override
    public SurfaceTextureFilter getPrePass() {
        if (surfaceTextureFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            surfaceTextureFilter = new SurfaceTextureFilter(this);
        }
        return surfaceTextureFilter;
    }

    /**
     * Returns the last pass of the pre-edit group. Its setters post to the GL thread, so calls
     * made through it take effect on a later frame.
     */
    public StretchFilter getStretchFilter() {
        if (stretchFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            stretchFilter = new StretchFilter(this);
        }
        return stretchFilter;
    }

    public GrainFilter getGrainFilter() {
        if (grainFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            grainFilter = new GrainFilter(this);
        }
        return grainFilter;
    }

    public HslFilter getHslFilter() {
        if (hslFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            hslFilter = new HslFilter(this);
        }
        return hslFilter;
    }

    /**
     * Returns the post-edit PlumpFilter, created after the pre-edit passes in createPasses.
     */
    public PlumpFilter getPlumpFilter() {
        if (plumpFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            plumpFilter = new PlumpFilter(this);
        }
        return plumpFilter;
    }

    public ShrinkFilter getShrinkFilter() {
        if (shrinkFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            shrinkFilter = new ShrinkFilter(this);
        }
        return shrinkFilter;
    }

    public SkinToneFilter getSkinToneFilter() {
        if (skinToneFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            skinToneFilter = new SkinToneFilter(this);
        }
        return skinToneFilter;
    }

    /**
     * Returns SlimFaceFilter from the post-edit group, a different pass from the SlimFaceFilter2
     * returned by getSlimFaceFilter2.
     */
    public SlimFaceFilter getSlimFaceFilter() {
        if (slimFaceFilter == null) {
            Assertions.assertTrueWithMessage(false, "不应为空");
            slimFaceFilter = new SlimFaceFilter(this);
        }
        return slimFaceFilter;
    }
}

package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundToneInfo;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.filter.effect2.BaseGlFilter;
import app.filter.effect2.FilterCache;
import app.filter.effect2.FilterFactory;
import app.editor.core.render.filter.basic.DestroyableFilter;
import filter.render.pass.AmbianceFilter;
import filter.render.pass.BlurPass;
import filter.render.pass.BrightnessFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.ExposureFilter2;
import filter.render.pass.FadeFilter;
import filter.render.pass.FilterPipeline;
import filter.render.pass.GrainFilter;
import filter.render.pass.PrismFilter;
import filter.render.pass.SaturationFilter;
import filter.render.pass.ShadowHighlightPass;
import filter.render.pass.SharpenPass;
import filter.render.pass.ToneCurveFilter;
import filter.render.pass.ToneCurvePipeline;
import filter.render.pass.VignetteFilter;
import filter.render.pass.WhiteBalanceFilter;
import app.geometry.EditHistory;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RoundToneFilter extends RenderPass {

    public TextureManager framebuffer;
    public ShowFilter drawer;

    //影调
    public ExposureFilter brightnessFilter;
    public ContrastFilter shadowFilter;
    public GrainFilter sharpenFilter;
    public SaturationFilter highlightFilter;
    public AmbianceFilter temperatureFilter;
    public ShadowHighlightPass colorCurveFilter;
    public WhiteBalanceFilter vibranceFilter;
    public SharpenPass clarityFilter;
    public BrightnessFilter hueFilter;
    public ExposureFilter2 tintFilter;
    public FilterPipeline filmFilter;
    public FadeFilter hazeFilter;
    public PrismFilter vignetteFilter;
    public VignetteFilter blurFilter;
    public BaseGlFilter glowFilter;  //光晕
    public ToneCurveFilter lightLeakFilter;
    public DestroyableFilter skinSmoothFilter;
    public BlurPass multiPassFilter;  //分多次的高斯模糊
    public ToneCurvePipeline selectiveColorFilter;

    public int roundIndex = -1;

    public GlTexture downsampledTexture;
    public int scaledWidth;
    public int scaledHeight;

    public boolean selectiveMode = false;

    public RoundToneFilter(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * Applies the round's adjustments in a fixed order, and each stage reads the previous stage's
     * output, so reordering the blocks changes the result. Filters are used here without null
     * checks, so ensureFilters must already have run; only updateRoundIndex calls it.
     */
    @Override
    public GlTexture process(GlTexture textureInfo, int width, int height) {
        // Retained once so every early return gives the caller its own reference. Each stage below
        // draws into a new texture, releases the previous one and replaces out. Exactly one
        // reference is therefore held when the method returns.
        GlTexture out = textureInfo.retain();
        if (roundIndex < 0) {
            return out;
        }

        RoundToneInfo roundToneInfo;

        if (selectiveMode) {
            roundToneInfo = RoundPool.getInstance().getRoundSelectiveInfo(roundIndex);
            if (roundToneInfo == null) {
                return out;
            }
            // Only the last entry in the history is applied; earlier entries are not read.
            List<EditHistory> histories = roundToneInfo.getSelectivePointsInfoList();
            EditHistory latestCurve = null;
            if (histories != null && !histories.isEmpty()) {
                latestCurve = histories.get(histories.size() - 1);
            }
            //应用选择性曲线 在一开始应用
            if (latestCurve != null && !latestCurve.items.isEmpty() && latestCurve.hasAdjusted()) {
                // Selective curves run before every tone stage. They read a copy of the input
                // shrunk to at most 700 px on its longer side.
                ensureDownsampledTexture(out, width, height);
                if (downsampledTexture != null) {
                    selectiveColorFilter.setViewSize(scaledWidth, scaledHeight);
                    selectiveColorFilter.setSize(width, height);
                    selectiveColorFilter.setInputTexture(downsampledTexture.getTextureId());
                    selectiveColorFilter.setFrameRenderer(framebuffer);
                    GlTexture next = selectiveColorFilter.applyCurves(out, latestCurve);
                    out.release();
                    out = next;
                }
            }
        } else {
            roundToneInfo = RoundPool.getInstance().getRoundToneInfo(roundIndex);
            if (roundToneInfo == null) {
                return out;
            }
        }

        // A key that is absent from this map skips its stage.
        final ConcurrentHashMap<Integer, Float> toneMap = roundToneInfo.getToneProgress();

        Float exposure = toneMap.get(1701);
        if (exposure != null && isAboveThreshold(exposure, 0.5f)) {
            brightnessFilter.setExposure(exposure);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            brightnessFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float exposureAlt = toneMap.get(1630);
        if (exposureAlt != null && isAboveThreshold(exposureAlt, 0.5f)) {
            // brightnessFilter is shared with the block above. The value is set just before each
            // draw, so the two keys never mix, and when both keys are set both passes run.
            brightnessFilter.setExposure(exposureAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            brightnessFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float saturation = toneMap.get(1602);
        if (saturation != null && isAboveThreshold(saturation, 0.5f)) {
            highlightFilter.setSaturation(saturation);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            highlightFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float fade = toneMap.get(1623);
        if (fade != null && isAboveThreshold(fade, 0f)) {
            // Strength is the stored value times 100, so 0.3 gives 30. Prism rotation and vignette
            // strength use the same scale.
            hazeFilter.setStrength(fade * 100f);
            GlTexture next = hazeFilter.process(framebuffer, out, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            out.release();
            out = next;
        }

        Float contrast = toneMap.get(1601);
        if (contrast != null && isAboveThreshold(contrast, 0.5f)) {
            shadowFilter.setContrast(contrast);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            shadowFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float contrastAlt = toneMap.get(1628);
        if (contrastAlt != null && isAboveThreshold(contrastAlt, 0.5f)) {
            shadowFilter.setContrast(contrastAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            shadowFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float grain = toneMap.get(1700);
        if (grain != null && isAboveThreshold(grain, 0f)) {
            sharpenFilter.setGrain(grain);
            sharpenFilter.setFrameSize(width, height);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            sharpenFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float ambiance = toneMap.get(1605);
        if (ambiance != null && isAboveThreshold(ambiance, 0.5f)) {
            temperatureFilter.setAmbiance(ambiance);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            temperatureFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float glow = toneMap.get(1626);
        if (glow != null && isAboveThreshold(glow, 0f)) {
            // The shared filter cache is given this texture manager before the glow draw.
            FilterCache.setGlContext(framebuffer);
            glowFilter.setParams(new float[]{glow});
            GlTexture next = framebuffer.createTextureSized(width, height);
            glowFilter.drawToTarget(out, next);
            out.release();
            out = next;
        }

        Float shadowHighlight0 = toneMap.get(1606);
        if (shadowHighlight0 != null && isAboveThreshold(shadowHighlight0, 0.5f)) {
            colorCurveFilter.setParam(0, shadowHighlight0);
            colorCurveFilter.setParam(1, 0.5f);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            colorCurveFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float shadowHighlight1 = toneMap.get(1607);
        if (shadowHighlight1 != null && isAboveThreshold(shadowHighlight1, 0.5f)) {
            colorCurveFilter.setParam(0, 0.5f);
            colorCurveFilter.setParam(1, shadowHighlight1);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            colorCurveFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float dim = toneMap.get(1609);
        Float vib = toneMap.get(1702);
        boolean hasDim = dim != null && isAboveThreshold(dim, 0.5f);
        boolean hasVib = vib != null && isAboveThreshold(vib, 0.5f);
        // Both settings go into one filter and one draw. The pass runs if either key is away from
        // its threshold.
        if (hasDim) {
            vibranceFilter.setAdjustment(1, dim);
        } else {
            vibranceFilter.setAdjustment(1, 0.5f);
        }
        if (hasVib) {
            vibranceFilter.setAdjustment(0, vib);
        } else {
            vibranceFilter.setAdjustment(0, 0.5f);
        }
        if (hasDim || hasVib) {
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            vibranceFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float sharpness = toneMap.get(1604);
        if (sharpness != null && isAboveThreshold(sharpness, 0.5f)) {
            // A value above 0.5 sharpens. A value below 0.5 blurs with radius (0.5 - sharpness) *
            // 1.6, so 0 gives 0.8 and 0.25 gives 0.4.
            if (sharpness > 0.5f) {
                clarityFilter.setSharpness(sharpness);
                clarityFilter.setImageSize(width, height);
                GlTexture next = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(next);
                clarityFilter.drawQuad(out.getTextureId());
                framebuffer.unbindFramebuffer();
                out.release();
                out = next;
            } else {
                multiPassFilter.setSize(width, height);
                float blurs = (0.5f - sharpness) * 1.6f;
                multiPassFilter.setBlurRadius(blurs);
                int passes = (int) multiPassFilter.getBlurRadius();
                // Runs passes + 1 times, so at least one blur pass always happens. Each pass reads
                // the previous pass's output.
                for (int i = 0; i < passes + 1; i++) {
                    multiPassFilter.setBlurStep(Math.min(i, passes));
                    GlTexture next = framebuffer.createTextureSized(width, height);
                    framebuffer.bindOutput(next);
                    multiPassFilter.drawQuad(out.getTextureId());
                    framebuffer.unbindFramebuffer();
                    out.release();
                    out = next;
                }
            }
        }

        Float brightness = toneMap.get(1600);
        if (brightness != null && isAboveThreshold(brightness, 0.5f)) {
            hueFilter.setBrightness(brightness);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            hueFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float brightnessAlt = toneMap.get(1627);
        if (brightnessAlt != null && isAboveThreshold(brightnessAlt, 0.5f)) {
            hueFilter.setBrightness(brightnessAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            hueFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float film = toneMap.get(1705);
        if (film != null && isAboveThreshold(film, 0f)) {
            GlTexture next = filmFilter.apply(
                    framebuffer,
                    out,
                    film);
            out.release();
            out = next;
        }

        Float tint = toneMap.get(1608);
        if (tint != null && isAboveThreshold(tint, 0.5f)) {
            tintFilter.setSize(width, height);
            tintFilter.setExposure(tint);
            GlTexture next = tintFilter.renderWithFilter(
                    framebuffer,
                    out,
                    GlUtil.cubeVertexBuffer,
                    GlUtil.textureCoordBuffer
            );
            out.release();
            out = next;
        }

        Float prism = toneMap.get(1624);
        if (prism != null && isAboveThreshold(prism, 0f)) {
            vignetteFilter.setRotation(prism * 100f);
            // The radius is held at 0 on every pass; only the rotation follows the stored value.
            vignetteFilter.setRadius(0.0);
            GlTexture next = vignetteFilter.process(framebuffer, out, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            out.release();
            out = next;
        }

        Float vignette = toneMap.get(1625);
        if (vignette != null && isAboveThreshold(vignette, 0.5f)) {
            blurFilter.setVignetteStrength(vignette * 100f);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            blurFilter.drawWithBuffers(out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float lightLeak = toneMap.get(1603);
        if (lightLeak != null && isAboveThreshold(lightLeak, 0.5f)) {
            // skinSmoothFilter renders a second texture from the current image. The light-leak
            // pass then blends the image with that texture at the stored intensity.
            int skinTexId = skinSmoothFilter.renderToTexture(
                    out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer
            );
            lightLeakFilter.setIntensity(lightLeak);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            lightLeakFilter.drawTwoTextures(out.getTextureId(), skinTexId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float lightLeakAlt = toneMap.get(1629);
        if (lightLeakAlt != null && isAboveThreshold(lightLeakAlt, 0.5f)) {
            int skinTexId = skinSmoothFilter.renderToTexture(
                    out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer
            );
            lightLeakFilter.setIntensity(lightLeakAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            lightLeakFilter.drawTwoTextures(out.getTextureId(), skinTexId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        return out;
    }

    /**
     * Keeps the skin-smoothing filter's size in step with the video size. This is skipped while
     * that filter has not been created yet.
     */
    @Override
    public void setSize(int videoWidth, int videoHeight, int previewWidth, int previewHeight) {
        super.setSize(videoWidth, videoHeight, previewWidth, previewHeight);
        if (skinSmoothFilter != null) {
            skinSmoothFilter.setSize(videoWidth, videoHeight);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseFilters();
    }

    /*-------------------------------------*/
    public final void ensureFilters() {
        if (drawer == null) {
            drawer = new ShowFilter();
        }
        if (brightnessFilter == null) {
            brightnessFilter = new ExposureFilter();
        }
        if (highlightFilter == null) {
            highlightFilter = new SaturationFilter();
        }
        if (shadowFilter == null) {
            shadowFilter = new ContrastFilter();
        }
        if (sharpenFilter == null) {
            sharpenFilter = new GrainFilter();
        }
        if (temperatureFilter == null) {
            temperatureFilter = new AmbianceFilter();
        }
        if (colorCurveFilter == null) {
            colorCurveFilter = new ShadowHighlightPass();
        }
        if (vibranceFilter == null) {
            vibranceFilter = new WhiteBalanceFilter();
        }
        if (clarityFilter == null) {
            clarityFilter = new SharpenPass();
        }
        if (hueFilter == null) {
            hueFilter = new BrightnessFilter();
        }
        if (filmFilter == null) {
            filmFilter = new FilterPipeline();
        }
        if (tintFilter == null) {
            tintFilter = new ExposureFilter2();
        }
        if (hazeFilter == null) {
            hazeFilter = new FadeFilter();
        }
        if (vignetteFilter == null) {
            vignetteFilter = new PrismFilter();
        }
        if (blurFilter == null) {
            blurFilter = new VignetteFilter();
        }
        if (glowFilter == null) {
            glowFilter = FilterFactory.getInstance().create("glow");
        }
        if (lightLeakFilter == null) {
            lightLeakFilter = new ToneCurveFilter();
        }
        if (skinSmoothFilter == null) {
            skinSmoothFilter = new DestroyableFilter();
        }
        if (multiPassFilter == null) {
            multiPassFilter = new BlurPass();
        }
        if (selectiveColorFilter == null) {
            selectiveColorFilter = new ToneCurvePipeline();
        }
        framebuffer = GlResources.getTextureManager();
    }

    /**
     * Makes the longer side 700 and keeps the aspect ratio. For example, 1920x1080 gives 700x393
     * and 1080x1920 gives 393x700. An existing texture is kept while its size matches and is
     * redrawn only when the size changes.
     */
    public final void ensureDownsampledTexture(GlTexture sourceTexture, int width, int height) {
        float aspectRatio = (float) width / height;
        int maxSize = 700;
        if (aspectRatio > 1) {
            scaledWidth = maxSize;
            scaledHeight = (int) (scaledWidth / aspectRatio);
        } else {
            scaledHeight = maxSize;
            scaledWidth = (int) (scaledHeight * aspectRatio);
        }
        if (downsampledTexture != null) {
            if (downsampledTexture.getWidth() != scaledWidth || downsampledTexture.getHeight() != scaledHeight) {
                downsampledTexture.release();
                downsampledTexture = null;
            }
        }
        if (downsampledTexture == null) {
            // This extra retain is balanced by the release after the draw, so the caller's
            // reference count ends where it started.
            sourceTexture.retain();

            downsampledTexture = framebuffer.createTextureSized(scaledWidth, scaledHeight);
            framebuffer.bindOutput(downsampledTexture);

            drawer.draw(sourceTexture.getTextureId(), null, null);
            framebuffer.unbindFramebuffer();
            sourceTexture.release();
        }
    }

    /**
     * Despite the name, this returns true whenever value differs from threshold by more than 1e-5
     * in either direction. So only a value sitting at the threshold skips a pass. Most keys use
     * 0.5 as the threshold; fade, grain, glow, film and prism use 0.
     */
    public final boolean isAboveThreshold(float value, float threshold) {
        return Math.abs(value - threshold) > 0.00001f;
    }

    /*-------------------------------------*/
    public void setRoundIndexAsync(int roundIndex) {
        // Sets the index on the worker thread without creating filters, so process relies on
        // ensureFilters having already run.
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    public void updateRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> updateRoundIndex(roundIndex));
    }

    /**
     * Filters are created before the index is set, so on this path process never sees a valid
     * index while filters are missing.
     */
    private void updateRoundIndex(int roundIndex) {
        ensureFilters();
        this.roundIndex = roundIndex;
    }

    /**
     * Set directly on the calling thread, unlike the index setters.
     */
    public void setSelectiveMode(boolean selectiveMode) {
        this.selectiveMode = selectiveMode;
    }

    /**
     * Every field is set to null after it is released, so ensureFilters can rebuild it. The
     * downsampled texture is released too, so the next selective pass draws it again.
     */
    public final void releaseFilters() {
        if (brightnessFilter != null) {
            brightnessFilter.release();
            brightnessFilter = null;
        }
        if (highlightFilter != null) {
            highlightFilter.release();
            highlightFilter = null;
        }
        if (shadowFilter != null) {
            shadowFilter.release();
            shadowFilter = null;
        }
        if (sharpenFilter != null) {
            sharpenFilter.release();
            sharpenFilter = null;
        }
        if (temperatureFilter != null) {
            temperatureFilter.release();
            temperatureFilter = null;
        }
        if (colorCurveFilter != null) {
            colorCurveFilter.release();
            colorCurveFilter = null;
        }
        if (vibranceFilter != null) {
            vibranceFilter.release();
            vibranceFilter = null;
        }
        if (clarityFilter != null) {
            clarityFilter.release();
            clarityFilter = null;
        }
        if (hueFilter != null) {
            hueFilter.release();
            hueFilter = null;
        }
        if (tintFilter != null) {
            tintFilter.release();
            tintFilter = null;
        }
        if (filmFilter != null) {
            filmFilter.release();
            filmFilter = null;
        }
        if (lightLeakFilter != null) {
            lightLeakFilter.release();
            lightLeakFilter = null;
        }
        if (skinSmoothFilter != null) {
            skinSmoothFilter.destroy();
            skinSmoothFilter = null;
        }
        if (multiPassFilter != null) {
            multiPassFilter.release();
            multiPassFilter = null;
        }
        if (selectiveColorFilter != null) {
            selectiveColorFilter.release();
            selectiveColorFilter = null;
        }
        if (hazeFilter != null) {
            hazeFilter.release();
            hazeFilter = null;
        }
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
        if (glowFilter != null) {
            glowFilter.destroy();
            glowFilter = null;
        }

        if (downsampledTexture != null) {
            downsampledTexture.release();
            downsampledTexture = null;
        }
        if (framebuffer != null) {
            framebuffer.releasePool();
            framebuffer = null;
        }
    }
}

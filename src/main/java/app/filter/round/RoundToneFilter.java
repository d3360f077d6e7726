/*
 * Runs one round's stored tone adjustments as a chain of GPU passes. process reads the round's
 * info from the selective or the normal pool, and in selective mode it first applies the latest
 * curve history using a downsampled copy of the frame. It then walks a fixed sequence of menu keys
 * in the tone map, and each key whose value is away from its neutral point draws the current
 * texture into a new one from the texture manager and releases the old one. Every filter must
 * exist before process runs: ensureFilters creates them and is called from updateRoundIndexAsync
 * on the GL thread, and releaseFilters frees them together.
 */
package app.filter.round;

import app.gl.GlResources;
import com.weltetec.xt.model.MenuConst;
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

    /**
     * Supplies every intermediate texture in the chain; releaseFilters returns its pool.
     */
    public TextureManager framebuffer;
    public ShowFilter drawer;

    //影调
    public ExposureFilter exposureFilter;
    public ContrastFilter contrastFilter;
    public GrainFilter grainFilter;
    public SaturationFilter saturationFilter;
    public AmbianceFilter ambianceFilter;
    public ShadowHighlightPass shadowHighlightFilter;
    public WhiteBalanceFilter whiteBalanceFilter;
    public SharpenPass sharpenFilter;
    public BrightnessFilter brightnessFilter;
    public ExposureFilter2 structureFilter;
    public FilterPipeline clarityFilter;
    public FadeFilter fadeFilter;
    public PrismFilter prismFilter;
    public VignetteFilter vignetteFilter;
    /**
     * Built by FilterFactory under the name "glow" rather than constructed directly; destroyed
     * rather than released.
     */
    public BaseGlFilter glowFilter;  //光晕
    public ToneCurveFilter vibranceFilter;
    public DestroyableFilter skinSmoothFilter;
    public BlurPass multiPassFilter;  //分多次的高斯模糊
    public ToneCurvePipeline selectiveColorFilter;

    /**
     * While this is negative, process returns the input without touching any filter.
     */
    public int roundIndex = -1;

    /**
     * A small copy of the frame, used as the input of the selective curve pipeline. It is rebuilt
     * only when its target size changes.
     */
    public GlTexture downsampledTexture;
    public int scaledWidth;
    public int scaledHeight;

    /**
     * Switches process between the selective-info pool with its curve history and the plain
     * tone-info pool.
     */
    public boolean selectiveMode = false;

    public RoundToneFilter(RenderContext renderContext) {
        super(renderContext);
    }

    @Override
    public GlTexture process(GlTexture textureInfo, int width, int height) {
        // Retaining first means every branch can release out uniformly before replacing it, and
        // the caller receives a reference it owns.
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
            // Only the last history entry counts; earlier entries are ignored for drawing.
            List<EditHistory> histories = roundToneInfo.getSelectivePointsInfoList();
            EditHistory latestCurve = null;
            if (histories != null && !histories.isEmpty()) {
                latestCurve = histories.get(histories.size() - 1);
            }
            //应用选择性曲线 在一开始应用
            if (latestCurve != null && !latestCurve.items.isEmpty() && latestCurve.hasAdjusted()) {
                // The pipeline receives the small copy as its input texture while still knowing
                // the full frame size, and it draws through the shared texture manager.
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

        // A key missing from this map skips its pass entirely.
        final ConcurrentHashMap<Integer, Float> toneMap = roundToneInfo.getToneProgress();

        Float exposure = toneMap.get(MenuConst.MENU_TONE_EXPOSURE);
        // The value is compared with its neutral point of 0.5; a value within 1e-5 of it leaves
        // the texture untouched.
        if (exposure != null && isAboveThreshold(exposure, 0.5f)) {
            exposureFilter.setExposure(exposure);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            exposureFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float exposureAlt = toneMap.get(MenuConst.MENU_TONE_ONE_KEY_EXPOSURE);
        if (exposureAlt != null && isAboveThreshold(exposureAlt, 0.5f)) {
            // exposureFilter is shared with the block above. The value is set just before each
            // draw, so the two keys never mix, and when both keys are set both passes run.
            exposureFilter.setExposure(exposureAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            exposureFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float saturation = toneMap.get(MenuConst.MENU_TONE_SATURATION);
        // The same create, bind, draw, unbind and release steps repeat for every single-shader
        // pass below, so each pass reads the previous pass's output.
        if (saturation != null && isAboveThreshold(saturation, 0.5f)) {
            saturationFilter.setSaturation(saturation);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            saturationFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float fade = toneMap.get(MenuConst.MENU_TONE_FADE);
        // Fade is neutral at 0 and is scaled by 100 before use, so a stored 0.3 becomes 30.
        if (fade != null && isAboveThreshold(fade, 0f)) {
            fadeFilter.setStrength(fade * 100f);
            // FadeFilter allocates its output through the texture manager itself, so no target
            // texture is created here.
            GlTexture next = fadeFilter.process(framebuffer, out, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            out.release();
            out = next;
        }

        Float contrast = toneMap.get(MenuConst.MENU_TONE_CONTRAST);
        if (contrast != null && isAboveThreshold(contrast, 0.5f)) {
            contrastFilter.setContrast(contrast);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            contrastFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        // As with exposure, the one-key contrast value runs as a second pass over the
        // already-contrasted image when both keys are set.
        Float contrastAlt = toneMap.get(MenuConst.MENU_TONE_ONE_KEY_CONTRAST);
        if (contrastAlt != null && isAboveThreshold(contrastAlt, 0.5f)) {
            contrastFilter.setContrast(contrastAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            contrastFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float grain = toneMap.get(MenuConst.MENU_TONE_GRAIN);
        // Grain is neutral at 0 and also needs the frame size before it draws.
        if (grain != null && isAboveThreshold(grain, 0f)) {
            grainFilter.setGrain(grain);
            grainFilter.setFrameSize(width, height);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            grainFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float ambiance = toneMap.get(MenuConst.MENU_TONE_AMBIANCE);
        if (ambiance != null && isAboveThreshold(ambiance, 0.5f)) {
            ambianceFilter.setAmbiance(ambiance);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            ambianceFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float glow = toneMap.get(MenuConst.MENU_TONE_GLOW);
        if (glow != null && isAboveThreshold(glow, 0f)) {
            // The glow filter takes the texture manager through FilterCache, so it is set
            // immediately before drawing.
            FilterCache.setGlContext(framebuffer);
            glowFilter.setParams(new float[]{glow});
            GlTexture next = framebuffer.createTextureSized(width, height);
            glowFilter.drawToTarget(out, next);
            out.release();
            out = next;
        }

        Float highlight = toneMap.get(MenuConst.MENU_TONE_HIGHLIGHT);
        // Highlight and shadow share one pass: parameter 0 is highlight and parameter 1 is shadow.
        // Each block sets the other parameter to neutral 0.5, so highlight 0.7 and shadow 0.3 run
        // two passes, with (0.7, 0.5) and then (0.5, 0.3).
        if (highlight != null && isAboveThreshold(highlight, 0.5f)) {
            shadowHighlightFilter.setParam(0, highlight);
            shadowHighlightFilter.setParam(1, 0.5f);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            shadowHighlightFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float shadow = toneMap.get(MenuConst.MENU_TONE_SHADOW);
        if (shadow != null && isAboveThreshold(shadow, 0.5f)) {
            shadowHighlightFilter.setParam(0, 0.5f);
            shadowHighlightFilter.setParam(1, shadow);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            shadowHighlightFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        // Temperature and hue are folded into a single white-balance draw. Both adjustments are
        // written on every frame, with neutral 0.5 for a missing or neutral key, so a value from
        // an earlier frame never carries over.
        Float temperature = toneMap.get(MenuConst.MENU_TONE_TEMP);
        Float hue = toneMap.get(MenuConst.MENU_TONE_HUE);
        boolean hasTemperature = temperature != null && isAboveThreshold(temperature, 0.5f);
        boolean hasHue = hue != null && isAboveThreshold(hue, 0.5f);
        if (hasTemperature) {
            whiteBalanceFilter.setAdjustment(1, temperature);
        } else {
            whiteBalanceFilter.setAdjustment(1, 0.5f);
        }
        if (hasHue) {
            whiteBalanceFilter.setAdjustment(0, hue);
        } else {
            whiteBalanceFilter.setAdjustment(0, 0.5f);
        }
        // The draw happens when either key is active; for example, temperature 0.6 with no hue
        // draws with hue 0.5.
        if (hasTemperature || hasHue) {
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            whiteBalanceFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float sharpness = toneMap.get(MenuConst.MENU_TONE_SHARPEN);
        // Values above 0.5 sharpen and values below 0.5 blur. The radius grows as the value falls:
        // 0.4 gives 0.16 and 0 gives 0.8.
        if (sharpness != null && isAboveThreshold(sharpness, 0.5f)) {
            if (sharpness > 0.5f) {
                sharpenFilter.setSharpness(sharpness);
                sharpenFilter.setImageSize(width, height);
                GlTexture next = framebuffer.createTextureSized(width, height);
                framebuffer.bindOutput(next);
                sharpenFilter.drawQuad(out.getTextureId());
                framebuffer.unbindFramebuffer();
                out.release();
                out = next;
            } else {
                multiPassFilter.setSize(width, height);
                float blurs = (0.5f - sharpness) * 1.6f;
                multiPassFilter.setBlurRadius(blurs);
                // The radius read back from the blur pass, truncated, sets how many extra passes
                // run. Each iteration blurs the previous iteration's output with step i.
                int passes = (int) multiPassFilter.getBlurRadius();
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

        Float brightness = toneMap.get(MenuConst.MENU_TONE_BRIGHTNESS);
        if (brightness != null && isAboveThreshold(brightness, 0.5f)) {
            brightnessFilter.setBrightness(brightness);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            brightnessFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        // The one-key brightness value runs as its own pass after the plain brightness pass.
        Float brightnessAlt = toneMap.get(MenuConst.MENU_TONE_ONE_KEY_BRIGHTNESS);
        if (brightnessAlt != null && isAboveThreshold(brightnessAlt, 0.5f)) {
            brightnessFilter.setBrightness(brightnessAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            brightnessFilter.drawQuad(out.getTextureId());
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float clarity = toneMap.get(MenuConst.MENU_TONE_CLARITY);
        if (clarity != null && isAboveThreshold(clarity, 0f)) {
            // The clarity pipeline draws through the texture manager and returns its own new
            // texture, which replaces out like any other pass.
            GlTexture next = clarityFilter.apply(
                    framebuffer,
                    out,
                    clarity);
            out.release();
            out = next;
        }

        Float structure = toneMap.get(MenuConst.MENU_TONE_STRUCTURE);
        if (structure != null && isAboveThreshold(structure, 0.5f)) {
            // Needs the frame size and the value before renderWithFilter allocates its output
            // through the texture manager.
            structureFilter.setSize(width, height);
            structureFilter.setExposure(structure);
            GlTexture next = structureFilter.renderWithFilter(
                    framebuffer,
                    out,
                    GlUtil.cubeVertexBuffer,
                    GlUtil.textureCoordBuffer
            );
            out.release();
            out = next;
        }

        Float prism = toneMap.get(MenuConst.MENU_TONE_DISPERSION);
        if (prism != null && isAboveThreshold(prism, 0f)) {
            // The dispersion value is scaled by 100 for rotation, and the radius is pinned to 0.
            prismFilter.setRotation(prism * 100f);
            prismFilter.setRadius(0.0);
            GlTexture next = prismFilter.process(framebuffer, out, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            out.release();
            out = next;
        }

        Float vignette = toneMap.get(MenuConst.MENU_TONE_VIGNETTE);
        if (vignette != null && isAboveThreshold(vignette, 0.5f)) {
            // The vignette value is also scaled by 100, so 0.8 reaches the filter as 80.
            vignetteFilter.setVignetteStrength(vignette * 100f);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            vignetteFilter.drawWithBuffers(out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float vibrance = toneMap.get(MenuConst.MENU_TONE_VIBRANCE);
        if (vibrance != null && isAboveThreshold(vibrance, 0.5f)) {
            // skinSmoothFilter renders a second texture from the current image. The vibrance
            // pass then blends the image with that texture at the stored intensity.
            int skinTexId = skinSmoothFilter.renderToTexture(
                    out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer
            );
            vibranceFilter.setIntensity(vibrance);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            vibranceFilter.drawTwoTextures(out.getTextureId(), skinTexId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        Float vibranceAlt = toneMap.get(MenuConst.MENU_TONE_ONE_KEY_VIBRANCE);
        // Repeats the two-texture vibrance pass for the one-key value, working on the image that
        // the plain vibrance pass already produced.
        if (vibranceAlt != null && isAboveThreshold(vibranceAlt, 0.5f)) {
            int skinTexId = skinSmoothFilter.renderToTexture(
                    out.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer
            );
            vibranceFilter.setIntensity(vibranceAlt);
            GlTexture next = framebuffer.createTextureSized(width, height);
            framebuffer.bindOutput(next);
            vibranceFilter.drawTwoTextures(out.getTextureId(), skinTexId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            framebuffer.unbindFramebuffer();
            out.release();
            out = next;
        }

        return out;
    }

    @Override
    public void setSize(int videoWidth, int videoHeight, int previewWidth, int previewHeight) {
        // Forwards only the video size, and only once ensureFilters has created the skin-smoothing
        // filter.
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
        // Safe to call repeatedly: each missing filter is created and existing ones are kept. The
        // texture manager is fetched again on every call.
        if (drawer == null) {
            drawer = new ShowFilter();
        }
        if (exposureFilter == null) {
            exposureFilter = new ExposureFilter();
        }
        if (saturationFilter == null) {
            saturationFilter = new SaturationFilter();
        }
        if (contrastFilter == null) {
            contrastFilter = new ContrastFilter();
        }
        if (grainFilter == null) {
            grainFilter = new GrainFilter();
        }
        if (ambianceFilter == null) {
            ambianceFilter = new AmbianceFilter();
        }
        if (shadowHighlightFilter == null) {
            shadowHighlightFilter = new ShadowHighlightPass();
        }
        if (whiteBalanceFilter == null) {
            whiteBalanceFilter = new WhiteBalanceFilter();
        }
        if (sharpenFilter == null) {
            sharpenFilter = new SharpenPass();
        }
        if (brightnessFilter == null) {
            brightnessFilter = new BrightnessFilter();
        }
        if (clarityFilter == null) {
            clarityFilter = new FilterPipeline();
        }
        if (structureFilter == null) {
            structureFilter = new ExposureFilter2();
        }
        if (fadeFilter == null) {
            fadeFilter = new FadeFilter();
        }
        if (prismFilter == null) {
            prismFilter = new PrismFilter();
        }
        if (vignetteFilter == null) {
            vignetteFilter = new VignetteFilter();
        }
        if (glowFilter == null) {
            glowFilter = FilterFactory.getInstance().create("glow");
        }
        if (vibranceFilter == null) {
            vibranceFilter = new ToneCurveFilter();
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

    public final void ensureDownsampledTexture(GlTexture sourceTexture, int width, int height) {
        // Puts 700 on the longer side and keeps the aspect ratio. For example, 1920x1080 gives
        // 700x393, and 1080x1920 gives 393x700.
        float aspectRatio = (float) width / height;
        int maxSize = 700;
        if (aspectRatio > 1) {
            scaledWidth = maxSize;
            scaledHeight = (int) (scaledWidth / aspectRatio);
        } else {
            scaledHeight = maxSize;
            scaledWidth = (int) (scaledHeight * aspectRatio);
        }
        // When the size is unchanged, the existing copy is reused as it is and is not redrawn from
        // the new source.
        if (downsampledTexture != null) {
            if (downsampledTexture.getWidth() != scaledWidth || downsampledTexture.getHeight() != scaledHeight) {
                downsampledTexture.release();
                downsampledTexture = null;
            }
        }
        if (downsampledTexture == null) {
            // The source is retained for the duration of the draw and released right after,
            // leaving its count as it was.
            sourceTexture.retain();

            downsampledTexture = framebuffer.createTextureSized(scaledWidth, scaledHeight);
            framebuffer.bindOutput(downsampledTexture);

            // Draws with null matrices, scaling the whole source into the smaller target.
            drawer.draw(sourceTexture.getTextureId(), null, null);
            framebuffer.unbindFramebuffer();
            sourceTexture.release();
        }
    }

    /**
     * Despite the name, this returns true whenever value differs from threshold by more than 1e-5
     * in either direction. So only a value sitting at the threshold skips a pass. Most keys use
     * 0.5 as the threshold; fade, grain, glow, clarity and prism use 0.
     */
    public final boolean isAboveThreshold(float value, float threshold) {
        return Math.abs(value - threshold) > 0.00001f;
    }

    /*-------------------------------------*/
    public void setRoundIndexAsync(int roundIndex) {
        // Only sets the index from the worker queue; it does not create filters.
        postToWorker(() -> setRoundIndex(roundIndex));
    }

    private void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    public void updateRoundIndexAsync(int roundIndex) {
        postToGlThread(() -> updateRoundIndex(roundIndex));
    }

    private void updateRoundIndex(int roundIndex) {
        // Filters are created on the GL thread before the index is set, so a frame that sees the
        // new index finds them ready.
        ensureFilters();
        this.roundIndex = roundIndex;
    }

    public void setSelectiveMode(boolean selectiveMode) {
        this.selectiveMode = selectiveMode;
    }

    /**
     * Frees each filter field it names, the downsampled copy and the texture pool, and nulls those
     * fields so ensureFilters can rebuild them. The glow and skin-smoothing filters are destroyed
     * rather than released.
     */
    public final void releaseFilters() {
        if (exposureFilter != null) {
            exposureFilter.release();
            exposureFilter = null;
        }
        if (saturationFilter != null) {
            saturationFilter.release();
            saturationFilter = null;
        }
        if (contrastFilter != null) {
            contrastFilter.release();
            contrastFilter = null;
        }
        if (grainFilter != null) {
            grainFilter.release();
            grainFilter = null;
        }
        if (ambianceFilter != null) {
            ambianceFilter.release();
            ambianceFilter = null;
        }
        if (shadowHighlightFilter != null) {
            shadowHighlightFilter.release();
            shadowHighlightFilter = null;
        }
        if (whiteBalanceFilter != null) {
            whiteBalanceFilter.release();
            whiteBalanceFilter = null;
        }
        if (sharpenFilter != null) {
            sharpenFilter.release();
            sharpenFilter = null;
        }
        if (brightnessFilter != null) {
            brightnessFilter.release();
            brightnessFilter = null;
        }
        if (structureFilter != null) {
            structureFilter.release();
            structureFilter = null;
        }
        if (clarityFilter != null) {
            clarityFilter.release();
            clarityFilter = null;
        }
        if (vibranceFilter != null) {
            vibranceFilter.release();
            vibranceFilter = null;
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
        if (fadeFilter != null) {
            fadeFilter.release();
            fadeFilter = null;
        }
        if (prismFilter != null) {
            prismFilter.release();
            prismFilter = null;
        }
        if (vignetteFilter != null) {
            vignetteFilter.release();
            vignetteFilter = null;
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

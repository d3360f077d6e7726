/*
 * Applies per-segment tone adjustments to a video frame texture as a chain of GPU filter passes.
 * On each frame, process asks SegmentPool for the tone edits active at timeUs and runs
 * applyToneProgress once per edit. Each run reads float values from a keyed map and draws one pass
 * for every value not at its neutral point. The filters and the texture manager are built lazily
 * by initEffects, which runs on the GL thread when the effect is enabled, and are freed by
 * releaseResources on release. Each pass renders into a fresh texture and recycles the previous
 * one, so only the latest result is held.
 */
package app.render.effect;

import app.gl.GlResources;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.ToneEditInfo;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.beauty.effect.DirectionalBlurFilter;
import app.filter.effect2.BaseGlFilter;
import app.filter.effect2.FilterCache;
import app.filter.effect2.FilterFactory;
import filter.render.pass.AmbianceFilter;
import filter.render.pass.BlurPass;
import filter.render.pass.BrightnessFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.ExposureFilter2;
import filter.render.pass.FadeFilter;
import filter.render.pass.GrainFilter;
import filter.render.pass.PrismFilter;
import filter.render.pass.SaturationFilter;
import filter.render.pass.ShadowHighlightPass;
import filter.render.pass.SharpenPass;
import filter.render.pass.ToneCurveFilter;
import filter.render.pass.VignetteFilter;
import filter.render.pass.WhiteBalanceFilter;
import app.render.pipeline.RenderContext;

import java.util.ArrayList;
import java.util.List;

public class ToneEditEffect extends EditDrawerBase {

    /**
     * Each field holds the filter type it is declared with, whatever its name, and
     * applyToneProgress calls the setters of that declared type. All of them are null until
     * initEffects runs and null again after releaseResources.
     */
    public ExposureFilter levelsFx;
    public SaturationFilter brightnessFx;
    public ContrastFilter contrastFx;
    public GrainFilter exposureFx;
    public AmbianceFilter sharpenFx;
    public ShadowHighlightPass whiteBalanceFx;
    public WhiteBalanceFilter shadowsFx;
    public SharpenPass highlightsFx;
    public BrightnessFilter curvesFx;
    public ToneCurveFilter tintFx;
    public DirectionalBlurFilter blurKernel;
    public BlurPass fadeFx;
    public ExposureFilter2 skinFx;
    public FadeFilter hslAdjuster;
    public PrismFilter vignetteFx;
    public VignetteFilter grainFx;
    /**
     * Obtained from FilterFactory by name rather than by a constructor, and freed with destroy
     * instead of release.
     */
    public BaseGlFilter glowPass;
    /**
     * Allocates every intermediate texture and binds the output framebuffers. It is assigned by
     * initEffects, so it is null until then.
     */
    public TextureManager pipeline;
    /**
     * Both flags are written only from runnables posted to the GL thread. process draws only when
     * enabled is true and bypassed is false.
     */
    public boolean enabled;
    public boolean bypassed;

    /**
     * Reused on every frame as the output list for SegmentPool.getToneEditInfo, so no new list is
     * allocated per frame.
     */
    public final List<ToneEditInfo> toneEditInfos = new ArrayList<>(5);

    public ToneEditEffect(RenderContext renderContext) {
        super(renderContext);
    }

    /**
     * Defers the change through postToGlThread, so the filters are built and the flag flips on
     * that thread rather than on the caller's.
     */
    public void setEnabledLater(boolean value) {
        postToGlThread(() -> setEnabled(value));
    }

    private void setEnabled(boolean value) {
        // The filters are created before enabled becomes true, so process never sees the flag set
        // while they are still null. Disabling leaves the filters allocated until onRelease.
        if (value) {
            initEffects();
        }
        this.enabled = value;
    }

    public void setBypassedLater(boolean value) {
        postToGlThread(() -> setBypassed(value));
    }

    private void setBypassed(boolean value) {
        this.bypassed = value;
    }

    @Override
    public GlTexture process(GlTexture in, int width, int height) {
        // The input is retained so the caller can recycle the result the same way whether or not
        // any pass ran. When the effect is disabled or bypassed, the retained input itself is
        // returned.
        GlTexture current = in.retain();
        if (!bypassed && enabled) {
            // Fills toneEditInfos with the edits that apply at the current timeUs.
            SegmentPool.getInstance().getToneEditInfo(toneEditInfos, timeUs);
            // With no active edits, the retained input goes back unchanged.
            if (toneEditInfos.isEmpty()) return current;
            // Edits are applied in list order, and each one starts from the previous edit's
            // output. For example, two edits mean two full runs of applyToneProgress, and the
            // intermediate result is recycled after the second run consumes it.
            for (ToneEditInfo toneEdit : toneEditInfos) {
                GlTexture next = applyToneProgress(current, toneEdit, width, height);
                current.recycle();
                current = next;
            }
        }
        return current;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // The base class releases first, then every filter is freed and nulled.
        releaseResources();
    }

    /**
     * Runs one edit's passes in a fixed order. Each block reads one key from info.toneProgress. A
     * missing key, or a value within 0.00001 of its neutral, skips that pass. The neutral is 0.0
     * for keys 1623, 1700, 1626 and 1624, and 0.5 for every other key. initEffects must have run
     * first. The returned texture must be recycled by the caller, and source stays the caller's.
     */
    public final GlTexture applyToneProgress(GlTexture source, ToneEditInfo info, int width, int height) {
        // Retained so that recycling current after the first pass does not drop the caller's hold
        // on source.
        GlTexture current = source.retain();
        Float exposureVal = info.toneProgress.get(1701);
        // Typical pass: allocate a full-size target, bind it, draw current's texture into it,
        // unbind, then recycle current and move on with the new texture.
        if (exposureVal != null && isDifferent(exposureVal, 0.5f)) {
            levelsFx.setExposure(exposureVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            levelsFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        // Key 1630 drives the same levelsFx as key 1701. Each key gets its own pass, so when both
        // are set they apply one after the other.
        Float gammaVal = info.toneProgress.get(1630);
        if (gammaVal != null && isDifferent(gammaVal, 0.5f)) {
            levelsFx.setExposure(gammaVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            levelsFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float vibranceVal = info.toneProgress.get(1602);
        if (vibranceVal != null && isDifferent(vibranceVal, 0.5f)) {
            brightnessFx.setSaturation(vibranceVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            brightnessFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float hslVal = info.toneProgress.get(1623);
        // The value is scaled by 100, so 0.25 becomes 25. hslAdjuster.process allocates its own
        // output, so no target is created here.
        if (hslVal != null && isDifferent(hslVal, 0.0f)) {
            hslAdjuster.setStrength(hslVal * 100.0f);
            GlTexture next = hslAdjuster.process(pipeline, current, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            current.recycle();
            current = next;
        }
        Float sharpnessVal = info.toneProgress.get(1601);
        if (sharpnessVal != null && isDifferent(sharpnessVal, 0.5f)) {
            contrastFx.setContrast(sharpnessVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            contrastFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float clarityVal = info.toneProgress.get(1628);
        // Key 1628 reuses contrastFx with its own pass, following any pass for key 1601.
        if (clarityVal != null && isDifferent(clarityVal, 0.5f)) {
            contrastFx.setContrast(clarityVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            contrastFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float filmGrainVal = info.toneProgress.get(1700);
        if (filmGrainVal != null && isDifferent(filmGrainVal, 0.0f)) {
            exposureFx.setGrain(filmGrainVal);
            // The frame size is set on every call, so the pass follows the current width and
            // height.
            exposureFx.setFrameSize(width, height);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            exposureFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float dehazeVal = info.toneProgress.get(1605);
        if (dehazeVal != null && isDifferent(dehazeVal, 0.5f)) {
            sharpenFx.setAmbiance(dehazeVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            sharpenFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float diffuseGlowVal = info.toneProgress.get(1626);
        if (diffuseGlowVal != null && isDifferent(diffuseGlowVal, 0.0f)) {
            // glowPass draws through drawToTarget, so no output is bound here. FilterCache is
            // handed the pipeline just before the draw.
            FilterCache.setGlContext(pipeline);
            glowPass.setParams(new float[]{diffuseGlowVal});
            GlTexture next = pipeline.createTextureSized(width, height);
            glowPass.drawToTarget(current, next);
            current.recycle();
            current = next;
        }
        Float temperatureVal = info.toneProgress.get(1606);
        if (temperatureVal != null && isDifferent(temperatureVal, 0.5f)) {
            // The temperature pass holds param 1 at 0.5, and the tint pass below holds param 0 at
            // 0.5. Each pass therefore moves only one param, and setting both keys costs two
            // passes.
            whiteBalanceFx.setParam(0, temperatureVal);
            whiteBalanceFx.setParam(1, 0.5f);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            whiteBalanceFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float tintVal = info.toneProgress.get(1607);
        if (tintVal != null && isDifferent(tintVal, 0.5f)) {
            whiteBalanceFx.setParam(0, 0.5f);
            whiteBalanceFx.setParam(1, tintVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            whiteBalanceFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        // Key 1609 feeds adjustment 1 and key 1702 feeds adjustment 0.
        Float highlightsVal = info.toneProgress.get(1609);
        Float shadowsVal = info.toneProgress.get(1702);
        boolean changeHighlights = highlightsVal != null && isDifferent(highlightsVal, 0.5f);
        boolean changeShadows = shadowsVal != null && isDifferent(shadowsVal, 0.5f);
        // Highlights and shadows share one pass. A channel whose key is absent or neutral is set
        // back to neutral, so no earlier value stays in it.
        shadowsFx.setAdjustment(1, changeHighlights ? highlightsVal : 0.5f);
        shadowsFx.setAdjustment(0, changeShadows ? shadowsVal : 0.5f);
        // A single pass serves both channels whenever either one differs from neutral.
        if (changeHighlights || changeShadows) {
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            shadowsFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        // Above 0.5 the value sharpens through highlightsFx in one pass. Below 0.5 it blurs
        // through fadeFx in several passes, for example blurVal 0.25 takes the blur branch.
        Float blurVal = info.toneProgress.get(1604);
        if (blurVal != null && isDifferent(blurVal, 0.5f)) {
            if (blurVal > 0.5f) {
                highlightsFx.setSharpness(blurVal);
                highlightsFx.setImageSize(width, height);
                GlTexture next = pipeline.createTextureSized(width, height);
                pipeline.bindOutput(next);
                highlightsFx.drawQuad(current.getTextureId());
                pipeline.unbindFramebuffer();
                current.recycle();
                current = next;
            } else {
                fadeFx.setSize(width, height);
                // The radius grows as blurVal falls below 0.5. For example, 0.25 gives 0.4 and 0.0
                // gives 0.8.
                float radius = (0.5f - blurVal) * 1.6f;
                fadeFx.setBlurRadius(radius);
                // One pass per radius step, the last step repeated once more
                int maxStep = (int) fadeFx.getBlurRadius();
                // Runs steps 0 through maxStep, which is maxStep + 1 passes, and step never
                // exceeds maxStep. If getBlurRadius returns the value just set, 0.8 truncates to
                // maxStep 0 and gives one pass. A read-back of 2.4 gives steps 0, 1 and 2.
                for (int step = 0; step < maxStep + 1; ++step) {
                    fadeFx.setBlurStep(Math.min(step, maxStep));
                    GlTexture next = pipeline.createTextureSized(width, height);
                    pipeline.bindOutput(next);
                    fadeFx.drawQuad(current.getTextureId());
                    pipeline.unbindFramebuffer();
                    current.recycle();
                    current = next;
                }
            }
        }
        Float lightnessVal = info.toneProgress.get(1600);
        if (lightnessVal != null && isDifferent(lightnessVal, 0.5f)) {
            curvesFx.setBrightness(lightnessVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            curvesFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float vintageVal = info.toneProgress.get(1627);
        // Key 1627 reuses curvesFx with a separate pass after any pass for key 1600.
        if (vintageVal != null && isDifferent(vintageVal, 0.5f)) {
            curvesFx.setBrightness(vintageVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            curvesFx.drawQuad(current.getTextureId());
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float beautifyVal = info.toneProgress.get(1608);
        if (beautifyVal != null && isDifferent(beautifyVal, 0.5f)) {
            skinFx.setSize(width, height);
            skinFx.setExposure(beautifyVal);
            // renderWithFilter returns its own output texture, so none is allocated here.
            GlTexture next = skinFx.renderWithFilter(pipeline, current, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            current.recycle();
            current = next;
        }
        Float fisheyeVal = info.toneProgress.get(1624);
        if (fisheyeVal != null && isDifferent(fisheyeVal, 0.0f)) {
            // The rotation is scaled by 100 and the radius is fixed at 0. process allocates its
            // own output texture.
            vignetteFx.setRotation(fisheyeVal * 100.0f);
            vignetteFx.setRadius(0.0);
            GlTexture next = vignetteFx.process(pipeline, current, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            current.recycle();
            current = next;
        }
        Float toneCurveVal = info.toneProgress.get(1625);
        if (toneCurveVal != null && isDifferent(toneCurveVal, 0.5f)) {
            // The value is scaled by 100, for example 0.7 becomes 70. The draw passes the shared
            // quad buffers explicitly.
            grainFx.setVignetteStrength(toneCurveVal * 100.0f);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            grainFx.drawWithBuffers(current.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            pipeline.unbindFramebuffer();
            current.recycle();
            current = next;
        }
        Float glowVal = info.toneProgress.get(1603);
        if (glowVal != null && isDifferent(glowVal, 0.5f)) {
            // Blurs a copy of the frame at 0.6 scale, so 1080x1920 becomes 648x1152. tintFx then
            // combines the sharp and blurred textures at full size, and the blurred copy is
            // recycled after the draw.
            int w2 = (int) (width * 0.6f);
            int h2 = (int) (height * 0.6f);
            GlTexture blurred = blur(current, w2, h2, 1.0f);
            tintFx.setIntensity(glowVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            tintFx.drawTwoTextures(current.getTextureId(), blurred.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            pipeline.unbindFramebuffer();
            current.recycle();
            blurred.recycle();
            current = next;
        }
        Float bloomVal = info.toneProgress.get(1629);
        // Key 1629 repeats the same downscaled-blur and combine steps on tintFx with its own
        // value.
        if (bloomVal != null && isDifferent(bloomVal, 0.5f)) {
            int w2 = (int) (width * 0.6f);
            int h2 = (int) (height * 0.6f);
            GlTexture blurred = blur(current, w2, h2, 1.0f);
            tintFx.setIntensity(bloomVal);
            GlTexture next = pipeline.createTextureSized(width, height);
            pipeline.bindOutput(next);
            tintFx.drawTwoTextures(current.getTextureId(), blurred.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            pipeline.unbindFramebuffer();
            current.recycle();
            blurred.recycle();
            current = next;
        }
        return current;
    }

    /**
     * Each filter is nulled after it is freed, so a second call does nothing and a later
     * initEffects rebuilds it. pipeline is left assigned.
     */
    public final void releaseResources() {
        if (levelsFx != null) {
            levelsFx.release();
            levelsFx = null;
        }
        if (brightnessFx != null) {
            brightnessFx.release();
            brightnessFx = null;
        }
        if (contrastFx != null) {
            contrastFx.release();
            contrastFx = null;
        }
        if (exposureFx != null) {
            exposureFx.release();
            exposureFx = null;
        }
        if (sharpenFx != null) {
            sharpenFx.release();
            sharpenFx = null;
        }
        if (whiteBalanceFx != null) {
            whiteBalanceFx.release();
            whiteBalanceFx = null;
        }
        if (shadowsFx != null) {
            shadowsFx.release();
            shadowsFx = null;
        }
        if (highlightsFx != null) {
            highlightsFx.release();
            highlightsFx = null;
        }
        if (curvesFx != null) {
            curvesFx.release();
            curvesFx = null;
        }
        if (tintFx != null) {
            tintFx.release();
            tintFx = null;
        }
        if (blurKernel != null) {
            blurKernel.release();
            blurKernel = null;
        }
        if (fadeFx != null) {
            fadeFx.release();
            fadeFx = null;
        }
        if (skinFx != null) {
            skinFx.onDestroy();
            skinFx = null;
        }
        if (hslAdjuster != null) {
            hslAdjuster.release();
            hslAdjuster = null;
        }
        if (vignetteFx != null) {
            vignetteFx.release();
            vignetteFx = null;
        }
        if (grainFx != null) {
            grainFx.release();
            grainFx = null;
        }
        if (glowPass != null) {
            glowPass.destroy();
            glowPass = null;
        }
    }

    // Two-pass blur at the given size: vertical pass, then horizontal pass
    public final GlTexture blur(GlTexture source, int width, int height, float radius) {
        // Each offset is radius divided by the target size in pixels. Radius 1.0 at height 1152
        // steps 1/1152 in texture coordinates, which is one texel at the target size. tempA is
        // released once tempB is drawn, and the caller owns and must recycle tempB.
        GlTexture tempA = pipeline.createTextureSized(width, height);
        GlTexture tempB = pipeline.createTextureSized(width, height);
        pipeline.bindOutput(tempA);
        blurKernel.applyBlurPass(source.getTextureId(), 0.0f, radius / (float) height);
        pipeline.unbindFramebuffer();
        pipeline.bindOutput(tempB);
        blurKernel.applyBlurPass(tempA.getTextureId(), radius / (float) width, 0.0f);
        pipeline.unbindFramebuffer();
        pipeline.releaseTexture(tempA);
        return tempB;
    }

    /**
     * Creates only the filters that are missing, so enabling again reuses existing ones. pipeline
     * is fetched again on every call.
     */
    public final void initEffects() {
        if (levelsFx == null) {
            levelsFx = new ExposureFilter();
        }
        if (brightnessFx == null) {
            brightnessFx = new SaturationFilter();
        }
        if (contrastFx == null) {
            contrastFx = new ContrastFilter();
        }
        if (exposureFx == null) {
            exposureFx = new GrainFilter();
        }
        if (sharpenFx == null) {
            sharpenFx = new AmbianceFilter();
        }
        if (whiteBalanceFx == null) {
            whiteBalanceFx = new ShadowHighlightPass();
        }
        if (shadowsFx == null) {
            shadowsFx = new WhiteBalanceFilter();
        }
        if (highlightsFx == null) {
            highlightsFx = new SharpenPass();
        }
        if (curvesFx == null) {
            curvesFx = new BrightnessFilter();
        }
        if (tintFx == null) {
            tintFx = new ToneCurveFilter();
        }
        if (blurKernel == null) {
            blurKernel = new DirectionalBlurFilter();
        }
        if (fadeFx == null) {
            fadeFx = new BlurPass();
        }
        if (skinFx == null) {
            skinFx = new ExposureFilter2();
        }
        if (hslAdjuster == null) {
            hslAdjuster = new FadeFilter();
        }
        if (vignetteFx == null) {
            vignetteFx = new PrismFilter();
        }
        if (grainFx == null) {
            grainFx = new VignetteFilter();
        }
        if (glowPass == null) {
            glowPass = FilterFactory.getInstance().create("glow");
        }
        pipeline = GlResources.getTextureManager();
    }

    public final boolean isDifferent(float a, float b) {
        // An absolute tolerance: 0.500005 counts as equal to 0.5, while 0.5001 counts as
        // different.
        return Math.abs(a - b) > 0.00001f;
    }
}

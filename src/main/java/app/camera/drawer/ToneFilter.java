/*
 * Applies a fixed sequence of color adjustment passes to a frame. Each pass is driven by one entry
 * of a ToneInfo progress map and is skipped while that entry sits at the neutral 0.5. The pass
 * objects come from the shared FilterPoolManager: enabling calls ensureInitialized, which takes
 * the pass manager for intermediate textures and asks the pool to bind the passes asynchronously.
 * process does nothing until that binding sets bound. updateEnabled and updateToneInfo defer their
 * changes through postToWorker, while setEnabled and setToneInfo apply them directly. onRelease
 * drops every reference and asks the pool to unbind.
 */
package app.camera.drawer;

import com.weltetec.xt.model.camera.ToneInfo;

import app.filter.pool.FilterPoolManager;
import app.editor.core.render.filter.basic.DestroyableFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;
import filter.render.pass.AmbianceFilter;
import filter.render.pass.BrightnessFilter;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;
import filter.render.pass.ShadowHighlightPass;
import filter.render.pass.ToneCurveFilter;
import filter.render.pass.VignetteFilter;
import filter.render.pass.WhiteBalanceFilter;

import java.util.concurrent.ConcurrentHashMap;

public class ToneFilter extends BaseFilter {
    /**
     * Filled by bindFilters from the pool and nulled by onRelease; in process, each field's type
     * decides which adjustment it draws, and its name does not.
     */
    public BrightnessFilter exposureFilter;
    public ExposureFilter contrastFilter;
    public ShadowHighlightPass colorFilter;
    public ContrastFilter highlightFilter;
    public SaturationFilter shadowFilter;
    public DestroyableFilter sharpenFilter;
    public ToneCurveFilter hslFilter;
    public AmbianceFilter vignetteFilter;
    public WhiteBalanceFilter grainFilter;
    public VignetteFilter splitToneFilter;
    /**
     * Supplies and binds intermediate textures; being non-null also marks that ensureInitialized
     * has already run.
     */
    public TextureManager frameBuffers;
    public ToneInfo toneInfo;
    public boolean enabled;
    /**
     * Becomes true only after the pool runs bindFilters, so a frame can arrive enabled but unbound
     * and pass straight through.
     */
    public boolean bound;

    public ToneFilter(RenderContext context) {
        super(context);
    }

    private void applyEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    private void applyToneInfo(ToneInfo toneInfo) {
        setToneInfo(toneInfo);
    }

    /**
     * Runs as the pool callback, and the argument is unused. Each acquire is keyed by
     * ToneFilter.class and a pass class, the same pairs that unbindFilters releases.
     */
    private void bindFilters(Object o) {
        exposureFilter = (BrightnessFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, BrightnessFilter.class);
        contrastFilter = (ExposureFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, ExposureFilter.class);
        colorFilter = (ShadowHighlightPass) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, ShadowHighlightPass.class);
        highlightFilter = (ContrastFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, ContrastFilter.class);
        shadowFilter = (SaturationFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, SaturationFilter.class);
        sharpenFilter = (DestroyableFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, DestroyableFilter.class);
        hslFilter = (ToneCurveFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, ToneCurveFilter.class);
        vignetteFilter = (AmbianceFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, AmbianceFilter.class);
        grainFilter = (WhiteBalanceFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, WhiteBalanceFilter.class);
        splitToneFilter = (VignetteFilter) FilterPoolManager.getInstance().acquireFilter(ToneFilter.class, VignetteFilter.class);
        // Set only after every pass field above has been assigned.
        bound = true;
    }

    /**
     * Values within 0.00001 count as equal, so 0.500005 against 0.5 is unchanged; a NaN also
     * counts as unchanged because the comparison is false.
     */
    public final boolean isChanged(float a, float b) {
        return Math.abs(a - b) > 0.00001f;
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // The input is retained up front so every pass can release the previous handle in the same
        // way; whichever texture is current at the end is returned.
        GlTexture outTexture = texture.retain();
        if (!enabled || !bound) {
            return outTexture;
        }
        // A null ToneInfo or one reporting no adjustment skips every pass, even when enabled and
        // bound.
        if (toneInfo == null || !toneInfo.isAdjusted()) {
            return outTexture;
        }
        // Each adjustment is keyed by its tone id and only drawn when it differs from the neutral 0.5.
        ConcurrentHashMap<Integer, Float> toneProgress = toneInfo.toneProgress;
        Float bProg = toneProgress.get(1600);
        if (bProg != null && isChanged(bProg, 0.5f)) {
            exposureFilter.setBrightness(bProg);
            // Each pass renders into a fresh width by height texture and then releases the one it
            // read from, so only the latest result stays held.
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            exposureFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float eProg = toneProgress.get(1701);
        if (eProg != null && isChanged(eProg, 0.5f)) {
            contrastFilter.setExposure(eProg);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            contrastFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        // Keys 1606 and 1607 share this ShadowHighlightPass. Each key varies one parameter and
        // holds the other at 0.5, so if both differ the frame goes through the pass twice.
        Float splProgress = toneProgress.get(1606);
        if (splProgress != null && isChanged(splProgress, 0.5f)) {
            colorFilter.setParam(0, splProgress);
            colorFilter.setParam(1, 0.5f);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            colorFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float splProgress1 = toneProgress.get(1607);
        if (splProgress1 != null && isChanged(splProgress1, 0.5f)) {
            colorFilter.setParam(0, 0.5f);
            colorFilter.setParam(1, splProgress1);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            colorFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float highlightP = toneProgress.get(1601);
        if (highlightP != null && isChanged(highlightP, 0.5f)) {
            highlightFilter.setContrast(highlightP);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            highlightFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float shadowP = toneProgress.get(1602);
        if (shadowP != null && isChanged(shadowP, 0.5f)) {
            shadowFilter.setSaturation(shadowP);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            shadowFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float sharpenProgress = toneProgress.get(1603);
        if (sharpenProgress != null && isChanged(sharpenProgress, 0.5f)) {
            // The DestroyableFilter output is drawn to its own texture, then ToneCurveFilter mixes
            // it with the current texture, using the 1603 value as intensity.
            int filteredId = sharpenFilter.drawToTexture(outTexture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            hslFilter.setIntensity(sharpenProgress);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            hslFilter.drawTwoTextures(outTexture.getTextureId(), filteredId, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float vProg = toneProgress.get(1605);
        if (vProg != null && isChanged(vProg, 0.5f)) {
            vignetteFilter.setAmbiance(vProg);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            vignetteFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float sProg = toneProgress.get(1609);
        Float wProg = toneProgress.get(1702);
        boolean sChanged = sProg != null && isChanged(sProg, 0.5f);
        boolean wChanged = wProg != null && isChanged(wProg, 0.5f);
        // Keys 1609 and 1702 feed one WhiteBalanceFilter pass. Both adjustments are set on every
        // frame, falling back to 0.5, so a value from an earlier frame never carries over. For
        // example, 1609 at 0.7 with 1702 absent gives adjustment 1 = 0.7 and adjustment 0 = 0.5,
        // with one draw.
        grainFilter.setAdjustment(1, sChanged ? sProg : 0.5f);
        grainFilter.setAdjustment(0, wChanged ? wProg : 0.5f);
        if (sChanged || wChanged) {
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            grainFilter.drawQuad(outTexture.getTextureId());
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        Float gProg = toneProgress.get(1625);
        if (gProg != null && isChanged(gProg, 0.5f)) {
            // Progress is scaled by 100, so 0.8 becomes a strength of 80.
            splitToneFilter.setVignetteStrength(gProg * 100.0f);
            GlTexture formTexture = frameBuffers.createTextureSized(width, height);
            frameBuffers.bindOutput(formTexture);
            splitToneFilter.drawWithBuffers(outTexture.getTextureId(), GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            frameBuffers.unbindFramebuffer();
            outTexture.release();
            outTexture = formTexture;
        }
        return outTexture;
    }

    /**
     * Mirrors bindFilters, releasing the same ten pool entries keyed by ToneFilter.class.
     */
    private void unbindFilters(Object o) {
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, BrightnessFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, ExposureFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, ShadowHighlightPass.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, ContrastFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, SaturationFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, DestroyableFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, ToneCurveFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, AmbianceFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, WhiteBalanceFilter.class);
        FilterPoolManager.getInstance().removeReferenceChecked(ToneFilter.class, VignetteFilter.class);
    }

    /**
     * The new ToneInfo takes effect only when the worker runs the posted task, not on return.
     */
    public void updateToneInfo(final ToneInfo toneInfo) {
        postToWorker(() -> applyToneInfo(toneInfo));
    }

    public void setToneInfo(ToneInfo toneInfo) {
        this.toneInfo = toneInfo;
    }

    public void updateEnabled(boolean enable) {
        postToWorker(() -> applyEnabled(enable));
    }

    /**
     * Disabling leaves the pooled passes and frameBuffers in place; only onRelease lets go of
     * them.
     */
    public void setEnabled(boolean enable) {
        if (enable) {
            // Try initialize first.
            ensureInitialized();
        }
        enabled = enable;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Cleared before the unbind request so process stops touching the passes. Nulling
        // frameBuffers lets a later ensureInitialized request a new binding.
        bound = false;
        frameBuffers = null;
        exposureFilter = null;
        contrastFilter = null;
        colorFilter = null;
        highlightFilter = null;
        shadowFilter = null;
        sharpenFilter = null;
        hslFilter = null;
        vignetteFilter = null;
        grainFilter = null;
        splitToneFilter = null;
        // Unbinding goes through a pool callback, matching the asynchronous bind in
        // ensureInitialized.
        FilterPoolManager.getInstance().notifyOnPool(o -> unbindFilters(o));
    }

    /**
     * Guarded by frameBuffers, so repeated enables request a single binding until onRelease resets
     * the field.
     */
    public void ensureInitialized() {
        if (frameBuffers != null) {
            return;
        }
        frameBuffers = renderer.getPassManager();
        FilterPoolManager.getInstance().initAsync(o -> bindFilters(o));
    }
}

/*
 * Routes sticker layers to one of two lazily created renderers: stickerType "component" goes to a
 * StickerProcessor, and every other type goes to a StickerRenderer. Both share this layer's
 * pipeline, texture manager, mode and timeline. Strength, params and resize are forwarded to
 * whichever renderers exist. A renderer created later copies the current strength and params, so
 * setting them before or after the first render leaves the same state.
 */
package app.effect.process;

import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.manager.EffectManager;

import app.effect.pipeline.EffectPipeline;
import app.effect.pipeline.EffectTimeline;
import app.gl.TextureFramebuffer;
import app.gl.model.TextureManager;

import java.util.Map;

/**
 * 贴纸效果图层渲染器
 *
 */
public class StickerLayerRenderer extends GlLayerRenderer {

    /**
     * The timeline handed to each delegate renderer when it is created.
     */
    public final EffectTimeline stickerConfig;

    public StickerRenderer stickerRenderer;
    public StickerProcessor componentRenderer;

    public StickerLayerRenderer(EffectPipeline context, TextureManager textureManager,
                                EffectManager.EffectMode mode, EffectTimeline stickerConfig) {
        super(context, textureManager, mode);
        this.stickerConfig = stickerConfig;
    }

    @Override
    public int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture, int width, int height, EffectLayer effectLayer, TextureFramebuffer buffer) {
        EffectSticker sticker = (EffectSticker) effectLayer;
        // TextUtils.equals treats a null stickerType as unequal, so such layers go to the regular
        // sticker renderer.
        if (TextUtils.equals(sticker.stickerType, "component")) {
            return getComponentRenderer().renderLayer(inputTexture, auxTexture, maskTexture, width, height, effectLayer, buffer);
        } else {
            return getStickerRenderer().renderLayer(inputTexture, auxTexture, maskTexture, width, height, effectLayer, buffer);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Only renderers already created receive the new size; a later one is built without it.
        if (componentRenderer != null) componentRenderer.resize(width, height);
        if (stickerRenderer != null) stickerRenderer.resize(width, height);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        if (stickerRenderer != null) {
            stickerRenderer.releaseResources();
            // Nulling after release lets the getters build fresh renderers if rendering continues.
            stickerRenderer = null;
        }
        if (componentRenderer != null) {
            componentRenderer.releaseResources();
            componentRenderer = null;
        }
    }

    @Override
    public void setAdjustStrength(float adjustStrength) {
        super.setAdjustStrength(adjustStrength);
        // Existing renderers get the new strength here; one created later reads it from this layer
        // instead.
        if (componentRenderer != null) componentRenderer.setAdjustStrength(adjustStrength);
        if (stickerRenderer != null) stickerRenderer.setAdjustStrength(adjustStrength);
    }

    @Override
    public void setParams(Map<String, Float> strengths) {
        super.setParams(strengths);
        if (componentRenderer != null) componentRenderer.setParams(strengths);
        if (stickerRenderer != null) stickerRenderer.setParams(strengths);
    }

    public StickerRenderer getStickerRenderer() {
        if (stickerRenderer == null) {
            stickerRenderer = new StickerRenderer(context, textureManager, mode, stickerConfig);
            // A new renderer gets the strength and params this layer already holds.
            stickerRenderer.setAdjustStrength(adjustStrength);
            stickerRenderer.setParams(params);
        }
        return stickerRenderer;
    }

    public StickerProcessor getComponentRenderer() {
        if (componentRenderer == null) {
            componentRenderer = new StickerProcessor(context, textureManager, mode, stickerConfig);
            componentRenderer.setAdjustStrength(adjustStrength);
            componentRenderer.setParams(params);
        }
        return componentRenderer;
    }
}

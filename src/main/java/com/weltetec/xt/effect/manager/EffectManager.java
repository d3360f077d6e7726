/*
 * Runs a frame texture through an ordered list of effect layers, using one lazily built renderer
 * per layer type. The constructor calls initSources, which creates the shared EffectPipeline,
 * EffectTimeline, WatermarkCache and two pairs of framebuffers; with a null EGL context none of
 * these exist. For each frame, applyLayers gets a renderer from getLayerRenderer and configures it
 * through getIntensity and getParameters. It then alternates the results between the framebuffers.
 * resize and release walk the layerRenderers registry, and release nulls the shared objects so
 * that applyLayers afterwards returns its input.
 */
package com.weltetec.xt.effect.manager;

import android.opengl.EGLContext;

import com.weltetec.xt.effect.bean.AdjustLayerAdjuster;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.bean.SimpleLayerAdjuster;
import com.weltetec.xt.effect.bean.StyleGroupLayer;
import com.weltetec.xt.model.image.RoundEffectInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.EffectEditInfo;

import app.effect.process.BlurLayerRenderer;
import app.effect.process.DiscoStarRenderer;
import app.effect.process.EffectRenderer;
import app.effect.process.ImageLayerRenderer;
import app.effect.process.KiraProcessor;
import app.effect.process.LayerRenderer;
import app.effect.process.LutProcessor;
import app.effect.process.MorphProcessor;
import app.effect.process.MotionProcessor;
import app.effect.process.PrequelProcessor;
import app.effect.process.SegmentProcessor;
import app.effect.process.ShaderProcessor;
import app.effect.process.StickerLayerRenderer;
import app.effect.process.TextProcessor;
import app.effect.process.ToneRenderer;
import app.effect.process.VideoRenderer;
import app.effect.pipeline.EffectPipeline;
import app.effect.pipeline.EffectTimeline;
import app.watermark.text.WatermarkCache;
import app.gl.TextureFramebuffer;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EffectManager {
    /**
     * Passed to the pipeline, timeline and several renderers; together with cameraEnabled it
     * decides whether StyleGroupLayer layers render.
     */
    public final EffectMode mode;
    public final TextureManager textureSource;

    public EffectPipeline renderer;
    public WatermarkCache effectHelper;
    public EffectTimeline pipeline;
    
    /**
     * Two framebuffers each for foreground and background, created in initSources; applyLayers
     * alternates between the two of a list so each pass writes into a different framebuffer from
     * the one holding its input.
     */
    public List<TextureFramebuffer> foregroundSources;
    public List<TextureFramebuffer> backgroundSources;

    /**
     * Registry of every renderer built by getLayerRenderer; resize and release reach renderers
     * only through it.
     */
    public final List<LayerRenderer> layerRenderers = new ArrayList<>();
    public LutProcessor lutRenderer;
    public ImageLayerRenderer blendImageRenderer;
    public VideoRenderer blendVideoRenderer;
    public ShaderProcessor simpleShaderRenderer;
    public PrequelProcessor prequelShaderRenderer;
    public StickerLayerRenderer stickerRenderer;
    public SegmentProcessor segmentRenderer;
    public MotionProcessor motionRenderer;
    public TextProcessor textRenderer;
    public ToneRenderer toneRenderer;
    public MorphProcessor morphRenderer;
    public DiscoStarRenderer discoStarRenderer;

    public BlurLayerRenderer blurRenderer;
    public EffectRenderer variableShaderRenderer;
    public KiraProcessor kiraRenderer;

    /**
     * Read in applyLayers, where it must be true along with CAMERA mode for StyleGroupLayer layers
     * to render.
     */
    public boolean cameraEnabled;

    public EffectManager(EGLContext context, TextureManager textureSource, EffectMode mode) {
        this.mode = mode;
        this.textureSource = textureSource;

        // With a null context initSources returns early and leaves the pipeline and framebuffers
        // null. applyLayers then returns its input and the update calls do nothing until
        // initSources succeeds.
        initSources(context);
    }


    public void setCameraMode(boolean enable) {
        cameraEnabled = enable;
    }

    /**
     * Callers pass the frame, the portrait (person segmentation) mask texture or -1, then the
     * frame size; every layer renderer receives them as (input, aux, mask, width, height).
     */
    public int applyLayers(int textureIn, int portraitMask, int width, int height, List<EffectLayer> layers, List<LayerAdjuster> adjusters) {
        // Not yet initialised, or already released: the frame passes through unchanged.
        if (foregroundSources == null || backgroundSources == null || renderer == null) {
            return textureIn;
        }
        int foreLayer = 0;
        int backLayer = 0;

        // The foreground and background chains both start from the input frame.
        int foreTexture = textureIn;
        int backTexture = foreTexture;

        for (EffectLayer layer : layers) {
            // StyleGroupLayer layers render only when camera mode is enabled and the manager was
            // built for CAMERA.
            if (layer instanceof StyleGroupLayer && (!cameraEnabled || mode != EffectMode.CAMERA)) {
                continue;
            }

            // Unknown layer types have no renderer and are skipped, which leaves both chains as
            // they were.
            LayerRenderer render = getLayerRenderer(layer.type);
            if (render == null) {
                continue;
            }
            // One renderer instance serves every layer of its type, so strength and params are set
            // again for each layer before it renders. Example: with layer.adjust true and a
            // SimpleLayerAdjuster of that type with intensity 0.4, the strength is 0.4; with
            // adjust false it is 1 regardless.
            render.setAdjustStrength(layer.adjust ? getIntensity(adjusters, layer.type) : 1f);
            render.setParams(getParameters(adjusters, layer.type));

            if (layer.background) {
                // Background
                TextureFramebuffer destFbo = backgroundSources.get(++backLayer % foregroundSources.size());
                // The pre-increment alternates targets: the first background layer writes to index
                // 1, the second to 2 % 2 = 0 and the third to 1 again, so each pass reads the
                // previous result from the other framebuffer. Background layers take the untouched
                // input frame as their aux texture.
                backTexture = render.renderLayer(backTexture, textureIn, portraitMask, width,
                        height, layer, destFbo);
            } else {
                // Foreground
                TextureFramebuffer destFbo = foregroundSources.get(++foreLayer % foregroundSources.size());
                // Foreground layers chain on their own output and get the latest background result
                // as aux. Background work therefore reaches the returned texture only through a
                // later foreground layer, and with no foreground layer the input comes back
                // unchanged.
                foreTexture = render.renderLayer(foreTexture, backTexture, portraitMask, width,
                        height, layer, destFbo);
            }
        }

        return foreTexture;
    }

    /**
     * Creates each renderer on first request and adds it to the layerRenderers field so resize and
     * release reach it. The cases are the EffectLayer types 1–11 and 20–24. Unknown
     * types return null.
     */
    public LayerRenderer getLayerRenderer(int type) {
        switch (type) {
            case EffectLayer.LUT_IMAGE: {
                if (lutRenderer == null) {
                    lutRenderer = new LutProcessor(renderer);
                    layerRenderers.add(lutRenderer);
                }
                return lutRenderer;
            }
            case EffectLayer.BLEND_IMAGE: {
                if (blendImageRenderer == null) {
                    blendImageRenderer = new ImageLayerRenderer(renderer);
                    layerRenderers.add(blendImageRenderer);
                }
                return blendImageRenderer;
            }
            case EffectLayer.SIMPLE_SHADER: {
                if (simpleShaderRenderer == null) {
                    simpleShaderRenderer = new ShaderProcessor(renderer);
                    layerRenderers.add(simpleShaderRenderer);
                }
                return simpleShaderRenderer;
            }
            // The video blend renderer also takes the timeline, and the sticker, blur, variable
            // shader, Kira and disco star renderers take the texture manager and mode. Each
            // receives whatever these fields hold when it is first built, which is null if
            // initSources returned early.
            case EffectLayer.BLEND_VIDEO: {
                if (blendVideoRenderer == null) {
                    blendVideoRenderer = new VideoRenderer(renderer, pipeline);
                    layerRenderers.add(blendVideoRenderer);
                }
                return blendVideoRenderer;
            }
            case EffectLayer.MORPH: {
                if (morphRenderer == null) {
                    morphRenderer = new MorphProcessor(renderer);
                    layerRenderers.add(morphRenderer);
                }
                return morphRenderer;
            }
            case EffectLayer.PREQUEL_SHADER: {
                if (prequelShaderRenderer == null) {
                    prequelShaderRenderer = new PrequelProcessor(renderer);
                    layerRenderers.add(prequelShaderRenderer);
                }
                return prequelShaderRenderer;
            }
            case EffectLayer.STICKER: {
                if (stickerRenderer == null) {
                    stickerRenderer = new StickerLayerRenderer(renderer, textureSource, mode, pipeline);
                    layerRenderers.add(stickerRenderer);
                }
                return stickerRenderer;
            }
            case EffectLayer.SEGMENT: {
                if (segmentRenderer == null) {
                    segmentRenderer = new SegmentProcessor(renderer);
                    layerRenderers.add(segmentRenderer);
                }
                return segmentRenderer;
            }
            case EffectLayer.MOTION: {
                if (motionRenderer == null) {
                    motionRenderer = new MotionProcessor(renderer);
                    layerRenderers.add(motionRenderer);
                }
                return motionRenderer;
            }
            case EffectLayer.TEXT: {
                if (textRenderer == null) {
                    textRenderer = new TextProcessor(renderer, effectHelper);
                    layerRenderers.add(textRenderer);
                }
                return textRenderer;
            }
            case EffectLayer.TONE: {
                if (toneRenderer == null) {
                    toneRenderer = new ToneRenderer(renderer);
                    layerRenderers.add(toneRenderer);
                }
                return toneRenderer;
            }
            case EffectLayer.BLUR: {
                if (blurRenderer == null) {
                    blurRenderer = new BlurLayerRenderer(renderer, textureSource, mode);
                    layerRenderers.add(blurRenderer);
                }
                return blurRenderer;
            }
            case EffectLayer.VARIABLE_SHADER: {
                if (variableShaderRenderer == null) {
                    variableShaderRenderer = new EffectRenderer(renderer, textureSource, mode);
                    layerRenderers.add(variableShaderRenderer);
                }
                return variableShaderRenderer;
            }
            case EffectLayer.KIRA: {
                if (kiraRenderer == null) {
                    kiraRenderer = new KiraProcessor(renderer, textureSource, mode);
                    layerRenderers.add(kiraRenderer);
                }
                return kiraRenderer;
            }
            case EffectLayer.DISCO_STAR: {
                if (discoStarRenderer == null) {
                    discoStarRenderer = new DiscoStarRenderer(renderer, textureSource, mode);
                    layerRenderers.add(discoStarRenderer);
                }
                return discoStarRenderer;
            }
            // Shares the DiscoStarRenderer with DISCO_STAR, creating it if needed, and returns its
            // sub-renderer; only the parent goes into layerRenderers.
            case EffectLayer.DISCO_STAR_SUB: {
                if (discoStarRenderer == null) {
                    discoStarRenderer = new DiscoStarRenderer(renderer, textureSource, mode);
                    layerRenderers.add(discoStarRenderer);
                }
                return discoStarRenderer.getSubRenderer();
            }
            default: {
                return null;
            }
        }
    }

    public final void initSources(EGLContext context) {
        // Without a GL context nothing is created, so all shared objects stay null.
        if (context == null) {
            return;
        }

        // Each object is built only when missing, so calling this again keeps the existing state
        // and fills in only what is null.
        if (renderer == null) {
            renderer = new EffectPipeline(mode);
        }
        if (effectHelper == null) {
            effectHelper = new WatermarkCache();
        }
        if (pipeline == null) {
            pipeline = new EffectTimeline(context, mode);
        }
        if (foregroundSources == null) {
            // Two per list are enough for the alternation in applyLayers.
            foregroundSources = Arrays.asList(new TextureFramebuffer(), new TextureFramebuffer());
        }
        if (backgroundSources == null) {
            backgroundSources = Arrays.asList(new TextureFramebuffer(), new TextureFramebuffer());
        }
    }

    public void setListener(EffectTimeline.OnChangeListener listener) {
        // Needs a timeline, so it must run after a successful initSources and before release.
        pipeline.setListener(listener);
    }

    public void applyRoundInfo(RoundEffectInfo roundInfo) {
        // Here the round info goes to the timeline, while setEffectInfo sends it to the
        // EffectPipeline; both point the WatermarkCache program at the flavor id.
        if (pipeline != null) {
            pipeline.applyEffectInfo(roundInfo);
        }
        if (roundInfo != null && effectHelper != null) {
            // roundInfo.effectInfo must be set here.
            effectHelper.setProgram(roundInfo.effectInfo.flavorId);
        }
    }

    public void updateLayers(List<EffectLayer> layers, long startTime, long endTime) {
        // Forwards to the timeline and does nothing when the timeline is absent.
        if (pipeline != null) {
            pipeline.updateFromLayers(layers, startTime, endTime);
        }
    }

    public void updateSegments(List<EditSegment<EffectEditInfo>> segments, long durationUs, boolean forward, boolean liveWindow) {
        if (pipeline != null) {
            pipeline.updateFromSegments(segments, durationUs, forward, liveWindow);
        }
    }

    public void setEffectInfo(RoundEffectInfo roundInfo) {
        if (renderer != null) {
            renderer.applyRoundEffect(roundInfo);
        }
        if (roundInfo != null && effectHelper != null) {
            effectHelper.setProgram(roundInfo.effectInfo.flavorId);
        }
    }

    public void setLayers(List<EffectLayer> layers) {
        if (renderer != null) {
            renderer.releaseUnusedTextures(layers);
        }
    }

    public void resize(int destWidth, int destHeight) {
        if (renderer != null) {
            // The face sticker renderer is reset before the layer renderers get the new size.
            renderer.resetFaceStickerRenderer();
        }
        // Only renderers already created by getLayerRenderer are resized.
        for (LayerRenderer layerRenderer : layerRenderers) {
            layerRenderer.resize(destWidth, destHeight);
        }
    }

    public void release() {
        if (layerRenderers != null) {
            // Layer renderers are released before the pipeline, framebuffers, timeline and helper
            // they were built with; the nulled fields make applyLayers pass frames through
            // afterwards.
            for (LayerRenderer layerRenderer : layerRenderers) {
                layerRenderer.releaseResources();
            }
        }
        if (renderer != null) {
            renderer.releaseAll();
            renderer = null;
        }
        if (foregroundSources != null) {
            for (TextureFramebuffer fbo : foregroundSources) {
                fbo.release();
            }
            foregroundSources = null;
        }
        if (backgroundSources != null) {
            for (TextureFramebuffer fbo : backgroundSources) {
                fbo.release();
            }
            backgroundSources = null;
        }
        if (pipeline != null) {
            pipeline.clearAll();
            pipeline = null;
        }
    
        if (effectHelper != null) {
            effectHelper.clear();
            effectHelper = null;
        }
    }

    /**
     * IMAGE, VIDEO and CAMERA are handed to the pipeline, timeline and several renderers;
     * applyLayers checks only CAMERA.
     */
    public enum EffectMode {
        IMAGE,
        VIDEO,
        CAMERA
    }

    public float getIntensity(List<LayerAdjuster> adjusters, int type) {
        // The first SimpleLayerAdjuster whose type matches wins, and adjusters of that type but
        // another class are skipped. With no match, or an empty or null list, the strength is 1.
        if (adjusters == null || adjusters.isEmpty()) {
            return 1f;
        }
        for (LayerAdjuster adjuster : adjusters) {
            if (type != adjuster.type) {
                continue;
            }
            if (adjuster instanceof SimpleLayerAdjuster) {
                return ((SimpleLayerAdjuster) adjuster).intensity;
            }
        }
        return 1f;
    }

    public Map<String, Float> getParameters(List<LayerAdjuster> adjusters, int type) {
        // Works like getIntensity but looks for an AdjustLayerAdjuster and returns its parameter
        // map, or null when none matches. Example: for [AdjustLayerAdjuster type 3,
        // SimpleLayerAdjuster type 3], type 3 gives that map and type 4 gives null.
        if (adjusters == null || adjusters.isEmpty()) {
            return null;
        }
        for (LayerAdjuster adjuster : adjusters) {
            if (type != adjuster.type) {
                continue;
            }
            if (adjuster instanceof AdjustLayerAdjuster) {
                return ((AdjustLayerAdjuster) adjuster).parameter;
            }
        }
        return null;
    }

}

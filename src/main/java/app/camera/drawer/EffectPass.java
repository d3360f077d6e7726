/*
 * Renders a chosen effect's layers (stickers, motions, text and similar) over each camera frame.
 * setEffect, setEnabled and setLowEnd post their changes to the worker. process lazily creates the
 * EffectManager and advances animation state for every layer of the current flavor. It keeps only
 * the non-peak layers and drops those whose face or body landmarks are missing. The manager then
 * composes the rest onto the input, and the result is copied into a pooled texture. The inner
 * ChainedPass shares this state and renders the peak layers the same way.
 */
package app.camera.drawer;

import com.weltetec.xt.effect.bean.DiscoStarLayer;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.EffectMotion;
import com.weltetec.xt.effect.bean.EffectSticker;
import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.effect.bean.LayerAdjuster;
import com.weltetec.xt.effect.manager.EffectManager;

import app.beauty.menu.FeatureGate;
import app.render.pipeline.RenderContext;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机实时特效 Pass · 贴纸 / 动效 / 文字等效果层
 * <p>每帧先更新当前 flavor 所有层的动画状态，再把非 peak 层渲染到输出纹理。
 * <p>peak 层由嵌套类 {@link ChainedPass} 渲染。
 */
public class EffectPass extends BaseFilter {
    /**
     * Both callbacks fire only from sticker layers, once each time face or body landmarks go from
     * present to absent.
     */
    public interface LandmarkListener {
        void onFaceLost();
        void onBodyLost();
    }

    // ============================ 对外 API ============================

    /** 特效渲染管理器 · 惰性创建 */
    private EffectManager effectManager;

    /** 当前效果 bean · null 表示无特效 */
    private EffectBean bean;
    /** 当前 flavorId */
    private String flavorId;
    /** 传给 EffectManager 的模式开关 */
    private boolean lowEnd;

    /**
     * Private copies of the caller's adjusters, made in applyEffect and passed to every
     * applyLayers call.
     */
    private List<LayerAdjuster> adjusters;
    /**
     * May be shared with other passes through the renderer; only the pass that registered it
     * releases it.
     */
    private ShowFilter renderTool;
    private TextureManager fboPool;

    /** 中间纹理 id · 释放时删除 */
    private int tempTextureId = -1;
    /** 特效开始时间 · 用于算出 playTime */
    private long startTime = -1;
    /** 上一次是否检测到人脸 */
    private boolean faceTriggered;
    /** 上一次是否检测到身体 */
    private boolean bodyTriggered;

    private LandmarkListener listener;

    public EffectPass(RenderContext renderer) {
        super(renderer);
        this.adjusters = new ArrayList<>();
        this.faceTriggered = false;
        this.bodyTriggered = false;
    }

    public void setEffect(EffectBean bean, String flavorId, List<LayerAdjuster> adjusters) {
        // All three values are replaced together on the worker, and startTime restarts, so
        // animations begin from zero for each new effect.
        postToWorker(() -> applyEffect(bean, flavorId, adjusters));
    }

    public void setListener(LandmarkListener listener) {
        this.listener = listener;
    }

    /**
     * 设置是否低端设备
     */
    public void setLowEnd(boolean lowEnd) {
        // Compared on the calling thread before posting; setLowEndInternal then writes the value
        // on the worker.
        if (this.lowEnd == lowEnd) {
            return;
        }
        postToWorker(() -> setLowEndInternal(lowEnd));
    }

    /** 动态效果开关 · enabled=false 时 apply 直接返回 retain 后的输入 */
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        postToWorker(() -> {
            // The comparison runs inside the task, so it sees values written by tasks posted
            // earlier.
            if (this.enabled == enabled) {
                return;
            }
            setEnabledInternal(enabled);
        });
    }

    // ============================ BaseFilter ============================

    @Override
    public GlTexture process(GlTexture src, int width, int height) {
        // Each early return hands back the input with one extra reference; only the rendered path
        // releases that reference and returns a new texture.
        GlTexture output = src.retain();
        if (!enabled) {
            return output;
        }
        if (bean == null) {
            return output;
        }
        initManager();
        // Animation state advances for all layers of the flavor, peak ones included, and
        // ChainedPass relies on this because it never calls updateLayers on the manager.
        List<EffectLayer> allLayers = getAllFlavorLayers();
        // lowEnd is pushed every frame, overriding the true that initManager sets.
        effectManager.setCameraMode(lowEnd);
        effectManager.setLayers(allLayers);
        effectManager.updateLayers(allLayers, startTime, System.currentTimeMillis());

        // A freshly built list, so removals in updateLayers never touch the flavor's own layers.
        // It is null when the flavor is marked peak, leaving those layers to ChainedPass.
        List<EffectLayer> flavorLayers = getFlavorLayers();
        if (flavorLayers == null || flavorLayers.size() == 0) {
            return output;
        }
        // False when every remaining layer lacks its landmarks, in which case nothing is drawn.
        boolean hasFace = updateLayers(flavorLayers);
        if (!hasFace) {
            return output;
        }
        // The composed result is drawn into a pooled texture of the frame size with an identity
        // matrix, so the pass returns a GlTexture the pipeline can release.
        int outputTextureId = effectManager.applyLayers(output.getTextureId(), -1, width, height, flavorLayers, adjusters);
        GlTexture filterOutput = fboPool.createTextureSized(width, height);
        fboPool.bindOutput(filterOutput);
        renderTool.draw(outputTextureId, GlUtil.identityMatrix, null);
        fboPool.unbindFramebuffer();
        output.release();
        return filterOutput;
    }

    @Override
    public void setSize(int width, int height, int surfaceWidth, int surfaceHeight) {
        super.setSize(width, height, surfaceWidth, surfaceHeight);
        if (effectManager != null) {
            // Resizes only a manager that already exists; the base class records the sizes either
            // way.
            effectManager.resize(width, height);
        }
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (effectManager != null) {
            effectManager.release();
            effectManager = null;
        }
        // getSharedOwner is checked so a ShowFilter registered by another pass is left for that
        // pass to release.
        if (renderTool != null && renderer.getSharedOwner(renderTool) == this) {
            renderer.removeShared(renderTool);
            renderTool.release();
            renderTool = null;
        }
        if (tempTextureId != -1) {
            GlUtil.deleteTexture(tempTextureId);
            tempTextureId = -1;
        }
    }

    // ============================ 内部 helper ============================

    private void setLowEndInternal(boolean lowEnd) {
        this.lowEnd = lowEnd;
    }

    private void setEnabledInternal(boolean enabled) {
        if (enabled) {
            initManager();
        }
        this.enabled = enabled;
    }

    // ============================ 内部 helper ============================

    /**
     * 应用新效果 bean + flavorId + 参数
     */
    private void applyEffect(EffectBean bean, String flavorId, List adjusters) {
        // startTime resets here and is the zero point for motion playTime and text timestamps.
        this.bean = bean;
        this.flavorId = flavorId;
        startTime = System.currentTimeMillis();

        // this.adjusters is non-null from the constructor on, so each call replaces it with
        // instanceCopy copies; a null argument leaves an empty list.
        if (this.adjusters != null) {
            this.adjusters = new ArrayList<>();
            if (adjusters != null) {
                for (LayerAdjuster adjuster : (List<LayerAdjuster>) adjusters) {
                    this.adjusters.add(adjuster.instanceCopy());
                }
            }
        }
    }

    /**
     * 是否为更新失败时仍保留的贴纸程序
     */
    private boolean isSupportedSticker(EffectLayer layer) {
        // Only stickers whose program is "100_2" stay in the layer list after a failed update;
        // every other layer that fails is removed.
        if (layer instanceof EffectSticker) {
            String programName = ((EffectSticker) layer).program;
            switch (programName) {
                case "100_2":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * 更新单个层的状态
     * <ol>
     *   <li>按层类型更新动画状态</li>
     *   <li>使用最新人脸 / 身体关键点刷新贴纸、动效等层</li>
     * </ol>
     *
     * @return 该层本帧是否可用
     */
    private boolean updateLayer(EffectLayer layer) {
        // Layers count as usable unless a landmark case below turns that off. Each cast relies on
        // the type code matching the class, e.g. type 6 must be an EffectSticker.
        boolean hasLandmark = true;
        switch (layer.type) {
            case 23:
                // 迪斯科星星
                DiscoStarLayer starLayer = (DiscoStarLayer) layer;
                // This layer always reports usable; a landmarkType of 2 only updates faceTriggered
                // and its landmarks, with no lost-face notice.
                int discolandmarkType = layer.landmarkType;
                if (discolandmarkType == 2) {
                    float[] landmarks = getFaceData();
                    // A null array and a first element of 0 both count as no face.
                    if (landmarks == null || landmarks[0] == 0.0f) {
                        faceTriggered = false;
                    } else {
                        faceTriggered = true;
                        starLayer.faceLandmarks = landmarks;
                    }
                    return hasLandmark;
                }
                return hasLandmark;
            case 6:
                // 贴纸
                EffectSticker sticker = (EffectSticker) layer;
                // Frames are generated before any landmark check, and a sticker with no frames is
                // unusable whatever its landmarkType.
                sticker.genFrames();
                if (!sticker.hasFrames()) {
                    return false;
                }
                int stkLandmarkType = layer.landmarkType;
                if (stkLandmarkType == 2) {
                    float[] landmarks = getFaceData();
                    if (landmarks == null || landmarks[0] == 0.0f) {
                        // 人脸从有到无时通知
                        if (faceTriggered && listener != null) {
                            listener.onFaceLost();
                        }
                        faceTriggered = false;
                        hasLandmark = false;
                    } else {
                        faceTriggered = true;
                        sticker.faceLandmarks = landmarks;
                    }
                    return hasLandmark;
                }
                // landmarkType 4, 5 and 6 make the sticker unusable, 3 goes on to body landmarks,
                // and any other value keeps it usable.
                if (stkLandmarkType != 3) {
                    if (stkLandmarkType == 4) {
                        hasLandmark = false;
                        return hasLandmark;
                    }
                    if (stkLandmarkType == 5) {
                        hasLandmark = false;
                        return hasLandmark;
                    }
                    if (stkLandmarkType != 6) {
                        return hasLandmark;
                    }
                    hasLandmark = false;
                    return hasLandmark;
                }
                // 身体关键点
                float[] bodyLandmarks = getBodyLandmarks();
                // Same rule as for faces: null or a first element of 0 means no body, and
                // onBodyLost fires once per transition.
                if (bodyLandmarks == null || bodyLandmarks[0] == 0.0f) {
                    // 身体从有到无时通知
                    if (bodyTriggered && listener != null) {
                        listener.onBodyLost();
                    }
                    bodyTriggered = false;
                    hasLandmark = false;
                    return hasLandmark;
                }
                bodyTriggered = true;
                sticker.bodyLandmarks = bodyLandmarks;
                return hasLandmark;
            case 7:
                // Type 7 layers read no landmarks and are unusable only with landmarkType 4.
                if (layer.landmarkType == 4) {
                    hasLandmark = false;
                }
                return hasLandmark;
            case 8:
                EffectMotion motion = (EffectMotion) layer;
                int motionLmType = layer.landmarkType;
                // For motions, 4 disables, 2 needs a face, and other values stay usable; playTime
                // is set only when the layer stays usable.
                if (motionLmType == 4) {
                    hasLandmark = false;
                    return hasLandmark;
                }
                if (motionLmType == 2) {
                    float[] landmarks = getFaceData();
                    if (landmarks == null || landmarks[0] == 0.0f) {
                        faceTriggered = false;
                        hasLandmark = false;
                        return hasLandmark;
                    }
                    faceTriggered = true;
                    motion.faceLandmarks = landmarks;
                }
                // 动画播放时长
                motion.playTime = System.currentTimeMillis() - startTime;
                return hasLandmark;
            case 9:
                ((EffectText) layer).timestamp = startTime;
                return hasLandmark;
            default:
                return hasLandmark;
        }
    }

    /**
     * 更新所有层 · 移除不可用的层
     *
     * @return hasLandmark · 是否有任一层可用
     */
    private boolean updateLayers(List<EffectLayer> layers) {
        boolean hasLandmark = false;
        // Walks backwards so removing index i leaves the indices still to visit, all below i,
        // unchanged.
        for (int i = layers.size() - 1; i >= 0; i--) {
            EffectLayer layer = layers.get(i);
            boolean updated = updateLayer(layer);
            // A failed layer is kept only if isSupportedSticker accepts it, and it still does not
            // count toward the result.
            if (!updated && !isSupportedSticker(layers.get(i)))
                layers.remove(i);
            // Becomes true once any layer updates and stays true, e.g. layers [fail, ok, fail]
            // give true.
            if (hasLandmark || updated) hasLandmark = true;
            else hasLandmark = false;
        }
        return hasLandmark;
    }

    /**
     * 获取当前 flavor 的非 peak 效果层
     */
    private List<EffectLayer> getFlavorLayers() {
        if (bean == null || flavorId == null) {
            return null;
        }
        List<EffectFlavor> flavors = bean.flavors;
        for (EffectFlavor flavor : flavors) {
            // A flavor marked peak yields null here; null entries are skipped, and the local list
            // holds the non-peak layers.
            if (flavorId.equals(flavor.id) && flavor.layers != null && !flavor.peak) {
                List<EffectLayer> peakLayers = new ArrayList<>();
                for (EffectLayer layer : flavor.layers) {
                    if (layer != null && !layer.peak) {
                        peakLayers.add(layer);
                    }
                }
                return peakLayers;
            }
        }
        return null;
    }

    /**
     * 获取当前 flavor 的所有层
     */
    public List<EffectLayer> getAllFlavorLayers() {
        if (bean == null || flavorId == null) {
            return null;
        }
        for (EffectFlavor flavor : bean.flavors) {
            if (flavorId.equals(flavor.id)) {
                // Returns a copy, or an empty list when the flavor has no layers; null when no
                // flavor matches.
                return flavor.layers == null ? new ArrayList<>() : new ArrayList<>(flavor.layers);
            }
        }
        return null;
    }

    /**
     * 获取当前 flavor 的 peak 效果层（flavor 本身为 peak 时返回全部层）
     */
    private List<EffectLayer> getPeakLayersInternal() {
        if (bean == null || flavorId == null) {
            return null;
        }
        for (EffectFlavor flavor : bean.flavors) {
            if (flavorId.equals(flavor.id) && flavor.layers != null) {
                // For a peak flavor every layer is returned, null entries included; otherwise only
                // non-null layers marked peak.
                if (flavor.peak) {
                    return new ArrayList<>(flavor.layers);
                }
                List<EffectLayer> peakLayers = new ArrayList<>();
                for (EffectLayer layer : flavor.layers) {
                    if (layer != null && layer.peak) {
                        peakLayers.add(layer);
                    }
                }
                return peakLayers;
            }
        }
        return null;
    }

    /**
     * 惰性创建 EffectManager
     */
    private void initManager() {
        if (effectManager != null) {
            return;
        }
        // lowEnd is reset from FeatureGate when the manager is first built, replacing any value
        // set earlier through setLowEnd.
        lowEnd = FeatureGate.isDisabled();
        // 复用共享的 ShowFilter，没有则创建并登记
        renderTool = renderer.getShared(ShowFilter.class);
        if (renderTool == null) {
            renderTool = new ShowFilter();
            renderer.putShared(renderTool,
                    this);
        }
        effectManager = new EffectManager(renderer.getEglContext(), renderer.getTextureManager(), EffectManager.EffectMode.CAMERA);
        // Manager notifications call requestFrame on this pass.
        effectManager.setListener(this::requestFrame);
        effectManager.setCameraMode(true);
        fboPool = renderer.getTextureManager();
    }

    /**
     * 链式 Pass · 渲染当前 flavor 的 peak 效果层
     */
    public class ChainedPass extends BaseChainPass {
        /**
         * An inner class, so it reads the outer pass's enabled, bean, effectManager, fboPool,
         * renderTool and adjusters directly and never creates the manager itself.
         */
        public ChainedPass(RenderContext renderer) {
            super(renderer);
        }

        @Override
        public GlTexture process(GlTexture src, int width, int height) {
            GlTexture output = src.retain();
            if (!enabled) {
                return output;
            }
            if (bean == null) {
                return output;
            }

            // Peak layers come from the same flavor lookup. Their animation state is advanced only
            // by the outer process's updateLayers call on the manager, so the outer pass has to
            // run first in each frame.
            List<EffectLayer> peakLayers = getPeakLayersInternal();
            if (peakLayers == null || peakLayers.size() == 0) {
                return output;
            }

            boolean hasLandmark = updateLayers(peakLayers);
            if (!hasLandmark) {
                return output;
            }

            // effectManager exists here once enabled has been set through setEnabledInternal,
            // which creates the manager before setting the flag.
            int outputTextureId = effectManager.applyLayers(output.getTextureId(), -1, width, height, peakLayers, adjusters);
            GlTexture filterOutput = fboPool.createTextureSized(width, height);
            fboPool.bindOutput(filterOutput);
            renderTool.draw(outputTextureId, GlUtil.identityMatrix, null);
            fboPool.unbindFramebuffer();
            output.release();
            return filterOutput;
        }
    }
}

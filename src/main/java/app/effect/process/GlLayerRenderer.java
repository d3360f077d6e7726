package app.effect.process;

import com.weltetec.xt.effect.manager.EffectManager;

import app.effect.pipeline.EffectPipeline;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 图层 GL 执行引擎 (GL Layer Executor)
 *
 * <p>职责概览：
 * <ul>
 *   <li>基于 OpenGL ES 的离屏渲染，处理纹理并输出结果</li>
 *   <li>集中管理离屏帧缓冲的创建与切换</li>
 * </ul>
 */
public abstract class GlLayerRenderer extends LayerRenderer {

    /** 纹理管理器：统一分配/绑定/回收纹理 */
    public TextureManager textureManager;
    /** 渲染模式 */
    public final EffectManager.EffectMode mode;

    /**
     * 构造函数
     *
     * @param context        渲染上下文
     * @param textureManager 纹理管理器
     * @param mode           渲染模式
     */
    public GlLayerRenderer(EffectPipeline context, TextureManager textureManager,
                           EffectManager.EffectMode mode) {
        super(context);
        this.textureManager = textureManager;
        this.mode = mode;
    }

    /**
     * 创建离屏渲染表面，并切换到该帧缓冲
     * <p>调用后须执行 {@link #endPass()} 恢复默认帧缓冲。</p>
     */
    public GlTexture createSurface(int srcFrame, int dstFrame) {
        // The caller owns the returned texture and must release it. It stays the render target
        // until endPass.
        GlTexture destination = textureManager.createTextureSized(srcFrame, dstFrame);
        textureManager.bindOutput(destination);
        return destination;
    }

    /**
     * 是否处于图片编辑模式
     */
    public final boolean isImageMode() {
        // Used to pick an orientation for image editing, e.g. star flipping.
        return mode == EffectManager.EffectMode.IMAGE;
    }

    /**
     * 结束当前通道，恢复默认帧缓冲
     */
    public void endPass() {
        textureManager.unbindFramebuffer();
    }

}

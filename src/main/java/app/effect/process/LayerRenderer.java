package app.effect.process;

import android.opengl.GLES20;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;

import com.weltetec.xt.effect.bean.EffectLayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 图层渲染器基类 (Layer Renderer Base)
 *
 * <p>职责概览：
 * <ul>
 *   <li>定义统一的图层渲染接口</li>
 *   <li>提供 Framebuffer 绑定与视口设置的公共能力</li>
 *   <li>封装通用混合/直接绘制渲染流程，减少业务侧重复代码</li>
 * </ul>
 *
 * <p>释放资源时由 {@link #releaseResources()} 统一处理。</p>
 */
public abstract class LayerRenderer {

    /** 渲染上下文：持有各种特效实例/资源管理器 */
    public EffectPipeline context;

    /** 渲染强度 */
    public float adjustStrength = 1f;
    /** 渲染参数集合 */
    public Map<String, Float> params = new HashMap<>();

    /**
     * 构造函数
     *
     * @param context 渲染上下文
     */
    public LayerRenderer(EffectPipeline context) {
        this.context = context;
    }

    /**
     * 渲染图层（模板方法）
     *
     * @param inputTexture  输入纹理 ID
     * @param auxTexture    副输入纹理 ID（部分渲染器使用）
     * @param maskTexture   遮罩纹理 ID（-1 表示无遮罩）
     * @param width         画面宽度
     * @param height        画面高度
     * @param effectLayer   图层数据
     * @param target        输出到的帧缓冲
     * @return 渲染输出纹理 ID
     */
    public int renderLayer(int inputTexture, int auxTexture, int maskTexture,
                           int width, int height, EffectLayer effectLayer,
                           TextureFramebuffer target) {
        // Every render goes through this entry point, which currently forwards straight to the
        // subclass.
        return renderLayerImpl(inputTexture, auxTexture, maskTexture, width, height, effectLayer, target);
    }

    /**
     * 渲染图层（子类实现）
     */
    public abstract int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture,
                                        int width, int height, EffectLayer effectLayer,
                                        TextureFramebuffer target);

    /**
     * 调整输出尺寸（可选实现）
     *
     * @param width  尺寸
     * @param height 尺寸
     */
    public void resize(int width, int height) {
    }

    /**
     * ========== 通用工具 ==========
     */

    /**
     * 将输入纹理直接绘制到输出缓冲
     */
    public int renderSolid(int inputTex, int width, int height,
                           TextureFramebuffer buffer) {
        applyViewport(width, height, buffer);
        // The beauty effect is shared through the context, so its positions are reset before this
        // full-frame draw.
        context.getShowFilter().resetPositions();
        context.getShowFilter().draw(inputTex, null, null);
        return finishRender(buffer);
    }

    /**
     * 渲染输出混合结果
     */
    public int renderBlended(int foregroundTex, int backgroundTex,
                             int width, int height, EffectLayer effectLayer,
                             TextureFramebuffer buffer) {
        applyViewport(width, height, buffer);
        // The blend weight comes from resolveStrength, so it is 1 unless the layer opts into
        // adjustment.
        context.getTwoInputStrengthFilter().drawWithStrength(foregroundTex, backgroundTex,
                resolveStrength(effectLayer));
        return finishRender(buffer);
    }

    /**
     * 绑定输出缓冲并设置视口（包含缓冲初始化）
     *
     * @param width  输出宽度
     * @param height 输出高度
     * @param buffer 输出缓冲
     */
    public void applyViewport(int width, int height, TextureFramebuffer buffer) {
        // The buffer is set up at the output size first. The viewport then covers that whole
        // target.
        buffer.setup(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * 计算调节强度
     *
     * @param target 图层数据
     * @return 综合影响系数
     */
    public float resolveStrength(EffectLayer target) {
        // Only layers with adjust set follow adjustStrength; all others render at full strength 1.
        return !target.adjust? 1f : adjustStrength;
    }

    /**
     * 读取命名参数（默认 0）
     */
    public float getParam(String key) {
        return getParamOr(key, 0);
    }

    /**
     * 读取命名参数（带缺省值）
     */
    public float getParamOr(String key, float defaultValue) {
        Float value = params.get(key);
        // A missing key, or one stored as null, yields defaultValue.
        return value != null ? value : defaultValue;
    }

    /**
     * 将强度应用到参数数组
     *
     * @param effectLayer 图层
     * @param src  原始数组
     * @return 调整后的数组
     */
    public float[] applyStrengthToArray(EffectLayer effectLayer, float[] src) {
        // Null input gives an empty array, never null.
        if (src == null) return new float[0];
        float[] result = src.clone();
        for (int i = 0; i < src.length; i++) {
            // The source stays untouched. E.g. strength 0.5 on {2, 4} gives {1, 2}.
            result[i] = src[i] * resolveStrength(effectLayer);
        }
        return result;
    }

    /**
     * 更新调节系数
     */
    public void setAdjustStrength(float strength) {
        this.adjustStrength = strength;
    }

    public void setParams(Map<String, Float> strengths) {
        // Replaces all entries rather than merging; null leaves the map empty.
        this.params.clear();
        if (strengths != null) this.params.putAll(strengths);
    }

    /**
     * 统一完成渲染输出并恢复 Framebuffer
     *
     * @param buffer 输出帧缓冲
     * @return 输出纹理 ID
     */
    public int finishRender(TextureFramebuffer buffer) {
        // The framebuffer is restored before the texture id is handed back.
        buffer.restoreFramebuffer();
        return buffer.getTextureId();
    }

    /**
     * 释放渲染器内部申请的资源
     */
    public void releaseResources() {
    }
}

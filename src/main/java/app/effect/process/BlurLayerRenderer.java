/*
 * Renders a blur layer. The input texture goes through the blur processor chosen by the layer's
 * mode. It is then optionally merged with a mask, faded toward the input by the layer opacity, and
 * blended with the input into the output buffer. Effect parameters come from the layer's fixed
 * array, with selected entries scaled by named values this renderer holds.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.BlurEffectLayer;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.VariableParamModel;
import com.weltetec.xt.effect.manager.EffectManager;

import app.blur.filter.BlurEffectProcessor;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 模糊效果图层渲染器
 */
public class BlurLayerRenderer extends GlLayerRenderer {

    public BlurLayerRenderer(EffectPipeline context, TextureManager textureManager, EffectManager.EffectMode mode) {
        super(context, textureManager, mode);
    }

    @Override
    public int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture, int width, int height, EffectLayer effectLayer, TextureFramebuffer buffer) {
        // A layer of any other type fails here with a ClassCastException.
        BlurEffectLayer blurLayer = (BlurEffectLayer) effectLayer;

        return renderBlur(inputTexture, maskTexture, width, height, blurLayer, buffer);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    /**
     * 执行模糊效果渲染
     *
     * @param inputTex        输入纹理
     * @param mask        遮罩纹理（-1 表示无遮罩）
     * @param blurLayer    模糊图层
     * @param buffer      输出缓冲
     * @return 输出纹理 ID
     */
    public int renderBlur(int inputTex, int mask, int srcFrame,
                          int dstFrame, BlurEffectLayer blurLayer, TextureFramebuffer buffer) {
        // The processor comes from the shared pipeline, so its size is set again on every call
        // before it runs.
        BlurEffectProcessor blurEffect = context.getBlurProcessor(blurLayer.blurMode);
        blurEffect.setSize(srcFrame, dstFrame);

        // 模糊纹理
        float[] blurParams = buildParams(blurLayer);
        // blurTex is owned here. Each replacement below releases the previous texture, and the
        // final one is released after the blend.
        GlTexture blurTex = blurEffect.applyEffect(inputTex, blurParams, textureManager);

        // 遮罩混合
        if (mask != -1) {
            // createSurface binds the new texture as the draw target, and the merge draws input,
            // blur and mask into it. endPass must follow before another surface is bound.
            GlTexture blendTex = createSurface(srcFrame, dstFrame);
            context.getStickerMergeFilter().renderMerge(inputTex, blurTex.getId(), mask);
            endPass();
            blurTex.release();
            blurTex = blendTex;
        }

        // 透明度
        if (blurLayer.opacity < 1f) {
            // Opacity below 1 draws input and blur through the strength filter into a fresh
            // texture; opacity 1 or more skips this pass.
            GlTexture opacityTex = createSurface(srcFrame, dstFrame);
            context.getTwoInputStrengthFilter().drawWithStrength(inputTex, blurTex.getId(), blurLayer.opacity);
            endPass();
            blurTex.release();
            blurTex = opacityTex;
        }

        // 与输入混合
        // Blends the final texture with the input into the output buffer; the id returned is the
        // buffer's.
        int result = renderBlended(inputTex, blurTex.getId(), srcFrame, dstFrame, blurLayer, buffer);
        blurTex.release();
        return result;
    }

    /**
     * The value is turned into a string and parsed again; any failure, including a null argument,
     * is printed and yields 0.
     */
    public final float parseFloat(Object obj) {
        try {
            return Float.parseFloat(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 构建效果参数
     *
     * @param blurLayer 模糊图层
     * @return 参数数组
     */
    public float[] buildParams(BlurEffectLayer blurLayer) {
        // The layer's array is copied so scaling never changes the layer itself. Each variable
        // model then multiplies its entry by the named value for its adjust id, which is 0 when
        // that name is missing. Example: entry 4 with a value of 0.5 becomes 2. Without variable
        // models the copy is returned unchanged.
        float[] params = new float[blurLayer.params.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = blurLayer.params[i];
        }
        if (blurLayer.variableModels != null) {
            for (VariableParamModel model : blurLayer.variableModels) {
                float value = getParam(model.adjustId);
                params[model.paramIndex] = parseFloat(params[model.paramIndex]) * value;
            }
        }
        return params;
    }

}

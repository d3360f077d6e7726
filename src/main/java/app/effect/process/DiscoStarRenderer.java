/*
 * Renders a star sparkle effect in two stages that share state. The main layer optionally adjusts
 * exposure, redraws the input at the star pass size and runs the star pass. It keeps the result in
 * starOutput and passes the unchanged input through to the buffer. A sub-layer renderer, an inner
 * class reading the same starOutput and starPass, blends those stars onto its own input and then
 * releases them, so the main layer must render before its sub-layer in a frame.
 */
package app.effect.process;

import android.graphics.RectF;
import android.text.TextUtils;

import com.weltetec.xt.effect.bean.DiscoStarLayer;
import com.weltetec.xt.effect.bean.DiscoStarSubLayer;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.manager.EffectManager;

import app.config.EffectConfigUtils;
import render.disco.star.DiscoStarPass;
import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.FaceRectUtils;

/**
 * 迪斯科闪烁渲染器
 *
 * <p>在图片上叠加闪烁效果，组合多个子图层形成最终效果</p>
 *
 */
public class DiscoStarRenderer extends GlLayerRenderer {

    /**
     * Built with the same pipeline, texture manager and mode; it consumes the stars this renderer
     * produces.
     */
    public final DiscoSubLayerRenderer subRenderer;
    /** 闪烁效果渲染器 */
    public final DiscoStarPass starPass;
    /** 闪烁纹理 */
    public GlTexture starOutput;

    /** 上一个特效 ID */
    public String lastEffectId;

    public DiscoStarRenderer(EffectPipeline context, TextureManager textureManager, EffectManager.EffectMode mode) {
        super(context, textureManager, mode);
        this.subRenderer = new DiscoSubLayerRenderer(context, textureManager, mode);
        this.starPass = new DiscoStarPass(textureManager);
    }

    @Override
    public int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture, int width, int height, EffectLayer effectLayer, TextureFramebuffer buffer) {
        // renderStars returns a new reference to this wrapped input, not the star image, so the
        // buffer receives the input unchanged. That reference is released after drawing.
        GlTexture input = GlTexture.wrap(inputTexture, width, height);
        GlTexture output = renderStars(input, width, height, (DiscoStarLayer) effectLayer);
        int result = renderSolid(output.getId(), width, height, buffer);
        output.release();
        return result;
    }

    @Override
    public void releaseResources() {
        // Releases the star pass, any stars no sub-layer has consumed yet, then the sub-renderer
        // and the base resources.
        starPass.release();
        if (starOutput != null) starOutput.release();
        subRenderer.releaseResources();
        super.releaseResources();
    }

    public DiscoSubLayerRenderer getSubRenderer() {
        return subRenderer;
    }

    /**
     * 渲染闪烁效果
     *
     * @param tex            输入纹理
     * @param frameWidth     画面宽度
     * @param frameHeight    画面高度
     * @param discoStarLayer 闪烁图层
     * @return 输入纹理的新引用（闪烁结果保存在 starOutput 中，供子图层混合）
     */
    public final GlTexture renderStars(GlTexture tex, int frameWidth, int frameHeight, DiscoStarLayer discoStarLayer) {
        // A separate reference lets the exposure step release and replace inputTex without
        // touching the caller's texture.
        GlTexture inputTex = tex.retain();

        // 曝光度
        if (discoStarLayer.exposure != 0f) {
            GlTexture exposureTex = createSurface(frameWidth, frameHeight);
            context.getFlareEffect().applyExposure(inputTex.getId(), discoStarLayer.exposure);
            endPass();
            inputTex.release();
            inputTex = exposureTex;
        }

        // 闪烁
        int starId = context.findOrLoadTexture(EffectConfigUtils.getMaterialPath(discoStarLayer.starImage));
        starPass.setStarTexId(starId);
        starPass.setFlipped(isImageMode());

        // 重置特效
        if (!TextUtils.equals(lastEffectId, discoStarLayer.effectId)) {
            // A change of effect id resets the star pass state, including the first call while
            // lastEffectId is still null; equal ids keep the state.
            lastEffectId = discoStarLayer.effectId;
            starPass.resetParams();
        }

        // 将输入绘制到闪烁通道尺寸的纹理
        int discoWidth = starPass.width;
        int discoHeight = starPass.height;
        // The star pass works at its own width and height, so the input is redrawn into a texture
        // of that size.
        GlTexture discoTex = createSurface(discoWidth, discoHeight);
        context.getShowFilter().draw(inputTex.getId(), null, null);
        endPass();
        inputTex.release();

        // 参数
        RectF[] faces = discoStarLayer.faceLandmarks != null ? FaceRectUtils.parseFaceBounds(discoStarLayer.faceLandmarks) : new RectF[0];
        // The copy leaves the layer's array intact. Entries 0 to 3 are each multiplied by a named
        // value that defaults to 1, so a missing name leaves the entry unchanged. Example: entry 1
        // of 10 with starNum 2 gives 20. The array needs at least four entries.
        float[] params = discoStarLayer.discoStarParam.clone();
        params[0] = params[0] * getParamOr("starThreshold", 1);
        params[1] = params[1] * getParamOr("starNum", 1);
        params[2] = params[2] * getParamOr("starSize", 1);
        params[3] = params[3] * getParamOr("starAngle", 1);
        // 执行特效
        if (starOutput != null) starOutput.release();
        starOutput = starPass.renderStars(discoTex.getId(), frameWidth, frameHeight, params, faces);
        discoTex.release();

        return tex.retain();
    }

    /**
     * 迪斯科子图层渲染器
     *
     * <p>将闪烁结果按混合方式叠加到子图层输入上</p>
     */
    public class DiscoSubLayerRenderer extends GlLayerRenderer {

        public DiscoSubLayerRenderer(EffectPipeline context, TextureManager textureManager, EffectManager.EffectMode mode) {
            super(context, textureManager, mode);
        }

        @Override
        public int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture, int width, int height, EffectLayer effectLayer, TextureFramebuffer buffer) {
            GlTexture input = GlTexture.wrap(inputTexture, width, height);
            GlTexture output = renderSubLayer(input, width, height, (DiscoStarSubLayer) effectLayer);
            int result = renderSolid(output.getId(), width, height, buffer);
            output.release();
            return result;
        }

        public GlTexture renderSubLayer(GlTexture input, int srcFrame, int dstFrame, DiscoStarSubLayer subLayer) {
            GlTexture inputTex = input.retain();
            // Without stars the retained input is returned unchanged.
            if (starOutput != null) {
                GlTexture blendTex = createSurface(srcFrame, dstFrame);
                // Blend 0 uses the star pass's own blend. Any other value draws the input and then
                // draws the stars over it with extra draw options.
                if (subLayer.blend == 0) {
                    starPass.blend(inputTex.getId(), starOutput.getId(), srcFrame, dstFrame);
                } else {
                    context.getShowFilter().draw(inputTex.getId(), null, null);
                    context.getShowFilter().drawWithOptions(starOutput.getId(), null, null, false, true);
                }
                endPass();
                inputTex.release();
                // The stars are released and cleared after one use, so a second sub-layer in the
                // same frame gets its input unchanged.
                starOutput.release();
                starOutput = null;
                inputTex = blendTex;
            }
            return inputTex;
        }
    }
}

/*
 * Overlays an image material on the frame through the blend filter chosen by the layer's blend
 * mode and writes into the output buffer. When the mode yields no filter, the input passes
 * through.
 */
package app.effect.process;

import com.weltetec.xt.effect.bean.EffectImage;
import com.weltetec.xt.effect.bean.EffectLayer;
import com.weltetec.xt.effect.bean.TextureBean;

import app.effect.pipeline.EffectPipeline;
import app.gl.TextureFramebuffer;
import app.gl.GlUtil;
import app.sticker.face2.BlendFilter;

/**
 * 图片效果图层渲染器
 *
 * <p>按图层的混合模式在画面上叠加图片素材</p>
 *
 */
public class ImageLayerRenderer extends LayerRenderer {

    public ImageLayerRenderer(EffectPipeline context) {
        super(context);
    }

    @Override
    public int renderLayerImpl(int inputTexture, int auxTexture, int maskTexture, int width, int height, EffectLayer effectLayer, TextureFramebuffer buffer) {
        return renderImage(inputTexture, width, height, (EffectImage) effectLayer, buffer);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
    }

    /**
     * 渲染图片效果
     *
     * @param inputTex   输入纹理 ID
     * @param frameWidth  效果宽度
     * @param frameHeight  效果高度
     * @param imageLayer 图片图层
     * @param buffer     输出缓冲
     * @return 输出纹理 ID
     */
    public int renderImage(int inputTex, int frameWidth, int frameHeight,
                           EffectImage imageLayer, TextureFramebuffer buffer) {
        // 获取混合滤镜，若不存在则直接输出输入纹理
        BlendFilter blendEffect = context.getOrCreateEffect(imageLayer.blendMode);
        if (blendEffect == null) {
            return renderSolid(inputTex, frameWidth, frameHeight, buffer);
        }

        // 加载装饰纹理
        int imageTex = context.findOrLoadTexture(imageLayer.getMaterialPath(imageLayer.imageName));
        // Crop mode 1 fits the image to the frame aspect using the material's own width and
        // height; other values use the loaded texture as it is.
        if (imageLayer.cropMode == 1) {
            TextureBean texture = context.findTexture(imageLayer.getMaterialPath(imageLayer.imageName));
            imageTex = context.getAspectFitFilter().renderAspectFit(imageTex,
                    texture.getWidth(), texture.getHeight(), frameWidth, frameHeight);
        }

        // 设置视口和矩阵
        applyViewport(frameWidth, frameHeight, buffer);
        // The blend below uses intensity times resolveStrength. Intensity 0.8 on an adjustable
        // layer with adjustStrength 0.5 gives 0.4, and a non-adjustable layer keeps 0.8.
        blendEffect.setTextureMatrix(GlUtil.colorMatrix);

        // 执行混合
        blendEffect.render(inputTex, imageTex, imageLayer.intensity * resolveStrength(imageLayer));

        // finishRender restores the framebuffer and returns the buffer's texture id.
        return finishRender(buffer);
    }
}

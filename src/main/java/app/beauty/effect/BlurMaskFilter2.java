/*
 * Builds a smoothed image in two stages. On the first call it blurs a guide texture with
 * GaussianBlurFilter at a fixed width of 320 and caches the result. Each call then drives
 * FacePipeline with the original texture and that cached blur, scaling the strength by frame
 * width. The pipeline output is copied through ShowFilter into a new texture from the
 * TextureManager, and the caller owns that texture. setFramebufferPool must be called before
 * applyBlurMask.
 */
package app.beauty.effect;

import app.filter2.GaussianBlurFilter;
import app.filter2.ShowFilter;
import app.beauty.pipeline.FacePipeline;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 模糊遮罩效果滤镜
 */
public class BlurMaskFilter2 {

    /**
     * Holds the cached blurred guide texture, or -1 while it has not been built; once it is set,
     * later maskVal arguments are ignored.
     */
    public int maskTextureId = -1;

    public final FacePipeline bilateralFilter = new FacePipeline();
    public final GaussianBlurFilter kernelTextures;
    public final ShowFilter blendFilter;
    public TextureManager framebufferPool;

    /**
     * 构造函数
     */
    public BlurMaskFilter2() {
        bilateralFilter.setLevel(1.f);
        kernelTextures = new GaussianBlurFilter();
        blendFilter = new ShowFilter();
    }

    /**
     * 应用模糊遮罩效果
     * 
     * @param originalTexture    原始纹理
     * @param maskVal            用于生成模糊纹理的输入纹理ID
     * @param smoothIntensity    强度
     * @param inputTextureWidth  输入宽度
     * @param inputTextureHeight 输入高度
     * @return 处理后的纹理
     */
    public GlTexture applyBlurMask(GlTexture originalTexture, int maskVal, float smoothIntensity, int inputTextureWidth, int inputTextureHeight) {
        // The guide is blurred only once, so a different maskVal or frame size on a later call
        // does not rebuild it.
        if (maskTextureId == -1) {
            int[] computeInputTextureSize = computeBlurSize(inputTextureWidth, inputTextureHeight);
            maskTextureId = kernelTextures.blur(maskVal, computeInputTextureSize[0], computeInputTextureSize[1], 5f);
        }

        // 强度随宽度缩放（以1920为基准，最小0.8倍）
        int bilateralIntensity = (int) Math.ceil((smoothIntensity * 20f + 1f) * Math.max(inputTextureWidth / 1920f, 0.8f));
        // Example: smoothIntensity 0.5 at width 1080 gives (10 + 1) * max(0.5625, 0.8) = 8.8,
        // which rounds up to 9. At width 3840 it gives 22. The floor of 1 matters only when
        // smoothIntensity drives the product to zero or below.
        bilateralIntensity = Math.max(1, bilateralIntensity);

        bilateralFilter.setStrength(bilateralIntensity);
        int resultTexture = bilateralFilter.renderFrame(originalTexture.getTextureId(), maskTextureId, inputTextureWidth, inputTextureHeight);

        // 输出到新纹理
        GlTexture finalOut = framebufferPool.createTextureSized(inputTextureWidth, inputTextureHeight);
        // Drawing the pipeline result into a pooled texture of the requested size means the caller
        // gets a GlTexture from the pool rather than the raw id returned by renderFrame.
        framebufferPool.bindOutput(finalOut);
        blendFilter.draw(resultTexture, null, null);
        framebufferPool.unbindFramebuffer();

        return finalOut;
    }

    public void release() {
        bilateralFilter.release();
        kernelTextures.release();
        blendFilter.release();
    }

    // ==================== Setter 方法 ====================

    public void setFramebufferPool(TextureManager pool) {
        this.framebufferPool = pool;
    }

    /**
     * Width is fixed at 320 and height follows the aspect ratio, truncated. For example, 1080x1920
     * gives 320x568, and 1920x1080 gives 320x180.
     */
    public final int[] computeBlurSize(int width, int height) {
        int BLUR_WIDTH = 320;
        float ratio = width / (float) height;
        int blurWidth = BLUR_WIDTH;
        int blurHeight = (int) (blurWidth / ratio);
        return new int[]{blurWidth, blurHeight};
    }
}

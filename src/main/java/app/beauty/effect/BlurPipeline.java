/*
 * Builds a background blur from an input texture through a chain of GPU passes that each draw into
 * textures taken from, and handed back to, the shared TextureManager target. blurScaled drives the
 * chain: a full-size Gaussian pre-blur, a downscaled directional and dual-input pass, a downscaled
 * edge-aware pass, then a sharpen-blend that combines the pre-blurred and downscaled results back
 * at full size. The five filter objects are created once, get the same matrices through
 * updateMatrices and are freed together by releasePasses. target must be set before any blur
 * method runs, since every step calls it.
 */
package app.beauty.effect;

import android.graphics.RectF;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 图像模糊处理流程
 * 负责背景虚化、边缘感知模糊和图像混合效果
 */
public class BlurPipeline {

    // 可调节参数
    public float intensity;        // 模糊强度
    /**
     * Multiplies intensity to give the base of the blend offset in blurScaled; for example
     * intensity 4 and ratio 0.5 give 2 before scaling.
     */
    public float ratio;           // 混合比例
    public final float defaultStrength = 0.3f;
    /**
     * Passed as blurStrength to every pass in blurScaled, so each pass steps about one texel of
     * the texture it draws into.
     */
    public final float unitStrength = 1f;

    // 渲染目标
    public TextureManager target;

    // 模糊处理组件
    public final DirectionalBlurFilter blurPass;
    public final DualInputBlurPass dualBlurPass;
    public final EdgeAwarePass edgePass;
    public final GaussianBlurFilter maskPass;
    public final SharpenBlendFilter sharpenPass;

    public BlurPipeline() {
        blurPass = new DirectionalBlurFilter();
        dualBlurPass = new DualInputBlurPass();
        edgePass = new EdgeAwarePass();
        maskPass = new GaussianBlurFilter();
        sharpenPass = new SharpenBlendFilter();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setTarget(TextureManager target) {
        this.target = target;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /**
     * 更新变换矩阵
     */
    public void updateMatrices(float[] vertexMatrix, float[] texMatrix) {
        blurPass.updateVertices(vertexMatrix, texMatrix);
        dualBlurPass.updateVertices(vertexMatrix, texMatrix);
        edgePass.updateVertices(vertexMatrix, texMatrix);
        maskPass.updateVertices(vertexMatrix, texMatrix);
        sharpenPass.updateVertices(vertexMatrix, texMatrix);
    }

    /**
     * 执行模糊处理
     * 实现背景虚化效果，可以自定义模糊强度，混合强度
     *
     * @param prevTex    前一次操作的纹理
     * @param width      图像宽度
     * @param height     图像高度
     * @param boundsRect 边界矩形区域
     * @return 模糊处理后的纹理
     */
    public GlTexture blurScaled(GlTexture prevTex,
                                           int width, int height,
                                           RectF boundsRect) {
        //计算vBase
        float scaleRatioX = boundsRect.width() / width;
        float scaleRatioY = boundsRect.height() / height;
        // scaleBase is the shorter image side measured in bounds scale; with a 1080x1920 image and
        // bounds of the same size, both ratios are 1 and scaleBase is min(1920, 1080) = 1080.
        float scaleBase = Math.min(scaleRatioX * height, scaleRatioY * width);

        //计算模糊强度值
        float denominator = 1080f;
        // Both factors are clamped to at least 1, and an intensity below 1 counts as 1; with
        // scaleBase 1080, intensity 4 gives vBaseReal 4, and ratio 0.5 then gives vBaseOuter 2.
        float vBaseReal = Math.max(1f, Math.max(1f, intensity) * scaleBase / denominator);
        float vBaseOuter = Math.max(1f, Math.max(1f, intensity * ratio) * scaleBase / denominator);

        int scaledWidth = width;
        int scaledHeight = height;

        //计算实际虚化参数
        if (vBaseReal > 1.01f) {
            scaledWidth = (int) (width / vBaseReal);
            scaledHeight = (int) (height / vBaseReal);
        }

        //原尺寸预模糊的纹理
        GlTexture sourceTexture = blurOnePass(prevTex, width, height, unitStrength);

        //横竖两次虚化
        GlTexture tempBlurredTex = blurTwoPassDual(sourceTexture, scaledWidth, scaledHeight, unitStrength);
        // Reads the downscaled dual result, so that temporary can be released only after this pass
        // has drawn from it.
        GlTexture finalBlurredTex = blurTwoPass(tempBlurredTex, scaledWidth, scaledHeight, unitStrength);
        target.releaseTexture(tempBlurredTex);

        //把模糊的纹理再绘制回原尺寸，再backgroundTex进行一次融合
        GlTexture outputTex = blendBlur(sourceTexture, finalBlurredTex, width, height, vBaseOuter);

        // Both inputs are released only after the blend has read them; the caller owns outputTex.
        target.releaseTexture(sourceTexture);
        target.releaseTexture(finalBlurredTex);
        return outputTex;
    }

    /**
     * 执行一次模糊处理
     *
     * @param prevTex      前一次操作的纹理
     * @param width        图像宽度
     * @param height       图像高度
     * @param blurStrength 模糊强度
     * @return 模糊处理后的纹理
     */
    public final GlTexture blurOnePass(GlTexture prevTex, int width, int height, float blurStrength) {
        // 获取临时纹理
        GlTexture tempTex = target.createTextureSized(width, height);
        GlTexture mixTmp2 = target.createTextureSized(width, height);

        // 垂直模糊
        target.bindOutput(tempTex);
        // The offset pair (0, strength/height) steps vertically; with strength 1 and height 1920
        // each step is 1/1920, about one texel. The next pass swaps to (strength/width, 0) and
        // reads the vertical result.
        maskPass.applyGaussianPass(prevTex.id(), 0, blurStrength / height);
        target.unbindFramebuffer();

        // 水平模糊
        target.bindOutput(mixTmp2);
        maskPass.applyGaussianPass(tempTex.id(), blurStrength / width, 0);
        target.unbindFramebuffer();

        // Only the intermediate is released here; prevTex stays with the caller, and mixTmp2
        // becomes the caller's to release.
        target.releaseTexture(tempTex);
        return mixTmp2;
    }

    /**
     * 执行两次模糊处理
     *
     * @param prevTex      前一次操作的纹理
     * @param width        图像宽度
     * @param height       图像高度
     * @param blurStrength 模糊强度
     * @return 模糊处理后的纹理
     */
    public final GlTexture blurTwoPass(GlTexture prevTex, int width, int height, float blurStrength) {
        // 获取临时纹理
        GlTexture tempTex = target.createTextureSized(width, height);
        GlTexture mixTmp1 = target.createTextureSized(width, height);

        // 垂直模糊
        target.bindOutput(tempTex);
        // Same vertical-then-horizontal order as blurOnePass, but drawn with the edge-aware
        // filter.
        edgePass.drawEdgeBlur(prevTex.id(), 0, blurStrength / height);
        target.unbindFramebuffer();

        // 水平模糊
        target.bindOutput(mixTmp1);
        edgePass.drawEdgeBlur(tempTex.id(), blurStrength / width, 0);
        target.unbindFramebuffer();

        target.releaseTexture(tempTex);
        return mixTmp1;
    }

    /**
     * 使用双输入模糊通道进行两次模糊
     *
     * @param prevTex      前一次操作的纹理
     * @param width        图像宽度
     * @param height       图像高度
     * @param blurStrength 模糊强度
     * @return 模糊处理后的纹理
     */
    public final GlTexture blurTwoPassDual(GlTexture prevTex, int width, int height, float blurStrength) {
        GlTexture tempTex = target.createTextureSized(width, height);
        GlTexture mixTmp1 = target.createTextureSized(width, height);

        // 垂直模糊
        target.bindOutput(tempTex);
        blurPass.applyBlurPass(prevTex.id(), 0, blurStrength / height);
        target.unbindFramebuffer();

        // 水平模糊，同时使用原纹理与垂直模糊结果
        target.bindOutput(mixTmp1);
        // The horizontal step samples both the untouched input and the vertical result, whereas
        // the other two-pass methods feed only the previous pass.
        dualBlurPass.drawDualBlur(prevTex.id(), tempTex.id(), blurStrength / width, 0);
        target.unbindFramebuffer();

        target.releaseTexture(tempTex);
        return mixTmp1;
    }

    /**
     * 模糊融合处理
     *
     * @param backgroundTex  背景纹理
     * @param blurredTex     模糊后的纹理
     * @param width          图像宽度
     * @param height         图像高度
     * @param blurAmount 模糊强度
     * @return 融合后的纹理
     */
    public final GlTexture blendBlur(GlTexture backgroundTex,
                                           GlTexture blurredTex,
                                           int width, int height,
                                           float blurAmount) {

        GlTexture outputTex = target.createTextureSized(width, height);

        target.bindOutput(outputTex);
        // Sharpen strength and blur alpha are set again on every call, so earlier settings do not
        // carry over; blurAmount becomes a per-pixel offset on each axis, for example 2/1080
        // horizontally.
        sharpenPass.setSharpenStrength(0.3f);
        sharpenPass.setBlurAlpha(1f);
        sharpenPass.applySharpen(backgroundTex.id(), blurredTex.id(), blurAmount / width, blurAmount / height);
        target.unbindFramebuffer();

        return outputTex;
    }

    /**
     * 释放所有渲染通道资源
     */
    public void releasePasses() {
        blurPass.release();
        dualBlurPass.release();
        edgePass.release();
        maskPass.release();
        sharpenPass.release();
    }
}

/*
 * Runs the input through three full-size filter passes in a fixed chain, a ContrastFilter, then a
 * SaturationFilter, then an ExposureFilter, each reading the previous pass's output. Every pass
 * value is derived from the single intensity argument through GeometryUtil.lerp. Each intermediate
 * texture is released right after the next pass reads it, so only tmp3 remains and the caller owns
 * it; prevTex is not released.
 */
package app.beauty.effect;

import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;
import filter.render.pass.ContrastFilter;
import filter.render.pass.ExposureFilter;
import filter.render.pass.SaturationFilter;

/**
 * 图像色调调整类
 * 负责人像美颜滤镜效果中的色调调整功能
 */
public class ToneAdjuster {
    public final SaturationFilter brightnessFilter;
    public final ContrastFilter contrastFilter;
    public final ExposureFilter saturationFilter;

    public TextureManager target;

    public ToneAdjuster() {
        brightnessFilter = new SaturationFilter();
        contrastFilter = new ContrastFilter();
        saturationFilter = new ExposureFilter();
    }

    /**
     * Must be set before applyTone, which takes all three working textures from it.
     */
    public void setTarget(TextureManager target) {
        this.target = target;
    }


    /**
     * 执行色调调整三步处理
     * 1. 调整对比度
     * 2. 调整亮度
     * 3. 调整饱和度
     */
    public GlTexture applyTone(GlTexture prevTex, int width, int height,
                                          float intensity) {


        //对比度调整
        GlTexture tmp1 = target.createTextureSized(width, height);
        target.bindOutput(tmp1);
        float contrast = 0.5f - GeometryUtil.lerp(intensity, 0f, 0.5f);
        contrastFilter.setContrastRange(contrast, 1, 0.81f, 1.28f);
        contrastFilter.drawQuad(prevTex.id());
        target.unbindFramebuffer();


        // 亮度调整
        GlTexture tmp2 = target.createTextureSized(width, height);
        target.bindOutput(tmp2);
        float lumRatio = GeometryUtil.lerp(intensity, 0.5f, 1f);
        brightnessFilter.setSaturationRange(lumRatio, 0, 2);
        brightnessFilter.drawQuad(tmp1.id());
        target.unbindFramebuffer();
        // tmp1 can be released here because the brightness pass has already drawn from it.
        target.releaseTexture(tmp1);


        // 饱和度调整
        GlTexture tmp3 = target.createTextureSized(width, height);
        target.bindOutput(tmp3);
        float colorRatio = GeometryUtil.lerp(intensity, 0.5f, 1f);
        saturationFilter.setExposureRange(colorRatio, -0.64f,0.64f);
        saturationFilter.drawQuad(tmp2.id());
        target.unbindFramebuffer();
        target.releaseTexture(tmp2);
        return tmp3;
    }

    /**
     * 释放所有资源
     */
    public void releaseFilters() {
        brightnessFilter.release();
        contrastFilter.release();
        saturationFilter.release();
    }
}

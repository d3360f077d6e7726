/*
 * Applies one selected blur effect to a source texture and returns the result in a newly allocated
 * texture of the configured size. setEffectType picks the filter by name and destroys the previous
 * one, and setSize stores the output dimensions. applyEffect then initializes the filter, pushes
 * the size and parameters, and draws. When no filter is selected, the lazily created renderer
 * copies the source through unchanged. release frees both the filter and the renderer.
 */
package app.blur.filter;

import android.text.TextUtils;

import app.filter2.base.BaseGlFilter;
import app.filter2.base.GroupFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.sticker.face2.ShaderProgram;

/**
 * 内置模糊效果处理器。
 *
 * 每个 processor 实例只负责一个模糊类型，可按配置随时重建内部滤镜。
 */
public class BlurEffectProcessor extends ShaderProgram {
    /**
     * Null when no type is set or when createFilter does not recognize the name; applyEffect then
     * copies the input unchanged.
     */
    public BaseGlFilter filter;
    public String effectType;
    /**
     * Output size used for the texture that renderInFramebuffer allocates, and passed to the
     * filter on every applyParams; set it through setSize before drawing.
     */
    public int width, height;

    /**
     * Plain texture copier, created on the first drawTexture call and freed in release.
     */
    public image.reshape.ShaderProgram renderer;

    /** 对输入 texture 应用当前模糊类型和参数，返回处理后的新 texture。 */
    public GlTexture applyEffect(int srcTexture, float[] paramValues, TextureManager textureManager) {
        if (this.filter == null) {
            return renderInFramebuffer(() -> drawSingleTexture(srcTexture), textureManager);
        }
        // ensureInitialized runs before applyParams because the filters' setters write to uniform
        // locations that are only assigned in their onInit.
        this.filter.ensureInitialized();
        applyParams(paramValues);
        // A group filter is drawn first, outside the output framebuffer, and its resulting texture
        // id is then copied into the new texture. A single filter is drawn straight into the
        // output framebuffer.
        if (this.filter instanceof GroupFilter) {
            int filterTex = this.filter.onDraw(srcTexture, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
            return renderInFramebuffer(() -> drawGroupTexture(filterTex), textureManager);
        }
        return renderInFramebuffer(() -> drawFilterPass(srcTexture), textureManager);
    }

    /** 单一 filter 直接绘制到输出。 */
    private void drawFilterPass(int srcTexture) {
        this.filter.onDraw(srcTexture, GlUtil.cubeVertexBuffer, GlUtil.textureCoordBuffer);
    }

    /** GroupFilter 的最终 filter texture 直接绘制到输出。 */
    private void drawGroupTexture(int filterTex) {
        drawTexture(filterTex);
    }


    /**
     * 设置模糊效果类型并创建 filter。
     * 切换类型时销毁旧 filter 创建新 filter。
     */
    public void setEffectType(String blurTypeName) {
        // The same name, including null twice, returns early, so the live filter and its uniform
        // values are kept rather than rebuilt.
        if (TextUtils.equals(blurTypeName, this.effectType)) return;
        this.effectType = blurTypeName;

        // The old filter is destroyed before it is replaced. An unknown name still records
        // effectType but leaves filter null, so later applyEffect calls pass the source through.
        if (this.filter != null) {
            this.filter.destroy();
        }
        this.filter = blurTypeName == null ? null : createFilter(blurTypeName);
    }

    /**
     * 应用参数到 filter。
     * 每种 filter 使用特定的参数。
     */
    public final void applyParams(float[] paramValues) {
        // The output size is pushed on every call, before the parameters, so resolution uniforms
        // follow setSize. paramValues must be non-null while a filter is set, and if it holds too
        // few values for the current filter, no parameter is changed.
        if (filter == null) return;
        filter.onOutputSizeChanged(width, height);

        // Parameter order by filter: Motion takes intensity then direction. Spin takes angle,
        // centerX, centerY. Lens takes radius, strength, centerX, centerY, with the radius shifted
        // by 0.5 so 0.3 becomes 0.8. Glass takes strength, truncated to int so 12.7 becomes 12.
        // Pixelate takes opacity then scale. RGB takes r, g, b, mode. Center takes radius then
        // angle.
        if (filter instanceof MotionBlurFilter && paramValues.length >= 2) {
            ((MotionBlurFilter) filter).setIntensity(paramValues[0]);
            ((MotionBlurFilter) filter).setDirection(paramValues[1]);

        } else if (filter instanceof SpinBlurFilter && paramValues.length >= 3) {
            ((SpinBlurFilter) filter).setAngle(paramValues[0]);
            ((SpinBlurFilter) filter).setCenter(paramValues[1], paramValues[2]);

        } else if (filter instanceof LensBlurFilter && paramValues.length >= 4) {
            // 半径参数整体偏移 0.5
            ((LensBlurFilter) filter).setRadius(paramValues[0] + .5f);
            ((LensBlurFilter) filter).setStrength(paramValues[1]);
            ((LensBlurFilter) filter).setCenter(paramValues[2], paramValues[3]);

        } else if (filter instanceof GlassBlurFilter && paramValues.length >= 1) {
            ((GlassBlurFilter) filter).setStrength((int) paramValues[0]);

        } else if (filter instanceof PixelateFilter && paramValues.length >= 2) {
            ((PixelateFilter) filter).setOpacity(paramValues[0]);
            ((PixelateFilter) filter).setScale(paramValues[1]);

        } else if (filter instanceof RgbBlurFilter && paramValues.length >= 4) {
            ((RgbBlurFilter) filter).setIntensity(paramValues[0], paramValues[1], paramValues[2]);
            ((RgbBlurFilter) filter).setMode(paramValues[3]);

        } else if (filter instanceof CenterBlurFilter && paramValues.length >= 2) {
            ((CenterBlurFilter) filter).setRadius(paramValues[0]);
            ((CenterBlurFilter) filter).setAngle(paramValues[1]);
        }
    }

    /**
     * Only stores the size; the filter gets it on the next applyParams and the output texture on
     * the next renderInFramebuffer.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void release() {
        super.release();
        // Filter and renderer are nulled after freeing, so a later drawTexture builds a new
        // renderer and applyEffect falls back to copying.
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /** 渲染到新建的 texture 并返回。 */
    public final GlTexture renderInFramebuffer(Runnable drawAction, TextureManager textureManager) {
        // Binds a new width-by-height texture as the render target, runs the draw, then unbinds
        // before returning, so the draw action must render to whatever output is currently bound.
        GlTexture texture = textureManager.createTextureSized(this.width, this.height);
        textureManager.bindOutput(texture);
        drawAction.run();
        textureManager.unbindFramebuffer();
        return texture;
    }

    /** 没有 filter 时直接绘制原图。 */
    private void drawSingleTexture(int tex) {
        drawTexture(tex);
    }

    public final void drawTexture(int tex) {
        // Built on first use and reused for every later copy.
        if (renderer == null) {
            renderer = new image.reshape.ShaderProgram();
        }
        renderer.draw(null, null, tex);
    }

    /** 根据模糊类型名称创建对应的 GL filter。 */
    public final BaseGlFilter createFilter(String blurTypeName) {
        // "RadialBlur" yields a LensBlurFilter, and any other name returns null, which leaves the
        // processor copying the input. A switch on a null String throws, which is why
        // setEffectType checks for null before calling this.
        switch (blurTypeName) {
            case "GlassBlur":
                return new GlassBlurFilter();
            case "MotionBlur":
                return new MotionBlurFilter();
            case "SpinBlur":
                return new SpinBlurFilter();
            case "RadialBlur":
                return new LensBlurFilter();
            case "RGBBlur":
                return new RgbBlurFilter();
            case "Pixelate":
                return new PixelateFilter();
            case "CenterBlur":
                return new CenterBlurFilter();
            default:
                return null;
        }
    }
}

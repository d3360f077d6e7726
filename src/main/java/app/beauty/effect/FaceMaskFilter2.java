/*
 * Applies an EffectPipeline region effect to the face and mixes it back into the base image under
 * a mask. A bundled face mask image is loaded once and drawn full-frame through QuadFilter when
 * needed. BlendFilter then picks between base and processed pixels using that mask. renderDualMask
 * instead builds two weighted masks with MaskBlendFilter and passes them to applyHighlightMatte.
 * setRenderer and setFramebufferPool must run first, and renderDualMask also needs setFaceTexture
 * and setMaskTexture.
 */
package app.beauty.effect;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import effect.matte.EffectPipeline;
import app.face.mask.MaskBlendFilter;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 人脸区域掩膜处理滤镜
 * 根据提供的掩膜对当前纹理进行区域化处理
 */
public class FaceMaskFilter2 {

    /**
     * Id of the uploaded face mask image; it stays -1 when the asset yields no bitmap.
     */
    public int maskTextureId = -1;

    public final EffectPipeline regionProcessor = new EffectPipeline();
    public final BlendFilter blendFilter = new BlendFilter();
    public final MaskBlendFilter overlayFilter = new MaskBlendFilter();

    public GlTexture maskTexture;
    public GlTexture faceTexture;

    public QuadFilter renderer;
    public TextureManager framebufferPool;

    /**
     * 构造函数
     */
    public FaceMaskFilter2() {
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_6.png");
        if (bitmap != null) {
            // The bitmap is recycled right after upload because only the GL texture is used
            // afterwards.
            maskTextureId = app.gl.GlUtil.loadTexture(bitmap);
            bitmap.recycle();
        }
    }

    /**
     * 渲染人脸掩膜效果
     * 
     * @param baseTexture 基础纹理
     * @param width       宽度
     * @param height      高度
     * @param intensity   强度
     * @param detail      细节强度
     * @return 处理后的纹理
     */
    public GlTexture renderFaceMask(GlTexture baseTexture, int width, int height, float intensity, float detail) {
        // Processed copy of the base from EffectPipeline; it is returned to the pool at the end of
        // this method.
        GlTexture matteTexture = regionProcessor.applyMatteIntensity(baseTexture, width, height, intensity, detail);

        // 创建掩膜纹理（绘制掩膜到新纹理）
        GlTexture maskedTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(maskedTexture);
        // Draws the bundled mask image flipped on Y into a frame-sized texture, so it lines up
        // with the base for the blend.
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        GlTexture resultTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultTexture);
        // The blend weight is fixed at 1, so the mask alone decides where the matte replaces the
        // base; intensity and detail act only through EffectPipeline.
        blendFilter.drawBlendFlag(baseTexture.getTextureId(), matteTexture.getTextureId(), maskedTexture.getTextureId(), 1, false);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(maskedTexture);
        framebufferPool.releaseTexture(matteTexture);

        return resultTexture;
    }

    /**
     * 渲染带掩膜的效果
     * 
     * @param baseTexture    基础纹理
     * @param maskTextureVal 掩膜纹理ID
     * @param width          宽度
     * @param height         高度
     * @param intensity      强度
     * @param detail         细节强度
     * @return 处理后的纹理
     */
    public GlTexture renderMasked(GlTexture baseTexture, int maskTextureVal, int width, int height,
            float intensity, float detail) {
        // Same flow as renderFaceMask, except the caller supplies the mask id. This method neither
        // draws the bundled mask nor frees the caller's mask.
        GlTexture matteTexture = regionProcessor.applyMatteIntensity(baseTexture, width, height, intensity, detail);

        GlTexture resultTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultTexture);
        blendFilter.drawBlendFlag(baseTexture.getTextureId(), matteTexture.getTextureId(), maskTextureVal, 1, false);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(matteTexture);

        return resultTexture;
    }

    /**
     * 渲染双掩膜效果
     * 
     * @param baseTexture   基础纹理
     * @param width         宽度
     * @param height        高度
     * @param intensity1    掩膜1强度
     * @param intensity2    掩膜2强度
     * @param detail        掩膜1细节强度
     * @param detailFactor1 掩膜2细节强度
     * @return 处理后的纹理
     */
    public GlTexture renderDualMask(GlTexture baseTexture, int width, int height, float intensity1, float intensity2,
            float detail, float detailFactor1) {
        // One drawn mask feeds two overlay passes: one against faceTexture with intensity1 and
        // detail, and one against maskTexture with intensity2 and detailFactor1.
        GlTexture maskedTexture1 = framebufferPool.createTextureSized(width, height);

        framebufferPool.bindOutput(maskedTexture1);
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        GlTexture resultPass1 = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultPass1);
        overlayFilter.drawMasks(maskedTexture1.getTextureId(), this.faceTexture.getTextureId(), intensity1, detail, false);
        framebufferPool.unbindFramebuffer();

        GlTexture resultPass2 = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultPass2);
        overlayFilter.drawMasks(maskedTexture1.getTextureId(), this.maskTexture.getTextureId(), intensity2, detailFactor1, false);
        framebufferPool.unbindFramebuffer();

        // Both weighted masks go to EffectPipeline, which produces the final frame from the base.
        GlTexture finalResultTexture = regionProcessor.applyHighlightMatte(baseTexture, width, height, resultPass1,
                resultPass2);

        resultPass1.release();
        resultPass2.release();
        maskedTexture1.release();

        return finalResultTexture;
    }

    /**
     * 释放资源
     */
    public void release() {
        regionProcessor.release();
        blendFilter.release();
        overlayFilter.release();

        GlUtil.deleteTexture(maskTextureId);
    }

    // ==================== Setter 方法 ====================

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    /**
     * The same pool is handed to EffectPipeline, so its matte textures come from the pool this
     * class releases them to.
     */
    public void setFramebufferPool(TextureManager framebufferPool) {
        this.framebufferPool = framebufferPool;
        this.regionProcessor.setFramebufferManager(framebufferPool);
    }

    public void setMaskTexture(GlTexture maskTexture) {
        this.maskTexture = maskTexture;
    }

    public void setFaceTexture(GlTexture faceTexture) {
        this.faceTexture = faceTexture;
    }

    /**
     * Only EffectPipeline receives these coordinates; the QuadFilter and the blend filters keep
     * their own.
     */
    public void setCoordinates(float[] vertices, float[] textureCoordinates) {
        this.regionProcessor.setMatrices(vertices, textureCoordinates);
    }
}

/*
 * Softens the face by blurring the frame and mixing the blur back in under a face mask. One of two
 * blur pipelines is active at a time: BlurPipeline, which blurs around faceRect, or
 * HighPassPipeline, chosen through setUseAltPath. Each render method blurs first and may draw the
 * bundled mask through QuadFilter. renderWithOverlay also combines that mask with inputTexture.
 * BlendFilter then writes the result into a pooled texture that the caller must release.
 * setRenderer and setFramebufferPool must be called first.
 */
package app.beauty.effect;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.prilaren.utils.EncryptShaderUtil;

import effect.highlight.HighPassPipeline;
import app.gl.GlUtil;
import app.face.mask.MaskBlendFilter;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 人脸掩膜管理器
 * 管理人脸掩膜的各种处理操作，包括模糊、融合等
 */
public class FaceMaskManager {
    public QuadFilter renderer;
    public TextureManager framebufferPool;
    public GlTexture inputTexture;

    /**
     * Exactly one of legacyFilter and altFilter is non-null after construction and after each
     * setUseAltPath switch.
     */
    public BlurPipeline legacyFilter;
    public HighPassPipeline altFilter;
    
    public final BlendFilter blendFilter;
    public final MaskBlendFilter overlayFilter;
    
    /**
     * This field initializer runs before the constructor body, so construction always starts on
     * the BlurPipeline path.
     */
    public boolean useAltPath = false;
    /**
     * Stays 0 when the mask asset yields no bitmap.
     */
    public int maskTextureId;

    public FaceMaskManager() {
        if (useAltPath) {
            altFilter = new HighPassPipeline();
        } else {
            legacyFilter = new BlurPipeline();
        }
        blendFilter = new BlendFilter();
        overlayFilter = new MaskBlendFilter();

        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_6.png");
        if (bitmap != null) {
            maskTextureId = app.gl.GlUtil.loadTexture(bitmap);
            bitmap.recycle();
        }
    }

    /**
     * 渲染掩膜效果
     * @param baseTexture 基础纹理
     * @param width 宽度
     * @param height 高度
     * @param faceRect 人脸矩形
     * @param intensity 强度
     * @return 处理后的纹理
     */
    public GlTexture render(GlTexture baseTexture, int width, int height, 
                                  RectF faceRect, float intensity) {

        GlTexture blurredTexture = null;
        // HighPassPipeline is not given faceRect and always gets 1.0. BlurPipeline is reconfigured
        // with intensity 6 and ratio 0.3 on every call before it blurs around the face rectangle.
        if (useAltPath && altFilter != null) {
            altFilter.setFramebufferManager(framebufferPool);
            blurredTexture = altFilter.apply(baseTexture, width, height, 1.f);
        } else if (legacyFilter != null) {
            legacyFilter.setTarget(framebufferPool);
            legacyFilter.setIntensity(6.f);
            legacyFilter.setRatio(0.3f);
            blurredTexture = legacyFilter.blurScaled(baseTexture, width, height, faceRect);
        }

        if (blurredTexture == null) {
            // If neither pipeline produced a blur, the base comes back through retain() and none
            // of the mask or blend work runs.
            return baseTexture.retain();
        }

        GlTexture maskedTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(maskedTexture);
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        // 使用蒙版混合模糊纹理
        GlTexture resultTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultTexture);
        // The caller's intensity is the blend weight here, while the drawn mask selects the area.
        blendFilter.drawBlendFlag(baseTexture.getTextureId(), blurredTexture.getTextureId(), maskedTexture.getTextureId(), intensity, false);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(blurredTexture);
        framebufferPool.releaseTexture(maskedTexture);

        return resultTexture;
    }

    /**
     * Variant of render that takes the mask as a texture instead of drawing the bundled image. The
     * caller keeps ownership of that mask, and it is not released here.
     */
    public GlTexture renderWithMask(GlTexture baseTexture, GlTexture maskTexture, int width, int height,
                                     RectF faceRect, float intensity) {
        GlTexture blurredTexture = null;
        if (useAltPath && altFilter != null) {
            altFilter.setFramebufferManager(framebufferPool);
            blurredTexture = altFilter.apply(baseTexture, width, height, 1.f);
        } else if (legacyFilter != null) {
            legacyFilter.setTarget(framebufferPool);
            legacyFilter.setIntensity(6.f);
            legacyFilter.setRatio(0.3f);
            blurredTexture = legacyFilter.blurScaled(baseTexture, width, height, faceRect);
        }

        if (blurredTexture == null) {
            return baseTexture.retain();
        }

        GlTexture resultTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultTexture);
        blendFilter.drawBlendFlag(baseTexture.getTextureId(), blurredTexture.getTextureId(), maskTexture.getTextureId(), intensity, false);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(blurredTexture);

        return resultTexture;
    }

    /**
     * 渲染带覆盖效果的掩膜
     * @param baseTexture 基础纹理
     * @param width 宽度
     * @param height 高度
     * @param faceRect 人脸矩形
     * @param intensity1 掩膜1强度
     * @param intensity2 掩膜2强度
     * @return 处理后的纹理
     */
    public GlTexture renderWithOverlay(GlTexture baseTexture, int width, int height, 
                                       RectF faceRect, float intensity1, float intensity2) {

        GlTexture blurredTexture = null;
        if (useAltPath && altFilter != null) {
            altFilter.setFramebufferManager(framebufferPool);
            blurredTexture = altFilter.apply(baseTexture, width, height, 1.f);
        } else if (legacyFilter != null) {
            legacyFilter.setTarget(framebufferPool);
            legacyFilter.setIntensity(6.f);
            legacyFilter.setRatio(0.3f);
            blurredTexture = legacyFilter.blurScaled(baseTexture, width, height, faceRect);
        }
        
        if (blurredTexture == null) {
            return baseTexture.retain();
        }
        
        GlTexture maskedTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(maskedTexture);
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        GlTexture overlayTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(overlayTexture);
        // Combines the drawn mask with inputTexture, which setInputTexture must have supplied,
        // using intensity1 and intensity2. The combined texture then serves as the mask for a
        // blend at fixed weight 1.
        overlayFilter.drawMasks(maskedTexture.getTextureId(), this.inputTexture.getTextureId(), intensity1, intensity2, false);
        framebufferPool.unbindFramebuffer();

        GlTexture resultTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(resultTexture);
        blendFilter.drawBlendFlag(baseTexture.getTextureId(), blurredTexture.getTextureId(), overlayTexture.getTextureId(), 1, false);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(blurredTexture);
        framebufferPool.releaseTexture(maskedTexture);
        framebufferPool.releaseTexture(overlayTexture);

        return resultTexture;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Only the pipeline that exists is released; the mask texture is deleted in either case.
        if (legacyFilter != null) {
            legacyFilter.releasePasses();
        }
        if (altFilter != null) {
            altFilter.release();
        }

        blendFilter.release();
        overlayFilter.release();

        GlUtil.deleteTexture(maskTextureId);
    }

    // ==================== Setter 方法 ====================

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    public void setFramebufferPool(TextureManager pool) {
        this.framebufferPool = pool;
    }

    public void setInputTexture(GlTexture inputTexture) {
        this.inputTexture = inputTexture;
    }

    /**
     * 设置是否使用替代路径
     * @param useAltPath 是否使用替代路径
     */
    public void setUseAltPath(boolean useAltPath) {
        // Returning when the mode is unchanged avoids tearing down and rebuilding the pipelines on
        // repeated calls.
        if (useAltPath == this.useAltPath) {
            return;
        }
        this.useAltPath = useAltPath;
        // Both pipelines are torn down before the new one is built. The new instance has not
        // received any coordinates, so call setCoordinates again after a switch.
        if (legacyFilter != null) {
            legacyFilter.releasePasses();
            legacyFilter = null;
        }
        if (altFilter != null) {
            altFilter.release();
            altFilter = null;
        }
        if (useAltPath) {
            altFilter = new HighPassPipeline();
        } else {
            legacyFilter = new BlurPipeline();
        }
    }

    /**
     * 设置坐标数据
     * @param vertices 顶点坐标数组
     * @param textureCoordinates 纹理坐标数组
     */
    public void setCoordinates(float[] vertices, float[] textureCoordinates) {
        // Only the currently existing pipeline gets the matrices; BlendFilter, MaskBlendFilter and
        // the renderer are not updated here.
        if (legacyFilter != null) {
            legacyFilter.updateMatrices(vertices, textureCoordinates);
        }
        if (altFilter != null) {
            altFilter.setMatrices(vertices, textureCoordinates);
        }
    }
}

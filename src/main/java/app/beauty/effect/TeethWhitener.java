/*
 * Whitens teeth by recoloring the whole input through a lookup texture and then blending that
 * recolored copy over the input through a mask drawn by the shared renderer. Both asset textures
 * are loaded once in the constructor and stay -1 if their bitmaps are missing. hasTeethArea,
 * reached through canApply, is a cheap gate that compares two point distances before any drawing.
 * applyWhitening sets no geometry on renderer, so the mask follows whatever positions, texture
 * coordinates and indices it last received.
 */
package app.beauty.effect;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import app.filter.effect.ExposureIntensityFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.GeometryUtil;

/**
 * 美牙处理器
 * 负责牙齿区域的检测、遮罩生成和颜色校正
 */
public class TeethWhitener {
    // 依赖的外部组件
    public QuadFilter renderer;
    public TextureManager target;

    // 渲染管线
    public final BlendFilter blendPass;
    public final ExposureIntensityFilter lutPass;
    public int lutTexture = -1;
    public int maskTexture = -1;

    public TeethWhitener() {
        blendPass = new BlendFilter();
        lutPass = new ExposureIntensityFilter();

        // 加载基础纹理资源
        Bitmap lutBitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/teeth_lut.jpg");
        if (lutBitmap != null) {
            lutTexture = GlUtil.loadTexture(lutBitmap);
            lutBitmap.recycle();
        }

        Bitmap maskBitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/teeth_mask.png");
        if (maskBitmap != null) {
            maskTexture = GlUtil.loadTexture(maskBitmap);
            maskBitmap.recycle();
        }

    }

    /**
     * 检查是否有可处理的牙齿区域
     */
    public boolean canApply(float[] leftPoints, float[] rightPoints) {
        // leftPoints must hold at least 4 floats and rightPoints at least 206, since indices up to
        // 205 are read. The check passes when the rightPoints distance divided by the leftPoints
        // distance exceeds 0.015: a base of 200 and a mouth distance of 4 give 0.02 and pass,
        // while 2 gives 0.01 and fails. A zero base with a nonzero mouth distance gives infinity
        // and passes; both zero give NaN and fail.
        return hasTeethArea(leftPoints, rightPoints);
    }

    /**
     * 更新变换矩阵
     */
    public void updateMatrices(float[] vertexMatrix, float[] texMatrix) {
        lutPass.updateVertices(vertexMatrix, texMatrix);
    }

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    public void setTarget(TextureManager target) {
        this.target = target;
    }


    /**
     * 应用美牙效果
     *
     * @param prevTex     前一次操作的纹理
     * @param width       图像宽度
     * @param height      图像高度
     * @param whitenLevel 美牙强度
     * @return 处理后的纹理
     */
    public GlTexture applyWhitening(GlTexture prevTex,
                                              int width, int height,
                                              float whitenLevel) {

        // 生成牙齿区域遮罩
        GlTexture maskTex = target.createTextureSized(width, height);
        target.bindOutput(maskTex);
        renderer.draw(maskTexture, GlUtil.flipYMatrix);
        target.unbindFramebuffer();

        // 颜色校正
        GlTexture tmp2 = target.createTextureSized(width, height);

        // 应用LUT
        target.bindOutput(tmp2);
        // The lookup pass works on the full frame at a fixed strength of 1; whitenLevel acts only
        // in the later blend.
        lutPass.drawDual(prevTex.id(), lutTexture, 1.f, 0);
        target.unbindFramebuffer();

        // 应用美牙效果
        GlTexture outTex = target.createTextureSized(width, height);
        target.bindOutput(outTex);
        // whitenLevel weights how much of the recolored copy passes through the mask; both
        // temporaries are released after this draw, and outTex belongs to the caller.
        blendPass.drawBlendFlag(prevTex.id(), tmp2.id(), maskTex.id(), whitenLevel, false);
        target.unbindFramebuffer();

        // 清理临时纹理
        target.releaseTexture(tmp2);
        target.releaseTexture(maskTex);
        return outTex;
    }

    /**
     * 检查是否包含牙齿区域
     */
    public static boolean hasTeethArea(float[] leftPoints, float[] rightPoints) {
        // 计算基准距离
        float baseDistance = GeometryUtil.distance(
                leftPoints[0], leftPoints[1],
                leftPoints[2], leftPoints[3]
        );

        // 计算嘴部两个特征点之间的距离
        float mouthDistance = GeometryUtil.distance(
                rightPoints[196], rightPoints[197],
                rightPoints[204], rightPoints[205]
        );

        // 相对基准距离足够大时才处理
        return mouthDistance / baseDistance > 0.015f;
    }

    /**
     * 释放相关纹理
     */
    public void releaseTextures() {
        lutPass.release();
        blendPass.release();
        GlUtil.deleteTexture(lutTexture);
        GlUtil.deleteTexture(maskTexture);
    }
}

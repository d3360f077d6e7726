/*
 * Smooths skin by warping a detail texture onto the face, mixing it into the input, and then
 * limiting the change with a warped face mask. applySkin uses the shared renderer twice with
 * different geometry, endFacePts for the detail texture and then startFacePts for the mask, and
 * takes every working texture from target, releasing all but the result. loadTextures can be
 * called repeatedly: it loads each asset only while its id is -1, so releaseSkinResources, which
 * resets those ids, lets the next applySkin reload them. renderer and target must be set before
 * applySkin.
 */
package app.beauty.effect;

import android.graphics.Bitmap;

import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.BlendFilter;
import app.beauty.face2.IntensityFilter;
import app.beauty.face2.QuadFilter;
import app.face.contour.FaceAlignUtil;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.util.FileLoader;

/**
 * 磨皮处理器
 * 负责肤色检测、纹理混合和磨皮效果渲染
 */
public class SkinSmoother {
    //磨皮细节贴图
    public int skinTexture = -1;
    //脸部蒙版
    public int faceMaskTexture = -1;

    // 外部依赖
    public QuadFilter renderer;
    public TextureManager target;

    // 渲染管线
    public final IntensityFilter blendPass;
    /**
     * Created inside the face-mask branch of loadTextures, so it exists again whenever that branch
     * runs after releaseSkinResources has set it to null.
     */
    public BlendFilter smoothFilter;

    public SkinSmoother() {
        blendPass = new IntensityFilter();
        // Starts at zero; applySkin sets the real intensity before each draw.
        blendPass.setIntensity(0);
        loadTextures();
    }

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    public void setTarget(TextureManager target) {
        this.target = target;
    }

    // 磨皮相关资源加载
    public final void loadTextures() {
        //脸部蒙版以及细节纹理
        if (skinTexture == -1) {
            Bitmap b2 = FileLoader.instance.loadBitmap(AssetsDeliveryManager.getInstance().getFilePath("texture/skin_texture.png"));
            // If the bitmap cannot be loaded, the id stays -1 and the next loadTextures call tries
            // again.
            if (b2 != null) {
                skinTexture = GlUtil.loadTexture(b2);
                b2.recycle();
            }
        }

        if (faceMaskTexture == -1) {
            Bitmap bmp = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_7.png");
            if (bmp != null) {
                faceMaskTexture = GlUtil.loadTexture(bmp);
                bmp.recycle();
            }
            //用于脸部蒙版重绘后的融合
            smoothFilter = new BlendFilter();
        }
    }

    /**
     * 更新变换矩阵
     */
    public void updateMatrices(float[] vertexMatrix, float[] texMatrix) {
        blendPass.updateVertices(vertexMatrix, texMatrix);
    }

    /**
     * 应用磨皮效果
     * @param prevTex 前一次处理的纹理
     * @param width 输出宽度
     * @param height 输出高度
     * @param intensity 磨皮强度
     * @param startFacePts 起始面部轮廓点
     * @param endFacePts 结束面部轮廓点
     * @return 处理后的纹理
     */
    public GlTexture applySkin(GlTexture prevTex,
                                          int width, int height,
                                          float intensity,
                                          FaceAlignUtil.AlignResult startFacePts, FaceAlignUtil.AlignResult endFacePts) {

        // 加载纹理资源
        loadTextures();

        // Without the detail texture no new texture is drawn, and the input itself is returned
        // through retain().
        if (skinTexture == -1) {
            return prevTex.retain();
        }


        // The renderer keeps the last geometry set on it, so coordinates and indices must be set
        // before each draw.
        renderer.setPositionCoords(endFacePts.positionCoords);
        renderer.setTexCoords(endFacePts.texCoords);
        renderer.setIndices(endFacePts.indices);

        //重绘脸贴图
        GlTexture faceDetailTexture = target.createTextureSized(width, height);
        target.bindOutput(faceDetailTexture);
        renderer.draw(skinTexture, GlUtil.flipYMatrix);
        target.unbindFramebuffer();

        //整合整体效果
        GlTexture outTex_ = target.createTextureSized(width, height);
        target.bindOutput(outTex_);
        blendPass.setIntensity(intensity);
        // Mixes the input with the warped detail at the given intensity into outTex_; the detail
        // texture is not needed after this.
        blendPass.draw(prevTex.id(), faceDetailTexture.id());
        target.unbindFramebuffer();
        target.releaseTexture(faceDetailTexture);


        // Switches to the start contour for the mask, so the mask and the detail can follow
        // different point sets.
        renderer.setPositionCoords(startFacePts.positionCoords);
        renderer.setTexCoords(startFacePts.texCoords);
        renderer.setIndices(startFacePts.indices);
        //重绘脸蒙版
        GlTexture faceMaskTexture1 = target.createTextureSized(width, height);
        target.bindOutput(faceMaskTexture1);
        renderer.draw(faceMaskTexture, GlUtil.flipYMatrix);
        target.unbindFramebuffer();

        //进行二次融合
        GlTexture fianlOutTexture = target.createTextureSized(width, height);
        target.bindOutput(fianlOutTexture);
        // Blends prevTex and the smoothed outTex_ through the warped mask at weight 1.
        smoothFilter.drawBlendFlag(prevTex.id(), outTex_.id(), faceMaskTexture1.id(), 1, false);
        target.unbindFramebuffer();

        target.releaseTexture(outTex_);
        target.releaseTexture(faceMaskTexture1);
        return fianlOutTexture;
    }

    /**
     * 释放相关纹理
     */
    public void releaseSkinResources() {
        blendPass.release();
        GlUtil.deleteTexture(skinTexture);
        skinTexture = -1;
        // Ids go back to -1 so that loadTextures reloads them on next use.
        if (faceMaskTexture != -1) {
            app.gl.GlUtil.deleteTexture(faceMaskTexture);
            faceMaskTexture = -1;
        }
        if (smoothFilter != null) {
            smoothFilter.release();
            smoothFilter = null;
        }
    }
}

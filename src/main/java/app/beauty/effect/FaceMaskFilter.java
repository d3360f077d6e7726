/*
 * Retouches the face region given by faceRect and mixes the result back into the frame by
 * intensity. warpFace crops the region and blends it with blurred versions of the crop and of the
 * second input. It then smooths the result twice at 320 pixels wide and mixes in a cropped copy of
 * the first mask. Two blurs at 360x360 follow, and a circle-mask pass around the face centre
 * through the second mask writes a full-frame texture. The owner, frameCache and faceRect must be
 * set first. Each intermediate is taken from frameCache and released once the next stage has read
 * it.
 */
package app.beauty.effect;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.QuadFilter;
import app.gpu.filter.BlurOffsetFilter;
import app.gpu.filter.CircleMaskFilter;
import app.gpu.filter.DualInputIntensityFilter;
import app.gpu.filter.FourInputFilter;
import app.gpu.filter.IntensityBlurRenderer;
import app.gpu.filter.TexelOffsetFilter;
import app.gpu.filter.TextureRegionFilter;
import app.gpu.filter.TripleInputFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FaceMaskFilter {

    public QuadFilter owner;
    public TextureManager frameCache;
    /**
     * Both mask textures remain -1 when their asset cannot be loaded.
     */
    public int maskTextureA = -1;
    public int maskTextureB = -1;
    public RectF faceRect;

    public final BlurOffsetFilter blurFilter = new BlurOffsetFilter();
    public final TripleInputFilter blendFilter = new TripleInputFilter();
    public final IntensityBlurRenderer smoothFilter = new IntensityBlurRenderer();
    public final FourInputFilter warpFilter = new FourInputFilter();
    public final TextureRegionFilter passFilter = new TextureRegionFilter();
    public final TexelOffsetFilter blurFilterAlt = new TexelOffsetFilter();
    public final CircleMaskFilter eyeWarpFilter = new CircleMaskFilter();
    public final DualInputIntensityFilter copyFilter = new DualInputIntensityFilter();

    public FaceMaskFilter() {
        Bitmap assetA = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_3.png");
        if (assetA != null) {
            maskTextureA = GlUtil.loadTexture(assetA);
            assetA.recycle();
        }
        Bitmap assetB = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_4.png");
        if (assetB != null) {
            maskTextureB = GlUtil.loadTexture(assetB);
            assetB.recycle();
        }
    }

    /**
     * Ignores its arguments, so the face region comes only from setFaceRect.
     */
    public void onLandmarks(float[] point2, float[] vertices) {
        // no-op
    }

    // Separable two-pass blur: vertical pass first, then horizontal.
    public final GlTexture blurTexture(int sourceTexture, int width, int height, float radius) {
        // Each offset is the radius divided by the target size. For example, radius 1 at 640 gives
        // a step of 1/640. The caller must release the returned texture.
        GlTexture tempH = frameCache.createTextureSized(width, height);
        GlTexture tempV = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(tempH);
        blurFilter.drawBlur(sourceTexture, 0.0f, radius / height);
        frameCache.unbindFramebuffer();
        frameCache.bindOutput(tempV);
        blurFilter.drawBlur(tempH.getTextureId(), radius / width, 0.0f);
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(tempH);
        return tempV;
    }

    /**
     * faceRect is a fraction of the frame, so a width of 0.5 at textureC = 720 gives 360. A zero
     * crop size returns source.retain() and skips every pass. This also prevents the division by
     * maskWidth in warpFace.
     */
    public GlTexture applyFaceMask(GlTexture source, int sourceTexture, int textureC, int textureD, float intensity) {
        int maskWidth = (int) (Math.abs(faceRect.width()) * textureC);
        int maskHeight = (int) (Math.abs(faceRect.height()) * textureD);
        if (maskWidth == 0 || maskHeight == 0) {
            return source.retain();
        }
        // textureC and textureD are used as the frame width and height from here on.
        GlTexture effect = warpFace(source.getTextureId(), sourceTexture, textureC, textureD);
        GlTexture output = frameCache.createTextureSized(textureC, textureD);
        frameCache.bindOutput(output);
        copyFilter.drawIntensity(source.getTextureId(), effect.getTextureId(), intensity);
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(effect);
        return output;
    }

    /**
     * Returns a texture the size of the frame. sourceTexture is the frame, textureC is a second
     * input blurred at 640x640, and textureD and textureE are the frame size.
     */
    public final GlTexture warpFace(int sourceTexture, int textureC, int textureD, int textureE) {
        int maskWidth = (int) (Math.abs(faceRect.width()) * textureD);
        int maskHeight = (int) (Math.abs(faceRect.height()) * textureE);
        float[] coords = new float[4];
        // Sets the crop as left, bottom, right, top. Every passFilter draw below uses this crop,
        // so the mask crops line up with the face crop.
        coords[0] = faceRect.left;
        coords[1] = faceRect.bottom;
        coords[2] = faceRect.right;
        coords[3] = faceRect.top;
        passFilter.setCoords(coords);

        GlTexture faceTex = frameCache.createTextureSized(maskWidth, maskHeight);
        GlTexture tempFace = frameCache.createTextureSized(maskWidth, maskHeight);
        frameCache.bindOutput(tempFace);
        passFilter.drawTexture(sourceTexture);
        frameCache.unbindFramebuffer();

        // The crop blur keeps the crop's aspect at a width of 640. For example, a 360x480 crop
        // gives 480*640/360, which integer division truncates to 853.
        GlTexture maskA = blurTexture(tempFace.getTextureId(), 640, maskHeight * 640 / maskWidth, 1.0f);
        GlTexture maskB = blurTexture(textureC, 640, 640, 1.0f);
        frameCache.bindOutput(faceTex);
        blendFilter.drawTripleInput(tempFace.getTextureId(), maskA.getTextureId(), maskB.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(tempFace);
        frameCache.releaseTexture(maskA);
        frameCache.releaseTexture(maskB);

        // This uses float division before the ceiling. For example, 320/360*480 is 426.67, which
        // rounds up to 427.
        int blurHeight = (int) Math.ceil(320.0f / maskWidth * maskHeight);
        GlTexture blurA = frameCache.createTextureSized(320, blurHeight);
        frameCache.bindOutput(blurA);
        smoothFilter.render(faceTex.getTextureId(), 0.0013888889f, 0.00078125f, 100.0f);
        frameCache.unbindFramebuffer();

        GlTexture blurB = frameCache.createTextureSized(320, blurHeight);
        frameCache.bindOutput(blurB);
        // The second smoothing reads the first result rather than the crop.
        smoothFilter.render(blurA.getTextureId(), 0.0013888889f, 0.00078125f, 70.0f);
        frameCache.unbindFramebuffer();

        GlTexture maskCrop = frameCache.createTextureSized(maskWidth, maskHeight);
        GlTexture maskTex = frameCache.createTextureSized(textureD, textureE);
        frameCache.bindOutput(maskTex);
        // The mask is drawn over the whole frame and then cropped with the same coords, so it
        // matches the face crop pixel for pixel.
        owner.draw(maskTextureA, GlUtil.flipYMatrix);
        frameCache.unbindFramebuffer();
        frameCache.bindOutput(maskCrop);
        passFilter.drawTexture(maskTex.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(maskTex);

        GlTexture blended = frameCache.createTextureSized(maskWidth, maskHeight);
        frameCache.bindOutput(blended);
        // Inputs are the blended crop, both smoothing results and the cropped first mask.
        warpFilter.drawFourInputs(faceTex.getTextureId(), blurA.getTextureId(), blurB.getTextureId(), maskCrop.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(faceTex);
        frameCache.releaseTexture(blurA);
        frameCache.releaseTexture(blurB);
        frameCache.releaseTexture(maskCrop);

        GlTexture blurC = blurTextureSecond(blended.getTextureId(), 360, 360, 0.44f);
        // blurD blurs blurC, so the two blurs run in sequence rather than side by side.
        GlTexture blurD = blurTextureSecond(blurC.getTextureId(), 360, 360, 1.68f);

        GlTexture maskCropB = frameCache.createTextureSized(maskWidth, maskHeight);
        GlTexture maskTexB = frameCache.createTextureSized(textureD, textureE);
        frameCache.bindOutput(maskTexB);
        owner.draw(maskTextureB, GlUtil.flipYMatrix);
        frameCache.unbindFramebuffer();
        frameCache.bindOutput(maskCropB);
        passFilter.drawTexture(maskTexB.getTextureId());
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(maskTexB);

        // The output is frame-sized. Absolute values keep the size positive for a rect whose right
        // is less than its left, or whose bottom is less than its top.
        GlTexture outTex = frameCache.createTextureSized(textureD, textureE);
        frameCache.bindOutput(outTex);
        eyeWarpFilter.setCenter(new float[]{faceRect.centerX(), faceRect.centerY()});
        eyeWarpFilter.setSize(new float[]{Math.abs(faceRect.width()), Math.abs(faceRect.height())});
        eyeWarpFilter.drawCircleMask(blended.getTextureId(), blurC.getTextureId(), blurD.getTextureId(), maskCropB.getTextureId());
        frameCache.unbindFramebuffer();

        frameCache.releaseTexture(blended);
        frameCache.releaseTexture(blurC);
        frameCache.releaseTexture(blurD);
        frameCache.releaseTexture(maskCropB);
        return outTex;
    }

    /**
     * Works like blurTexture but uses TexelOffsetFilter. The vertical pass runs first and the
     * caller releases the result.
     */
    public final GlTexture blurTextureSecond(int sourceTexture, int width, int height, float radius) {
        GlTexture tempH = frameCache.createTextureSized(width, height);
        GlTexture tempV = frameCache.createTextureSized(width, height);
        frameCache.bindOutput(tempH);
        blurFilterAlt.drawTexelOffset(sourceTexture, 0.0f, radius / height);
        frameCache.unbindFramebuffer();
        frameCache.bindOutput(tempV);
        blurFilterAlt.drawTexelOffset(tempH.getTextureId(), radius / width, 0.0f);
        frameCache.unbindFramebuffer();
        frameCache.releaseTexture(tempH);
        return tempV;
    }

    /**
     * Releases all eight programs and deletes both mask textures.
     */
    public void release() {
        blurFilter.release();
        blendFilter.release();
        smoothFilter.release();
        warpFilter.release();
        passFilter.release();
        blurFilterAlt.release();
        eyeWarpFilter.release();
        copyFilter.release();
        GlUtil.deleteTexture(maskTextureA);
        GlUtil.deleteTexture(maskTextureB);
    }

    public void setOwner(QuadFilter owner) {
        this.owner = owner;
    }

    public void setFaceRect(RectF rect) {
        this.faceRect = rect;
    }

    public void setFrameCache(TextureManager cache) {
        this.frameCache = cache;
    }
}

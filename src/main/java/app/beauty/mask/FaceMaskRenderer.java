/*
 * Retouches one face region of a frame on the GPU by chaining offscreen filter passes. setInput
 * supplies a second texture and a normalized face rectangle, and setMaskTexture supplies a mask.
 * process then runs applyFaceMask, which crops face, mask and source to a square working size,
 * blurs and blends them in stages, and mixes in two asset masks. It writes a frame-sized result
 * that colorFilter combines with the input. Each pass binds a texture from renderer as output,
 * draws and unbinds; renderer and maskFilter must be assigned before process.
 */
package app.beauty.mask;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.prilaren.utils.EncryptShaderUtil;

import app.beauty.face2.QuadFilter;
import app.face.mask.MaskBlendFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.gpu.filter.BlurOffsetFilter;
import app.gpu.filter.DualInputIntensityFilter;
import app.gpu.filter.FourInputFilter;
import app.gpu.filter.IntensityBlurRenderer;
import app.gpu.filter.TexelOffsetFilter;
import app.gpu.filter.TextureRegionFilter;
import app.gpu.filter.TripleInputFilter;

public class FaceMaskRenderer {
    public TextureManager renderer;
    public GlTexture sourceTexture;
    public GlTexture maskTexture;
    public RectF faceRect;
    /**
     * Stays -1 when its asset image can't be loaded.
     */
    public int mask3Texture = -1;
    public int mask4Texture = -1;
    public final TextureRegionFilter transformFilter = new TextureRegionFilter();
    public final TexelOffsetFilter blurFilter = new TexelOffsetFilter();
    public final BlurOffsetFilter sharpenFilter = new BlurOffsetFilter();
    public final TripleInputFilter blendFilter = new TripleInputFilter();
    public final IntensityBlurRenderer smoothFilter = new IntensityBlurRenderer();
    public final FourInputFilter maskBlendFilter = new FourInputFilter();
    public final FaceMaskBlendFilter faceMaskFilter = new FaceMaskBlendFilter();
    public final DualInputIntensityFilter colorFilter = new DualInputIntensityFilter();
    public final MaskBlendFilter warpFilter = new MaskBlendFilter();
    /**
     * Draws each asset mask across the whole frame before transformFilter crops it to the face.
     */
    public QuadFilter maskFilter;

    /**
     * Both asset images are uploaded as textures and their bitmaps recycled at once, since only
     * the texture IDs are kept.
     */
    public FaceMaskRenderer() {
        Bitmap mask3 = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_3.png");
        if (mask3 != null) {
            mask3Texture = GlUtil.loadTexture(mask3);
            mask3.recycle();
        }
        Bitmap mask4 = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/face_mask_4.png");
        if (mask4 != null) {
            mask4Texture = GlUtil.loadTexture(mask4);
            mask4.recycle();
        }
    }

    /**
     * Two separable passes with sharpenFilter: a vertical offset of radius/height, then a
     * horizontal offset of radius/width. Example: 320x320 with radius 1 gives a step of 0.003125.
     * The caller owns the returned texture.
     */
    public final GlTexture directionalBlur(int inputTexture, int width, int height, float radius) {
        GlTexture temp = renderer.createTextureSized(width, height);
        GlTexture output = renderer.createTextureSized(width, height);
        renderer.bindOutput(temp);
        sharpenFilter.drawBlur(inputTexture, 0.0f, radius / height);
        renderer.unbindFramebuffer();
        renderer.bindOutput(output);
        sharpenFilter.drawBlur(temp.getTextureId(), radius / width, 0.0f);
        renderer.unbindFramebuffer();
        renderer.releaseTexture(temp);
        return output;
    }

    /**
     * Buckets the geometric mean of the face size: up to 128 gives 128, up to 256 gives 256, and
     * anything larger becomes the nearest multiple of 512. Example: 300x300 gives 300, and 300/512
     * rounds to 1, so 512; 1000x1000 rounds 1.95 to 2, giving 1024. Above 256 the result is at
     * least 512, never zero.
     */
    public final float computeMaskSize(float width, float height) {
        float size = (float) Math.sqrt(width * height);
        if (size <= 128.0f) {
            return 128.0f;
        }
        if (size <= 256.0f) {
            return 256.0f;
        }
        return Math.round(size / 512.0f) * 512.0f;
    }

    /**
     * faceRect is normalized, so its sides are multiplied by the source size to get pixels, and
     * abs handles an inverted rectangle. Example: 0.25 by 0.3 on 1920x1080 gives 480 by 324, a
     * mean of about 394, so a 512 working size.
     */
    public final GlTexture applyFaceMask(GlTexture source, GlTexture sourceCopy, float intensity1, float intensity2) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        float faceWidth = Math.abs(faceRect.width()) * srcWidth;
        float faceHeight = Math.abs(faceRect.height()) * srcHeight;
        int maskSize = (int) computeMaskSize(faceWidth, faceHeight);
        
        // The same crop coordinates serve the mask, the source and both asset masks, so every
        // working texture covers the same face region.
        float[] coords = {faceRect.left, faceRect.top, faceRect.right, faceRect.bottom};
        transformFilter.setCoords(coords);
        
        GlTexture maskScaled = renderer.createTextureSized(maskSize, maskSize);
        renderer.bindOutput(maskScaled);
        transformFilter.drawTexture(maskTexture.getTextureId());
        renderer.unbindFramebuffer();
        
        GlTexture warped = renderer.createTextureSized(maskSize, maskSize);
        renderer.bindOutput(warped);
        warpFilter.drawMasks(sourceCopy.getTextureId(), maskScaled.getTextureId(), intensity1, intensity2, true);
        renderer.unbindFramebuffer();
        
        // Blurred at a fixed 320x320 whatever maskSize is.
        GlTexture blurredWarped = directionalBlur(warped.getTextureId(), 320, 320, 1.0f);
        warped.release();
        maskScaled.release();
        
        GlTexture sourceTransformed = renderer.createTextureSized(maskSize, maskSize);
        renderer.bindOutput(sourceTransformed);
        transformFilter.drawTexture(source.getTextureId());
        renderer.unbindFramebuffer();
        
        GlTexture triBlended = renderer.createTextureSized(maskSize, maskSize);
        // maskSize * 640 / maskSize is 640, so this blur runs at a fixed 640x640.
        GlTexture blurred640 = directionalBlur(sourceTransformed.getTextureId(), 640, maskSize * 640 / maskSize, 1.0f);
        
        renderer.bindOutput(triBlended);
        blendFilter.drawTripleInput(sourceTransformed.getTextureId(), blurred640.getTextureId(), blurredWarped.getTextureId());
        renderer.unbindFramebuffer();
        renderer.releaseTexture(blurred640);
        
        // For a 512 working size, 320/512 is 0.625 and 0.625 × 512 is 320, so both smoothing
        // passes render at 320x320.
        int scaleHeight = (int) Math.ceil(320.0f / maskSize * maskSize);
        GlTexture smooth1 = renderer.createTextureSized(320, scaleHeight);
        renderer.bindOutput(smooth1);
        // Two smoothing passes in sequence, the second reading the first's output with a last
        // argument of 70 instead of 100; both results feed the four-input blend.
        smoothFilter.render(triBlended.getTextureId(), 0.0013888889f, 0.00078125f, 100.0f);
        renderer.unbindFramebuffer();
        
        GlTexture smooth2 = renderer.createTextureSized(320, scaleHeight);
        renderer.bindOutput(smooth2);
        smoothFilter.render(smooth1.getTextureId(), 0.0013888889f, 0.00078125f, 70.0f);
        renderer.unbindFramebuffer();
        
        // The asset mask is drawn at full frame size and then cropped with the face coordinates,
        // so it lines up with the other working textures.
        GlTexture maskScaled2 = renderer.createTextureSized(maskSize, maskSize);
        GlTexture maskRotated = renderer.createTextureSized(srcWidth, srcHeight);
        renderer.bindOutput(maskRotated);
        maskFilter.draw(mask3Texture, null);
        renderer.unbindFramebuffer();
        renderer.bindOutput(maskScaled2);
        transformFilter.drawTexture(maskRotated.getTextureId());
        renderer.unbindFramebuffer();
        renderer.releaseTexture(maskRotated);
        
        GlTexture quadBlended = renderer.createTextureSized(maskSize, maskSize);
        renderer.bindOutput(quadBlended);
        maskBlendFilter.drawFourInputs(triBlended.getTextureId(), smooth1.getTextureId(), smooth2.getTextureId(), maskScaled2.getTextureId());
        renderer.unbindFramebuffer();
        
        renderer.releaseTexture(triBlended);
        renderer.releaseTexture(smooth1);
        renderer.releaseTexture(smooth2);
        renderer.releaseTexture(maskScaled2);
        
        // Two chained separable blurs at 360x360 with a growing radius; gaussian2 blurs
        // gaussian1's output, and both feed the final blend.
        GlTexture gaussian1 = gaussianBlur(quadBlended.getTextureId(), 360, 360, 0.44f);
        GlTexture gaussian2 = gaussianBlur(gaussian1.getTextureId(), 360, 360, 1.68f);
        
        GlTexture maskScaled3 = renderer.createTextureSized(maskSize, maskSize);
        GlTexture maskRotated2 = renderer.createTextureSized(srcWidth, srcHeight);
        renderer.bindOutput(maskRotated2);
        maskFilter.draw(mask4Texture, null);
        renderer.unbindFramebuffer();
        renderer.bindOutput(maskScaled3);
        transformFilter.drawTexture(maskRotated2.getTextureId());
        renderer.unbindFramebuffer();
        renderer.releaseTexture(maskRotated2);
        
        // The final pass renders at full source size, not the working size; center and size tell
        // the shader where the face sits in the frame.
        GlTexture finalBlend = renderer.createTextureSized(srcWidth, srcHeight);
        renderer.bindOutput(finalBlend);
        float centerX = faceRect.centerX();
        float centerY = faceRect.centerY();
        faceMaskFilter.setCenter(new float[]{centerX, centerY});
        faceMaskFilter.setSize(new float[]{Math.abs(faceRect.width()), Math.abs(faceRect.height())});
        // Bound by position: sourceTransformed to inputImageTexture6, quadBlended to
        // inputImageTexture, gaussian1, gaussian2 and maskScaled3 to textures 2–4, and
        // blurredWarped to inputImageTexture5.
        faceMaskFilter.drawBlend(sourceTransformed.getTextureId(), quadBlended.getTextureId(), gaussian1.getTextureId(), gaussian2.getTextureId(), maskScaled3.getTextureId(), blurredWarped.getTextureId());
        renderer.unbindFramebuffer();
        renderer.releaseTexture(sourceTransformed);
        renderer.releaseTexture(blurredWarped);
        renderer.releaseTexture(quadBlended);
        renderer.releaseTexture(gaussian1);
        renderer.releaseTexture(gaussian2);
        renderer.releaseTexture(maskScaled3);
        return finalBlend;
    }

    /**
     * Same two-pass layout as directionalBlur, but with blurFilter's texel-offset shader.
     */
    public final GlTexture gaussianBlur(int inputTexture, int width, int height, float radius) {
        GlTexture temp = renderer.createTextureSized(width, height);
        GlTexture output = renderer.createTextureSized(width, height);
        renderer.bindOutput(temp);
        blurFilter.drawTexelOffset(inputTexture, 0.0f, radius / height);
        renderer.unbindFramebuffer();
        renderer.bindOutput(output);
        blurFilter.drawTexelOffset(temp.getTextureId(), radius / width, 0.0f);
        renderer.unbindFramebuffer();
        renderer.releaseTexture(temp);
        return output;
    }

    /**
     * Frees every filter program and both asset textures; the textures passed to setInput and
     * setMaskTexture are not released here.
     */
    public void release() {
        transformFilter.release();
        blurFilter.release();
        sharpenFilter.release();
        blendFilter.release();
        smoothFilter.release();
        maskBlendFilter.release();
        faceMaskFilter.release();
        colorFilter.release();
        warpFilter.release();
        GlUtil.deleteTexture(mask3Texture);
        GlUtil.deleteTexture(mask4Texture);
    }

    /**
     * input serves as the face source and the texture from setInput as the second input to
     * applyFaceMask. The caller owns the returned texture, and the intermediate result is
     * released.
     */
    public GlTexture process(GlTexture input, float intensity1, float intensity2) {
        GlTexture masked = applyFaceMask(input, sourceTexture, intensity1, intensity2);
        int width = input.getWidth();
        int height = input.getHeight();
        GlTexture output = renderer.createTextureSized(width, height);
        renderer.bindOutput(output);
        colorFilter.drawIntensity(input.getTextureId(), masked.getTextureId(), 1.0f);
        renderer.unbindFramebuffer();
        masked.release();
        return output;
    }

    /**
     * rect must be normalized, since applyFaceMask scales it by the source size.
     */
    public void setInput(GlTexture texture, RectF rect) {
        sourceTexture = texture;
        faceRect = rect;
    }

    public void setMaskTexture(GlTexture texture) {
        maskTexture = texture;
    }
}

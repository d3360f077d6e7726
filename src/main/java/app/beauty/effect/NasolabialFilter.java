/*
 * Softens nasolabial folds by blending a smoothed detail layer into the frame under a fold mask,
 * using this class's own shader for the final mix. Both entry points draw the bundled mask
 * full-frame and make two reduced-size blurs of the input. ThreeInputFilter merges those blurs
 * with the input, and applyNasolabialBlend then mixes input, detail and mask. applyDetail uses the
 * raw mask with the caller's strength. applyNasolabialFold first weights the mask against
 * sourceTexture with MaskBlendFilter, then blends at strength 1.
 */
package app.beauty.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.utils.EncryptShaderUtil;

import app.face.mask.MaskBlendFilter;
import app.beauty.face2.ThreeInputFilter;
import app.beauty.face2.GlShaderProgram;
import app.beauty.face2.QuadFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * Nasolabial fold filter that blends a detail texture into the input under a mask.
 */
public class NasolabialFilter extends GlShaderProgram {

    public final DirectionalBlurFilter blurFilter = new DirectionalBlurFilter();
    /**
     * The explicit import resolves this to app.beauty.face2.ThreeInputFilter, not the same-named
     * class in this package.
     */
    public final ThreeInputFilter blendFilter = new ThreeInputFilter();
    public final MaskBlendFilter lightenFilter = new MaskBlendFilter();

    public TextureManager framebufferPool;
    public QuadFilter renderer;
    public GlTexture sourceTexture;
    /**
     * Stays -1 until the mask asset is uploaded, and is reset to -1 after release deletes it.
     */
    public int maskTextureId = -1;

    public NasolabialFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlShaderProgram.beautyShaderPath("tkawxmhi"), true);
        Bitmap bitmap = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/nasolabial_mask.png");
        if (bitmap != null) {
            maskTextureId = app.gl.GlUtil.loadTexture(bitmap);
            bitmap.recycle();
        }
    }

    public void setFramebufferPool(TextureManager framebufferPool) {
        this.framebufferPool = framebufferPool;
    }

    public void setSourceTexture(GlTexture sourceTexture) {
        this.sourceTexture = sourceTexture;
    }

    @Override
    public void release() {
        super.release();
        blurFilter.release();
        blendFilter.release();
        lightenFilter.release();
        app.gl.GlUtil.deleteTexture(maskTextureId);
        maskTextureId = -1;
    }

    @Override
    public void updateVertices(float[] vertexArray, float[] textureArray) {
        // Keeps the geometry of this shader, the blur and ThreeInputFilter in step;
        // MaskBlendFilter and the QuadFilter are not updated here.
        super.updateVertices(vertexArray, textureArray);
        blurFilter.updateVertices(vertexArray, textureArray);
        blendFilter.updateVertices(vertexArray, textureArray);
    }

    public GlTexture applyDetail(GlTexture inTexture, int width, int height, float intensity) {
        GlTexture fineMask = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(fineMask);
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        // Factors 0.5 and 3 give a fine and a coarse blur, which ThreeInputFilter combines with
        // the input into the detail layer.
        GlTexture fineDetail1 = downscaleBlur(inTexture, width, height, 0.5f);
        GlTexture fineDetail2 = downscaleBlur(inTexture, width, height, 3.f);

        GlTexture fineDetail = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(fineDetail);
        blendFilter.drawThree(inTexture.getTextureId(), fineDetail1.getTextureId(), fineDetail2.getTextureId());
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(fineDetail1);
        framebufferPool.releaseTexture(fineDetail2);

        GlTexture output = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(output);
        // The caller's intensity is applied directly, with the unweighted fold mask.
        applyNasolabialBlend(inTexture.getTextureId(), fineDetail.getTextureId(), fineMask.getTextureId(), intensity);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(fineMask);
        framebufferPool.releaseTexture(fineDetail);
        return output;
    }

    public void applyNasolabialBlend(int texture1, int texture2, int texture3, float intensity) {
        // The program is made current before the samplers on units 0, 1 and 2 and the single-float
        // strength uniform are set.
        GLES20.glUseProgram(program);

        bindTexture("inputTexture", texture1, 0);
        bindTexture("fineTexture", texture2, 1);
        bindTexture("maskTexture", texture3, 2);
        setUniform("strength", "1f", intensity);

        super.draw();
    }

    public GlTexture applyNasolabialFold(GlTexture inTexture, int width, int height, float intensity, float detailIntensity) {
        GlTexture foldMask = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(foldMask);
        renderer.draw(maskTextureId, app.gl.GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        GlTexture lightenTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(lightenTexture);
        // Weights the fold mask against sourceTexture by intensity and detailIntensity. This
        // texture replaces the raw mask in the final blend.
        lightenFilter.drawMasks(foldMask.getTextureId(), sourceTexture.getTextureId(), intensity, detailIntensity, true);
        framebufferPool.unbindFramebuffer();

        GlTexture fineDetail1 = downscaleBlur(inTexture, width, height, 0.5f);
        GlTexture fineDetail2 = downscaleBlur(inTexture, width, height, 3.f);

        GlTexture fineDetail = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(fineDetail);
        blendFilter.drawThree(inTexture.getTextureId(), fineDetail1.getTextureId(), fineDetail2.getTextureId());
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(fineDetail1);
        framebufferPool.releaseTexture(fineDetail2);

        GlTexture output = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(output);
        // Strength is fixed at 1 because the intensities were already folded into lightenTexture.
        applyNasolabialBlend(inTexture.getTextureId(), fineDetail.getTextureId(), lightenTexture.getTextureId(), 1.0f);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(foldMask);
        framebufferPool.releaseTexture(lightenTexture);
        framebufferPool.releaseTexture(fineDetail);
        return output;
    }

    /**
     * 降采样（最长边不超过720）后做两次方向模糊
     */
    public final GlTexture downscaleBlur(GlTexture inTexture, int width, int height, float factor) {
        // The longest side is capped at 720 with the aspect ratio kept. For example, 1080x1920
        // scales by 0.375 to 405x720, and 720x1280 scales by 0.5625 to the same size. Frames at or
        // under 720 keep their size.
        int max = Math.max(width, height);
        float ratio = 1f;
        if (max > 720f) {
            ratio = 720f / max;
        }
        int blurWidth = (int) (width * ratio);
        int blurHeight = (int) (height * ratio);
        GlTexture tmpTexture = framebufferPool.createTextureSized(blurWidth, blurHeight);
        GlTexture outTexture = framebufferPool.createTextureSized(blurWidth, blurHeight);

        framebufferPool.bindOutput(tmpTexture);
        // 垂直模糊
        blurFilter.applyBlurPass(inTexture.getTextureId(), 0f, factor / blurHeight);
        framebufferPool.unbindFramebuffer();

        framebufferPool.bindOutput(outTexture);
        // 水平模糊
        blurFilter.applyBlurPass(tmpTexture.getTextureId(), factor / blurWidth, 0f);
        framebufferPool.unbindFramebuffer();
        // The temporary texture goes back to the pool, and the returned blur must be released by
        // the caller.
        framebufferPool.releaseTexture(tmpTexture);
        return outTexture;
    }

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }
}

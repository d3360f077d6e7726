/*
 * Sharpens eye detail by blending the input with a blurred copy, then mixing the result back over
 * the input through an eye mask. process draws the built-in mask through maskBlend into a
 * temporary pooled texture, then hands it to processDetail. processDetail blurs the input once at
 * reduced scale and caches that texture in detailTexture, draws this shader into a pooled texture,
 * and has alphaBlend combine input, detail and mask by intensity. setMaskBlend and
 * setFramebufferPool must be called before process, because both methods dereference those fields.
 */
package app.eye.retouch;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import app.filter2.GaussianBlurFilter;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.GlShaderProgram;
import app.beauty.face2.QuadFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 眼部细节处理
 */
public class EyeDetailFilter extends GlShaderProgram {

    public GaussianBlurFilter blurFilter;
    /**
     * Texture id loaded from the detail mask asset in initFilter; -1 means it has not been loaded
     * or has been released.
     */
    public int maskTexture = -1;
    public BlendFilter alphaBlend;
    /**
     * Input texture id stored by processDetail and read by bindUniforms on texture unit 0.
     */
    public int inputTexture = -1;
    /**
     * Blurred copy of the input; a negative value makes the next processDetail run the blur again,
     * otherwise the cached copy is reused.
     */
    public int detailTexture = -1;
    public QuadFilter maskBlend;
    public TextureManager framebufferPool;

    public EyeDetailFilter() {
        // The vertex stage multiplies position by vertexMatrix and the texture coordinate by
        // textureMatrix; the fragment stage comes from the eyes shader folder.
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                resolveShaderPath("shader/eyes/", "jotsruhy"), true);

        // Loads the mask texture and creates the blur and blend filters, so the instance is usable
        // right after construction.
        initFilter();
    }

    public void setMaskBlend(QuadFilter maskBlend) {
        this.maskBlend = maskBlend;
    }

    public void setFramebufferPool(TextureManager framebufferPool) {
        this.framebufferPool = framebufferPool;
    }

    @Override
    public void bindUniforms() {
        super.bindUniforms();
        bindTexture("inputImageTexture", inputTexture, 0);
        bindTexture("inputImageTexture2", detailTexture, 1);
        // The shader strength is fixed at 1.5; the intensity argument of process only weights the
        // final blend.
        setUniform("intensity", "1f", 1.5f);
    }

    @Override
    public void release() {
        super.release();
        if (maskTexture != -1) {
            deleteProgram(maskTexture);
            maskTexture = -1;
        }
        if (alphaBlend != null) {
            alphaBlend.release();
            alphaBlend = null;
        }
        if (blurFilter != null) {
            blurFilter.release();
            blurFilter = null;
        }
    }

    /**
     * Call when the source image changes, otherwise processDetail keeps blending against the
     * previous image's blur.
     */
    public void resetDetailTexture() {
        this.detailTexture = -1;
    }

    public GlTexture process(GlTexture inputTexture,
                             int width, int height,
                             float intensity) {
        GlTexture input = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(input);
        // Renders the stored mask, flipped by GlUtil.flipYMatrix, into the width x height
        // temporary; the temporary is returned to the pool once processDetail has produced its own
        // output.
        maskBlend.draw(maskTexture, GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();
        GlTexture expand = processDetail(inputTexture, input.getTextureId(),
            width, height, intensity);
        framebufferPool.releaseTexture(input);
        return expand;
    }

    public GlTexture processDetail(GlTexture inputTexture, int maskTexture,
                                   int width, int height,
                                   float intensity) {
        // 输入图片
        this.inputTexture = inputTexture.getTextureId();
        // The blur runs only on the first call after construction or resetDetailTexture.
        if (detailTexture < 0) {
            // Example: a 1000x800 input has area 800000, which matches neither case in
            // computeScale, so ratio = 800/1000 = 0.8 and the blur runs at 800x640.
            float ratio = computeScale(width, height);
            // 预劣化
            this.detailTexture = blurFilter.blur(inputTexture.getTextureId(),
                (int) (width * ratio), (int) (height * ratio), 0.4f);
        }
        // 细节
        GlTexture detailTexture = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(detailTexture);
        // Draws into the pooled detail texture, using the inputTexture and detailTexture fields
        // set above as the shader inputs.
        super.draw();
        framebufferPool.unbindFramebuffer();
        // 将计算出的细节通过遮罩混合到原始图像上
        GlTexture retouched = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(retouched);
        // Mixes the original and detail textures through the mask, weighted by intensity; the
        // intermediate detail texture goes back to the pool, and the caller owns retouched.
        alphaBlend.drawBlendFlag(inputTexture.getTextureId(), detailTexture.getTextureId(),
            maskTexture, intensity, false);
        framebufferPool.unbindFramebuffer();
        framebufferPool.releaseTexture(detailTexture);
        return retouched;
    }

    // 约 720x720 不缩放，约 2000x2000 缩放到 0.4，其余长边缩放到 800
    public final float computeScale(int inputWidth, int inputHeight) {
        double size = (float) (inputWidth * inputHeight);
        double normalSide = 720.0;
        double largeSide = 2000.0;
        if (Math.abs(size - Math.pow(normalSide, 2)) < 100) {
            return 1.0f;
        }
        if (Math.abs(size - Math.pow(largeSide, 2)) < 100) {
            return 0.4f;
        }
        return 800.0f / Math.max(inputWidth, inputHeight);
    }

    public final void initFilter() {
        // 遮罩
        Bitmap maskBitmap = EncryptShaderUtil.instance.getImageFromAsset(
            "shader/texture/eyes_details_mask.png");
        this.maskTexture = GlUtil.loadTexture(maskBitmap);
        // The bitmap is recycled after upload, unless it is null or already recycled.
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        // 模糊
        blurFilter = new GaussianBlurFilter();
        alphaBlend = new BlendFilter();
    }

}

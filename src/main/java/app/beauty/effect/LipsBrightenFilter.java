/*
 * Brightens the lips by mixing a tone-adjusted copy of the frame back into the source under a lip
 * mask. brighten draws the bundled mask full-frame and blurs the source with two
 * DirectionalBlurFilter passes. ToneCurveFilter then combines the source and the blur, and
 * BlendFilter mixes the source toward that result under the mask at the given intensity.
 * setCoordinates keeps the quad buffers used by ToneCurveFilter in sync. setRenderer and
 * setFramebufferPool must be set before brighten, and the returned texture belongs to the caller.
 */
package app.beauty.effect;

import android.graphics.Bitmap;

import com.prilaren.utils.EncryptShaderUtil;

import java.nio.FloatBuffer;

import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import filter.render.pass.ToneCurveFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 唇部提亮效果。
 * 利用模糊结果和唇部掩膜进行混合。
 */
public class LipsBrightenFilter {

    public final DirectionalBlurFilter blurFilter = new DirectionalBlurFilter();
    public final ToneCurveFilter blendFilter = new ToneCurveFilter();
    public final BlendFilter lightenFilter = new BlendFilter();

    public TextureManager framebufferPool;
    public QuadFilter renderer;

    public FloatBuffer vertexBuffer;
    public FloatBuffer texCoordBuffer;
    /**
     * Holds the vertex positions that back vertexBuffer; texCoordArray backs texCoordBuffer.
     */
    public float[] textureCoords;
    public float[] texCoordArray;

    public int maskTextureId;

    public LipsBrightenFilter() {
        // ToneCurveFilter always runs at 1, so brighten's intensity takes effect only in the final
        // BlendFilter mix.
        blendFilter.setIntensity(1.0f);
        // Full-screen quad with corners in the order top-left, top-right, bottom-left,
        // bottom-right. The texture coordinates match, with v = 1 at the top.
        textureCoords = new float[]{-1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f};
        vertexBuffer = GlUtil.createFloatBuffer(textureCoords);

        texCoordArray = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        texCoordBuffer = GlUtil.createFloatBuffer(texCoordArray);

        Bitmap bmp = EncryptShaderUtil.instance.getImageFromAsset("shader/texture/lips_brighten_mask.png");
        if (bmp != null) {
            maskTextureId = app.gl.GlUtil.loadTexture(bmp);
            bmp.recycle();
        }
    }

    /**
     * 创建唇部提亮效果。
     * @param source 原始纹理
     * @param width 宽
     * @param height 高
     * @param intensity 强度
     * @return 处理后的纹理
     */
    public GlTexture brighten(GlTexture source, int width, int height, float intensity) {
        GlTexture mask = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(mask);
        renderer.draw(maskTextureId, GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();

        // A spread of 2 is turned into per-pixel texture steps inside blur.
        GlTexture blurTexture = blur(source, width, height, 2.0f);

        GlTexture blended = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(blended);
        blendFilter.drawTwoTextures(source.getTextureId(), blurTexture.getTextureId(), vertexBuffer, texCoordBuffer);
        framebufferPool.unbindFramebuffer();
        framebufferPool.releaseTexture(blurTexture);

        GlTexture result = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(result);
        // Inputs are the source, the tone-curve result and the lip mask, with the caller's
        // intensity as the mix weight.
        lightenFilter.drawBlendFlag(source.getTextureId(), blended.getTextureId(), mask.getTextureId(), intensity, false);
        framebufferPool.unbindFramebuffer();
        framebufferPool.releaseTexture(blended);
        framebufferPool.releaseTexture(mask);

        return result;
    }

    /**
     * Separable blur: the first pass steps vertically by spread/height and the second horizontally
     * by spread/width, so spread is in pixels. At 1080x1920 with spread 2, the steps are about
     * 0.00104 and 0.00185. The intermediate goes back to the pool, and the caller must release the
     * returned texture.
     */
    public final GlTexture blur(GlTexture texture, int width, int height, float spread) {
        GlTexture horizontal = framebufferPool.createTextureSized(width, height);
        GlTexture vertical = framebufferPool.createTextureSized(width, height);

        framebufferPool.bindOutput(horizontal);
        blurFilter.applyBlurPass(texture.getTextureId(), 0.0f, spread / height);
        framebufferPool.unbindFramebuffer();

        framebufferPool.bindOutput(vertical);
        blurFilter.applyBlurPass(horizontal.getTextureId(), spread / width, 0.0f);
        framebufferPool.unbindFramebuffer();

        framebufferPool.releaseTexture(horizontal);

        return vertical;
    }

    public void release() {
        blendFilter.release();
        blurFilter.release();
        lightenFilter.release();

        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (texCoordBuffer != null) {
            texCoordBuffer.clear();
            texCoordBuffer = null;
        }
        GlUtil.deleteTexture(maskTextureId);
    }

    public void setRenderer(QuadFilter renderer) {
        this.renderer = renderer;
    }

    public void setFramebufferPool(TextureManager pool) {
        this.framebufferPool = pool;
    }

    public void setCoordinates(float[] verts, float[] texCoords) {
        // The blur receives the same geometry, so every pass in brighten shares one quad.
        blurFilter.updateVertices(verts, texCoords);

        // A buffer is reallocated only when the array length changes; otherwise it is refilled in
        // place. position(0) rewinds the buffer so draws read from the first value. The caller's
        // array is kept as the new backing reference.
        if (textureCoords.length != verts.length) {
            textureCoords = verts;
            vertexBuffer = GlUtil.createFloatBuffer(verts);
        } else {
            textureCoords = verts;
            vertexBuffer.clear();
            vertexBuffer.put(verts).position(0);
        }

        if (texCoordArray.length != texCoords.length) {
            texCoordArray = texCoords;
            texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        } else {
            texCoordArray = texCoords;
            texCoordBuffer.clear();
            texCoordBuffer.put(texCoords).position(0);
        }
    }
}

/*
 * Retouches eyes by blending the input with a contrast-filtered copy through the colour mask.
 * process draws the mask asset through eyeFilter into a temporary pooled texture and calls
 * processTexture. processTexture renders the ContrastFilter output once into its own
 * TextureFramebuffer and keeps that id in cachedTexture until resetCache. whitenFilter then blends
 * input, cached copy and mask by intensity into a new pooled texture owned by the caller.
 * setFramebufferPool and setEyeFilter must be called before process.
 */
package app.eye.retouch;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.prilaren.utils.EncryptShaderUtil;

import filter.render.pass.ContrastFilter;
import app.beauty.face2.BlendFilter;
import app.beauty.face2.QuadFilter;
import app.gl.GlUtil;
import app.gl.TextureFramebuffer;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

/**
 * 眼部遮罩与混合处理
 */
public class EyeRetouchProcessor {

    /**
     * Despite its name, holds the texture loaded from the colour mask asset; -1 when not loaded or
     * released.
     */
    public int lutTexture = -1;
    public TextureManager framebufferPool;
    public BlendFilter whitenFilter;
    public QuadFilter eyeFilter;
    public ContrastFilter detailFilter;

    public TextureFramebuffer maskFilter;
    /**
     * Texture id of the contrast-filtered input, owned by maskFilter; a negative value forces it
     * to be rendered again.
     */
    public int cachedTexture = -1;

    public EyeRetouchProcessor() {
        initResources();
    }

    public void resetCache() {
        cachedTexture = -1;
    }

    public GlTexture process(GlTexture inputTexture,
                             int width, int height,
                             float intensity) {
        GlTexture input = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(input);
        eyeFilter.draw(lutTexture, GlUtil.flipYMatrix);
        framebufferPool.unbindFramebuffer();
        // The rendered mask's id is passed as processTexture's lutTexture parameter, which shadows
        // the field.
        GlTexture expand = processTexture(inputTexture, input.getTextureId(),
            width, height, intensity);
        framebufferPool.releaseTexture(input);
        return expand;
    }

    public GlTexture processTexture(GlTexture inputTexture, int lutTexture,
                                    int width, int height,
                                    float intensity) {
        // 缓存处理后的输入纹理
        if (cachedTexture < 0) {
            // The private framebuffer is sized and the viewport set to width x height so the
            // contrast pass covers the full output.
            maskFilter.setup(width, height);
            GLES20.glViewport(0, 0, width, height);
            detailFilter.drawWithBuffers(inputTexture.getTextureId(),
                GlUtil.cubeVertexBuffer,
                GlUtil.textureCoordBuffer
            );
            // The cached texture stays inside maskFilter, so it is freed only by release, not by
            // the pool.
            maskFilter.restoreFramebuffer();
            cachedTexture = maskFilter.getTextureId();
        }

        // 图片与遮罩混合
        GlTexture output = framebufferPool.createTextureSized(width, height);
        framebufferPool.bindOutput(output);
        // The texture passed in as lutTexture acts as the blend mask here.
        whitenFilter.drawBlendFlag(inputTexture.getTextureId(), cachedTexture,
            lutTexture, intensity, false);
        framebufferPool.unbindFramebuffer();
        return output;
    }

    public final void initResources() {
        // 遮罩
        Bitmap maskBitmap = EncryptShaderUtil.instance.getImageFromAsset(
            "shader/texture/eyes_color_mask.png");
        lutTexture = GlUtil.loadTexture(maskBitmap);
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }

        // 混合
        whitenFilter = new BlendFilter();

        detailFilter = new ContrastFilter();
        detailFilter.setContrast(1.0f);

        // 缓存结果需要使用的frameBuffer
        maskFilter = new TextureFramebuffer();
    }

    /**
     * Frees only what initResources created; framebufferPool and eyeFilter are not released here.
     */
    public void release() {
        if (lutTexture != -1) {
            GlUtil.deleteTexture(lutTexture);
            lutTexture = -1;
        }
        if (whitenFilter != null) {
            whitenFilter.release();
            whitenFilter = null;
        }
        if (detailFilter != null) {
            detailFilter.release();
            detailFilter = null;
        }
        if (maskFilter != null) {
            maskFilter.release();
            maskFilter = null;
        }
    }

    public void setFramebufferPool(TextureManager framebufferPool) {
        this.framebufferPool = framebufferPool;
    }

    public void setEyeFilter(QuadFilter eyeFilter) {
        this.eyeFilter = eyeFilter;
    }
}

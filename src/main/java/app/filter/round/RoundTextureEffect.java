/*
 * Replaces each frame with a fixed image. process ignores the incoming texture and copies the main
 * texture into a new texture of the requested size, flipped by GlUtil.flipYMatrix. It uses the
 * fallback texture instead when no main texture is loaded or useFallback is set. Both GL textures
 * are owned here: each setter deletes the previous one before uploading a bitmap, and onRelease
 * deletes both along with the copy renderer.
 */
package app.filter.round;

import android.graphics.Bitmap;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class RoundTextureEffect extends RenderPass {
    public ShowFilter copyRenderer;
    public int fallbackTextureId = -1;
    public int textureId = -1;
    public boolean useFallback;

    public RoundTextureEffect(RenderContext env) {
        super(env);
        createCopyRenderer();
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        int source = textureId;
        if (source == -1 || useFallback) {
            source = fallbackTextureId;
        }
        TextureManager textureManager = renderer.getTextureManager();
        // A new texture is made on every call, and the caller takes ownership of the returned
        // output.
        GlTexture output = textureManager.createTextureSized(width, height);
        textureManager.bindOutput(output);
        copyRenderer.draw(source, GlUtil.flipYMatrix, null);
        textureManager.unbindFramebuffer();
        return output;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseFallback();
        releaseTexture();
        if (copyRenderer != null) {
            copyRenderer.release();
            copyRenderer = null;
        }
    }

    public final void releaseFallback() {
        // -1 marks no texture, so repeated calls never delete the same id twice.
        if (fallbackTextureId != -1) {
            GlUtil.deleteTexture(fallbackTextureId);
            fallbackTextureId = -1;
        }
    }

    @Deprecated
    public void clearTextureAsync() {
        postToGlThread(this::releaseTexture);
    }

    public void clearTexture() {
        releaseTexture();
    }

    public final void releaseTexture() {
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
    }

    public final void createCopyRenderer() {
        copyRenderer = new ShowFilter();
    }

    public void setFallback(boolean fallback) {
        useFallback = fallback;
    }

    /**
     * The old fallback is deleted before loading, so repeated calls don't leak textures.
     */
    public void setFallbackBitmap(Bitmap bitmap) {
        releaseFallback();
        fallbackTextureId = GlUtil.loadTexture(bitmap);
    }

    public void setTextureBitmap(Bitmap bitmap) {
        releaseTexture();
        textureId = GlUtil.loadTexture(bitmap);
    }
}

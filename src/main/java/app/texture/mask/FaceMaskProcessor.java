/*
 * Sharpens a texture through a mask in two offscreen passes. First the cached face mask is drawn
 * into a texture the size of the source. Then SharpenMaskPass combines the source with that mask
 * into a second texture, which the caller receives and owns. renderTarget, textureRenderer and
 * textureCache must be assigned before apply is called.
 */
package app.texture.mask;

import app.beauty.face2.QuadFilter;
import app.texture.util.CountedTextureCache;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;

public class FaceMaskProcessor {
    public final SharpenMaskPass sharpenPass = new SharpenMaskPass();
    public TextureManager renderTarget;
    public QuadFilter textureRenderer;
    public CountedTextureCache textureCache;

    public void release() {
        sharpenPass.release();
    }

    public GlTexture apply(GlTexture source, float amount) {
        int width = source.width();
        int height = source.height();

        GlTexture maskTexture = textureCache.get("shader/texture/face_mask_6.png");

        GlTexture maskedTexture = renderTarget.createTextureSized(width, height);
        renderTarget.bindOutput(maskedTexture);
        textureRenderer.draw(maskTexture.id(), GlUtil.flipYMatrix);
        renderTarget.unbindFramebuffer();
        // Drops only this call's reference to the mask; the cache keeps its own, so the next apply
        // gets a cache hit.
        maskTexture.release();

        GlTexture result = renderTarget.createTextureSized(width, height);
        renderTarget.bindOutput(result);
        sharpenPass.render(source, maskedTexture, amount);
        renderTarget.unbindFramebuffer();
        maskedTexture.release();

        return result;
    }
}

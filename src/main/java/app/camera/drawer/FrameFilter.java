/*
 * Redraws an incoming frame through a copy pass, optionally first running it through a beauty
 * group at half resolution; otherwise it passes the input through. onInit creates the beauty
 * group, reuses a ShowFilter already registered with the renderer or attaches a new one owned by
 * this filter, and takes the pass manager as frame cache. process draws only while downscaled or
 * dirty is set, and it can sample a stored framebuffer texture instead of the input.
 */
package app.camera.drawer;

import android.opengl.GLES20;

import app.beauty.effect.BeautyFilterGroup;
import app.filter2.ShowFilter;
import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.render.pipeline.RenderContext;

public class FrameFilter extends BaseFilter {

    public BeautyFilterGroup quadRenderer;
    public ShowFilter copyFilter;
    public TextureManager frameCache;
    /**
     * -1 means no stored texture; releaseFramebuffer deletes it, resets this and clears dirty.
     */
    public int framebufferId = -1;
    public boolean downscaled;
    public boolean dirty;

    public FrameFilter(RenderContext context) {
        super(context);
        onInit();
    }

    @Override
    public void onInit() {
        super.onInit();
        if (quadRenderer == null) {
            quadRenderer = new BeautyFilterGroup();
        }
        copyFilter = renderer.findByClass(ShowFilter.class);
        if (copyFilter == null) {
            copyFilter = new ShowFilter();
            renderer.attach(copyFilter, this);
        }
        frameCache = renderer.getPassManager();
    }

    public final boolean isActive() {
        return downscaled || dirty;
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        if (!isActive()) {
            return texture.retain();
        }
        // A positive id makes the stored texture the source; the -1 sentinel and 0 both fall back
        // to the input.
        GlTexture rtid = framebufferId > 0 ? GlTexture.wrap(framebufferId, width, height) : texture;
        if (downscaled) {
            quadRenderer.setFrameCache(frameCache);
            quadRenderer.setStrength(8.0F);
            // Half size: for example, 1080x1920 becomes 540x960 before the copy draws into an
            // outWidth by outHeight viewport.
            rtid = quadRenderer.renderBeauty(rtid, (int) (width * 0.5F), (int) (height * 0.5F));
        }
        GLES20.glViewport(0, 0, outWidth, outHeight);
        copyFilter.draw(rtid.getTextureId(), GlUtil.identityMatrix, null);
        // Frees only the beauty-pass intermediate, never the caller's input or the wrapped stored
        // framebuffer.
        if (rtid != texture && rtid.getTextureId() != framebufferId) {
            rtid.release();
        }
        return texture.retain();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (quadRenderer != null) {
            quadRenderer.releaseFilters();
            quadRenderer = null;
        }
        // A ShowFilter obtained through findByClass belongs to another owner and is left attached.
        if (copyFilter != null && renderer.getAttachment(copyFilter) == this) {
            renderer.detach(copyFilter);
            copyFilter.release();
            copyFilter = null;
        }
        releaseFramebuffer();
    }

    public final void releaseFramebuffer() {
        if (framebufferId != -1) {
            GlUtil.deleteTexture(framebufferId);
            framebufferId = -1;
        }
        dirty = false;
    }

    public void setDownscaled(boolean downscaled) {
        this.downscaled = downscaled;
    }
}

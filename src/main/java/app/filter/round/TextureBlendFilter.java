/*
 * Rebuilds the frame from up to three layers: an optional mask image that, when set, replaces the
 * input, and two overlay textures A and B drawn over it in an order chosen by drawAOnTop. Each
 * stage draws into a new texture of frame size and releases the previous one, so process returns a
 * single owned reference. setPassIndexLater must run first, since initRenderer creates drawFilter
 * and fetches blendRenderer. The filter deletes the mask in releaseMask and, in onRelease, any ids
 * stored in textureA and textureB.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.render.pipeline.RenderContext;
import app.render.pipeline.RenderPass;

public class TextureBlendFilter extends RenderPass {

    public int passIndex = -1;
    /**
     * A GL texture id that is -1 when unset; it is owned here and deleted by releaseMask.
     */
    public int maskTexture = -1;
    public int textureA = -1;
    public int textureB = -1;
    public boolean drawAOnTop = true;
    public boolean drawOverlays = true;
    public TextureManager blendRenderer;
    public ShowFilter drawFilter;

    public TextureBlendFilter(RenderContext ctx) {
        super(ctx);
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        GlTexture dup = texture.retain();
        if (this.passIndex < 0) {
            return dup;
        }

        // The input's content is discarded here, and the mask is drawn with flipYMatrix at frame
        // size.
        if (maskTexture != -1) {
            GlTexture maskedTexture = blendRenderer.createTextureSized(width, height);
            this.blendRenderer.bindOutput(maskedTexture);
            drawFilter.draw(this.maskTexture, GlUtil.flipYMatrix, null);
            this.blendRenderer.unbindFramebuffer();
            dup.release();
            dup = maskedTexture;
        }

        // drawAOnTop sets the draw order. When it is true, B is drawn first and A ends up on top. Ids
        // of -1 are skipped.
        if (drawOverlays) {
            GlTexture blendTexture = blendRenderer.createTextureSized(width, height);
            this.blendRenderer.bindOutput(blendTexture);
            // The current image is drawn first, with no matrices, so both overlays land on top of
            // it.
            this.drawFilter.draw(dup.getId(), null, null);
            int bottomTexture = this.drawAOnTop ? this.textureB : this.textureA;
            int topTexture = this.drawAOnTop ? this.textureA : this.textureB;
            if (bottomTexture != -1) {
                this.drawFilter.drawWithOptions(bottomTexture, null, null, false, true);
            }
            if (topTexture != -1) {
                this.drawFilter.drawWithOptions(topTexture, null, null, false, true);
            }
            this.blendRenderer.unbindFramebuffer();
            dup.release();
            dup = blendTexture;
        }

        return dup;
    }

    @Override
    public void setSize(int width, int height, int ratioWidth, int ratioHeight) {
        super.setSize(width, height, ratioWidth, ratioHeight);
    }

    @Override
    public void onRelease() {
        super.onRelease();

        releaseMask();
        if (this.drawFilter != null) {
            this.drawFilter.release();
            this.drawFilter = null;
        }
        if (this.textureA != -1) {
            // glIsTexture skips ids that are no longer textures, and the field is reset either
            // way.
            if (GLES20.glIsTexture(this.textureA)) {
                GlUtil.deleteTexture(this.textureA);
            }
            this.textureA = -1;
        }
        if (this.textureB != -1) {
            if (GLES20.glIsTexture(this.textureB)) {
                GlUtil.deleteTexture(this.textureB);
            }
            this.textureB = -1;
        }
    }

    public final void releaseMask() {
        if (this.maskTexture != -1) {
            GlUtil.deleteTexture(this.maskTexture);
            this.maskTexture = -1;
        }
    }

    private void setPassIndex(int index) {
        initRenderer();
        this.passIndex = index;
    }

    public final void initRenderer() {
        if (this.drawFilter == null) {
            this.drawFilter = new ShowFilter();
        }
        this.blendRenderer = GlResources.getTextureManager();
    }

    public void setPassIndexLater(int index) {
        postToGlThread(() -> setPassIndex(index));
    }

    public void setMaskBitmap(Bitmap bitmap) {
        // The previous mask is deleted before the new one is created.
        releaseMask();
        maskTexture = GlUtil.createTexture(bitmap);
    }

    public void setTextureA(int textureA) {
        // Stores the id without deleting any earlier one; onRelease deletes whichever id is stored
        // at that time.
        this.textureA = textureA;
    }

    public void setDrawAOnTop(boolean drawAOnTop) {
        this.drawAOnTop = drawAOnTop;
    }

    public void setTextureB(int textureB) {
        this.textureB = textureB;
    }

    public void setDrawOverlays(boolean drawOverlays) {
        this.drawOverlays = drawOverlays;
    }

}

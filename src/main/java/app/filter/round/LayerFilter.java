/*
 * Replaces the frame with a fixed layer image once one has been set. setLayerBitmapLater uploads a
 * bitmap, redraws it through helper into a texture from textureManager and keeps that texture as
 * resultTexture. process hands out a retained reference to it when layerIndex is non-negative and
 * enabled is true, and passes the input through otherwise. prepareRenderer must run before
 * renderLayer, because it creates helper and fetches textureManager; setLayerBitmap and resetLayer
 * call it first, and onRelease frees all three.
 */
package app.filter.round;

import app.gl.GlResources;
import android.graphics.Bitmap;

import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter2.ShowFilter;
import app.render.pipeline.RenderContext;

public class LayerFilter extends BaseFilter {

    public ShowFilter helper;
    /**
     * Owned by this filter; it is replaced in setLayerBitmap and freed only through releaseResult.
     */
    public GlTexture resultTexture;
    public TextureManager textureManager;
    public int layerIndex = -1;
    public boolean enabled = true;

    public LayerFilter(RenderContext ctx) {
        super(ctx);
    }

    private void setLayerIndex(int index) {
        this.layerIndex = index;
    }

    public void setEnabledLater(boolean state) {
        postToGlThread(() -> setEnabled(state));
    }

    private void setEnabled(boolean state) {
        this.enabled = state;
    }

    private void resetLayer(int index) {
        prepareRenderer();
        this.layerIndex = index;
    }

    /**
     * Posted with postToWorker, unlike the other setters, and it does not call prepareRenderer, so
     * it only changes which case process picks.
     */
    public void setLayerIndexLater(int index) {
        postToWorker(() -> setLayerIndex(index));
    }

    public void resetLayerLater(int index) {
        postToGlThread(() -> resetLayer(index));
    }

    public void setLayerBitmapLater(Bitmap bitmap) {
        postToGlThread(() -> setLayerBitmap(bitmap));
    }

    private void setLayerBitmap(Bitmap bitmap) {
        prepareRenderer();
        this.enabled = true;
        // The old result is released before the new one is stored. The bitmap is recycled right
        // after upload, so callers must not use it afterwards.
        releaseResult();

        GlTexture temp = new GlTexture(bitmap);
        BitmapUtil.recycleBitmap(bitmap);

        this.resultTexture = renderLayer(temp);
    }

    /**
     * Takes ownership of base and releases it; the returned texture has base's size and is drawn
     * with flipYMatrix.
     */
    public final GlTexture renderLayer(GlTexture base) {
        GlTexture result = this.textureManager.createTextureSized(base.getWidth(), base.getHeight());
        this.textureManager.bindOutput(result);
        this.helper.draw(base.getId(), GlUtil.flipYMatrix, null);
        this.textureManager.unbindFramebuffer();
        base.release();

        return result;
    }

    @Override
    public GlTexture process(GlTexture texture, int width, int height) {
        // The layer replaces the input outright rather than being drawn over it. With no result
        // yet, the input passes through.
        if (this.layerIndex < 0 || !enabled) {
            return texture.retain();
        }
        if (this.resultTexture != null) {
            return this.resultTexture.retain();
        }
        return texture.retain();
    }

    @Override
    public void onRelease() {
        super.onRelease();
        releaseResult();
        if (this.helper != null) {
            this.helper.release();
            this.helper = null;
        }
        if (this.textureManager != null) {
            this.textureManager.release();
            this.textureManager = null;
        }
    }

    public final void releaseResult() {
        if (this.resultTexture != null) {
            this.resultTexture.release();
            this.resultTexture = null;
        }
    }

    public void prepareRenderer() {
        if (this.helper == null) {
            this.helper = new ShowFilter();
        }
        // helper is created only once, while textureManager is fetched again on every call.
        this.textureManager = GlResources.getTextureManager();
    }

}
